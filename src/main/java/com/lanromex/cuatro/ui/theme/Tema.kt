package com.lanromex.cuatro.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Fondos, de más oscuro a más claro.
val vacio = Color(0xFF0B0E12)
val superficie = Color(0xFF151A21)
val superficieAlta = Color(0xFF202732)
val borde = Color(0xFF2E3846)

// Textos secundarios.
val tenue = Color(0xFFA6B0BF)
val muyTenue = Color(0xFF6C7787)

// Acentos.
val neonVerde = Color(0xFF3DFFA2)
val neonCian = Color(0xFF35D6FF)
val neonRosa = Color(0xFFFF4FA3)
val neonAmbar = Color(0xFFFFB300)
val neonRojo = Color(0xFFFF4D4D)

/** Tema oscuro de Material 3 con los colores de la app. */
@Composable
fun CuatroTheme(contenido: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = neonVerde, onPrimary = vacio,
            secondary = neonCian, onSecondary = vacio,
            tertiary = neonRosa, error = neonRojo,
            background = vacio, onBackground = Color.White,
            surface = superficie, onSurface = Color.White,
            surfaceVariant = superficieAlta, onSurfaceVariant = tenue,
            outline = borde,
        ),
        content = contenido,
    )
}
