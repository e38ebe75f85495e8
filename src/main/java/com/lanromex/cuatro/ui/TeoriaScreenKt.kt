package com.lanromex.cuatro.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import com.lanromex.cuatro.music.Escalas
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Notacion
import com.lanromex.cuatro.music.Teoria
import com.lanromex.cuatro.ui.theme.borde
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonAmbar
import com.lanromex.cuatro.ui.theme.neonCian
import com.lanromex.cuatro.ui.theme.neonRosa
import com.lanromex.cuatro.ui.theme.neonVerde
import com.lanromex.cuatro.ui.theme.superficie
import com.lanromex.cuatro.ui.theme.superficieAlta
import com.lanromex.cuatro.ui.theme.tenue
import com.lanromex.cuatro.ui.theme.vacio

/** Círculo de quintas: las mayores por fuera, sus relativas menores por dentro,
 *  con la tonalidad de `raiz` y sus vecinas resaltadas. */
private fun DrawScope.dibujarQuintas(
    m: TextMeasurer, c: Offset, r: Float, giro: Float,
    raiz: Int, menor: Boolean, sonando: Int?, notacion: Notacion,
) {
    val rMenor = r * 0.72f
    val rInterior = r * 0.46f
    val posRaiz = Teoria.posicionQuintas(raiz)
    for (i in 0 until 12) {
        val ang = i * 30f + giro
        // Distancia en quintas a la tonalidad actual (0..11).
        val dist = ((i - posRaiz) % 12 + 12) % 12
        // Neighbours are one fifth either way; 11 stands for -1 after the wrap.
        val vecina = dist == 0 || dist == 1 || dist == 11
        val mayor = Teoria.deQuintas(i)
        // The relative minor lies 9 semitones above its major, wrapped to 0..11: C (0) gives A
        // (9).
        val relativa = Nota.pc(mayor + 9)
        // The spelling chosen from the major also names its relative, so both rings use the same
        // accidentals.
        val bemoles = Teoria.usaBemoles(mayor)
        sector(c, rMenor, r, ang,
            when {
                dist == 0 && !menor -> neonVerde.copy(alpha = 0.55f)
                vecina -> neonVerde.copy(alpha = 0.18f)
                else -> superficieAlta
            })
        sector(c, rInterior, rMenor, ang,
            when {
                dist == 0 && menor -> neonCian.copy(alpha = 0.55f)
                vecina -> neonCian.copy(alpha = 0.16f)
                else -> superficie
            })
        // It is painted after the base fill so the sounding note overrides the key highlight.
        if (sonando != null && mayor == sonando) {
            sector(c, rMenor, r, ang, neonAmbar.copy(alpha = 0.6f))
        }
        if (sonando != null && relativa == sonando) {
            sector(c, rInterior, rMenor, ang, neonAmbar.copy(alpha = 0.45f))
        }
        rotulo(m, Nota.nombre(mayor, notacion, bemoles), polar(c, (r + rMenor) / 2, ang),
            Color.White, tam = 15f, negrita = dist == 0)
        rotulo(m, Nota.nombre(relativa, notacion, bemoles) + "m", polar(c, (rMenor + rInterior) / 2, ang),
            tenue, tam = 12f)
        // Armadura junto al borde exterior; sin alteraciones se marca con un círculo.
        val armadura = Teoria.armadura(mayor)
        rotulo(m, if (armadura.sostenidos + armadura.bemoles == 0) "\u25cb" else armadura.texto,
            polar(c, r - 0.05f * r, ang), muyTenue, tam = 9f)
    }
    // Separadores radiales entre sectores.
    for (i in 0 until 12) {
        // Labels sit at i*30°, so +15° puts each line halfway between two of them.
        val ang = i * 30f + giro + 15f
        drawLine(borde, polar(c, rInterior, ang), polar(c, r, ang), strokeWidth = 2f)
    }
    drawCircle(color = borde, radius = rMenor, center = c, style = Stroke(2f))
    drawCircle(color = borde, radius = rInterior, center = c, style = Stroke(2f))
    // Grados de los acordes vecinos, en el centro.
    val separacion = 0.08f * r
    rotulo(m, if (menor) "i \u00b7 iv \u00b7 v" else "IV \u00b7 I \u00b7 V",
        Offset(c.x, c.y - separacion), neonVerde, tam = 13f, negrita = true)
    rotulo(m, if (menor) "III \u00b7 VI \u00b7 VII" else "ii \u00b7 vi \u00b7 iii",
        Offset(c.x, c.y + separacion), neonCian, tam = 12f)
}

