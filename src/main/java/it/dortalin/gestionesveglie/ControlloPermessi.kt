/*
 * pianificafnz registers a repeating RTC_WAKEUP alarm whose broadcast goes to
 * RicevitoreControlloPermessi with azionecontrollo as its action. controllaenotificafnz runs one
 * check: it asks for a listener rebind, reads controllostatopermessifnz, and then either cancels
 * the reminder or posts it with wording chosen by mancanecessario. The request codes and the
 * notification id are fixed constants. As a result, repeated calls reuse the same alarm and the
 * same notification slot instead of adding new ones.
 */
package it.dortalin.gestionesveglie

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

// Controllo periodico dei permessi "importanti".
//
// Ogni ~30 minuti controlla i permessi in background: se ne manca uno necessario o
// consigliato mostra un promemoria in barra di stato, altrimenti lo toglie.

object ControlloPermessi {

    private const val azionecontrollo = "it.dortalin.gestionesveglie.CONTROLLO_PERMESSI"

    /**
     * Distinct request codes keep the alarm broadcast and the tap intent as separate
     * PendingIntents, and the shared notification id is what lets cancel remove the reminder that
     * was posted.
     */
    private const val glocodicerichiestacontrollo = 7301
    private const val glocodicerichiestatoccopromemoria = 7302
    private const val gloidnotificapromemoria = 7300

    // Ogni quanto ripetere il controllo: 30 minuti.
    private const val glointervallocontrollo = 30L * 60L * 1000L

    private fun intentocontrollofnz(contesto: Context): PendingIntent {
        val intento = Intent(contesto, RicevitoreControlloPermessi::class.java).apply {
            action = azionecontrollo
        }
        // The same request code and intent give back the same PendingIntent, so calling
        // pianificafnz again replaces the earlier schedule rather than adding a second one.
        return PendingIntent.getBroadcast(
            contesto,
            glocodicerichiestacontrollo,
            intento,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // Pianifica il controllo periodico, inesatto (setInexactRepeating).
    fun pianificafnz(contesto: Context) {
        val am = contesto.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The first run comes one interval after scheduling, so an alarm set at 10:00 fires around
        // 10:30, not at once, and the inexact timing lets the system shift it.
        val primoall = System.currentTimeMillis() + glointervallocontrollo
        am.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            primoall,
            glointervallocontrollo,
            intentocontrollofnz(contesto)
        )
    }

    // Esegue il controllo e mostra (o nasconde) il promemoria in barra di stato.
    fun controllaenotificafnz(contesto: Context) {
        // Riaggancia l'ascolto notifiche, se abilitato.
        AscoltoDisturbo.riagganciafnz(contesto)
        val gestore = contesto.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val stato = controllostatopermessifnz(contesto)

        // With every permission in place the reminder is removed, so a permission granted later
        // clears it at the next check.
        if (stato.tuttoverde) {
            gestore.cancel(gloidnotificapromemoria)
            return
        }

        // The builder below names the channel canale_promemoria_permessi, and from API 26 a
        // notification is shown only on a channel that exists.
        Notifiche.assicuracanalepromemoriafnz(contesto)

        // Tocco sul promemoria: apre l'app sui permessi.
        val intentoapertura = Intent(contesto, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity context, and CLEAR_TOP
            // brings back an existing MainActivity by clearing the activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("apripermessi", true)
        }
        val pendingapertura = PendingIntent.getActivity(
            contesto,
            glocodicerichiestatoccopromemoria,
            intentoapertura,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Without a missing necessary permission, the check failed only because a recommended one
        // is missing, which gets the milder wording.
        val testo = if (stato.mancanecessario)
            "Manca un permesso necessario: le sveglie potrebbero non suonare. Tocca per sistemarlo."
        else
            "Un permesso consigliato non e' attivo: le sveglie potrebbero non essere affidabili. Tocca per sistemarlo."

        // setAutoCancel removes the reminder on tap, but the next check that is not all green
        // posts it again under the same id.
        val promemoria = Notification.Builder(contesto, "canale_promemoria_permessi")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Gestione Sveglie: permesso mancante")
            .setContentText(testo)
            .setStyle(Notification.BigTextStyle().bigText(testo))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pendingapertura)
            .build()

        // A failure to post is ignored, and the next scheduled check runs the whole sequence
        // again.
        try { gestore.notify(gloidnotificapromemoria, promemoria) } catch (_: Exception) {}
    }
}
