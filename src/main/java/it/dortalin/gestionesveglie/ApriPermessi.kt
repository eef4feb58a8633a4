/*
 * When apriRichiesto is true, sets permessiAperti and clears the activity's gloapripermessi
 * request flag.
 */
package it.dortalin.gestionesveglie

import androidx.compose.runtime.MutableState

fun apriPermessi(apriRichiesto: Boolean, activity: MainActivity, permessiAperti: MutableState<Boolean>){
    if(apriRichiesto){permessiAperti.value = true; activity.gloapripermessi.value = false}

}
