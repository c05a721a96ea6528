package com.qualarel.unity;

/** Registry containing references to application resources. */
public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int native_share_app_icon = 2131231233;
    public static int native_share_app_name = 2131231234;
    public static int native_share_grid_view_holder = 2131231235;
  }

  public static final class layout {
    private layout() {}

    public static int native_share_custom_dialog_holder = 2131427451;
    public static int native_share_grid_element = 2131427452;
    public static int native_share_grid_view = 2131427453;
  }

  public static final class style {
    private style() {}

    public static int Theme_NativeShareTransparent = 2131755290;
  }
}
