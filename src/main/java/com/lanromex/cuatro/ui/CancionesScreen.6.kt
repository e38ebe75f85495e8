package com.lanromex.cuatro.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import com.lanromex.cuatro.CuatroViewModel

private fun editarCancionTexto(estado: MutableState<String>): String = estado.value

private fun editarCancionConfirmado(estado: MutableState<Boolean>): Boolean = estado.value
private fun setEditarCancionConfirmado(estado: MutableState<Boolean>, valor: Boolean) {
    estado.value = valor
}

// The first call only arms the confirmation; the second one deletes the song.
private fun editarCancionBorrar(
    model: CuatroViewModel,
    id: String,
    cerrar: (String?) -> Unit,
    confirmar: MutableState<Boolean>,
) {
    if (editarCancionConfirmado(confirmar)) {
        model.borrarCancion(id)
        // Deletion closes with null, while saving passes on the model's result.
        cerrar(null)
    } else {
        setEditarCancionConfirmado(confirmar, true)
    }
}

private fun editarCancionGuardar(
    model: CuatroViewModel,
    id: String,
    texto: MutableState<String>,
    cerrar: (String?) -> Unit,
) {
    // The text is read at save time, and the dialog closes only if the model invokes the callback.
    model.guardarCancion(id, editarCancionTexto(texto)) { nuevo -> cerrar(nuevo) }
}

@Composable
private fun DialogoEnlace(model: CuatroViewModel, llaves: String, onHecho: () -> Unit) {
    // Seeded only on first composition; a later change to llaves is ignored while this dialog
    // stays in composition.
    val llavesSel = remember { mutableStateOf(llaves) }
    val otro = remember { mutableStateOf("") }
    val contexto = LocalContext.current

    // Closes the dialog as soon as an import has been completed.
    LaunchedEffect(model.importado) {
        // A value already set when the dialog opens closes it on the first composition.
        if (model.importado != null) onHecho()
    }

    Dialog(onDismissRequest = onHecho) {
        dialogoEnlaceContenido(model, contexto, llavesSel, otro)
    }
}

private fun dialogoEnlaceTexto(llaves: MutableState<String>): String = llaves.value
private fun dialogoEnlaceOtroTexto(otro: MutableState<String>): String = otro.value
