/*
 * When the effect is disposed, this calls ponerBordon with null, as OidoOirDispose does.
 */
package com.lanromex.cuatro.ui

import androidx.compose.runtime.DisposableEffectResult

import com.lanromex.cuatro.CuatroViewModel

class IntervalosOirDispose(private val vm: CuatroViewModel) : DisposableEffectResult {
    override fun dispose() = vm.ponerBordon(null)
}
