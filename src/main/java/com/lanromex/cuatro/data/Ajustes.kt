/*
 * Keeps the app preferences in a DataStore and converts them to and from a Preferencias value.
 * flujo emits a fresh value on each stored change, while guardar reads the current values, applies
 * a transform and writes every field back in a single edit. The maps and the set are stored as
 * single strings joined with ';', '|', '=', ':' and ','.
 */
package com.lanromex.cuatro.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.lanromex.cuatro.music.Afinacion
import com.lanromex.cuatro.music.Notacion
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Preferencias sueltas (DataStore).
 */
private val Context.almacen by preferencesDataStore(name = "ajustes")

class Ajustes(private val ctx: Context) {

    // Stored key names; renaming one leaves previously saved values unread.
    private object K {
        val notacion = stringPreferencesKey("notacion")
        val la4 = doublePreferencesKey("la4")
        val afId = stringPreferencesKey("afinacion_id")
        val afCuerdas = stringPreferencesKey("afinacion_cuerdas")
        val capo = intPreferencesKey("capo")
        val zurdo = booleanPreferencesKey("zurdo")
        val trastes = intPreferencesKey("trastes")
        val pura = booleanPreferencesKey("referencia_pura")
        val patrones = stringPreferencesKey("patrones")
        val favoritos = stringPreferencesKey("favoritos")
        val oido = stringPreferencesKey("oido")
    }

    val flujo: Flow<Preferencias> = ctx.almacen.data.map { leer(it) }

    // Missing or unreadable entries fall back to defaults: an unknown notation becomes LATINA, A4
    // 440 Hz, capo 0, 15 frets.
    private fun leer(p: Preferences) = Preferencias(
        notacion = p[K.notacion]?.let { runCatching { Notacion.valueOf(it) }.getOrNull() }
            ?: Notacion.LATINA,
        la4 = p[K.la4] ?: 440.0,
        afinacion = Afinacion.deserializar(p[K.afCuerdas], p[K.afId]),
        capo = p[K.capo] ?: 0,
        zurdo = p[K.zurdo] ?: false,
        trastes = p[K.trastes] ?: 15,
        referenciaPura = p[K.pura] ?: false,
        patrones = (p[K.patrones] ?: "").split(';').mapNotNull {
            // Splits at the first '=', so "a=b=c" maps a to "b=c"; entries with nothing before '='
            // are dropped.
            val i = it.indexOf('=')
            if (i > 0) it.substring(0, i) to it.substring(i + 1) else null
        }.toMap(),
        favoritos = (p[K.favoritos] ?: "").split(';').filter { it.isNotBlank() }.toSet(),
        oido = (p[K.oido] ?: "").split('|').mapNotNull {
            // Each entry is key:aciertos,intentos,mejorRacha; it is skipped without a key or
            // exactly three parseable integers, e.g. "x:3,5".
            val i = it.indexOf(':')
            if (i <= 0) return@mapNotNull null
            val n = it.substring(i + 1).split(',').mapNotNull { t -> t.toIntOrNull() }
            if (n.size != 3) null
            else it.substring(0, i) to Marcador(n[0], n[1], n[2])
        }.toMap(),
    )

    // The transform sees the values inside the same edit, so overlapping saves apply one after
    // another.
    suspend fun guardar(f: (Preferencias) -> Preferencias) {
        ctx.almacen.edit { p ->
            val nuevo = f(leer(p))
            p[K.notacion] = nuevo.notacion.name
            p[K.la4] = nuevo.la4
            p[K.afId] = nuevo.afinacion.id
            p[K.afCuerdas] = nuevo.afinacion.serializar()
            p[K.capo] = nuevo.capo
            p[K.zurdo] = nuevo.zurdo
            p[K.trastes] = nuevo.trastes
            p[K.pura] = nuevo.referenciaPura
            // Uses the separators leer splits on, so both sides must change together.
            p[K.patrones] = nuevo.patrones.entries.joinToString(";") { "${it.key}=${it.value}" }
            p[K.favoritos] = nuevo.favoritos.joinToString(";")
            p[K.oido] = nuevo.oido.entries.joinToString("|") {
                "${it.key}:${it.value.aciertos},${it.value.intentos},${it.value.mejorRacha}"
            }
        }
    }
}
