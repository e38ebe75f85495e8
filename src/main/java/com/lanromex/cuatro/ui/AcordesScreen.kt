/*
 * Lets the user pick a chord by root, type and optional bass, either with selectors or by typing
 * its name, then lists playable positions for the sounding tuning in a swipeable pager and a grid.
 * AcordesScreen keeps the selection in saveable state and rebuilds the position list whenever the
 * chord, tuning, fret count or capo changes. VistaPosicion draws one position with per-string
 * labels. Favorites are strings in prefs.favoritos: favClave builds them from a chord and its
 * frets, and Favoritos parses them back into diagrams. Every preference change goes through
 * vm.cambiar, and the new prefs come back through the collected state.
 */
package com.lanromex.cuatro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.data.Preferencias
import com.lanromex.cuatro.music.*
import com.lanromex.cuatro.ui.theme.*
import kotlinx.coroutines.launch

// ============================================================================
//   Vista de posición (contenido base)
// ============================================================================

@Composable
fun VistaPosicion(
    pos: Posicion,
    acorde: Acorde?,
    af: Afinacion,
    prefs: Preferencias,
    rotulo: Rotulo,
    modifier: Modifier = Modifier,
    mostrarAfinacion: Boolean = true,   // false en las miniaturas
) {
    // Heights are indexed by string. A null entry leaves that string with no label and no
    // highlight, whatever the rotulo is.
    val alturas = pos.alturas(af)
    // A string is highlighted only when a chord is given and Nota.pc of its height equals the
    // chord's root. String names are passed only when mostrarAfinacion is true; the thumbnails
    // pass an empty list.
    DiagramaAcorde(
        trastes   = pos.trastes,
        modifier  = modifier,
        dedos     = pos.dedos,
        cejilla   = pos.cejilla,
        zurdo     = prefs.zurdo,
        etiqueta  = { i ->
            alturas[i]?.let { h ->
                when (rotulo) {
                    // A finger number of zero gives no label, so open strings stay blank in DEDOS
                    // mode.
                    Rotulo.DEDOS  -> pos.dedos[i].takeIf { it > 0 }?.toString()
                    Rotulo.NOTAS  -> Nota.nombre(h, prefs.notacion)
                    // With a null acorde the degree label is null, so GRADOS shows nothing.
                    Rotulo.GRADOS -> acorde?.grado(h)
                }
            }
        },
        resaltada = { i -> acorde != null && alturas[i]?.let { Nota.pc(it) == acorde.raiz } == true },
        nombresCuerdas = if (mostrarAfinacion) af.cuerdas.map { Nota.nombre(it, prefs.notacion) }
        else emptyList(),
    )
}

// ============================================================================
//   MÓDULO: ACORDES
// ============================================================================

