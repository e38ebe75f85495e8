package com.lanromex.cuatro.music

/** Un acorde: raíz + tipo + bajo opcional (ej. G/B). */
data class Acorde(val raiz: Int, val tipo: Tipo, val bajo: Int? = null) {

    /** Conjunto de clases de altura, incluido el bajo. */
    val clases: Set<Int>
        get() = buildSet {
            for (i in tipo.intervalos) add(Nota.pc(raiz + i))
            bajo?.let { add(Nota.pc(it)) }
        }

    fun transponer(semitonos: Int): Acorde = Acorde(
        Nota.pc(raiz + semitonos),
        tipo,
        bajo?.let { Nota.pc(it + semitonos) }
    )

    fun nombre(notacion: Notacion, bemoles: Boolean? = null): String {
        // Null bemoles lets Nota.nombre choose its own spelling.
        val b = if (bemoles == null) Nota.nombre(raiz, notacion)
        else Nota.nombre(raiz, notacion, bemoles)
        val slash = bajo?.let { "/" + (if (bemoles == null) Nota.nombre(it, notacion)
        else Nota.nombre(it, notacion, bemoles)) } ?: ""
        return b + tipo.sufijo + slash
    }

    /**
     * Grado funcional que esta nota tendría en el acorde (su rol), según los
     * intervalos y el id del tipo de acorde.
     */
    fun grado(pc: Int): String {
        val i = Nota.pc(pc - raiz)
        val ns = tipo.intervalos.size > 3
        // The tritone is named #11 when the chord has a perfect fifth, and b5 when it does not.
        val tritono = if (7 in tipo.intervalos) "#11" else "b5"
        val sexta = if (10 in tipo.intervalos) "13" else "6"
        return when (i) {
            0 -> "1"; 1 -> "b9"; 2 -> if (2 in tipo.intervalos && tipo.intervalos.size > 3) "9" else "2"
            3 -> if (4 in tipo.intervalos) "#9" else "b3"; 4 -> "3"
            // In chords with more than three notes a fourth is named 11, except in 7sus4.
            5 -> if (ns && tipo.id !in setOf("7sus4")) "11" else "4"
            6 -> tritono; 7 -> "5"; 8 -> if (7 in tipo.intervalos) "b13" else "#5"
            9 -> if (tipo.id == "dim7") "bb7" else sexta
            10 -> "b7"; else -> "7"
        }
    }

    companion object {
        /** Lee "Em7/G" → Acorde. Devuelve null si no se reconoce. */
        fun leer(texto: String): Acorde? {
            var s = texto.trim()
            // Brackets are removed only when both are present.
            if (s.startsWith("(") && s.endsWith(")")) s = s.substring(1, s.length - 1)
            if (s.isEmpty()) return null
            val r = Nota.leer(s) ?: return null
            val raiz = r.first
            var resto = s.substring(r.second)
            // Lo que sigue a la última "/" es el bajo si se lee entero como nota;
            // un bajo igual a la raíz se descarta.
            var bajo: Int? = null
            val slash = resto.lastIndexOf('/')
            if (slash >= 0) {
                val tail = resto.substring(slash + 1)
                val r2 = Nota.leer(tail)
                // The bass is taken only if the whole tail reads as a note; otherwise the slash
                // and tail stay part of the suffix.
                if (r2 != null && r2.second == tail.length) {
                    bajo = r2.first
                    resto = resto.substring(0, slash)
                }
            }
            val tipo = leerSufijo(resto) ?: return null
            // A bass equal to the root is dropped, so "C/C" reads the same as "C".
            return Acorde(raiz, tipo, bajo?.takeIf { it != raiz })
        }

        private fun leerSufijo(suf: String): Tipo? {
            val s = suf.replace(" ", "")
            // An empty suffix means a major chord.
            if (s.isEmpty()) return Tipos.de("M")
            // 1) coincidencia exacta con sufijo, id o alias
            for (t in Tipos.TODOS) if (s == t.sufijo || s == t.id || s in t.aliases) return t
            // 2) coincidencia sin distinguir mayúsculas, solo para sufijos con
            //    alguna letra distinta de m/M (que sí distinguen menor y mayor)
            val lower = s.lowercase()
            for (t in Tipos.TODOS) {
                if (t.sufijo.lowercase() != lower) continue
                // Case-insensitive matching is refused for suffixes whose only letters are m/M, so
                // a minor suffix never resolves to a major one.
                if (t.sufijo.any { it.isLetter() && it != 'm' && it != 'M' }) return t
            }
            return null
        }
    }
}
