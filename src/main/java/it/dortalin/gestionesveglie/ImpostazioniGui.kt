/*
 * Builds the alarm settings screen's two collapsible groups and a reusable volume row. Each group
 * gets its open state from the caller and reports header taps through onApertoChange, so the
 * caller decides which groups are expanded. Initial values are read from Impostazioni inside
 * remember, once per composition. Every control first updates its local Compose state and then
 * calls the matching Impostazioni save method in the same handler. The exceptions group lists
 * launchable installed apps from the PackageManager, filters them by the search text, and keeps
 * the exceptions that were active at first display at the top.
 */
package it.dortalin.gestionesveglie

import android.content.Context
import android.media.AudioManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ================================================================
//  GRUPPO "SVEGLIA E SILENZIO"
// ================================================================
// Blocco comprimibile con i controlli di Impostazioni: toglie il Non
// disturbare, imposta i volumi e, se scelto, attiva il profilo di Sound
// Profile indicato. Ogni voce salva subito.

@Composable
fun GruppoImpostazioni(contesto: Context, aperto: Boolean, onApertoChange: (Boolean) -> Unit) {
    // These states are seeded once through remember, so a stored value changed elsewhere is not
    // picked up until this group leaves the composition and is composed again.
    var tolgond  by remember { mutableStateOf(Impostazioni.toglinondisturbarefnz(contesto)) }
    var impvolumi by remember { mutableStateOf(Impostazioni.impostavolumifnz(contesto)) }
    // The channel list is read once; its keys index the volumi map, and the sliders below follow
    // its order.
    val canali   = remember { Impostazioni.canalivolumefnz() }
    // A snapshot state map, so writing one channel's entry recomposes the rows that read it; it
    // holds one entry per channel key, taken from the stored volume at first composition.
    val volumi   = remember {
        mutableStateMapOf<String, Int>().apply {
            canali.forEach { c -> put(c.chiave, Impostazioni.volumecanalefnz(contesto, c.chiave)) }
        }
    }
    var integra  by remember { mutableStateOf(Impostazioni.integrasoundprofilefnz(contesto)) }
    var nomeprof by remember { mutableStateOf(Impostazioni.nomeprofilosuonofnz(contesto)) }

    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        // Intestazione cliccabile
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp, 6.dp, if (aperto) 0.dp else 6.dp, if (aperto) 0.dp else 6.dp))
                .background(ColoriApp.titlebar)
                .clickable { onApertoChange(!aperto) }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all the remaining width, which pushes the +/- marker to
            // the right edge.
            Text("SVEGLIA E SILENZIO", modifier = Modifier.weight(1f), color = ColoriApp.testolabel,
                 fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
            // The marker shows "-" when open and "+" when closed; tapping anywhere on the header
            // row calls onApertoChange with the opposite of aperto.
            Text(if (aperto) "-" else "+", color = ColoriApp.accentoinfo, fontSize = 16.sp,
                 fontWeight = FontWeight.Bold)
        }

        // When closed, nothing below is composed, but the remembered states above survive because
        // they are created outside this branch.
        if (aperto) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(bottomStart = 6.dp, bottomEnd = 6.dp))
                    .background(ColoriApp.sfondoinput)
                    .padding(horizontal = 10.dp, vertical = 8.dp)
            ) {
                // ── TOGLI IL NON DISTURBARE ───────────────────────────────
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Disattiva Non disturbare alla sveglia", fontSize = 14.sp,
                             fontWeight = FontWeight.Medium)
                        Text("Quando la sveglia suona toglie il Non disturbare di sistema " +
                             "(qualunque app l'abbia messo). Richiede il permesso Accesso a " +
                             "Non disturbare.", color = ColoriApp.nota, fontSize = 11.sp)
                    }
                    // The state and the stored flag change before the permission check, so the
                    // switch stays on even if the user then leaves the system page without
                    // granting access.
                    Switch(checked = tolgond, onCheckedChange = {
                        tolgond = it
                        Impostazioni.salvatoglinondisturbarefnz(contesto, it)
                        if (it && !Impostazioni.accessodisturboconcessofnz(contesto)) {
                            // Accende il toggle ma non puo' concedere il permesso da solo:
                            // manda alla pagina di sistema giusta.
                            Impostazioni.apriaccessodisturbofnz(contesto)
                        }
                    })
                }

                // ── IMPOSTA I VOLUMI ──────────────────────────────────────
                if (tolgond) {
                    // The volumes switch and its sliders are composed only while tolgond is on;
                    // switching tolgond off hides them but leaves the stored impvolumi flag
                    // unchanged.
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Imposta i volumi alla sveglia", fontSize = 14.sp,
                                 fontWeight = FontWeight.Medium)
                            Text("Insieme alla rimozione del Non disturbare, porta i volumi " +
                                 "ai valori scelti qui sotto.", color = ColoriApp.nota, fontSize = 11.sp)
                        }
                        Switch(checked = impvolumi, onCheckedChange = {
                            impvolumi = it
                            Impostazioni.salvaimpostavolumifnz(contesto, it)
                        })
                    }

                    if (impvolumi) {
                        // One RigaVolume per channel, with the voice-call channel getting an extra
                        // note. The value arriving in the callback is already clamped to 0..100.
                        // Writing it into volumi moves both the slider and the text field, and it
                        // is saved on every change, so a slider drag saves at each step.
                        canali.forEach { c ->
                            RigaVolume(
                                etichetta = c.etichetta,
                                valore    = volumi[c.chiave] ?: 0,
                                nota      = if (c.stream == AudioManager.STREAM_VOICE_CALL)
                                    "Il sistema spesso applica il volume Voce solo durante " +
                                    "una chiamata." else null
                            ) { nuovo ->
                                volumi[c.chiave] = nuovo
                                Impostazioni.salvavolumecanalefnz(contesto, c.chiave, nuovo)
                            }
                        }
                    }
                }

                // ── WIDGET ────────────────────────────────────────────────
                BloccoVolumiWidgetnd(contesto)

                // ── SOUND PROFILE ─────────────────────────────────────────
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Integra con Sound Profile", fontSize = 14.sp,
                             fontWeight = FontWeight.Medium)
                        Text("App esterna (non inclusa): \"Sound Profile\" di Corcanoe, sul " +
                             "Play Store. Quando la sveglia suona le chiede di attivare il " +
                             "profilo indicato qui sotto.", color = ColoriApp.nota, fontSize = 11.sp)
                    }
                    // Turning this off only hides the profile name field; the stored name is kept.
                    Switch(checked = integra, onCheckedChange = {
                        integra = it
                        Impostazioni.salvaintegrasoundprofilefnz(contesto, it)
                    })
                }
                if (integra) {
                    // The name is saved on every keystroke exactly as typed, with no trimming,
                    // because it has to match the profile name character for character.
                    OutlinedTextField(
                        value = nomeprof,
                        onValueChange = {
                            nomeprof = it
                            Impostazioni.salvanomeprofilosuonofnz(contesto, it)
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        label = { Text("Nome profilo") },
                        singleLine = true,
                    )
                    Text("Dev'essere scritto esattamente come in Sound Profile " +
                         "(es. Normale).", color = ColoriApp.nota, fontSize = 10.sp,
                         modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
    }
}

// ================================================================
//  GRUPPO "ECCEZIONI NON DISTURBARE"
// ================================================================
// Le app che, a Non disturbare attivo, suonano/notificano lo stesso:
// lista delle app installate lanciabili, con filtro di ricerca e un
// interruttore per app.

@Composable
fun GruppoEccezioniNd(contesto: Context, aperto: Boolean, onApertoChange: (Boolean) -> Unit) {
    // Lista delle app installate lanciabili.
    val elenco = remember { elencoappconiconafnz(contesto) }
    // The search text lives only in memory; it is not saved and starts empty each time the group
    // enters the composition.
    var filtro by remember { mutableStateOf("") }

    // Stato dei toggle (chiave = nome pacchetto), salvato subito a ogni
    // cambio.
    val stato = remember {
        // Keyed by package name rather than label, so two apps with the same label keep separate
        // switches; each package's stored state is read once here.
        mutableStateMapOf<String, Boolean>().apply {
            elenco.forEach { put(it.pacchetto, Impostazioni.eccezionendattivafnz(contesto, it.pacchetto)) }
        }
    }
    // Eccezioni attive alla prima composizione: fissate una volta e non
    // riordinate col toggle, cosi' le righe non saltano a ogni tocco.
    val iniziali = remember { stato.filterValues { it }.keys.toSet() }
    // Al focus il campo di ricerca viene riportato in vista.
    val portaInVista = remember { BringIntoViewRequester() }
    // Launches are tied to this composable's composition, so a pending scroll is dropped when the
    // group is removed.
    val scopo = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(6.dp, 6.dp, if (aperto) 0.dp else 6.dp, if (aperto) 0.dp else 6.dp))
                .background(ColoriApp.titlebar)
                .clickable { onApertoChange(!aperto) }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("ECCEZIONI NON DISTURBARE", modifier = Modifier.weight(1f), color = ColoriApp.testolabel,
                 fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
            Text(if (aperto) "-" else "+", color = ColoriApp.accentoinfo, fontSize = 16.sp,
                 fontWeight = FontWeight.Bold)
        }

        if (aperto) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(bottomStart = 6.dp, bottomEnd = 6.dp))
                    .background(ColoriApp.sfondoinput)
                    .padding(horizontal = 10.dp, vertical = 8.dp)
            ) {
                Text("Le app scelte qui sotto suonano/notificano sempre, anche con il " +
                     "Non disturbare attivo (es. allarme antifurto auto). Richiede il " +
                     "permesso Accesso alle notifiche.",
                     color = ColoriApp.nota, fontSize = 11.sp,
                     modifier = Modifier.padding(bottom = 6.dp))

                OutlinedTextField(
                    value = filtro,
                    onValueChange = { filtro = it },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp)
                        .bringIntoViewRequester(portaInVista)
                        .onFocusEvent { st ->
                            if (st.isFocused) {
                                // Waits for the keyboard, then brings the field into view, in the
                                // composition's scope. That scope is cancelled if the group leaves
                                // the composition.
                                scopo.launch { portaInVistaConRitardo(portaInVista) }
                            }
                        },
                    label = { Text("Cerca app") },
                    singleLine = true,
                )

                // A blank filter, including one made only of spaces, shows the full list.
                // Otherwise the match is a case-insensitive substring of the label, so "cam"
                // matches "Camera".
                val filtrate = if (filtro.isBlank()) elenco
                               else elenco.filter { it.nome.contains(filtro, ignoreCase = true) }
                // sortedBy is stable, so the alphabetical order from elencoappconiconafnz is kept
                // within each part. With apps A, B and C where only C was an initial exception,
                // the list reads C, A, B. Turning B on afterwards leaves it where it is.
                val visibili = filtrate.sortedBy { if (it.pacchetto in iniziali) 0 else 1 }

                // This also appears when the app list itself is empty, including when loading it
                // threw and elencoappconiconafnz returned emptyList.
                if (visibili.isEmpty()) {
                    Text("Nessuna app trovata.", color = ColoriApp.nota, fontSize = 12.sp)
                }

                visibili.forEach { app ->
                    key(app.pacchetto) {
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(app.nome, modifier = Modifier.weight(1f), fontSize = 13.sp)
                            // A missing entry reads as off; every listed package normally has one,
                            // because stato was built from the same elenco.
                            Switch(checked = stato[app.pacchetto] ?: false, onCheckedChange = {
                                stato[app.pacchetto] = it
                                Impostazioni.impostaeccezionendfnz(contesto, app.pacchetto, it)
                            })
                        }
                    }
                }
            }
        }
    }
}