@Composable
fun AcordesScreen(vm: CuatroViewModel, onAjustes: () -> Unit) {
    // Collecting prefs as state makes any preference change, including favorites, recompose the
    // whole screen.
    val prefs by vm.prefs.collectAsState()

    // tonica holds a value from the same 0..11 range the root selector offers.
    var tonica by rememberSaveable { mutableIntStateOf(2) }
    var tipoId by rememberSaveable { mutableStateOf("M") }
    // A null bajo means no separate bass note, so the chord is not a slash chord.
    var bajo   by rememberSaveable { mutableStateOf<Int?>(null) }
    var rotulo by rememberSaveable { mutableStateOf(Rotulo.DEDOS) }

    // texto is only the dictation field. Every selector below clears it so the typed name never
    // contradicts the chosen chord.
    var texto       by rememberSaveable { mutableStateOf("") }
    var muestraFavs by rememberSaveable { mutableStateOf(false) }
    var mostrarBajo by rememberSaveable { mutableStateOf(false) }

    // This is rebuilt on every recomposition and used as a key below. The positions and the pager
    // reset therefore follow the chord's equality, not object identity.
    val acordeActual = Acorde(tonica, Tipos.de(tipoId), bajo)
    val afinacion = vm.afinacionSonando(prefs)
    val trastes = prefs.trastes
    val capo    = prefs.capo

    // The search only gets the frets above the capo. For example, 12 frets with a capo on 3 leaves
    // 9 to search.
    val posiciones = remember(acordeActual, afinacion, trastes, capo) {
        Posiciones.buscar(acordeActual, afinacion, trastes - capo)
    }
    // The page count is kept at least 1 so the pager state is valid even with no positions. The
    // pager itself is not shown in that case.
    val pagerState = rememberPagerState { posiciones.size.coerceAtLeast(1) }
    val scope = rememberCoroutineScope()

    // Al cambiar de acorde, vuelve a la primera posición.
    LaunchedEffect(acordeActual) {
        // This restarts whenever the chord changes, so a new chord always opens on its first
        // position rather than a stale page index.
        if (pagerState.pageCount > 0) pagerState.scrollToPage(0)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
    ) {
        Titulo("Acordes") {
            Pastilla("★", seleccionada = muestraFavs, color = neonAmbar) {
                muestraFavs = !muestraFavs
            }
            Spacer(Modifier.width(8.dp))
            BotonGlifo("⚙", onClick = onAjustes)
        }

        // In favorites mode the list replaces everything below the title. The return stops the
        // column from emitting the editor.
        if (muestraFavs) {
            // Loading a favorite copies its root, type and bass into the editor and leaves
            // favorites mode.
            Favoritos(vm, prefs) { a ->
                tonica = a.raiz; tipoId = a.tipo.id; bajo = a.bajo
                muestraFavs = false
            }
            return@Column
        }

        // --- Dictado por texto ---
        OutlinedTextField(
            value = texto,
            onValueChange = { texto = it
                Acorde.leer(it)?.let { a ->
                    tonica = a.raiz; tipoId = a.tipo.id; bajo = a.bajo
                    // Parsing runs on every keystroke. Only a successful parse changes the chord;
                    // an unreadable text keeps the previous selection. A parsed slash chord opens
                    // the bass panel.
                    mostrarBajo = a.bajo != null
                }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text("escribe un acorde: G7, Dm, Cmaj7…") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { }),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                cursorColor = neonVerde, focusedBorderColor = neonVerde,
                unfocusedBorderColor = borde,
            ),
        )
        // The text is parsed again here to decide on the error. The message appears only for
        // non-blank text that does not parse, so an empty field shows nothing.
        if (texto.isNotBlank() && Acorde.leer(texto) == null) {
            Text("No reconozco \"$texto\" como acorde",
                color = neonRosa, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        }

        Spacer(Modifier.height(12.dp))

        // --- Tónica ---
        Etiqueta("Tónica", modifier = Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(6.dp))
        // Picking a root clears the typed text but keeps the type and bass.
        Selector(
            opciones = (0..11).toList(),
            seleccionado = tonica,
            texto = { Nota.nombre(it, prefs.notacion) },
        ) { tonica = it; texto = "" }

        Spacer(Modifier.height(10.dp))

        // --- Tipo ---
        Etiqueta("Tipo", modifier = Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(6.dp))
        // An empty suffix is shown as "mayor" so the plain major type still has a visible chip.
        Selector(
            opciones = Tipos.PRINCIPALES,
            seleccionado = tipoId,
            texto = { Tipos.de(it).sufijo.ifEmpty { "mayor" } },
            color = neonCian,
        ) { tipoId = it; texto = "" }

        Spacer(Modifier.height(10.dp))

        // --- Bajo / inversión ---
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 16.dp)) {
            Pastilla("Bajo / inversión", seleccionada = mostrarBajo, color = neonRosa) {
                mostrarBajo = !mostrarBajo
                // Closing the bass panel also drops the bass, so a hidden bass never affects the
                // chord.
                if (!mostrarBajo) bajo = null
            }
        }
        if (mostrarBajo) {
            Spacer(Modifier.height(6.dp))
            // The options are "ninguno" first, then the chord tones in interval order, then each
            // value of 0..11 not already among those tones. Each value therefore appears once.
            val candidatos = buildList<Int?> {
                add(null)
                acordeActual.tipo.intervalos.forEach { add(Nota.pc(tonica + it)) }
                (0..11).filter { p -> acordeActual.tipo.intervalos.none { Nota.pc(tonica + it) == p } }
                    .forEach { add(it) }
            }
            // Choosing the root itself as bass stores null, so a root-position chord is never
            // labelled as a slash chord.
            Selector(
                opciones = candidatos,
                seleccionado = bajo,
                texto = { b -> if (b != null) "/" + Nota.nombre(b, prefs.notacion) else "ninguno" },
                color = neonRosa,
            ) { b -> bajo = if (b == tonica) null else b }
        }

        Spacer(Modifier.height(16.dp))

        // --- Tarjeta del acorde ---
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(acordeActual.nombre(prefs.notacion), color = Color.White,
                    fontSize = 38.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                Text(acordeActual.tipo.nombre,
                    modifier = Modifier.padding(bottom = 8.dp), color = tenue, fontSize = 15.sp)
            }
            // Each chord tone is shown as its name plus its degree, separated by three spaces. The
            // bass is appended only when one is set.
            Text(
                acordeActual.tipo.intervalos.joinToString("   ") { g ->
                    "${Nota.nombre(tonica + g, prefs.notacion)} (${acordeActual.grado(tonica + g)})"
                } + (bajo?.let { "   bajo: ${Nota.nombre(it, prefs.notacion)}" } ?: ""),
                color = muyTenue, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
            )
            // Positions were searched relative to the capo, so this line warns that diagram frets
            // count from it.
            if (prefs.capo > 0) {
                Text("Capo en el traste ${prefs.capo}: las formas cuentan desde el capo.",
                    color = neonAmbar, fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(8.dp))
        Selector(
            opciones = Rotulo.entries.toList(),
            seleccionado = rotulo,
            texto = { it.texto },
            color = neonCian,
        ) { rotulo = it }

        // --- El carrusel de posiciones ---
        if (posiciones.isEmpty()) {
            // With no positions, the pager, the action row and the grid are all skipped. That is
            // why pagerState.currentPage is never used against an empty list.
            Text("No hay forma cómoda de este acorde en esta afinación.",
                color = tenue, modifier = Modifier.padding(16.dp))
            return@Column
        }

        // Each page shows one position with the chosen label mode and the tuning names.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth(),
        ) { pagina ->
            val p = posiciones[pagina]
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 56.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                VistaPosicion(
                    pos = p, acorde = acordeActual, af = afinacion,
                    prefs = prefs, rotulo = rotulo,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // The fallback to the first position covers a currentPage beyond the list, for example
        // right after the list shrinks for a new chord and before the reset to page 0 runs.
        val posActual = posiciones.getOrNull(pagerState.currentPage) ?: posiciones.first()

        // --- Franja de acciones sobre la posición visible ---
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Posición ${pagerState.currentPage + 1} de ${posiciones.size}",
                    color = tenue, fontSize = 13.sp)
                Text(posActual.cifra(), color = Color.White, fontSize = 18.sp,
                    fontFamily = FontFamily.Monospace)
            }
            // The key matches the visible chord and frets. Starring toggles membership of exactly
            // this string in the favorites set.
            val clave = favClave(acordeActual, posActual)
            val esFav = clave in prefs.favoritos
            BotonGlifo(
                glifo = if (esFav) "★" else "☆",
                color = neonAmbar,
            ) {
                // The favorite is added or removed on a copy of the preferences. The star then
                // flips on the next recomposition.
                vm.cambiar { p ->
                    p.copy(favoritos = if (esFav) p.favoritos - clave else p.favoritos + clave)
                }
            }
            Spacer(Modifier.width(8.dp))
            // The note button plays the position as an arpeggio, while "Rasguear" calls tocar
            // without that flag.
            BotonGlifo("♪", color = neonCian) { vm.tocar(posActual, arpegiado = true) }
            Spacer(Modifier.width(8.dp))
            Boton("▶ Rasguear", relleno = true) { vm.tocar(posActual) }
        }

        Spacer(Modifier.height(16.dp))

        // --- Todas las posiciones (vista cuadrícula) ---
        Etiqueta("Todas las posiciones", modifier = Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(8.dp))
        FlowRow(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The tile for the current pager page is tinted and outlined in green. Tiles always
            // use finger labels and hide the tuning names.
            posiciones.forEachIndexed { i, p ->
                Column(
                    Modifier
                        .width(96.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            if (i == pagerState.currentPage) neonVerde.copy(alpha = 0.12f)
                            else superficieAlta
                        )
                        .border(
                            1.dp,
                            if (i == pagerState.currentPage) neonVerde else borde,
                            RoundedCornerShape(12.dp),
                        )
                        .clickable {
                            // The pager scroll is a suspend call, so it runs in the screen's
                            // coroutine scope. The position starts playing right away, without
                            // waiting for the animation.
                            scope.launch { pagerState.animateScrollToPage(i) }
                            vm.tocar(p)
                        }
                        .padding(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    VistaPosicion(
                        pos = p, acorde = acordeActual, af = afinacion,
                        prefs = prefs, rotulo = Rotulo.DEDOS,
                        modifier = Modifier.fillMaxWidth(),
                        mostrarAfinacion = false,
                    )
                    Text(p.cifra(), color = tenue, fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace)
                }
            }
        }

        Spacer(Modifier.height(24.dp))
    }
}

