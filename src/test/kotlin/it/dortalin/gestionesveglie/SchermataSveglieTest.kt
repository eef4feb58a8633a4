package it.dortalin.gestionesveglie

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1500dp")
class SchermataSveglieTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun listaMostraLeSveglieRegistrateERicaricaAlRitorno() {
        concedipermessifnz()
        registrafnz("Dentista")
        val scena = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Dentista").assertIsDisplayed()
        registrafnz("Riunione")
        scena.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Riunione").assertIsDisplayed()
    }
}
