package com.lanromex.cuatro.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.data.Importador
import com.lanromex.cuatro.music.ChordPro
import com.lanromex.cuatro.ui.theme.neonAmbar
import com.lanromex.cuatro.ui.theme.neonCian
import com.lanromex.cuatro.ui.theme.neonRosa

// --- Lista de canciones ---------------------------------------------------

@Composable
private fun ListaCanciones(
    vm: CuatroViewModel,
    onAbrir: (String) -> Unit,
    onNueva: (String) -> Unit
) {
    var busqueda by remember { mutableStateOf("") }
    var dialogoEnlaceAbierto by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    if (dialogoEnlaceAbierto) {
        // The clipboard pre-fills the dialog only when it holds a link; any other text opens it
        // empty. It is read again on each recomposition while the dialog is open.
        val inicial = clipboard.getText()?.text?.takeIf { Importador.esEnlace(it) }.orEmpty()
        // The dialog stays open until its callback clears the flag.
        DialogoEnlace(vm, inicial) { dialogoEnlaceAbierto = false }
    }
    val canciones = vm.canciones
    // Se parsea cada canción una sola vez; las que fallan se descartan.
    val paresCancion = remember(canciones) {
        canciones.mapNotNull { c -> runCatching { c to ChordPro.leer(c.fuente) }.getOrNull() }
    }
    // This is not remembered, so it reruns on each keystroke against the parsed pairs. A blank
    // query keeps every song, and matching ignores case on title or artist.
    val filtradas = paresCancion.filter { (_, c) ->
        busqueda.isBlank() || c.titulo.contains(busqueda, true) || c.artista.contains(busqueda, true)
    }
    // An empty or blank clipboard does nothing. A link starts a download in the view model, and
    // any other text opens a new song pre-filled with it.
    val importarPortapapeles = {
        clipboard.getText()?.text?.takeIf { it.isNotBlank() }?.let { texto ->
            if (Importador.esEnlace(texto)) vm.importarEnlace(texto)  // enlace -> baja sola
            else onNueva(texto)                                       // texto de cifra -> pre-carga
        }
    }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        Titulo("Canciones", trailing = { Boton("＋ Nueva", onClick = { onNueva(PLANTILLA) }) })
        OutlinedTextField(value = busqueda, onValueChange = { busqueda = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text("Buscar") }, singleLine = true, colors = campoColores())
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Pastilla("🌐 Importar desde enlace", false, onClick = { dialogoEnlaceAbierto = true }, color = neonCian)
            Pastilla("Pegar texto", false, onClick = importarPortapapeles, color = neonCian)
        }
        if (vm.importando) Text("Bajando la página…", color = neonAmbar, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp))
        vm.errorImportar?.let {
            Text(it, color = neonRosa, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keys come from the song id, so ids must be unique within the filtered list, because
            // Compose rejects duplicate keys in a lazy list.
            items(filtradas.size, key = { filtradas[it].first.id }) { i -> CancionItem(filtradas, i, onAbrir, vm) }
        }
    }
}

// Plantilla de archivo nuevo: título, artista y YouTube vacíos.
private val PLANTILLA =
    """{title: }
{artist: }
{youtube: }

{start_of_intro}
{end_of_intro}

{start_of_verse: verso 1}
[G ]Suelta el lazo hasta que halles la raíz.
{end_of_verse}

{start_of_chorus: coro}
{soc}
{eoc}
"""
