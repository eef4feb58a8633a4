package it.dortalin.gestionesveglie

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.Toast

// Widget che commuta il Non disturbare con un tocco
class WidgetND : AppWidgetProvider() {

    override fun onUpdate(context: Context, gestore: AppWidgetManager, idwidget: IntArray) {
        val viste = costruiscivistafnz(context, Impostazioni.disturboattivofnz(context))
        idwidget.forEach { gestore.updateAppWidget(it, viste) }
    }

    override fun onReceive(context: Context, intento: Intent) {
        // The base class still dispatches the standard widget broadcasts, such as update requests
        // to onUpdate. Only the custom tap action is handled below.
        super.onReceive(context, intento)
        if (intento.action == gloazionewidgetnd) {
            // null: manca il permesso di accesso al Non disturbare
            val esito = ImpostazioniWidgetnd.commutafnz(context)
            val eccezioneprevista = when (esito) {
                true -> "Non disturbare attivo"
                false -> "Non disturbare disattivato"
                null -> "Manca il permesso Accesso a Non disturbare: concedilo da Gestione Sveglie"
            }
            Toast.makeText(context, eccezioneprevista, Toast.LENGTH_SHORT).show()
            // Passing the toggle result avoids reading the system state again. When the result is
            // null, the state is read afresh.
            aggiornatuttifnz(context, esito)
        }
    }

    companion object {
        // forzato, se presente, sostituisce la lettura dello stato del Non disturbare
        fun aggiornatuttifnz(context: Context, forzato: Boolean? = null) {
            // Any failure is swallowed, so callers never get an exception from a refresh.
            try {
                val gestore = AppWidgetManager.getInstance(context)
                val ids = gestore.getAppWidgetIds(ComponentName(context, WidgetND::class.java))
                if (ids.isEmpty()) return
                val viste = costruiscivistafnz(context, forzato ?: Impostazioni.disturboattivofnz(context))
                ids.forEach { gestore.updateAppWidget(it, viste) }
            } catch (_: Exception) { }
        }

        private fun costruiscivistafnz(context: Context, attivo: Boolean): RemoteViews {
            val viste = RemoteViews(context.packageName, R.layout.widget_nd)
            viste.setImageViewResource(
                R.id.widgetnd_icona,
                if (attivo) R.drawable.ic_widgetnd_rosso else R.drawable.ic_widgetnd_verde,
            )
            val intento = Intent(context, WidgetND::class.java).setAction(gloazionewidgetnd)
            // Request code 0 with a fixed action yields one PendingIntent shared by every
            // instance, refreshed in place by FLAG_UPDATE_CURRENT.
            val puntanento = PendingIntent.getBroadcast(
                context, 0, intento,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            viste.setOnClickPendingIntent(R.id.widgetnd_radice, puntanento)
            return viste
        }
    }
}
