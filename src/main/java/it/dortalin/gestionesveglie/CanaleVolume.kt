package it.dortalin.gestionesveglie

// Canale audio regolabile.
data class CanaleVolume(val chiave: String, val etichetta: String, val stream: Int)
