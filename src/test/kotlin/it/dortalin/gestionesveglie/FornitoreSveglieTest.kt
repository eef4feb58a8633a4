/*
 * Tests the provider's JSON requests (registra, modifica, cancella) and who may change an alarm.
 * Each request goes through inviafnz, which calls the provider's call method. The answer carries
 * an esito of successo, rifiuto or errore, plus a dettaglio for rejections. Results are checked
 * against the row stored by DatabaseSveglie and against the alarms scheduled in the shadow
 * AlarmManager.
 */
package it.dortalin.gestionesveglie

import android.app.AlarmManager
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FornitoreSveglieTest {
    /**
     * A getter, so every use reads the current list of scheduled alarms.
     */
    private val allarmi get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val db get() = DatabaseSveglie(app)
    /**
     * The ringing alarm has no action (null); the DND alarms carry azioneNdOn and azioneNdOff.
     */
    private fun azionifnz() = allarmi.map { shadowOf(it.operation).savedIntent.action }

    @Test fun registraMemorizzaEProgrammaLaSveglia() {
        val tra = 3_600_000L
        val id = registrafnz("Dentista", tra)
        val sveglia = db.leggisveglia(id)!!
        assertEquals("attiva", sveglia.stato)
        assertEquals("Dentista", sveglia.testonotifica)
        // single() also checks that exactly one alarm exists, scheduled as an alarm clock at the
        // stored time.
        assertEquals(sveglia.dataoramillis, allarmi.single().alarmClockInfo!!.triggerTime)
        assertEquals(id, shadowOf(allarmi.single().operation).savedIntent.getLongExtra("idsveglia", -1L))
    }

    @Test fun registraNelPassatoLaSalvaScadutaSenzaProgrammarla() {
        // A date in 2020 is in the past: the alarm is stored as "scaduta" and nothing is
        // scheduled.
        val esito = inviafnz("""{"operazione":"registra","appmittente":"Agenda","ideventosorgente":"e",
            "testonotifica":"Ieri","dataorasveglia":"2020-01-01T08:00:00"}""")
        assertEquals("successo", esito.getString("esito"))
        assertEquals("scaduta", db.leggisveglia(esito.getLong("idsveglia"))!!.stato)
        assertTrue(allarmi.isEmpty())
    }

    @Test fun ndAutomaticoProgrammaInizioEFineOAttivaSubito() {
        val ora = System.currentTimeMillis()
        registrafnz("Futuro", altro = ""","ndautomatico":true,"eventoinizio":"${isofnz(ora + 600_000)}","eventofine":"${isofnz(ora + 1_200_000)}"""")
        // Three alarms: the ringing alarm (null action), DND on and DND off. Sorting with null as
        // "" makes the check independent of order.
        assertEquals(listOf(null, GestoreSveglie.azioneNdOn, GestoreSveglie.azioneNdOff).sortedBy { it ?: "" }, azionifnz().sortedBy { it ?: "" })
        // Appuntamento gia' iniziato: il Non disturbare si accende ora e resta solo la fine.
        shadowOf(notifiche).setNotificationPolicyAccessGranted(true)
        // Start is 10 minutes ago, so DND turns on right away and only an off alarm is added: NdOn
        // stays at 1 (from "Futuro") and NdOff reaches 2.
        registrafnz("Iniziato", altro = ""","ndautomatico":true,"eventoinizio":"${isofnz(ora - 600_000)}","eventofine":"${isofnz(ora + 1_200_000)}"""")
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifiche.currentInterruptionFilter)
        assertEquals(1, azionifnz().count { it == GestoreSveglie.azioneNdOn })
        assertEquals(2, azionifnz().count { it == GestoreSveglie.azioneNdOff })
    }

    @Test fun modificaCambiaICampiDatiERiprogramma() {
        val id = registrafnz("Dentista", altro = ""","colore":"#FF0000","suono":"content://suono/1","ripetizioneintervallo":5,"ripetizionenumero":3""")
        db.aggiornastato(id, "attiva", 2)
        val nuova = System.currentTimeMillis() + 7_200_000L
        // Fields left out, such as colore, keep their value; suono "" is stored as null; the test
        // expects ripetizionifatte back at 0 after the change.
        val esito = inviafnz("""{"operazione":"modifica","idsveglia":$id,"testonotifica":"Spostato","suono":"",
            "dataorasveglia":"${isofnz(nuova)}"}""")
        assertEquals("successo", esito.getString("esito"))
        val sveglia = db.leggisveglia(id)!!
        assertEquals("Spostato", sveglia.testonotifica)
        assertEquals("#FF0000", sveglia.colore)
        assertNull(sveglia.suono)
        assertEquals(0, sveglia.ripetizionifatte)
        // isofnz writes whole seconds, so the expected time is truncated: 1_700_000_123_456
        // becomes 1_700_000_123_000.
        assertEquals(nuova / 1000 * 1000, allarmi.single().alarmClockInfo!!.triggerTime)
        // An unknown id is rejected, not created.
        assertEquals("rifiuto", inviafnz("""{"operazione":"modifica","idsveglia":999}""").getString("esito"))
    }

    @Test fun cancellaToglieSvegliaEAllarmiEPoiRifiuta() {
        val id = registrafnz("Dentista")
        assertEquals("successo", inviafnz("""{"operazione":"cancella","idsveglia":$id}""").getString("esito"))
        assertNull(db.leggisveglia(id))
        assertTrue(allarmi.isEmpty())
        // A second delete of the same id is rejected because the row is gone.
        assertEquals("rifiuto", inviafnz("""{"operazione":"cancella","idsveglia":$id}""").getString("esito"))
    }

    @Test fun soloLAppCheLaRegistraModificaOCancella() {
        val esito = inviafnz("""{"operazione":"registra","appmittente":"Agenda","ideventosorgente":"e","testonotifica":"Dentista",
            "dataorasveglia":"2030-01-01T08:00:00"}""", chiamante = "com.example.agenda")
        val id = esito.getLong("idsveglia")
        assertEquals("rifiuto", inviafnz("""{"operazione":"modifica","idsveglia":$id,"testonotifica":"Altro"}""", chiamante = "com.example.altra").getString("esito"))
        assertEquals("rifiuto", inviafnz("""{"operazione":"cancella","idsveglia":$id}""", chiamante = "com.example.altra").getString("esito"))
        assertEquals("Dentista", db.leggisveglia(id)!!.testonotifica)
        // Both rejected requests left the text and the single alarm unchanged.
        assertEquals(1, allarmi.size)
        assertEquals("successo", inviafnz("""{"operazione":"modifica","idsveglia":$id,"testonotifica":"Spostato"}""", chiamante = "com.example.agenda").getString("esito"))
        assertEquals("successo", inviafnz("""{"operazione":"cancella","idsveglia":$id}""", chiamante = "com.example.agenda").getString("esito"))
        assertTrue(allarmi.isEmpty())
    }

    @Test fun richiesteSbagliateRispondonoSenzaEccezioni() {
        val valida = """{"operazione":"registra","appmittente":"A","ideventosorgente":"e","testonotifica":"T","dataorasveglia":"2030-01-01T08:00:00"}"""
        // Any method name other than metodoinvia is rejected even with a valid body.
        assertEquals("rifiuto", inviafnz(valida, metodo = "altro").getString("esito"))
        assertEquals("rifiuto", inviafnz("""{"operazione":"boh"}""").getString("esito"))
        val vuoto = inviafnz(valida.replace("\"testonotifica\":\"T\"", "\"testonotifica\":\"\""))
        assertEquals("rifiuto", vuoto.getString("esito"))
        assertEquals("Campo obbligatorio mancante: testonotifica", vuoto.getString("dettaglio"))
        assertEquals("Data/ora sveglia non valida", inviafnz(valida.replace("2030-01-01T08:00:00", "domani")).getString("dettaglio"))
        assertEquals("rifiuto", inviafnz("""{"operazione":"cancella"}""").getString("esito"))
        // Malformed JSON gives "errore" instead of an exception; the final check confirms that no
        // request stored a row.
        assertEquals("errore", inviafnz("{non json").getString("esito"))
        assertTrue(db.leggitutte().isEmpty())
    }
}
