package com.lanromex.cuatro.music

/**
 * Teoría musical básica: intervalos, círculo de quintas, armaduras, deletreo
 * de escalas, fórmula en tonos y semitonos, modos y armonización.
 *
 * Notación de los intervalos:
 *   - mayores 2M 3M 6M 7M; menores 2m 3m 6m 7m;
 *   - justos 1 4J 5J 8J; tritono 4A/5d.
 */
object Teoria {

    // ─── Intervalos ───────────────────────────────────────────────────────

    data class Intervalo(
        val semitonos: Int,
        val nombre: String,        // nombre humano, para el principiante
        val corto: String,         // estándar: 2M, 6m, 4J…
        val caracter: String,
        val ejemplo: String
    )

    /**
     * Indexed by semitone count, so the position of each entry must equal its semitonos value from
     * 0 to 12.
     */
    val INTERVALOS = listOf(
        Intervalo(0, "unísono", "1", "la misma nota", "dos cuerdas afinadas iguales"),
        Intervalo(1, "segunda menor", "2m", "tensa, choca", "Tiburón (película) · Para Elisa"),
        Intervalo(2, "segunda mayor", "2M", "paso de escala", "Cumpleaños feliz (\"cum-ple\")"),
        Intervalo(3, "tercera menor", "3m", "triste, base del acorde menor", "Greensleeves"),
        Intervalo(4, "tercera mayor", "3M", "alegre, base del acorde mayor",
            "When the Saints (\"Oh when\")"),
        Intervalo(5, "cuarta justa", "4J", "abierta, de llamada", "Amazing Grace (\"A-ma\") · marcha nupcial"),
        Intervalo(6, "tritono", "4A/5d", "inestable, \"el diablo en la música\"",
            "María (West Side Story) · Los Simpson"),
        Intervalo(7, "quinta justa", "5J", "hueca y estable", "Estrellita, ¿dónde estás? (\"es-tre\")"),
        Intervalo(8, "sexta menor", "6m", "melancólica", "The Entertainer (el salto del arranque)"),
        Intervalo(9, "sexta mayor", "6M", "dulce, amplia", "My Bonnie (\"My Bon-\")"),
        Intervalo(10, "séptima menor", "7m", "de dominante, pide resolver", "Star Trek (serie original)"),
        Intervalo(11, "séptima mayor", "7M", "soñadora, casi octava", "Take On Me (estribillo)"),
        Intervalo(12, "octava", "8J", "la misma nota más aguda",
            "Somewhere Over the Rainbow (\"Some-where\")")
    )

    /** El intervalo de tantos semitonos; un múltiplo de octava distinto de 0 da la octava. */
    fun intervalo(semitonos: Int): Intervalo =
        INTERVALOS[if (semitonos == 0 || Nota.pc(semitonos) != 0) Nota.pc(semitonos) else 12]

    // ─── Círculo de quintas ──────────────────────────────────────────────

    /** Posición en el círculo de quintas a partir de Do (C=0, G=1, D=2…). */
    fun posicionQuintas(pc: Int): Int = Nota.pc(pc * 7)

    /** Tónica a la que se llega caminando i quintas desde Do. */
    fun deQuintas(i: Int): Int = Nota.pc(i * 7)

    // ─── Armadura de clave ───────────────────────────────────────────────

    data class Armadura(
        val sostenidos: Int,
        val bemoles: Int,
        val alteradas: List<Int>
    ) {
        // Armadura never has both counts positive, so the first non-zero count decides the text.
        val texto: String get() = when {
            sostenidos > 0 -> "$sostenidos♯"
            bemoles > 0 -> "$bemoles♭"
            else -> "sin alteraciones"
        }
    }

    /**
     * Pitch classes of the sharps in the order they are added; take(q) gives the first q.
     */
    private val ORDEN_SOSTENIDOS = listOf(6, 1, 8, 3, 10, 5, 0) // F C G D A E B
    private val ORDEN_BEMOLES = listOf(10, 3, 8, 1, 6, 11, 4)   // B E A D G C F

