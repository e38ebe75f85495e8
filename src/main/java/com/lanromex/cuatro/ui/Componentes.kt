/*
 * Shared Compose building blocks for the app's screens, all colored from the theme values imported
 * below. Selector repeats Pastilla once per option, Pasos builds its minus and plus controls from
 * BotonGlifo, and AvisoCaida builds its two actions from Boton. Most of these components keep no
 * state of their own: callers pass in the current selection or value and get changes back through
 * the click callbacks, so the screen must recompose with new arguments before anything on screen
 * changes. AvisoCaida is the one exception, since it holds its own visibility flag.
 */
package com.lanromex.cuatro.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lanromex.cuatro.ui.theme.borde
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonRosa
import com.lanromex.cuatro.ui.theme.neonVerde
import com.lanromex.cuatro.ui.theme.superficie
import com.lanromex.cuatro.ui.theme.superficieAlta
import com.lanromex.cuatro.ui.theme.tenue
import com.lanromex.cuatro.ui.theme.vacio

/** Chip redondo que alterna entre seleccionado (color vivo) y apagado. */
@Composable
fun Pastilla(
    texto: String,
    seleccionada: Boolean,
    modifier: Modifier = Modifier,
    color: Color = neonVerde,
    monoespaciada: Boolean = false,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so both the fill and the touch ripple are cut to
    // the pill shape. RoundedCornerShape(50) means 50 percent of the smaller side, which gives
    // fully rounded ends at any height.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(if (seleccionada) color else superficieAlta)
            .border(BorderStroke(1.dp, if (seleccionada) color else borde), RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Selected text uses the dark vacio color so it stays readable on the filled color.
        // maxLines = 1 keeps every chip in a Selector row to a single line.
        Text(
            texto,
            color = if (seleccionada) vacio else Color.White,
            fontSize = 14.sp,
            fontWeight = if (seleccionada) FontWeight.Bold else FontWeight.Normal,
            fontFamily = if (monoespaciada) FontFamily.Monospace else FontFamily.Default,
            maxLines = 1,
        )
    }
}

