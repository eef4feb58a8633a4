package it.dortalin.gestionesveglie

import android.media.AudioManager

// Nome del file delle SharedPreferences dell'app
internal const val GLONOME_PREFS_IMPOSTAZIONI      = "impostazioni_gestionesveglie"

// Chiavi delle SharedPreferences per "Togli dal non disturbare"
internal const val GLOCHIAVE_TOGLI_NON_DISTURBARE      = "togli_non_disturbare"

// Chiave: integrazione con il profilo suoni di Orion alla sveglia
internal const val GLOCHIAVE_INTEGRA_SOUND_PROFILE     = "integra_sound_profile"

// Chiave: nome del profilo suoni da attivare
internal const val GLOCHIAVE_NOME_PROFILO_SUONO        = "nome_profilo_suono"

// Nome predefinito del profilo suoni
internal const val GLONOME_PROFILO_PREDEFINITO         = "Normale"

// Chiave: impostazione dei volumi alla sveglia
internal const val GLOCHIAVE_IMPOSTA_VOLUMI      = "imposta_volumi"

// ── Canali di volume configurabili ────────────────────────────────────────
// Ogni canale ha una chiave di preferenza, un'etichetta per la GUI e il tipo
// di stream Android corrispondente.
internal val GLOCANALI_VOLUME = listOf(
    CanaleVolume("vol_chiamate",  "Chiamate",  AudioManager.STREAM_RING),
    CanaleVolume("vol_notifiche", "Notifiche", AudioManager.STREAM_NOTIFICATION),
    CanaleVolume("vol_multimedia","Multimedia",AudioManager.STREAM_MUSIC),
    CanaleVolume("vol_allarme",   "Allarme",   AudioManager.STREAM_ALARM),
    CanaleVolume("vol_voce",      "Voce",      AudioManager.STREAM_VOICE_CALL)
)

// Volume predefinito dei canali, in percentuale
internal const val GLOVOLUME_PREDEFINITO   = 80

// Chiave: pacchetti con "Eccezioni non disturbare" attive (set di nomi package)
internal const val GLOCHIAVE_ECCEZIONI_ND  = "eccezioni_nd_pacchetti"

// Chiave: indica che il monitor delle eccezioni ha spento il "Non disturbare"
// e quindi lo deve ripristinare.
internal const val GLOCHIAVE_FLAG_ECCEZIONE_ND_SPENTO = "nd_spento_per_eccezione"

// "Sound Profile by Orion": azione, pacchetto ed extra per attivare un profilo.
internal const val GLOAZIONE_SOUND_PROFILE     = "Activate.Sound.Profile"
/**
 * The action, package and extra name must match exactly what the external sound-profile app
 * accepts. Otherwise the intent finds no activity and the profile is skipped without notice.
 */
internal const val GLOPACKAGE_SOUND_PROFILE    = "Orion.Soft"
/**
 * Extra key under which the profile name is sent. A blank or missing name falls back to the
 * default profile.
 */
internal const val GLOEXTRA_NOME_PROFILO       = "Profile"
