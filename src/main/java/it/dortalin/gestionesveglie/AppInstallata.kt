package it.dortalin.gestionesveglie

// Un'app installata sul telefono: nome visibile e pacchetto.
internal data class AppInstallata(val nome: String, val pacchetto: String)
