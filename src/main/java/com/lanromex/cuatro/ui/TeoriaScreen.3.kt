package com.lanromex.cuatro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.music.Afinacion
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Teoria
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonAmbar
import com.lanromex.cuatro.ui.theme.neonRosa
import com.lanromex.cuatro.ui.theme.neonVerde
import com.lanromex.cuatro.ui.theme.tenue

// ——— INTERVALOS ———

private fun notaArriba(st: androidx.compose.runtime.MutableIntState) = st.intValue
private fun semitonos(st: androidx.compose.runtime.MutableIntState): Int = st.intValue

@Composable
private fun ColumnScope.intervaloTarjeta(
    nota: Int, intervalo: Teoria.Intervalo, model: CuatroViewModel, midi: Int,
    notaArriba: androidx.compose.runtime.MutableIntState,
    prefs: androidx.compose.runtime.State<Preferencias>,
    semitonos: androidx.compose.runtime.MutableIntState,
) {
    Row(verticalAlignment = Alignment.Bottom) {
        Text(intervalo.corto, color = neonVerde, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(10.dp))
        Text(intervalo.nombre, color = Color.White, fontSize = 18.sp, modifier = Modifier.padding(bottom = 6.dp))
    }
    // Used only when the count is 1..11, so the result also stays within 1..11; for example, 4
    // semitones inverts to 8.
    val invertido = 12 - semitonos(semitonos)
    // Whole tones are shown only for even, positive counts: 2 gives "1 tono", 4 gives "2 tonos".
    val tonos = if (semitonos(semitonos) % 2 == 0 && semitonos(semitonos) > 0)
        " = ${semitonos(semitonos) / 2} tono${if (semitonos(semitonos) > 2) "s" else ""}" else ""
    // On a single string each fret adds one semitone, so the fret count equals the semitone count.
    Text("${Nota.nombre(notaArriba(notaArriba), preferencias(prefs).notacion)} → ${Nota.nombre(nota, preferencias(prefs).notacion)} · ${semitonos(semitonos)} semitonos$tonos · ${semitonos(semitonos)} traste${if (semitonos(semitonos) == 1) "" else "s"} en la misma cuerda", color = tenue, fontSize = 13.sp)
    Text("Suena: ${intervalo.caracter}", color = tenue, fontSize = 13.sp)
    Text("Para recordarlo: ${intervalo.ejemplo}", color = neonAmbar, fontSize = 13.sp)
    // The unison (0) and the octave (12) are not inverted, since 12 - n would give the other one.
    if (semitonos(semitonos) in 1..11) {
        val inv = Teoria.intervalo(invertido)
        Text("Invertido (${Nota.nombre(nota, preferencias(prefs).notacion)} → ${Nota.nombre(notaArriba(notaArriba), preferencias(prefs).notacion)} hacia arriba) es una ${inv.nombre}: los dos suman una octava.", color = muyTenue, fontSize = 12.sp)
    }
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Boton("▶ Subiendo", primario = true) { model.tocarSecuencia(listOf(midi, midi + semitonos(semitonos)), durMs = 600.0, gap = 1.5) }
        Boton("Bajando") { model.tocarSecuencia(listOf(midi + semitonos(semitonos), midi), durMs = 600.0, gap = 1.5) }
        // Two separate calls with the same duration, so both notes sound together.
        Boton("Juntas") { model.tocarNota(midi, durS = 1.8); model.tocarNota(midi + semitonos(semitonos), durS = 1.8) }
    }
    Spacer(Modifier.height(8.dp))
    // Tapping while a bordón is active clears it; otherwise it starts one on midi.
    Pastilla(if (model.bordon != null) "■ Bordón en ${Nota.nombre(notaArriba(notaArriba), preferencias(prefs).notacion)}" else "Bordón: canta el intervalo encima",
        seleccionado = model.bordon != null, color = neonRosa) { model.ponerBordon(if (model.bordon != null) null else midi) }
}

private fun tocarTraste(model: CuatroViewModel, afinacion: Afinacion, cuerda: Int, traste: Int) {
    // The pitch is the open string's MIDI number plus the fret, e.g. 69 + 3 = 72. cuerda must be
    // an index into afinacion.cuerdas.
    model.tocarNota(afinacion.cuerdas[cuerda] + traste, durS = 1.3)
}

private fun tocarIntervalo(intervalo: Teoria.Intervalo, model: CuatroViewModel, midi: Int, semitonos: androidx.compose.runtime.MutableIntState) {
    setSemitonos(semitonos, intervalo.semitonos)
    model.tocarSecuencia(listOf(midi, midi + intervalo.semitonos), durMs = 500.0, gap = 1.2)
}
