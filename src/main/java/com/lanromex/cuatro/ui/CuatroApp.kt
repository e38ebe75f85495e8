/*
 * Hosts the app's only screen: a content area above a bottom tab bar, showing either the selected
 * tab or the settings screen. The tab choice and the settings-open flag survive configuration
 * changes through rememberSaveable. The pending rhythm request lives only in memory and is passed
 * from the songs and learning tabs to the rhythm tab. The settings flag takes priority over the
 * tab choice, and an import in the view model forces the songs tab.
 */
package com.lanromex.cuatro.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.ui.theme.borde
import com.lanromex.cuatro.ui.theme.muyTenue
import com.lanromex.cuatro.ui.theme.neonVerde
import com.lanromex.cuatro.ui.theme.superficie
import com.lanromex.cuatro.ui.theme.vacio

@Composable
fun CuatroApp(vm: CuatroViewModel, onPedirMic: () -> Unit) {
    var pestana by rememberSaveable { mutableStateOf(Pestana.AFINAR) }
    var ajustes by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so a pending request is lost if the activity is recreated.
    var pedido by remember { mutableStateOf<PedidoRitmo?>(null) }

    // Navegacion cruzada: al importar una cancion (importado/importando) se vuelve al tab
    // Canciones y se cierran los ajustes.
    LaunchedEffect(vm.importado, vm.importando) {
        // The effect reruns whenever either key changes, so an import starting or finishing jumps
        // to songs from any tab, even with settings open; clearing both keys does not navigate
        // back.
        if (vm.importado != null || vm.importando) {
            pestana = Pestana.CANCIONES
            ajustes = false
        }
    }

    Column(
        Modifier.fillMaxSize().background(vacio)
            .windowInsetsPadding(WindowInsets.systemBars)   // respeta barras de sistema
            .imePadding(),                                  // teclado no tapa el contenido
    ) {
        // Contenido
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // While settings are open, no tab content is composed, and the back handler exists
            // only in this branch, so system back closes settings only here.
            if (ajustes) {
                // Atras del sistema cierra Ajustes
                BackHandler { ajustes = false }
                AjustesScreen(vm) { ajustes = false }
            } else {
                when (pestana) {
                    Pestana.AFINAR -> AfinadorScreen(vm, onPedirMic) { ajustes = true }
                    Pestana.ACORDES -> AcordesScreen(vm) { ajustes = true }
                    // The request is stored before switching tabs, so RitmoScreen receives it as
                    // soon as it is shown.
                    Pestana.CANCIONES -> CancionesScreen(vm) { c, a, t ->
                        pedido = PedidoRitmo(c, a, t)
                        pestana = Pestana.RITMO
                    }
                    // The callback clears the request, so later visits to this tab get null unless
                    // a new request is set.
                    Pestana.RITMO -> RitmoScreen(vm, pedido) { pedido = null }
                    Pestana.APRENDER -> AprenderScreen(vm) { r ->
                        pedido = PedidoRitmo(r, emptyList())
                        pestana = Pestana.RITMO
                    }
                }
            }
        }

        // Barra inferior
        Row(
            Modifier.fillMaxWidth().background(superficie).padding(vertical = 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tabs appear in enum declaration order, and none is highlighted while settings are
            // open; tapping any tab, even the current one, closes settings.
            Pestana.entries.forEach { p ->
                val activo = p == pestana && !ajustes
                Column(
                    Modifier.weight(1f).clickable {
                        pestana = p; ajustes = false
                    }.padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(p.glifo, fontSize = 20.sp,
                        color = if (activo) neonVerde else muyTenue)
                    Text(p.texto, fontSize = 11.sp,
                        fontWeight = if (activo) FontWeight.Bold else FontWeight.Normal,
                        color = if (activo) neonVerde else muyTenue)
                }
            }
        }
        // One-dp border line drawn under the bar, at the bottom of the inset-padded column.
        Box(Modifier.fillMaxWidth().background(borde).height(1.dp))
    }
}
