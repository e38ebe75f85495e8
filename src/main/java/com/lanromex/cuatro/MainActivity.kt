/*
 * Ties the app's lifecycle to CuatroViewModel. onCreate installs the crash handler, takes any
 * saved crash report, syncs the microphone permission, handles a shared-text intent and shows the
 * Compose UI with the crash notice. onStart and onStop turn audio and the microphone on and off in
 * mirrored order.
 */
package com.lanromex.cuatro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.lanromex.cuatro.ui.AvisoCaida
import com.lanromex.cuatro.ui.CuatroApp
import com.lanromex.cuatro.ui.theme.CuatroTheme

class MainActivity : ComponentActivity() {

    private val vm: CuatroViewModel by viewModels()

    // Pide el permiso del micrófono; si se concede, empieza a escuchar.
    private val pedirMic = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { dado ->
        vm.setPermisoMic(dado)
        if (dado) vm.escuchar(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Caidas.instalar(this) // antes que todo: si lo de abajo tira también importa
        // leerYBorrar deletes the report as it reads it, so the notice appears once per crash; it
        // is null when there is none.
        val caida = Caidas.leerYBorrar(this)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        vm.setPermisoMic(tieneMic())
        // Handles the intent that launched the activity; later shares arrive through onNewIntent.
        recibir(intent)
        setContent {
            CuatroTheme {
                CuatroApp(vm) { pedirMic.launch(Manifest.permission.RECORD_AUDIO) }
                AvisoCaida(caida)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        recibir(intent)
    }

    /** Texto compartido con la app desde otra. */
    private fun recibir(i: Intent?) {
        if (i?.action == Intent.ACTION_SEND) {
            i.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotBlank() }
                ?.let { vm.recibirCompartido(it) }
        }
    }

    override fun onStart() {
        super.onStart()
        vm.setPermisoMic(tieneMic())     // por si lo dieron en Ajustes
        vm.encenderAudio()
        vm.reanudarMic()
    }

    override fun onStop() {
        // Reverses onStart's order: the microphone pauses before audio is switched off.
        vm.pausarMic()
        vm.apagarAudio()
        super.onStop()
    }

    private fun tieneMic() = ContextCompat.checkSelfPermission(
        this, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
}
