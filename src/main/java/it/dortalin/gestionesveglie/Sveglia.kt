package it.dortalin.gestionesveglie

// Una sveglia registrata: una riga della tabella di DatabaseSveglie.
data class Sveglia(
    val idsveglia: Long,
    val appmittente: String,
    val ideventosorgente: String,
    val dataoramillis: Long,
    val testonotifica: String,
    val suono: String?,
    val ripetizioneintervallo: Int,
    val ripetizionenumero: Int,
    val ripetizionifatte: Int,
    val priorita: Int,
    val duratasveglia: Int,
    val stato: String?,
    val colore: String?,
    val apppackage: String?,
    val apertura: String?,
    val ndautomatico: Boolean,
    val eventoinizio: String?,
    val eventofine: String?,
    // Il pacchetto dell'app che l'ha registrata tramite il fornitore: solo lei la modifica o cancella.
    val appchiamante: String? = null
)
