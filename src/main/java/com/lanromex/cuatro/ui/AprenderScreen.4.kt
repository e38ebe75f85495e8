package com.lanromex.cuatro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.music.Escalas
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonAmbar
import com.lanromex.cuatro.ui.theme.neonCian
import com.lanromex.cuatro.ui.theme.tenue

@Composable
private fun EscalasVista(model: CuatroViewModel) {
    val prefs by model.prefs.collectAsState()
    // Pitch class 0..11, matching the options of the first selector.
    var tonica by rememberSaveable { mutableIntStateOf(2) }
    // Index into Escalas.TODAS. It is saved as a plain Int across recreation.
    var escalaIdx by rememberSaveable { mutableIntStateOf(0) }
    var mostrarIntervalos by rememberSaveable { mutableStateOf(false) }   // false = nombres de nota

    val escala = Escalas.TODAS[escalaIdx]
    val afinacion = model.afinacionSonando(prefs)
    // Collected into a set of pitch classes, so the membership test below ignores octave.
    val notasEscala = escala.intervalos.map { Nota.pc(tonica + it) }.toSet()
    // Frets above the capo. The loop below includes fret 0, so the capo position gets marks too.
    // If capo exceeds trastes, the range is empty and no marks are drawn.
    val trastesVisibles = prefs.trastes - prefs.capo

    // One mark per string and fret whose pitch class belongs to the scale
    val marcas = buildList {
        for (cuerda in 0 until afinacion.cuerdas.size) for (traste in 0..trastesVisibles) {
            val midi = afinacion.cuerdas[cuerda] + traste
            if (Nota.pc(midi) in notasEscala) {
                // The raw semitone difference is passed in. It can be negative or span several
                // octaves. For example, midi 40 with tonica 2 gives 38.
                val texto = if (mostrarIntervalos) Escalas.intervaloNombre(midi - tonica)
                else Nota.nombre(midi, prefs.notacion)
                // Compares pitch classes, so every octave of the tonic gets the tonic colour, not
                // only the exact tonica value.
                val color = if (Nota.pc(midi) == Nota.pc(tonica)) colorTonica else colorEscala
                add(Marca(cuerda, traste, texto, color))
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Selector(
            opciones = (0..11).toList(),
            seleccion = tonica,
            etiqueta = { Nota.nombre(it, prefs.notacion) },
            onSeleccion = { tonica = it }
        )
        Spacer(Modifier.height(8.dp))
        Selector(
            opciones = Escalas.TODAS.indices.toList(),
            seleccion = escalaIdx,
            etiqueta = { Escalas.TODAS[it].nombre },
            colorActivo = neonCian,
            onSeleccion = { escalaIdx = it }
        )
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Pastilla("Notas", !mostrarIntervalos) { mostrarIntervalos = false }
            Pastilla("Intervalos", mostrarIntervalos) { mostrarIntervalos = true }
            // Always shown unselected. It is an action, not a mode.
            Pastilla("▶ Oír", false, color = neonAmbar) { onOir(escala, model, tonica, prefs) }
        }
        Spacer(Modifier.height(8.dp))
        // Sorted so the names read upward from the tonic whatever order intervalos is stored in.
        Text(
            text = escala.intervalos.sorted().joinToString("  ") { Nota.nombre(tonica + it, prefs.notacion) },
            modifier = Modifier.padding(horizontal = 16.dp),
            color = tenue,
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace
        )
        Spacer(Modifier.height(12.dp))
        Diapason(
            numCuerdas = afinacion.numCuerdas,
            trastes = trastesVisibles,
            marcas = marcas,
            etiquetasCuerda = afinacion.cuerdas.map { Nota.nombre(it, prefs.notacion) },
            zurdo = prefs.zurdo,
            onCelda = { cuerda, traste -> onDiapason(model, afinacion, cuerda, traste) }
        )
        Text(
            text = "Desliza el diapasón a los lados · toca una nota para oírla",
            modifier = Modifier.padding(16.dp),
            color = muyTenue,
            fontSize = 12.sp
        )

    }
}
