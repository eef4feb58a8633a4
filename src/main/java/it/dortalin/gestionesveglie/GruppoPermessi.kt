/*
 * Shows the alarm-related permissions in three lists (needed, recommended, additional), reads each
 * one's state and opens the system page where the user can grant it. Each VocePermesso pairs a
 * verifica function with a note text for each state and an azione that opens settings.
 * riepilogofnz turns the states into a RiepilogoPermessi with two flags. GruppoPermessi reads
 * every entry on each ON_RESUME into a shared state map and reports the new summary through
 * onStatoCambiato. When the group is open, it draws the three sections from that same map.
 */
package it.dortalin.gestionesveglie

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

// ================================================================
//  GRUPPO "PERMESSI"
// ================================================================
// Elenco dei permessi che servono alle sveglie, con lo stato di ognuno
// e il tasto che apre la pagina di sistema dove concederlo.

// Stato di un permesso. NONSERVE: permesso aggiuntivo la cui impostazione e' spenta (conta come verde).
enum class StatoPermesso { CONCESSO, MANCANTE, NONSERVE }

/**
 * Only yields CONCESSO or MANCANTE; NONSERVE comes only from the additional entries' own verifica.
 */
private fun statodafnz(concesso: Boolean) = if (concesso) StatoPermesso.CONCESSO else StatoPermesso.MANCANTE

// Apre una pagina di sistema; NEW_TASK perche' il contesto puo' non essere un'Activity.
private fun aprifnz(ctx: Context, azione: String, conpacchetto: Boolean) {
    // Any exception from startActivity is swallowed, for example when no activity on the device
    // handles the action, so tapping Concedi then does nothing instead of crashing.
    try {
        val intento = Intent(azione).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With a "package:" data URI the settings page opens for this app; without it the generic
        // list page opens.
        if (conpacchetto) intento.data = Uri.parse("package:" + ctx.packageName)
        ctx.startActivity(intento)
    } catch (_: Exception) { }
}

// Necessari: senza, le sveglie non possono suonare.
internal val glopermessinecessari = listOf(
    VocePermesso(
        id = "sveglieesatte",
        etichetta = "Sveglie esatte",
        nota = { if (it == StatoPermesso.MANCANTE) "Negato: le sveglie non possono suonare all'orario." else "Concesso." },
        // Before Android 12 exact alarms need no permission.
        verifica = { ctx -> statodafnz(Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()) },
        azione = { ctx -> aprifnz(ctx, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, true) },
        necessario = true
    ),
    VocePermesso(
        id = "notifiche",
        etichetta = "Notifiche",
        nota = { if (it == StatoPermesso.MANCANTE) "Negato: la sveglia non puo' mostrarsi ne' suonare." else "Concesso." },
        // Before Android 13 notifications need no permission.
        verifica = { ctx -> statodafnz(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) },
        azione = { ctx ->
            try {
                // This page takes the package as EXTRA_APP_PACKAGE, not as a data URI, so it is
                // built here instead of through aprifnz; failures are swallowed the same way.
                ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) { }
        },
        necessario = true
    )
)

// Consigliati: senza, le sveglie potrebbero non essere affidabili.
internal val glopermessiconsigliati = listOf(
    VocePermesso(
        id = "batteria",
        etichetta = "Nessuna ottimizzazione batteria",
        nota = { if (it == StatoPermesso.MANCANTE) "Ottimizzata: il sistema puo' ritardare le sveglie." else "Non ottimizzata." },
        verifica = { ctx -> statodafnz((ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)) },
        azione = { ctx -> aprifnz(ctx, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, false) },
        notafissa = "Su alcuni telefoni si trova in Info app > Batteria.",
        linkdettagliapp = true
    ),
    VocePermesso(
        id = "schermointero",
        etichetta = "Notifiche a schermo intero",
        nota = { if (it == StatoPermesso.MANCANTE) "Negato: la sveglia non compare sopra il blocco schermo." else "Concesso." },
        // Before Android 14 full-screen notifications need no permission.
        verifica = { ctx -> statodafnz(Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent()) },
        azione = { ctx -> aprifnz(ctx, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, true) }
    )
)