/** Boton de accion: outline de color, o relleno si es la accion principal. */
@Composable
fun Boton(
    texto: String,
    modifier: Modifier = Modifier,
    color: Color = neonVerde,
    relleno: Boolean = false,
    habilitado: Boolean = true,
    onClick: () -> Unit,
) {
    // A disabled button uses muyTenue for its border, fill and text, while clickable(enabled =
    // habilitado) below blocks the callback. For example, habilitado = false with relleno = true
    // draws a muyTenue box with vacio text that ignores taps.
    val colorEfectivo = if (habilitado) color else muyTenue
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (relleno) colorEfectivo else Color.Transparent)
            .border(BorderStroke(1.5.dp, colorEfectivo), RoundedCornerShape(12.dp))
            .clickable(enabled = habilitado, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Filled buttons use vacio text for contrast against the colored fill; outline buttons use
        // the effective color so the text matches the border.
        Text(
            texto,
            color = if (relleno) vacio else colorEfectivo,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/** Boton cuadrado de esquinas redondeadas con un glifo. */
@Composable
fun BotonGlifo(
    glifo: String,
    modifier: Modifier = Modifier,
    color: Color = tenue,
    tamano: Dp = 40.dp,
    onClick: () -> Unit,
) {
    // Size is applied first, so tamano sets the whole touch target. Unlike Boton and Pastilla,
    // this button draws no border.
    Box(
        modifier = modifier
            .size(tamano)
            .clip(RoundedCornerShape(10.dp))
            .background(superficieAlta)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(glifo, color = color, fontSize = 18.sp)
    }
}

/** Card de superficie elevada, con borde sutil y esquinas redondeadas. */
@Composable
fun Tarjeta(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contenido: @Composable ColumnScope.() -> Unit,
) {
    // Clickable is added only when onClick is given, so a card without a callback shows no ripple
    // and takes no taps. Padding comes after it, so the padded area is part of the touch target
    // too.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(superficie)
            .border(BorderStroke(1.dp, borde), RoundedCornerShape(16.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        content = contenido,
    )
}

/** Top bar de una pantalla: titulo grande y, opcionalmente, botones a la derecha. */
@Composable
fun Titulo(
    texto: String,
    modifier: Modifier = Modifier,
    accion: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width that the accion slot leaves free, which pushes
        // the action content to the right edge. Because the title has no line limit, a long title
        // wraps instead of squeezing the buttons.
        Text(texto, modifier = Modifier.weight(1f), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        accion()
    }
}

/** Etiqueta de seccion en mayusculas y tenue. */
@Composable
fun Etiqueta(texto: String, modifier: Modifier = Modifier) {
    // The text is upper-cased on every composition, so callers can pass it in normal case.
    Text(
        texto.uppercase(),
        modifier = modifier,
        color = muyTenue,
        fontSize = 11.sp,
        letterSpacing = 1.5.sp,
    )
}

/** Fila horizontal deslizable de pastillas para elegir una entre varias. */
@Composable
fun <T> Selector(
    opciones: List<T>,
    seleccionado: T,
    texto: (T) -> String,
    modifier: Modifier = Modifier,
    color: Color = neonVerde,
    monoespaciada: Boolean = false,
    onElegir: (T) -> Unit,
) {
    // Padding is applied after horizontalScroll, so it sits inside the scrolled content. As a
    // result, the 16 dp inset scrolls along with the chips rather than staying fixed at the edges.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is decided by equality, so if the list holds equal duplicates, every copy
        // shows as selected. An empty list renders only the trailing spacer.
        opciones.forEach { opcion ->
            Pastilla(
                texto = texto(opcion),
                seleccionada = opcion == seleccionado,
                color = color,
                monoespaciada = monoespaciada,
                onClick = { onElegir(opcion) },
            )
        }
        // spacedBy also places an 8 dp gap before this spacer, so the end of the row is 8 + 8 + 16
        // padding = 32 dp past the last chip when fully scrolled.
        Spacer(Modifier.width(8.dp))
    }
}

/** Editor de un valor con botones - y +. */
@Composable
fun Pasos(
    valor: String,
    modifier: Modifier = Modifier,
    onMenos: () -> Unit,
    onMas: () -> Unit,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        BotonGlifo("−", tamano = 36.dp, onClick = onMenos)
        // A fixed 64 dp width and a monospace font keep the minus and plus buttons from moving
        // when the value's length changes, for example from "9" to "10".
        Text(
            valor,
            modifier = Modifier.width(64.dp),
            color = Color.White,
            fontSize = 16.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
        )
        BotonGlifo("+", tamano = 36.dp, onClick = onMas)
    }
}

/** Aviso al reiniciar la app despues de un cierre por error: muestra el texto
 *  recibido, listo para copiar y mandar. */
@Composable
fun AvisoCaida(texto: String?) {
    // The flag is read from texto only on the first composition. A later change of texto therefore
    // neither shows nor reopens the dialog, and once dismissed it stays hidden while this
    // composable remains in the composition.
    var mostrar by remember { mutableStateOf(texto != null) }
    // The null check also lets texto be used as a non-null String in the code below.
    if (!mostrar || texto == null) return
    val clipboard = LocalClipboardManager.current
    // A back press or an outside tap clears the flag, and on the next recomposition the early
    // return above removes the dialog.
    Dialog(onDismissRequest = { mostrar = false }) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .background(superficie)
                .border(1.dp, borde, RoundedCornerShape(18.dp))
                .padding(16.dp),
        ) {
            Text("La app se cerró la última vez", color = neonRosa, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Si quieres que se arregle, copia esto y mándalo.", color = tenue, fontSize = 13.sp)
            Spacer(Modifier.width(8.dp))
            // The text's height is capped at 280 dp and it scrolls on its own, so a long report
            // scrolls inside the dialog while the buttons below stay visible.
            Text(
                texto,
                modifier = Modifier
                    .heightIn(max = 280.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 8.dp),
                color = muyTenue,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Copy puts the full text on the clipboard and closes the dialog in the same tap.
                Boton("Copiar", relleno = true, onClick = {
                    clipboard.setText(AnnotatedString(texto))
                    mostrar = false
                })
                Boton("Cerrar", onClick = { mostrar = false })
            }
        }
    }
}
