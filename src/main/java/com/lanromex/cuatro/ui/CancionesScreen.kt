/*
 * Builds the Songs tab in Compose: a searchable list of stored ChordPro songs, a reader for one
 * song and a text editor, switched by a small state machine held in CancionesScreen. Each entry's
 * source text is parsed with ChordPro. The reader transposes every chord by a local offset, draws
 * positions found by Posiciones, plays them through the view model and can auto-scroll the lyrics.
 * Imports arrive either as pasted text, which opens the editor, or as a link handed to the view
 * model; the result appears in vm.importado and is routed to the editor. Capo and notation come
 * from the shared preferences flow, while transposition, font size and scroll speed are per-screen
 * state.
 */
package com.lanromex.cuatro.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.data.Entrada
import com.lanromex.cuatro.data.Importador
import com.lanromex.cuatro.data.Preferencias
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.ChordPro
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Notacion
import com.lanromex.cuatro.music.Posicion
import com.lanromex.cuatro.music.Posiciones
import com.lanromex.cuatro.music.Ritmo
import com.lanromex.cuatro.ui.theme.borde
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.muyTenue as MuyTenue
import com.lanromex.cuatro.ui.theme.neonAmbar
import com.lanromex.cuatro.ui.theme.neonCian
import com.lanromex.cuatro.ui.theme.neonRosa
import com.lanromex.cuatro.ui.theme.neonRosa as NeonRosa
import com.lanromex.cuatro.ui.theme.neonVerde
import com.lanromex.cuatro.ui.theme.superficie
import com.lanromex.cuatro.ui.theme.superficieAlta
import com.lanromex.cuatro.ui.theme.tenue
import com.lanromex.cuatro.ui.theme.tenue as Tenue
import java.net.URLEncoder

/**
 * Starting text for a new song: ChordPro directives for title, artist, key, tempo and rhythm, then
 * one lyric line with chords in square brackets, so the editor shows the expected format.
 */
private val PLANTILLA = "{title: T\u00edtulo}\n{artist: Autor}\n{key: D}\n{tempo: 120}\n{rhythm: vals}\n\n[D]Escribe la letra con los a[A7]cordes entre cor[D]chetes."

/** Lo que muestra la pestaña Canciones: la lista, una canción o el editor. */
private sealed interface VistaCanciones {
    /**
     * The default screen; CancionesScreen falls back to it whenever a song cannot be found or an
     * editor is closed without a result.
     */
    object Lista : VistaCanciones
    /**
     * Holds only the entry id, so the reader looks the entry up again on each recomposition and
     * sees saved changes.
     */
    data class Ver(val id: String) : VistaCanciones
    /**
     * A null id makes the editor treat the text as a new song, with no delete button and a null id
     * passed to save. fuente is the text the editor starts from; the editor's text state is keyed
     * on it, so opening Editar with different text resets the field.
     */
    data class Editar(val id: String?, val fuente: String) : VistaCanciones
}

/** Pantalla de canciones: lista, vista y editor.
 *  `onPracticar(título, ids)` se pasa a la vista de una canción. */
