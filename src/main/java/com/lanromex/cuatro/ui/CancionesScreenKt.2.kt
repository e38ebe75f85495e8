package com.lanromex.cuatro.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.data.Importador
import com.lanromex.cuatro.ui.theme.borde
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonCian
import com.lanromex.cuatro.ui.theme.neonRosa
import com.lanromex.cuatro.ui.theme.superficie
import com.lanromex.cuatro.ui.theme.tenue
import java.net.URLEncoder

/**
 * Content of the import dialog: import a song from a link, or search for one in the browser.
 */
@Composable
private fun DialogoEnlaceContent(
    model: CuatroViewModel,
    context: Context,
    enlaceState: MutableState<String>,
    busquedaState: MutableState<String>,
) {
    // Both fields read and write the caller's state, so the typed text belongs to the caller and
    // outlives this content.
    var enlace by enlaceState
    var busqueda by busquedaState
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(superficie)
            .border(1.dp, borde, RoundedCornerShape(18.dp))
            .padding(16.dp)
    ) {
        Text("Importar de internet", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            "Pega el enlace de una página de acordes (LaCuerda, Cifra Club, Ultimate Guitar…). " +
                "La canción queda en tu cancionero para revisarla.",
            color = tenue,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = enlace,
            onValueChange = { enlace = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("https://…") },
            singleLine = true,
            colors = campoColores(),
        )
        Spacer(Modifier.height(8.dp))
        // Stays disabled while an import runs, so a second tap cannot start another import. It is
        // also disabled until Importador.esEnlace accepts the pasted text.
        Boton(
            texto = if (model.importando) "Bajando…" else "Importar",
            modifier = Modifier.fillMaxWidth(),
            relleno = true,
            activado = Importador.esEnlace(enlace) && !model.importando,
        ) { model.importarEnlace(enlace) }
        // The last import error stays visible for as long as the model keeps it set.
        model.errorImportar?.let {
            Text(it, color = neonRosa, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        }

        Spacer(Modifier.height(16.dp))
        Etiqueta("¿No tienes el enlace?")
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = busqueda,
            onValueChange = { busqueda = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Nombre de la canción") },
            singleLine = true,
            colors = campoColores(),
        )
        Spacer(Modifier.height(8.dp))
        // Disabled for blank input, so the browser is never opened with only the added word as the
        // query.
        Boton(
            texto = "Buscar acordes en el navegador",
            modifier = Modifier.fillMaxWidth(),
            color = neonCian,
            activado = busqueda.isNotBlank(),
        ) {
            // Form encoding turns spaces into '+', which a query string accepts, and the added
            // word steers results toward chord pages: "De musica ligera" becomes
            // "De+musica+ligera+acordes".
            val q = URLEncoder.encode("${busqueda} acordes", "UTF-8")
            // Any exception from starting the browser is swallowed, so with no app to handle the
            // link the tap just does nothing.
            kotlin.runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://duckduckgo.com/?q=$q"))) }
        }
        Text(
            "Cuando encuentres la página: Compartir → cuatro, y se importa sola.",
            color = muyTenue,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/**
 * Both fields share these colours, which keep the text white on the dark surface.
 */
@Composable
fun campoColores(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = com.lanromex.cuatro.ui.theme.neonVerde,
    focusedBorderColor = com.lanromex.cuatro.ui.theme.neonVerde,
    unfocusedBorderColor = com.lanromex.cuatro.ui.theme.borde,
)
