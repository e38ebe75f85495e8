package com.lanromex.cuatro.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.data.Preferencias
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.Afinacion
import com.lanromex.cuatro.music.Escalas
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.ui.theme.neonCian

// This file holds one part of the TeoriaScreen screen: the helpers behind the interval,
// chord and string pills of the theory view.

private fun tocarNotaDesplazada(model: CuatroViewModel, origen: Int, delta: Int) {
    model.tocarNota(origen + delta, duracion = 1.2)
}

/**
 * The root's octave closes the run: intervals [0, 4, 7] from 60 play 60, 64, 67, 72.
 */
private fun tocarSecuenciaDesde(model: CuatroViewModel, intervalos: List<Int>, origen: Int) {
    model.tocarSecuencia(
        (intervalos.map { origen + it } + (origen + 12))
    )
}

private fun tocarSecuenciaInvertidaDesde(
    model: CuatroViewModel,
    intervalos: List<Int>,
    origen: Int
) {
    val secuencia = intervalos.map { origen + it } + (origen + 12)
    // The same notes as the ascending run, played top down: 72, 67, 64, 60.
    model.tocarSecuencia(secuencia.reversed())
}

@Composable
private fun FlowRowScope.PastillasIntervalos(
    intervalos: List<Int>,
    origen: Int,
    prefs: Preferencias,
    seleccion: MutableState<List<Int>>
) {
    (0..11).forEach { semitonos ->
        Pastilla(
            "${Escalas.intervaloNombre(semitonos)} ${Nota.nombre(origen + semitonos, prefs.notacion)}",
            seleccionado = semitonos in intervalos,
            color = neonCian,
            onClick = {
                // The root (0) always stays in the selection.
                if (semitonos != 0) {
                    // Removing keeps the list's order and adding re-sorts it, so the selection
                    // stays ascending whenever it started that way.
                    seleccion.value = if (semitonos in intervalos) intervalos - semitonos
                    else (intervalos + semitonos).sorted()
                }
            }
        )
    }
}

@Composable
private fun FlowRowScope.PastillasAcordes(
    acordes: List<Acorde?>,
    model: CuatroViewModel,
    prefs: Preferencias
) {
    // A null chord shows a dash and its pill plays nothing. Labels count positions from 1.
    acordes.forEachIndexed { posicion, acorde ->
        val nombre = acorde?.nombre(prefs.notacion) ?: "—"
        Pastilla(
            texto = "${posicion + 1}  $nombre",
            seleccionado = false,
            onClick = {
                if (acorde != null) model.tocarAcorde(acorde)
            }
        )
    }
}

private fun tocarCuerdaDesplazada(
    model: CuatroViewModel,
    afinacion: Afinacion,
    indiceCuerda: Int,
    delta: Int
) {
    // indiceCuerda must be a valid index into the tuning's strings.
    model.tocarNota(afinacion.cuerdas[indiceCuerda] + delta, duracion = 1.3)
}
