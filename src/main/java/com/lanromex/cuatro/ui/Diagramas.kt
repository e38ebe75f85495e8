package com.lanromex.cuatro.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import com.lanromex.cuatro.music.Cejilla
import com.lanromex.cuatro.ui.theme.borde as Borde
import com.lanromex.cuatro.ui.theme.muyTenue as MuyTenue
import com.lanromex.cuatro.ui.theme.neonCian as NeonCian
import com.lanromex.cuatro.ui.theme.neonRosa as NeonRosa
import com.lanromex.cuatro.ui.theme.neonVerde as NeonVerde
import com.lanromex.cuatro.ui.theme.tenue as Tenue
import com.lanromex.cuatro.ui.theme.vacio as Vacio

/** Tónica (raíz del acorde/escala) en rosa neón; grados de la escala en cian. */
val ColorTonica = NeonRosa
val ColorEscala = NeonCian

/**
 * Diagrama de acorde dibujado solo con Canvas. Herraje neón verde.
 * @param primerTraste traste de la fila de arriba (null = automático).
 * @param etiqueta texto dentro del punto de cada cuerda pisada.
 * @param resaltada si la cuerda queda neón rosa.
 */
@Composable
fun DiagramaAcorde(
    trastes: List<Int>, // -1 = mutada, 0 = al aire, n = traste
    modifier: Modifier = Modifier,
    dedos: List<Int>? = null, // reservado, sin uso
    cejilla: Cejilla? = null,
    primerTraste: Int? = null,
    filas: Int = 5,
    zurdo: Boolean = false,
    etiqueta: (cuerda: Int) -> String? = { null },
    resaltada: (cuerda: Int) -> Boolean = { false },
    nombresCuerdas: List<String> = emptyList(), // pié: p. ej. "E A D G B e" para afinar
    // si no es null, las celdas son táctiles: (cuerda, traste). traste 0 =
    // al aire; en vista zurda llega ya mapeado a tu orientación de cuerdas.
    onToque: ((cuerda: Int, traste: Int) -> Unit)? = null,
) {
    val tm = rememberTextMeasurer()
    val n = trastes.size
    val maxT = trastes.maxOrNull() ?: 0
    // The diagram starts at fret 1 whenever the highest fret fits in the rows. [-1,3,2,0,1,0] with
    // 5 rows starts at 1; [5,7,7,6,5,5] starts at 5 and shows frets 5..9.
    val primero = primerTraste
        ?: if (maxT <= filas) 1 else trastes.filter { it > 0 }.minOrNull() ?: 1
    // la vista zurda invierte cuerdas (agudas a la izquierda); el dato sigue
    // grave→agudo
    val orden = remember(n, zurdo) { { i: Int -> if (zurdo) n - 1 - i else i } }
    val tap = if (onToque != null)
        // The gesture block captures primero and orden, so these keys restart it when they change.
        Modifier.pointerInput(trastes, primero, zurdo) {
            detectTapGestures { toque ->
                val g = Geometria(size.width.toFloat(), size.height.toFloat(), n, filas)
                // Adding dx/2 before truncating snaps the tap to the nearest string line. With x0
                // = 42 and dx = 50, a tap at x = 70 gives (70-42+25)/50 = 1.06, so column 1. The
                // coerceIn keeps taps in the margins on the first or last string.
                val col = orden(((toque.x - g.x0 + g.dx / 2) / g.dx).toInt().coerceIn(0, n - 1))
                // A tap above the first fret line (the open/mute zone) reports fret 0. Below it,
                // the row is offset by primero and clamped to the last visible row.
                val fila = if (toque.y < g.y0) 0
                else (primero + ((toque.y - g.y0) / g.dy).toInt()).coerceAtMost(primero + filas - 1)
                onToque(col, fila)
            }
        }
    else Modifier
    Canvas(modifier = modifier.aspectRatio(0.78f).then(tap)) {
        val g = Geometria(size.width, size.height, n, filas)
        // trastes (horizontales)
        for (r in 0..filas) {
            val y = g.y0 + r * g.dy
            // The thick white line marks the nut only when the diagram starts at fret 1.
            drawLine(
                color = if (r == 0 && primero == 1) Color.White else Borde,
                start = Offset(g.x0, y),
                end = Offset(g.x0 + (n - 1) * g.dx, y),
                strokeWidth = if (r == 0 && primero == 1) 7f else 2.5f,
            )
        }
        // cuerdas (verticales)
        for (c in 0 until n) {
            val x = g.x0 + c * g.dx
            drawLine(Tenue, Offset(x, g.y0), Offset(x, g.y0 + filas * g.dy), 2.2f)
        }
        // número del primer traste si no es la cejilla
        if (primero > 1) {
            // The starting fret number is shown in the left gutter, beside the first row.
            texto(tm, "$primero", Offset(g.x0 - g.dx * 0.55f, g.y0 + g.dy * 0.5f), MuyTenue, 13f, centrado = true)
        }
        // cejilla (barra)
        if (cejilla != null && cejilla.traste >= primero && cejilla.traste < primero + filas) {
            // desde/hasta are data indices. After orden they may swap in zurdo view, hence
            // min/max.
            val xi = g.x0 + minOf(orden(cejilla.desde), orden(cejilla.hasta)) * g.dx
            val xf = g.x0 + maxOf(orden(cejilla.desde), orden(cejilla.hasta)) * g.dx
            val y = g.y0 + (cejilla.traste - primero + 0.5f) * g.dy
            drawRoundRect(NeonVerde, Offset(xi - g.punto, y - g.punto),
                Size(xf - xi + 2 * g.punto, 2 * g.punto), CornerRadius(g.punto))
        }
        // cuerdas: cada una según traste/silenciada/al aire
        for (c in 0 until n) {
            val x = g.x0 + orden(c) * g.dx
            val t = trastes[c]
            when {
                t < 0 -> texto(tm, "✕", Offset(x, g.y0 - g.dy * 0.42f), MuyTenue, 15f, centrado = true)
                t == 0 -> drawCircle(
                    if (resaltada(c)) ColorTonica else Tenue, g.punto * 0.62f,
                    Offset(x, g.y0 - g.dy * 0.42f), style = Stroke(width = 3f))
                // A fret outside primero..primero+filas-1 matches no branch and draws nothing.
                t in primero until primero + filas -> {
                    val y = g.y0 + (t - primero + 0.5f) * g.dy
                    val vaSobreCejilla = cejilla != null && cejilla.traste == t
                        && c in cejilla.desde..cejilla.hasta
                    val color = if (resaltada(c)) ColorTonica else NeonVerde
                    // sobre una cejilla solo pintamos el herraje neón cuando
                    // resalta la cuerda; el resto queda limpio sobre la barra
                    // dibujada
                    if (!vaSobreCejilla || resaltada(c)) drawCircle(color, g.punto, Offset(x, y))
                    etiqueta(c)?.let { texto(tm, it, Offset(x, y), Vacio, if (it.length > 2) 10f else 13f, centrado = true, negrita = true) }
                }
            }
        }
        // pié del diapasón: una etiqueta por cuerda (nombres para afinar),
        // siguiendo el orden visual (en zurdo agudas a la izquierda)
        nombresCuerdas.forEachIndexed { c, nombre ->
            texto(tm, nombre, Offset(g.x0 + orden(c) * g.dx,
                g.y0 + filas * g.dy + g.dy * 0.42f), MuyTenue, 11f, centrado = true)
        }
    }
}

