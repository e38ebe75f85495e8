package com.lanromex.cuatro.ui

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.music.Armonia
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.ui.theme.neonAmbar
import com.lanromex.cuatro.ui.theme.neonCian
import com.lanromex.cuatro.ui.theme.neonVerde
import com.lanromex.cuatro.ui.theme.tenue

// ---------- Armonía ----------

@Composable
private fun ArmoniaVista(model: CuatroViewModel) {
    val prefs by model.prefs.collectAsState()
    // Tonic is a pitch-class index in 0..11, matching the selector's range; rememberSaveable keeps
    // it and both toggles across configuration changes.
    var tonica by rememberSaveable { mutableIntStateOf(2) }
    var menor by rememberSaveable { mutableStateOf(false) }
    var septimas by rememberSaveable { mutableStateOf(false) }
    val afinacion = model.afinacionSonando(prefs)
    // Recomputed on every recomposition, so changing tonic, mode or sevenths immediately rebuilds
    // the chord row.
    val grados = Armonia.diatonicos(tonica, menor, septimas)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Tonic selector over the twelve pitch classes
        Selector(
            (0 until 12).toList(), tonica, { Nota.nombre(it, prefs.notacion) + if (menor) "m" else "" },
            on = { tonica = it }
        )
        Spacer(Modifier.height(8.dp))
        androidx.compose.foundation.layout.Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
        ) {
            // Mayor and Menor set the same flag, so exactly one is lit; sevenths toggle
            // independently of mode.
            Pastilla("Mayor", !menor, color = neonCian) { menor = false }
            Pastilla("Menor", menor, color = neonCian) { menor = true }
            Pastilla("Con séptimas", septimas, color = neonAmbar) { septimas = !septimas }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Los siete acordes que viven en esta tonalidad. En la música venezolana manda el círculo: I – IV – V7.",
            color = tenue, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        Spacer(Modifier.height(10.dp))
        FlowRow(
            Modifier.padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Called inside FlowRow so whatever it emits wraps onto new lines instead of
            // overflowing the width.
            acordesEnFlujo(grados, afinacion, model, prefs)
        }
        Spacer(Modifier.height(16.dp))
        Etiqueta("Progresiones", Modifier.padding(horizontal = 16.dp))
        // Only the progressions that match the chosen mode
        val maneras = Armonia.PROGRESIONES.filter { it.menor == menor }
        // Switching mode swaps this list, since it is filtered on menor.
        for (p in maneras) {
            // The same chord list feeds both the label and the click handler, so what is shown is
            // what plays when the row is tapped.
            val acordes = Armonia.acordes(p, tonica)
            Row(
                Modifier.fillMaxWidth()
                    .clickable { tocarProgresion(model, acordes, afinacion, prefs) }
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                // Weight gives the text all spare width, pushing the play arrow to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(p.nombre, color = Color.White, fontSize = 14.sp)
                    Text(acordes.joinToString(" – ") { it.nombre(prefs.notacion) },
                        color = neonVerde, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                }
                Text("▶", color = neonCian, fontSize = 16.sp)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
