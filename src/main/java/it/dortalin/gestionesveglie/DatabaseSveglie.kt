/*
 * Stores alarms in one SQLite table, mapping each Sveglia to a row through valoridafnz on writes
 * and back through dacursorefnz on reads. onCreate builds the full current table for a fresh
 * install, while onUpgrade adds later columns one version step at a time, so both must stay in
 * step with the column constants and versionedatabase. Each public method gets a database handle
 * from the helper, runs one statement and closes the handle through use before returning. List
 * reads are sorted by alarm time ascending and can be filtered by state and, for the visible list,
 * by time.
 */
package it.dortalin.gestionesveglie

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Gestisce il database SQLite locale per la persistenza delle sveglie.
 * Il database viene creato automaticamente alla prima apertura.
 */
class DatabaseSveglie(contesto: Context) :
    SQLiteOpenHelper(contesto, nomedatabase, null, versionedatabase) {

    /**
     * Column names shared by the CREATE statement, the upgrade steps, the ContentValues builder
     * and the cursor reader, so renaming a constant renames the column in all of them.
     */
    companion object {
        const val nomedatabase    = "gestionesveglie.db"
        /**
         * Raising this number makes the helper run onUpgrade on existing installs. A new column
         * needs this bump, a matching step there, a line in onCreate and entries in both mapping
         * functions.
         */
        const val versionedatabase = 5
        const val tabella         = "sveglie"

        const val colId                 = "id"
        const val colAppmittente        = "app_mittente"
        const val colEventoSorgente     = "evento_sorgente"
        const val colDataora            = "dataora_millis"
        const val colTesto              = "testo_notifica"
        const val colSuono              = "suono"
        const val colRipIntervallo      = "ripetizione_intervallo"
        const val colRipNumero          = "ripetizione_numero"
        const val colRipFatte           = "ripetizioni_fatte"
        const val colPriorita           = "priorita"
        const val colDurata             = "durata_sveglia"
        /**
         * The queries match the literal 'attiva', which is also the default this column gets in
         * onCreate.
         */
        const val colStato              = "stato"
        const val colColore             = "colore"
        const val colPackage            = "app_package"
        const val colApertura           = "apertura"
        const val colNdAutomatico       = "nd_automatico"
        const val colEventoInizio       = "evento_inizio"
        const val colEventoFine         = "evento_fine"
        const val colChiamante          = "app_chiamante"
    }

    /**
     * The helper runs this only when no database file exists yet. It creates all nineteen columns
     * at once, so a fresh install never runs the onUpgrade steps.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE $tabella (
                $colId                INTEGER PRIMARY KEY AUTOINCREMENT,
                $colAppmittente       TEXT    NOT NULL,
                $colEventoSorgente    TEXT    NOT NULL,
                $colDataora           INTEGER NOT NULL,
                $colTesto             TEXT    NOT NULL,
                $colSuono             TEXT,
                $colRipIntervallo     INTEGER DEFAULT 0,
                $colRipNumero         INTEGER DEFAULT 0,
                $colRipFatte          INTEGER DEFAULT 0,
                $colPriorita          INTEGER DEFAULT 0,
                $colDurata            INTEGER DEFAULT 10,
                $colStato             TEXT    DEFAULT 'attiva',
                $colColore            TEXT,
                $colPackage           TEXT,
                $colApertura          TEXT,
                $colNdAutomatico      INTEGER DEFAULT 0,
                $colEventoInizio      TEXT,
                $colEventoFine        TEXT,
                $colChiamante         TEXT
            )"""
        )
    }

    /**
     * Steps are cumulative and run in order: a version 1 database gets all four steps, a version
     * 4 database only the last. nuova is never read, so every step brings the table to the current
     * schema.
     */
    override fun onUpgrade(db: SQLiteDatabase, vecchia: Int, nuova: Int) {
        if (vecchia < 2) db.execSQL("ALTER TABLE $tabella ADD COLUMN $colColore TEXT")
        if (vecchia < 3) {
            db.execSQL("ALTER TABLE $tabella ADD COLUMN $colPackage TEXT")
            db.execSQL("ALTER TABLE $tabella ADD COLUMN $colApertura TEXT")
        }
        if (vecchia < 4) {
            db.execSQL("ALTER TABLE $tabella ADD COLUMN $colNdAutomatico INTEGER DEFAULT 0")
            db.execSQL("ALTER TABLE $tabella ADD COLUMN $colEventoInizio TEXT")
            db.execSQL("ALTER TABLE $tabella ADD COLUMN $colEventoFine TEXT")
        }
        if (vecchia < 5) db.execSQL("ALTER TABLE $tabella ADD COLUMN $colChiamante TEXT")
    }

    // ── INSERIMENTO ───────────────────────────────────────────────────────────

    fun inseriscisveglia(s: Sveglia): Long {
        // valoridafnz leaves out the id, so AUTOINCREMENT assigns it. insert returns that new row
        // id, or -1 if the row was rejected, for example when a NOT NULL column gets null.
        val valori = valoridafnz(s)
        return writableDatabase.use { db -> db.insert(tabella, null, valori) }
    }

    fun aggiornasveglia(s: Sveglia): Boolean {
        // Matches the row by s.idsveglia and overwrites every column except the id. The result is
        // true only if a row with that id existed.
        val valori = valoridafnz(s)
        return writableDatabase.use { db ->
            db.update(tabella, valori, "$colId = ?", arrayOf(s.idsveglia.toString())) > 0
        }
    }

    fun aggiornastato(idsveglia: Long, stato: String, ripetizionifatte: Int) {
        // Only the state and the count of repetitions done are written; every other field keeps
        // its stored value. An unknown id updates nothing and goes unreported.
        val valori = ContentValues().apply {
            put(colStato, stato)
            put(colRipFatte, ripetizionifatte)
        }
        writableDatabase.use { db ->
            db.update(tabella, valori, "$colId = ?", arrayOf(idsveglia.toString()))
        }
    }

    fun cancellasveglia(idsveglia: Long): Boolean {
        // The result is true only if a row with that id was actually removed.
        return writableDatabase.use { db ->
            db.delete(tabella, "$colId = ?", arrayOf(idsveglia.toString())) > 0
        }
    }

    // ── LETTURA ───────────────────────────────────────────────────────────────

    fun leggisveglia(idsveglia: Long): Sveglia? {
        // The id is the primary key, so at most one row matches; the result is null when none
        // does.
        return readableDatabase.use { db ->
            db.query(tabella, null, "$colId = ?", arrayOf(idsveglia.toString()),
                null, null, null).use { c ->
                if (c.moveToFirst()) dacursorefnz(c) else null
            }
        }
    }

    fun leggiattive(): List<Sveglia> {
        val lista = mutableListOf<Sveglia>()
        // Alarms whose time has already passed are included as long as their state is still
        // 'attiva'; leggivisibilifnz is the version that drops them.
        readableDatabase.use { db ->
            db.query(tabella, null, "$colStato = ?", arrayOf("attiva"),
                null, null, "$colDataora ASC").use { c ->
                while (c.moveToNext()) lista.add(dacursorefnz(c))
            }
        }
        return lista
    }

    fun leggitutte(): List<Sveglia> {
        val lista = mutableListOf<Sveglia>()
        // Returns every row regardless of state, ordered by alarm time ascending.
        readableDatabase.use { db ->
            db.query(tabella, null, null, null, null, null, "$colDataora ASC").use { c ->
                while (c.moveToNext()) lista.add(dacursorefnz(c))
            }
        }
        return lista
    }

    // ── FUNZIONI INTERNE ──────────────────────────────────────────────────────

    private fun valoridafnz(s: Sveglia) = ContentValues().apply {
        // No id is put here, so the same values serve for both insert and update without touching
        // the primary key.
        put(colAppmittente,    s.appmittente)
        put(colEventoSorgente, s.ideventosorgente)
        put(colDataora,        s.dataoramillis)
        put(colTesto,          s.testonotifica)
        put(colSuono,          s.suono)
        put(colRipIntervallo,  s.ripetizioneintervallo)
        put(colRipNumero,      s.ripetizionenumero)
        put(colRipFatte,       s.ripetizionifatte)
        put(colPriorita,       s.priorita)
        put(colDurata,         s.duratasveglia)
        put(colStato,          s.stato)
        put(colColore,         s.colore)
        put(colPackage,        s.apppackage)
        put(colApertura,       s.apertura)
        // The flag is stored as 1 or 0, and dacursorefnz reads it back as true only when the
        // stored value is 1.
        put(colNdAutomatico,   if (s.ndautomatico) 1 else 0)
        put(colEventoInizio,   s.eventoinizio)
        put(colEventoFine,     s.eventofine)
        put(colChiamante,      s.appchiamante)
    }

    /**
     * Expects the cursor to be positioned on a row. Columns from the first schema are read with
     * getColumnIndexOrThrow, so a missing one throws. Columns added by upgrades use
     * getColumnIndex, which returns -1 when absent; that maps to null, or to false for
     * ndautomatico.
     */
    private fun dacursorefnz(c: Cursor) = Sveglia(
        idsveglia               = c.getLong(c.getColumnIndexOrThrow(colId)),
        appmittente             = c.getString(c.getColumnIndexOrThrow(colAppmittente)),
        ideventosorgente        = c.getString(c.getColumnIndexOrThrow(colEventoSorgente)),
        dataoramillis           = c.getLong(c.getColumnIndexOrThrow(colDataora)),
        testonotifica           = c.getString(c.getColumnIndexOrThrow(colTesto)),
        suono                   = c.getString(c.getColumnIndexOrThrow(colSuono)),
        ripetizioneintervallo   = c.getInt(c.getColumnIndexOrThrow(colRipIntervallo)),
        ripetizionenumero       = c.getInt(c.getColumnIndexOrThrow(colRipNumero)),
        ripetizionifatte        = c.getInt(c.getColumnIndexOrThrow(colRipFatte)),
        priorita                = c.getInt(c.getColumnIndexOrThrow(colPriorita)),
        duratasveglia           = c.getInt(c.getColumnIndexOrThrow(colDurata)),
        stato                   = c.getString(c.getColumnIndexOrThrow(colStato)),
        colore                  = c.getColumnIndex(colColore).takeIf { it >= 0 }?.let { i -> c.getString(i) },
        apppackage              = c.getColumnIndex(colPackage).takeIf { it >= 0 }?.let { i -> c.getString(i) },
        apertura                = c.getColumnIndex(colApertura).takeIf { it >= 0 }?.let { i -> c.getString(i) },
        ndautomatico            = c.getColumnIndex(colNdAutomatico).takeIf { it >= 0 }?.let { i -> c.getInt(i) == 1 } ?: false,
        eventoinizio            = c.getColumnIndex(colEventoInizio).takeIf { it >= 0 }?.let { i -> c.getString(i) },
        eventofine              = c.getColumnIndex(colEventoFine).takeIf { it >= 0 }?.let { i -> c.getString(i) },
        appchiamante            = c.getColumnIndex(colChiamante).takeIf { it >= 0 }?.let { i -> c.getString(i) }
    )

    fun leggivisibilifnz(): List<Sveglia> {
        val lista = mutableListOf<Sveglia>()
        // The current time is read once before the query, so every row is compared against the
        // same instant.
        val adesso = System.currentTimeMillis()
        // The time is bound as a string, but SQLite applies the INTEGER column's numeric affinity
        // to it, so the comparison is numeric. With adesso at 1000, an alarm at 1000 is left out
        // and one at 1001 is kept, because the test is strictly greater.
        readableDatabase.use { db ->
            db.query(tabella, null,
                "$colStato = ? AND $colDataora > ?",
                arrayOf("attiva", adesso.toString()),
                null, null, "$colDataora ASC").use { c ->
                while (c.moveToNext()) lista.add(dacursorefnz(c))
            }
        }
        return lista
    }
}
