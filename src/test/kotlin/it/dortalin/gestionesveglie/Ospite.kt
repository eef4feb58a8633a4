package it.dortalin.gestionesveglie

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNotificationManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

// Il telefono (Robolectric, l'ospite dell'app) per i test e per l'avvio: i permessi concessi come
// farebbe l'utente e le richieste delle altre app al fornitore.

val app: Application get() = ApplicationProvider.getApplicationContext()

val notifiche: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!

const val gloautorita = "it.dortalin.gestionesveglie.fornitore"

fun concedipermessifnz() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.USE_FULL_SCREEN_INTENT)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    shadowOf(notifiche).setNotificationPolicyAccessGranted(true)
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        ComponentName(app, AscoltoDisturbo::class.java).flattenToString())
}

// Una richiesta come la manda un'altra app (chiamante, il suo pacchetto): call("invia", json) sul
// fornitore; torna la risposta.
fun inviafnz(richiesta: String, metodo: String = FornitoreSveglie.metodoinvia, chiamante: String? = null): JSONObject {
    shadowOf(Robolectric.setupContentProvider(FornitoreSveglie::class.java, gloautorita)).setCallingPackage(chiamante)
    val esito = app.contentResolver.call(Uri.parse("content://$gloautorita"), metodo, richiesta, null)
    return JSONObject(esito!!.getString(FornitoreSveglie.chiaverisposta)!!)
}

fun isofnz(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(millis)

// Registra una sveglia tra "tra" millisecondi; "altro" aggiunge campi al JSON. Torna l'id.
fun registrafnz(testo: String, tra: Long = 86_400_000L, altro: String = ""): Long {
    val esito = inviafnz("""{"operazione":"registra","appmittente":"Agenda","ideventosorgente":"ev-$testo",
        "testonotifica":"$testo","dataorasveglia":"${isofnz(System.currentTimeMillis() + tra)}"$altro}""")
    return esito.getLong("idsveglia")
}

// L'ospite non sa concedere le notifiche a schermo intero (Android 14): qui valgono se l'utente ha
// concesso USE_FULL_SCREEN_INTENT, come l'interruttore di sistema.
@Implements(NotificationManager::class)
class ShadowNotificheOspite : ShadowNotificationManager() {
    @Implementation(minSdk = 34)
    protected fun canUseFullScreenIntent(): Boolean =
        app.checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT) == PackageManager.PERMISSION_GRANTED
}

// Un'app installata con la sua icona di avvio.
fun installaappfnz(pacchetto: String, nome: String) {
    val pm = shadowOf(app.packageManager)
    val attivita = ComponentName(pacchetto, "$pacchetto.Principale")
    pm.installPackage(PackageInfo().apply {
        packageName = pacchetto
        applicationInfo = ApplicationInfo().apply { packageName = pacchetto; nonLocalizedLabel = nome }
    })
    pm.addActivityIfNotPresent(attivita)
    pm.addIntentFilterForActivity(attivita, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}
