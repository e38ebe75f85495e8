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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.data.Preferencias
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.Afinacion
import com.lanromex.cuatro.music.Armonia
import com.lanromex.cuatro.music.Golpe
import com.lanromex.cuatro.music.Posiciones
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonRosa
import com.lanromex.cuatro.ui.theme.superficieAlta

/** Tarjetas de los grados: romano, nombre, posición y función; al pulsar suena el acorde. */
@Composable
private fun FlowRowScope.armoniaGrados(
    grados: List<Armonia.Grado>,
    afinacion: Afinacion,
    vm: CuatroViewModel,
    prefs: State<Preferencias>,
) {
    // Only frets above the capo are searched, and only the first position found is kept.
    grados.forEach { grado ->
        val posicion = Posiciones.buscar(
            grado.acorde, afinacion, prefs.value.trastes - prefs.value.capo, 1).firstOrNull()
        // When no position was found, tapping the card plays nothing.
        Column(
            modifier = Modifier
                .width(104.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(superficieAlta)
                .clickable { posicion?.let { vm.tocar(it) } }
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                grado.romano,
                color = neonRosa,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                grado.acorde.nombre(prefs.value.notacion),
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
            // The diagram is left out when there is no position.
            posicion?.let { VistaPosicion(it, grado.acorde, afinacion, prefs.value, Rotulo.DEDOS, Modifier.fillMaxWidth(), false) }
            Text(grado.funcion, color = muyTenue, fontSize = 11.sp)
        }
    }
}

/**
 * Rasguea una progresión: cada acorde con su rasgueo descendente,
 * encadenados con un desfase de 0,9 × la tasa de muestreo entre sí.
 */
private fun rasgarAcordes(
    vm: CuatroViewModel,
    acordes: List<Acorde>,
    afinacion: Afinacion,
    prefs: State<Preferencias>,
) {
    // This is read once, so every chord's start is measured from the same point and not from what
    // the earlier calls add.
    val base = vm.motor.escritas
    // A chord with no position is skipped, but its index still counts, so a silent gap of one slot
    // stays in the progression.
    acordes.forEachIndexed { i, acorde ->
        val pos = Posiciones.buscar(acorde, afinacion, prefs.value.trastes - prefs.value.capo, 1)
            .firstOrNull() ?: return@forEachIndexed
        // The step is truncated before it is multiplied: with tasa 44100 each step is 39690, so
        // the chord with index 2 starts at base + 79380.
        vm.motor.rasgueo(
            pos.alturas(afinacion),
            Golpe.ABAJO,
            prefs.value.la4,
            base + i * (vm.motor.tasa * 0.9).toLong(),
        )
    }
}
