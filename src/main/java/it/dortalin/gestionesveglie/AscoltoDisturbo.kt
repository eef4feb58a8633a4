/*
 * Handles notification-listener callbacks for two jobs: it passes the current interruption-filter
 * state to WidgetND.aggiornatuttifnz, and it reacts to notifications posted by other apps. A
 * filter change passes whether the new filter is restrictive, while a (re)connection passes null.
 * A posted notification from this package is ignored. Otherwise the chosen exception app and
 * alarm-category notifications each trigger an Impostazioni handler. The companion lets other code
 * check whether the user enabled the listener and ask the system to rebind it.
 */
package it.dortalin.gestionesveglie

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import androidx.core.app.NotificationManagerCompat

class AscoltoDisturbo : NotificationListenerService() {

    override fun onInterruptionFilterChanged(filtro: Int) {
        super.onInterruptionFilterChanged(filtro)
        // Restrictive means any filter other than ALL or UNKNOWN, such as PRIORITY, ALARMS or
        // NONE, so UNKNOWN counts as not restrictive.
        val restrittivo = (filtro != NotificationListenerService.INTERRUPTION_FILTER_ALL
                && filtro != NotificationListenerService.INTERRUPTION_FILTER_UNKNOWN)
        // A failed widget update is swallowed so it cannot escape the system callback.
        try { WidgetND.aggiornatuttifnz(applicationContext, restrittivo) } catch (_: Exception) {}
    }

    // Ascolto connesso (o riagganciato): allinea i widget allo stato attuale.
    override fun onListenerConnected() {
        super.onListenerConnected()
        try { WidgetND.aggiornatuttifnz(applicationContext, null) } catch (_: Exception) {}
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        val notifica = sbn ?: return
        try {
            val n = notifica.notification ?: return
            // Notifications posted by this app itself are skipped, so they never reach the
            // handlers below.
            if (notifica.packageName == applicationContext.packageName) return
            // Notifica dall'app scelta per le eccezioni: gestiscila.
            if (Impostazioni.eccezionendattivafnz(applicationContext, notifica.packageName)) {
                Impostazioni.gestiscinotificaeccezionendfnz(applicationContext)
            }
            // Ambiente alla sveglia: per le notifiche di categoria sveglia.
            if (n.category == Notification.CATEGORY_ALARM) Impostazioni.applicaambienteallasvegliafnz(applicationContext)
        } catch (_: Exception) {}
    }

    companion object {
        // Il servizio di ascolto notifiche e' abilitato dall'utente?
        fun abilitatofnz(ctx: Context): Boolean {
            return try {
                // True only when this package appears in the system list of enabled listeners, and
                // any failure counts as not enabled.
                NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)
            } catch (_: Exception) { false }
        }

        // Riaggancia il servizio. Ignorato se non abilitato.
        fun riagganciafnz(ctx: Context) {
            try {
                if (abilitatofnz(ctx)) {
                    // After a rebind the system connects the listener again, so
                    // onListenerConnected runs and the widgets are refreshed.
                    NotificationListenerService.requestRebind(
                        ComponentName(ctx, AscoltoDisturbo::class.java)
                    )
                }
            } catch (_: Exception) {}
        }
    }
}
