/*
 * Describes a strummed rhythm as plain data and derives its playable views from the pattern
 * string. Each derived property is a getter, so it is recomputed from patron on every access
 * rather than stored. pasos and acentos map the pattern character by character, so both have the
 * same length as patron and share its indexes. acentos is true only for uppercase 'D', 'U' or 'X'.
 * tiempos is a ceiling division of the pattern length by porTiempo: joropo gives (6 + 2 - 1) / 2 =
 * 3, and merengue gives (5 + 1 - 1) / 1 = 5. Every catalog pattern length divides evenly by its
 * porTiempo, so the rounding up only matters for other patterns.
 */
package com.lanromex.cuatro.music

/**
 * Un ritmo de cuatro: compás, patrón de rasgueo y tempo.
 *
 * PATRÓN — un carácter por corchea del compás, interpretado por [Golpe.de].
 * Las mayúsculas ('D', 'U', 'X') son los golpes acentuados.
 *
 * POR TIEMPO — cuántas corcheas entran en cada tiempo del compás.
 */
data class Ritmo(
    val id: String,
    val nombre: String,
    val compas: String,
    val porTiempo: Int,
    val patron: String,
    val tempo: Int,
    val nota: String,
) {
    /** El patrón como pasos del motor. */
    val pasos: List<Golpe> get() = patron.map { Golpe.de(it) }

    /** Mapa de acentos: los golpes en mayúscula ('D', 'U', 'X') van acentuados. */
    val acentos: List<Boolean> get() = patron.map { it == 'D' || it == 'U' || it == 'X' }

    /** Cantidad de tiempos del compás (el patrón trae corcheas), redondeando hacia arriba. */
    val tiempos: Int get() = (patron.length + porTiempo - 1) / porTiempo

    companion object {
        /** Catálogo de ritmos disponibles. */
        val TODOS: List<Ritmo> = listOf(
            Ritmo(
                id = "joropo",
                nombre = "Joropo (golpe llanero)",
                compas = "3/4",
                porTiempo = 2,
                patron = "DuDuXu",
                tempo = 170,
                nota = "Seis corcheas por compás. El apagado cae en el tercer tiempo y \"amarra\" el golpe. " +
                    "Al acelerar, la mano casi no sube: es la muñeca la que trabaja.",
            ),
            Ritmo(
                id = "pajarillo",
                nombre = "Pajarillo / seis por derecho",
                compas = "6/8",
                porTiempo = 3,
                patron = "DudXud",
                tempo = 190,
                nota = "Pensado en dos tiempos de tres corcheas: el apagado marca el segundo pulso. " +
                    "Juega con el 3/4 del bajo y del arpa (la hemiola llanera).",
            ),
            Ritmo(
                id = "vals",
                nombre = "Vals venezolano",
                compas = "3/4",
                porTiempo = 2,
                patron = "D-DuDu",
                tempo = 120,
                nota = "Primer tiempo largo y abajo, los otros dos con ida y vuelta. " +
                    "Más suave que el joropo.",
            ),
            Ritmo(
                id = "merengue",
                nombre = "Merengue caraqueño",
                compas = "5/8",
                porTiempo = 1,
                patron = "DuXuD",
                tempo = 130,
                nota = "Cinco corcheas agrupadas 2+3. Cuenta \"UNO-dos-TRES-cua-tro\".",
            ),
            Ritmo(
                id = "gaita",
                nombre = "Gaita zuliana",
                compas = "6/8",
                porTiempo = 3,
                patron = "DuXDuX",
                tempo = 110,
                nota = "El apagado imita al furro y la tambora. Hay que llevarlo con el cuerpo.",
            ),
            Ritmo(
                id = "aguinaldo",
                nombre = "Aguinaldo",
                compas = "6/8",
                porTiempo = 3,
                patron = "Du-Xud",
                tempo = 100,
                nota = "Navideño, alegre y saltado. Acentos en los dos pulsos del 6/8.",
            ),
            Ritmo(
                id = "galeron",
                nombre = "Galerón",
                compas = "3/4",
                porTiempo = 2,
                patron = "DuXuDu",
                tempo = 160,
                nota = "Primo hermano del joropo, típico de oriente y de la isla de Margarita.",
            ),
            Ritmo(
                id = "onda_nueva",
                nombre = "Onda nueva",
                compas = "3/4",
                porTiempo = 2,
                patron = "D-XuDu",
                tempo = 140,
                nota = "Joropo urbano con armonía de jazz: acordes de séptima y novena, golpe más liviano.",
            ),
            Ritmo(
                id = "calipso",
                nombre = "Calipso de El Callao",
                compas = "4/4",
                porTiempo = 2,
                patron = "D-XuDuXu",
                tempo = 115,
                nota = "Herencia antillana: el apagado cae a contratiempo.",
            ),
            Ritmo(
                id = "balada",
                nombre = "Balada / pop (4/4)",
                compas = "4/4",
                porTiempo = 2,
                patron = "D-DU-UDU",
                tempo = 80,
                nota = "El patrón universal de fogata, para canciones fuera del repertorio tradicional.",
            ),
        )

        /** Busca un ritmo por id o por nombre, sin distinguir mayúsculas. */
        fun de(id: String): Ritmo? =
            TODOS.find { it.id.equals(id, true) || it.nombre.equals(id, true) }
    }
}
