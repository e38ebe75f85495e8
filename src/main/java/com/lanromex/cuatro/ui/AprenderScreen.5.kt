package com.lanromex.cuatro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.music.Afinacion
import com.lanromex.cuatro.music.Escala
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Posicion
import com.lanromex.cuatro.music.Posiciones
import com.lanromex.cuatro.music.Preferencias
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonRosa
import com.lanromex.cuatro.ui.theme.neonVerde
import com.lanromex.cuatro.ui.theme.tenue

// Toca la escala ascendente, de la raíz (buscada entre 57 y 68) hasta su octava
private fun tocarEscala(escala: Escala, model: CuatroViewModel, raiz: Int, prefs: Preferencias) {
    // Searches twelve consecutive numbers for the root's pitch class; if none matches, first()
    // throws.
    val base = (57..68).first { Nota.pc(it) == Nota.pc(raiz) }
    // Intervals are sorted so the scale always ascends, and the octave is appended. Example:
    // intervals [4, 0, 2] with base 60 give 60, 62, 64, 72.
    val notas = escala.intervalos.sorted().map { it + base } + (base + 12)
    // Note start times are offsets from the engine's current written count, spaced 0.32 × tasa
    // apart; at a tasa of 48000 that is 15360 per step.
    val inicio = model.motor.escritas
    notas.forEachIndexed { i, n ->
        model.motor.nota(
            n, prefs.la4, inicio + i * (model.motor.tasa * 0.32).toLong(),
            0.45f, 1.2
        )
    }
}

// Toca la nota de una celda del diapasón: cuerda al aire más el traste
private fun tocarCelda(model: CuatroViewModel, afinacion: Afinacion, cuerda: Int, traste: Int) {
    // cuerda must be a valid index into afinacion.cuerdas.
    model.tocarNota(afinacion.cuerdas[cuerda] + traste, 1.5)
}

// ================= IDENTIFICAR ACORDE =================
@Composable
private fun IdentificarVista(model: CuatroViewModel) {
    val prefs by model.prefs.collectAsState()
    val afinacion = model.afinacionSonando(prefs)
    // Dedos tocando el diagrama: a cada cuerda su corte
    var cuerdas by remember(afinacion.numCuerdas) {
        // Keyed on the string count so the list is rebuilt when the tuning's size changes, keeping
        // every index valid for afinacion.cuerdas. Each entry is 0 for open, -1 for muted, or the
        // fret pressed.
        mutableStateOf(List(afinacion.numCuerdas) { 0 })
    }
    var traste by rememberSaveable { mutableIntStateOf(1) }
    var conBajo by rememberSaveable { mutableStateOf(false) }
    // Naming is recomputed only when the fingering, tuning or bass option changes, and at most
    // five readings are kept.
    val lecturas = remember(cuerdas, afinacion, conBajo) {
        Posiciones.nombrar(cuerdas, afinacion, conBajo).take(5)
    }
    // The first reading is treated as the best one; with none, the labels fall back to
    // placeholders.
    val mejor = lecturas.firstOrNull()
    // Notas que pisa la posición, para el diagrama (null = apagada)
    val notasPos = cuerdas.indices.map { c ->
        if (cuerdas[c] < 0) null else afinacion.cuerdas[c] + cuerdas[c]
    }
    // Digitación de la posición actual (si forma una)
    val dig = Posiciones.digitar(cuerdas)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            "Pon los dedos tocando el diagrama. Sobre la cejuela alternas al aire / apagada.",
            Modifier.padding(horizontal = 16.dp),
            color = tenue, fontSize = 13.sp
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    mejor?.nombre(prefs.notacion) ?: "—",
                    color = neonVerde, fontSize = 34.sp, fontWeight = FontWeight.Bold
                )
                Text(
                    mejor?.tipo?.nombre ?: "no forma un acorde conocido",
                    color = tenue, fontSize = 13.sp
                )
                if (lecturas.size > 1)
                    Text(
                        "también: " + lecturas.drop(1).joinToString(" · ") {
                            it.nombre(prefs.notacion)
                        },
                        color = muyTenue, fontSize = 12.sp
                    )
            }
            Column(horizontalAlignment = Alignment.End) {
                Etiqueta("Desde traste")
                // The start fret never goes below 1 and, when raised, is capped at trastes - 4.
                Pasos(traste.toString(), onMenos = {
                    traste = maxOf(traste - 1, 1)
                }, onMas = { traste = minOf(traste + 1, prefs.trastes - 4) })
            }
        }

        // El diagrama es el dispositivo de captura
        DiagramaAcorde(
            cuerdas, Modifier.fillMaxWidth().padding(horizontal = 56.dp),
            digitacionOverride = dig?.first, cejillaOverride = dig?.second,
            traste0 = traste,
            zurdo = prefs.zurdo,
            notasLibres = afinacion.cuerdas.map {
                Nota.nombre(
                    it, prefs.notacion
                )
            },
            etiquetaCelda = { c ->
                notasPos[c]?.let { Nota.nombre(it, prefs.notacion) }
            },
            destacarCelda = { c ->
                mejor != null && notasPos[c]?.let { Nota.pc(it) == mejor.raiz } == true
            },
            onCeldaTap = { c, corte ->
                val nv = cuerdas.toMutableList()
                nv[c] = if (corte == 0) (if (nv[c] == 0) -1 else 0)
                else if (nv[c] == corte) 0 else corte
                cuerdas = nv
            })

        Row(
            Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The chord is played with every fingering entry set to 0.
            Boton(
                "▶ Oír", primario = true,
                onClick = {
                    model.tocar(Posicion(cuerdas, List(cuerdas.size) { 0 }, null, 0))
                })
            // Resets every string to open, sized to the current tuning.
            Boton(
                "Limpiar",
                onClick = { cuerdas = List(afinacion.numCuerdas) { 0 } })
            Pastilla(
                "Con bajo", conBajo,
                color = neonRosa, onClick = { conBajo = !conBajo })
        }
        Text(
            "Notas: " + notasPos.filterNotNull().joinToString(" ") {
                Nota.nombreMidi(it, prefs.notacion)
            },
            Modifier.padding(horizontal = 16.dp), color = muyTenue, fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
        Spacer(Modifier.height(24.dp))
    }
}
