package it.dortalin.gestionesveglie

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager

// Nome del file delle SharedPreferences dell'app
internal const val GLONOME_PREFS_IMPOSTAZIONI      = "impostazioni_gestionesveglie"

// Chiavi delle SharedPreferences per "Togli dal non disturbare"
internal const val GLOCHIAVE_TOGLI_NON_DISTURBARE      = "togli_non_disturbare"

// Chiave: integrazione con il profilo suoni di Orion alla sveglia
internal const val GLOCHIAVE_INTEGRA_SOUND_PROFILE     = "integra_sound_profile"

// Chiave: nome del profilo suoni da attivare
internal const val GLOCHIAVE_NOME_PROFILO_SUONO        = "nome_profilo_suono"

// Nome predefinito del profilo suoni
internal const val GLONOME_PROFILO_PREDEFINITO         = "Normale"

// Chiave: impostazione dei volumi alla sveglia
internal const val GLOCHIAVE_IMPOSTA_VOLUMI      = "imposta_volumi"

// ── Canali di volume configurabili ────────────────────────────────────────
// Ogni canale ha una chiave di preferenza, un'etichetta per la GUI e il tipo
// di stream Android corrispondente.
internal val GLOCANALI_VOLUME = listOf(
    CanaleVolume("vol_chiamate",  "Chiamate",  AudioManager.STREAM_RING),
    CanaleVolume("vol_notifiche", "Notifiche", AudioManager.STREAM_NOTIFICATION),
    CanaleVolume("vol_multimedia","Multimedia",AudioManager.STREAM_MUSIC),
    CanaleVolume("vol_allarme",   "Allarme",   AudioManager.STREAM_ALARM),
    CanaleVolume("vol_voce",      "Voce",      AudioManager.STREAM_VOICE_CALL)
)

// Volume predefinito dei canali, in percentuale
internal const val GLOVOLUME_PREDEFINITO   = 80

// Chiave: pacchetti con "Eccezioni non disturbare" attive (set di nomi package)
internal const val GLOCHIAVE_ECCEZIONI_ND  = "eccezioni_nd_pacchetti"

// Chiave: indica che il monitor delle eccezioni ha spento il "Non disturbare"
// e quindi lo deve ripristinare.
internal const val GLOCHIAVE_FLAG_ECCEZIONE_ND_SPENTO = "nd_spento_per_eccezione"

// "Sound Profile by Orion": azione, pacchetto ed extra per attivare un profilo.
internal const val GLOAZIONE_SOUND_PROFILE     = "Activate.Sound.Profile"
/**
 * The action, package and extra name must match exactly what the external sound-profile app
 * accepts. Otherwise the intent finds no activity and the profile is skipped without notice.
 */
internal const val GLOPACKAGE_SOUND_PROFILE    = "Orion.Soft"
/**
 * Extra key under which the profile name is sent. A blank or missing name falls back to the
 * default profile.
 */
internal const val GLOEXTRA_NOME_PROFILO       = "Profile"

/**
 * Gestione centralizzata delle impostazioni di app (SharedPreferences),
 * della modalità "Non disturbare" e del profilo suoni di Orion.
 */
object Impostazioni {

    // ── SharedPreferences ─────────────────────────────────────────────────

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(GLONOME_PREFS_IMPOSTAZIONI, Context.MODE_PRIVATE)

    // ── "Togli dal non disturbare" ────────────────────────────────────────

    /** True se all'inizio della sveglia va disattivato il non disturbare. */
    fun toglinondisturbarefnz(ctx: Context): Boolean =
        prefs(ctx).getBoolean(GLOCHIAVE_TOGLI_NON_DISTURBARE, false)

    /**
     * apply() writes asynchronously, so a read straight afterwards in this process already sees
     * the new value.
     */
    fun salvatoglinondisturbarefnz(ctx: Context, valore: Boolean) =
        prefs(ctx).edit().putBoolean(GLOCHIAVE_TOGLI_NON_DISTURBARE, valore).apply()

    // ── Integrazione profilo suoni di Orion ───────────────────────────────

    /** True se va attivato un profilo suoni all'inizio della sveglia. */
    fun integrasoundprofilefnz(ctx: Context): Boolean =
        prefs(ctx).getBoolean(GLOCHIAVE_INTEGRA_SOUND_PROFILE, false)

    fun salvaintegrasoundprofilefnz(ctx: Context, valore: Boolean) =
        prefs(ctx).edit().putBoolean(GLOCHIAVE_INTEGRA_SOUND_PROFILE, valore).apply()

    /** Nome del profilo suoni da attivare (predefinito "Normale"). */
    fun nomeprofilosuonofnz(ctx: Context): String =
        prefs(ctx).getString(GLOCHIAVE_NOME_PROFILO_SUONO, GLONOME_PROFILO_PREDEFINITO)
            ?.ifBlank { GLONOME_PROFILO_PREDEFINITO } ?: GLONOME_PROFILO_PREDEFINITO

