package it.dortalin.gestionesveglie

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/**
 * Attende 350 ms, poi porta in vista l'elemento associato alla richiesta.
 */
internal suspend fun portaInVistaConRitardo(richiestavista: BringIntoViewRequester) {
    // If the coroutine is cancelled during the delay, bringIntoView is never called.
    delay(350L)
    richiestavista.bringIntoView()
}