// ═══ Diapasón completo ════════════════════════════════════════════════════

/**
 * Diapasón grande con todas las cuerdas en horizontal, la última de
 * nombresCuerdas arriba; marcador doble en el 12º. Cada marca se pinta con
 * su propio color. Scroll horizontal.
 */
@Composable
fun Diapason(
    cuerdas: Int,
    trastes: Int,
    marcas: List<Marca>,
    nombresCuerdas: List<String>, // grave→agudo, p. ej. E A D G B e
    modifier: Modifier = Modifier,
    zurdo: Boolean = false,
    anchoTraste: Dp = 52.dp,
    // traste 0 = al aire, >=1 = traste tocado.
    onToque: ((cuerda: Int, traste: Int) -> Unit)? = null,
) {
    val tm = rememberTextMeasurer()
    val scroll = rememberScrollState()
    // If two marks share the same (cuerda, traste), the last one in the list is the one drawn.
    val indice = remember(marcas) { marcas.associateBy { it.cuerda to it.traste } }
    Box(modifier = modifier
        .fillMaxWidth()
        .horizontalScroll(scroll)
    ) {
        Canvas(
            modifier = Modifier
                .width((trastes + 1) * anchoTraste + 24.dp)
                .height(40.dp * cuerdas + 28.dp)
                .then(
                    if (onToque != null)
                        Modifier.pointerInput(cuerdas, trastes, zurdo) {
                            detectTapGestures { toque ->
                                val dx = anchoTraste.toPx()
                                val dy = 40.dp.toPx()
                                val x0 = 24.dp.toPx()
                                // Rows are bands starting at 6dp, with no dy/2 added. The drawing
                                // adds dy/2 so that string line c sits in the middle of band c.
                                val y0 = 6.dp.toPx()
                                // traste: antes de x0 = cejilla(0), luego hasta
                                // la 1ª raya = 1 (en zurdo reflejado)
                                val desdeIzq = if (toque.x - x0 < 0f) -1 else ((toque.x - x0) / dx).toInt()
                                val traste = (if (zurdo) trastes - desdeIzq else desdeIzq + 1)
                                    .coerceIn(0, trastes)
                                val cuerdaIzq = ((toque.y - y0) / dy).toInt()
                                // la fila de arriba es la última cuerda
                                val cuerda = (cuerdas - 1) - cuerdaIzq.coerceIn(0, cuerdas - 1)
                                onToque(cuerda, traste)
                            }
                        }
                    else Modifier
                )
        ) {
            val dx = anchoTraste.toPx()
            val dy = 40.dp.toPx()
            val x0 = 24.dp.toPx()
            val y0 = 6.dp.toPx() + dy / 2
            // incrustaciones: punto en el centro del diapasón y doble en el
            // 12; en zurda se reflejan con la rejilla
            for (m in listOf(3, 5, 7, 10, 12, 15, 17)) {
                if (m in 0..trastes) {
                    val xm = xNota(zurdo, trastes, x0, dx, m)
                    // cy is the vertical midpoint of the strings. The double dot at 12 sits dy/2
                    // above and below it.
                    val cy = y0 + (cuerdas - 1) * dy / 2f
                    if (m == 12) {
                        drawCircle(Borde, 6f, Offset(xm, cy - dy * 0.5f))
                        drawCircle(Borde, 6f, Offset(xm, cy + dy * 0.5f))
                    } else {
                        drawCircle(Borde, 6f, Offset(xm, cy))
                    }
                }
            }
            // rejilla de trastes lógicos
            for (t in 0..trastes) {
                val x = xTraste(zurdo, trastes, x0, dx, t)
                val c = if (t == 0) Color.White else Borde
                drawLine(c, Offset(x, y0), Offset(x, y0 + (cuerdas - 1) * dy),
                    if (t == 0) 6f else 2.5f)
                if (t > 0) texto(tm, "$t", Offset(xNota(zurdo, trastes, x0, dx, t),
                    y0 + (cuerdas - 1) * dy + dy * 0.45f), MuyTenue, 10f, centrado = true)
            }
            // cuerdas: la última arriba, la primera abajo
            for (c in 0 until cuerdas) {
                val y = y0 + c * dy
                drawLine(Tenue, Offset(xTraste(zurdo, trastes, x0, dx, 0), y),
                    Offset(xTraste(zurdo, trastes, x0, dx, trastes), y), 2f)
                val cb = cuerdas - 1 - c
                nombresCuerdas.getOrNull(cb)?.let {
                    // In zurdo the nut is at the right end, so names go 14px past it. Otherwise
                    // they go in the left gutter.
                    val px = if (zurdo) xTraste(zurdo, trastes, x0, dx, 0) + 14f else 4f
                    texto(tm, it, Offset(px, y - 18f), MuyTenue, 10f)
                }
                for (t in 0..trastes) {
                    val m = indice[cb to t] ?: continue
                    // al aire: la marca va junto a la cejilla, por fuera
                    val xm = if (t == 0)
                        // Open-string marks sit 0.28·dx outside the nut: left normally, right in
                        // zurdo where the nut is on the right.
                        xTraste(zurdo, trastes, x0, dx, 0) + if (zurdo) dx * 0.28f else -dx * 0.28f
                    else xNota(zurdo, trastes, x0, dx, t)
                    drawCircle(m.color, dy * 0.34f, Offset(xm, y))
                    texto(tm, m.texto, Offset(xm, y), Vacio,
                        if (m.texto.length > 2) 9f else 11f, centrado = true, negrita = true)
                }
            }
        }
    }
}

