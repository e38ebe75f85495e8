package com.lanromex.cuatro.data

import android.content.Context
import java.io.File

/**
 * Lectura/escritura de canciones ChordPro en el almacenamiento interno.
 * Cada canción es un archivo .cho. Las de fábrica son de solo lectura.
 */
class Cancionero(ctx: Context) {
    private val dir = File(ctx.filesDir, "canciones").apply { mkdirs() }

    fun todas(): List<Entrada> {
        // Own songs come first, newest modified first; factory songs always follow them.
        val propias = dir.listFiles { f -> f.extension == "cho" }
            .orEmpty()
            .sortedByDescending { it.lastModified() }
            .map { Entrada(it.nameWithoutExtension, it.readText(), true) }
        val fabrica = DeFabrica.CANCIONES
            .mapIndexed { i, fuente -> Entrada("fabrica_$i", fuente, false) }
        return propias + fabrica
    }

    fun guardar(id: String?, fuente: String): String {
        // Null or factory ids get a new "c" plus millis name, so saving a factory song writes a
        // separate copy.
        val nombre = id?.takeIf { !it.startsWith("fabrica_") }
            ?: "c" + System.currentTimeMillis()
        File(dir, "$nombre.cho").writeText(fuente)
        return nombre
    }

    fun borrar(id: String) {
        if (!id.startsWith("fabrica_")) File(dir, "$id.cho").delete()
    }
}
