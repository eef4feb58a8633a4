/*
 * A summary of permission state held as two flags: tuttoverde and mancanecessario.
 */
package it.dortalin.gestionesveglie

data class RiepilogoPermessi(
    val tuttoverde: Boolean,
    val mancanecessario: Boolean,
)
