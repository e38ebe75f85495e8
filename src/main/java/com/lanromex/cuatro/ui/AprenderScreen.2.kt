package com.lanromex.cuatro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.data.Leccion
import com.lanromex.cuatro.music.Afinacion
import com.lanromex.cuatro.music.Ritmo

// ── Lección ───────────────────────────────────────────────────────────────────

@Composable
private fun VerLeccion(
    model: CuatroViewModel,
    leccion: Leccion,
    onAtras: () -> Unit,
    onSiguiente: (() -> Unit)?,
    onPracticar: (String) -> Unit,
) {
    val prefs = model.prefs.collectAsState()
    // Read from the collected prefs, so a change to the preferences recomposes the screen and
    // every chord plays in the new tuning.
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
        // The chord label, its spacers and the chord row appear only when the lesson lists at
        // least one chord.
        if (leccion.acordes.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Etiqueta("Acordes de la lección · toca para oír", Modifier.padding(horizontal = 16.dp))
            Spacer(Modifier.height(8.dp))
            FlowRow(Modifier.padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                leccion.acordes.forEach { id ->
                    val a = Acordes.porId(id) ?: return@forEach
                    CeldaAcordeMini("mini", a, sonando,
                        onTap = { model.tocarAcorde(a) }, onMantener = null)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            leccion.ritmo?.let { idRitmo ->
                val r = Ritmo.de(idRitmo)?.nombre?.substringBefore(" (") ?: idRitmo
                // The raw rhythm id is passed on, not the shortened display name.
                Boton("Practicar ${r}", onClick = { onPracticar(idRitmo) })
            }
            // With a null onSiguiente the button is left out, and the row may show only the
            // practice button or nothing.
            if (onSiguiente != null) Boton("Siguiente →", primario = true, onClick = onSiguiente)
        }
        Spacer(Modifier.height(28.dp))
    }
}

// ── Helpers de estado ─────────────────────────────────────────────────────────

private fun seccionOf(s: MutableState<Seccion>): Seccion = s.value
private fun indexValue(s: MutableIntState): Int = s.intValue
private fun selectIndex(i: Int, s: MutableIntState) = updateIndex(s, i)
