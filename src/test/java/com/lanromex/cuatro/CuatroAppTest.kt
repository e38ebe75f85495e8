/*
 * Opens MainActivity and checks that the Afinar, Acordes, Canciones, Ritmo and Aprender labels are
 * all displayed.
 */
package com.lanromex.cuatro

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CuatroAppTest {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    @Test fun arrancaConLasCincoPestanas() {
        regla.mainClock.autoAdvance = false // el estrobo del afinador pide cuadros sin fin
        listOf("Afinar", "Acordes", "Canciones", "Ritmo", "Aprender").forEach {
            // Takes the last node with each text, so another node showing the same word does not
            // make the match ambiguous.
            regla.onAllNodesWithText(it).onLast().assertIsDisplayed()
        }
    }
}
