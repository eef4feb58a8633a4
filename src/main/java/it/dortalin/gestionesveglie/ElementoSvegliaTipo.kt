/*
 * Adapts a per-alarm content-type function to an index-based lookup whose result may be null.
 */
package it.dortalin.gestionesveglie

class ElementoSvegliaTipo(
    private val contentType: (Sveglia) -> Any?,
    private val items: List<Sveglia>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
