/*
 * Names chords from a set of pitch classes by trying all twelve roots against every chord type,
 * giving each fit a cost, and returning the cheapest first.
 */
package com.lanromex.cuatro.music

object Identificador {

    fun identificar(clases: Set<Int>, bajo: Int?): List<Acorde> {
        if (clases.isEmpty()) return emptyList()
        data class Cand(val acorde: Acorde, val costo: Int)
        val cand = mutableListOf<Cand>()
        for (raizCand in 0..11) {
            // Transposes the input so the candidate root becomes 0: {4,7,11} with root 4 gives
            // {0,3,7}.
            val conj = clases.map { Nota.pc(it - raizCand) }.toSet()
            for (tipo in Tipos.TODOS) {
                val tipoSet = tipo.intervalos.toSet()
                if (!conj.all { it in tipoSet }) continue  // todas las notas caben en el tipo
                if (!tipo.obligatorios.all { it in conj }) continue
                if (conj.size < 2) continue
                val extras = tipoSet.size - conj.size            // notas del tipo que faltan
                val bajoPc = bajo?.let { Nota.pc(it) }
                // A bass equal to the root is not a slash bass and adds nothing.
                val bajoEnUso = bajoPc != null && bajoPc != raizCand
                // Example: a fully present level-0 type with its root played and no bass costs 0.
                // One missing type note adds 2, a slash bass adds 4 and an absent root adds 3.
                var costo = tipo.nivel * 3 + extras * 2
                if (bajoEnUso) costo += 4
                if (raizCand !in clases) costo += 3              // la raíz no está entre las notas de entrada
                cand += Cand(Acorde(raizCand, tipo, if (bajoEnUso) bajoPc else null), costo)
            }
        }
        // The stable sort keeps root-then-type order among equal costs, and distinctBy keeps only
        // the cheapest copy of each root/type/bass triple.
        return cand.sortedBy { it.costo }.map { it.acorde }.distinctBy { Triple(it.raiz, it.tipo.id, it.bajo) }
    }
}
