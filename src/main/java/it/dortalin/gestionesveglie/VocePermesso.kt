package it.dortalin.gestionesveglie

import android.content.Context

// La singola voce della lista dei permessi.
public data class VocePermesso(
    val id: String,
    val etichetta: String,                             // nome leggibile del permesso
    val nota: (StatoPermesso) -> String,               // testo in base allo stato del permesso
    val verifica: (Context) -> StatoPermesso,          // verifica dello stato corrente
    val azione: (Context) -> Unit,
    val necessario: Boolean = false,
    val notafissa: String? = null,
    val linkdettagliapp: Boolean = false
)