// Aggiuntivi: servono solo se la loro impostazione e' accesa.
internal val glopermessiaggiuntivi = listOf(
    VocePermesso(
        id = "accessodisturbo",
        etichetta = "Accesso a Non disturbare",
        nota = { when (it) {
            // The when covers all three states without an else, so a new StatoPermesso value stops
            // this from compiling until a text is added here and below.
            StatoPermesso.NONSERVE -> "Serve solo con \"Disattiva Non disturbare alla sveglia\"."
            StatoPermesso.MANCANTE -> "Negato: la sveglia non puo' togliere il Non disturbare."
            StatoPermesso.CONCESSO -> "Concesso."
        } },
        verifica = { ctx ->
            if (!Impostazioni.toglinondisturbarefnz(ctx)) StatoPermesso.NONSERVE
            else statodafnz(Impostazioni.accessodisturboconcessofnz(ctx))
        },
        azione = { ctx -> Impostazioni.apriaccessodisturbofnz(ctx) }
    ),
    VocePermesso(
        id = "accessonotifiche",
        etichetta = "Accesso alle notifiche",
        nota = { when (it) {
            StatoPermesso.NONSERVE -> "Serve solo con almeno un'app nelle eccezioni Non disturbare."
            StatoPermesso.MANCANTE -> "Negato: le eccezioni Non disturbare non funzionano."
            StatoPermesso.CONCESSO -> "Concesso."
        } },
        verifica = { ctx ->
            if (Impostazioni.elencoeccezionindfnz(ctx).isEmpty()) StatoPermesso.NONSERVE
            else statodafnz(AscoltoDisturbo.abilitatofnz(ctx))
        },
        azione = { ctx -> aprifnz(ctx, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, false) }
    )
)

/**
 * Order is needed, recommended, additional, five entries in all; ids must be unique because the
 * state map in GruppoPermessi is keyed by id and a duplicate would overwrite the other's state.
 */
internal val glovocipermessi = glopermessinecessari + glopermessiconsigliati + glopermessiaggiuntivi

/**
 * Legge ora lo stato di tutti i permessi. tuttoverde: nessuno manca;
 * mancanecessario: manca almeno uno dei necessari.
 */
fun controllostatopermessifnz(contesto: Context): RiepilogoPermessi = riepilogofnz { it.verifica(contesto) }

// Il riepilogo dagli stati delle voci, comunque letti.
private fun riepilogofnz(stato: (VocePermesso) -> StatoPermesso): RiepilogoPermessi {
    // Only MANCANTE counts, so NONSERVE is green like CONCESSO. Example: only "batteria" missing
    // gives tuttoverde false and mancanecessario false; "notifiche" missing also makes
    // mancanecessario true.
    val mancanti = glovocipermessi.filter { stato(it) == StatoPermesso.MANCANTE }
    return RiepilogoPermessi(
        tuttoverde = mancanti.isEmpty(),
        mancanecessario = mancanti.any { it.necessario }
    )
}

// ── Avviso sopra la lista: qualche permesso non e' verde ──────────────
@Composable
fun AvvisoPermessi(mostra: Boolean) {
    // Emits nothing when false; the caller decides when the warning shows.
    if (!mostra) return
    Text("Alcuni permessi non sono attivi: le sveglie potrebbero non essere affidabili. " +
         "Apri PERMESSI qui sotto.", color = ColoriApp.warning, fontSize = 12.sp,
         modifier = Modifier.fillMaxWidth())
}

