package com.lanromex.cuatro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.data.Leccion
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.Afinacion
import com.lanromex.cuatro.music.Posicion
import com.lanromex.cuatro.music.Posiciones
import com.lanromex.cuatro.ui.theme.superficieAlta
import com.lanromex.cuatro.ui.theme.tenue

// Draws the chords of a lesson as tappable chord tiles inside a flow row; chords that can't be
// parsed or have no playable position are skipped.
@Composable
private fun FlowRowScope.verAcordes(
    leccion: Leccion,
    afinacion: Afinacion,
    app: CuatroViewModel,
    preferencias: State<Preferencias>,
) {
    // Tiles follow the lesson's order, and a name listed twice gets two tiles.
    leccion.acordes.forEach { nombre ->
        val acorde = Acorde.leer(nombre) ?: return@forEach
        // The search range is trastes minus capo, so with 17 and a capo of 2 it is 15. Only the
        // first position found is drawn; an empty result skips the chord.
        val posicion = Posiciones.buscar(acorde, afinacion, preferencias.value.trastes - preferencias.value.capo, 1).firstOrNull()
            ?: return@forEach
        // The clip comes before the background so the fill is rounded. Clickable comes before
        // padding so the padding is also tappable.
        Column(
            modifier = Modifier
                .width(104.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(superficieAlta)
                .clickable { app.tocar(posicion) }
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Preferencias are read inside the tile so a notation change redraws the names.
            Text(acorde.nombre(preferencias.value.notacion), color = Color.White, fontWeight = FontWeight.Bold)
            VistaPosicion(posicion, acorde, afinacion, preferencias.value, Rotulo.DEDOS, Modifier.fillMaxWidth())
            Text(posicion.cifra(), color = tenue, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
