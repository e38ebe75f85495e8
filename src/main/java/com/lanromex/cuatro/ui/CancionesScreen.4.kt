package com.lanromex.cuatro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.ChordPro
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Notacion
import com.lanromex.cuatro.music.Posiciones
import com.lanromex.cuatro.ui.theme.borde
import com.lanromex.cuatro.ui.theme.superficie
import com.lanromex.cuatro.ui.theme.superficieAlta
import com.lanromex.cuatro.ui.theme.tenue

// Cuadro de un acorde, con sus posiciones para tocarlo.
@Composable
private fun CuadroAcorde(
    acorde: Acorde,
    prefs: Preferencias,
    vm: CuatroViewModel,
    alCerrar: () -> Unit,
) {
    // The same sounding tuning feeds the search and every drawn position, so the diagrams match
    // the notes found.
    val afinacion = vm.afinacionSonando(prefs)
    // The search reruns only when the chord or the sounding tuning changes, not on every
    // recomposition.
    val piezas = remember(acorde, afinacion) {
        // Capo frets come off the playable range, so the search gets trastes minus capo: with 12
        // frets and a capo at 2 it gets 10.
        Posiciones.buscar(acorde, afinacion, prefs.trastes - prefs.capo, 6)
    }
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(superficie)
            .border(1.dp, borde, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            acorde.nombre(prefs.notacion),
            color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold,
        )
        Text(acorde.tipo.nombre, color = tenue, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each position is its own tile, and tapping it plays that position through the view
            // model.
            piezas.forEach { pos ->
                Column(
                    modifier = Modifier
                        .width(100.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(superficieAlta)
                        .clickable { vm.tocar(pos) }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    VistaPosicion(
                        pos,
                        acorde,
                        afinacion,
                        prefs,
                        Rotulo.DEDOS,
                        Modifier.fillMaxWidth(),
                        false,
                    )
                    Text(pos.cifra(), color = tenue, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Boton("Cerrar", onClick = alCerrar, modifier = Modifier.fillMaxWidth())
    }
}

// Tonalidad y transposición ("C (+2)").
private fun tonoTexto(c: ChordPro.Cancion, trans: Int, n: Notacion): String {
    val t = ChordPro.tonica(c)
    // Sin acorde de tónica reconocible: solo el valor de la transposición.
    if (t == null) return if (trans != 0) "%+d".format(trans) else "0"
    // The name is taken from the tonic plus the transposition. "%+d" always shows the sign, so 2
    // gives " (+2)" and -3 gives " (-3)". With no transposition there is no suffix.
    val nombre = Nota.nombre(t + trans, n) + if (trans != 0) " (%+d)".format(trans) else ""
    return nombre
}