/** Marca los intervalos de `raiz` sobre un "reloj": los 12 semitonos en sus
 *  posiciones de 30°, polígono de la escala, y círculo destacado en la nota que suena. */
private fun DrawScope.dibujarCromatico(
    m: TextMeasurer, c: Offset, r: Float,
    giro: Float, raiz: Int, intervalos: List<Int>, sonando: Int?, notacion: Notacion,
) {
    val rEsc = r * 0.80f

    // Polígono de la escala: conecta las notas de la escala en orden.
    drawCircle(color = borde, radius = rEsc, center = c, style = Stroke(2f))
    val notas = intervalos.map { Nota.pc(it + raiz) }.toSet()
    // Intervals are reduced mod 12, deduplicated and sorted, so the path visits points in cyclic
    // order and never crosses itself; 0 and 12 count once.
    val grado = intervalos.map { Nota.pc(it) }.distinct().sorted()  // en orden de intervalo
    if (grado.size >= 2) {
        val poli = Path()
        grado.forEachIndexed { i, it ->
            val p = polar(c, rEsc, Nota.pc(it + raiz) * 30f + giro)
            if (i == 0) poli.moveTo(p.x, p.y) else poli.lineTo(p.x, p.y)
        }
        poli.close()
        drawPath(poli, color = neonRosa.copy(alpha = 0.12f))
        drawPath(poli, color = neonRosa.copy(alpha = 0.7f), style = Stroke(3f))
    }
    // Con 5 o más notas, destacar el triángulo de los grados 1.º, 3.º y 5.º.
    if (grado.size >= 5) {
        // This takes the 1st, 3rd and 5th sorted entries: for 0,2,4,5,7,9,11 that gives 0,4,7.
        val idx = listOf(0, 2, 4).map { grado[it] }
        val tri = Path()
        idx.forEachIndexed { i, it ->
            val p = polar(c, rEsc, Nota.pc(it + raiz) * 30f + giro)
            if (i == 0) tri.moveTo(p.x, p.y) else tri.lineTo(p.x, p.y)
        }
        tri.close()
        drawPath(tri, color = neonVerde.copy(alpha = 0.55f), style = Stroke(2.5f))
    }

    // 12 semitonos en sus posiciones; los de la escala iluminados.
    for (i in 0 until 12) {
        val ang = i * 30f + giro
        val p = polar(c, rEsc, ang)
        val enEscala = i in notas
        // It is compared directly with i, so raiz must already be in 0..11 for the root to show.
        val esRaiz = i == raiz
        if (sonando != null && sonando == i) {
            // The halo is drawn first and larger (0.13r vs 0.085r) so it rings the note dot.
            drawCircle(neonAmbar.copy(alpha = 0.5f), radius = r * 0.13f, center = p)
        }
        drawCircle(
            color = when {
                esRaiz -> neonRosa
                enEscala -> neonCian
                else -> superficieAlta
            },
            radius = r * 0.085f,
            center = p,
        )
        // Dark text goes on filled dots and faint text on empty ones.
        rotulo(m, Nota.nombre(i, notacion), p,
            if (!enEscala && !esRaiz) muyTenue else vacio,
            tam = 12f, negrita = enEscala)
        // Intervalo sobre la raíz, fuera del anillo
        if (enEscala) {
            rotulo(m, Escalas.intervaloNombre(i - raiz), polar(c, r * 0.97f, ang),
                tenue, tam = 10f)
        }
    }
    // This counts distinct pitch classes, not the length of intervalos.
    rotulo(m, "${grado.size} notas", c, muyTenue, tam = 12f)
}
