package com.briberel.football.kick.resources;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2131165416;
    public static int ic_launcher_background = 2131165417;
    public static int ic_launcher_foreground = 2131165418;
    public static int ic_launcher_round = 2131165419;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689506;
  }
}
