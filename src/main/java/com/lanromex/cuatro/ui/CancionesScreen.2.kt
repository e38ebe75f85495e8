package com.lanromex.cuatro.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.data.Entrada
import com.lanromex.cuatro.data.Preferencias
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.ChordPro
import com.lanromex.cuatro.music.Posiciones
import com.lanromex.cuatro.music.Ritmo
import com.lanromex.cuatro.ui.theme.neonAmbar
import com.lanromex.cuatro.ui.theme.neonCian
import com.lanromex.cuatro.ui.theme.neonRosa
import com.lanromex.cuatro.ui.theme.neonVerde
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.superficieAlta
import com.lanromex.cuatro.ui.theme.tenue

// --------------------------------------------------------------------- vista

@Composable
private fun VerCancion(
    model: CuatroViewModel,
    entrada: Entrada,
    onVolver: () -> Unit,
    onEditar: () -> Unit,
    onPracticar: (titulo: String, secuencia: List<String>) -> Unit,
) {
    val prefsF = model.prefs.collectAsState()
    val prefs by prefsF
    // Parsing runs again only when the source text changes. If it throws, a one-song fallback is
    // parsed instead, with an error title and the exception message as its only line, so the
    // screen always has something to show.
    val cancion = remember(entrada.fuente) {
        runCatching { ChordPro.leer(entrada.fuente) }.getOrElse {
            ChordPro.leer("{title: No se pudo leer}\n${it.message}")
        }
    }
    // Keyed on the entry id, so the transposition goes back to 0 when another entry is opened.
    // Lyric size and scroll speed are not keyed and carry over.
    val tonoS = remember(entrada.id) { mutableIntStateOf(0) }
    var tono by tonoS
    val letraS = remember { mutableFloatStateOf(17f) }
    var letra by letraS
    var desplazando by remember { mutableStateOf(false) }
    var velocidad by remember { mutableFloatStateOf(25f) }
    val acordeS = remember { mutableStateOf<Acorde?>(null) }
    var acorde by acordeS
    val scroll = rememberScrollState()
    val context = LocalContext.current

    // Desplazamiento automático: se mueve por píxeles por fotograma y se para
    // solo al llegar al final.
    LaunchedEffect(desplazando, velocidad) {
        // The effect restarts whenever the on/off flag or the speed changes. Turning it off
        // cancels the running loop at its next frame wait, so the endless loop never has to break
        // itself.
        if (!desplazando) return@LaunchedEffect
        // A zero here means the first frame only records its time. Measuring from zero would add
        // one huge jump.
        var ultimo = 0L
        var resto = 0f
        while (true) {
            withFrameNanos { t ->
                if (ultimo != 0L) {
                    // Píxeles por segundo, acumulando la fracción: a poca velocidad
                    // el avance por fotograma es menor que un píxel y se perdería.
                    resto += velocidad * (t - ultimo) / 1_000_000_000f
                    // toInt truncates, and only whole pixels are sent; the remainder carries over.
                    // At 25 px/s and 60 fps each frame adds about 0.417. The totals go 0.417,
                    // 0.833, 1.25, so 1 px moves on the third frame and 0.25 is kept.
                    val enteros = resto.toInt()
                    if (enteros > 0) {
                        resto -= enteros
                        scroll.dispatchRawDelta(enteros.toFloat())
                    }
                }
                // Updated on every frame, even when no pixel moved, so each interval is counted
                // once.
                ultimo = t
            }
            // Requiring maxValue > 0 means a text that needs no scrolling (maxValue 0) is not
            // switched off straight away; it runs until toggled.
            if (scroll.value >= scroll.maxValue && scroll.maxValue > 0) desplazando = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Cabecera.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BotonGlifo("←", onClick = onVolver)
            Column(Modifier
                .weight(1f)
                .padding(horizontal = 10.dp)
            ) {
                Text(
                    cancion.titulo, color = Color.White, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1,
                )
                if (cancion.artista.isNotBlank()) Text(
                    cancion.artista, color = tenue, fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            // This shares the raw ChordPro source, not the transposed view.
            BotonGlifo("⇪", color = neonCian) {
                context.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, entrada.fuente)
                        .putExtra(Intent.EXTRA_SUBJECT, cancion.titulo),
                    "Compartir canción",
                ))
            }
            Spacer(Modifier.width(6.dp))
            BotonGlifo("✎", color = neonVerde, onClick = onEditar)
        }

        // Barra de control: tono, capo, letra y desplazamiento.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Etiqueta("Tono")
                Pasos(
                    valor = tonoTexto(cancion, tono, prefs.notacion),
                    menos = { tono -= 1 }, mas = { tono += 1 },
                )
            }
            Column {
                Etiqueta("Capo")
                Pasos(
                    prefs.capo.toString(),
                    menos = { model.cambiar { it.copy(capo = (it.capo - 1).coerceAtLeast(0)) } },
                    mas = { model.cambiar { it.copy(capo = (it.capo + 1).coerceAtMost(9)) } },
                )
            }
            Column {
                Etiqueta("Letra")
                Pasos(letra.toInt().toString(),
                    menos = { letra = (letra - 1).coerceAtLeast(11f) },
                    mas = { letra = (letra + 1).coerceAtMost(30f) },
                )
            }
            Column {
                Etiqueta("Desplazar")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Pastilla(
                        if (desplazando) "■" else "▶", seleccionada = desplazando,
                        color = neonCian,
                    ) { desplazando = !desplazando }
                    Spacer(Modifier.width(6.dp))
                    Pasos(velocidad.toInt().toString(),
                        menos = { velocidad = (velocidad - 5).coerceAtLeast(5f) },
                        mas = { velocidad = (velocidad + 5).coerceAtMost(150f) },
                    )
                }
            }
        }

        // Sugerencia de capo, solo cuando no hay capo puesto.
        val sugerencia = remember(cancion, tono) { ChordPro.capoSugerido(cancion, tono) }
        // The suggestion is recomputed only when the song or the transposition changes. It is
        // hidden once any capo is set.
        if (sugerencia != null && prefs.capo == 0) {
            Text(
                "Sugerencia: capo en ${sugerencia.first} y las formas salen más fáciles." +
                    " Tocar para aplicar.",
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clickable { aplicarCapo(model, sugerencia) },
                color = neonAmbar, fontSize = 12.sp,
            )
        }

        // Fuera del scroll: la letra sí que se desplaza debajo.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val afinacion = model.afinacionSonando(prefs)
            for (nombre in cancion.acordes) {
                val base = Acorde.leer(nombre)
                // A name that does not parse gives null for both the chord and its position, and
                // the card then shows "?".
                val sonando = base?.transponer(tono)
                val pos = sonando?.let {
                    // The capo takes frets away from what is playable. Only the first position
                    // found is used for the small card.
                    Posiciones.buscar(it, afinacion, prefs.trastes - prefs.capo, maximo = 1).firstOrNull()
                }
                Column(
                    modifier = Modifier
                        .width(78.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(superficieAlta)
                        .clickable { abrirAcorde(pos, model, sonando, acordeS) }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(mostrar(tonoS, prefsF, nombre), color = Color.White, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1)
                    if (pos != null) VistaPosicion(pos, sonando, afinacion, prefs, Rotulo.DEDOS,
                        modifier = Modifier.fillMaxWidth(), controles = false)
                    else Text("?", color = muyTenue)
                    // Con capo se enseña también la forma que hay que pisar.
                    if (prefs.capo > 0 && sonando != null) {
                        Text(
                            "forma ${sonando.transponer(-prefs.capo).nombre(prefs.notacion)}",
                            color = muyTenue, fontSize = 9.sp, maxLines = 1,
                        )
                    }
                }
            }
        }

        // Ritmo y tempo de la canción, si los trae.
        Row(
            Modifier
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val ritmo = Ritmo.de(cancion.ritmo)
            Text(
                (ritmo?.let { "Ritmo: ${it.nombre}" } ?: "Sin ritmo indicado") +
                    (cancion.tempo?.let { " · ♩=$it" } ?: ""),
                modifier = Modifier.weight(1f), color = tenue, fontSize = 12.sp,
            )
            Text(
                "Practicar ▶",
                modifier = Modifier.clickable {
                    // The current tone state is passed, so practice uses the transposition shown
                    // now.
                    practicar(onPracticar, ritmo, cancion, tonoS, prefsF)
                },
                color = neonVerde, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // Each section marker resets this: true after a start marker, false after an end
            // marker. Lyric lines before any marker are not tinted.
            var seccionRepe = false
            for (linea in cancion.lineas) {
                when (linea) {
                    is ChordPro.Linea.Seccion -> {
                        seccionRepe = linea.inicio
                        if (linea.inicio) Text(
                            linea.nombre.uppercase(), modifier = Modifier.padding(top = 8.dp),
                            color = neonRosa, fontSize = 11.sp, letterSpacing = 1.5.sp,
                        )
                    }
                    is ChordPro.Linea.Comentario -> Text(
                        linea.texto, modifier = Modifier.padding(vertical = 4.dp),
                        color = neonCian, fontSize = (letra - 3).sp,
                        fontStyle = FontStyle.Italic,
                    )
                    // Vacia is a single object, so it is matched by value and not with is.
                    ChordPro.Linea.Vacia -> Spacer(Modifier.height(12.dp))
                    is ChordPro.Linea.Letra -> FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                if (seccionRepe) Modifier
                                    .background(neonRosa.copy(alpha = 0.06f))
                                    .padding(start = 8.dp)
                                else Modifier
                            ),
                    ) { lineaFlow(linea, tonoS, model, prefsF, letraS, acordeS) }
                }
            }
            // The extra space lets the last lines be scrolled up, away from the bottom edge, while
            // auto-scrolling.
            Spacer(Modifier.height(240.dp))
        }
    }

    // The dialog is shown while a chord is set; dismissing it or tapping "Cerrar" clears the
    // chord.
    acorde?.let { ac ->
        Dialog(onDismissRequest = { acorde = null }) {
            dialogoAcorde(model, ac, prefsF, acordeS)
        }
    }

}

