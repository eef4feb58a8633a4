/*
 * Checks the background paths: the boot broadcast rebuilds every schedule, and the periodic
 * permission check posts, rewrites or removes a reminder notification. Alarms are read back from
 * the shadow AlarmManager; to fire one, its PendingIntent is sent by hand and the main looper is
 * idled so the receiver runs.
 */
package it.dortalin.gestionesveglie

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class SfondoTest {
    /**
     * A getter rather than a stored value, so each read shows the alarms as they are after the
     * latest action.
     */
    private val allarmi get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Maps each alarm to its action, or to the class of its explicit component when the intent has
     * no action, as the alarm-clock intent to RicevitoreAllarme does.
     */
    private fun destinatarifnz() = allarmi.map { shadowOf(it.operation).savedIntent.let { i -> i.action ?: i.component!!.className } }

    /**
     * The id 0 is replaced by the one the database assigns; the alarm rings tra ms from now and
     * its event runs from tra to 2 times tra ahead, so a negative tra gives an alarm in the past.
     */
    private fun sveglia(testo: String, tra: Long, stato: String = "attiva", nd: Boolean = false) = Sveglia(0L, "Agenda", "ev", System.currentTimeMillis() + tra,
        testo, null, 0, 0, 0, 0, 10, stato, null, null, null, nd, isofnz(System.currentTimeMillis() + tra), isofnz(System.currentTimeMillis() + 2 * tra))

    // Il controllo periodico scatta: Android consegna il suo allarme a RicevitoreControlloPermessi.
    private fun controllafnz() {
        // Takes the most recently scheduled permission-check alarm.
        allarmi.last { shadowOf(it.operation).savedIntent.action == "it.dortalin.gestionesveglie.CONTROLLO_PERMESSI" }.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Three records: a future one with automatic Do Not Disturb, a past one and a disabled one.
     * After boot, only the first gets an alarm clock plus on and off alarms, and the periodic
     * check is added as well.
     */
    @Test fun allAvvioRiprogrammaLeSveglieAttiveEIlControllo() {
        val db = DatabaseSveglie(app)
        val futura = db.inseriscisveglia(sveglia("Futura", 3_600_000L, nd = true))
        db.inseriscisveglia(sveglia("Passata", -3_600_000L))
        db.inseriscisveglia(sveglia("Spenta", 3_600_000L, stato = "disattivata"))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(notifiche.getNotificationChannel(Notifiche.idcanale))
        val sveglie = allarmi.filter { it.alarmClockInfo != null }
        assertEquals(futura, shadowOf(sveglie.single().operation).savedIntent.getLongExtra("idsveglia", -1L))
        assertEquals(listOf(RicevitoreAllarme::class.java.name, GestoreSveglie.azioneNdOn, GestoreSveglie.azioneNdOff,
            "it.dortalin.gestionesveglie.CONTROLLO_PERMESSI").sorted(), destinatarifnz().sorted())
        // The periodic check is the only repeating alarm, every 30 minutes (1_800_000 ms).
        assertEquals(30 * 60_000L, allarmi.single { it.interval > 0 }.interval)
    }

    /**
     * Three passes over the same reminder: a required permission missing, then only a recommended
     * one, then nothing missing.
     */
    @Test fun controlloMostraIlPromemoriaFinchéMancaUnPermesso() {
        concedipermessifnz()
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // Schedules the periodic alarm that controllafnz fires.
        ControlloPermessi.pianificafnz(app)
        controllafnz()
        // single() requires exactly one notification, and the later passes show that the reminder
        // is rewritten rather than a second one added.
        val promemoria = shadowOf(notifiche).allNotifications.single()
        assertEquals(Notifiche.idcanalepromemoria, promemoria.channelId)
        assertTrue(promemoria.extras.getString("android.text")!!.startsWith("Manca un permesso necessario"))
        // Tapping the reminder opens MainActivity with the flag that opens the permissions panel.
        val tocco = shadowOf(promemoria.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tocco.component!!.className)
        assertTrue(tocco.getBooleanExtra(MainActivity.extraApriPermessi, false))
        // Manca solo un consigliato: il testo lo dice.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, false)
        controllafnz()
        assertTrue(shadowOf(notifiche).allNotifications.single().extras.getString("android.text")!!.startsWith("Un permesso consigliato"))
        // Tutto verde: il promemoria sparisce.
        concedipermessifnz()
        controllafnz()
        assertTrue(shadowOf(notifiche).allNotifications.isEmpty())
    }
}
