/*
 * Drives the main screen of MainActivity under Robolectric: each test prepares permissions and
 * stored alarms, opens the screen, acts through the Compose tree, then checks the database, the
 * shadow AlarmManager or the next intent the app sent. Launched scenarios are kept in scena so the
 * After method can close them. rientrafnz replays a pause and resume, which is how these tests
 * show that the screen re-reads stored alarms, the Do Not Disturb state and the permissions when
 * the user comes back. Screen content is located by visible text, content description, or the
 * position of a node among toggles and text fields.
 */
package it.dortalin.gestionesveglie

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The size qualifier applies to every test in the class, giving each one a 400 by 1500 dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1500dp")
class SchermataSveglieTest {
    /**
     * The empty rule launches nothing itself; it finds the Compose content of whatever activity
     * the test starts, through ActivityScenario or a Robolectric controller.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Stays null when a test builds its activity with a Robolectric controller; such a test tears
     * the activity down itself.
     */
    private var scena: ActivityScenario<MainActivity>? = null
    /**
     * Closing the scenario destroys the activity after every test that used avviafnz.
     */
    @After fun chiudifnz() { scena?.close() }
    /**
     * Records the scenario before returning it, so the After method closes it even if the test
     * fails partway through.
     */
    private fun avviafnz() = ActivityScenario.launch(MainActivity::class.java).also { scena = it }

    // Le sole sveglie (setAlarmClock), non il controllo periodico dei permessi.
    private fun sveglieprogrammatefnz() =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.filter { it.alarmClockInfo != null }
    /**
     * Each call takes the next queued intent, so two calls in a row return two successive
     * launches.
     */
    private fun prossimaattivitafnz() = shadowOf(app).nextStartedActivity

