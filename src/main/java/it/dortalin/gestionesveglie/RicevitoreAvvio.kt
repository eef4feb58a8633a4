/*
 * Runs after normal and locked (direct-boot) boot completion, because alarms registered with the
 * system do not survive a reboot. It ensures the alarm channel first, then calls the rescheduling,
 * permission-check planning and DND re-hook helpers in that order.
 */
package it.dortalin.gestionesveglie

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RicevitoreAvvio : BroadcastReceiver() {
    override fun onReceive(contesto: Context, intento: Intent) {
        when (intento.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> {
                Notifiche.assicuracanalefnz(contesto)
                GestoreSveglie.riprogrammatuttefnz(contesto)
                ControlloPermessi.pianificafnz(contesto)
                AscoltoDisturbo.riagganciafnz(contesto)
            }
        }
    }
}
