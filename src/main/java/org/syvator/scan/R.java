package org.syvator.scan;

/** Resource identifiers. */
public final class R {
  private R() {}

  public static final class drawable {
    public static int delta = 0x7f06005e;
    public static int delta_night = 0x7f06005f;
    public static int scan_mark = 0x7f060073;
    public static int theme_dark = 0x7f060074;
    public static int theme_light = 0x7f060075;
    public static int theme_system = 0x7f060076;

    private drawable() {}
  }

  public static final class string {
    public static int align = 0x7f0c001b;
    public static int camera_missing = 0x7f0c0024;
    public static int camera_permission = 0x7f0c0025;
    public static int done = 0x7f0c0027;
    public static int edges = 0x7f0c0028;
    public static int failed = 0x7f0c0029;
    public static int fallback = 0x7f0c002a;
    public static int flip = 0x7f0c002e;
    public static int focus = 0x7f0c002f;
    public static int hold = 0x7f0c0030;
    public static int limit = 0x7f0c0031;
    public static int preparing = 0x7f0c0032;
    public static int saved = 0x7f0c0033;
    public static int saving = 0x7f0c0034;
    public static int scanner_missing = 0x7f0c0035;
    public static int too_many = 0x7f0c0038;

    private string() {}
  }

  public static final class style {
    public static int CameraTheme = 0x7f0d00a1;
    public static int ScanTheme = 0x7f0d00bd;

    private style() {}
  }

  public static final class bool {
    public static int light_bars = 0x7f030003;

    private bool() {}
  }

  public static final class color {
    public static int page = 0x7f040046;

    private color() {}
  }

  public static final class xml {
    public static int backup = 0x7f0f0000;

    private xml() {}
  }

  public static final class font {
    public static int instrument_sans = 0x7f070000;
    public static int instrument_semibold = 0x7f070001;
    public static int newsreader = 0x7f070002;
    public static int newsreader_italic = 0x7f070003;

    private font() {}
  }
}
