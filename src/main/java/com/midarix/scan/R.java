package com.midarix.scan;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int bg=2131034145;
    public static int brand=2131034146;
    public static int brand_dark=2131034147;
    public static int card=2131034156;
    public static int chev=2131034157;
    public static int g100=2131034166;
    public static int g300=2131034167;
    public static int g500=2131034168;
    public static int g700=2131034169;
    public static int g800=2131034170;
    public static int g900=2131034171;
    public static int ink=2131034174;
    public static int ink2=2131034175;
    public static int ink3=2131034176;
    public static int line=2131034177;
    public static int ok=2131034192;
    public static int pg=2131034193;
    public static int red=2131034202;
    public static int red_deep=2131034203;
    public static int sep=2131034210;
    public static int t1=2131034217;
    public static int t2=2131034218;
    public static int t3=2131034219;
    public static int t4=2131034220;
    public static int warn=2131034223;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_nav_apps=2131165271;
    public static int ic_nav_apps_f=2131165272;
    public static int ic_nav_count=2131165273;
    public static int ic_nav_me=2131165274;
    public static int ic_nav_me_f=2131165275;
    public static int ic_nav_orders=2131165276;
    public static int ic_nav_scan=2131165277;
    public static int ic_nav_scan_f=2131165278;
    public static int ic_nav_store=2131165279;
    public static int ic_nav_store_f=2131165280;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher=2131492864;
  }
  public static final class string {
    private string() {}
    public static int app_name=2131558428;
    public static int bad_qr=2131558429;
    public static int btn_input=2131558430;
    public static int btn_scan=2131558431;
    public static int foot=2131558432;
    public static int hint_scan=2131558433;
    public static int no_recent=2131558434;
    public static int official_hub=2131558435;
    public static int permission_need=2131558436;
    public static int recent=2131558437;
  }
  public static final class style {
    private style() {}
    public static int Theme_Scan=2131624202;
    public static int Theme_Scan_Fullscreen=2131624203;
  }
  public static final class xml {
    private xml() {}
    public static int file_paths=2131755008;
  }
}