@Composable
fun CancionesScreen(vm: CuatroViewModel, onPracticar: (titulo: String?, ids: List<String>, tempo: Int?) -> Unit) {
    // Kept with remember rather than rememberSaveable, so the tab returns to the list after a
    // configuration change.
    var vista by remember { mutableStateOf<VistaCanciones>(VistaCanciones.Lista) }

    // Un texto importado se abre directamente en el editor.
    val chordpro = vm.importado
    // Keyed on the current import value, so the effect reruns each time a new text arrives.
    // Clearing vm.importado after switching views stops the same text from reopening the editor on
    // a later recomposition.
    LaunchedEffect(chordpro) {
        vm.importado?.let {
            vista = VistaCanciones.Editar(null, it)
            vm.importado = null
        }
    }

    when (val v = vista) {
        VistaCanciones.Lista ->
            ListaCanciones(vm, onAbrir = { vista = VistaCanciones.Ver(it) }, onNueva = { vista = VistaCanciones.Editar(null, it) })

        is VistaCanciones.Ver -> {
            // «Atrás» vuelve a la lista.
            BackHandler { vista = VistaCanciones.Lista }
            // The entry is looked up on every recomposition; if it has gone from vm.canciones, for
            // example after a delete, the effect on the next line returns to the list instead of
            // showing stale data.
            val entrada = vm.canciones.firstOrNull { it.id == v.id }
            if (entrada == null) LaunchedEffect(v.id) { vista = VistaCanciones.Lista }
            else VerCancion(
                model = vm,
                entrada = entrada,
                onVolver = { vista = VistaCanciones.Lista },
                onEditar = { vista = VistaCanciones.Editar(entrada.id.takeIf { entrada.propia }, entrada.fuente) },
                onPracticar = onPracticar,
            )
        }

        is VistaCanciones.Editar -> {
            // System back discards the editor's unsaved text, just like the arrow button.
            BackHandler { vista = VistaCanciones.Lista }
            // onBack gets the saved song's id to show it, or null to return to the list.
            EditarCancion(
                model = vm,
                id = v.id,
                initialRaw = v.fuente,
                onBack = { guardada -> vista = if (guardada != null) VistaCanciones.Ver(guardada) else VistaCanciones.Lista },
            )
        }
    }
}

// --- Lista de canciones ---------------------------------------------------

@Composable
private fun ListaCanciones(
    vm: CuatroViewModel,
    onAbrir: (String) -> Unit,
    onNueva: (String) -> Unit
) {
    // Search text is local, so it resets when the list leaves composition, for example after
    // opening a song.
    var busqueda by remember { mutableStateOf("") }
    var dialogoEnlaceAbierto by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    if (dialogoEnlaceAbierto) {
        // Read on each recomposition while the dialog is open, but DialogoEnlace remembers only
        // the first value. Any clipboard text that Importador.esEnlace rejects gives an empty
        // field.
        val inicial = clipboard.getText()?.text?.takeIf { Importador.esEnlace(it) }.orEmpty()
        DialogoEnlace(vm, inicial) { dialogoEnlaceAbierto = false }
    }
    val canciones = vm.canciones
    // Se parsea cada canción una sola vez; las que fallan se descartan.
    val paresCancion = remember(canciones) {
        canciones.mapNotNull { c -> runCatching { c to ChordPro.leer(c.fuente) }.getOrNull() }
    }
    // The search is case-insensitive and matches the title or the artist; a blank or
    // whitespace-only query keeps every parsed song.
    val filtradas = paresCancion.filter { (_, c) ->
        busqueda.isBlank() || c.titulo.contains(busqueda, true) || c.artista.contains(busqueda, true)
    }
    // Blank or empty clipboard content does nothing. A link goes to the view model's import, whose
    // result reaches the editor through vm.importado; any other text opens the editor as a new
    // song.
    val importarPortapapeles: () -> Unit = {
        clipboard.getText()?.text?.takeIf { it.isNotBlank() }?.let { texto ->
            if (Importador.esEnlace(texto)) vm.importarEnlace(texto)  // enlace -> baja sola
            else onNueva(texto)                                       // texto de cifra -> pre-carga
        }
    }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // The new-song button opens the editor with PLANTILLA and a null id.
        Titulo("Canciones", accion = { Boton("＋ Nueva", onClick = { onNueva(PLANTILLA) }) })
        OutlinedTextField(value = busqueda, onValueChange = { busqueda = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text("Buscar") }, singleLine = true, colors = campoColores())
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Pastilla("🌐 Importar desde enlace", false, onClick = { dialogoEnlaceAbierto = true }, color = neonCian)
            Pastilla("Pegar texto", false, onClick = importarPortapapeles, color = neonCian)
        }
        // vm.importando and vm.errorImportar are also shown inside the link dialog, so the list
        // reports progress and errors after that dialog closes.
        if (vm.importando) Text("Bajando la página…", color = neonAmbar, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp))
        vm.errorImportar?.let {
            Text(it, color = neonRosa, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows are keyed by entry id so they keep their state when the filter changes;
            // LazyColumn rejects duplicate keys, so ids in vm.canciones must be unique.
            items(filtradas.size, key = { filtradas[it].first.id }) { i -> CancionItem(filtradas, i, onAbrir, vm) }
        }
    }
}

