/*
 * Full-screen alarm screen that shows over the lock screen, turns the display on and keeps it on
 * while visible. onCreate first sets the lock-screen behaviour, using activity methods from API 27
 * and window flags before that. It then builds the layout in code: a title, the text from the
 * extraTesto extra with "Sveglia" as the fallback, and a STOP button. Pressing the button sends
 * the FERMA_SUONERIA action to ServizioSuoneria and closes the activity.
 */
package it.dortalin.gestionesveglie

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The window flags in the pre-API-27 branch are deprecated, and this suppression covers them.
 */
@Suppress("DEPRECATION")
class AttivitaSveglia : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val km = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
            // A null callback asks for the keyguard to be dismissed without waiting to learn
            // whether it was.
            km?.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // This flag is added on every version, so the screen stays on for as long as this window
        // is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val testo = intent?.getStringExtra(extraTesto) ?: "Sveglia"

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setBackgroundColor(Color.parseColor("#1e1e26"))
            // These padding values are raw pixels, not dp, so their visible size changes with
            // screen density.
            setPadding(48, 48, 48, 48)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        val titolo = TextView(this).apply {
            text = "Sveglia"
            setTextColor(Color.parseColor("#64c8ff"))
            textSize = 30f
            gravity = android.view.Gravity.CENTER
        }
        val dettaglio = TextView(this).apply {
            text = testo
            setTextColor(Color.parseColor("#b8deff"))
            textSize = 18f
            gravity = android.view.Gravity.CENTER
            setPadding(0, 24, 0, 48)
        }
        // Pulsante FERMA verde a tutta larghezza.
        val fermaBtn = android.widget.Button(this).apply {
            text = "FERMA"
            textSize = 22f
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#149650"))
            setPadding(0, 36, 0, 36)
            setOnClickListener { fermasvegliafnz() }
        }

        root.addView(titolo)
        root.addView(dettaglio)
        root.addView(fermaBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        setContentView(root)
    }

    /**
     * This only stores the new intent for later getIntent calls, and the views built in onCreate
     * keep showing the earlier text.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    private fun fermasvegliafnz() {
        val stop = Intent(this, ServizioSuoneria::class.java).apply {
            action = "it.dortalin.gestionesveglie.FERMA_SUONERIA"
        }
        // Any exception from the stop request is ignored, and finish still runs, so the screen
        // closes even when the request fails.
        try { startForegroundService(stop) } catch (_: Exception) {}
        finish()
    }

    companion object {
        /**
         * Keys for intent extras, of which only extraTesto is read in this class.
         */
        const val extraId = "idsveglia"
        const val extraTesto = "testonotifica"
    }
}
