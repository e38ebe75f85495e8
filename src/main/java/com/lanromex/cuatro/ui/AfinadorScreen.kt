/*
 * Renders the tuner tab. It collects preferences and pitch readings from the view model, turns the
 * measured frequency into a fractional semitone, and measures it in cents against the target
 * picked in the selector: auto, chromatic or one fixed string. That cents value drives the needle
 * gauge, the text readout, the strobe bar and the reference-string buttons, all coloured by
 * colorCents. A string held within 3 cents is added to a set of tuned strings for the current
 * tuning. The bottom card changes the reference pitch through vm.cambiar, and the new value comes
 * back in prefs.
 */
package com.lanromex.cuatro.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.withFrameNanos
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.ui.theme.borde
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonAmbar
import com.lanromex.cuatro.ui.theme.neonCian
import com.lanromex.cuatro.ui.theme.neonRojo
import com.lanromex.cuatro.ui.theme.neonVerde
import com.lanromex.cuatro.ui.theme.superficieAlta
import com.lanromex.cuatro.ui.theme.tenue
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

@Composable
fun AfinadorScreen(vm: CuatroViewModel, onPedirMic: () -> Unit, onAjustes: () -> Unit) {
    val prefs by vm.prefs.collectAsState()
    val lectura by vm.lectura.collectAsState()
    var objetivo by remember { mutableStateOf<Objetivo>(Objetivo.Auto) }
    val afinacion = prefs.afinacion

    // El micrófono vive mientras la pestaña está visible.
    DisposableEffect(vm.permisoMic) { vm.escuchar(true); EscuchaDispose(vm) }

    // Punto exacto del semitono medido (decimal) para mostrarlo con cents.
    val midiDecimal = lectura.hz?.let { Nota.midiDe(it, prefs.la4) }
    // Hacia qué punto entero se mide ese semitono.
    val objetivoMidi: Int? = midiDecimal?.let { m ->
        when (val o = objetivo) {
            // Chromatic measures against the nearest semitone, so the result never goes beyond ±50
            // cents.
            Objetivo.Cromatico -> m.roundToInt()
            // Auto picks the string closest to the reading and accepts it only within 2.5
            // semitones; otherwise it falls back to chromatic. With strings at 62 and 67, a
            // reading of 62.3 targets 62 (+30 cents), while 64.6 is 2.6 from 62 and 2.4 from 67,
            // so it targets 67 (−240 cents).
            Objetivo.Auto -> afinacion.cuerdas.minBy { abs(it - m) }
                .takeIf { abs(it - m) < 2.5 } ?: m.roundToInt()
            is Objetivo.Cuerda -> afinacion.cuerdas[o.indice]
        }
    }
    // A fixed-string target can be several semitones away, so this value is not limited to ±50;
    // the gauge and strobe clamp it themselves.
    val centesimas = if (midiDecimal != null && objetivoMidi != null) (midiDecimal - objetivoMidi) * 100 else null
    // Índice de la cuerda que se está templando (si hay).
    val cuerdaActiva = objetivoMidi?.let { m ->
        when (val o = objetivo) {
            is Objetivo.Cuerda -> o.indice
            // indexOf gives the first string with that pitch. In Auto, a chromatic fallback target
            // matches no string, gives −1 and so no active string.
            Objetivo.Auto -> afinacion.cuerdas.indexOf(m).takeIf { it >= 0 }
            else -> null
        }
    }

    // Cuerdas ya afinadas en esta sesión (se marcan con ✓).
    val afinadas = remember(afinacion) { mutableStateOf(setOf<Int>()) }
    // Momento desde el que la cuerda activa está dentro del umbral (0 = fuera).
    var dentroDesde by remember { mutableLongStateOf(0L) }
    // Re-runs only when the cents value or the active string changes. The first in-range run
    // stores the entry time. A later run more than 600 ms after that marks the string, so a string
    // is marked only if new readings keep arriving while it stays within 3 cents.
    LaunchedEffect(centesimas, cuerdaActiva) {
        val c = centesimas
        if (c != null && cuerdaActiva != null && abs(c) < 3.0) {
            if (dentroDesde == 0L) dentroDesde = System.currentTimeMillis()
            else if (System.currentTimeMillis() - dentroDesde > 600) {
                // Adding to a Set is idempotent, so marking an already tuned string again changes
                // nothing.
                afinadas.value = afinadas.value + cuerdaActiva
            }
        } else dentroDesde = 0L
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Titulo("Afinar") { BotonGlifo("⚙", onClick = onAjustes) }

        // --- Selector de objetivo ---
        val objetivos = buildList {
            // Auto and Cromático always come first, then one option per string index, so
            // Objetivo.Cuerda(i) indexes afinacion.cuerdas directly.
            add(Objetivo.Auto); add(Objetivo.Cromatico)
            for (i in afinacion.cuerdas.indices) add(Objetivo.Cuerda(i))
        }
        Selector(
            opciones = objetivos,
            seleccionado = objetivo,
            texto = { o -> when (o) {
                Objetivo.Auto -> "Auto"
                Objetivo.Cromatico -> "Cromático"
                is Objetivo.Cuerda -> "${afinacion.numeroCuerda(o.indice)}.ª ${Nota.nombre(afinacion.cuerdas[o.indice], prefs.notacion)}"
            } },
        ) { objetivo = it }

        Spacer(Modifier.height(8.dp))
        // The prompt only asks for permission through onPedirMic. The gauge and readout below
        // still draw, without data, until readings arrive.
        if (!vm.permisoMic) {
            Tarjeta(Modifier.padding(16.dp)) {
                Text("El afinador necesita escuchar el micrófono.", color = Color.White, fontSize = 15.sp)
                Spacer(Modifier.height(4.dp))
                Text("No se graba ni se envía nada: se analiza en el teléfono y se descarta.", color = tenue, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                Boton("Permitir micrófono", relleno = true, onClick = onPedirMic)
            }
        }

        // --- Medidor de aguja ---
        Medidor(
            cents = centesimas?.toFloat(),
            modifier = Modifier.fillMaxWidth().height(210.dp).padding(horizontal = 24.dp),
        )

        // --- Lectura numérica ---
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The name and octave come from the nearest semitone to the reading, not from the
            // target. With a string target of 62 and a reading of 63.4, the name is that of 63
            // while the cents read +140.
            val nombre = midiDecimal?.let { Nota.nombre(it.roundToInt(), prefs.notacion) } ?: "—"
            val oct = midiDecimal?.let { Nota.octava(it.roundToInt()).toString() } ?: ""
            Row(verticalAlignment = Alignment.Bottom) {
                Text(nombre, color = colorCents(centesimas), fontSize = 72.sp, fontWeight = FontWeight.Bold)
                Text(oct, color = muyTenue, fontSize = 26.sp, modifier = Modifier.padding(start = 2.dp, bottom = 14.dp))
            }
            val hz = lectura.hz
            Text(
                when {
                    // The sign is always printed, so +4.0¢ and −4.0¢ differ at a glance.
                    hz != null -> "%.2f Hz   %+.1f¢".format(hz, centesimas ?: 0.0)
                    vm.escuchando -> "toca una cuerda…"
                    else -> "micrófono apagado"
                },
                color = tenue, fontSize = 16.sp, fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                when {
                    // A single space rather than an empty string keeps the line's height, so the
                    // layout does not jump when the signal comes and goes.
                    centesimas == null -> " "
                    abs(centesimas) < 3.0 -> "¡Afinada!"
                    // Negative cents mean the reading is below the target, so the peg must raise
                    // the pitch.
                    centesimas < 0 -> "Muy baja: aprieta la clavija ▲"
                    else -> "Muy alta: afloja la clavija ▼"
                },
                color = colorCents(centesimas), fontSize = 15.sp,
            )
            // Frecuencia objetivo de lo que se está midiendo.
            objetivoMidi?.let { m ->
                if (objetivo != Objetivo.Cromatico) {
                    // The string label appears only when an active string exists. An Auto target
                    // that fell back to chromatic shows just the note and its frequency.
                    val cuerda = cuerdaActiva?.let { "${afinacion.numeroCuerda(it)}.ª cuerda · " } ?: ""
                    val nombreObj = Nota.nombreMidi(m, prefs.notacion)
                    // The target frequency follows the current La4 calibration, so it moves with
                    // the steps in the card below.
                    val hzObj = " · %.2f Hz".format(Nota.frecuencia(m, prefs.la4))
                    Text("$cuerda$nombreObj$hzObj", color = muyTenue, fontSize = 13.sp)
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Estrobo(centesimas?.toFloat(), Modifier.fillMaxWidth().height(28.dp).padding(horizontal = 24.dp))

        Spacer(Modifier.height(20.dp))
        Etiqueta("Referencia · toca una cuerda para oírla", Modifier.padding(horizontal = 16.dp))
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Left-handed mode only reverses the display order. Each button still uses its real
            // index i for referencia, the active check and the tick mark.
            val orden = if (prefs.zurdo) afinacion.cuerdas.indices.reversed() else afinacion.cuerdas.indices.toList()
            for (i in orden) {
                val activa = cuerdaActiva == i
                val ok = i in afinadas.value
                // An active string takes its colour from the current cents. An inactive string
                // that is already tuned gets a faint green border, and any other string gets the
                // plain border.
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                        .background(if (activa) colorCents(centesimas).copy(alpha = 0.18f) else superficieAlta)
                        .border(1.5.dp, if (activa) colorCents(centesimas) else if (ok) neonVerde.copy(alpha = 0.5f) else borde, RoundedCornerShape(14.dp))
                        .clickable { vm.referencia(i) }
                        .padding(vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("${afinacion.numeroCuerda(i)}.ª", color = muyTenue, fontSize = 11.sp)
                    Text(Nota.nombre(afinacion.cuerdas[i], prefs.notacion), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(
                        if (ok) "✓" else Nota.octava(afinacion.cuerdas[i]).toString(),
                        color = if (ok) neonVerde else muyTenue, fontSize = 12.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        // --- Calibración rápida ---
        Tarjeta(Modifier.padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Etiqueta("Afinación")
                    Text(afinacion.nombre, color = Color.White, fontSize = 15.sp)
                }
                Boton("Cambiar", onClick = onAjustes)
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Etiqueta("Calibración")
                    Text("La4 = ${"%.1f".format(prefs.la4)} Hz", color = Color.White, fontSize = 15.sp)
                }
                Pasos(
                    valor = "",
                    onMenos = { vm.cambiar { it.copy(la4 = (it.la4 - 1).coerceAtLeast(400.0)) } },
                    onMas = { vm.cambiar { it.copy(la4 = (it.la4 + 1).coerceAtMost(480.0)) } },
                )
            }
            // An exact comparison works here, because the steps add whole hertz starting from 440,
            // so going back to 440 matches exactly.
            if (prefs.la4 != 440.0) {
                Text(
                    "Restablecer a 440", color = neonCian, fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp).clickable { vm.cambiar { it.copy(la4 = 440.0) } },
                )
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Color semántico para el error en cents. */
private fun colorCents(c: Double?): Color = when {
    // These thresholds match the 3-cent "¡Afinada!" test and the tuned-string marking, so green
    // always means the same thing in every widget.
    c == null -> muyTenue
    abs(c) < 3.0 -> neonVerde
    abs(c) < 12.0 -> neonAmbar
    else -> neonRojo
}

/** Medidor de aguja en arco. `cents` en [-50, 50]; null = sin señal. */
@Composable
private fun Medidor(cents: Float?, modifier: Modifier) {
    // With no signal the target is 0, so the needle slides back to the centre over 90 ms even
    // though it is not drawn.
    val aguja by animateFloatAsState(
        targetValue = (cents ?: 0f).coerceIn(-50f, 50f),
        animationSpec = tween(90),
        label = "aguja",
    )
    val color = colorCents(cents?.toDouble())
    Canvas(modifier) {
        val cx = size.width / 2f
        // The pivot sits near the bottom edge, and the radius is capped by both half the width and
        // the full height so the upper arc fits the canvas.
        val cy = size.height * 0.95f
        val radio = min(size.width / 2f, size.height) * 0.92f
        // In Compose 270° points straight up and angles grow clockwise, so the arc spans 200° to
        // 340°.
        val sweep = 140f // arco de 140°, por encima del horizonte
        val caja = Size(radio * 2, radio * 2)
        val esq = Offset(cx - radio, cy - radio)

        // Fondo del arco.
        drawArc(
            color = borde, startAngle = 270f - sweep / 2f, sweepAngle = sweep, useCenter = false,
            topLeft = esq, size = caja, style = Stroke(width = 10f, cap = StrokeCap.Round),
        )
        // Banda verde ±3 cents (~8.4° de 140° para ±50¢).
        val banda = 3f / 50f * sweep
        // The band is 8.4° wide, centred on 270°, so it covers ±4.2°. That equals ±3 cents on the
        // needle's scale of 70° for 50 cents.
        drawArc(
            color = neonVerde.copy(alpha = 0.6f), startAngle = 270f - banda / 2f, sweepAngle = banda,
            useCenter = false, topLeft = esq, size = caja, style = Stroke(width = 10f),
        )
        // Marcas cada 10 cents; la central más larga.
        for (i in -5..5) {
            // i/10 × 140° gives 14° per tick, and one tick is 10 cents. The end ticks at i = ±5
            // land on 200° and 340°, the ends of the arc.
            val ang = Math.toRadians((270f + i / 10f * sweep).toDouble())
            val rExt = radio - 8f
            val rInt = radio - (if (i == 0) 34f else 22f)
            val p1 = Offset(cx + cos(ang).toFloat() * rExt, cy + sin(ang).toFloat() * rExt)
            val p2 = Offset(cx + cos(ang).toFloat() * rInt, cy + sin(ang).toFloat() * rInt)
            drawLine(if (i == 0) Color.White else muyTenue, p1, p2, strokeWidth = if (i == 0) 4f else 2f)
        }
        // Aguja.
        if (cents != null) {
            // The needle uses half the sweep, 70°, for 50 cents. For example, +25 cents gives 270
            // + 35 = 305°, to the right of centre.
            val ang = Math.toRadians((270f + aguja / 50f * sweep / 2f).toDouble())
            val rA = radio - 14f
            drawLine(
                color, Offset(cx, cy),
                Offset(cx + cos(ang).toFloat() * rA, cy + sin(ang).toFloat() * rA),
                strokeWidth = 6f, cap = StrokeCap.Round,
            )
            // The hub takes the same colour as the needle. Without a signal a smaller muted hub is
            // drawn instead.
            drawCircle(color, radius = 12f, center = Offset(cx, cy))
        } else {
            drawCircle(muyTenue, radius = 10f, center = Offset(cx, cy))
        }
    }
}

/** Estrobo de rayas: avanza en proporción a la diferencia en cents. */
@Composable
private fun Estrobo(cents: Float?, modifier: Modifier) {
    var fase by remember { mutableFloatStateOf(0f) }
    // rememberUpdatedState lets the endless frame loop read the latest cents without restarting
    // the effect and losing the phase.
    val c = rememberUpdatedState(cents)
    LaunchedEffect(Unit) {
        // The first frame only records its time, because no earlier frame exists to measure dt
        // from.
        var ultimo = 0L
        while (true) {
            withFrameNanos { t ->
                if (ultimo != 0L) {
                    // Frame times are in nanoseconds, so dt is in seconds and the speed does not
                    // depend on the frame rate.
                    val dt = (t - ultimo) / 1_000_000_000f
                    // With no signal the phase stays frozen but the loop keeps running, so
                    // movement resumes at once.
                    c.value?.let { cc ->
                        // La fase avanza 2.2 por segundo y cent de diferencia. It wraps at 990,
                        // 990 × 6 = 5940 px or 135 stripes of 44 px, so the stripes do not jump.
                        fase = (fase + cc.coerceIn(-50f, 50f) * dt * 2.2f) % 990f
                    }
                }
                ultimo = t
            }
        }
    }
    val color = colorCents(cents?.toDouble())
    Box(modifier.clip(RoundedCornerShape(8.dp)).background(superficieAlta)) {
        Canvas(Modifier.fillMaxSize()) {
            if (cents == null) return@Canvas
            val paso = 44f
            // One unit of phase is 6 px, so the stripes move 13.2 px per second for each cent. At
            // +10 cents that is 132 px/s, or 3 stripes per second, and at 0 cents they stand
            // still.
            val desfase = fase * 6f
            // Kotlin's % keeps the dividend's sign, so for negative cents the start lies between
            // −88 and −44 px. The loop still covers the width from the left edge.
            var x = -paso + (desfase % paso)
            while (x < size.width) {
                // Each stripe is half a step wide, so stripes and gaps are equal. Positive cents
                // move them right and negative cents move them left.
                drawRect(
                    color = color.copy(alpha = 0.75f),
                    topLeft = Offset(x, 0f), size = Size(paso / 2f, size.height),
                )
                x += paso
            }
        }
    }
}
