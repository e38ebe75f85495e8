package com.lanromex.cuatro

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Registro mínimo de caídas. Una excepción no atrapada se vuelca al disco y,
 * en el siguiente arranque, se lee y se borra.
 *
 * El manejador anterior se respeta: primero se guarda y luego se le pasa la
 * excepción al previo.
 */
object Caidas {

    private fun archivo(ctx: Context) = File(ctx.filesDir, "ultima-caida.txt")

    /** Instala el manejador, UNA sola vez. Llamar desde MainActivity.onCreate. */
    fun instalar(ctx: Context) {
        // Keeps the application context, because the handler outlives any Activity.
        val app = ctx.applicationContext
        val previo = Thread.getDefaultUncaughtExceptionHandler()
        // Prevents chaining a new handler onto ours each time the Activity is recreated.
        if (previo is Manejador) return // ya instalado (recreaciones de la Activity)
        Thread.setDefaultUncaughtExceptionHandler(Manejador(app, previo))
    }

    /** Si hubo caída sin revisar, devuelve su contenido y la borra. */
    fun leerYBorrar(ctx: Context): String? {
        val f = archivo(ctx)
        if (!f.exists()) return null
        // The file is deleted even when reading fails, so an unreadable dump is not retried on
        // every start.
        return runCatching { f.readText() }.getOrNull().also { f.delete() }
    }

    private class Manejador(
        val ctx: Context,
        val previo: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {

        override fun uncaughtException(t: Thread, e: Throwable) {
            // A failure while writing must not keep the previous handler from running.
            runCatching {
                val version = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
                archivo(ctx).writeText(buildString {
                    append("cuatro $version · Android ${Build.VERSION.RELEASE} (${Build.MODEL})\n")
                    append("hilo: ${t.name}\n\n")
                    // Caps the trace at 12,000 characters.
                    append(e.stackTraceToString().take(12_000))
                })
            }
            previo?.uncaughtException(t, e) // el manejador anterior también
        }
    }
}
