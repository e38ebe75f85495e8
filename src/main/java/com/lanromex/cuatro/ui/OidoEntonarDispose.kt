/*
 * This Compose disposal hook, unlike CirculoEscucharDispose, calls escuchar(false) without
 * checking any listening state first.
 */
package com.lanromex.cuatro.ui

import androidx.compose.runtime.DisposableEffectResult

import com.lanromex.cuatro.CuatroViewModel

/** Al salir, deja de escuchar. */
class OidoEntonarDispose(private val vm: CuatroViewModel) : DisposableEffectResult {
    override fun dispose() = vm.escuchar(false)
}