    fun salvanomeprofilosuonofnz(ctx: Context, valore: String) =
        prefs(ctx).edit().putString(GLOCHIAVE_NOME_PROFILO_SUONO, valore).apply()

    // ── Impostazione dei volumi alla sveglia ──────────────────────────────

    /** True se alla sveglia vanno impostati i volumi elencati nei setting. */
    fun impostavolumifnz(ctx: Context): Boolean =
        prefs(ctx).getBoolean(GLOCHIAVE_IMPOSTA_VOLUMI, false)

    fun salvaimpostavolumifnz(ctx: Context, valore: Boolean) =
        prefs(ctx).edit().putBoolean(GLOCHIAVE_IMPOSTA_VOLUMI, valore).apply()

    /** Canali di volume gestiti (con etichetta e stream Android). */
    fun canalivolumefnz(): List<CanaleVolume> = GLOCANALI_VOLUME

    /** Volume di un canale in percentuale 0–100. Predefinito 80. */
    fun volumecanalefnz(ctx: Context, chiave: String): Int =
        prefs(ctx).getInt(chiave, GLOVOLUME_PREDEFINITO).coerceIn(0, 100)

    /**
     * Values are clamped both when saved and when read, so stored values always stay within 0–100.
     */
    fun salvavolumecanalefnz(ctx: Context, chiave: String, valore: Int) =
        prefs(ctx).edit().putInt(chiave, valore.coerceIn(0, 100)).apply()

    // ── Eccezioni "Non disturbare" ────────────────────────────────────────

    /** Pacchetti che possono suonare anche con il "Non disturbare" attivo. */
    fun elencoeccezionindfnz(ctx: Context): Set<String> =
        prefs(ctx).getStringSet(GLOCHIAVE_ECCEZIONI_ND, emptySet()) ?: emptySet()

    fun eccezionendattivafnz(ctx: Context, pacchetto: String): Boolean =
        pacchetto in elencoeccezionindfnz(ctx)

    fun impostaeccezionendfnz(ctx: Context, pacchetto: String, attiva: Boolean) {
        // Works on a copy, because the set returned by getStringSet must not be changed in place.
        // Adding a package that is already there, or removing one that is absent, leaves the set
        // unchanged.
        val set = elencoeccezionindfnz(ctx).toMutableSet()
        if (attiva) set.add(pacchetto) else set.remove(pacchetto)
        prefs(ctx).edit().putStringSet(GLOCHIAVE_ECCEZIONI_ND, set).apply()
    }

    /** True se è stato il monitor delle eccezioni a spegnere il "Non disturbare". */
    fun flagspentoperundeccezionefnz(ctx: Context): Boolean =
        prefs(ctx).getBoolean(GLOCHIAVE_FLAG_ECCEZIONE_ND_SPENTO, false)

    private fun impostaflagspentoperundeccezionefnz(ctx: Context, valore: Boolean) =
        prefs(ctx).edit().putBoolean(GLOCHIAVE_FLAG_ECCEZIONE_ND_SPENTO, valore).apply()

    /**
     * Monitor delle eccezioni: se arriva la notifica di un'app con eccezione ND
     * e il "Non disturbare" è attivo, lo spegne per permettere alla notifica
     * di suonare, e programma la riaccensione. Se invece il ND è già spento
     * ma il monitor lo aveva spento, programma comunque la riaccensione.
     */
    fun gestiscinotificaeccezionendfnz(ctx: Context) {
        // Turns DND off, then raises the flag. The flag is what lets the restore turn DND back on
        // later.
        if (disturboattivofnz(ctx)) {
            disabilitadisturbofnz(ctx)
            impostaflagspentoperundeccezionefnz(ctx, true)
            GestoreSveglie.programmaripristinoeccezionendfnz(ctx)
        } else if (flagspentoperundeccezionefnz(ctx)) {
            // DND is already off because of an earlier exception, so the restore is scheduled
            // again rather than left to the old schedule.
            GestoreSveglie.programmaripristinoeccezionendfnz(ctx)
        }
    }

    /** Riaccende il "Non disturbare" spento dal monitor, se ancora pertinente. */
    fun ripristinaeccezionendfnz(ctx: Context) {
        // Acts only on a DND that the monitor turned off. Clearing the flag afterwards makes any
        // repeated call do nothing.
        if (flagspentoperundeccezionefnz(ctx)) {
            abilitadisturbofnz(ctx)
            impostaflagspentoperundeccezionefnz(ctx, false)
        }
    }

    // ── Non disturbare ────────────────────────────────────────────────────