// ── Riga di regolazione di un canale volume ───────────────────────────
@Composable
fun RigaVolume(
    etichetta: String,
    valore: Int,
    nota: String?,
    onCambia: (Int) -> Unit
) {
    // RigaVolume holds no state of its own. It shows valore and reports each edit through
    // onCambia, so the caller must store the new value for the slider and the field to move.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Row(modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically) {
            Text(etichetta, modifier = Modifier.width(84.dp), color = ColoriApp.testolabel,
                 fontSize = 13.sp)
            // toInt truncates the slider's float, so 57.9 becomes 57; the clamp keeps the result
            // in 0..100.
            Slider(
                value = valore.toFloat(),
                onValueChange = { onCambia(it.toInt().coerceIn(0, 100)) },
                modifier = Modifier.weight(1f),
                valueRange = 0f..100f
            )
            // The field keeps only digits and at most the first three. For example, "1a50" becomes
            // "150", which clamps to 100, and "12345" becomes "123", which also becomes 100.
            // Clearing the field yields 0, and the field then shows "0" because it always displays
            // valore.
            OutlinedTextField(
                value = valore.toString(),
                onValueChange = { testo ->
                    onCambia((testo.filter { c -> c.isDigit() }.take(3).toIntOrNull() ?: 0)
                        .coerceIn(0, 100))
                },
                modifier = Modifier.width(72.dp).padding(start = 8.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }
        // The note row is composed only when a note is given; other channels get no extra space.
        if (nota != null) {
            Text(nota, color = ColoriApp.nota, fontSize = 10.sp,
                 modifier = Modifier.padding(start = 2.dp, bottom = 2.dp))
        }
    }
}

// ── Helper: app installate con icona lanciabile, ordinate per nome ────
private fun elencoappconiconafnz(contesto: Context): List<AppInstallata> {
    // Any exception from the PackageManager calls is caught and turned into an empty list, which
    // the exceptions group shows as no apps found.
    val pm = contesto.packageManager
    return try {
        // This app's own package and packages without a launch intent are dropped. The labels are
        // lowercased with Locale.ROOT, so the sort order does not change with the device language.
        pm.getInstalledApplications(0)
            .filter { it.packageName != contesto.packageName &&
                      pm.getLaunchIntentForPackage(it.packageName) != null }
            .map { AppInstallata(pm.getApplicationLabel(it).toString(), it.packageName) }
            .sortedBy { it.nome.lowercase(Locale.ROOT) }
    } catch (e: Exception) { emptyList() }
}

/**
 * Attende 350 ms, poi porta in vista l'elemento associato alla richiesta.
 */
internal suspend fun portaInVistaConRitardo(richiestavista: BringIntoViewRequester) {
    // If the calling coroutine is cancelled during the delay, bringIntoView is never called.
    delay(350L)
    richiestavista.bringIntoView()
}
