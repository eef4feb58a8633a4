package it.dortalin.gestionesveglie

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * L'avvio dell'app (non e' un test): Robolectric fa da telefono. Concede i permessi, manda al
 * fornitore ogni richiesta JSON del file -Drichieste (una per riga) stampandone la risposta, apre
 * MainActivity, stampa i testi della schermata e ne salva l'immagine in target/schermata.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AvvioApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun avvia() {
        concedipermessifnz()
        System.getProperty("richieste")?.let { File(it).readLines() }.orEmpty().filter { it.isNotBlank() }.forEach {
            println("richiesta: $it\nrisposta:  ${inviafnz(it)}")
        }
        val scena = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        println("\n--- schermata ---")
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { radice ->
            val nodi = mutableListOf(radice)
            while (nodi.isNotEmpty()) {
                val nodo = nodi.removeAt(0)
                nodo.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                nodi.addAll(0, nodo.children)
            }
        }
        val file = File("target/schermata.png")
        scena.onActivity { attivita ->
            val vista = attivita.window.decorView
            val immagine = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(immagine))
            file.outputStream().use { immagine.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("--- immagine: ${file.absolutePath}")
    }
}
