/*
 * The answers for one task are counted in Compose state so readers recompose. responder updates
 * the counts, resets racha to 0 on a wrong answer, then reports the result and current streak
 * under id.
 */
package com.lanromex.cuatro.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.lanromex.cuatro.CuatroViewModel

// ── Sesión de una tarea de oído ──────────────────────────────────────────────

class Sesion(val vm: CuatroViewModel, val id: String) {
    var aciertos by mutableIntStateOf(0)
    var intentos by mutableIntStateOf(0)
    var racha by mutableIntStateOf(0)
    fun responder(ok: Boolean) {
        intentos++
        if (ok) { aciertos++; racha++ } else racha = 0
        vm.registrarOido(id, ok, racha)   // registra también la racha
    }
}
