package it.dortalin.gestionesveglie

import android.content.Context

/**
 * Impostazioni dedicate al widget "Ambiente/ND": canali di volume controllabili e
 * la loro persistenza, nelle proprie SharedPreferences:
 *   - accensione: imposta il non disturbare e, se VOLUMI è selezionato, applica
 *     i volumi salvati del widget;
 *   - spegnimento: se il "Non disturbare" è attivo, lo spegne e, se VOLUMI è
 *     selezionato, applica i volumi delle Impostazioni.
 */
object ImpostazioniWidgetnd {

    /**
     * This is a separate preferences file, so the widget's volumes never overwrite the values
     * saved for the alarm, even when the channel keys match.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(glonomeprefswidgetnd, Context.MODE_PRIVATE)

    /** I canali controllabili dal widget. */
    fun canalifnz(): List<CanaleVolume> = glocanaliwidgetnd

    /** Volume corrente (0–100) del canale indicato, dalle SharedPreferences. */
    fun volumefnz(ctx: Context, chiave: String): Int =
        prefs(ctx).getInt(chiave, glovaloriinizialiwidgetnd[chiave] ?: 0).coerceIn(0, 100)

    /** Salva il volume (0–100) del canale indicato. */
    fun salvavolumefnz(ctx: Context, chiave: String, valore: Int) {
        // Clamped on save. A channel that was never saved reads its initial value, or 0 when that
        // is missing.
        prefs(ctx).edit().putInt(chiave, valore.coerceIn(0, 100)).apply()
    }

    /** True se all'accensione si applicano i volumi salvati (VOLUMI). */
    private fun levevolumeattivefnz(ctx: Context): Boolean =
        Impostazioni.toglinondisturbarefnz(ctx) && Impostazioni.impostavolumifnz(ctx)

    /**
     * Accende il "Non disturbare" (filtro PRIORITY) e applica i volumi se VOLUMI
     * è attivo. Restituisce true solo se il non disturbare è stato davvero attivato
     * (permesso concesso); false altrimenti, senza impostare i volumi.
     */
    fun attivafnz(ctx: Context): Boolean {
        return try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE)
                    as android.app.NotificationManager
            // Returning here exits the whole function with false, and no volume is touched.
            if (!nm.isNotificationPolicyAccessGranted) return false
            nm.setInterruptionFilter(android.app.NotificationManager.INTERRUPTION_FILTER_PRIORITY)
            // Requires both "togli non disturbare" and "imposta volumi" in Impostazioni. The
            // values applied are the widget's own.
            if (levevolumeattivefnz(ctx)) {
                for (canale in glocanaliwidgetnd) {
                    try {
                        // Each channel is applied separately, so one failing stream does not stop
                        // the others.
                        Impostazioni.applicavolumepercentualefnz(
                            ctx, canale.stream, volumefnz(ctx, canale.chiave))
                    } catch (e: Exception) { /* ignora il singolo canale */ }
                }
            }
            // Counts as success once the filter is set, even if some channels failed.
            true
        } catch (e: Exception) { false }
    }

    /**
     * Commuta il "Non disturbare" in modo bidirezionale, restituendo il nuovo
     * stato effettivo: true se ora è attivo, false se ora è spento, null se il
     * permesso di usare tale modalità non è stato concesso o l'operazione non
     * è riuscita. Da spento lo accende (e applica i volumi se VOLUMI è attivo);
     * da acceso lo spegne.
     */
    fun commutafnz(ctx: Context): Boolean? {
        return try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE)
                    as android.app.NotificationManager
            // Null means no permission, which is different from false (DND now off).
            if (!nm.isNotificationPolicyAccessGranted) return null
            if (Impostazioni.disturboattivofnz(ctx)) {
                // Il non disturbare è acceso: lo spegniamo.
                Impostazioni.disabilitadisturbofnz(ctx)
                // Turning DND off applies the Impostazioni volumes, not the widget ones, under the
                // same two options.
                if (levevolumeattivefnz(ctx)) {
                    try { Impostazioni.impostavolumicanalifnz(ctx) } catch (e: Exception) { }
                }
                // On the other branch, a failed activation is reported as null rather than false.
                false
            } else {
                // Era spento: lo accendiamo (e applichiamo i volumi se VOLUMI attivo).
                if (attivafnz(ctx)) true else null
            }
        } catch (e: Exception) { null }
    }
}
