package com.lanromex.cuatro

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * El arranque de la app bajo Robolectric, como lo haría un usuario: abre MainActivity, toca las
 * etiquetas de la propiedad `tocar` (separadas por comas, p. ej. `-Dtocar=Aprender,Oído` o `-Dtocar=⚙`),
 * imprime los textos de la pantalla y guarda una captura en target/arranque.png.
 * No es una prueba: corre solo con `-Dtest=Arranque` (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Arranque {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    @Test fun arrancar() {
        val etiquetas = System.getProperty("tocar").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        println("» toco: ${etiquetas.joinToString(" › ")}")
        regla.ir(*etiquetas.toTypedArray())
        println("── textos en pantalla ──")
        imprimir(regla.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val raiz = regla.activity.window.decorView.rootView
        val imagen = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        regla.runOnUiThread { raiz.draw(Canvas(imagen)) }
        val archivo = File("target/arranque.png")
        archivo.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── captura: ${archivo.absolutePath} (${imagen.width}×${imagen.height}) ──")
    }

    private fun imprimir(n: SemanticsNode) {
        val textos = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
        textos.filter { it.isNotBlank() }.forEach { println(it) }
        n.children.forEach { imprimir(it) }
    }
}
