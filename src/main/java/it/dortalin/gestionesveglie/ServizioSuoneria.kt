package it.dortalin.gestionesveglie

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Suona una sveglia: notifica in primo piano con AttivitaSveglia a schermo intero,
 * ambiente alla sveglia e suono in loop per duratasveglia secondi.
 * Avviato da RicevitoreAllarme (AVVIA_SUONERIA) e fermato da AttivitaSveglia o dalla
 * lista (FERMA_SUONERIA).
 */
class ServizioSuoneria : Service() {

    private var lettore: MediaPlayer? = null
    private val gestore = Handler(Looper.getMainLooper())
    private val fine = Runnable { fermafnz() }

    override fun onBind(intento: Intent?): IBinder? = null

    override fun onStartCommand(intento: Intent?, flags: Int, startId: Int): Int {
        when (intento?.action) {
            azioneavvia -> avviafnz(intento.getLongExtra(GestoreSveglie.extraIdSveglia, -1L))
            azioneferma -> fermafnz()
        }
        return START_NOT_STICKY
    }

    private fun avviafnz(idsveglia: Long) {
        // Unknown or deleted alarm: nothing rings.
        val sveglia = DatabaseSveglie(this).leggisveglia(idsveglia)
        if (sveglia == null) {
            stopSelf()
            return
        }
        Notifiche.assicuracanalefnz(this)
        val schermo = Intent(this, AttivitaSveglia::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(AttivitaSveglia.extraId, idsveglia)
            putExtra(AttivitaSveglia.extraTesto, sveglia.testonotifica)
        }
        val pendingschermo = PendingIntent.getActivity(
            this, idsveglia.toInt(), schermo,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notifica = Notification.Builder(this, Notifiche.idcanale)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Sveglia")
            .setContentText(sveglia.testonotifica)
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(pendingschermo)
            .setFullScreenIntent(pendingschermo, true)
            .build()
        startForeground(gloidnotificasuoneria, notifica)

        // Ambiente alla sveglia (Non disturbare, volumi, profilo suoni) prima del suono.
        Impostazioni.applicaambienteallasvegliafnz(this)

        // A new alarm replaces the one still ringing.
        gestore.removeCallbacks(fine)
        fermasuonofnz()
        val suono = sveglia.suono?.let { Uri.parse(it) }
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // A sound that cannot be played is skipped: the notification and the screen still show.
        try {
            lettore = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(this@ServizioSuoneria, suono)
                isLooping = true
                prepare()
                start()
            }
        } catch (_: Exception) { fermasuonofnz() }
        // duratasveglia is in seconds; the ringing stops by itself afterwards.
        gestore.postDelayed(fine, sveglia.duratasveglia * 1000L)
    }

    private fun fermasuonofnz() {
        try { lettore?.stop() } catch (_: Exception) {}
        lettore?.release()
        lettore = null
    }

    private fun fermafnz() {
        gestore.removeCallbacks(fine)
        fermasuonofnz()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        gestore.removeCallbacks(fine)
        fermasuonofnz()
        super.onDestroy()
    }

    companion object {
        const val azioneavvia = "it.dortalin.gestionesveglie.AVVIA_SUONERIA"
        const val azioneferma = "it.dortalin.gestionesveglie.FERMA_SUONERIA"
        private const val gloidnotificasuoneria = 7200
    }
}
