/*
 * A content-type function that gives every alarm the same null type.
 */
package it.dortalin.gestionesveglie

object ElementoSvegliaTipoNullo : (Sveglia) -> Nothing? {
    override fun invoke(item: Sveglia): Nothing? = null
}
