/*
 * Passes every broadcast it receives, whatever its action, to
 * ControlloPermessi.controllaenotificafnz.
 */
package it.dortalin.gestionesveglie

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RicevitoreControlloPermessi : BroadcastReceiver() {
    override fun onReceive(contesto: Context, intento: Intent) {
        ControlloPermessi.controllaenotificafnz(contesto)
    }
}
