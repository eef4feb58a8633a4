package it.dortalin.gestionesveglie

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Programma e annulla su AlarmManager gli allarmi delle sveglie e le azioni
 * del Non Disturbare automatico.
 */
object GestoreSveglie {

    // Chiave dell'extra con l'id della sveglia nell'Intent.
    const val extraIdSveglia = "idsveglia"

    // Azioni e offset di requestCode dedicati al Non Disturbare automatico, per non
    // collidere con i requestCode degli allarmi delle sveglie.
    const val azioneNdOn = "it.dortalin.gestionesveglie.ND_AUTOMATICO_ON"
    const val azioneNdOff = "it.dortalin.gestionesveglie.ND_AUTOMATICO_OFF"
    const val azioneEccezioneNdRipristina = "it.dortalin.gestionesveglie.ND_ECCEZIONE_RIPRISTINA"
    private const val offsetndon = 2_000_000
    private const val offsetndoff = 4_000_000
    private const val offsetmostra = 6_000_000
    private const val offsetndeccezione = 8_000_000
    private const val idsvegliaeccezionend = 0L
    private const val millisattesaripristinoeccezionend = 120_000L

    /**
     * Costruisce l'intent che punta a RicevitoreAllarme, passandogli l'id della
     * sveglia. Lo stesso identico intent viene costruito sia quando si programma sia
     * quando si annulla, così Android riconosce l'allarme giusto (requestCode=idsveglia
     * distingue allarmi diversi). FLAG_IMMUTABLE impedisce ad altre app di modificare
     * questo intent.
     */
    private fun intentoallarmefnz(contesto: Context, idsveglia: Long): PendingIntent {
        val intento = Intent(contesto, RicevitoreAllarme::class.java).apply {
            putExtra(extraIdSveglia, idsveglia)
        }
        return PendingIntent.getBroadcast(
            contesto,
            idsveglia.toInt(),
            intento,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun intentondfnz(contesto: Context, idsveglia: Long, azione: String): PendingIntent {
        val offset = when (azione) {
            azioneNdOn -> offsetndon
            azioneNdOff -> offsetndoff
            else -> offsetndeccezione
        }
        val intento = Intent(contesto, RicevitoreAllarme::class.java).apply {
            this.action = azione
            putExtra(extraIdSveglia, idsveglia)
        }
        return PendingIntent.getBroadcast(
            contesto,
            idsveglia.toInt() + offset,
            intento,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun intentomostrafnz(contesto: Context, idsveglia: Long): PendingIntent {
        val intento = Intent(contesto, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return PendingIntent.getActivity(
            contesto,
            idsveglia.toInt() + offsetmostra,
            intento,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Converte una data/ora in formato ISO 8601 (il formato usato nei messaggi tra
     * app e nel database) in millisecondi dal 1° gennaio 1970 (epoch, il sistema di
     * tempo di AlarmManager). Prova piu' varianti del formato. Ritorna null se nessun
     * formato riconosce la stringa.
     */
    fun millisdaisofnz(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        val formati = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss"
        )
        for (formato in formati) {
            try {
                val sdf = SimpleDateFormat(formato, Locale.US)
                if (formato.endsWith("'Z'")) {
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                }
                return sdf.parse(iso)?.time
            } catch (_: Exception) {
                // Prova il formato successivo nella lista
            }
        }
        return null
    }

    /**
     * Pianifica una singola azione di Non Disturbare: inizio o fine dell'appuntamento,
     * oppure ripristino dopo un'eccezione. Usa un allarme esatto quando e' permesso.
     * Ignora date gia' passate.
     */
    private fun programmandazionefnz(contesto: Context, idsveglia: Long, azione: String, millis: Long) {
        if (millis <= System.currentTimeMillis()) return
        val am = contesto.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intento = intentondfnz(contesto, idsveglia, azione)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, intento)
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, intento)
        }
    }

    private fun cancellandazionefnz(contesto: Context, idsveglia: Long, azione: String) {
        val am = contesto.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(intentondfnz(contesto, idsveglia, azione))
    }

    /**
     * Programma il Non Disturbare per un appuntamento non ancora finito: se e' gia'
     * iniziato lo attiva subito e programma solo la disattivazione alla fine,
     * altrimenti programma attivazione all'inizio e disattivazione alla fine.
     */
    fun programmandautomaticofnz(contesto: Context, idsveglia: Long, eventoinizio: String?, eventofine: String?) {
        val inizio = millisdaisofnz(eventoinizio) ?: return
        val fine = millisdaisofnz(eventofine) ?: return
        val ora = System.currentTimeMillis()
        if (fine <= ora) return
        if (inizio <= ora) {
            Impostazioni.abilitadisturbofnz(contesto)
            programmandazionefnz(contesto, idsveglia, azioneNdOff, fine)
            return
        }
        programmandazionefnz(contesto, idsveglia, azioneNdOn, inizio)
        programmandazionefnz(contesto, idsveglia, azioneNdOff, fine)
    }

    fun annullandautomaticofnz(contesto: Context, idsveglia: Long) {
        cancellandazionefnz(contesto, idsveglia, azioneNdOn)
        cancellandazionefnz(contesto, idsveglia, azioneNdOff)
    }

    fun programmaripristinoeccezionendfnz(contesto: Context) {
        val millis = System.currentTimeMillis() + millisattesaripristinoeccezionend
        programmandazionefnz(contesto, idsvegliaeccezionend, azioneEccezioneNdRipristina, millis)
    }

    /**
     * Pianifica l'allarme di una singola sveglia con setAlarmClock(), indicando come
     * intent da mostrare l'apertura di MainActivity. Le sveglie scadute vengono saltate.
     */
    fun programmafnz(contesto: Context, s: Sveglia) {
        if (s.dataoramillis <= System.currentTimeMillis()) return

        val am = contesto.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intento = intentoallarmefnz(contesto, s.idsveglia)

        am.setAlarmClock(
            AlarmManager.AlarmClockInfo(
                s.dataoramillis,
                intentomostrafnz(contesto, s.idsveglia)
            ),
            intento
        )
    }

    /**
     * Cancella l'allarme di una sveglia. Per rimuovere un allarme da AlarmManager
     * serve lo stesso identico PendingIntent usato per crearlo, quindi lo ricostruiamo
     * uguale a come fa programmafnz().
     */
    fun cancellafnz(contesto: Context, idsveglia: Long) {
        val am = contesto.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(intentoallarmefnz(contesto, idsveglia))
    }

    /**
     * Riprogramma tutte le sveglie attive nel database: quelle con orario futuro
     * tornano su AlarmManager, quelle con orario gia' passato vengono saltate. Per
     * ogni sveglia con ndautomatico viene riprogrammato anche il Non Disturbare.
     */
    fun riprogrammatuttefnz(contesto: Context) {
        val db = DatabaseSveglie(contesto)
        val ora = System.currentTimeMillis()

        db.leggiattive().forEach { sveglia ->
            if (sveglia.dataoramillis > ora) {
                programmafnz(contesto, sveglia)
            }
            if (sveglia.ndautomatico) {
                programmandautomaticofnz(contesto, sveglia.idsveglia, sveglia.eventoinizio, sveglia.eventofine)
            }
        }
    }
}