    /** Armadura de una tónica mayor: hasta 6 en sostenidos, si no en bemoles. */
    fun armadura(tonicaMayor: Int): Armadura {
        // Multiplying by 7 is its own inverse modulo 12 (7·7 = 49, one more than 48), so this also
        // turns a tonic into its fifths position. For example, G (7) gives 49, that is 1, and F
        // (5) gives 35, that is 11.
        val q = posicionQuintas(tonicaMayor)
        return when {
            // The tonic at position 6 takes six sharps, not six flats. Position 11 gives 12 − 11 =
            // 1 flat.
            q <= 6 -> Armadura(q, 0, ORDEN_SOSTENIDOS.take(q))
            else -> Armadura(0, 12 - q, ORDEN_BEMOLES.take(12 - q))
        }
    }

    /** ¿Esta tónica mayor se escribe con bemoles? */
    fun usaBemoles(tonicaMayor: Int) = posicionQuintas(tonicaMayor) > 6

    // ─── Deletrear una escala ─────────────────────────────────────────────

    private val LETRAS_AM = listOf("C", "D", "E", "F", "G", "A", "B")
    /**
     * Parallel to LETRAS_AM: the same index names the same letter.
     */
    private val LETRAS_LAT = listOf("Do", "Re", "Mi", "Fa", "Sol", "La", "Si")
    private val NATURAL = listOf(0, 2, 4, 5, 7, 9, 11)

    /**
     * Deletrea una escala de siete notas con una letra por grado. Si la escala
     * no tiene siete notas, se devuelven los nombres de nota sin deletrear.
     *
     * @param tonica raíz
     * @param intervalos grados en semitonos desde la tónica (cualquier orden)
     * @param notacion cifrado americano o nombres en español
     * @param bemolEnTonica si la tónica se nombra con bemol; si es null, lo
     *   decide la armadura de la relativa mayor.
     */
    fun deletrear(
        tonica: Int, intervalos: List<Int>, notacion: Notacion,
        bemolEnTonica: Boolean? = null
    ): List<String> {
        // Repeated notes and notes an octave apart collapse into one, so "seven notes" means seven
        // distinct pitch classes.
        val ivs = intervalos.map(Nota::pc).distinct().sorted()
        if (ivs.size != 7)
            return ivs.map { Nota.nombre(tonica + it, notacion) }
        // Una letra por grado, empezando por la letra de la tónica.
        val bemoles = bemolEnTonica ?: usaBemoles(relativaMayor(tonica, ivs))
        val semi = Nota.nombre(tonica, Notacion.AMERICANA, bemoles)
        // Relies on the American name starting with its letter. With flats, pitch class 10 is
        // named with a B, so the scale starts on B.
        val iT = LETRAS_AM.indexOf(semi.take(1))
        return ivs.mapIndexed { i, iv ->
            val letra = (i + iT) % 7
            // Alteración de hasta dos sostenidos o bemoles; más allá se marca con «?».
            val d = Nota.pc(iv + tonica - NATURAL[letra]).let { if (it > 6) it - 12 else it }
            val acc = when (d) {
                0 -> ""; 1 -> "#"; -1 -> "b"; 2 -> "##"; -2 -> "bb"; else -> "?"
            }
            (if (notacion == Notacion.LATINA) LETRAS_LAT else LETRAS_AM)[letra] + acc
        }
    }

    /** La tónica mayor con las mismas notas que la escala dada. */
    private fun relativaMayor(tonica: Int, intervalos: List<Int>): Int {
        val pcs = intervalos.map { Nota.pc(it + tonica) }.toSet()
        // Takes the first entry of Escalas.TODAS as the reference scale.
        val mayor = Escalas.TODAS[0]
        for (t in 0..11) {
            // Returns the first transposition whose pitch-class set matches exactly.
            if (mayor.intervalos.map { Nota.pc(it + t) }.toSet() == pcs) return t
        }
        // En menor: la mayor de la misma armadura está una 3ª m por encima.
        return if (3 in intervalos) Nota.pc(tonica + 3) else tonica
    }

