package com.lanromex.cuatro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.ChordPro
import com.lanromex.cuatro.ui.theme.MuyTenue
import com.lanromex.cuatro.ui.theme.NeonRosa
import com.lanromex.cuatro.ui.theme.Tenue

// Song editor: title bar with its actions, chord preview line and the ChordPro text field.
@Composable
private fun EditarCancion(
    model: CuatroViewModel,
    id: String?,
    initialRaw: String,
    onBack: (String?) -> Unit,
) {
    // Keyed on initialRaw, so a new initialRaw replaces the text being edited and drops unsaved
    // changes.
    var text by remember(initialRaw) { mutableStateOf(initialRaw) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Reparsed only when text changes, which is every keystroke, so the preview and warning follow
    // the field live.
    val cancion = remember(text) { ChordPro.leer(text) }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back passes id unchanged, which is null for a song that was never saved.
            BotonGlifo("←") { onBack(id) }
            Text(
                if (id == null) "Nueva canción" else "Editar",
                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
            )
            // Delete is offered only for a stored song. confirmDelete is passed as a setter so
            // confirmarBorrado controls the two-step state.
            if (id != null) {
                Boton(if (confirmDelete) "¿Seguro?" else "Borrar", color = NeonRosa, activo = confirmDelete) {
                    confirmarBorrado(model, id, onBack) { confirmDelete = it }
                }
                Spacer(Modifier.width(8.dp))
            }
            Boton("Guardar", activo = true) { guardarCancion(model, id, text, onBack) }
        }

        // The count covers every chord, but only the first 10 are listed: with 14 chords it shows
        // "14 acordes" and 10 names.
        Text(
            "${cancion.titulo} · ${cancion.acordes.size} acordes: " +
                cancion.acordes.take(10).joinToString(" "),
            color = Tenue,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        // acordes que el motor no reconoce
        val desconocidos = cancion.acordes.filter { Acorde.leer(it) == null }
        // Chords failing Acorde.leer are still kept in the text and saved. A repeated unknown
        // chord is listed once per occurrence.
        if (desconocidos.isNotEmpty()) {
            Text(
                "No reconozco: " + desconocidos.joinToString(" "),
                color = NeonRosa, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }

        // weight(1f) gives the field the leftover height, keeping the format help pinned below it.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(16.dp),
            textStyle = TextStyle(color = Color.White, fontSize = 14.sp, fontFamily = FontFamily.Monospace),
            colors = campoColores(),
        )
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                "Formato: {title: …} {artist: …} {key: D} {tempo: 120} {rhythm: joropo}  ·  " +
                    "[Re]letra con [La7]acordes  ·  {soc}/{eoc} coro  ·  {c: comentario}. " +
                    "También sirve pegar acordes encima de la letra.",
                color = MuyTenue, fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}
