/*
 * Follows the ringing path: a fired alarm reaches RicevitoreAllarme, which starts ServizioSuoneria
 * and schedules any repeat; the service posts a foreground notification whose full-screen intent
 * opens AttivitaSveglia and plays a looping alarm sound. Stopping comes from the stop action, from
 * the button in AttivitaSveglia, or from the service itself once the configured duration has
 * passed. ShadowMediaPlayer stands in for playback, so each sound URI is registered first and the
 * player the service creates is captured for inspection.
 */
package it.dortalin.gestionesveglie

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SuoneriaTest {
    /**
     * Only alarm clocks are kept, so the permission-check alarm is never fired by mistake.
     */
    private val sveglie get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.filter { it.alarmClockInfo != null }

    // L'allarme programmato scatta: Android consegna il suo PendingIntent a RicevitoreAllarme.
    private fun scattafnz() {
        // The most recently scheduled alarm clock is the one that fires.
        sveglie.last().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun registrasuonofnz(suono: Uri): () -> MediaPlayer? {
        // Registers a 60 s length (60_000 ms) with no preparation delay, so the shadow player can
        // prepare and start this URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, suono), ShadowMediaPlayer.MediaInfo(60_000, 0))
        var lettore: MediaPlayer? = null
        // The player only exists once the service creates it, so the returned function reads the
        // captured value when it is called, not now.
        ShadowMediaPlayer.setCreateListener { creato, _ -> lettore = creato }
        return { lettore }
    }

    @Test fun allarmeAvviaLaSuoneriaEProgrammaLaRipetizione() {
        // The alarm repeats every 5 minutes, with a repeat count of 2.
        val id = registrafnz("Dentista", altro = ""","ripetizioneintervallo":5,"ripetizionenumero":2""")
        val prima = DatabaseSveglie(app).leggisveglia(id)!!.dataoramillis
        scattafnz()
        val avvio = shadowOf(app).nextStartedService
        assertEquals(ServizioSuoneria::class.java.name, avvio.component!!.className)
        assertEquals(ServizioSuoneria.azioneavvia, avvio.action)
        assertEquals(id, avvio.getLongExtra("idsveglia", -1L))
        val dopo = DatabaseSveglie(app).leggisveglia(id)!!
        assertEquals(1, dopo.ripetizionifatte)
        // The first ring moves the stored time forward by 5 minutes (300_000 ms), sets the done
        // count to 1, and reschedules the alarm clock for the new time.
        assertEquals(prima + 300_000L, dopo.dataoramillis)
        assertEquals(dopo.dataoramillis, sveglie.single().alarmClockInfo!!.triggerTime)
        // Ultima ripetizione: suona ma non ne programma altre.
        scattafnz()
        assertEquals(ServizioSuoneria.azioneavvia, shadowOf(app).nextStartedService.action)
        // On the second ring the record is left exactly as after the first ring, and no new time
        // is stored.
        assertEquals(dopo, DatabaseSveglie(app).leggisveglia(id))
        // Sveglia sconosciuta: niente suona.
        RicevitoreAllarme().onReceive(app, Intent(app, RicevitoreAllarme::class.java).putExtra("idsveglia", 999L))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun suoneriaNotificaSuonaApplicaAmbienteESiFermaDaSola() {
        val suono = Uri.parse("content://media/suoni/1")
        val lettore = registrasuonofnz(suono)
        concedipermessifnz()
        // Do Not Disturb is set to Priority and the preference to turn it off is saved, so the
        // ring has a state to change.
        Impostazioni.salvatoglinondisturbarefnz(app, true)
        notifiche.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        registrafnz("Dentista", altro = ""","suono":"$suono","duratasveglia":20""")
        scattafnz()
        // Builds the service from the intent the receiver started and runs one start command with
        // startId 1.
        val servizio = Robolectric.buildService(ServizioSuoneria::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val notifica = shadowOf(servizio).lastForegroundNotification
        assertEquals(Notifiche.idcanale, notifica.channelId)
        val schermo = shadowOf(notifica.fullScreenIntent).savedIntent
        assertEquals(AttivitaSveglia::class.java.name, schermo.component!!.className)
        assertEquals("Dentista", schermo.getStringExtra(AttivitaSveglia.extraTesto))
        // During the ring the filter is back to ALL, so Do Not Disturb was turned off.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifiche.currentInterruptionFilter)
        val riproduzione = shadowOf(lettore()!!)
        assertEquals(ShadowMediaPlayer.State.STARTED, riproduzione.state)
        assertTrue(lettore()!!.isLooping)
        assertEquals(AudioAttributes.USAGE_ALARM, riproduzione.audioAttributes.usage)
        // Advancing the clock by the 20 seconds set in duratasveglia is enough for the service to
        // stop itself and release the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(shadowOf(servizio).isStoppedBySelf)
        assertEquals(ShadowMediaPlayer.State.END, riproduzione.state)
    }

    @Test fun fermaSpegneSuonoENotifica() {
        // The record has no sound of its own, so it is the default alarm URI that must be
        // registered with the shadow player.
        val lettore = registrasuonofnz(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        val id = registrafnz("Dentista")
        val avvio = Intent(app, ServizioSuoneria::class.java).setAction(ServizioSuoneria.azioneavvia).putExtra("idsveglia", id)
        val controllore = Robolectric.buildService(ServizioSuoneria::class.java, avvio).create().startCommand(0, 1)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(lettore()!!).state)
        // A second command with startId 2 carries the stop action to the same running service.
        controllore.withIntent(Intent(app, ServizioSuoneria::class.java).setAction(ServizioSuoneria.azioneferma)).startCommand(0, 2)
        val servizio = shadowOf(controllore.get())
        assertTrue(servizio.isStoppedBySelf)
        // Stopping removes the foreground state and the notification, and releases the player.
        assertTrue(servizio.isForegroundStopped)
        assertTrue(servizio.notificationShouldRemoved)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lettore()!!).state)
    }

    @Test fun sconosciutaNonSuona() {
        // An id with no record makes the service stop itself without ever entering the foreground.
        val avvio = Intent(app, ServizioSuoneria::class.java).setAction(ServizioSuoneria.azioneavvia).putExtra("idsveglia", 999L)
        val servizio = Robolectric.buildService(ServizioSuoneria::class.java, avvio).create().startCommand(0, 1).get()
        assertNull(shadowOf(servizio).lastForegroundNotification)
        assertTrue(shadowOf(servizio).isStoppedBySelf)
    }

    @Test fun attivitaSvegliaMostraIlTestoEFerma() {
        // La sveglia compare sopra il blocco schermo.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val intento = Intent(app, AttivitaSveglia::class.java).putExtra(AttivitaSveglia.extraTesto, "Dentista")
        val attivita = Robolectric.buildActivity(AttivitaSveglia::class.java, intento).setup().get()
        // The layout is a single group under the content view, holding the title, the text and the
        // stop button at positions 0, 1 and 2.
        val radice = attivita.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertEquals("Sveglia", (radice.getChildAt(0) as TextView).text)
        assertEquals("Dentista", (radice.getChildAt(1) as TextView).text)
        (radice.getChildAt(2) as Button).performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(ServizioSuoneria::class.java.name, stop.component!!.className)
        assertEquals(ServizioSuoneria.azioneferma, stop.action)
        // The button sends the stop action to the ringing service and then finishes the screen.
        assertTrue(attivita.isFinishing)
    }
}
