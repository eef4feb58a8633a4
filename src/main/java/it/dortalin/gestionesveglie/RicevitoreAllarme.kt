/*
 * Handles alarm broadcasts. Three Do Not Disturb actions are passed to Impostazioni and stop
 * there. Any other intent counts as an alarm firing. The receiver loads that alarm through its
 * "idsveglia" extra, starts the ringtone as a foreground service and, if repetitions remain, saves
 * and schedules the next occurrence.
 */
package it.dortalin.gestionesveglie

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RicevitoreAllarme : BroadcastReceiver() {
    override fun onReceive(contesto: Context, intento: Intent) {
        when (intento.action) {
            "it.dortalin.gestionesveglie.ND_ECCEZIONE_RIPRISTINA" -> {
                Impostazioni.ripristinaeccezionendfnz(contesto)
                return
            }
            "it.dortalin.gestionesveglie.ND_AUTOMATICO_OFF" -> {
                Impostazioni.disabilitadisturbofnz(contesto)
                return
            }
            "it.dortalin.gestionesveglie.ND_AUTOMATICO_ON" -> {
                Impostazioni.abilitadisturbofnz(contesto)
                return
            }
        }
        // A missing extra reads as -1. The alarm is then ignored, as it is for an id that no
        // longer exists in the database.
        val idsveglia = intento.getLongExtra("idsveglia", -1L)
        if (idsveglia < 0L) {
            return
        }
        val database = DatabaseSveglie(contesto)
        val sveglia = database.leggisveglia(idsveglia)
        if (sveglia == null) {
            return
        }
        val intentoSuoneria = Intent(contesto, ServizioSuoneria::class.java).apply {
            action = "it.dortalin.gestionesveglie.AVVIA_SUONERIA"
            putExtra("idsveglia", idsveglia)
        }
        contesto.startForegroundService(intentoSuoneria)
        val ripetizionefattasuccessiva = sveglia.ripetizionifatte + 1
        // Example: fatte 0, numero 3, interval 5 gives the next alarm at stored time +5 minutes
        // with count 1. At count 2 the next count is 3, which is not below 3, so no more repeats
        // follow.
        if (sveglia.ripetizioneintervallo > 0 && ripetizionefattasuccessiva < sveglia.ripetizionenumero) {
            val svegliaSuccessiva = sveglia.copy(
                dataoramillis = sveglia.dataoramillis + sveglia.ripetizioneintervallo * 60_000L,
                ripetizionifatte = ripetizionefattasuccessiva,
                stato = "attiva"
            )
            database.aggiornasveglia(svegliaSuccessiva)
            GestoreSveglie.programmafnz(contesto, svegliaSuccessiva)
        }
    }
}