/** La línea con los acordes escritos encima de su sílaba. */
@Composable
private fun FlowRowScope.lineaFlow(
    linea: ChordPro.Linea.Letra,
    tono: MutableIntState,
    model: CuatroViewModel,
    prefsF: State<Preferencias>,
    scaleF: MutableFloatState,
    acordeMostrado: MutableState<Acorde?>,
) {
    for (bloque in linea.bloques) {
        Column(Modifier.padding(bottom = 6.dp)) {
            val nombre = bloque.acorde
            // A block without a chord keeps a fixed 16 dp gap above its text, so syllables stay
            // level with the blocks that do carry a chord.
            if (nombre != null) {
                Text(
                    mostrar(tono, prefsF, nombre),
                    color = neonAmbar, fontSize = (scaleF.floatValue - 5).sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable {
                        // The sounding chord (after transposition) is stored. A name that does not
                        // parse stores null, and no dialog opens.
                        acordeMostrado.value = Acorde.leer(nombre)?.transponer(tono.intValue)
                    },
                )
            } else Spacer(Modifier.height(16.sp.value.dp))
            Text(bloque.texto, color = Color.White, fontSize = scaleF.floatValue.sp)
        }
    }
}

/** La ficha de un acorde, con todas sus posiciones. */
@Composable
private fun dialogoAcorde(
    model: CuatroViewModel,
    acorde: Acorde,
    prefsF: State<Preferencias>,
    acordeMostrado: MutableState<Acorde?>,
) {
    val prefs = prefsF.value
    val afinacion = model.afinacionSonando(prefs)
    // Unlike the card, this asks for every position, still limited to the frets left above the
    // capo.
    val posiciones = Posiciones.buscar(acorde, afinacion, prefs.trastes - prefs.capo)
    Column(
        Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(superficieAlta)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(acorde.nombre(prefs.notacion), color = Color.White, fontSize = 24.sp,
            fontWeight = FontWeight.Bold)
        if (prefs.capo > 0) Text(
            "Forma real: ${acorde.transponer(-prefs.capo).nombre(prefs.notacion)}" +
                " con el capo en ${prefs.capo}",
            color = tenue, fontSize = 12.sp,
        )
        Spacer(Modifier.height(6.dp))
        // An empty result means no position fits in the frets left.
        if (posiciones.isEmpty()) {
            Text("Este voicing no cabe en el mástil.", color = tenue, fontSize = 13.sp)
        } else {
            for ((i, pos) in posiciones.withIndex()) {
                VistaPosicion(
                    pos, acorde, afinacion, prefs, Rotulo.DEDOS,
                    modifier = Modifier.fillMaxWidth(), controles = true,
                )
                // The spacer goes only between positions, not after the last one.
                if (i < posiciones.lastIndex) Spacer(Modifier.height(10.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
        Text("Cerrar", color = tenue, fontSize = 13.sp,
            modifier = Modifier.clickable { acordeMostrado.value = null })
    }
}

/**
 * Only the first value of the pair is applied; the second is ignored.
 */
private fun aplicarCapo(model: CuatroViewModel, sugerencia: Pair<Int, *>) {
    model.cambiar { it.copy(capo = sugerencia.first) }
}
