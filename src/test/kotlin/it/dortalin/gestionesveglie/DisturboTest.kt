/*
 * Robolectric tests of the Do Not Disturb behaviour: automatic DND around an appointment,
 * notifications from exception apps turning DND off and its later restore, alarms from other apps,
 * and the DND widget. The tests drive the code the way the system would: by firing the
 * PendingIntents scheduled in the shadow AlarmManager, calling AscoltoDisturbo callbacks on a
 * service built by Robolectric, and clicking the widget's views. They then check the interruption
 * filter, the latest toast and the widget icon. The shared host helpers grant permissions and
 * register alarms through the provider.
 */
package it.dortalin.gestionesveglie

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DisturboTest {
    /**
     * A getter, so each assertion reads the filter as it is at that moment.
     */
    private val filtro get() = notifiche.currentInterruptionFilter
    private val widget get() = shadowOf(android.appwidget.AppWidgetManager.getInstance(app))

    // Android consegna a RicevitoreAllarme l'allarme programmato con questa azione.
    private fun scattafnz(azione: String) {
        // Takes the last scheduled alarm with that action; if there is none, last throws and the
        // test fails.
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .last { shadowOf(it.operation).savedIntent.action == azione }.operation!!.send()
        // Runs the broadcast and any work it posted on the main looper before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only the package and the category change between calls; the id, user and other fields are
     * fixed.
     */
    private fun notificafnz(pacchetto: String, categoria: String) = StatusBarNotification(pacchetto, pacchetto, 1, null, 0, 0,
        Notification.Builder(app, "c").setCategory(categoria).build(), Process.myUserHandle(), null, 0L)

    /**
     * Compares by the resource id the icon drawable was created from, not by the drawable itself.
     */
    private fun iconafnz(id: Int) =
        shadowOf((widget.getViewFor(id).findViewById<ImageView>(R.id.widgetnd_icona))!!.drawable).createdFromResId

    @Test fun ndAutomaticoAccendeESpegneAgliOrariDellAppuntamento() {
        concedipermessifnz()
        val ora = System.currentTimeMillis()
        // Start is 10 minutes (600_000 ms) ahead and end is 20 minutes (1_200_000 ms) ahead; both
        // are in the future, so on and off are scheduled as alarms.
        registrafnz("Riunione", altro = ""","ndautomatico":true,"eventoinizio":"${isofnz(ora + 600_000)}","eventofine":"${isofnz(ora + 1_200_000)}"""")
        scattafnz(GestoreSveglie.azioneNdOn)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, filtro)
        scattafnz(GestoreSveglie.azioneNdOff)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, filtro)
    }

    @Test fun notificaDaAppEccezioneSpegneNdEPoiLoRipristina() {
        concedipermessifnz()
        Impostazioni.impostaeccezionendfnz(app, "com.example.antifurto", true)
        notifiche.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        val ascolto = Robolectric.buildService(AscoltoDisturbo::class.java).create().get()
        // "com.example.meteo" is not an exception, so the filter stays PRIORITY.
        ascolto.onNotificationPosted(notificafnz("com.example.meteo", Notification.CATEGORY_MESSAGE))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, filtro)
        ascolto.onNotificationPosted(notificafnz("com.example.antifurto", Notification.CATEGORY_MESSAGE))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, filtro)
        // Restoring turns DND back on and clears the flag that records that an exception turned it
        // off.
        scattafnz(GestoreSveglie.azioneEccezioneNdRipristina)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, filtro)
        assertFalse(Impostazioni.flagspentoperundeccezionefnz(app))
        // Un secondo ripristino non tocca un Non disturbare che l'eccezione non ha spento.
        notifiche.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        // With the flag now clear, restoring leaves the filter at ALL.
        scattafnz(GestoreSveglie.azioneEccezioneNdRipristina)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, filtro)
    }

    @Test fun sveglieDiAltreAppApplicanoLAmbienteLeProprieNo() {
        concedipermessifnz()
        Impostazioni.salvatoglinondisturbarefnz(app, true)
        notifiche.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        val ascolto = Robolectric.buildService(AscoltoDisturbo::class.java).create().get()
        // This app's own alarm notification leaves DND untouched; another app's alarm turns it off
        // because toglinondisturbare is on.
        ascolto.onNotificationPosted(notificafnz(app.packageName, Notification.CATEGORY_ALARM))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, filtro)
        ascolto.onNotificationPosted(notificafnz("com.example.orologio", Notification.CATEGORY_ALARM))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, filtro)
    }

    @Test fun cambioDiFiltroAggiornaIlWidget() {
        val id = widget.createWidget(WidgetND::class.java, R.layout.widget_nd)
        // No permissions are granted here; the widget starts green under the default ALL filter,
        // and ALARMS counts as red just like PRIORITY.
        assertEquals(R.drawable.ic_widgetnd_verde, iconafnz(id))
        val ascolto = Robolectric.buildService(AscoltoDisturbo::class.java).create().get()
        ascolto.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_ALARMS)
        assertEquals(R.drawable.ic_widgetnd_rosso, iconafnz(id))
        ascolto.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_ALL)
        assertEquals(R.drawable.ic_widgetnd_verde, iconafnz(id))
    }

    @Test fun toccoSulWidgetCommutaNdEVolumi() {
        concedipermessifnz()
        Impostazioni.salvatoglinondisturbarefnz(app, true)
        Impostazioni.salvaimpostavolumifnz(app, true)
        val audio = app.getSystemService(android.media.AudioManager::class.java)!!
        val id = widget.createWidget(WidgetND::class.java, R.layout.widget_nd)
        widget.getViewFor(id).findViewById<android.view.View>(R.id.widgetnd_radice)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, filtro)
        assertEquals("Non disturbare attivo", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_widgetnd_rosso, iconafnz(id))
        // Volumi del widget: Multimedia al 17%.
        val massimo = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)
        // Music volume is 17% of the maximum, rounded; for example a maximum of 15 gives
        // round(2.55) = 3.
        assertEquals(Math.round(0.17f * massimo), audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC))
        widget.getViewFor(id).findViewById<android.view.View>(R.id.widgetnd_radice)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, filtro)
        assertEquals("Non disturbare disattivato", ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_widgetnd_verde, iconafnz(id))
    }

    /**
     * Without concedipermessifnz there is no DND policy access, so the tap only shows the toast
     * and leaves the filter at ALL.
     */
    @Test fun toccoSenzaPermessoLoDice() {
        val id = widget.createWidget(WidgetND::class.java, R.layout.widget_nd)
        widget.getViewFor(id).findViewById<android.view.View>(R.id.widgetnd_radice)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Manca il permesso Accesso a Non disturbare"))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, filtro)
    }
}
