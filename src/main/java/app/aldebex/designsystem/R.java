package app.aldebex.designsystem;

/**
 * Resource IDs for the Aldebex design system library module.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int aldebex_anar_600 = 2131034141;
        public static int aldebex_anar_700 = 2131034142;
        public static int aldebex_firoozeh_300 = 2131034143;
        public static int aldebex_firoozeh_500 = 2131034144;
        public static int aldebex_firoozeh_700 = 2131034145;
        public static int aldebex_firoozeh_800 = 2131034146;
        public static int aldebex_ink = 2131034147;
        public static int aldebex_paper = 2131034148;
        public static int aldebex_pesteh_700 = 2131034149;
        public static int aldebex_sand = 2131034150;
        public static int aldebex_surmeh_800 = 2131034151;
        public static int aldebex_surmeh_900 = 2131034152;
        public static int aldebex_zaferan_500 = 2131034153;
    }

    public static final class drawable {
        private drawable() {}

        public static int aldebex_edition_hajreza_logo = 2131165267;
        public static int aldebex_ic_launcher_background = 2131165268;
        public static int aldebex_ic_launcher_background_family = 2131165269;
        public static int aldebex_ic_launcher_foreground = 2131165270;
        public static int aldebex_ic_launcher_foreground_family = 2131165271;
        public static int aldebex_ic_launcher_monochrome = 2131165272;
        public static int aldebex_ic_launcher_monochrome_family = 2131165273;
    }

    public static final class font {
        private font() {}

        public static int vazirmatn_black = 2131230720;
        public static int vazirmatn_bold = 2131230721;
        public static int vazirmatn_extrabold = 2131230722;
        public static int vazirmatn_medium = 2131230723;
        public static int vazirmatn_regular = 2131230724;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int aldebex_ic_launcher = 2131558400;
        public static int aldebex_ic_launcher_family = 2131558401;
        public static int aldebex_ic_launcher_family_round = 2131558402;
        public static int aldebex_ic_launcher_round = 2131558403;
    }

    public static final class string {
        private string() {}

        public static int close_drawer = 2131624098;
        public static int close_sheet = 2131624099;
        public static int default_error_message = 2131624116;
        public static int default_popup_window_title = 2131624117;
        public static int dropdown_menu = 2131624126;
        public static int in_progress = 2131624196;
        public static int indeterminate = 2131624197;
        public static int m3c_bottom_sheet_collapse_description = 2131624225;
        public static int m3c_bottom_sheet_dismiss_description = 2131624226;
        public static int m3c_bottom_sheet_drag_handle_description = 2131624227;
        public static int m3c_bottom_sheet_expand_description = 2131624228;
        public static int m3c_bottom_sheet_pane_title = 2131624229;
        public static int m3c_dialog = 2131624261;
        public static int m3c_dropdown_menu_collapsed = 2131624262;
        public static int m3c_dropdown_menu_expanded = 2131624263;
        public static int m3c_dropdown_menu_toggle = 2131624264;
        public static int m3c_search_bar_search = 2131624265;
        public static int m3c_snackbar_dismiss = 2131624266;
        public static int m3c_suggestions_available = 2131624267;
        public static int m3c_tooltip_long_press_label = 2131624280;
        public static int m3c_tooltip_pane_description = 2131624281;
        public static int navigation_menu = 2131624341;
        public static int not_selected = 2131624346;
        public static int range_end = 2131624469;
        public static int range_start = 2131624470;
        public static int search_menu_title = 2131624578;
        public static int selected = 2131624579;
        public static int state_empty = 2131624644;
        public static int state_off = 2131624645;
        public static int state_on = 2131624646;
        public static int switch_role = 2131624648;
        public static int tab = 2131624649;
        public static int template_percent = 2131624682;
        public static int tooltip_description = 2131624694;
        public static int tooltip_label = 2131624695;
    }
}