// ============================================================================
//   FAVORITOS
// ============================================================================

/** Clave estable para una posición: acorde + sus trastes. */
fun favClave(a: Acorde, p: Posicion): String =
    "${a.nombre(Notacion.AMERICANA)}|${p.trastes.joinToString(",")}"

/**
 * Rebuilds each stored favorite into a playable card. A key is split at '|' into a name, read back
 * with Acorde.leer, and comma-separated frets. The name was written in AMERICANA notation, so
 * reading it back relies on Acorde.leer accepting that form. Keys that fail to parse, or whose
 * fret count differs from the current tuning's string count, are skipped silently.
 */
@Composable
private fun Favoritos(
    vm: CuatroViewModel,
    prefs: Preferencias,
    onCargar: (Acorde) -> Unit,
) {
    // The tuning is needed both to check the fret count and to draw the diagrams.
    val afinacion = vm.afinacionSonando(prefs)
    if (prefs.favoritos.isEmpty()) {
        Text("Marca con ☆ las posiciones que quieras tener a mano.",
            color = tenue, modifier = Modifier.padding(16.dp))
        return
    }
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Sorting gives the cards a stable order, since the stored collection's own order is not
        // relied on.
        prefs.favoritos.sorted().forEach { clave ->
            val (nombre, trastesStr) = clave.split('|').let {
                // A key without '|' gets an empty fret string. That yields no frets and is dropped
                // by the string-count check below unless the tuning has zero strings.
                it[0] to (it.getOrElse(1) { "" })
            }
            val acorde = Acorde.leer(nombre) ?: return@forEach
            // Tokens that are not integers are dropped rather than failing, so a damaged key ends
            // up rejected by the count check.
            val trastes = trastesStr.split(',').mapNotNull { t -> t.toIntOrNull() }
            if (trastes.size != afinacion.numCuerdas) return@forEach
            // Fingering is recomputed from the frets instead of being stored. If digitar returns
            // null, every finger is zero and there is no barre.
            val (dedos, cejilla) = Posiciones.digitar(trastes) ?: (List(trastes.size) { 0 } to null)
            val posicion = Posicion(trastes, dedos, cejilla, 0)
            Column(
                Modifier
                    .width(104.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(superficieAlta)
                    .clickable { vm.tocar(posicion) }
                    .padding(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(acorde.nombre(prefs.notacion), color = Color.White, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold)
                VistaPosicion(posicion, acorde, afinacion, prefs,
                    rotulo = Rotulo.DEDOS, modifier = Modifier.fillMaxWidth(),
                    mostrarAfinacion = false)
                // "abrir" hands only the chord to onCargar. The stored frets are not used there,
                // so the editor shows the chord's positions from the first one.
                Text("abrir", color = neonCian, fontSize = 12.sp,
                    modifier = Modifier.clickable { onCargar(acorde) })
            }
        }
    }
}