    /** True se l'app ha il permesso di leggere/modificare i filtri di interruzione. */
    fun accessodisturboconcessofnz(ctx: Context): Boolean = try {
        // Any failure, including a null or unexpected service, reports the permission as not
        // granted.
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.isNotificationPolicyAccessGranted
    } catch (e: Exception) { false }

    /** Apre le impostazioni di sistema dove concedere il permesso "Non disturbare". */
    fun apriaccessodisturbofnz(ctx: Context) {
        try {
            // NEW_TASK is needed because ctx may not be an Activity.
            val intent = Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e: Exception) { /* ignora */ }
    }

    /**
     * Applica, all'inizio della sveglia, l'ambiente desiderato se le relative
     * opzioni sono attive (togli non disturbare, imposta volumi, attiva
     * profilo suoni). Le due funzioni sono indipendenti.
     */
    fun applicaambienteallasvegliafnz(ctx: Context) {
        // The two blocks are kept apart so that a failure in DND or volumes does not stop the
        // sound profile. Volumes are set only when the "togli non disturbare" option is on as
        // well.
        try {
            if (toglinondisturbarefnz(ctx)) {
                disabilitadisturbofnz(ctx)
                if (impostavolumifnz(ctx)) impostavolumicanalifnz(ctx)
            }
        } catch (e: Exception) { }
        try {
            if (integrasoundprofilefnz(ctx)) {
                attivasoundprofilefnz(ctx, nomeprofilosuonofnz(ctx))
            }
        } catch (e: Exception) { }
    }

    /**
     * Imposta il volume dei canali elencati nei setting sul rispettivo stream
     * Android, usando le percentuali salvate (0–100) scalate sul massimo dello
     * stream. Ogni canale è applicato in modo indipendente.
     */
    fun impostavolumicanalifnz(ctx: Context) {
        for (canale in GLOCANALI_VOLUME) {
            try {
                val percentuale = volumecanalefnz(ctx, canale.chiave)
                applicavolumepercentualefnz(ctx, canale.stream, percentuale)
            } catch (e: Exception) { /* ignora il singolo canale */ }
        }
    }

    /** Imposta un singolo stream Android a partire da una percentuale 0–100. */
    fun applicavolumepercentualefnz(ctx: Context, stream: Int, percentuale: Int) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        val massimo = am.getStreamMaxVolume(stream)
        // Rounds to the nearest step, then clamps to the stream's range. For example, 80% of a
        // maximum of 15 gives 12.0, so 12; 50% of 7 gives 3.5, which rounds to 4.
        val indice = Math.round(percentuale.coerceIn(0, 100) / 100f * massimo)
            .coerceIn(0, massimo)
        // Flags 0 means the change shows no volume panel and plays no feedback sound.
        am.setStreamVolume(stream, indice, 0)
    }

    /** Disattiva la modalità "Non disturbare" (filtro ALL). */
    fun disabilitadisturbofnz(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Without policy access, setInterruptionFilter throws. The widget is updated only when the
        // filter was actually changed.
        if (nm.isNotificationPolicyAccessGranted) {
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            WidgetND.aggiornatuttifnz(ctx, false)
        }
    }

    /** Riattiva la modalità "Non disturbare" (filtro PRIORITY). */
    fun abilitadisturbofnz(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.isNotificationPolicyAccessGranted) {
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
            WidgetND.aggiornatuttifnz(ctx, true)
        }
    }

    /**
     * True se la modalità "Non disturbare" è attiva: interrompe suoni e
     * vibrazioni (filtro PRIORITY, ALARMS o NONE). Con ALL è spento. Viene
     * usato dal widget per sapere lo stato corrente senza cambiare filtro.
     */
    fun disturboattivofnz(ctx: Context): Boolean = try {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        when (nm.currentInterruptionFilter) {
            // UNKNOWN counts as off, as does any failure to read the filter.
            NotificationManager.INTERRUPTION_FILTER_ALL,
            NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> false
            else -> true
        }
    } catch (e: Exception) { false }

    // ── Profilo suoni di Orion (Sound Profile by Orion) ───────────────────

    /**
     * Chiede a "Sound Profile by Orion" di attivare il profilo indicato.
     * Se l'app non è installata l'attività viene ignorata in silenzio.
     */
    private fun attivasoundprofilefnz(ctx: Context, nomeprofilo: String) {
        val intent = Intent(GLOAZIONE_SOUND_PROFILE).apply {
            // Limits the intent to that one package. If it is missing, startActivity throws and
            // the exception is caught below.
            setPackage(GLOPACKAGE_SOUND_PROFILE)
            putExtra(GLOEXTRA_NOME_PROFILO, nomeprofilo)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            ctx.startActivity(intent)
        } catch (e: Exception) {
            // App non presente o attività non disponibile: nessun problema per la sveglia.
        }
    }
}
