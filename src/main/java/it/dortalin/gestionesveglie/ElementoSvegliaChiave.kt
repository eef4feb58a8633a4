/*
 * Adapts a per-alarm key function to an index-based lookup over items.
 */
package it.dortalin.gestionesveglie

class ElementoSvegliaChiave(
    private val key: (Sveglia) -> Any,
    private val items: List<Sveglia>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