/** Una canción de la lista: título, artista y tono (en la notación elegida); tocarla la abre. */
@Composable
private fun CancionItem(filtradas: List<Pair<Entrada, ChordPro.Cancion>>, i: Int, onAbrir: (String) -> Unit, vm: CuatroViewModel) {
    // Receives the whole filtered list and an index rather than the pair itself; the index is
    // always within range because the items count comes from the same list.
    val (entrada, cancion) = filtradas[i]
    val prefs by vm.prefs.collectAsState()
    Tarjeta(onClick = { onAbrir(entrada.id) }) {
        Text(cancion.titulo, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // Blank artist and missing key are dropped before joining, so there is no stray separator;
        // with neither present, the subtitle is an empty line.
        Text(
            listOfNotNull(cancion.artista.ifBlank { null }, cancion.tono?.let { ChordPro.renombrar(it, prefs.notacion) })
                .joinToString(" · "),
            color = tenue, fontSize = 12.sp, maxLines = 1,
        )
    }
}

// --------------------------------------------------------------------- vista

@Composable
private fun VerCancion(
    model: CuatroViewModel,
    entrada: Entrada,
    onVolver: () -> Unit,
    onEditar: () -> Unit,
    onPracticar: (titulo: String?, secuencia: List<String>, tempo: Int?) -> Unit,
) {
    // The State object is kept as well as its value, so helper functions below can read the
    // current preferences when a tap happens rather than when they were composed.
    val prefsF = model.prefs.collectAsState()
    val prefs by prefsF
    // A source that cannot be parsed does not crash the reader: it shows a song titled "No se pudo
    // leer" with the exception message as its only line.
    val cancion = remember(entrada.fuente) {
        runCatching { ChordPro.leer(entrada.fuente) }.getOrElse {
            ChordPro.leer("{title: No se pudo leer}\n${it.message}")
        }
    }
    // Transposition offset in steps, unbounded in both directions; keyed on the entry id so each
    // song opens untransposed.
    val tonoS = remember(entrada.id) { mutableIntStateOf(0) }
    var tono by tonoS
    // Lyric font size in sp, kept between 11 and 30 by the buttons below; chord and comment sizes
    // are derived from it.
    val letraS = remember { mutableFloatStateOf(17f) }
    var letra by letraS
    var desplazando by remember { mutableStateOf(false) }
    // Auto-scroll speed in pixels per second, changed in steps of 5 between 5 and 150.
    var velocidad by remember { mutableFloatStateOf(25f) }
    val acordeS = remember { mutableStateOf<Acorde?>(null) }
    var acorde by acordeS
    val scroll = rememberScrollState()
    val context = LocalContext.current

    // Desplazamiento automático: se mueve por píxeles por fotograma y se para
    // solo al llegar al final.
    LaunchedEffect(desplazando, velocidad) {
        // Changing the speed restarts the effect, which resets the frame baseline and fraction;
        // turning scrolling off lets the effect end.
        if (!desplazando) return@LaunchedEffect
        // Zero marks that no frame has been seen yet, so the first frame only records its time and
        // nothing moves.
        var ultimo = 0L
        var resto = 0f
        while (true) {
            withFrameNanos { t ->
                if (ultimo != 0L) {
                    // Píxeles por segundo, acumulando la fracción: a poca velocidad
                    // el avance por fotograma es menor que un píxel y se perdería.
                    resto += velocidad * (t - ultimo) / 1_000_000_000f
                    // Worked example at 25 px/s and about 16.7 ms per frame: each frame adds about
                    // 0.42, so after three frames resto is about 1.25, one pixel is dispatched and
                    // about 0.25 carries over.
                    val enteros = resto.toInt()
                    if (enteros > 0) {
                        resto -= enteros
                        scroll.dispatchRawDelta(enteros.toFloat())
                    }
                }
                ultimo = t
            }
            // Checked once per frame after the delta is applied. While maxValue is 0, for instance
            // when the lyrics fit on screen, this never holds and the loop runs until the toggle
            // is switched off.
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
            // Shares the raw ChordPro source as plain text, with the song title as subject,
            // through the system chooser so the user picks the target app.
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
                // Shows the song key moved by the current offset; see tonoTexto for the format.
                Pasos(
                    valor = tonoTexto(cancion, tono, prefs.notacion),
                    onMenos = { tono -= 1 }, onMas = { tono += 1 },
                )
            }
            Column {
                Etiqueta("Capo")
                // Capo is stored in the shared preferences through model.cambiar, kept between 0
                // and 9, so it carries over to other songs and screens.
                Pasos(
                    prefs.capo.toString(),
                    onMenos = { model.cambiar { it.copy(capo = (it.capo - 1).coerceAtLeast(0)) } },
                    onMas = { model.cambiar { it.copy(capo = (it.capo + 1).coerceAtMost(9)) } },
                )
            }
            Column {
                Etiqueta("Letra")
                // letra is a Float but shown as a whole number; the buttons only ever move it by
                // whole steps.
                Pasos(letra.toInt().toString(),
                    onMenos = { letra = (letra - 1).coerceAtLeast(11f) },
                    onMas = { letra = (letra + 1).coerceAtMost(30f) },
                )
            }
            Column {
                Etiqueta("Desplazar")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Toggling restarts the scroll effect; it also switches off by itself when the
                    // end is reached.
                    Pastilla(
                        if (desplazando) "■" else "▶", seleccionada = desplazando,
                        color = neonCian,
                    ) { desplazando = !desplazando }
                    Spacer(Modifier.width(6.dp))
                    Pasos(velocidad.toInt().toString(),
                        onMenos = { velocidad = (velocidad - 5).coerceAtLeast(5f) },
                        onMas = { velocidad = (velocidad + 5).coerceAtMost(150f) },
                    )
                }
            }
        }

        // Sugerencia de capo, solo cuando no hay capo puesto.
        val sugerencia = remember(cancion, tono) { ChordPro.capoSugerido(cancion, tono) }
        // The suggestion is hidden once any capo is set, and tapping it applies only the suggested
        // capo number.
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
            // Positions are searched against model.afinacionSonando(prefs) with the frets left
            // above the capo (prefs.trastes minus prefs.capo), and the same tuning is passed to
            // each diagram.
            val afinacion = model.afinacionSonando(prefs)
            // One tile per chord name listed by the song. A name Acorde.leer cannot parse has no
            // sounding chord, so it shows "?" and a tap plays nothing and opens no dialog.
            for (nombre in cancion.acordes) {
                val base = Acorde.leer(nombre)
                val sonando = base?.transponer(tono)
                val pos = sonando?.let {
                    // Only the first position found is drawn in the strip; the dialog opened by a
                    // tap lists more.
                    Posiciones.buscar(it, afinacion, prefs.trastes - prefs.capo, maximo = 1).firstOrNull()
                }
                Column(
                    modifier = Modifier
                        .width(78.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(superficieAlta)
                        .clickable { tocarYSeleccionar(sonando, pos, model, acordeS) }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The label comes from the original name through mostrarAcorde, while the
                    // diagram uses the parsed, transposed chord.
                    Text(mostrarAcorde(tono, prefs, nombre), color = Color.White, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1)
                    if (pos != null) VistaPosicion(pos, sonando, afinacion, prefs, Rotulo.DEDOS,
                        modifier = Modifier.fillMaxWidth(), mostrarAfinacion = false)
                    else Text("?", color = muyTenue)
                    // Con capo se enseña también la forma que hay que pisar.
                    if (prefs.capo > 0 && sonando != null) {
                        // The shape name is the sounding chord moved down by the capo amount,
                        // since the capo raises every shape by that much.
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
            // A rhythm name that Ritmo.de does not recognise is treated like a missing one and
            // shown as "Sin ritmo indicado".
            val ritmo = cancion.ritmo?.let { Ritmo.de(it) }
            Text(
                (ritmo?.let { "Ritmo: ${it.nombre}" } ?: "Sin ritmo indicado") +
                    (cancion.tempo?.let { " · ♩=$it" } ?: ""),
                modifier = Modifier.weight(1f), color = tenue, fontSize = 12.sp,
            )
            Text(
                "Practicar ▶",
                modifier = Modifier.clickable {
                    // Passes the state holders rather than their values, so the chords reach
                    // onPracticar with the transposition and notation current at the moment of the
                    // tap.
                    notificarRitmo(onPracticar, ritmo, cancion, tonoS, prefsF)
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
            // Tracks whether the current line is inside a section: a start marker sets it and an
            // end marker clears it, so lyric lines between them get the tinted background.
            var seccionRepe = false
            for (linea in cancion.lineas) {
                when (linea) {
                    is ChordPro.Linea.Seccion -> {
                        seccionRepe = linea.inicio
                        // Only start markers print a heading; end markers just close the tinted
                        // area.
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
                    // Each empty line in the source becomes a fixed 12 dp gap, whatever the font
                    // size.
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
                    ) { lineaConAcordes(linea, tonoS, model, prefsF, letraS, acordeS) }
                }
            }
            // Extra space after the last line lets the ending scroll up from the bottom edge, and
            // gives auto-scroll room before it reaches maxValue.
            Spacer(Modifier.height(240.dp))
        }
    }

    // A non-null chord opens its dialog; the chord strip and taps on chords in the lyrics both set
    // this state, and dismissing or closing clears it.
    acorde?.let { ac ->
        Dialog(onDismissRequest = { acorde = null }) {
            CuadroAcorde(ac, prefs, model) { acorde = null }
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
    // Each piece stacks its chord over its text, and the FlowRow wraps pieces as whole units, so a
    // chord never parts from its syllable.
    for (bloque in linea.trozos) {
        Column(Modifier.padding(bottom = 6.dp)) {
            val nombre = bloque.acorde
            // Chord text is 5 sp below the lyric size. A piece with no chord gets a fixed 16 dp
            // spacer instead, which does not follow the font size.
            if (nombre != null) {
                Text(
                    mostrarAcorde(tono.intValue, prefsF.value, nombre),
                    color = neonAmbar, fontSize = (scaleF.floatValue - 5).sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable {
                        // A tap shows the chord moved by the current transposition; an unparseable
                        // name sets null, so no dialog opens.
                        acordeMostrado.value = Acorde.leer(nombre)?.transponer(tono.intValue)
                    },
                )
            } else Spacer(Modifier.height(16.sp.value.dp))
            // The lyric is drawn at the font size from the shared state.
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
    // Preferences are read once per composition from the State, so a capo change recomposes the
    // dialog with new positions.
    val prefs = prefsF.value
    val afinacion = model.afinacionSonando(prefs)
    // No limit is passed, so every position Posiciones.buscar returns is listed.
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
        // With a capo, the sounding chord is shown with the shape to play, moved down by the capo
        // amount.
        if (prefs.capo > 0) Text(
            "Forma real: ${acorde.transponer(-prefs.capo).nombre(prefs.notacion)}" +
                " con el capo en ${prefs.capo}",
            color = tenue, fontSize = 12.sp,
        )
        Spacer(Modifier.height(6.dp))
        // An empty result, for example when too few frets remain above the capo, shows a message
        // instead of diagrams.
        if (posiciones.isEmpty()) {
            Text("Este voicing no cabe en el mástil.", color = tenue, fontSize = 13.sp)
        } else {
            for ((i, pos) in posiciones.withIndex()) {
                VistaPosicion(
                    pos, acorde, afinacion, prefs, Rotulo.DEDOS,
                    modifier = Modifier.fillMaxWidth(), mostrarAfinacion = true,
                )
                // Spacers go only between diagrams, not after the last one.
                if (i < posiciones.lastIndex) Spacer(Modifier.height(10.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
        // Closing clears the shared selection, which is what hides the dialog.
        Text("Cerrar", color = tenue, fontSize = 13.sp,
            modifier = Modifier.clickable { acordeMostrado.value = null })
    }
}
/**
 * Only the capo number in the pair is used; its second element is ignored.
 */
private fun aplicarCapo(model: CuatroViewModel, sugerencia: Pair<Int, *>) {
    model.cambiar { it.copy(capo = sugerencia.first) }
}

/**
 * FlowRow is an experimental layout API, so the opt-in is needed.
 */
@OptIn(ExperimentalLayoutApi::class)

/** Renderiza una línea de tipo [ChordPro.Linea.Letra] con los acordes encima de la letra. */
@Composable
private fun FlowRowScope.lineaConAcordes(
    linea: ChordPro.Linea.Letra,
    transposicion: MutableIntState, vm: CuatroViewModel, prefs: State<Preferencias>,
    fontSize: MutableFloatState,
    seleccionado: MutableState<Acorde?>,
) {
    // Every piece becomes one column, so each chord stays above the start of its syllable when the
    // row wraps.
    for (trozo in linea.trozos) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A piece without a chord gets a blank chord line, so its lyric lines up with lyrics
            // that have chords above them.
            val chord = trozo.acorde?.let { mostrarAcorde(transposicion.intValue, prefs.value, it) } ?: " "
            // Only pieces with a chord can be tapped; the tap plays it and opens its dialog.
            val clickMod = if (trozo.acorde != null)
                Modifier.clickable { tocarAcordeDeTrozo(trozo, vm, transposicion, seleccionado) }
            else Modifier
            // El acorde en color neón, en negrita, ligeramente más pequeño que la letra.
            Text(
                text = chord,
                modifier = Modifier
                    .then(clickMod)
                    .padding(end = if (trozo.texto.isBlank()) 10.dp else 0.dp),
                color = neonVerde,
                fontSize = (fontSize.floatValue - 2f).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            )
            // La letra en blanco.
            Text(
                text = trozo.texto.ifEmpty { " " },
                color = Color.White,
                fontSize = fontSize.floatValue.sp,
            )
        }
    }
}

/** Transpone un acorde usando la notación preferida. */
private fun mostrarAcorde(transp: Int, prefs: Preferencias, cifrado: String): String =
    ChordPro.transponerCifrado(cifrado, transp, prefs.notacion, null)

/**
 * Toca la posición del acorde, si la hay, y lo marca como seleccionado.
 */
private fun tocarYSeleccionar(
    a: Acorde?, pos: Posicion?, vm: CuatroViewModel,
    seleccionado: MutableState<Acorde?>,
) {
    pos?.let { vm.tocar(it) }
    seleccionado.value = a
}

/**
 * Pasa el id del ritmo y los acordes de la canción, transpuestos y en la
 * notación preferida.
 */
private fun notificarRitmo(
    onRitmo: (ritmoId: String?, acordes: List<String>, tempo: Int?) -> Unit,
    ritmo: Ritmo?,
    cancion: ChordPro.Cancion,
    transposicion: MutableIntState,
    prefs: State<Preferencias>,
) {
    // The chords are converted when the tap happens, using the transposition and notation current
    // then, in the song's chord order.
    onRitmo(
        ritmo?.id,
        cancion.acordes.map { mostrarAcorde(transposicion.intValue, prefs.value, it) },
        cancion.tempo,
    )
}

/**
 * Selecciona el acorde de un trozo de ChordPro y lo toca. El trozo se
 * transpone la misma cantidad que el resto de la canción.
 */
private fun tocarAcordeDeTrozo(
    trozo: ChordPro.Trozo,
    vm: CuatroViewModel,
    transposicion: MutableIntState,
    seleccionado: MutableState<Acorde?>,
) {
    // Only called for pieces with a chord, so orEmpty just satisfies the type. An unparseable name
    // leaves the selection null and looks up an empty name.
    val a = Acorde.leer(trozo.acorde.orEmpty())
    val tr = a?.transponer(transposicion.intValue)
    // The selection is set before the lookup, so the dialog opens even when no playable position
    // is found.
    seleccionado.value = tr
    // La posición se busca por el nombre en notación americana.
    val pos = vm.posicionDe(tr?.nombre(Notacion.AMERICANA) ?: "")
    // Nothing is played when the view model has no position for that name.
    pos?.let { vm.tocar(it) }
}

// Cuadro de un acorde, con sus posiciones para tocarlo.
@Composable
private fun CuadroAcorde(
    acorde: Acorde,
    prefs: Preferencias,
    vm: CuatroViewModel,
    alCerrar: () -> Unit,
) {
    // Positions are searched with the frets above the capo and limited to six. They are remembered
    // by chord and tuning only, so a change to other preferences while the dialog is open does not
    // refresh the list.
    val afinacion = vm.afinacionSonando(prefs)
    val piezas = remember(acorde, afinacion) {
        Posiciones.buscar(acorde, afinacion, prefs.trastes - prefs.capo, 6)
    }
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(superficie)
            .border(1.dp, borde, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            acorde.nombre(prefs.notacion),
            color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold,
        )
        // Under the name, the chord's type name as given by the parsed chord.
        Text(acorde.tipo.nombre, color = tenue, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each diagram is a fixed-width card that wraps in the FlowRow. Tapping a card plays
            // that position, and pos.cifra() prints its text form below.
            piezas.forEach { pos ->
                Column(
                    modifier = Modifier
                        .width(100.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(superficieAlta)
                        .clickable { vm.tocar(pos) }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    VistaPosicion(
                        pos,
                        acorde,
                        afinacion,
                        prefs,
                        Rotulo.DEDOS,
                        Modifier.fillMaxWidth(),
                        false,
                    )
                    Text(pos.cifra(), color = tenue, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Boton("Cerrar", onClick = alCerrar, modifier = Modifier.fillMaxWidth())
    }
}

// Tonalidad y transposición ("C (+2)").
private fun tonoTexto(c: ChordPro.Cancion, trans: Int, n: Notacion): String {
    // ChordPro.tonica gives the song's tonic as a number added to the offset. Worked example: with
    // offset 2 the result is the transposed note name followed by " (+2)"; with offset 0 only the
    // note name is shown.
    val t = ChordPro.tonica(c)
    // Sin acorde de tónica reconocible: solo el valor de la transposición.
    if (t == null) return if (trans != 0) "%+d".format(trans) else "0"
    val nombre = Nota.nombre(t + trans, n) + if (trans != 0) " (%+d)".format(trans) else ""
    return nombre
}

// Song editor: title bar with its actions, chord preview line and the ChordPro text field.
@Composable
private fun EditarCancion(
    model: CuatroViewModel,
    id: String?,
    initialRaw: String,
    onBack: (String?) -> Unit,
) {
    // Keyed on the incoming text, so a new import or a switch to another song's source replaces
    // whatever was typed.
    val textS = remember(initialRaw) { mutableStateOf(initialRaw) }
    var text by textS
    // Not keyed, so once the first tap on Borrar has armed it, it stays armed until the editor
    // leaves composition.
    val confirmDeleteS = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteS
    // The whole text is parsed again whenever it changes, giving the live summary and the
    // unknown-chord list below.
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
            // Leaves without saving: a stored song returns to its reader, a new one to the list.
            BotonGlifo("←") { onBack(id) }
            Text(
                if (id == null) "Nueva canción" else "Editar",
                color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
            )
            // Delete is offered only for a stored song. confirmDelete's state is passed so
            // editarCancionBorrar controls the two-step state.
            if (id != null) {
                Boton(if (confirmDelete) "¿Seguro?" else "Borrar", color = NeonRosa, relleno = confirmDelete) {
                    // Passes the state holder so the helper can both read and arm it.
                    editarCancionBorrar(model, id, onBack, confirmDeleteS)
                }
                Spacer(Modifier.width(8.dp))
            }
            // The screen changes only when the view model calls back with the saved song's id.
            Boton("Guardar", relleno = true) { editarCancionGuardar(model, id, textS, onBack) }
        }

        // Live summary: title, number of distinct chords and the first ten of them.
        Text(
            "${cancion.titulo} · ${cancion.acordes.size} acordes: " +
                cancion.acordes.take(10).joinToString(" "),
            color = Tenue,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        // acordes que el motor no reconoce
        val desconocidos = cancion.acordes.filter { Acorde.leer(it) == null }
        if (desconocidos.isNotEmpty()) {
            Text(
                "No reconozco: " + desconocidos.joinToString(" "),
                color = NeonRosa, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }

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
            // Quick reference for the ChordPro directives and chord brackets that the parser
            // accepts.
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

/**
 * The editor's text is read from the state at the moment of saving.
 */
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
    // The first tap only arms the confirmation; the second tap deletes the song and returns to the
    // list with null.
    if (editarCancionConfirmado(confirmar)) {
        model.borrarCancion(id)
        cerrar(null)
    } else {
        setEditarCancionConfirmado(confirmar, true)
    }
}

private fun editarCancionGuardar(
    model: CuatroViewModel,
    id: String?,
    texto: MutableState<String>,
    cerrar: (String?) -> Unit,
) {
    // The view model receives a null id for a new song and passes the resulting id back, which
    // opens that song's reader.
    model.guardarCancion(id, editarCancionTexto(texto)) { nuevo -> cerrar(nuevo) }
}

@Composable
private fun DialogoEnlace(model: CuatroViewModel, llaves: String, onHecho: () -> Unit) {
    // Remembered without a key, so only the clipboard value from the dialog's first composition
    // becomes the initial link.
    val llavesSel = remember { mutableStateOf(llaves) }
    val otro = remember { mutableStateOf("") }
    val contexto = LocalContext.current

    // Closes the dialog as soon as an import has been completed.
    LaunchedEffect(model.importado) {
        if (model.importado != null) onHecho()
    }

    // Tapping outside or pressing back closes the dialog without cancelling a download that has
    // already started.
    Dialog(onDismissRequest = onHecho) {
        DialogoEnlaceContent(model, contexto, llavesSel, otro)
    }
}

private fun dialogoEnlaceTexto(llaves: MutableState<String>): String = llaves.value
private fun dialogoEnlaceOtroTexto(otro: MutableState<String>): String = otro.value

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
    // Both fields are hoisted into DialogoEnlace, so their text survives recomposition of this
    // content.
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
        // Enabled only for text Importador.esEnlace accepts and while no download is running, so
        // repeated taps do not start a second import.
        Boton(
            texto = if (model.importando) "Bajando…" else "Importar",
            modifier = Modifier.fillMaxWidth(),
            relleno = true,
            habilitado = Importador.esEnlace(enlace) && !model.importando,
        ) { model.importarEnlace(enlace) }
        // The same error the list shows, so a failure stays visible after the dialog closes.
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
        Boton(
            texto = "Buscar acordes en el navegador",
            modifier = Modifier.fillMaxWidth(),
            color = neonCian,
            habilitado = busqueda.isNotBlank(),
        ) {
            // Appends " acordes" to the query and URL-encodes it; for example "la bikina" becomes
            // "la+bikina+acordes" in a web search URL.
            val q = URLEncoder.encode("${busqueda} acordes", "UTF-8")
            // runCatching keeps the app from crashing when no installed app can open the URL,
            // which startActivity reports with an exception.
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
 * Outlined text field colors used by each field on this screen: white text and a neonVerde cursor
 * and focus border, with the theme's borde color when unfocused.
 */
@Composable
fun campoColores(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = com.lanromex.cuatro.ui.theme.neonVerde,
    focusedBorderColor = com.lanromex.cuatro.ui.theme.neonVerde,
    unfocusedBorderColor = com.lanromex.cuatro.ui.theme.borde,
)
