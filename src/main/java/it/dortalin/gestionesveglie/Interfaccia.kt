/*
 * Draws the app's top bar and bottom credit line with Compose. The header is one row laid out left
 * to right: a tappable logo that opens the author's site externally, the title with the version,
 * an optional Do Not Disturb indicator, and a "?" that hands control back through onAiuto. The
 * caller supplies the version and indicator state, so these composables keep no state and redraw
 * when those arguments change.
 */
package it.dortalin.gestionesveglie

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Sito ─────────────────────────────────────────────────────────────────────
private const val urlsito = "https://autore.example"

// ── Intestazione: logo + titolo + versione + "?" ─────────────────────────────
@Composable
fun Intestazione(
    versione:         String,
    onAiuto:          () -> Unit,
    statond:          Boolean? = null
) {
    // Read during composition because the click lambda below runs later, outside composition,
    // where composition locals cannot be read.
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColoriApp.titlebar)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        Image(
            painter            = painterResource(id = R.drawable.ic_launcher),
            contentDescription = "Autore",
            modifier           = Modifier
                .size(34.dp)
                .clickable {
                    // Any exception, for instance when no app handles the view intent, is
                    // swallowed, so tapping the logo then does nothing instead of crashing the
                    // screen.
                    try {
                        // The new-task flag lets the launch work even when this context is not an
                        // Activity.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(urlsito))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (e: Exception) { /* browser non disponibile */ }
                }
        )
        // weight(1f) gives the title column all leftover width, pushing the indicator and the "?"
        // against the right edge.
        Column(
            modifier = Modifier.padding(start = 10.dp).weight(1f),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.Start
        ) {
            Text(
                text       = "Gestione Sveglie",
                color      = ColoriApp.accentoinfo,
                fontSize   = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text       = "v$versione",
                color      = ColoriApp.nota,
                fontSize   = 11.sp
            )
        }
        // Indicatore Non Disturbare (se passato)
        if (statond != null) {
            // true means Do Not Disturb is on and is drawn in the error colour, false in the ok
            // colour; null skips the whole indicator.
            val colorend = if (statond) ColoriApp.errore else ColoriApp.ok
            Image(
                painter            = painterResource(id = R.drawable.ic_luna),
                contentDescription = "Non disturbare",
                modifier           = Modifier.size(18.dp),
                colorFilter        = ColorFilter.tint(colorend)
            )
            Text(
                text     = if (statond) "ND attivo" else "ND spento",
                modifier = Modifier.padding(start = 5.dp),
                color    = colorend,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // clickable comes before padding, so the padding is part of the touch area and the small
        // glyph is easier to hit.
        Text(
            text       = "?",
            color      = ColoriApp.accentoinfo,
            fontSize   = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier   = Modifier
                .clickable { onAiuto() }
                .padding(horizontal = 10.dp, vertical = 2.dp)
        )
    }
}

/**
 * Full-width centred footer on the dark area; the version gets the same "v" prefix as in the
 * header.
 */
@Composable
fun PiedeFirma(versione: String) {
    Text(
        text = "Analyst: Autore | Dev: Claude AI | v$versione | CC BY 4.0 - autore.example",
        modifier  = Modifier.fillMaxWidth().background(ColoriApp.areascura).padding(vertical = 5.dp),
        color     = ColoriApp.nota,
        fontSize  = 10.sp,
        textAlign = TextAlign.Center
    )
}
