package com.lanromex.cuatro.ui

/** Pedido para abrir un ritmo con sus acordes y, opcionalmente, un tempo. */
data class PedidoRitmo(val ritmo: String?, val acordes: List<String>, val tempo: Int? = null)
