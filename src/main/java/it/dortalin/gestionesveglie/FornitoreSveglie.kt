/*
 * Handles alarm requests from other apps through ContentProvider.call. The request is a JSON text
 * whose "operazione" field picks registration, update or deletion. Each handler reads or writes
 * DatabaseSveglie and then schedules or cancels the matching alarms and automatic Do Not Disturb
 * actions through GestoreSveglie. Every path returns a JSON result built by esitofnz, containing
 * esito, an optional idsveglia and an optional dettaglio. Ownership depends on callingPackage:
 * registration stores it in appchiamante, and update and deletion compare against it.
 */
package it.dortalin.gestionesveglie

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

import org.json.JSONObject

/**
 * Espone ad altre app le operazioni registra, modifica e cancella tramite call():
 * la richiesta arriva come JSON in argomento e l'esito torna come JSON nel Bundle
 * alla chiave chiaverisposta. Le operazioni CRUD standard del provider non sono usate.
 */
class FornitoreSveglie : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun call(metodo: String, argomento: String?, extra: Bundle?): Bundle? {
        // Ogni esito, anche d'errore, torna nel Bundle alla chiave chiaverisposta,
        // mai come eccezione verso il chiamante.
        val risultato = Bundle()
        // A wrong method name and a null argument get the same rejection, so the caller cannot
        // tell which one failed.
        if (metodo != metodoinvia || argomento == null) {
            risultato.putString(chiaverisposta, esitofnz("rifiuto", null, "Metodo o pacchetto non valido"))
            return risultato
        }
        // getContext() puo' tornare null: in quel caso si risponde con un esito di errore.
        val contesto = context
        if (contesto == null) {
            risultato.putString(chiaverisposta, esitofnz("errore", null, "Contesto non disponibile"))
            return risultato
        }
        try {
            // Malformed JSON makes the JSONObject constructor throw JSONException. The catch below
            // turns it into an "errore" result that carries the exception message.
            val p = JSONObject(argomento)
            val op = p.optString("operazione")
            // A new DatabaseSveglie is created on every call and passed to whichever handler runs.
            val db = DatabaseSveglie(contesto)
            val esito = when (op) {
                "registra" -> registrafnz(contesto, db, p)
                "modifica" -> modificafnz(contesto, db, p)
                "cancella" -> cancellafnz(contesto, db, p)
                else -> esitofnz("rifiuto", null, "Operazione sconosciuta")
            }
            risultato.putString(chiaverisposta, esito)
        } catch (e: Exception) {
            risultato.putString(chiaverisposta, esitofnz("errore", null, e.message ?: "Errore elaborazione"))
        }
        return risultato
    }

    /**
     * Validation runs first. A present but unparsable dataorasveglia is still rejected, because
     * millisdaisofnz returns null when none of its formats match.
     */
    private fun registrafnz(contesto: Context, db: DatabaseSveglie, p: JSONObject): String {
        val mancante = verificaobbligatorifnz(p, richiedidata = true)
        if (mancante != null) return esitofnz("rifiuto", null, "Campo obbligatorio mancante: $mancante")
        val dataora = GestoreSveglie.millisdaisofnz(p.optString("dataorasveglia"))
            ?: return esitofnz("rifiuto", null, "Data/ora sveglia non valida")
        // The comparison uses <=, so a time equal to the current instant counts as past. That
        // alarm is stored with stato "scaduta".
        val gia = dataora <= System.currentTimeMillis()
        // Optional numbers fall back to defaults: duratasveglia 10, and priorita and both
        // repetition fields 0. Blank optional strings become null through optStringonull.
        val sveglia = Sveglia(
            idsveglia = 0L,
            appmittente = p.optString("appmittente"),
            ideventosorgente = p.optString("ideventosorgente"),
            dataoramillis = dataora,
            testonotifica = p.optString("testonotifica"),
            suono = p.optStringonull("suono"),
            ripetizioneintervallo = p.optInt("ripetizioneintervallo", 0),
            ripetizionenumero = p.optInt("ripetizionenumero", 0),
            ripetizionifatte = 0,
            priorita = p.optInt("priorita", 0),
            duratasveglia = p.optInt("duratasveglia", 10),
            stato = if (gia) "scaduta" else "attiva",
            colore = p.optStringonull("colore"),
            apppackage = aperturadafnz(p).first,
            apertura = aperturadafnz(p).second,
            ndautomatico = p.optBoolean("ndautomatico", false),
            eventoinizio = p.optStringonull("eventoinizio"),
            eventofine = p.optStringonull("eventofine"),
            appchiamante = callingPackage
        )
        // The insert must happen before any scheduling because the alarm's requestCode comes from
        // this id. That is also why the object is copied with the new id before programmafnz runs.
        val id = db.inseriscisveglia(sveglia)
        if (id < 0L) return esitofnz("errore", null, "Inserimento fallito")
        // Automatic Do Not Disturb is scheduled even when the alarm time has passed.
        // programmandautomaticofnz itself does nothing if the appointment has already ended or a
        // date is unparsable.
        if (sveglia.ndautomatico) GestoreSveglie.programmandautomaticofnz(contesto, id, sveglia.eventoinizio, sveglia.eventofine)
        // Orario gia' passato: la sveglia resta registrata ma non viene programmata.
        if (!gia) GestoreSveglie.programmafnz(contesto, sveglia.copy(idsveglia = id))
        return esitofnz("successo", id, if (gia) "Orario gia' passato: sveglia non programmata" else null)
    }

    private fun modificafnz(contesto: Context, db: DatabaseSveglie, p: JSONObject): String {
        // A missing or non-numeric key yields -1 and is rejected. An id of 0 passes this check and
        // goes on to the database lookup.
        val id = p.optLong("idsveglia", -1L)
        if (id < 0L) return esitofnz("rifiuto", null, "idsveglia mancante")
        val esistente = db.leggisveglia(id)
            ?: return esitofnz("rifiuto", id, "Sveglia non trovata")
        // Only the package that registered the alarm may change it. The comparison is against the
        // stored appchiamante.
        if (esistente.appchiamante != callingPackage) return esitofnz("rifiuto", id, "Sveglia di un'altra app")
        // If dataorasveglia is missing or cannot be parsed, the stored time is kept instead of
        // rejecting the request.
        val dataora = GestoreSveglie.millisdaisofnz(p.optString("dataorasveglia")) ?: esistente.dataoramillis
        val gia = dataora <= System.currentTimeMillis()
        // copy keeps idsveglia, ideventosorgente and appchiamante unchanged. For each other field,
        // a missing key means the stored value is kept.
        val aggiornata = esistente.copy(
            appmittente = p.optString("appmittente", esistente.appmittente),
            dataoramillis = dataora,
            testonotifica = p.optString("testonotifica", esistente.testonotifica),
            // Chiave assente => valore invariato; chiave presente ma vuota => null.
            suono = if (p.has("suono")) p.optStringonull("suono") else esistente.suono,
            ripetizioneintervallo = p.optInt("ripetizioneintervallo", esistente.ripetizioneintervallo),
            ripetizionenumero = p.optInt("ripetizionenumero", esistente.ripetizionenumero),
            // La ripetizione riparte dal primo istante.
            ripetizionifatte = 0,
            priorita = p.optInt("priorita", esistente.priorita),
            duratasveglia = p.optInt("duratasveglia", esistente.duratasveglia),
            stato = if (gia) "scaduta" else "attiva",
            colore = if (p.has("colore")) p.optStringonull("colore") else esistente.colore,
            apppackage = if (p.has("apertura")) aperturadafnz(p).first else esistente.apppackage,
            apertura = if (p.has("apertura")) aperturadafnz(p).second else esistente.apertura,
            ndautomatico = if (p.has("ndautomatico")) p.optBoolean("ndautomatico", false) else esistente.ndautomatico,
            eventoinizio = if (p.has("eventoinizio")) p.optStringonull("eventoinizio") else esistente.eventoinizio,
            eventofine = if (p.has("eventofine")) p.optStringonull("eventofine") else esistente.eventofine
        )
        // The database row is written before the alarms are rescheduled. The alarm cancels below
        // rebuild the same PendingIntents from the id alone.
        db.aggiornasveglia(aggiornata)
        // Annulla gli allarmi precedenti prima di riprogrammare quelli aggiornati.
        GestoreSveglie.cancellafnz(contesto, id)
        GestoreSveglie.annullandautomaticofnz(contesto, id)
        // Do Not Disturb actions are always cancelled first and scheduled again only if
        // ndautomatico is still true. This way, turning the flag off removes the pending on and
        // off actions.
        if (aggiornata.ndautomatico) GestoreSveglie.programmandautomaticofnz(contesto, id, aggiornata.eventoinizio, aggiornata.eventofine)
        if (!gia) GestoreSveglie.programmafnz(contesto, aggiornata)
        return esitofnz("successo", id, if (gia) "Orario gia' passato: sveglia non programmata" else null)
    }

    private fun cancellafnz(contesto: Context, db: DatabaseSveglie, p: JSONObject): String {
        val id = p.optLong("idsveglia", -1L)
        if (id < 0L) return esitofnz("rifiuto", null, "idsveglia mancante")
        // The ownership check applies only when the record exists. A missing id reaches
        // cancellasveglia, and its false result becomes a rejection.
        if (db.leggisveglia(id).let { it != null && it.appchiamante != callingPackage })
            return esitofnz("rifiuto", id, "Sveglia di un'altra app")
        // Alarms are cancelled before the row is deleted. Cancelling only needs the id, so it
        // works even if the row is already gone.
        GestoreSveglie.cancellafnz(contesto, id)
        GestoreSveglie.annullandautomaticofnz(contesto, id)
        val ok = db.cancellasveglia(id)
        return if (ok) esitofnz("successo", id, null)
        else esitofnz("rifiuto", id, "Sveglia gia' cancellata o mai esistita")
    }

    /**
     * Returns the name of the first missing field, checked in a fixed order, or null if all are
     * present. A blank value counts as missing.
     */
    private fun verificaobbligatorifnz(p: JSONObject, richiedidata: Boolean): String? {
        if (p.optStringonull("appmittente") == null) return "appmittente"
        if (p.optStringonull("ideventosorgente") == null) return "ideventosorgente"
        if (p.optStringonull("testonotifica") == null) return "testonotifica"
        if (richiedidata && p.optStringonull("dataorasveglia") == null) return "dataorasveglia"
        return null
    }

    /**
     * Example: esitofnz("successo", 5, null) produces {"esito":"successo","idsveglia":5}, with no
     * dettaglio key.
     */
    private fun esitofnz(esito: String, idsveglia: Long?, dettaglio: String?): String {
        val o = JSONObject()
        o.put("esito", esito)
        if (idsveglia != null) o.put("idsveglia", idsveglia)
        if (dettaglio != null) o.put("dettaglio", dettaglio)
        return o.toString()
    }

    /**
     * An absent key, an empty string or a whitespace-only string such as "  " all yield null. Any
     * other value is returned unchanged, surrounding spaces included.
     */
    private fun JSONObject.optStringonull(chiave: String): String? =
        if (optString(chiave, "").isBlank()) null else optString(chiave)

    // "apertura" e' un oggetto JSON: qui viene scomposto nei due valori
    // package e deeplink.
    private fun aperturadafnz(p: JSONObject): Pair<String?, String?> {
        // If "apertura" is missing or is not a JSON object, both package and deeplink are null.
        val a = p.optJSONObject("apertura") ?: return Pair(null, null)
        return Pair(a.optStringonull("package"), a.optStringonull("deeplink"))
    }

    /**
     * The standard CRUD entry points return null or 0, so callers can only use call.
     */
    override fun query(
        uri: Uri,
        proiezione: Array<String>?,
        selezione: String?,
        argomenti: Array<String>?,
        ordine: String?
    ): Cursor? = null

    override fun insert(uri: Uri, valori: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selezione: String?, argomenti: Array<String>?): Int = 0
    override fun update(uri: Uri, valori: ContentValues?, selezione: String?, argomenti: Array<String>?): Int = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        /**
         * Callers must pass "invia" as the method and read the JSON result from the "risposta" key
         * of the returned Bundle.
         */
        const val metodoinvia = "invia"
        const val chiaverisposta = "risposta"
    }
}
