@file:JvmName("WidgetNDKt")

package it.dortalin.gestionesveglie

import android.content.Context
import android.media.AudioManager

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

internal val glocanaliwidgetnd = listOf(
    CanaleVolume("vwnd_multimedia", "Multimedia", AudioManager.STREAM_MUSIC),
    CanaleVolume("vwnd_voce", "Voce", AudioManager.STREAM_VOICE_CALL),
)

/**
 * Keys match the chiave values in glocanaliwidgetnd.
 */
internal val glovaloriinizialiwidgetnd = mapOf(
    "vwnd_multimedia" to 17,
    "vwnd_voce" to 100,
)

@Composable
fun BloccoVolumiWidgetnd(contesto: Context) {
    val canali = remember { ImpostazioniWidgetnd.canalifnz() }
    // Values are read from storage only on first composition. Later changes made elsewhere stay
    // hidden until this block leaves and re-enters composition.
    val valori = remember {
        // A state map, so updating one entry recomposes the matching row.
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
        canali.forEach { canale ->
            RigaVolume(
                canale.etichetta,
                valori[canale.chiave] ?: 0,
                if (canale.stream == AudioManager.STREAM_VOICE_CALL) "Il sistema spesso applica il volume Voce solo durante una chiamata." else null,
                { valore: Int ->
                    valori[canale.chiave] = valore
                    // The map is updated first so the row reflects the change at once. Each change
                    // is then persisted.
                    ImpostazioniWidgetnd.salvavolumefnz(contesto, canale.chiave, valore)
                },
            )
        }
    }
}
