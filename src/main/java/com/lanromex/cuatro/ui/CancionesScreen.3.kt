package com.lanromex.cuatro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.data.Preferencias
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.ChordPro
import com.lanromex.cuatro.music.Notacion
import com.lanromex.cuatro.music.Posicion
import com.lanromex.cuatro.music.Ritmo
import com.lanromex.cuatro.ui.theme.neonVerde

@OptIn(ExperimentalLayoutApi::class)

/** Renderiza una línea de tipo [ChordPro.Linea.Letra] con los acordes encima de la letra. */
@Composable
private fun FlowRowScope.lineaConAcordes(
    linea: ChordPro.Linea.Letra,
    transposicion: MutableIntState, vm: CuatroViewModel, prefs: State<Preferencias>,
    fontSize: MutableFloatState,
    seleccionado: MutableState<Acorde?>,
) {
    // Each chunk gets its own column, so its chord stays above its lyric when the row wraps.
    for (trozo in linea.trozos) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A chunk without a chord still gets a blank chord line, so every lyric sits at the
            // same height across the row.
            val chord = trozo.acorde?.let { mostrarAcorde(transposicion.intValue, prefs.value, it) } ?: " "
            val clickMod = if (trozo.acorde != null)
                Modifier.clickable { tocarAcordeDeTrozo(trozo, vm, transposicion, seleccionado) }
            else Modifier
            // El acorde en color neón, en negrita, ligeramente más pequeño que la letra.
            Text(
                text = chord,
                modifier = Modifier
                    .then(clickMod)
                    .padding(end = if (trozo.texto.isBlank()) 10.dp else 0.dp),
                color = neonVerde,
                fontSize = (fontSize.floatValue - 2f).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            // La letra en blanco.
            Text(
                text = trozo.texto.ifEmpty { " " },
                color = Color.White,
                fontSize = fontSize.floatValue.sp,
            )
        }
    }
}

/** Transpone un acorde usando la notación preferida. */
private fun mostrarAcorde(transp: Int, prefs: Preferencias, cifrado: String): String =
    ChordPro.transponerCifrado(cifrado, transp, prefs.notacion, null)

/** Guarda en las preferencias el valor de la opción elegida. */
private fun elegirTempo(vm: CuatroViewModel, opcion: Pair<Int, *>) {
    // Only the first element of the pair is stored. The second is ignored here.
    vm.cambiar { it.copy(tempo = opcion.first) }
}

/**
 * Toca la posición del acorde, si la hay, y lo marca como seleccionado.
 */
private fun tocarYSeleccionar(
    a: Acorde?, pos: Posicion?, vm: CuatroViewModel,
    seleccionado: MutableState<Acorde?>,
) {
    pos?.let { vm.tocar(it) }
    // This runs even without a position, and a null chord clears the selection.
    seleccionado.value = a
}

/**
 * Pasa el id del ritmo y los acordes de la canción, transpuestos y en la
 * notación preferida.
 */
private fun notificarRitmo(
    onRitmo: (ritmoId: String?, acordes: List<String>) -> Unit,
    ritmo: Ritmo?,
    cancion: ChordPro.Cancion,
    transposicion: MutableIntState,
    prefs: State<Preferencias>,
) {
    // The chords are transposed with the value at call time, so a later change of transposition
    // needs another call.
    onRitmo(
        ritmo?.id,
        cancion.acordes.map { mostrarAcorde(transposicion.intValue, prefs.value, it) },
    )
}

/**
 * Selecciona el acorde de un trozo de ChordPro y lo toca. El trozo se
 * transpone la misma cantidad que el resto de la canción.
 */
private fun tocarAcordeDeTrozo(
    trozo: ChordPro.Trozo,
    vm: CuatroViewModel,
    transposicion: MutableIntState,
    seleccionado: MutableState<Acorde?>,
) {
    val a = Acorde.leer(trozo.acorde)
    // This uses the same transposition as the displayed chord, so what plays matches the name
    // shown.
    val tr = a?.transponer(transposicion.intValue)
    // The selection changes before the position lookup, so it updates even when no position is
    // found and nothing plays. If the chord cannot be read, the selection is cleared.
    seleccionado.value = tr
    // La posición se busca por el nombre en notación americana.
    val pos = vm.posicionDe(tr?.nombre(Notacion.AMERICANA) ?: "")
    pos?.let { vm.tocar(it) }
}
