package com.lanromex.cuatro.ui

import androidx.compose.runtime.DisposableEffectResult

import com.lanromex.cuatro.CuatroViewModel

/** Deja de escuchar el micrófono al desechar el afinador. */
class EscuchaDispose(private val vm: CuatroViewModel) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, stopping the microphone however the tuner closes.
     */
    override fun dispose() = vm.escuchar(false)
}
