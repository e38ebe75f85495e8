/*
 * This Compose disposal hook passes null to ponerBordon; it holds no state beyond the view model.
 */
package com.lanromex.cuatro.ui

import androidx.compose.runtime.DisposableEffectResult

import com.lanromex.cuatro.CuatroViewModel

/** Al salir, apaga el bordón. */
class OidoOirDispose(private val vm: CuatroViewModel) : DisposableEffectResult {
    override fun dispose() = vm.ponerBordon(null)
}
