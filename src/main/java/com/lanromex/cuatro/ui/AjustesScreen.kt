/*
 * Renders the settings screen for note naming, tuning, capo, fret count, handedness and tuner
 * reference, all from the `prefs` state held by `CuatroViewModel`. Each control sends a transform
 * to `model.cambiar` that returns a `copy` of the current preferences with one field changed. The
 * updated `prefs` flow then recomposes this screen, so no setting is stored locally here.
 * `Seccion` gives every block the same padded column with a title above its content.
 */
package com.lanromex.cuatro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.music.Afinacion
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Notacion
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonCian
import com.lanromex.cuatro.ui.theme.tenue

@Composable
fun AjustesScreen(model: CuatroViewModel, onVolver: () -> Unit) {
    // `collectAsState` turns the view model's flow into Compose state, so each `cambiar` that
    // emits new preferences redraws the whole screen.
    val prefs by model.prefs.collectAsState()

    // The content is taller than most screens, so the column scrolls, and `rememberScrollState`
    // keeps the position across recompositions.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Going back is left to the caller through `onVolver`; this screen only reports the
            // tap.
            BotonGlifo("←", onClick = onVolver)
            Text("Ajustes", color = Color.White, fontSize = 22.sp, modifier = Modifier.padding(start = 10.dp))
        }

        Seccion("Nombres de las notas") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Pastilla("Do Re Mi", prefs.notacion == Notacion.LATINA) {
                    model.cambiar { p -> p.copy(notacion = Notacion.LATINA) }
                }
                Pastilla("C D E", prefs.notacion == Notacion.AMERICANA) {
                    model.cambiar { p -> p.copy(notacion = Notacion.AMERICANA) }
                }
            }
        }

        Seccion("Afinación") {
            // A preset is highlighted only when both its `id` and its `cuerdas` equal the current
            // tuning's, so changing one string by hand can leave no preset marked.
            Afinacion.PRESETS.forEach { af ->
                val sel = prefs.afinacion.id == af.id && prefs.afinacion.cuerdas == af.cuerdas
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                    Pastilla(af.nombre, sel) {
                        // Choosing a preset replaces the whole tuning, including any earlier
                        // per-string changes.
                        model.cambiar { p -> p.copy(afinacion = af) }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text("Personalizar cuerda por cuerda (sube o baja de a medio tono):", color = tenue, fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            // One row is drawn per string in the current tuning, so the row count follows
            // `cuerdas.size`.
            prefs.afinacion.cuerdas.forEachIndexed { idx, midi ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "${prefs.afinacion.numeroCuerda(idx)}.ª cuerda",
                        modifier = Modifier.weight(1f),
                        color = Color.White, fontSize = 14.sp
                    )
                    val nombre = Nota.nombreMidi(midi, prefs.notacion)
                    // Each step moves one semitone, with the MIDI value held within 28 to 84. For
                    // example, a string at 28 stays at 28 after minus. The new value is computed
                    // from `midi` as captured when this row was composed.
                    Pasos(nombre, onMenos = {
                        model.cambiar { p -> p.copy(afinacion = p.afinacion.conCuerda(idx, (midi - 1).coerceAtLeast(28))) }
                    }, onMas = {
                        model.cambiar { p -> p.copy(afinacion = p.afinacion.conCuerda(idx, (midi + 1).coerceAtMost(84))) }
                    })
                }
            }
        }

        Seccion("Capo") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A capo of 0 is shown as "Sin capo", and any other value as its fret number.
                val txt = if (prefs.capo == 0) "Sin capo" else "En el traste ${prefs.capo}"
                Text(txt, modifier = Modifier.weight(1f), color = Color.White)
                // The capo is clamped to 0 to 9, so pressing minus at 0 leaves it at 0.
                Pasos(prefs.capo.toString(), onMenos = {
                    model.cambiar { p -> p.copy(capo = (p.capo - 1).coerceAtLeast(0)) }
                }, onMas = {
                    model.cambiar { p -> p.copy(capo = (p.capo + 1).coerceAtMost(9)) }
                })
            }
        }

        Seccion("Diapasón") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Trastes del instrumento", modifier = Modifier.weight(1f), color = Color.White)
                // The fret count is kept between 10 and 20.
                Pasos(prefs.trastes.toString(), onMenos = {
                    model.cambiar { p -> p.copy(trastes = (p.trastes - 1).coerceAtLeast(10)) }
                }, onMas = {
                    model.cambiar { p -> p.copy(trastes = (p.trastes + 1).coerceAtMost(20)) }
                })
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Pastilla("Diestro", !prefs.zurdo) { model.cambiar { it.copy(zurdo = false) } }
                Pastilla("Zurdo", prefs.zurdo) { model.cambiar { it.copy(zurdo = true) } }
            }
        }

        Seccion("Afinador") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // `format` uses the default locale, so the decimal separator can be a comma, as in
                // 440,5.
                Text("La4 = ${"%.1f".format(prefs.la4)} Hz", modifier = Modifier.weight(1f), color = Color.White)
                // The stepper gets an empty label because the frequency is already shown in the
                // text beside it. It moves in 0.5 Hz steps within 400 to 480 Hz.
                Pasos("", onMenos = {
                    model.cambiar { p -> p.copy(la4 = (p.la4 - 0.5).coerceAtLeast(400.0)) }
                }, onMas = {
                    model.cambiar { p -> p.copy(la4 = (p.la4 + 0.5).coerceAtMost(480.0)) }
                })
            }
            Spacer(Modifier.height(8.dp))
            Text("Nota de referencia", color = tenue, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These two pills write one boolean, so exactly one of them appears selected at a
                // time.
                Pastilla("Cuerda pulsada", !prefs.referenciaPura, color = neonCian) {
                    model.cambiar { it.copy(referenciaPura = false) }
                }
                Pastilla("Tono puro", prefs.referenciaPura, color = neonCian) {
                    model.cambiar { it.copy(referenciaPura = true) }
                }
            }
        }

        Text(
            "cuatro · afinador, acordes y método para el cuatro venezolano. " +
                "Todo funciona sin internet; el micrófono solo se usa en la pestaña Afinar " +
                "y no se graba nada.",
            color = muyTenue,
            fontSize = 12.sp,
            modifier = Modifier.padding(16.dp)
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Wraps a titled block: the `Etiqueta` header, an 8 dp gap, then `contenido` composed inside the
 * same column, so its children stack vertically with shared padding.
 */
@Composable
private fun Seccion(titulo: String, contenido: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Etiqueta(titulo)
        Spacer(Modifier.height(8.dp))
        contenido()
    }
}
