package com.lanromex.cuatro.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.lanromex.cuatro.CuatroViewModel

/** Al salir, deja de escuchar si se estaba escuchando. */
class CirculoEscucharDispose(private val vm: CuatroViewModel, private val oyendo: MutableState<Boolean>) : DisposableEffectResult {
    /**
     * Guarded by oyendo, so disposing while not listening makes no escuchar call.
     */
    override fun dispose() { if (oyendo.value) vm.escuchar(false) }
}
