package com.lanromex.cuatro.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.Escalas
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Teoria
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonAmbar
import com.lanromex.cuatro.ui.theme.neonRosa
import com.lanromex.cuatro.ui.theme.tenue

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** El reloj de la teoría: círculo de quintas o círculo cromático de la escala. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CirculoVista(model: CuatroViewModel) {
    val prefs by model.prefs.collectAsState()
    val escala = prefs.escala
    var modo by remember { mutableStateOf(ModoCirculo.CROMATICO) }
    var raiz by remember { mutableIntStateOf(Nota.pc(prefs.raiz)) }
    var menor by remember { mutableStateOf(false) }
    var escuchando by remember { mutableStateOf(false) }
    val sonando = model.sonando.collectAsState().value
    val giroObjetivo by remember { mutableFloatStateOf(0f) }
    val giro by animateFloatAsState(giroObjetivo, label = "giro")
    val medidor = rememberTextMeasurer()

    // Si el micro quedó encendido, vuelve a escuchar al entrar en la vista.
    DisposableEffect(Unit) {
        if (escuchando) model.escuchar(true)
        // The lambda reads the state when the view is disposed, so the microphone is turned off
        // only if it is still on at that moment.
        onDispose { if (escuchando) model.escuchar(false) }
    }

    // En quintas la raíz es siempre la de la tonalidad mayor; en menor manda su relativa.
    val tonica = if (modo == ModoCirculo.QUINTAS && menor) Nota.pc(raiz + 9) else raiz
    // In quintas each − or + step moves one fifth (raiz 0 goes to 7); otherwise it moves one
    // semitone.
    val paso = if (modo == ModoCirculo.QUINTAS) 7 else 1
    val acordes: List<Pair<String, Acorde>> = Teoria.acordesDeEscala(tonica, escala.intervalos)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (circulo in ModoCirculo.entries) {
                Pastilla(circulo.name.lowercase(), modo == circulo) { modo = circulo }
            }
            if (modo == ModoCirculo.QUINTAS) {
                Pastilla(if (menor) "menor" else "mayor", menor) { menor = !menor }
            }
        }
        Canvas(Modifier.widthIn(max = 360.dp).fillMaxWidth().aspectRatio(1f)) {
            val c = Offset(size.width / 2, size.height / 2)
            // Radius is 96% of half the shorter side, leaving a margin at the edge; a 360 px
            // canvas gives r = 172.8.
            val r = min(size.width, size.height) / 2 * 0.96f
            if (modo == ModoCirculo.QUINTAS) {
                dibujarQuintas(medidor, c, r, giro, raiz, menor, sonando, prefs.notacion)
            } else {
                dibujarCromatico(medidor, c, r, giro, raiz, escala.intervalos, sonando, prefs.notacion)
            }
        }
        Tarjeta {
            if (modo == ModoCirculo.QUINTAS) {
                // The key signature comes from raiz, not tonica, because a relative minor shares
                // the signature of its major.
                val info = Teoria.armadura(raiz)
                // Notes are spelled with flats only when that signature has flats.
                val bem = info.bemoles > 0
                Text(Nota.nombre(tonica, prefs.notacion, bem) + if (menor) " menor" else " mayor",
                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                val alt = if (info.alteradas.isEmpty()) "" else " — " +
                    info.alteradas.joinToString(" ") { Nota.nombre(it, prefs.notacion, bem) }
                Text("Armadura: ${info.texto}$alt", color = tenue, fontSize = 14.sp)
                val rel = if (menor) Nota.nombre(raiz, prefs.notacion, bem) + " mayor"
                          else Nota.nombre(raiz + 9, prefs.notacion, bem) + " menor"
                Text("Relativa: $rel", color = muyTenue, fontSize = 13.sp)
                Text("Vecinas: una quinta arriba (dominante) a la derecha, una abajo " +
                    "(subdominante) a la izquierda. Lo iluminado son los seis acordes de la tonalidad.",
                    color = muyTenue, fontSize = 12.sp)
            } else {
                Text("${Nota.nombre(raiz, prefs.notacion)} ${escala.nombre.lowercase()}",
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Fórmula: " + Teoria.formula(escala.intervalos),
                    color = neonRosa, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                Text(Teoria.deletrear(raiz, escala.intervalos, prefs.notacion).joinToString("  "),
                    color = tenue, fontSize = 14.sp)
                Text("Toca una nota del reloj para llevar la escala ahí: la figura gira pero no " +
                    "cambia. Eso es transponer.", color = muyTenue, fontSize = 12.sp)
            }
            if (sonando != null) {
                Text("Suena: " + Nota.nombre(sonando, prefs.notacion),
                    color = neonAmbar, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Pastilla("−", false) { raiz = Nota.pc(raiz - paso) }
            Pastilla("+", false) { raiz = Nota.pc(raiz + paso) }
            Pastilla("Tocar", false) {
                // In quintas the played scale follows the major or minor toggle instead of the
                // scale in prefs.
                val esc = if (modo == ModoCirculo.QUINTAS) Escalas.TODAS[if (menor) 1 else 0] else escala
                // Empieza entre La3 (MIDI 57) y Sol#4 y cierra con la octava.
                val base = 57 + Nota.pc(tonica - 9)
                // Sorted so the notes always play upward; base + 12 adds the closing octave.
                model.tocarSecuencia(esc.intervalos.sorted().map { it + base } + (base + 12))
            }
        }
        Pastilla(if (escuchando) "Apagar micrófono" else "Escuchar el cuatro", escuchando) {
            escuchando = !escuchando
            model.escuchar(escuchando)
        }
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            acordes.forEach { (grado, acorde) ->
                Pastilla(grado + "  " + acorde.nombre(prefs.notacion), false) {
                    model.tocarAcorde(acorde)
                }
            }
        }
    }
}

/** Punto a distancia [r] de [c], medido en grados desde las doce en sentido horario. */
private fun polar(c: Offset, r: Float, gradosDesdeArriba: Float): Offset {
    // Canvas angle 0 points right and y grows downward, so shifting by 90° puts 0° at the top and
    // turns positive angles clockwise. 0° gives (c.x, c.y − r) and 90° gives (c.x + r, c.y).
    val a = (gradosDesdeArriba - 90f) * PI.toFloat() / 180f
    return Offset(c.x + cos(a) * r, c.y + r * sin(a))
}

/** Texto centrado en [centro]. */
private fun DrawScope.rotulo(
    m: TextMeasurer,
    s: String,
    centro: Offset,
    color: Color,
    tam: Float,
    negrita: Boolean = false,
) {
    val res = m.measure(
        s,
        TextStyle(
            color = color,
            fontSize = tam.sp,
            fontWeight = if (negrita) FontWeight.Bold else FontWeight.Normal,
        ),
    )
    // Subtracting half the measured size puts the centre of the text on [centro].
    drawText(res, topLeft = Offset(centro.x - res.size.width / 2f, centro.y - res.size.height / 2f))
}

/** Porción de corona de 30° entre los radios [r1] y [r2], centrada en [centroGrados]. */
private fun DrawScope.sector(c: Offset, r1: Float, r2: Float, centroGrados: Float, color: Color) {
    val path = Path()
    // Starting 15° early centres the 30° wedge, and −90 keeps polar's twelve-o'clock origin. For
    // centroGrados 0 the outer arc spans −105° to −75°.
    val inicio = centroGrados - 15f - 90f
    // Outer arc first, drawn forward and starting a new subpath; the inner arc runs backward
    // without moving, so the path joins outer end to inner start and close() seals the wedge.
    path.arcTo(Rect(c, r2), inicio, 30f, true)
    path.arcTo(Rect(c, r1), inicio + 30f, -30f, false)
    path.close()
    drawPath(path, color)
}
