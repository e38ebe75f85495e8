package com.lanromex.cuatro.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.music.Escala
import com.lanromex.cuatro.music.Escalas
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Teoria
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonRosa
import com.lanromex.cuatro.ui.theme.superficieAlta
import com.lanromex.cuatro.ui.theme.vacio

private fun notaRaiz(state: MutableIntState) = state.intValue

private fun intervalos(state: MutableState<List<Int>>) = state.value

private fun mostrarOpciones(state: MutableState<Boolean>) = state.value

private fun setMostrarOpciones(state: MutableState<Boolean>, v: Boolean) { state.value = v }

private fun mostrarEscalas(state: MutableState<Boolean>) = state.value

private fun setMostrarEscalas(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/**
 * Contenido de la tarjeta de la escala: nombre, fórmula, las notas con su intervalo
 * y los botones para oírla, bajarla y poner el bordón.
 */
@Composable
private fun ColumnScope.tarjetaContenido(
    escala: Escala?,
    raiz: MutableIntState,
    prefs: State<Preferencias>,
    intervalos: MutableState<List<Int>>,
    formas: List<Int>,
    modelo: CuatroViewModel,
    idxEscala: Int,
    notas: List<String>,
) {
    val nombreRaiz = Nota.nombre(raiz.intValue, prefs.value.notacion)
    // A null escala means the intervals are user-defined, so the title falls back to a generic
    // name after the root.
    val nombreEscala = escala?.nombre?.lowercase() ?: "escala personalizada"
    Text("$nombreRaiz $nombreEscala", color = Color.White, fontSize = 20.sp,
        fontWeight = FontWeight.Bold)
    Text("Fórmula: ${Teoria.formula(intervalos.value)}", color = neonRosa,
        fontSize = 14.sp, fontFamily = FontFamily.Monospace)
    Spacer(Modifier.height(8.dp))

    // Las notas de la escala, cada una tocable. El chip resaltado es la tónica.
    Row(Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Position 0 is treated as the tonic, so formas is expected to start with the root; it
        // gets the pink background and dark text.
        formas.forEachIndexed { i, p ->
            Column(
                Modifier.clip(RoundedCornerShape(10.dp))
                    .background(if (i == 0) neonRosa else superficieAlta)
                    .clickable { pulsarNota(modelo, idxEscala, p) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                // notas may be shorter than formas; a missing name shows "?" instead of throwing,
                // so the chip row never fails when the two lists disagree in length.
                Text(notas.getOrElse(i) { "?" }, color = if (i == 0) vacio else Color.White,
                    fontWeight = FontWeight.Bold)
                Text(Escalas.intervaloNombre(p), color = if (i == 0) vacio else muyTenue,
                    fontSize = 11.sp)
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Boton(text = "▶ Oír", outline = true,
            onClick = { oirEscala(modelo, formas, idxEscala) })
        Boton(text = "↓ Bajando",
            onClick = { bajarEscala(modelo, formas, idxEscala) })
        // Captured during composition only to pick the label and highlight; the click handler does
        // not rely on it.
        val conejo = modelo.bordon != null
        Pastilla(label = if (conejo) "■ Bordón" else "Bordón",
            selected = conejo,
            selectedBg = neonRosa,
            onClick = {
                modelo.ponerBordon(if (modelo.bordon != null) null else idxEscala)
            })
    }
}