    // ─── Fórmula generatriz (T y S) ──────────────────────────────────────

    /** Los pasos entre grados: la escala mayor ↦ "T T S T T T S". */
    fun formula(intervalos: List<Int>): String {
        // Appending 12 adds the last step back to the octave. The major scale gives the steps 2 2
        // 1 2 2 2 1. An empty list gives "".
        val pcs = (intervalos.map(Nota::pc).distinct().sorted() + 12).zipWithNext()
            .map { (a, b) -> b - a }
        return pcs.joinToString(" ") {
            when (it) {
                1 -> "S"; 2 -> "T"; 3 -> "T½"; 4 -> "2T"; else -> "${it}s"
            }
        }
    }

    /** Nombra una escala por la identidad de sus semitonos, en cualquier tónica. */
    fun nombrar(intervalos: List<Int>): Escala? {
        val buscado = intervalos.map(Nota::pc).toSet()
        return Escalas.TODAS.firstOrNull { it.intervalos.toSet() == buscado }
    }

    // ─── Los modos ───────────────────────────────────────────────────────

    data class Modo(
        val tonica: Int,
        val intervalos: List<Int>,
        val grado: Int,          // grado de partida, desde 0
        val escala: Escala?      // nombre conocido, si lo hay
    )

    /**
     * Los modos de una escala: la misma colección de notas leída desde cada uno
     * de sus grados, con los intervalos medidos desde esa nueva tónica.
     */
    fun modos(tonica: Int, intervalos: List<Int>): List<Modo> {
        val grados = intervalos.map(Nota::pc).distinct().sorted()
        return grados.indices.map { i ->
            val rel = grados.map { Nota.pc(it - grados[i]) }.sorted()
            Modo(Nota.pc(grados[i] + tonica), rel, i, nombrar(rel))
        }
    }

    // ─── El vecino: qué cambia al saltar a otra escala ────────────────────

    data class Cambio(val grado: Int, val desde: Int, val hasta: Int) {
        fun texto(): String {
            // Only called for degrees that differ, because equal values would read as a flat. The
            // degree is shown counting from 1.
            val sube = hasta > desde
            return (if (sube) "♯" else "♭") + (grado + 1)
        }
    }

    /**
     * Los grados que cambian entre dos escalas del mismo tamaño, comparados
     * grado a grado. Null si los tamaños no coinciden.
     */
    fun diferencias(de: List<Int>, a: List<Int>): List<Cambio>? {
        val d = de.map(Nota::pc).distinct().sorted()
        val h = a.map(Nota::pc).distinct().sorted()
        if (d.size != h.size) return null
        // Pairs notes by sorted position, not by letter name.
        return d.indices.filter { d[it] != h[it] }.map { Cambio(it, d[it], h[it]) }
    }

    // ─── Vertical: la escala vista como 3 o 4 sonidos a la vez ────────────

    /**
     * Los acordes que salen de apilar terceras sobre cada grado de la escala.
     * Con menos de cinco notas no se armoniza.
     */
    fun armonizar(tonica: Int, intervalos: List<Int>, septimas: Boolean): List<Acorde?> {
        val n = intervalos.map(Nota::pc).distinct().sorted()
        if (n.size < 5) return emptyList()
        return n.indices.map { i ->
            val grados = if (septimas) listOf(0, 2, 4, 6) else listOf(0, 2, 4)
            // Stacks every other degree and wraps around the scale. In C major, degree 1 gives 2,
            // 5 and 9.
            val pcs = grados.map { Nota.pc(n[(it + i) % n.size] + tonica) }
            // El acorde cuya raíz es el grado y sin bajo distinto.
            val raiz = pcs[0]
            // The entry is null when no identified chord has this root without a separate bass.
            Identificador.identificar(pcs.toSet(), null)
                .firstOrNull { it.raiz == raiz && it.bajo == null }
        }
    }
}
