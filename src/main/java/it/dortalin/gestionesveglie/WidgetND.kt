/*
 * Provides the settings block for the ND widget's volume values and the home-screen widget that
 * toggles Do Not Disturb. The composable loads each channel's stored volume from
 * ImpostazioniWidgetnd into a state map and saves every change back. The widget builds one
 * RemoteViews whose icon reflects the Do Not Disturb state, and a tap sends the gloazionewidgetnd
 * broadcast back to this same provider. onReceive toggles the state through commutafnz, shows a
 * toast and redraws every instance with the result.
 */
package it.dortalin.gestionesveglie

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.widget.RemoteViews
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Costanti del widget ND: azione, preferenze, canali e valori iniziali.
internal const val gloazionewidgetnd = "it.dortalin.gestionesveglie.WIDGET_ND_ATTIVA"
internal const val glonomeprefswidgetnd = "impostazioni_widgetnd"

/**
 * Only these two streams are listed, and BloccoVolumiWidgetnd shows a row for each of them.
 */
internal val glocanaliwidgetnd = listOf(
    CanaleVolume("vwnd_multimedia", "Multimedia", AudioManager.STREAM_MUSIC),
    CanaleVolume("vwnd_voce", "Voce", AudioManager.STREAM_VOICE_CALL),
)

/**
 * The keys match the chiave values in glocanaliwidgetnd.
 */
internal val glovaloriinizialiwidgetnd = mapOf(
    "vwnd_multimedia" to 17,
    "vwnd_voce" to 100,
)

@Composable
fun BloccoVolumiWidgetnd(contesto: Context) {
    val canali = remember { ImpostazioniWidgetnd.canalifnz() }
    // Without a remember key, the map is loaded once when the block enters composition, so values
    // changed elsewhere appear only after it is recreated.
    val valori = remember {
        mutableStateMapOf<String, Int>().apply {
            canali.forEach { canale ->
                put(canale.chiave, ImpostazioniWidgetnd.volumefnz(contesto, canale.chiave))
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Widget ND", fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text(
            "Il widget ND (da aggiungere alla schermata Home) attiva il Non disturbare e porta Multimedia e Voce a questi valori. Chiamate, Notifiche e Allarme non vengono toccati.",
            color = ColoriApp.nota,
            fontSize = 11.sp,
        )
        // Only the STREAM_VOICE_CALL channel gets an extra note; the other rows pass null.
        canali.forEach { canale ->
            RigaVolume(
                canale.etichetta,
                valori[canale.chiave] ?: 0,
                if (canale.stream == AudioManager.STREAM_VOICE_CALL) "Il sistema spesso applica il volume Voce solo durante una chiamata." else null,
                { valore: Int ->
                    valori[canale.chiave] = valore
                    // The state map is updated first so the row recomposes at once, then the value
                    // is persisted.
                    ImpostazioniWidgetnd.salvavolumefnz(contesto, canale.chiave, valore)
                },
            )
        }
    }
}

// Widget che commuta il Non disturbare con un tocco
class WidgetND : AppWidgetProvider() {

    override fun onUpdate(context: Context, gestore: AppWidgetManager, idwidget: IntArray) {
        // Here the real state is read, unlike after a tap, where the toggle result is passed in.
        val viste = costruiscivistafnz(context, Impostazioni.disturboattivofnz(context))
        idwidget.forEach { gestore.updateAppWidget(it, viste) }
    }

    override fun onReceive(context: Context, intento: Intent) {
        super.onReceive(context, intento)
        if (intento.action == gloazionewidgetnd) {
            // null: manca il permesso di accesso al Non disturbare
            val esito = ImpostazioniWidgetnd.commutafnz(context)
            val messaggio = when (esito) {
                true -> "Non disturbare attivo"
                false -> "Non disturbare disattivato"
                null -> "Manca il permesso Accesso a Non disturbare: concedilo da Gestione Sveglie"
            }
            Toast.makeText(context, messaggio, Toast.LENGTH_SHORT).show()
            // When esito is null, aggiornatuttifnz falls back to reading the current state, so the
            // icon still matches reality.
            aggiornatuttifnz(context, esito)
        }
    }

    companion object {
        // forzato, se presente, sostituisce la lettura dello stato del Non disturbare
        fun aggiornatuttifnz(context: Context, forzato: Boolean? = null) {
            // Any exception is swallowed, which leaves the widgets as they were.
            try {
                val gestore = AppWidgetManager.getInstance(context)
                val ids = gestore.getAppWidgetIds(ComponentName(context, WidgetND::class.java))
                // No widget is placed on the Home screen, so there is nothing to redraw.
                if (ids.isEmpty()) return
                val viste = costruiscivistafnz(context, forzato ?: Impostazioni.disturboattivofnz(context))
                ids.forEach { gestore.updateAppWidget(it, viste) }
            } catch (_: Exception) { }
        }

        /**
         * A single view is built and shared by every instance, so all of them always show the same
         * icon.
         */
        private fun costruiscivistafnz(context: Context, attivo: Boolean): RemoteViews {
            val viste = RemoteViews(context.packageName, R.layout.widget_nd)
            viste.setImageViewResource(
                R.id.widgetnd_icona,
                if (attivo) R.drawable.ic_widgetnd_rosso else R.drawable.ic_widgetnd_verde,
            )
            val intento = Intent(context, WidgetND::class.java).setAction(gloazionewidgetnd)
            // Request code 0 with the same intent gives one reusable PendingIntent for all
            // instances; FLAG_UPDATE_CURRENT keeps it current and FLAG_IMMUTABLE stops it from
            // being altered.
            val pendingtocco = PendingIntent.getBroadcast(
                context, 0, intento,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // The click target is the root, so a tap anywhere on the widget toggles.
            viste.setOnClickPendingIntent(R.id.widgetnd_radice, pendingtocco)
            return viste
        }
    }
}
