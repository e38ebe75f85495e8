package com.lanromex.cuatro.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanromex.cuatro.CuatroViewModel
import com.lanromex.cuatro.data.Metodo
import com.lanromex.cuatro.ui.theme.neonCian
import com.lanromex.cuatro.ui.theme.tenue

// Shows the open lesson when one is selected; otherwise renders the section selector
// followed by the content of the chosen section.
@Composable
fun AprenderScreen(vm: CuatroViewModel, onPracticarRitmo: (String) -> Unit) {
    // Kept across recreation, so closing a lesson comes back to the same section.
    var seccion by rememberSaveable { mutableStateOf(Seccion.LECCIONES) }
    // -1 means no lesson is open. Any other value must be a valid index into Metodo.LECCIONES.
    var leccionIndex by rememberSaveable { mutableIntStateOf(-1) }
    if (leccionIndex >= 0) {
        // Registered only while a lesson is open, so Back closes the lesson and returns to the
        // list instead of leaving this screen.
        BackHandler { leccionIndex = -1 }
        // Next is null on the last lesson, so with 5 lessons, index 4 gets no next action.
        VerLeccion(
            vm, Metodo.LECCIONES[leccionIndex],
            onAnterior = { leccionIndex = -1 },
            onSiguiente = if (leccionIndex + 1 < Metodo.LECCIONES.size) {
                { leccionIndex++ }
            } else null,
            onPracticarRitmo = onPracticarRitmo,
        )
        // Returning here makes the open lesson replace the title, selector and section content.
        return
    }
    Column(Modifier.fillMaxSize()) {
        Titulo("Aprender")
        Selector(Seccion.entries.toList(), seccion, { it.titulo }, color = neonCian) { seccion = it }
        Spacer(Modifier.height(10.dp))
        when (seccion) {
            Seccion.LECCIONES -> {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The position is stored rather than the lesson, so the open lesson survives
                    // recreation as a saveable Int.
                    Metodo.LECCIONES.forEachIndexed { i, lec ->
                        Tarjeta(onClick = { leccionIndex = i }) {
                            Text(lec.titulo, color = Color.White, fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold)
                            Text(lec.resumen, color = tenue, fontSize = 13.sp)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
            Seccion.CIRCULO -> CirculoVista(vm)
            Seccion.INTERVALOS -> IntervalosVista(vm)
            Seccion.TRANSFORMAR -> TransformarVista(vm)
            Seccion.ESCALAS -> EscalasVista(vm)
            Seccion.IDENTIFICAR -> IdentificarVista(vm)
            Seccion.ARMONIA -> ArmoniaVista(vm)
            Seccion.OIDO -> com.lanromex.cuatro.ui.OidoScreen(vm)
        }
    }
}
