package com.lanromex.cuatro.music

/**
 * Búsqueda de posiciones de un acorde en el diapasón y nombrado de
 * posiciones dadas.
 */
object Posiciones {

    const val TRASTES_POR_DEFECTO = 15

    /**
     * Busca posiciones del acorde entre el traste 0 y [trastes].
     *
     * Como máximo una cuerda puede quedar muda y los trastes pisados
     * no pueden abarcar más de 4 trastes.
     *
     * [maximo] acota la salida a las posiciones de menor costo.
     */
    fun buscar(
        acorde: Acorde,
        afinacion: Afinacion,
        trastes: Int = TRASTES_POR_DEFECTO,
        maximo: Int = 40,
    ): List<Posicion> {
        val clasesSet = acorde.clases
        val n = afinacion.numCuerdas

        // Opciones por cuerda como TRASTES (0 = al aire, -1 = muda):
        // solo los trastes cuya clase de nota pertenece al acorde.
        val opciones = (0 until n).map { cuerda ->
            val ops = mutableListOf(-1) // muda
            if (trastes >= 0 &&
                Nota.pc(afinacion.cuerdas[cuerda] + 0) in clasesSet) ops.add(0)
            // A negative trastes gives the empty range 1..0, so every string can only be muted.
            for (f in (if (trastes >= 0) 1..trastes else 1..0)) {
                if (Nota.pc(afinacion.cuerdas[cuerda] + f) in clasesSet) ops.add(f)
            }
            ops
        }

        val obligatorios = acorde.tipo.obligatorios
            .map { Nota.pc(acorde.raiz + it) }.toSet()
        // The bass class joins the required set, so evaluar also rejects positions where it does
        // not sound.
        val clasesVoz = obligatorios + listOfNotNull(acorde.bajo?.let { Nota.pc(it) })

        val resultados = HashMap<List<Int>, Posicion>()
        val parcial = IntArray(n)

        // Poda progresiva: se descarta la rama en cuanto los trastes
        // pisados abarcan más de 4 o hay más de una cuerda muda.
        fun rec(i: Int) {
            if (i == n) {
                evaluar(parcial.toList(), acorde, afinacion, clasesVoz)?.let { posicion ->
                    resultados[posicion.trastes] = posicion
                }
                return
            }
            for (f in opciones[i]) {
                parcial[i] = f
                // The span is checked on the prefix so far, which prunes branches before every
                // string is chosen.
                val reales = (0..i).map { parcial[it] }.filter { it > 0 }
                if (reales.isNotEmpty() && reales.max() - reales.min() > 4) continue
                val silencios = (0..i).count { parcial[it] < 0 }
                if (silencios <= 1) rec(i + 1) // a lo sumo una muda
            }
        }
        rec(0)

        // Equal costs are ordered by the smaller trasteMin.
        return resultados.values
            .sortedWith(
                compareBy<Posicion> { it.costo }
                    .thenBy { it.trasteMin },
            )
            .take(maximo)
    }

    /**
     * Valida una combinación completa de trastes y calcula su costo.
     * Devuelve null si no es una posición válida del acorde.
     */
    private fun evaluar(
        t: List<Int>,
        acorde: Acorde,
        af: Afinacion,
        obligatorios: Set<Int>,
    ): Posicion? {
        val sonantes = t.indices.filter { t[it] >= 0 }
        // Al menos 3 cuerdas sonando y como mucho una muda.
        if (sonantes.size < af.numCuerdas - 1 || sonantes.size < 3) return null
        val notas = sonantes.map { af.cuerdas[it] + t[it] }
        // Completo: las clases obligatorias (y el bajo, si lo hay)
        // deben sonar.
        if (!obligatorios.all { it in notas.map(Nota::pc).toSet() }) return null
        // Bajo exacto: la nota real más grave debe ser el bajo indicado.
        acorde.bajo?.let { bajo ->
            if (Nota.pc(notas.min()) != Nota.pc(bajo)) return null
        }
        // Apertura de los trastes pisados: como mucho 4.
        val digitados = sonantes.filter { t[it] > 0 }
        val tMin = digitados.minOfOrNull { t[it] } ?: 0
        val tMax = digitados.maxOfOrNull { t[it] } ?: 0
        val alcance = if (digitados.isEmpty()) 0 else (tMax - tMin)
        if (alcance > 4) return null
        val digitacion = digitar(t) ?: return null
        val dedos = digitacion.first
        val cejilla = digitacion.second

        // === Costo ===
        var costo = alcance * 3
        if (alcance == 4) costo += 6 // alcance difícil
        // A position whose lowest fretted note is at fret 1 adds nothing here. At fret 5 it adds
        // 4.
        if (tMin > 0) costo += (tMin - 1) // trastes iniciales
        costo += (af.numCuerdas - sonantes.size) * 12 // cada cuerda no tocada
        // Premio por cada cuerda al aire.
        costo -= 2 * sonantes.count { t[it] == 0 }
        costo += dedos.count { it > 0 }
        if (cejilla != null) costo += 2 // la cejilla cuesta
        // Cada intervalo del tipo que no suena.
        costo += 4 * acorde.tipo.intervalos
            .map { Nota.pc(acorde.raiz + it) }
            .count { it !in notas.map(Nota::pc) }
        // Sin bajo indicado: la fundamental grave es lo preferido,
        // luego la quinta.
        if (acorde.bajo == null) {
            val grado = Nota.pc(notas.min() - acorde.raiz)
            costo += when (grado) { 0 -> 0; 7 -> 1; else -> 2 }
        }
        // Cuerdas al aire junto a trastes altos penalizan.
        if (sonantes.any { t[it] == 0 } && tMin >= 6) costo += 3
        return Posicion(t, dedos, cejilla, costo)
    }

