package com.lanromex.cuatro.music

import org.junit.Assert.assertEquals
import org.junit.Test

class EscalasTest {
    @Test fun elNombreDelIntervaloAceptaDiferenciasNegativasYDeVariasOctavas() {
        // El diapasón pasa midi − tónica tal cual.
        assertEquals(listOf("7", "1", "2", "b3", "5"), listOf(-1, 24, 14, -9, 43).map(Escalas::intervaloNombre))
    }
}