@Composable
fun GruppoPermessi(
    context: Context,
    apri: Boolean,
    onApriChiudi: (Boolean) -> Unit,
    onStatoCambiato: (RiepilogoPermessi) -> Unit
) {
    // Last read state per entry id, kept across recompositions; being a snapshot map, writes on
    // resume recompose the sections that read it. It is empty until the first ON_RESUME.
    val stati = remember { mutableStateMapOf<String, StatoPermesso>() }
    // Re-read on every resume, so a permission granted on a system page shows at the return; the
    // screen learns the new summary only through onStatoCambiato.
    val ciclo = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: a new owner disposes the old observer and registers a fresh
    // one.
    DisposableEffect(ciclo) {
        val osservatore = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) {
                // Every entry is re-read, including those in closed sections, so the summary stays
                // current even while the group is collapsed.
                glovocipermessi.forEach { stati[it.id] = it.verifica(context) }
                // getValue would throw on a missing id, but the loop just stored every id of
                // glovocipermessi, so each lookup hits; the summary uses the stored states instead
                // of calling verifica a second time.
                onStatoCambiato(riepilogofnz { stati.getValue(it.id) })
            }
        }
        // A LifecycleRegistry replays events up to the current state to a newly added observer, so
        // on an already resumed screen the first read happens right here.
        ciclo.lifecycle.addObserver(osservatore)
        // The lambda's last value is the DisposableEffectResult that runs when the effect leaves
        // composition or the owner changes.
        RimuoviOsservatore(ciclo, osservatore)
    }

    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        // The open flag is owned by the caller: a tap only asks for the opposite value through
        // onApriChiudi.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp, 6.dp, if (apri) 0.dp else 6.dp, if (apri) 0.dp else 6.dp))
                .background(ColoriApp.titlebar)
                .clickable { onApriChiudi(!apri) }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("PERMESSI", modifier = Modifier.weight(1f), color = ColoriApp.testolabel,
                 fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
            Text(if (apri) "-" else "+", color = ColoriApp.accentoinfo, fontSize = 16.sp,
                 fontWeight = FontWeight.Bold)
        }

        // The body is composed only when open; the resume observer above keeps updating the states
        // either way.
        if (apri) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(bottomStart = 6.dp, bottomEnd = 6.dp))
                    .background(ColoriApp.sfondoinput)
                    .padding(horizontal = 10.dp, vertical = 8.dp)
            ) {
                // All three sections read the same map, so one resume read refreshes all of them
                // together.
                SezionePermessi("Permessi necessari: senza, le sveglie non possono suonare.", glopermessinecessari, stati, context)
                SezionePermessi("Permessi consigliati: senza, le sveglie potrebbero non essere affidabili.", glopermessiconsigliati, stati, context)
                SezionePermessi("Permessi aggiuntivi: opzionali a seconda delle impostazioni.", glopermessiaggiuntivi, stati, context)
            }
        }
    }
}

@Composable
private fun SezionePermessi(titolo: String, voci: List<VocePermesso>, stati: Map<String, StatoPermesso>, context: Context) {
    Text(titolo, color = ColoriApp.nota, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
    // If the map has no entry yet (before the first resume), verifica runs here directly; that
    // result is drawn but not stored.
    voci.forEach { voce ->
        val stato = stati[voce.id] ?: voce.verifica(context)
        // Verde se concesso o non serve; se manca, rosso per i necessari e arancio per gli altri.
        val colore = when {
            // Example: missing "sveglieesatte" is drawn in errore, missing "batteria" in warning,
            // and NONSERVE or CONCESSO in ok.
            stato != StatoPermesso.MANCANTE -> ColoriApp.ok
            voce.necessario -> ColoriApp.errore
            else -> ColoriApp.warning
        }
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(voce.etichetta, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text(voce.nota(stato), color = colore, fontSize = 11.sp)
                // Of the entries above, only "batteria" sets notafissa and linkdettagliapp.
                if (voce.notafissa != null) Text(voce.notafissa, color = ColoriApp.nota, fontSize = 10.sp)
                if (voce.linkdettagliapp) {
                    Text("Info app", color = ColoriApp.accentoinfo, fontSize = 11.sp,
                         modifier = Modifier.clickable {
                             // Opens this app's details page, the other route to battery settings
                             // that the fixed note mentions.
                             aprifnz(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true)
                         })
                }
            }
            // The button shows only for a missing entry; its result shows up only at the next
            // ON_RESUME, when the user comes back from the system page.
            if (stato == StatoPermesso.MANCANTE) {
                Button(onClick = { voce.azione(context) }) { Text("Concedi") }
            }
        }
    }
}
