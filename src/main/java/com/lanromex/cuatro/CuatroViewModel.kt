package com.lanromex.cuatro

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanromex.cuatro.audio.Microfono
import com.lanromex.cuatro.audio.MotorAudio
import com.lanromex.cuatro.audio.Reproductor
import com.lanromex.cuatro.audio.Seno
import com.lanromex.cuatro.audio.Suavizador
import com.lanromex.cuatro.data.Ajustes
import com.lanromex.cuatro.data.Cancionero
import com.lanromex.cuatro.data.Entrada
import com.lanromex.cuatro.data.Importador
import com.lanromex.cuatro.data.Marcador
import com.lanromex.cuatro.data.Preferencias
import com.lanromex.cuatro.music.Acorde
import com.lanromex.cuatro.music.Afinacion
import com.lanromex.cuatro.music.Golpe
import com.lanromex.cuatro.music.Nota
import com.lanromex.cuatro.music.Posicion
import com.lanromex.cuatro.music.Posiciones
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Estado compartido de la app: preferencias, audio, micrófono, cancionero
 * e importación.
 */
class CuatroViewModel(app: Application) : AndroidViewModel(app) {

    private val ajustes = Ajustes(app)
    /** Preferencias reactivas: cualquier cambio recompone lo que sea. */
    val prefs: StateFlow<Preferencias> = ajustes.flujo
        .stateIn(viewModelScope, SharingStarted.Eagerly, Preferencias())

    /** Afinación “lógica” (lo que suena en el mástil, contando la cejilla). */
    fun afinacionSonando(p: Preferencias = prefs.value): Afinacion =
        p.afinacion.transponer(p.capo)

    fun cambiar(f: (Preferencias) -> Preferencias) {
        // Saving is asynchronous. prefs reflects the change only once ajustes.flujo emits it.
        viewModelScope.launch { ajustes.guardar(f) }
    }

    /** Motor + reproductor: un solo grifo de sonido para toda la app. */
    val motor = MotorAudio()
    /**
     * Links both ways so the engine can drive the player as its sequencer.
     */
    val reproductor = Reproductor(motor).also { motor.secuenciador = it }

    private var quiereEscuchar = false
    /**
     * Builds the callback before _lectura, suavizador and ultimaNotaMs are initialized further
     * down, so it must not fire before iniciar() is called in aplicarMic.
     */
    private val microfono = Microfono { lectura ->
        val ahora = System.currentTimeMillis()
        // Only readings with clarity above 0.8 feed the smoother. Weaker or null readings leave
        // the last value on screen until 700 ms pass without a clear one.
        if (lectura != null && lectura.claridad > 0.8) {
            ultimaNotaMs = ahora
            _lectura.value = LecturaAfinador(
                suavizador.empujar(lectura.hz), lectura.nivel,
                lectura.claridad, ahora)
        } else if (ahora - ultimaNotaMs > 700) {
            // silencio sostenido: se reinicia el suavizado
            suavizador.reiniciar()
            // After sustained silence this publishes a null frequency, keeping the level if there
            // was a reading and using 0.0 otherwise.
            _lectura.value = LecturaAfinador(null, lectura?.nivel ?: 0.0, 0.0,
                ahora)
        }
    }

    var tocando by mutableStateOf(false); private set

    fun reproducir(config: Reproductor.Config?) {
        reproductor.config = config
        tocando = config != null
    }

    // ---------- Micrófono ----------
    var permisoMic by mutableStateOf(false); private set
    @JvmName("ponerPermisoMic") fun setPermisoMic(dado: Boolean) { permisoMic = dado }
    private val _lectura = MutableStateFlow(LecturaAfinador(null, 0.0, 0.0, 0L))
    val lectura: StateFlow<LecturaAfinador> = _lectura.asStateFlow()
    var escuchando by mutableStateOf(false); private set

    /** Suaviza la frecuencia leída; tras un silencio se reinicia. */
    private val suavizador = Suavizador()
    /**
     * Read and written inside the microphone callback, so writes must be visible across threads.
     */
    @Volatile private var ultimaNotaMs = 0L

