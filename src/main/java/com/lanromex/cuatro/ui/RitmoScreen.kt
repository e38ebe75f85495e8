/*
 * Builds a screen that edits and plays strumming patterns. Each rhythm's pattern is a string of
 * step characters, stored in prefs under the rhythm id with the factory pattern as fallback, and
 * every edit is written back through guardarPatron into vm.cambiar. The pattern, the tempo and the
 * chords are packed into a Reproductor.Config, and that config is replayed whenever it changes
 * while playback is running. The chords come either from a song request (pedido) or from a
 * progression built on a chosen tonic. While playing, a per-frame loop reads the player's position
 * to highlight the current step and chord.
 */
package com.lanromex.cuatro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.audio.Reproductor
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.Armonia
import com.lanromex.cuatro.music.Golpe
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Posiciones
import com.lanromex.cuatro.music.Ritmo
import com.lanromex.cuatro.ui.theme.borde
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonAmbar
import com.lanromex.cuatro.ui.theme.neonCian
import com.lanromex.cuatro.ui.theme.neonRosa
import com.lanromex.cuatro.ui.theme.neonVerde
import com.lanromex.cuatro.ui.theme.superficieAlta
import com.lanromex.cuatro.ui.theme.tenue
import com.lanromex.cuatro.ui.theme.vacio

// ─── RITMO ──────────────────────────────────────────────────────────────────
//
// El patrón de rasgueo se edita golpe a golpe: un toque cambia el golpe y una
// pulsación larga lo acentúa (mayúscula). Suena sobre una progresión o sobre
// los acordes que trae una canción.
//
//   ↓ abajo  ↑ arriba  ✕ apagado (chasquido)   ·   silencio

