package com.ixmelin.caisse;

public final class R {
  private R() {}

  public static final class color {
    public static int colorAccent = 2131034157;

    public static int colorPrimary = 2131034158;

    public static int colorPrimaryDark = 2131034159;

    private color() {}
  }

  public static final class dimen {
    public static int activity_horizontal_margin = 2131099729;

    public static int activity_vertical_margin = 2131099730;

    public static int fab_margin = 2131099794;

    private dimen() {}
  }

  public static final class drawable {
    public static int ic_dashboard_black_24dp = 2131165321;

    public static int ic_home_black_24dp = 2131165322;

    public static int ic_launcher_background = 2131165324;

    public static int ic_launcher_foreground = 2131165325;

    public static int ic_notifications_black_24dp = 2131165333;

    private drawable() {}
  }

  public static final class id {
    public static int billeterie = 2131230812;

    public static int bloc_ajout_reglement = 2131230813;

    public static int btn_ajouter = 2131230820;

    public static int btn_nb_1 = 2131230821;

    public static int btn_nb_2 = 2131230822;

    public static int btn_nb_3 = 2131230823;

    public static int btn_nb_4 = 2131230824;

    public static int btn_nb_5 = 2131230825;

    public static int btn_valider = 2131230826;

    public static int btn_vers_reglement = 2131230827;

    public static int layout_lignes = 2131230960;

    public static int layout_modes_reglement = 2131230961;

    public static int layout_nb_places = 2131230962;

    public static int layout_reglements = 2131230963;

    public static int layout_reservations = 2131230964;

    public static int layout_tarifs = 2131230965;

    public static int loading_reservations = 2131230974;

    public static int navigation_home = 2131231042;

    public static int panel_places = 2131231075;

    public static int panel_reglement = 2131231076;

    public static int spectaclesLayout = 2131231144;

    public static int txtEnvironnement = 2131231212;

    public static int txtNbPlacesRestantes = 2131231213;

    public static int txtTotal = 2131231214;

    public static int txt_restant_du = 2131231215;

    private id() {}
  }

  public static final class layout {
    public static int billetterie = 2131427356;

    public static int liste_spectacles = 2131427373;

    private layout() {}
  }

  public static final class menu {
    public static int navigation = 2131558400;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int annuler = 2131755036;

    public static int app_name = 2131755037;

    public static int title_activity_billetterie = 2131755169;

    public static int title_home = 2131755170;

    public static int url_serveur = 2131755171;

    public static int valider = 2131755172;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131820555;

    public static int AppTheme_AppBarOverlay = 2131820556;

    public static int AppTheme_NoActionBar = 2131820557;

    public static int AppTheme_PopupOverlay = 2131820558;

    private style() {}
  }
}
