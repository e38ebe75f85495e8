package com.lanromex.cuatro.ui

import androidx.compose.runtime.DisposableEffectResult

import com.lanromex.cuatro.CuatroViewModel

/** Al salir, detiene la reproducción del ritmo. */
class RitmoReproducirDispose(private val vm: CuatroViewModel) : DisposableEffectResult {
    /**
     * Null stops rhythm playback when the effect leaves composition.
     */
    override fun dispose() = vm.reproducir(null)
}
