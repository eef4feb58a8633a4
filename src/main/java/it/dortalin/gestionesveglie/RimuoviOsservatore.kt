/*
 * Cleanup result for a Compose DisposableEffect. When the effect leaves composition, it removes
 * the lifecycle observer from the screen owner's lifecycle, so the observer does not outlive the
 * screen.
 */
package it.dortalin.gestionesveglie

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RimuoviOsservatore(
    private val proprietarioSchermata: LifecycleOwner,
    private val osservatore: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = proprietarioSchermata.lifecycle.removeObserver(osservatore)
}