    private fun rientrafnz(scena: ActivityScenario<MainActivity>) {
        // Going down to CREATED runs onPause and onStop; going back up runs onStart and onResume,
        // as when the user returns to the app.
        scena.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * The placeholder is visible while the list is empty; the alarm is stored after the screen is
     * already open, so only the resume can make its row appear.
     */
    @Test fun listaMostraLeSveglieEIlSegnapostoERicaricaAlRitorno() {
        concedipermessifnz()
        val scena = avviafnz()
        compose.onNodeWithText("--- elenco svegliee in ingresso testo in arrivo ---").assertIsDisplayed()
        // Extra fields go in as a fragment that starts with a comma; the colour added here is not
        // checked below.
        val id = registrafnz("Dentista", altro = ""","colore":"#FF0000"""")
        rientrafnz(scena)
        // The expected time is read back from the database so the detail line matches whatever
        // time was stored, formatted as day/month/year hours:minutes in the Italian locale.
        val quando = DatabaseSveglie(app).leggisveglia(id)!!.dataoramillis
        compose.onNodeWithText("Dentista").assertIsDisplayed()
        compose.onNodeWithText("App: Agenda - ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).format(Date(quando))} - attiva").assertIsDisplayed()
        compose.onNodeWithText("--- elenco svegliee in ingresso testo in arrivo ---").assertDoesNotExist()
    }

    /**
     * The alarm is stored before the screen opens, so the first assertion proves it was scheduled
     * before Disattiva is pressed.
     */
    @Test fun disattivaToglieAllarmeERiga() {
        concedipermessifnz()
        val id = registrafnz("Dentista")
        avviafnz()
        assertEquals(1, sveglieprogrammatefnz().size)
        compose.onNodeWithText("Disattiva").performClick()
        compose.onNodeWithText("Dentista").assertDoesNotExist()
        // Disattiva keeps the record and only changes its state, whereas the Cancella test below
        // expects the record to be gone.
        assertEquals("disattivata", DatabaseSveglie(app).leggisveglia(id)!!.stato)
        assertTrue(sveglieprogrammatefnz().isEmpty())
    }

    @Test fun cancellaToglieAllarmeERiga() {
        concedipermessifnz()
        val ora = System.currentTimeMillis()
        // The record asks for automatic Do Not Disturb over a window from 10 minutes (600_000 ms)
        // to 20 minutes (1_200_000 ms) ahead, so its on and off alarms exist before the tap.
        val id = registrafnz("Dentista", altro = ""","ndautomatico":true,"eventoinizio":"${isofnz(ora + 600_000)}","eventofine":"${isofnz(ora + 1_200_000)}"""")
        avviafnz()
        compose.onNodeWithContentDescription("Cancella sveglia").performClick()
        compose.onNodeWithText("Dentista").assertDoesNotExist()
        assertNull(DatabaseSveglie(app).leggisveglia(id))
        assertTrue(sveglieprogrammatefnz().isEmpty())
        // Anche il Non disturbare automatico della sveglia cancellata non scatta piu'.
        val azioni = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { shadowOf(it.operation).savedIntent.action }
        // This scans every scheduled alarm, not just alarm clocks, because the Do Not Disturb
        // switches are ordinary alarms told apart by the action of their intent.
        assertTrue(azioni.none { it == GestoreSveglie.azioneNdOn || it == GestoreSveglie.azioneNdOff })
    }

    @Test fun fermaMandaLoStopAllaSuoneria() {
        concedipermessifnz()
        registrafnz("Dentista")
        avviafnz()
        compose.onNodeWithText("Ferma").performClick()
        // Ferma does not stop the sound directly; it sends a stop action to the ringing service as
        // a started-service intent.
        val servizio = shadowOf(app).nextStartedService
        assertEquals(ServizioSuoneria::class.java.name, servizio.component!!.className)
        assertEquals("it.dortalin.gestionesveglie.FERMA_SUONERIA", servizio.action)
    }

    /**
     * The three alarms are 1, 2 and 3 hours ahead (3_600_000, 7_200_000, 10_800_000 ms); only the
     * two that carry an apertura block get an Apri app button.
     */
    @Test fun apriAppUsaIlLinkPoiIlPacchettoESoloSeCe() {
        concedipermessifnz()
        installaappfnz("com.example.agenda", "Agenda")
        registrafnz("Link", 3_600_000L, ""","apertura":{"package":"com.example.agenda","deeplink":"agenda://evento/1"}""")
        registrafnz("Pacchetto", 7_200_000L, ""","apertura":{"package":"com.example.agenda"}""")
        registrafnz("Niente", 10_800_000L)
        avviafnz()
        val pulsanti = compose.onAllNodesWithContentDescription("Apri app")
        pulsanti.assertCountEquals(2)
        // The index assumes the Link row comes first, so the first button must open the stored
        // deeplink as the intent data.
        pulsanti[0].performClick()
        assertEquals(Uri.parse("agenda://evento/1"), prossimaattivitafnz().data)
        pulsanti[1].performClick()
        val lancio = prossimaattivitafnz()
        // Either field may name the target, depending on how the launch intent was built, so
        // whichever one is set is compared.
        assertEquals("com.example.agenda", lancio.`package` ?: lancio.component!!.packageName)
        assertTrue(lancio.hasCategory(Intent.CATEGORY_LAUNCHER))
    }

    /**
     * The header shows the Do Not Disturb state; the Priority filter counts as on, but the label
     * only changes after a resume.
     */
    @Test fun intestazioneMostraNdInfoESito() {
        concedipermessifnz()
        val scena = avviafnz()
        compose.onNodeWithText("v0.150").assertIsDisplayed()
        compose.onNodeWithText("ND spento").assertIsDisplayed()
        notifiche.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        rientrafnz(scena)
        compose.onNodeWithText("ND attivo").assertIsDisplayed()
        // The ? button opens a dialog titled with the app name and version, and Chiudi removes it.
        compose.onNodeWithText("?").performClick()
        compose.onNodeWithText("Gestione Sveglie v0.150").assertIsDisplayed()
        compose.onNodeWithText("Chiudi").performClick()
        compose.onNodeWithText("Gestione Sveglie v0.150").assertDoesNotExist()
        // The author button starts an activity whose data is a web address.
        compose.onNodeWithContentDescription("Autore").performClick()
        assertEquals(Uri.parse("https://autore.example"), prossimaattivitafnz().data)
    }

    /**
     * Without exact-alarm permission the screen shows a block message and hides the settings
     * sections; Concedi opens the system page for this package.
     */
    @Test fun senzaSveglieEsatteBloccaFinoAlPermessoERiapreLaPagina() {
        concedipermessifnz()
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val scena = avviafnz()
        compose.onNodeWithText("Permessi necessari mancanti", substring = true).assertIsDisplayed()
        compose.onNodeWithText("SVEGLIA E SILENZIO").assertDoesNotExist()
        compose.onNodeWithText("Concedi").performClick()
        val pagina = prossimaattivitafnz()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pagina.action)
        assertEquals(Uri.parse("package:" + app.packageName), pagina.data)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The permission changes while the app is in the background; the resume is what re-checks
        // it and removes the block.
        rientrafnz(scena)
        compose.onNodeWithText("Permessi necessari mancanti", substring = true).assertDoesNotExist()
        compose.onNodeWithText("SVEGLIA E SILENZIO").assertIsDisplayed()
    }

    // Il tocco sul promemoria con l'app aperta: il riquadro si apre, e si riapre al tocco successivo.
    // (The test rule runs a LaunchedEffect at once, before the resume replay that a phone delivers
    // first, so a cold start with the extra is not reproduced here.)
    @Test fun promemoriaApreIlRiquadroAncheUnaSecondaVolta() {
        concedipermessifnz()
        // With battery optimisation still on, a recommended permission is missing but none of the
        // required ones are, so a warning banner appears instead of the block.
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, false)
        // A controller is used instead of ActivityScenario so that newIntent can deliver
        // onNewIntent to the running activity.
        val controllore = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Alcuni permessi non sono attivi", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Nessuna ottimizzazione batteria").assertDoesNotExist()
        // This is the same extra the permission reminder's tap intent carries in SfondoTest.
        val tocco = Intent(app, MainActivity::class.java).putExtra(MainActivity.extraApriPermessi, true)
        controllore.newIntent(tocco)
        // The panel opens at the battery row, and its text says the system may delay the alarms.
        compose.onNodeWithText("Ottimizzata: il sistema puo' ritardare le sveglie.").assertIsDisplayed()
        compose.onNodeWithText("PERMESSI").performClick()
        // Tapping the PERMESSI heading collapses the panel again.
        compose.onNodeWithText("Nessuna ottimizzazione batteria").assertDoesNotExist()
        controllore.newIntent(tocco)
        // The second delivery reopens the panel, so the extra is handled every time it arrives and
        // not just once.
        compose.onNodeWithText("Nessuna ottimizzazione batteria").assertIsDisplayed()
        // Torn down by hand because scena is null in this test.
        controllore.pause().stop().destroy()
    }

