package com.lanromex.cuatro.ui

/** Sub-vista de la pestaña Canciones: la lista, o una canción vista o editada. */
sealed interface VistaCanciones {
    data object Lista : VistaCanciones
    data class Ver(val id: String) : VistaCanciones
    /**
     * Unlike Ver, the id here may be null; fuente travels with it.
     */
    data class Editar(val id: String?, val fuente: String) : VistaCanciones
}
