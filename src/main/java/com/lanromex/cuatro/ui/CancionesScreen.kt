package com.lanromex.cuatro.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.lanromex.cuatro.CuatroViewModel

private val PLANTILLA = "{title: T\u00edtulo}\n{artist: Autor}\n{key: D}\n{tempo: 120}\n{rhythm: vals}\n\n[D]Escribe la letra con los a[A7]cordes entre cor[D]chetes."

/** Lo que muestra la pestaña Canciones: la lista, una canción o el editor. */
private sealed interface VistaCanciones {
    object Lista : VistaCanciones
    data class Ver(val id: String) : VistaCanciones
    /**
     * id is null unless editing an existing song marked propia.
     */
    data class Editar(val id: String?, val fuente: String) : VistaCanciones
}

/** Pantalla de canciones: lista, vista y editor.
 *  `onPracticar(título, ids)` se pasa a la vista de una canción. */
@Composable
fun CancionesScreen(vm: CuatroViewModel, onPracticar: (titulo: String, ids: List<String>) -> Unit) {
    var vista by remember { mutableStateOf<VistaCanciones>(VistaCanciones.Lista) }

    // Un texto importado se abre directamente en el editor.
    val chordpro = vm.importado
    // Keyed on the imported text. Clearing vm.importado makes each import open the editor only
    // once, and the rerun that clearing triggers finds null and does nothing.
    LaunchedEffect(chordpro) {
        vm.importado?.let {
            vista = VistaCanciones.Editar(null, it)
            vm.importado = null
        }
    }

    when (val v = vista) {
        VistaCanciones.Lista ->
            ListaCanciones(vm, onVer = { vista = VistaCanciones.Ver(it) }, onEditar = { vista = VistaCanciones.Editar(null, it) })

        is VistaCanciones.Ver -> {
            // «Atrás» vuelve a la lista.
            BackHandler { vista = VistaCanciones.Lista }
            val entrada = vm.canciones.firstOrNull { it.id == v.id }
            // If no song has this id any more, fall back to the list. The change happens in an
            // effect rather than during composition.
            if (entrada == null) LaunchedEffect(v.id) { vista = VistaCanciones.Lista }
            else VerCancion(
                vm = vm,
                entrada = entrada,
                onVolver = { vista = VistaCanciones.Lista },
                onEditar = { vista = VistaCanciones.Editar(entrada.id.takeIf { entrada.propia }, entrada.fuente) },
                onPracticar = onPracticar,
            )
        }

        is VistaCanciones.Editar -> {
            BackHandler { vista = VistaCanciones.Lista }
            // onFin gets the saved song's id to show it, or null to return to the list.
            EditarCancion(
                vm = vm,
                id = v.id,
                fuente = v.fuente,
                onFin = { guardada -> vista = if (guardada != null) VistaCanciones.Ver(guardada) else VistaCanciones.Lista },
            )
        }
    }
}
