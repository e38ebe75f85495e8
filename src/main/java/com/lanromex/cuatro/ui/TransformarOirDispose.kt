/*
 * This Compose disposal hook calls ponerBordon(null) when its effect leaves the composition.
 */
package com.lanromex.cuatro.ui

import androidx.compose.runtime.DisposableEffectResult

import com.lanromex.cuatro.CuatroViewModel

class TransformarOirDispose(private val vm: CuatroViewModel) : DisposableEffectResult {
    override fun dispose() = vm.ponerBordon(null)
}
