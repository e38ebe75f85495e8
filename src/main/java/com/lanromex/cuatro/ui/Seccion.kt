/*
 * There are eight sections, each carrying its display title; declaration order sets their ordinal
 * and the entries order.
 */
package com.lanromex.cuatro.ui

/** Secciones: lecciones, oído y herramientas teóricas. */
enum class Seccion(val titulo: String) {
    LECCIONES("Lecciones"),
    OIDO("Oído"),
    CIRCULO("Círculo"),
    INTERVALOS("Intervalos"),
    ESCALAS("Escalas"),
    TRANSFORMAR("Transformar"),
    IDENTIFICAR("¿Qué acorde es?"),
    ARMONIA("Armonía"),
}
