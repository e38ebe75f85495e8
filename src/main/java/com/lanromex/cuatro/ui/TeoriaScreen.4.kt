package com.lanromex.cuatro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.music.Escalas
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Teoria
import com.lanromex.cuatro.ui.theme.neonAmbar
import com.lanromex.cuatro.ui.theme.neonCian
import com.lanromex.cuatro.ui.theme.neonVerde
import com.lanromex.cuatro.ui.theme.superficieAlta
import com.lanromex.cuatro.ui.theme.borde
import com.lanromex.cuatro.ui.theme.muyTenue
import kotlin.text.substringBefore

// Explorador de escalas: tónica, transposición, modos, escalas vecinas, acordes y diapasón.
@Composable
fun TransformarVista(vm: CuatroViewModel) {
    val prefs by vm.prefs.collectAsState()
    // Estado local de la exploración.
    var tonica by rememberSaveable { mutableIntStateOf(2) }                                    // D
    // Held with remember rather than rememberSaveable, so after the activity is recreated it
    // restarts at the first catalog scale while the tonic and toggles keep their values.
    var intervalos by remember { mutableStateOf(Escalas.TODAS[0].intervalos) }
    var septimas by rememberSaveable { mutableStateOf(false) }
    var editando by rememberSaveable { mutableStateOf(false) }
    val vista = vm.afinacionSonando(prefs)
    // Null when the interval set matches no catalog scale, as a hand-built one can; the card then
    // shows the fallback text.
    val escala = Teoria.nombrar(intervalos)
    val lista = Teoria.deletrear(tonica, intervalos, prefs.notacion)
    // Offsets from the tonic, distinct and ascending, so 0 always stands for the tonic itself.
    val notas = intervalos.map { Nota.pc(it) }.distinct().sorted()
    // MIDI de la tónica a partir de A3 (57)
    val raiz = Nota.pc(tonica - 9) + 57
    // Keyed on Unit so it runs once per entry; leaving the screen stops any sound still playing.
    DisposableEffect(Unit) {
        // Al salir, corta lo que esté sonando.
        onDispose { vm.detenerSonido() }
    }
    // Fila de tónica
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        val grados = (0 until 12).toList()
        val tonicaActual = tonica
        Selector(
            items = grados,
            seleccionado = tonicaActual,
            etiqueta = { Nota.nombre(it, prefs.notacion) },
            onSelect = { tonica = it }
        )
        Spacer(Modifier.height(6.dp))
        Selector(
            items = Escalas.TODAS,
            seleccionado = escala,
            etiqueta = { it.nombre },
            colorTexto = neonCian,
            onSelect = { intervalos = it.intervalos }
        )
        Spacer(Modifier.height(10.dp))
        // Tarjeta de identidad
        Tarjeta(Modifier.padding(horizontal = 16.dp)) {
            Text(lista.joinToString("  "), color = neonAmbar, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            if (escala != null) {
                Text(escala.nombre, color = Color.White, fontSize = 14.sp)
            } else {
                Text("Escala sin nombre en el catálogo", color = muyTenue, fontSize = 14.sp)
            }
            Text("${notas.size} notas desde ${Nota.nombre(tonica, prefs.notacion)}", color = muyTenue, fontSize = 11.sp)
            Spacer(Modifier.height(6.dp))
            // Each offset is added to the MIDI root, so the scale plays upward from the tonic
            // within one octave.
            Pastilla("Escuchar", activo = false) { vm.tocarEscala(notas.map { raiz + it }) }
        }
        Spacer(Modifier.height(14.dp))
        // Transponer
        Etiqueta("Transponer", Modifier.padding(horizontal = 16.dp))
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Nota.pc wraps the result, keeping the tonic among the twelve pitch classes the
            // selector offers; a fourth up lands on the same pitch class as a fifth down.
            Pastilla("−½ tono", activo = false) { tonica = Nota.pc(tonica - 1) }
            Pastilla("+½ tono", activo = false) { tonica = Nota.pc(tonica + 1) }
            Pastilla("+1 tono", activo = false) { tonica = Nota.pc(tonica + 2) }
            Pastilla("una 5.ª ↑", activo = false) { tonica = Nota.pc(tonica + 7) }
            Pastilla("una 4.ª ↑", activo = false) { tonica = Nota.pc(tonica + 5) }
        }
        // Modos y relativas
        val modos = Teoria.modos(tonica, intervalos).drop(1).filter { it.escala != null }
        // drop(1) removes the rotation that starts on the current tonic, and unnamed rotations are
        // left out, so the row may be empty.
        if (modos.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Etiqueta("Mismas notas, otra tónica (modos y relativas)", Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                modos.forEach { m ->
                    Column(
                        Modifier.clip(RoundedCornerShape(12.dp)).background(superficieAlta)
                            .border(1.dp, borde, RoundedCornerShape(12.dp))
                            .clickable {
                                // The !! holds because modos keeps only entries with a non-null
                                // escala. Tonic and intervals change together, so the same notes
                                // are shown from the new root.
                                tonica = m.tonica; intervalos = m.escala!!.intervalos
                            }
                            .padding(10.dp)
                    ) {
                        Text("${Nota.nombre(m.tonica, prefs.notacion)} ${m.escala!!.nombre.substringBefore(" (").lowercase()}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text("desde el grado ${m.grado + 1}", color = muyTenue, fontSize = 11.sp)
                    }
                }
            }
        }
        // Otra escala con la misma tónica: qué notas cambian.
        val compatibles = Escalas.TODAS.filter { it.intervalos.size == notas.size && it.intervalos.toSet() != notas.toSet() }
        // Candidates have as many notes as the current scale but a different set; pairs for which
        // diferencias returns null are dropped, and the fewest changes come first.
        val conDiferencias = compatibles.mapNotNull { e ->
            Teoria.diferencias(notas, e.intervalos)?.let { e to it }
        }.sortedBy { it.second.size }
        if (conDiferencias.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Etiqueta("Misma tónica, otra escala: qué notas cambian", Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(6.dp))
            FlowRow(
                Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for ((e, cambios) in conDiferencias) {
                    Column(
                        Modifier.clip(RoundedCornerShape(12.dp)).background(superficieAlta)
                            .clickable { intervalos = e.intervalos }
                            .padding(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        Text(e.nombre.substringBefore(" ("), color = Color.White, fontSize = 13.sp)
                        // A single changed note is shown in green, several in amber.
                        Text(
                            cambios.joinToString(" ") { it.texto() },
                            color = if (cambios.size == 1) neonVerde else neonAmbar,
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // Constructor de escalas
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Etiqueta("Construir a mano", Modifier.weight(1f))
            Pastilla(if (editando) "Listo" else "Editar notas", activo = editando, color = neonAmbar) { editando = !editando }
        }
        if (editando) {
            Text("Toca los semitonos para ponerlos o quitarlos. La app te dice si tu escala tiene nombre.", color = muyTenue, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // s is an offset from the tonic; the label shows the absolute note it lands on.
                for (s in 0 until 12) {
                    val activa = s in notas
                    Pastilla(Nota.nombre(Nota.pc(tonica + s), prefs.notacion), activo = activa) {
                        // A note is removed only while more than two remain, so the scale never
                        // drops below two notes.
                        val nuevos = if (activa && notas.size > 2) notas - s else (notas + s).sorted()
                        // Tapping the tonic would leave 0 out of the result, so that change is
                        // ignored and the tonic can never be removed.
                        if (0 in nuevos) intervalos = nuevos
                    }
                }
            }
        }
        // Armonizar: qué acordes da cada grado, mientras editas
        val acordes = Teoria.armonizar(tonica, intervalos, septimas)
        if (acordes.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Etiqueta("Acordes de la escala", Modifier.weight(1f))
                Pastilla("Séptimas", activo = septimas, color = neonAmbar) { septimas = !septimas }
            }
            Spacer(Modifier.height(6.dp))
            FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                acordes.forEach { ac ->
                    Column(
                        Modifier.clip(RoundedCornerShape(8.dp)).background(superficieAlta)
                            .clickable {
                                // Tocar un acorde lo hace sonar y elige su forma.
                                vm.sonar(ac.notaMidi)
                                // Null when no shape fits the current tuning, which clears the
                                // previous choice.
                                vm.formaElegida.value = ac.compatible(prefs.afinacion)?.name
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        Text("${ac.grado}  ${ac.nombre}${ac.cifra}", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        Text(ac.funcion, color = muyTenue, fontSize = 10.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Etiqueta("En el diapasón", Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(6.dp))
        // Absolute pitch classes, unlike notas, so they can be compared with the fretboard's MIDI
        // notes.
        val notasDiapason = notas.map { Nota.pc(tonica + it) }.toSet()
        val marcas = buildList {
            repeat(vista.cuerdas.size) { cuerda ->
                for (traste in 0..(prefs.trastes - prefs.capo)) {
                    val midi = vista.cuerdas[cuerda] + traste
                    if (Nota.pc(midi) in notasDiapason) {
                        val label = Escalas.intervaloNombre(midi - tonica)
                        // Only the tonic's pitch class gets the tonic colour, on every string and
                        // octave.
                        add(Marca(cuerda, traste, label, if (Nota.pc(midi) == tonica) colorTonica else colorEscala))
                    }
                }
            }
        }
        Diapason(vista.numCuerdas, prefs.trastes - prefs.capo, marcas, vista.cuerdas.map { Nota.nombre(it, prefs.notacion) }, modoZurdo = prefs.zurdo, onToqueCelda = { c, t -> vm.jugarEnDiapason(vista, c, t) })
        Spacer(Modifier.height(24.dp))
    }
}
