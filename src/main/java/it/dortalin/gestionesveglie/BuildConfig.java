package it.dortalin.gestionesveglie;

/**
 * Costanti di build dell'applicazione.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.dortalin.gestionesveglie";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 150;
  public static final String VERSION_NAME = "0.150";
}
