package eu.galvelin.kinoteka;

public final class R {
  private R() { }
  public static final class color {
    private color() { }
    public static int ic_launcher_background = 2131034165;
  }
  public static final class drawable {
    private drawable() { }
    public static int dialog_bg = 2131165271;
    public static int ic_launcher_foreground = 2131165278;
    public static int tv_banner = 2131165295;
  }
  public static final class mipmap {
    private mipmap() { }
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
  }
  public static final class string {
    private string() { }
    public static int app_name = 2131558428;
  }
  public static final class style {
    private style() { }
    public static int Kinoteka_Dialog = 2131624097;
    public static int Theme_KinotekaMobile = 2131624203;
    public static int Theme_KinotekaMobile_Base = 2131624204;
  }
  public static final class xml {
    private xml() { }
    public static int network_security_config = 2131755008;
  }
}
