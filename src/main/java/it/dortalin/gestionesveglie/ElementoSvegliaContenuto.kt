/*
 * Renders one alarm row of a lazy list by index and passes RigaSveglia four lambdas that act on
 * the activity, the alarm scheduler and the database. Disable cancels the scheduled alarm, writes
 * status "disattivata" while keeping the current ripetizionifatte, then reloads elenco from the
 * database. Delete follows the same order but removes the row. The index must be valid for items,
 * which is read at call time.
 */
package it.dortalin.gestionesveglie

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ElementoSvegliaContenuto(
    private val items: List<Sveglia>,
    private val activity: MainActivity,
    private val contesto: MainActivity,
    private val database: DatabaseSveglie,
    private val elenco: MutableState<List<Sveglia>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sveglia = items[index]
        activity.RigaSveglia(
            sveglia,
            { activity.fermasuoneriafnz() },
            { activity.apriapplicazionefnz(sveglia) },
            {
                GestoreSveglie.cancellafnz(contesto, sveglia.idsveglia)
                database.aggiornastato(sveglia.idsveglia, "disattivata", sveglia.ripetizionifatte)
                // Reload runs last so that elenco picks up the status written just above.
                activity.ricaricafnz(database, elenco)
            },
            {
                // Delete: same order as disable, but the automatic DND is cancelled too and the row
                // is removed rather than updated.
                GestoreSveglie.cancellafnz(contesto, sveglia.idsveglia)
                GestoreSveglie.annullandautomaticofnz(contesto, sveglia.idsveglia)
                database.cancellasveglia(sveglia.idsveglia)
                activity.ricaricafnz(database, elenco)
            }
        )
    }
}
