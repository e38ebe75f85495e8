/*
 * Builds the learning screen. It either shows one lesson from Metodo.LECCIONES or shows a section
 * picker above the chosen tool: scales on the fretboard, naming a chord from a drawn shape, or
 * diatonic harmony with progressions. Each view reads the preferences flow from the view model and
 * gets the sounding tuning from afinacionSonando. It limits chord searches in Posiciones.buscar to
 * the frets left after the capo. Sound goes through the view model in two ways: tocar and
 * tocarNota play at once, while the motor's nota and rasgueo take a start sample. For those, notes
 * are placed at motor.escritas plus a per-item offset derived from motor.tasa, so a sequence is
 * queued in one go rather than timed by the UI.
 */
package com.lanromex.cuatro.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.data.Metodo
import com.lanromex.cuatro.ui.theme.neonCian
import com.lanromex.cuatro.ui.theme.tenue
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import com.lanromex.cuatro.data.Leccion
import com.lanromex.cuatro.music.Afinacion
import com.lanromex.cuatro.music.Ritmo
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.Posicion
import com.lanromex.cuatro.music.Posiciones
import com.lanromex.cuatro.ui.theme.superficieAlta
import com.lanromex.cuatro.music.Escalas
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonAmbar
import androidx.compose.runtime.remember
import com.lanromex.cuatro.music.Escala
import com.lanromex.cuatro.data.Preferencias
import com.lanromex.cuatro.ui.theme.neonRosa
import com.lanromex.cuatro.ui.theme.neonVerde
import com.lanromex.cuatro.music.Armonia
import com.lanromex.cuatro.music.Golpe

