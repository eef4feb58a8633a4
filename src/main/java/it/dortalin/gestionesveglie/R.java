package it.dortalin.gestionesveglie;

/**
 * Indici per le risorse dichiarate nel progetto.
 */
public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_apri = 0x7f040002;

    public static int ic_cestino = 0x7f040009;

    public static int ic_launcher = 0x7f04000a;

    public static int ic_luna = 0x7f04000b;

    public static int ic_luna_nd = 0x7f04000c;

    public static int ic_widgetnd_attivo = 0x7f04000d;

    public static int ic_widgetnd_rosso = 0x7f04000e;

    public static int ic_widgetnd_spento = 0x7f04000f;

    public static int ic_widgetnd_verde = 0x7f040010;

    public static int sfondo_widgetnd_rosso = 0x7f04001e;

    public static int sfondo_widgetnd_verde = 0x7f04001f;

    private drawable() {}
  }

  public static final class id {
    public static int widgetnd_badge = 0x7f050079;

    public static int widgetnd_icona = 0x7f05007a;

    public static int widgetnd_radice = 0x7f05007b;

    private id() {}
  }

  public static final class layout {
    public static int widget_nd = 0x7f070009;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 0x7f080003;

    public static int widget_nd_descrizione = 0x7f080063;

    private string() {}
  }

  public static final class xml {
    public static int widget_nd_info = 0x7f0b0000;

    private xml() {}
  }
}
