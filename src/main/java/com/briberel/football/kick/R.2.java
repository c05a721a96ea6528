package com.briberel.football.kick;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int unitySurfaceView = 2131231368;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int app_icon = 2131558400;
    public static int app_icon_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int FreeformWindowOrientation_landscape = 2131689473;
    public static int FreeformWindowOrientation_portrait = 2131689474;
    public static int FreeformWindowSize_maximize = 2131689475;
    public static int FreeformWindowSize_phone = 2131689476;
    public static int FreeformWindowSize_tablet = 2131689477;
    public static int app_name = 2131689506;
    public static int game_view_content_description = 2131689585;
  }

  public static final class style {
    private style() {}

    public static int BaseUnityTheme = 2131755171;

    public static int UnityThemeSelector = 2131755301;

    public static int UnityThemeSelector_Translucent = 2131755302;
  }
}