// ═══ Funcionales ══════════════════════════════════════════════════════════

private fun DrawScope.texto(tm: TextMeasurer, s: String, centro: Offset, color: Color,
    tamSp: Float, centrado: Boolean = false, negrita: Boolean = false) {
    val m = tm.measure(s, TextStyle(color, fontSize = tamSp.sp,
        fontWeight = if (negrita) FontWeight.Bold else FontWeight.Normal,
        fontFamily = FontFamily.Monospace))
    /**
     * With centrado the measured size is halved so that centro becomes the middle of the text.
     * Otherwise centro is the top-left.
     */
    val origen = if (centrado) Offset(centro.x - m.size.width / 2f, centro.y - m.size.height / 2f) else centro
    drawText(m, topLeft = origen)
}

// x de la raya i: x0 + i·dx. En vista zurda se refleja sobre la misma
// rejilla, no se estira.
private fun xTraste(zurdo: Boolean, numTrastes: Int, x0: Float, dx: Float, i: Int) =
    x0 + (if (zurdo) numTrastes - i else i) * dx

// centro del intervalo entre la raya t-1 y la t (la cejilla para t = 0)
private fun xNota(zurdo: Boolean, numTrastes: Int, x0: Float, dx: Float, t: Int) =
    if (t == 0) xTraste(zurdo, numTrastes, x0, dx, 0)
    else (xTraste(zurdo, numTrastes, x0, dx, t) + xTraste(zurdo, numTrastes, x0, dx, t - 1)) / 2f
