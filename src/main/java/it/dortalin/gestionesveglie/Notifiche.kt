/*
 * Creates on demand the two notification channels used by the app. The alarm channel has high
 * importance and vibration enabled. The permission-reminder channel has default importance. Each
 * function looks up its channel id first and returns early if the channel exists, so callers such
 * as the boot receiver can invoke it on every start. Other code can post to these channels by the
 * public ids.
 */
package it.dortalin.gestionesveglie

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object Notifiche {
    const val idcanale: String = "canale_sveglie"
    const val idcanalepromemoria: String = "canale_promemoria_permessi"
    private const val nomecanale: String = "Sveglie"
    private const val nomecanalepromemoria: String = "Promemoria permessi"
    fun assicuracanalefnz(contesto: Context) {
        val manager = contesto.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // If the channel exists it is left as it is, so repeated calls cost only this lookup.
        if (manager.getNotificationChannel(idcanale) != null) {
            return
        }
        val canale = NotificationChannel(idcanale, nomecanale, NotificationManager.IMPORTANCE_HIGH)
        canale.description = "Notifiche delle sveglie registrate dalle app della suite"
        canale.enableVibration(true)
        manager.createNotificationChannel(canale)
    }
    fun assicuracanalepromemoriafnz(contesto: Context) {
        val manager = contesto.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(idcanalepromemoria) != null) {
            return
        }
        val canale = NotificationChannel(idcanalepromemoria, nomecanalepromemoria, NotificationManager.IMPORTANCE_DEFAULT)
        canale.description = "Avvisi quando manca un permesso per il corretto funzionamento delle sveglie"
        manager.createNotificationChannel(canale)
    }

}
