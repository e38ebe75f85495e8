/*
 * Lists the training exercises, each with a string id, a title, a description and a flag for
 * microphone use.
 */
package com.lanromex.cuatro.ui

/** Ejercicios de entrenamiento; [mic] indica si usan el micrófono. */
enum class Ejercicio(
    val id: String, val titulo: String, val desc: String, val mic: Boolean = false
) {
    /**
     * Only this entry and CANTAR_INTERVALO set mic to true, and every other entry takes the
     * default false.
     */
    ENTONAR("entonar", "Canta la nota",
        "Suena una nota y la cantas (o la tocas). El micrófono te dice si diste en el blanco.", mic = true),
    /**
     * An id string need not match its constant name: this one is "cantar_int", not
     * "cantar_intervalo".
     */
    CANTAR_INTERVALO("cantar_int", "Canta el intervalo",
        "Te doy una nota y un intervalo: canta la nota que queda arriba.", mic = true),
    GRADOS("grados", "Grados de la tonalidad",
        "Una cadencia fija el tono y luego suena una nota: ¿qué grado es? El ejercicio que más entrena el oído relativo."),
    INTERVALOS("intervalos", "Intervalos",
        "Dos notas: ¿qué distancia hay? Por niveles, subiendo, bajando o juntas."),
    ACORDES("acordes", "Tipo de acorde", "Mayor, menor, séptima… por niveles."),
    PROGRESIONES("progresiones", "Progresiones", "Cuatro acordes: ¿qué vuelta armónica es?"),
    DICTADO("dictado", "Dictado melódico",
        "Una melodía corta que empieza en la tónica: escríbela por grados."),
    FINO("fino", "Afinación fina",
        "¿La segunda nota es más aguda o más grave? Se pone más difícil a medida que aciertas: para afinar de oído."),
    DIAPASON("diapason", "Notas del diapasón", "Encuentra la nota en el cuatro (memoria visual del diapasón)."),
}