    /**
     * Policy access is revoked so that turning on the Do Not Disturb toggle must also open the
     * system access page; the preference is still saved at once.
     */
    @Test fun sveglieESilenzioSalvaSubito() {
        concedipermessifnz()
        shadowOf(notifiche).setNotificationPolicyAccessGranted(false)
        avviafnz()
        compose.onNodeWithText("SVEGLIA E SILENZIO").performClick()
        // Toggles and fields are picked by their order on screen: the first toggle controls Do Not
        // Disturb and the second controls volumes.
        compose.onAllNodes(isToggleable())[0].performClick()
        assertTrue(Impostazioni.toglinondisturbarefnz(app))
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, prossimaattivitafnz().action)
        compose.onAllNodes(isToggleable())[1].performClick()
        assertTrue(Impostazioni.impostavolumifnz(app))
        // Every edit is checked straight after, with no save button, so each change is stored as
        // soon as it is typed; the first field showing 80 maps to vol_chiamate.
        compose.onAllNodes(hasSetTextAction() and hasText("80"))[0].performTextReplacement("55")
        assertEquals(55, Impostazioni.volumecanalefnz(app, "vol_chiamate"))
        compose.onAllNodes(hasSetTextAction() and hasText("17"))[0].performTextReplacement("30")
        // The field showing 17 maps to vwnd_multimedia in the widget settings.
        assertEquals(30, ImpostazioniWidgetnd.volumefnz(app, "vwnd_multimedia"))
        // The third toggle is switched on before the profile name field, which starts as Normale,
        // is edited.
        compose.onAllNodes(isToggleable())[2].performClick()
        compose.onNode(hasSetTextAction() and hasText("Normale")).performTextReplacement("Sera")
        assertEquals("Sera", Impostazioni.nomeprofilosuonofnz(app))
    }

    /**
     * Two apps are installed so that the search has one to keep and one to drop.
     */
    @Test fun eccezioniElencaFiltraESalva() {
        concedipermessifnz()
        installaappfnz("com.example.antifurto", "Allarme Auto")
        installaappfnz("com.example.meteo", "Meteo")
        avviafnz()
        compose.onNodeWithText("ECCEZIONI NON DISTURBARE").performClick()
        compose.onNodeWithText("Meteo").assertIsDisplayed()
        val ricerca = compose.onNode(hasSetTextAction() and hasText("Cerca app"))
        // The lowercase query still keeps Allarme Auto, whose package name does not contain it, so
        // the match is on the label and ignores case.
        ricerca.performTextInput("allarme")
        compose.onNodeWithText("Meteo").assertDoesNotExist()
        // onNode fails when more than one node matches, so this also proves that exactly one app
        // is left after filtering.
        compose.onNode(isToggleable()).performClick()
        assertTrue(Impostazioni.eccezionendattivafnz(app, "com.example.antifurto"))
        ricerca.performTextReplacement("zzz")
        // A query that matches nothing shows the empty-list message.
        compose.onNodeWithText("Nessuna app trovata.").assertIsDisplayed()
    }
}