@Composable
fun RitmoScreen(vm: CuatroViewModel, pedido: PedidoRitmo?, onPedidoUsado: () -> Unit) {
    val prefs by vm.prefs.collectAsState()

    // The id is saved and resolved on every composition; an unknown id falls back to the first
    // rhythm, just as the initial value does.
    var ritmoId by rememberSaveable { mutableStateOf(Ritmo.TODOS.first().id) }
    val ritmoSel = Ritmo.de(ritmoId) ?: Ritmo.TODOS.first()
    // The initial value is read only on first composition, so every later rhythm change sets bpm
    // explicitly, as in the selector and the request handler.
    var bpm by rememberSaveable { mutableIntStateOf(ritmoSel.tempo) }
    var rasgueo by rememberSaveable { mutableStateOf(true) }
    var clic by rememberSaveable { mutableStateOf(true) }

    // This is a pitch class from 0 to 11, matching the (0..11) selector further down.
    var tonica by rememberSaveable { mutableIntStateOf(2) }          // D por defecto
    var progresionIdx by rememberSaveable { mutableIntStateOf(0) }
    // This is the number of bars each chord lasts, chosen from 1, 2 or 4, and it is clamped to at
    // least 1 wherever it divides.
    var compas by rememberSaveable { mutableIntStateOf(1) }

    // Una canción del cancionero trae sus propios acordes: entran aquí y suenan
    // con este patrón de rasgueo.
    val deCancion = remember { mutableStateListOf<String>() }
    // This takes effect only while deCancion is non-empty; otherwise the progression is used
    // whatever this flag says.
    var usarCancion by rememberSaveable { mutableStateOf(false) }

    // El patrón guardado para este ritmo, o el suyo de fábrica.
    val patron = prefs.patrones[ritmoSel.id] ?: ritmoSel.patron

    // Posición de la reproducción: paso dentro del patrón y compás.
    var paso by remember { mutableIntStateOf(-1) }
    // Paso is -1 while stopped, which clears every step and chord highlight.
    var tiempo by remember { mutableIntStateOf(0) }

    // This runs again for each new request. The rhythm is applied first because it resets bpm to
    // that rhythm's tempo, and only then can an explicit tempo override it. onPedidoUsado is
    // called last so the caller can drop the request it has handled.
    LaunchedEffect(pedido) {
        if (pedido == null) return@LaunchedEffect
        pedido.ritmo?.let { Ritmo.de(it) }?.let { ritmoId = it.id; bpm = it.tempo }
        pedido.tempo?.let { bpm = it }
        deCancion.clear()
        deCancion.addAll(pedido.acordes)
        // A request without chords switches back to the progression.
        usarCancion = pedido.acordes.isNotEmpty()
        onPedidoUsado()
    }

    val progresion = Armonia.PROGRESIONES[progresionIdx]
    val acordes: List<Acorde> = when {
        // Song chord names that Acorde.leer cannot parse are dropped, so this list can be shorter
        // than the song's list of names.
        usarCancion && deCancion.isNotEmpty() -> deCancion.mapNotNull { Acorde.leer(it) }
        else -> Armonia.acordes(progresion, tonica)
    }
    // The chord changes every compas bars and cycles through the list. For example, with compas 2,
    // tiempo 5 and 3 chords: 5 / 2 = 2, and 2 % 3 = 2, so the third chord is highlighted.
    val acordeActual = if (paso < 0 || acordes.isEmpty()) -1
                       else (tiempo / compas.coerceAtLeast(1)) % acordes.size

    // Alturas de la primera posición de cada acorde; los acordes sin posición
    // se descartan.
    val afinacion = vm.afinacionSonando(prefs)
    // Only the first position is requested, searched up to trastes minus capo frets. The result is
    // recomputed only when the chords, the tuning or the fret count change.
    val alturas = remember(acordes, afinacion, prefs.trastes) {
        acordes.map {
            Posiciones.buscar(it, afinacion, prefs.trastes - prefs.capo, 1)
                .firstOrNull()?.alturas(afinacion).orEmpty()
        }.filter { it.isNotEmpty() }
    }

    // The pattern is read one character per step; uppercase D, U or X marks an accented step.
    val golpes = patron.map { Golpe.de(it) }
    val acentos = patron.map { it in "DUX" }

    // The config gathers everything the player needs, so any edit to the pattern, tempo, chords or
    // toggles yields a new value.
    val config = Reproductor.Config(
        pasos = golpes,
        acentos = acentos,
        porTiempo = ritmoSel.porTiempo,
        bpm = bpm,
        acordes = alturas,
        compasesPorAcorde = compas,
        rasguear = rasgueo,
        clic = clic,
        la4 = prefs.la4,
    )

    // When the config key changes while playing, the new config is sent at once so edits are heard
    // live. While stopped, nothing is started.
    LaunchedEffect(config) { if (vm.tocando) vm.reproducir(config) }
    // The Unit key makes this run once when the screen enters composition; the result returned by
    // RitmoReproducirDispose handles leaving it.
    DisposableEffect(Unit) { RitmoReproducirDispose(vm) }

    // This relaunches whenever playback toggles. When playback stops, the highlight is reset and
    // the loop ends. While playing, it polls once per frame until cancelled, and a null position
    // reads as step -1 and bar 0.
    LaunchedEffect(vm.tocando) {
        if (!vm.tocando) { paso = -1; return@LaunchedEffect }
        while (true) {
            withFrameMillis {
                val p = vm.reproductor.posicion()
                paso = p?.first ?: -1
                tiempo = p?.second ?: 0
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        Titulo("Ritmo")

        // Picking a rhythm also resets the tempo to that rhythm's default. The label keeps only
        // the text before " (".
        Selector(
            opciones = Ritmo.TODOS,
            seleccionado = ritmoSel,
            texto = { it.nombre.substringBefore(" (") },
        ) { ritmoId = it.id; bpm = it.tempo }

        Spacer(Modifier.height(12.dp))
        Tarjeta(Modifier.padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(ritmoSel.nombre, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text("Compás ${ritmoSel.compas}", color = neonCian, fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(ritmoSel.nota, color = tenue, fontSize = 13.sp)
        }

        Spacer(Modifier.height(16.dp))
        Etiqueta("Patrón · toca para cambiar el golpe, mantén para acentuar",
            Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(8.dp))

        // El patrón: un golpe por subdivisión.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One box is drawn per step character. The accent is read from the case of the
            // character, not from the Golpe value.
            patron.forEachIndexed { i, c ->
                val golpe = Golpe.de(c)
                val acento = c in "DUX"
                val activo = i == paso
                // A gap is placed before the start of each beat. With porTiempo 2, indices 2, 4
                // and so on get the extra space.
                if (i > 0 && i % ritmoSel.porTiempo == 0) Spacer(Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier
                            .size(44.dp, 56.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (activo) neonVerde else superficieAlta)
                            .border(
                                if (acento) 2.dp else 1.dp,
                                if (acento) neonRosa else borde,
                                RoundedCornerShape(10.dp),
                            )
                            .combinedClickable(
                                onClick = { guardarPatron(vm, ritmoSel.id,
                                    patron.cambiar(i, golpe.siguiente(), acento)) },
                                onLongClick = { guardarPatron(vm, ritmoSel.id,
                                    patron.cambiar(i, golpe, !acento)) },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            golpe.simbolo,
                            color = when {
                                // The active step sits on a neonVerde background, so its symbol
                                // switches to vacio.
                                activo -> vacio
                                golpe == Golpe.APAGADO -> neonRosa
                                else -> Color.White
                            },
                            fontSize = 24.sp,
                            fontWeight = if (acento) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                    // Beat starts are numbered from 1 and the steps between them read "y". With
                    // porTiempo 2: index 0 shows "1", index 1 shows "y", index 2 shows "2".
                    Text(
                        if (i % ritmoSel.porTiempo == 0) "${1 + i / ritmoSel.porTiempo}" else "y",
                        color = muyTenue, fontSize = 11.sp
                    )
                }
            }
        }

        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Pastilla(texto = "− paso", seleccionada = false) {
                // The pattern keeps between 1 and 16 steps.
                if (patron.length > 1) guardarPatron(vm, ritmoSel.id, patron.dropLast(1))
            }
            Pastilla(texto = "+ paso", seleccionada = false) {
                // A new step is appended as a silence.
                if (patron.length < 16) guardarPatron(vm, ritmoSel.id, patron + "-")
            }
            // Restablecer appears only when a custom pattern is saved. Removing that entry makes
            // the screen fall back to ritmoSel.patron.
            if (ritmoSel.id in prefs.patrones) {
                Pastilla("Restablecer", seleccionada = false, color = neonRosa) {
                    vm.cambiar { p -> p.copy(patrones = p.patrones - ritmoSel.id) }
                }
            }
        }
        Text(
            "↓ abajo  ↑ arriba  ✕ apagado (chasquido)  · silencio",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = muyTenue, fontSize = 12.sp
        )

        Spacer(Modifier.height(16.dp))
        Tarjeta(Modifier.padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(bpm.toString(), color = Color.White, fontSize = 44.sp,
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                Text(" bpm", color = tenue, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // The buttons, the slider and tap tempo all keep bpm within 30 to 300.
                Pasos("", Modifier, { bpm = (bpm - 1).coerceAtLeast(30) },
                    { bpm = (bpm + 1).coerceAtMost(300) })
            }
            Slider(
                value = bpm.toFloat(), onValueChange = { bpm = it.toInt() },
                valueRange = 30f..300f,
                colors = SliderDefaults.colors(
                    thumbColor = neonVerde, activeTrackColor = neonVerde,
                    inactiveTrackColor = borde),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                TapTempo { bpm = it.coerceIn(30, 300) }
                Pastilla("Rasgueo", seleccionada = rasgueo) { rasgueo = !rasgueo }
                Pastilla("Clic", seleccionada = clic, color = neonCian) { clic = !clic }
            }
            Text(tempoNombre(bpm), color = muyTenue, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }

        // ACORDES
        Spacer(Modifier.height(16.dp))
        Etiqueta("Acordes", Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(6.dp))
        // The choice between song and progression is offered only when song chords exist.
        if (deCancion.isNotEmpty()) {
            Row(
                Modifier.padding(horizontal = 16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Pastilla("De la canción", seleccionada = usarCancion, color = neonAmbar) { usarCancion = true }
                Spacer(Modifier.width(8.dp))
                Pastilla("Progresión", seleccionada = !usarCancion, color = neonAmbar) { usarCancion = false }
            }
            Spacer(Modifier.height(8.dp))
        }
        // The tonic and progression pickers are hidden while song chords are in use. Tonic labels
        // get an "m" suffix when the progression is minor.
        if (!usarCancion || deCancion.isEmpty()) {
            Selector((0..11).toList(), tonica,
                texto = { Nota.nombre(it, prefs.notacion) + if (progresion.menor) "m" else "" }) { tonica = it }
            Spacer(Modifier.height(8.dp))
            Selector(Armonia.PROGRESIONES.indices.toList(), progresionIdx,
                texto = { Armonia.PROGRESIONES[it].nombre }, color = neonCian) { progresionIdx = it }
            Spacer(Modifier.height(8.dp))
        }
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping a chord plays its first position once through vm.tocar, independently of the
            // pattern player.
            acordes.forEachIndexed { i, acorde ->
                Pastilla(
                    acorde.nombre(prefs.notacion),
                    seleccionada = i == acordeActual,
                    color = neonVerde,
                ) {
                    Posiciones.buscar(acorde, afinacion, prefs.trastes - prefs.capo, 1)
                        .firstOrNull()?.let { vm.tocar(it) }
                }
            }
        }
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Compases por acorde", color = tenue, fontSize = 13.sp, modifier = Modifier.weight(1f))
            listOf(1, 2, 4).forEach { n ->
                Pastilla("$n", seleccionada = compas == n) { compas = n }
                Spacer(Modifier.width(6.dp))
            }
        }

        Spacer(Modifier.height(12.dp))
        val label = if (vm.tocando) "■  Parar" else "▶  Tocar"
        val color = if (vm.tocando) neonRosa else neonVerde
        Boton(label, Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp), color, true) {
            // Passing null stops playback; otherwise the current config starts it.
            vm.reproducir(if (vm.tocando) null else config)
        }
        Spacer(Modifier.height(28.dp))
    }
}

// ── Tap-tempo ──────────────────────────────────────────────────────────────
// Promedia los últimos toques (hasta seis); una pausa de más de 2 s reinicia
// la cuenta.

@Composable
private fun TapTempo(onTempo: (Int) -> Unit) {
    // Tap times are kept in milliseconds, oldest first.
    val toques = remember { mutableStateListOf<Long>() }
    Pastilla("Tap", seleccionada = false, color = neonAmbar) {
        val ahora = System.currentTimeMillis()
        // A gap of more than 2000 ms starts a new count, so an earlier series never skews the
        // average.
        if (toques.isNotEmpty() && ahora - toques.last() > 2000) toques.clear()
        toques.add(ahora)
        // At most six taps are kept, which gives five intervals.
        if (toques.size > 6) toques.removeAt(0)
        if (toques.size >= 2) {
            // The average interval spans the first to the last tap. For example, taps at 0, 500
            // and 1000 ms give 1000 / 2 = 500 ms, and 60000 / 500 = 120 bpm. The caller clamps the
            // result.
            val promedio = (toques.last() - toques.first()).toDouble() / (toques.size - 1)
            onTempo((60_000 / promedio).toInt())
        }
    }
}

/**
 * Returns a copy with the character at i replaced. i must lie within the string, as it always does
 * for indices from forEachIndexed.
 */
private fun String.cambiar(i: Int, g: Golpe, acento: Boolean): String {
    val c = when (g) {
        Golpe.ABAJO -> if (acento) 'D' else 'd'
        Golpe.ARRIBA -> if (acento) 'U' else 'u'
        Golpe.APAGADO -> if (acento) 'X' else 'x'
        // Silence has a single character, so the acento flag is ignored for it.
        Golpe.SILENCIO -> '-'
    }
    return substring(0, i) + c + substring(i + 1)
}

private fun guardarPatron(vm: CuatroViewModel, id: String, patron: String) {
    // The pattern is stored under the rhythm id and replaces any earlier custom pattern for that
    // rhythm.
    vm.cambiar { it.copy(patrones = it.patrones + (id to patron)) }
}

/**
 * Each threshold is exclusive, so 108 bpm already reads Allegro and 200 falls into the last band.
 */
private fun tempoNombre(bpm: Int): String = when {
    bpm < 60 -> "Largo"
    bpm < 76 -> "Adagio"
    bpm < 108 -> "Andante / Moderato"
    bpm < 156 -> "Allegro"
    bpm < 200 -> "Vivace / Presto — joropo recio"
    else -> "Prestissimo — golpe de arpa"
}