// Shows the open lesson when one is selected; otherwise renders the section selector
// followed by the content of the chosen section.
@Composable
fun AprenderScreen(vm: CuatroViewModel, onPracticarRitmo: (String) -> Unit) {
    // rememberSaveable keeps the chosen section across configuration changes; a fresh screen
    // starts on the lesson list.
    var seccion by rememberSaveable { mutableStateOf(Seccion.LECCIONES) }
    // -1 means no lesson is open; any value of 0 or more is an index into Metodo.LECCIONES, set
    // only by tapping a card or by the Next callback.
    var leccionIndex by rememberSaveable { mutableIntStateOf(-1) }
    if (leccionIndex >= 0) {
        // The back handler exists only while a lesson is open, so system back closes the lesson
        // and returns to the list instead of leaving this screen.
        BackHandler { leccionIndex = -1 }
        // onSiguiente is null on the last lesson, which hides the Next button. With 5 lessons,
        // index 4 gives 4 + 1 < 5 false, so null.
        VerLeccion(
            vm, Metodo.LECCIONES[leccionIndex],
            onAtras = { leccionIndex = -1 },
            onSiguiente = if (leccionIndex + 1 < Metodo.LECCIONES.size) {
                { leccionIndex++ }
            } else null,
            onPracticar = onPracticarRitmo,
        )
        // Returning early keeps the section list from also being composed under the lesson.
        return
    }
    Column(Modifier.fillMaxSize()) {
        Titulo("Aprender")
        // Offers every Seccion entry in declaration order and labels each by its titulo.
        Selector(Seccion.entries.toList(), seccion, { it.titulo }, color = neonCian) { seccion = it }
        Spacer(Modifier.height(10.dp))
        // The when covers every section, and each view gets the same view model, so all of them
        // share one preference source.
        when (seccion) {
            Seccion.LECCIONES -> {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The card's index is captured so that a tap opens exactly that lesson through
                    // leccionIndex.
                    Metodo.LECCIONES.forEachIndexed { i, lec ->
                        Tarjeta(onClick = { leccionIndex = i }) {
                            Text(lec.titulo, color = Color.White, fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold)
                            Text(lec.resumen, color = tenue, fontSize = 13.sp)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
            Seccion.CIRCULO -> CirculoVista(vm)
            Seccion.INTERVALOS -> IntervalosVista(vm)
            Seccion.TRANSFORMAR -> TransformarVista(vm)
            Seccion.ESCALAS -> EscalasVista(vm)
            Seccion.IDENTIFICAR -> IdentificarVista(vm)
            Seccion.ARMONIA -> ArmoniaVista(vm)
            Seccion.OIDO -> OidoScreen(vm)
        }
    }
}

// ── Lección ───────────────────────────────────────────────────────────────────

@Composable
private fun VerLeccion(
    model: CuatroViewModel,
    leccion: Leccion,
    onAtras: () -> Unit,
    onSiguiente: (() -> Unit)?,
    onPracticar: (String) -> Unit,
) {
    // Kept as State rather than a delegated value so verAcordes can read the current preferences
    // itself; collecting it also recomposes the lesson when preferences change.
    val prefs = model.prefs.collectAsState()
    // The sounding tuning drives both the chord search and the diagram labels below.
    val sonando: Afinacion = model.afinacionSonando(prefs.value)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            BotonGlifo("←", onClick = onAtras)
            Text(leccion.titulo, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 10.dp))
        }
        leccion.parrafos.forEach { p ->
            Text(p, color = Color.White.copy(alpha = 0.9f), fontSize = 15.sp, lineHeight = 22.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
        // The chord block, with its label and spacing, is shown only when the lesson lists chords.
        if (leccion.acordes.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Etiqueta("Acordes de la lección · toca para oír", Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(8.dp))
            FlowRow(Modifier.padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                verAcordes(leccion, sonando, model, prefs)
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The practice button appears only when the lesson names a rhythm id. Its label is the
            // rhythm's name cut before " (", so a name such as "X (y)" shows as "X". It falls back
            // to the raw id when Ritmo.de finds nothing.
            leccion.ritmo?.let { idRitmo ->
                val r = Ritmo.de(idRitmo)?.nombre?.substringBefore(" (") ?: idRitmo
                Boton("Practicar ${r}", onClick = { onPracticar(idRitmo) })
            }
            // The filled Next button is drawn only when AprenderScreen supplied a callback, that
            // is, when this is not the last lesson.
            if (onSiguiente != null) Boton("Siguiente →", relleno = true, onClick = onSiguiente)
        }
        Spacer(Modifier.height(28.dp))
    }
}

// ── Helpers de estado ─────────────────────────────────────────────────────────

private fun seccionOf(s: MutableState<Seccion>): Seccion = s.value
private fun indexValue(s: MutableIntState): Int = s.intValue
private fun selectIndex(i: Int, s: MutableIntState) { s.intValue = i }

// Draws the chords of a lesson as tappable chord tiles inside a flow row; chords that can't be
// parsed or have no playable position are skipped.
@Composable
private fun FlowRowScope.verAcordes(
    leccion: Leccion,
    afinacion: Afinacion,
    app: CuatroViewModel,
    preferencias: State<Preferencias>,
) {
    // Each chord name is parsed by Acorde.leer; a name that gives null is skipped silently.
    leccion.acordes.forEach { nombre ->
        val acorde = Acorde.leer(nombre) ?: return@forEach
        // Searches only the frets left above the capo, for example trastes 17 and capo 2 give 15.
        // Only the first position found is used, and a chord with none is skipped.
        val posicion = Posiciones.buscar(acorde, afinacion, preferencias.value.trastes - preferencias.value.capo, 1).firstOrNull()
            ?: return@forEach
        // Each tile is 104 dp wide and plays its position on tap through the view model.
        Column(
            modifier = Modifier
                .width(104.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(superficieAlta)
                .clickable { app.tocar(posicion) }
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The chord name follows the user's chosen notation, so the same chord can read
            // differently between settings.
            Text(acorde.nombre(preferencias.value.notacion), color = Color.White, fontWeight = FontWeight.Bold)
            VistaPosicion(posicion, acorde, afinacion, preferencias.value, Rotulo.DEDOS, Modifier.fillMaxWidth())
            // The position's cifra is shown in monospace under the diagram.
            Text(posicion.cifra(), color = tenue, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
    }
}

/**
 * Marks every fretboard cell whose pitch class is in the chosen scale over the chosen tonic. It
 * labels each mark by note name or interval and plays either single cells or the whole scale.
 */
@Composable
private fun EscalasVista(model: CuatroViewModel) {
    val prefs by model.prefs.collectAsState()
    // The tonic is a pitch-class index from the 0..11 selector below; the starting value is 2.
    var tonica by rememberSaveable { mutableIntStateOf(2) }
    // Index into Escalas.TODAS, changed only by the scale selector.
    var escalaIdx by rememberSaveable { mutableIntStateOf(0) }
    var mostrarIntervalos by rememberSaveable { mutableStateOf(false) }   // false = nombres de nota

    val escala = Escalas.TODAS[escalaIdx]
    val afinacion = model.afinacionSonando(prefs)
    // A set of pitch classes from Nota.pc of tonic plus each interval; membership in it decides
    // which cells get a mark.
    val notasEscala = escala.intervalos.map { Nota.pc(tonica + it) }.toSet()
    // Fret 0 is the open string, so the loop below runs 0..trastesVisibles inclusive. With 15
    // frets that is 16 cells per string.
    val trastesVisibles = prefs.trastes - prefs.capo

    // One mark per string and fret whose pitch class belongs to the scale
    val marcas = buildList {
        // Each cell's MIDI value is the open-string pitch plus the fret, and a cell is kept when
        // its pitch class is in the scale.
        for (cuerda in 0 until afinacion.cuerdas.size) for (traste in 0..trastesVisibles) {
            val midi = afinacion.cuerdas[cuerda] + traste
            if (Nota.pc(midi) in notasEscala) {
                // The interval label gets the raw semitone distance midi − tonica, not reduced to
                // one octave. Any reduction is left to Escalas.intervaloNombre.
                val texto = if (mostrarIntervalos) Escalas.intervaloNombre(midi - tonica)
                else Nota.nombre(midi, prefs.notacion)
                // Cells sharing the tonic's pitch class use ColorTonica; all other scale cells use
                // ColorEscala.
                val color = if (Nota.pc(midi) == Nota.pc(tonica)) ColorTonica else ColorEscala
                add(Marca(cuerda, traste, texto, color))
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The tonic selector lists the twelve pitch-class indices, named in the current notation.
        Selector(
            opciones = (0..11).toList(),
            seleccionado = tonica,
            texto = { Nota.nombre(it, prefs.notacion) },
            onElegir = { tonica = it }
        )
        Spacer(Modifier.height(8.dp))
        Selector(
            opciones = Escalas.TODAS.indices.toList(),
            seleccionado = escalaIdx,
            texto = { Escalas.TODAS[it].nombre },
            color = neonCian,
            onElegir = { escalaIdx = it }
        )
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Pastilla("Notas", !mostrarIntervalos) { mostrarIntervalos = false }
            Pastilla("Intervalos", mostrarIntervalos) { mostrarIntervalos = true }
            // Oír is never shown as selected; it only queues the ascending scale through
            // tocarEscala.
            Pastilla("▶ Oír", false, color = neonAmbar) { tocarEscala(escala, model, tonica, prefs) }
        }
        Spacer(Modifier.height(8.dp))
        // Lists the scale's notes in ascending interval order, whatever order Escalas stores them
        // in.
        Text(
            text = escala.intervalos.sorted().joinToString("  ") { Nota.nombre(tonica + it, prefs.notacion) },
            modifier = Modifier.padding(horizontal = 16.dp),
            color = tenue,
            fontSize = 14.sp,
            fontFamily = FontFamily.Monospace
        )
        Spacer(Modifier.height(12.dp))
        // The fretboard gets the marks built above; a tap on any cell, marked or not, plays that
        // cell's pitch.
        Diapason(
            cuerdas = afinacion.numCuerdas,
            trastes = trastesVisibles,
            marcas = marcas,
            nombresCuerdas = afinacion.cuerdas.map { Nota.nombre(it, prefs.notacion) },
            zurdo = prefs.zurdo,
            onToque = { cuerda, traste -> tocarCelda(model, afinacion, cuerda, traste) }
        )
        Text(
            text = "Desliza el diapasón a los lados · toca una nota para oírla",
            modifier = Modifier.padding(16.dp),
            color = muyTenue,
            fontSize = 12.sp
        )

    }
}

// Toca la escala ascendente, de la raíz (buscada entre 57 y 68) hasta su octava
private fun tocarEscala(escala: Escala, model: CuatroViewModel, raiz: Int, prefs: Preferencias) {
    // Picks the MIDI value in 57..68 sharing the root's pitch class. The range is twelve
    // consecutive values, so each pitch class appears once in it.
    val base = (57..68).first { Nota.pc(it) == Nota.pc(raiz) }
    // Adds the octave on top. For example, intervals [0, 4, 7] with base 62 give 62, 66, 69, 74.
    val notas = escala.intervalos.sorted().map { it + base } + (base + 12)
    // escritas is taken as the reference sample count, so every note is scheduled as an offset
    // from the same moment.
    val inicio = model.motor.escritas
    // Each note starts 0.32 × tasa samples after the previous one. At tasa 48000 that is 15360
    // samples, and the fifth note starts at 61440.
    notas.forEachIndexed { i, n ->
        model.motor.nota(
            n.toDouble(), prefs.la4, inicio + i * (model.motor.tasa * 0.32).toLong(),
            0.45f, 1.2
        )
    }
}

// Toca la nota de una celda del diapasón: cuerda al aire más el traste
private fun tocarCelda(model: CuatroViewModel, afinacion: Afinacion, cuerda: Int, traste: Int) {
    // The pitch is the open-string MIDI value plus the fret. For example, 62 and fret 3 give 65.
    model.tocarNota(afinacion.cuerdas[cuerda] + traste, 1.5)
}

// ================= IDENTIFICAR ACORDE =================
@Composable
private fun IdentificarVista(model: CuatroViewModel) {
    val prefs by model.prefs.collectAsState()
    val afinacion = model.afinacionSonando(prefs)
    // Dedos tocando el diagrama: a cada cuerda su corte
    var cuerdas by remember(afinacion.numCuerdas) {
        // There is one entry per string: 0 is open, a negative value is muted (notasPos maps it to
        // null), and a positive value is the fret. It is not saveable and is reset whenever the
        // string count changes.
        mutableStateOf(List(afinacion.numCuerdas) { 0 })
    }
    // First fret shown on the diagram. It starts at 1 and only the Pasos control changes it.
    var traste by rememberSaveable { mutableIntStateOf(1) }
    var conBajo by rememberSaveable { mutableStateOf(false) }
    // Readings are recomputed only when the shape, the tuning or the bass option change. At most
    // five are kept, and the first counts as the best.
    val lecturas = remember(cuerdas, afinacion, conBajo) {
        Posiciones.nombrar(cuerdas, afinacion, conBajo).take(5)
    }
    val mejor = lecturas.firstOrNull()
    // Notas que pisa la posición, para el diagrama (null = apagada)
    val notasPos = cuerdas.indices.map { c ->
        if (cuerdas[c] < 0) null else afinacion.cuerdas[c] + cuerdas[c]
    }
    // Digitación de la posición actual (si forma una)
    val dig = Posiciones.digitar(cuerdas)

    // In the diagram's tap handler, a tap on the nut (corte 0) switches a string between open and
    // muted. Tapping the fret a string already holds returns it to open, and any other fret
    // replaces the current one.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            "Pon los dedos tocando el diagrama. Sobre la cejuela alternas al aire / apagada.",
            Modifier.padding(horizontal = 16.dp),
            color = tenue, fontSize = 13.sp
        )
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                // A dash stands in for the name when no reading exists, for example when every
                // string is open on a shape that nombrar cannot name.
                Text(
                    mejor?.nombre(prefs.notacion) ?: "—",
                    color = neonVerde, fontSize = 34.sp, fontWeight = FontWeight.Bold
                )
                Text(
                    mejor?.tipo?.nombre ?: "no forma un acorde conocido",
                    color = tenue, fontSize = 13.sp
                )
                // The "also" line appears only when nombrar returned more than one reading, and it
                // lists readings 2 to 5.
                if (lecturas.size > 1)
                    Text(
                        "también: " + lecturas.drop(1).joinToString(" · ") {
                            it.nombre(prefs.notacion)
                        },
                        color = muyTenue, fontSize = 12.sp
                    )
            }
            Column(horizontalAlignment = Alignment.End) {
                Etiqueta("Desde traste")
                // Steps are clamped to 1..trastes − 4. With trastes 17 the start fret cannot go
                // past 13.
                Pasos(traste.toString(), onMenos = {
                    traste = maxOf(traste - 1, 1)
                }, onMas = { traste = minOf(traste + 1, prefs.trastes - 4) })
            }
        }

        // El diagrama es el dispositivo de captura
        DiagramaAcorde(
            cuerdas, Modifier.fillMaxWidth().padding(horizontal = 56.dp),
            dedos = dig?.first, cejilla = dig?.second,
            primerTraste = traste,
            zurdo = prefs.zurdo,
            nombresCuerdas = afinacion.cuerdas.map {
                Nota.nombre(
                    it, prefs.notacion
                )
            },
            etiqueta = { c ->
                notasPos[c]?.let { Nota.nombre(it, prefs.notacion) }
            },
            resaltada = { c ->
                mejor != null && notasPos[c]?.let { Nota.pc(it) == mejor.raiz } == true
            },
            onToque = { c, corte ->
                val nv = cuerdas.toMutableList()
                nv[c] = if (corte == 0) (if (nv[c] == 0) -1 else 0)
                else if (nv[c] == corte) 0 else corte
                cuerdas = nv
            })

        Row(
            Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Plays the shape exactly as drawn, muted entries included, wrapped in a Posicion
            // built from the current list.
            Boton(
                "▶ Oír", relleno = true,
                onClick = {
                    model.tocar(Posicion(cuerdas, List(cuerdas.size) { 0 }, null, 0))
                })
            // Clearing sets every string to open (0), not muted, and keeps the string count of the
            // current tuning.
            Boton(
                "Limpiar",
                onClick = { cuerdas = List(afinacion.numCuerdas) { 0 } })
            // conBajo is a key of the lecturas remember, so toggling it recomputes the readings
            // immediately.
            Pastilla(
                "Con bajo", conBajo,
                color = neonRosa, onClick = { conBajo = !conBajo })
        }
        // Muted strings are dropped, and the remaining pitches are printed with Nota.nombreMidi in
        // string order.
        Text(
            "Notas: " + notasPos.filterNotNull().joinToString(" ") {
                Nota.nombreMidi(it, prefs.notacion)
            },
            Modifier.padding(horizontal = 16.dp), color = muyTenue, fontSize = 13.sp,
            fontFamily = FontFamily.Monospace
        )
        Spacer(Modifier.height(24.dp))
    }
}

// ---------- Armonía ----------

@Composable
private fun ArmoniaVista(model: CuatroViewModel) {
    // prefsState is passed as State to armoniaGrados and rasgarAcordes so they read .value when
    // they run; the delegated prefs serves direct reads in this function.
    val prefsState = model.prefs.collectAsState()
    val prefs by prefsState
    var tonica by rememberSaveable { mutableIntStateOf(2) }
    var menor by rememberSaveable { mutableStateOf(false) }
    var septimas by rememberSaveable { mutableStateOf(false) }
    val afinacion = model.afinacionSonando(prefs)
    // Recomputed on every recomposition from tonic, mode and sevenths; the chord tiles and the
    // heading text follow it.
    val grados = Armonia.diatonicos(tonica, menor, septimas)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Tonic selector over the twelve pitch classes
        Selector(
            (0 until 12).toList(), tonica, { Nota.nombre(it, prefs.notacion) + if (menor) "m" else "" },
            onElegir = { tonica = it }
        )
        Spacer(Modifier.height(8.dp))
        // Same Row and Arrangement as the imported ones, written fully qualified.
        androidx.compose.foundation.layout.Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)
        ) {
            Pastilla("Mayor", !menor, color = neonCian) { menor = false }
            Pastilla("Menor", menor, color = neonCian) { menor = true }
            // Unlike the mode pills, which set a fixed value, this pill flips the current flag.
            Pastilla("Con séptimas", septimas, color = neonAmbar) { septimas = !septimas }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Los siete acordes que viven en esta tonalidad. En la música venezolana manda el círculo: I – IV – V7.",
            color = tenue, fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        Spacer(Modifier.height(10.dp))
        FlowRow(
            Modifier.padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            armoniaGrados(grados, afinacion, model, prefsState)
        }
        Spacer(Modifier.height(16.dp))
        Etiqueta("Progresiones", Modifier.padding(horizontal = 16.dp))
        // Only the progressions that match the chosen mode
        val maneras = Armonia.PROGRESIONES.filter { it.menor == menor }
        for (p in maneras) {
            // Armonia.acordes turns the progression into concrete chords for the current tonic,
            // which the row then displays and strums.
            val acordes = Armonia.acordes(p, tonica)
            // The whole row is the tap target; it queues every chord of the progression at once
            // through rasgarAcordes.
            Row(
                Modifier.fillMaxWidth()
                    .clickable { rasgarAcordes(model, acordes, afinacion, prefsState) }
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                Column(Modifier.weight(1f)) {
                    Text(p.nombre, color = Color.White, fontSize = 14.sp)
                    Text(acordes.joinToString(" – ") { it.nombre(prefs.notacion) },
                        color = neonVerde, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                }
                Text("▶", color = neonCian, fontSize = 16.sp)
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Tarjetas de los grados: romano, nombre, posición y función; al pulsar suena el acorde. */
@Composable
private fun FlowRowScope.armoniaGrados(
    grados: List<Armonia.Grado>,
    afinacion: Afinacion,
    vm: CuatroViewModel,
    prefs: State<Preferencias>,
) {
    // Unlike verAcordes, a degree without a playable position still gets a tile. It has no
    // diagram, and tapping it plays nothing.
    grados.forEach { grado ->
        val posicion = Posiciones.buscar(
            grado.acorde, afinacion, prefs.value.trastes - prefs.value.capo, 1).firstOrNull()
        Column(
            modifier = Modifier
                .width(104.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(superficieAlta)
                .clickable { posicion?.let { vm.tocar(it) } }
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                grado.romano,
                color = neonRosa,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                grado.acorde.nombre(prefs.value.notacion),
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
            // The diagram is drawn only when a position was found, with finger labels from
            // Rotulo.DEDOS.
            posicion?.let { VistaPosicion(it, grado.acorde, afinacion, prefs.value, Rotulo.DEDOS, Modifier.fillMaxWidth(), false) }
            Text(grado.funcion, color = muyTenue, fontSize = 11.sp)
        }
    }
}

/**
 * Rasguea una progresión: cada acorde con su rasgueo descendente,
 * encadenados con un desfase de 0,9 × la tasa de muestreo entre sí.
 */
private fun rasgarAcordes(
    vm: CuatroViewModel,
    acordes: List<Acorde>,
    afinacion: Afinacion,
    prefs: State<Preferencias>,
) {
    // Chord i starts at base + i × 0.9 × tasa. At tasa 44100 that gap is 39690 samples.
    val base = vm.motor.escritas
    // A chord with no position is skipped, but i still advances, so a silent gap stays in its
    // slot. If chord 1 is missing, chord 2 still starts at base + 79380 at tasa 44100.
    acordes.forEachIndexed { i, acorde ->
        val pos = Posiciones.buscar(acorde, afinacion, prefs.value.trastes - prefs.value.capo, 1)
            .firstOrNull() ?: return@forEachIndexed
        // Each chord is strummed as a downstroke over the pitches that pos.alturas gives for the
        // sounding tuning, using the la4 reference from preferences.
        vm.motor.rasgueo(
            pos.alturas(afinacion),
            Golpe.ABAJO,
            prefs.value.la4,
            base + i * (vm.motor.tasa * 0.9).toLong(),
        )
    }
}
