/*
 * Maps a tap on the circle to one of 12 sectors after undoing the rotation in giro. It then writes
 * the chosen root into raiz and menor, and plays a chord or a note through the view model
 * depending on modo. Taps inside a central radius do nothing.
 */
package com.lanromex.cuatro.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Teoria
import com.lanromex.cuatro.music.Tipos

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/** Toque sobre el círculo: elige la raíz y toca el acorde o la nota. */
class CirculoTocar(
    private val model: CuatroViewModel,
    private val giro: MutableFloatState,
    private val modo: MutableState<ModoCirculo>,
    private val raiz: MutableIntState,
    private val menor: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures { off ->
        val c = Offset(size.width / 2f, size.height / 2f)
        val R = minOf(size.width, size.height) / 2f * 0.96f
        val dist = hypot(off.x - c.x, off.y - c.y)
        // The angle is measured clockwise from the top, minus giro, and kept in [0, 360); for
        // example, a tap straight right of centre with giro 0 gives 0 + 90 = 90.
        var ang = ((Math.toDegrees(atan2(off.y - c.y, off.x - c.x).toDouble()).toFloat() + 90f
            - giro.floatValue) % 360f + 360f) % 360f
        // This picks the nearest 30° sector; 345 becomes 11.5, rounds to 12, and the modulo folds
        // it back to 0.
        val avance = ((ang / 30f).roundToInt()) % 12
        val pc = if (modo.value == ModoCirculo.QUINTAS) Teoria.deQuintas(avance) else avance
        if (modo.value == ModoCirculo.QUINTAS) {
            if (dist < R * 0.46f) return@detectTapGestures   // centro: sin acción
            raiz.intValue = pc
            menor.value = dist < R * 0.72f   // exterior=M, interior=m
            // The minor chord is built on raiz + 9, while raiz itself keeps the tapped sector's
            // root.
            val sel = if (menor.value) Acorde(Nota.pc(raiz.intValue + 9), Tipos.de("m"))
                      else Acorde(raiz.intValue, Tipos.de("M"))
            model.tocarAcorde(sel)
        } else {
            if (dist < R * 0.55f) return@detectTapGestures
            raiz.intValue = pc
            menor.value = false
            model.tocarNota(Nota.pc(pc - 9) + 57, 1.4)
        }
    }
}
