package com.lanromex.cuatro.music

/**
 * Afinación del cuatro: identificador, nombre y nota MIDI de cada cuerda.
 * La tradicional es La3–Re4–Fa#4–Si3.
 */
data class Afinacion(
    val id: String,
    val nombre: String,
    val cuerdas: List<Int>   // MIDI, índice 0 = cuerda de número más alto
) {
    val numCuerdas: Int get() = cuerdas.size

    /** Número de cuerda (1 = primera, el último índice) del índice de lista. */
    fun numeroCuerda(indice: Int): Int = numCuerdas - indice

    /** Transpone toda la afinación N semitonos. */
    fun transponer(semitonos: Int): Afinacion =
        copy(cuerdas = cuerdas.map { it + semitonos })

    /**
     * Replaces one string and relabels the result as "personal", so deserializar never maps an
     * edited preset back to its id. The index must be within cuerdas, or the list write throws.
     */
    fun conCuerda(indice: Int, midi: Int): Afinacion {
        val m = cuerdas.toMutableList()
        m[indice] = midi
        return copy(id = "personal", nombre = "Personalizada", cuerdas = m)
    }

    /**
     * Only the MIDI notes are written, never id or nombre, so restoring a preset needs its id
     * passed alongside.
     */
    fun serializar(): String = cuerdas.joinToString(",")

    companion object {
        val TRADICIONAL = Afinacion("tradicional", "Tradicional (La Re Fa# Si)",
            listOf(57, 62, 66, 59))

        val PRESETS = listOf(
            TRADICIONAL,
            Afinacion("medio_abajo", "Medio tono abajo (Sol# Do# Fa Sib)", listOf(56, 61, 65, 58)),
            Afinacion("tono_abajo", "Un tono abajo (Sol Do Mi La)", listOf(55, 60, 64, 57)),
            Afinacion("medio_arriba", "Medio tono arriba (Sib Mib Sol Do)", listOf(58, 63, 67, 60)),
            Afinacion("tono_arriba", "Un tono arriba (Si Mi Sol# Do#)", listOf(59, 64, 68, 61)),
            Afinacion("ukelele", "Tipo ukelele (Sol4 Do4 Mi4 La4)", listOf(67, 60, 64, 69))
        )

        /** Busca un preset por id; si no existe, interpreta [s] como lista de MIDI (3 a 6 cuerdas). */
        fun deserializar(s: String?, id: String?): Afinacion {
            // A matching preset id wins, and then the stored list in s is ignored.
            val preset = PRESETS.firstOrNull { it.id == id }
            if (preset != null) return preset
            // Entries that are not integers are dropped silently, so "57,x,62,66" yields three
            // strings and is accepted.
            val cuerdas = s?.split(',')?.mapNotNull { it.trim().toIntOrNull() }
            return if (cuerdas != null && cuerdas.size in 3..6) {
                Afinacion("personal", "Personalizada", cuerdas)
            } else TRADICIONAL
        }
    }
}