    /**
     * Asigna dedos (1..4) a los trastes pisados; 0 en cuerdas al aire
     * o mudas. Si el traste más bajo se repite en varias cuerdas y se
     * cumplen las condiciones, el dedo 1 hace cejilla entre la primera
     * y la última de ellas. Si no hay digitación posible, null.
     */
    fun digitar(t: List<Int>): Pair<List<Int>, Cejilla?>? {
        val dedos = MutableList(t.size) { 0 }
        val pisadas = t.indices.filter { t[it] > 0 }
        if (pisadas.isEmpty()) return dedos to null
        val trasteCorte = pisadas.minOf { t[it] }

        // Cuerdas pisadas en el traste más bajo: candidatas a cejilla.
        val graves = pisadas.filter { t[it] == trasteCorte }
        val cejilla = if (graves.size >= 2) {
            val desde = graves.first()
            val hasta = graves.last()
            // Every string between the barre's ends must be fretted at or above the lowest fret.
            // An open or muted string inside breaks the barre.
            val abarca = (desde..hasta).all { t[it] >= trasteCorte }
            // With few fretted strings, separate fingers are enough, so a barre is used only with
            // more than 4 fretted strings, 3 or more on the lowest fret, or 2 there out of exactly
            // 4 fretted.
            val denso = pisadas.size <= 4 &&
                graves.size < 3 &&
                !(graves.size == 2 && pisadas.size == 4)
            if (abarca && !denso) Cejilla(trasteCorte, desde, hasta) else null
        } else null

        var dedoSiguiente = 1
        if (cejilla != null) {
            for (c in cejilla.desde..cejilla.hasta) {
                // Only strings at the lowest fret take finger 1. Higher strings under the barre
                // get their own finger later.
                if (t[c] == trasteCorte) dedos[c] = 1
            }
            dedoSiguiente = 2
        }

        // Resto de cuerdas por traste y luego por índice.
        val sueltas = pisadas.filter { dedos[it] == 0 }
            .sortedWith(compareBy({ t[it] }, { it }))
        var dedo = dedoSiguiente
        for (c in sueltas) {
            // A finger cannot be lower than the fret's distance from the lowest fret plus one, and
            // is capped at 4. For example, with the lowest fret at 3, a string at fret 5 needs at
            // least finger 3. If the cap drops it below the next free finger, no fingering exists.
            val d = maxOf(dedo, t[c] - trasteCorte + 1).coerceAtMost(4)
            if (d < dedo) return null // no quedan dedos libres
            dedos[c] = d
            dedo = d + 1
            if (dedo > 5) return null
        }
        if (dedos.max() > 4) return null
        return dedos to cejilla
    }

    /** Nombra el acorde que suena; con [conBajo], la nota más grave se pasa como bajo. */
    fun nombrar(
        trastes: List<Int>,
        af: Afinacion,
        conBajo: Boolean = false,
    ): List<Acorde> {
        val notas = trastes.indices
            .filter { trastes[it] >= 0 }
            .map { af.cuerdas[it] + trastes[it] }
        if (notas.isEmpty()) return emptyList()
        val clases = notas.map { Nota.pc(it) }.toSet()
        // The bass is the lowest absolute note, whichever string it is on.
        val bajo = if (conBajo) notas.min() else null
        return Identificador.identificar(clases, bajo)
    }
}