    fun escuchar(si: Boolean) {
        quiereEscuchar = si
        aplicarMic(si)
    }
    private fun aplicarMic(si: Boolean) {
        // escuchando follows what iniciar() reports, and stays false without microphone
        // permission.
        if (si && permisoMic) escuchando = microfono.iniciar()
        else { microfono.detener(); escuchando = false }
    }
    /** Pausa el micrófono; al reanudar solo vuelve a prenderse si el usuario
     * lo quería. */
    fun pausarMic() = aplicarMic(false)
    fun reanudarMic() { if (quiereEscuchar) aplicarMic(true) }
    fun sensibilidad(umbral: Double) { microfono.umbralNivel = umbral }

    // ---------- Cancionero ----------
    private val cancionero = Cancionero(app)
    var canciones: List<Entrada> by mutableStateOf(emptyList()); private set
    fun recargarCanciones() {
        viewModelScope.launch {
            canciones = withContext(Dispatchers.IO) { cancionero.todas() }
        }
    }
    /** Guarda la canción, recarga la lista y avisa a `listo` con el id
     * resultante. */
    fun guardarCancion(id: String?, fuente: String, listo: (String) -> Unit = {}) {
        viewModelScope.launch {
            val nuevo = withContext(Dispatchers.IO) { cancionero.guardar(id, fuente) }
            canciones = withContext(Dispatchers.IO) { cancionero.todas() }
            // Runs on the main dispatcher after the list already includes the saved song.
            listo(nuevo)
        }
    }
    fun borrarCancion(id: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { cancionero.borrar(id) }
            canciones = withContext(Dispatchers.IO) { cancionero.todas() }
        }
    }

    // ---------- Importar desde la web ----------
    var importando by mutableStateOf(false); private set
    var importado by mutableStateOf<String?>(null)   // texto recién importado
    var errorImportar by mutableStateOf<String?>(null)

    /**
     * Must stay below the cancionero declaration, because initializers and init blocks run in
     * source order.
     */
    init { recargarCanciones() }

    fun importarEnlace(url: String) {
        // Ignores new links while an import is running.
        if (importando) return
        errorImportar = null
        importando = true
        viewModelScope.launch {
            try {
                // importado changes only on success. A failed import keeps the previous text.
                importado = withContext(Dispatchers.IO) { Importador.importar(url.trim()) }
            } catch (e: Importador.Error) {
                errorImportar = e.message
            } catch (e: Exception) {
                errorImportar = "No se pudo bajar la página (${e.javaClass.simpleName}). " +
                    "¿Hay internet?"
            } finally {
                importando = false
            }
        }
    }

    /**
     * Texto compartido hacia la app: si es corto y trae un enlace, se descarga;
     * si no, el texto se toma tal cual como importado.
     */
    fun recibirCompartido(texto: String) {
        val enlace = Importador.enlaceEn(texto)
        // Only short texts are treated as a link to download. Longer shares are taken as the song
        // itself.
        if (enlace != null && texto.length < 400) importarEnlace(enlace)
        else importado = texto
    }

    // ---------- Geometría ----------
    fun tocar(p: Posicion, arpegiado: Boolean = false) {
        val alturas = p.alturas(afinacionSonando())
        if (arpegiado) motor.arpegio(alturas, prefs.value.la4)
        else motor.rasgueo(alturas, Golpe.ABAJO, prefs.value.la4, fuerza = 0.9f)
    }
    fun tocarNota(midi: Int, duracion: Double = 2.0) {
        motor.nota(midi.toDouble(), prefs.value.la4, amp = 0.5f, duracion = duracion)
    }
    fun tocarAcorde(a: Acorde) {
        val p = prefs.value
        // Searches with the sounding tuning and only the frets left above the capo. With 20 frets
        // and capo 2, that is 18.
        val posiciones = Posiciones.buscar(a, afinacionSonando(p), p.trastes - p.capo, 1)
        posiciones.firstOrNull()?.let { tocar(it, false) }
    }
    private var senoActual: Seno? = null
    fun referencia(indice: Int) {
        val p = prefs.value
        // Uses the configured tuning, not afinacionSonando, so the reference is the open string
        // without the capo. indice must be a valid string index.
        val m = p.afinacion.cuerdas[indice]
        // Only one reference sine sounds at a time.
        senoActual?.soltar()
        if (p.referenciaPura) {
            val s = Seno(motor.tasa, Nota.frecuencia(m, p.la4), 0.35f)
            senoActual = s
            motor.agendar(s)
            // Releases the captured s rather than senoActual, so an older timer cannot cut a newer
            // reference tone.
            viewModelScope.launch { delay(2500); s.soltar() }
        } else {
            motor.nota(m.toDouble(), p.la4, amp = 0.6f, duracion = 4.0)
        }
    }

    // ---------- Secuencias ----------
    fun tocarSecuencia(midis: List<Number>, msEntre: Double = 320.0,
                       duracion: Double = 1.2, desde: Long = motor.escritas): Long {
        // Step in samples. At a rate of 48000, 320 ms gives 15360.
        val paso = (motor.tasa * msEntre / 1000).toLong()
        midis.forEachIndexed { i, midi ->
            motor.nota(midi.toDouble(), prefs.value.la4,
                en = desde + i * paso, amp = .45f, duracion = duracion)
        }
        // Returns the sample just past the last step, so it can be passed as desde to chain
        // another sequence.
        return desde + paso * midis.size
    }
    /** Toca los acordes en su primera posición, uno tras otro; devuelve dónde
     * termina. */
    fun tocarAcordes(acordes: List<Acorde>, msEntre: Double = 850.0,
                     desde: Long = motor.escritas): Long {
        val p = prefs.value; val a = afinacionSonando(p)
        val paso = (motor.tasa * msEntre / 1000).toLong()
        acordes.forEachIndexed { i, c ->
            Posiciones.buscar(c, a, p.trastes - p.capo, 1).firstOrNull()?.let {
                motor.rasgueo(it.alturas(a), Golpe.ABAJO, p.la4,
                    en = desde + i * paso, fuerza = 0.75f)
            }
        }
        return desde + paso * acordes.size
    }
    fun muestras(ms: Double): Long = (motor.tasa * ms / 1000).toLong()
    /** Suma el resultado de un ejercicio de oído al marcador de `id`. */
    fun registrarOido(id: String, ok: Boolean, racha: Int) = cambiar { p ->
        val m = p.oido[id] ?: Marcador()
        // Each call counts one attempt. The best streak never goes down.
        p.copy(oido = p.oido + (id to m.copy(
            aciertos = m.aciertos + if (ok) 1 else 0,
            intentos = m.intentos + 1,
            mejorRacha = maxOf(m.mejorRacha, racha))))
    }

    /** Resuelve un acorde desde su nombre en cifrado (E, A7, Bm…) en su primera
     * posición. */
    fun posicionDe(cifrado: String): Posicion? {
        val a = Acorde.leer(cifrado) ?: return null
        val p = prefs.value
        return Posiciones.buscar(a, afinacionSonando(p), p.trastes - p.capo, 1).firstOrNull()
    }

    /** Encienda u apague el motor de audio según sea necesario. */
    fun encenderAudio() { motor.iniciar() }
    fun apagarAudio() {
        // Releases the drone voices first so no sine stays scheduled after the engine stops.
        ponerBordon(null)
        reproductor.detener(); tocando = false
        motor.detener()
    }

    // ---------- Bordón de afinación (drone) ----------
    /** Nota MIDI que sostiene el bordón, o null si está apagado. */
    var bordon by mutableStateOf<Int?>(null); private set
    private var vocesBordon: List<Seno> = emptyList()

    fun ponerBordon(midi: Int?, conQuinta: Boolean = true) {
        vocesBordon.forEach { it.soltar() }
        vocesBordon = emptyList()
        bordon = midi
        // A null midi turns the drone off after releasing the old voices.
        midi ?: return
        val la4 = prefs.value.la4
        fun m2f(m: Int) = Nota.frecuencia(m, la4)
        // tono principal y su octava baja
        val voces = mutableListOf(
            Seno(motor.tasa, m2f(midi), 0.22f),
            Seno(motor.tasa, m2f(midi - 12), 0.14f))
        // +7 semitones is the fifth. The voice at -12 is one octave below.
        if (conQuinta) voces += Seno(motor.tasa, m2f(midi + 7), 0.10f)  // quinta justa, más suave
        vocesBordon = voces
        vocesBordon.forEach { motor.agendar(it) }
    }

    override fun onCleared() {
        microfono.detener(); motor.detener()
    }
}
