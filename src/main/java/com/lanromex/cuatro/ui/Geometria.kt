/*
 * Derives grid origin, column and row spacing, and dot size from canvas size.
 */
package com.lanromex.cuatro.ui

internal class Geometria(w: Float, h: Float, n: Int, filas: Int) {
    val x0 = w * 0.2f
    val dx = w * 0.68f / (n - 1).coerceAtLeast(1)
    val y0 = h * 0.14f
    val dy = h * 0.74f / filas
    val punto = minOf(dx, dy) * 0.33f
}
