package com.lanromex.cuatro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Teoria
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonCian
import com.lanromex.cuatro.ui.theme.neonVerde
import com.lanromex.cuatro.ui.theme.tenue

/** Análisis de intervalos: calcula en vivo un intervalo entre dos notas
 *  y ofrece referencia a todos los intervalos desde la nota elegida.
 *  Estilo verde fósforo. */
@Composable
fun IntervalosVista(vm: CuatroViewModel) {
    val prefsState = vm.prefs.collectAsState()
    val prefs by prefsState
    val desdeState = rememberSaveable { mutableIntStateOf(9) }   // pc de la nota (A por defecto)
    var desde by desdeState
    val hastaState = rememberSaveable { mutableIntStateOf(7) }   // semitonos del intervalo
    var hasta by hastaState
    // The interval comes from the stored semitone count, not from the target note.
    val intervalo = Teoria.intervalo(hasta)
    val afi = vm.afinacionSonando(prefs)

    // pc de la nota destino
    val pc = Nota.pc(desde + hasta)

    // altura de `desde` en la octava que empieza en A (57–68)
    val baseIndex = Nota.pc(desde - 9) + 57

    // al salir de la vista apaga lo que haya quedado sonando
    DisposableEffect(Unit) { onDispose { vm.panico() } }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        Etiqueta("Desde", Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(4.dp))
        // Only the start note changes here, so the interval is kept and the target note moves with
        // it.
        Selector((0..11).toList(), desde, { Nota.nombre(it, prefs.notacion) },
            onSelect = { desde = it })

        Spacer(Modifier.height(8.dp))
        Etiqueta("Hasta (o elige el intervalo abajo)", Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(4.dp))
        // Stores the choice as an interval, not a note: with A (9) as the start, picking E (4)
        // gives pc(4 - 9) = 7 semitones, so the interval rows and the card stay in step.
        Selector((0..11).toList(), pc, { Nota.nombre(it, prefs.notacion) },
            activo = neonCian, onSelect = { hasta = Nota.pc(it - desde) })

        // ── tarjeta del intervalo ──
        Spacer(Modifier.height(12.dp))
        Tarjeta(Modifier.padding(horizontal = 16.dp)) {
            tarjetaContenido(pc, intervalo, vm, baseIndex, desdeState, prefsState, hastaState, this)
        }

        // ── diapasón mostrando el intervalo ──
        Spacer(Modifier.height(12.dp))
        Etiqueta("En el diapasón: rosa = desde, cian = hasta",
            Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(6.dp))
        val marcas = buildList {
            afi.cuerdas.forEachIndexed { cuerda, afinada ->
                for (t in 0..(prefs.trastes - prefs.capo)) {
                    val p = Nota.pc(afinada + t)
                    // With a unison (0 semitones) the start and target share a pitch class, so the
                    // first branch wins and every mark takes the start colour.
                    when (p) {
                        desde -> add(Marca(cuerda, t, Nota.nombre(p, prefs.notacion), colorTonica))
                        pc -> add(Marca(cuerda, t, Nota.nombre(p, prefs.notacion), colorEscala))
                    }
                }
            }
        }
        // The fret count must match the marking loop above, or marks would fall outside the drawn
        // board.
        Diapason(afi.numCuerdas, prefs.trastes - prefs.capo, marcas,
            afi.cuerdas.map { Nota.nombre(it, prefs.notacion) },
            zurdo = prefs.zurdo,
            onToque = { cuerda, traste -> onDiapasonClick(vm, afi, cuerda, traste) })

        // ── todos los intervalos desde la nota elegida ──
        Spacer(Modifier.height(12.dp))
        Etiqueta("Todos los intervalos desde ${Nota.nombre(desde, prefs.notacion)}",
            Modifier.padding(horizontal = 16.dp))
        Teoria.INTERVALOS.forEach { iv ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onIntervalClick(iv, vm, baseIndex, hastaState) }
                    .background(if (iv.semitonos == hasta) neonVerde.copy(alpha = 0.08f) else Color.Transparent)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(iv.corto, color = neonVerde, fontFamily = FontFamily.Monospace,
                    fontSize = 14.sp, modifier = Modifier.width(56.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "${iv.nombre} · ${Nota.nombre(desde + iv.semitonos, prefs.notacion)}",
                        color = Color.White, fontSize = 14.sp
                    )
                    Text(iv.ejemplo, color = muyTenue, fontSize = 12.sp)
                }
                Text("${iv.semitonos}", color = tenue, fontFamily = FontFamily.Monospace)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
