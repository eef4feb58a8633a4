package it.dortalin.gestionesveglie

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Launch
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Schermata principale: intestazione, riquadri di permessi e impostazioni,
 * lista scrollabile delle sveglie visibili e piede con la versione.
 */
class MainActivity : ComponentActivity() {

    companion object {
        // Chiave dell'Intent con cui si apre direttamente il riquadro dei permessi.
        const val extraApriPermessi = "apripermessi"
    }

    // Stato "apri permessi" osservabile da Compose: diventa vero quando un Intent chiede
    // di aprire il riquadro dei permessi.
    internal val gloapripermessi = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this
        Notifiche.assicuracanalefnz(context)
        // Pianifica il controllo dei permessi.
        ControlloPermessi.pianificafnz(context)
        // This handles the Intent that created the activity. Intents that arrive while it is
        // already open come through onNewIntent instead.
        leggiintentofnz(intent)

        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = ColoriApp.bottoneprimario, onPrimary = Color.White,
                    background = ColoriApp.sfondoprincipale,
                    onBackground = ColoriApp.testolabel,
                    surface = ColoriApp.sfondoprincipale,
                    onSurface = ColoriApp.testolabel
                )
            ) {
                Surface(modifier = Modifier.fillMaxSize(), color = ColoriApp.sfondoprincipale) {
                    SchermataSveglie()
                }
            }
        }
    }

    // Arriva un nuovo Intent mentre l'activity e' gia' aperta: controlla se chiede il riquadro permessi.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This replaces the activity's stored Intent, so later reads of intent see the new one
        // rather than the one that first started the activity.
        setIntent(intent)
        leggiintentofnz(intent)
    }

    private fun leggiintentofnz(intento: Intent?) {
        // This only ever raises the flag. An Intent without the extra, or with it set to false,
        // leaves the current value unchanged; apriPermessi lowers it once the panel is open.
        if (intento?.getBooleanExtra(extraApriPermessi, false) == true) {
            gloapripermessi.value = true
        }
    }

    // Chiede al servizio di suoneria di fermare la suoneria in corso.
    fun fermasuoneriafnz() {
        val servizio = Intent(this, ServizioSuoneria::class.java).apply {
            action = "it.dortalin.gestionesveglie.FERMA_SUONERIA"
        }
        try {
            // Any exception from startService is swallowed, so pressing Ferma never crashes the
            // screen, even when the service cannot be started.
            startService(servizio)
        } catch (e: Exception) { }
    }

    // --- interfaccia principale ---
    @Composable
    private fun SchermataSveglie() {
        val context = this
        // remember keeps a single database object across recompositions instead of opening a new
        // one on each redraw.
        val database = remember { DatabaseSveglie(context) }

        // The first read happens synchronously while composing. After that the list changes only
        // through ricaricafnz.
        val lista = remember { mutableStateOf(database.leggivisibilifnz()) }
        // The permission state is read once per composition. Later it changes only through
        // onStatoCambiato, because alritornofnz does not re-read it on resume.
        val statoPermessi = remember { mutableStateOf(controllostatopermessifnz(context)) }
        val apriPermessi = remember { mutableStateOf(false) }
        val disturbo = remember { mutableStateOf(Impostazioni.disturboattivofnz(context)) }
        val gruppoAperto = remember { mutableStateOf(false) }
        val gruppoEccezioniAperto = remember { mutableStateOf(false) }
        // Lista scrollabile: serve per mostrare la scritta "scorri v" quando c'e' altro sotto.
        val listState = rememberLazyListState()
        // Finestra informativa aperta dall'intestazione.
        val infoAperta = remember { mutableStateOf(false) }

        // Richiesta di aprire il riquadro permessi arrivata dall'Intent.
        val notificaPermessi by gloapripermessi
        // Keyed on the flag, this runs on the first composition and again each time the flag
        // changes. A raised flag opens the panel and is lowered again, so that the next request
        // opens it once more; a lowered flag leaves the panel as it is.
        LaunchedEffect(notificaPermessi) { apriPermessi(notificaPermessi, context, apriPermessi) }

        val ciclo = LocalLifecycleOwner.current
        // The observer is added once per lifecycle owner and removed by RimuoviOsservatore. When it is
        // added while the activity is already resumed, the lifecycle replays ON_RESUME to it, so
        // alritornofnz also runs right after the first composition, not only on later returns.
        DisposableEffect(ciclo) {
            val osservatore = LifecycleEventObserver { _, evento ->
                if (evento == Lifecycle.Event.ON_RESUME) {
                    alritornofnz(database, lista, apriPermessi, disturbo, gruppoAperto, gruppoEccezioniAperto)
                }
            }
            ciclo.lifecycle.addObserver(osservatore)
            RimuoviOsservatore(ciclo, osservatore)
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding()
        ) {
            // intestazione in alto
            Intestazione(
                versione = BuildConfig.VERSION_NAME,
                onAiuto = { infoAperta.value = true },
                statond = disturbo.value
            )

            // corpo: se mancano permessi NECESSARI, lo spazio centrale mostra in grande il riquadro
            // permessi e blocca il resto (senza i permessi le sveglie non possono comunque suonare).
            if (statoPermessi.value.mancanecessario) {
                // The weight takes all height left between header and footer, so the footer stays
                // at the bottom whether the permissions text is short or long.
                Column(modifier = Modifier.weight(1f).padding(16.dp)) {
                    Text(
                        text = "Permessi necessari mancanti. Concedi i permessi qui sotto: senza, le sveglie non possono suonare e l'app resta bloccata.",
                        color = ColoriApp.errore,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp)
                    )
                    // With necessary permissions missing, the panel is forced open and the close
                    // callback does nothing. onStatoCambiato is what switches the screen back to
                    // the list once they are granted.
                    GruppoPermessi(
                        context = context,
                        apri = true,
                        onApriChiudi = { },   // senza necessari e' sempre aperto, non si richiude
                        onStatoCambiato = { statoPermessi.value = it }
                    )
                }
            } else {
                // spazio per la lista, si espande fino al footer
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    // lista scrollabile delle sveglie con riquadri opzioni (solo se non mancano necessari)
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(16.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        item {
                            Spacer(modifier = Modifier.height(4.dp))
                        }
                        item {
                            // The warning is shown whenever any permission is not green, including
                            // optional ones. The blocking view above covers only the necessary
                            // ones.
                            AvvisoPermessi(mostra = !statoPermessi.value.tuttoverde)
                        }
                        item {
                            GruppoPermessi(
                                context = context,
                                apri = apriPermessi.value,
                                onApriChiudi = { apriPermessi.value = it },
                                onStatoCambiato = { statoPermessi.value = it }
                            )
                        }
                        item {
                            GruppoImpostazioni(
                                contesto = context,
                                aperto = gruppoAperto.value,
                                onApertoChange = { gruppoAperto.value = it }
                            )
                        }
                        item {
                            GruppoEccezioniNd(
                                contesto = context,
                                aperto = gruppoEccezioniAperto.value,
                                onApertoChange = { gruppoEccezioniAperto.value = it }
                            )
                        }

                        // With no alarms, one centred placeholder line plus a spacer takes the
                        // place of the rows, so the panels above stay visible.
                        if (lista.value.isEmpty()) {
                            item {
                                Text(
                                    text = "--- elenco svegliee in ingresso testo in arrivo ---",
                                    color = ColoriApp.nota,
                                    modifier = Modifier.fillMaxWidth(),
                                    textAlign = TextAlign.Center
                                )
                            }
                            item {
                                Spacer(modifier = Modifier.height(8.dp))
                            }
                        } else {
                            // After every database write the list is re-read, because the rows
                            // show only what the last leggivisibilifnz returned.
                            val elenco = lista.value
                            items(
                                elenco.size,
                                ElementoSvegliaChiave({ it.idsveglia }, elenco),
                                ElementoSvegliaTipo(ElementoSvegliaTipoNullo, elenco)
                            ) { indice ->
                                ElementoSvegliaContenuto(elenco, context, context, database, lista)(this, indice)
                            }
                        }
                    }

                    // scritta "scorri v", solo se la lista e' scrollabile e c'e' altro sotto
                    if (listState.canScrollForward) {
                        // canScrollForward is false when everything fits or the list is at its
                        // end, so the hint disappears by itself.
                        Text(
                            text = "scorri v",
                            color = ColoriApp.nota,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 3.dp)
                        )
                    }
                }
            }

            // The header and the dialog title show the same BuildConfig.VERSION_NAME.
            PiedeFirma(BuildConfig.VERSION_NAME)
        }

        // Finestra informativa aperta dall'intestazione:
        // illustra in breve le diverse possibilita' disponibili sull'app.
        if (infoAperta.value) {
            AlertDialog(
                onDismissRequest = { infoAperta.value = false },
                confirmButton = { TextButton(onClick = { infoAperta.value = false }) { Text("Chiudi") } },
                title = { Text("Gestione Sveglie v${BuildConfig.VERSION_NAME}") },
                text = {
                    Text(
                        text = "- Intercetta le notifiche di allarme da altre app (es. Clock), le mostra qui, " +
                            "le riproduce con livello audio impostabile.\n\n" +
                            "- Orari di silenzio globale di Gestione Sveglie: fascia oraria in cui il telefono " +
                            "e' in disturbo e le sveglie si applicano comunque (contano i permessi).\n\n" +
                            "- Permessi necessari: obbligatori, senza non si puo' operare. Permessi aggiuntivi: " +
                            "opzionali a seconda delle impostazioni.\n\n" +
                            "- Tieni premuta una sveglia per disattivarla, o premi il cestino per cancellarla.\n\n" +
                            "- Widget in home: col comando sveglie attive modificato, da app non compatibili, " +
                            "mostra l'allarme entro l'orario ND.\n\n" +
                            "- Orari eccezioni non disturbare: fasce extra in cui il telefono e' in disturbo " +
                            "ma le sveglie non suonano.\n\n" +
                            "Buon utilizzo."
                    )
                }
            )
        }
    }

    // Apre l'applicazione corrispondente alla notifica originaria:
    // prima il link salvato in apertura, altrimenti il launcher del package.
    internal fun apriapplicazionefnz(sveglia: Sveglia) {
        // A failing link does not fall back to the package launcher. Any exception, such as no
        // activity handling the URI, ends the whole attempt silently.
        try {
            if (!sveglia.apertura.isNullOrBlank()) {
                val intento = Intent(Intent.ACTION_VIEW, Uri.parse(sveglia.apertura))
                // NEW_TASK opens the target app in its own task instead of stacking it on top of
                // this one.
                intento.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intento)
                return
            }
            if (!sveglia.apppackage.isNullOrBlank()) {
                // The !! holds after the blank check above. getLaunchIntentForPackage returns null
                // when the package has no launcher entry, and then nothing is opened.
                val intentoavvio = packageManager.getLaunchIntentForPackage(sveglia.apppackage!!)
                if (intentoavvio != null) {
                    intentoavvio.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intentoavvio)
                }
            }
        } catch (e: Exception) {
        }
    }

    @Composable
    fun RigaSveglia(
        sveglia: Sveglia,
        onFerma: () -> Unit,
        onApri: () -> Unit,
        onDisattiva: () -> Unit,
        onCancella: () -> Unit
    ) {
        // One formatter is kept per row across recompositions. Locale.ITALY fixes the
        // day/month/year order whatever the device language is.
        val formato = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY) }
        val corsia = coloredacategoriafnz(sveglia.colore)

        // Riga: a sinistra la corsia colorata della categoria, poi testi e pulsanti.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // altezza minima piena della riga per far valere l'altezza della corsia colorata
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // corsia colorata della categoria, dritta e piena in altezza come il riquadro
            Box(
                modifier = Modifier
                    .width(6.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(3.dp))
                    .background(corsia)
            )
            Spacer(modifier = Modifier.width(10.dp))

            // The column fills the width left after the 6 dp stripe and the 10 dp spacer.
            Column(modifier = Modifier.fillMaxWidth()) {
                // testo della notifica in grande
                Text(
                    text = sveglia.testonotifica,
                    style = MaterialTheme.typography.titleMedium
                )
                // riga di dettaglio: app mittente, data/ora, stato
                Text(
                    text = "App: ${sveglia.appmittente} - ${formato.format(Date(sveglia.dataoramillis))} - ${sveglia.stato}",
                    style = MaterialTheme.typography.bodySmall
                )

                // pulsanti azioni sotto i testi: Ferma, Disattiva, Apri app, Cancella.
                // "Apri" compare solo se l'app e' in grado di aprirsi (azione o package registrati).
                val apribile = !sveglia.apertura.isNullOrBlank() || !sveglia.apppackage.isNullOrBlank()
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Button(onClick = onFerma) {
                        Text("Ferma")
                    }
                    Button(onClick = onDisattiva) {
                        Text("Disattiva")
                    }
                    // The same check decides the button and the target in apriapplicazionefnz:
                    // link first, then package. If neither is set, no open button is drawn.
                    if (apribile) {
                        IconButton(onClick = onApri) {
                            Box(
                                modifier = Modifier
                                    .size(28.dp)
                                    .clip(CircleShape)
                                    .background(ColoriApp.carta),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.Launch,
                                    contentDescription = "Apri app",
                                    tint = ColoriApp.testocarta,
                                    modifier = Modifier.size(18.dp)
                                )
                            }
                        }
                    }
                    IconButton(onClick = onCancella) {
                        Icon(
                            imageVector = Icons.Filled.Delete,
                            contentDescription = "Cancella sveglia",
                            tint = ColoriApp.testolabel
                        )
                    }
                }
            }
        }
    }

    // Converte il colore esadecimale della sveglia in Color per la corsia a sinistra.
    // Se il parametro e' assente o non valido usa il colore separatore, cosi' la riga ha comunque la sua corsia.
    private fun coloredacategoriafnz(hex: String?): Color {
        // A null, empty or blank value never reaches parseColor.
        if (hex.isNullOrBlank()) return ColoriApp.separatore
        return try {
            // parseColor accepts "#RRGGBB" or "#AARRGGBB", so "#FF0000" gives opaque red.
            // Surrounding spaces are trimmed first. Any other text throws and falls back to the
            // separator colour.
            Color(android.graphics.Color.parseColor(hex.trim()))
        } catch (e: Exception) {
            ColoriApp.separatore
        }
    }

    // --- funzioni operative ---

    internal fun ricaricafnz(database: DatabaseSveglie, lista: MutableState<List<Sveglia>>) {
        // Assigning a new list to the state triggers recomposition of the LazyColumn.
        lista.value = database.leggivisibilifnz()
    }

    // Al ritorno in primo piano ricarica le sveglie e lo stato del non disturbare, e richiude i riquadri.
    private fun alritornofnz(
        database: DatabaseSveglie,
        lista: MutableState<List<Sveglia>>,
        apriPermessi: MutableState<Boolean>,
        disturbo: MutableState<Boolean>,
        gruppoAperto: MutableState<Boolean>,
        gruppoEccezioniAperto: MutableState<Boolean>
    ) {
        ricaricafnz(database, lista)
        // The switch state is read first, because the widget update on the next line uses this
        // fresh value.
        disturbo.value = Impostazioni.disturboattivofnz(this)
        // Riallinea widget e ascolto del disturbo allo stato dell'interruttore appena tornato in vista.
        WidgetND.aggiornatuttifnz(this, disturbo.value)
        // This runs on every resume, so the listener is re-attached even if it was dropped while
        // the app was in the background.
        AscoltoDisturbo.riagganciafnz(this)
        // Il riquadro permessi si richiude, a meno che una richiesta dall'Intent sia ancora in attesa.
        if (!gloapripermessi.value) apriPermessi.value = false
        // I riquadri impostazioni ed eccezioni ND si richiudono al ritorno.
        gruppoAperto.value = false
        // Unlike the permissions panel, these two close on every return, with no exception for
        // Intents.
        gruppoEccezioniAperto.value = false
    }
}
