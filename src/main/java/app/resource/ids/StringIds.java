/*
 * Holds string identifiers as public static final int fields, mixing constants inlined into
 * callers with blank finals set in the static block. Values run from 2131755034 in declaration
 * order, with a jump before the last two fields.
 */
package app.resource.ids;

@SuppressWarnings("ALL")
public final class StringIds {

    public static final int abc_action_bar_home_description =
            2131755034;

    /**
     * Blank final 2131755035 lies between the constants 2131755034 and 2131755036, so constant and
     * blank-final numbers interleave here as well.
     */
    public static final int abc_action_bar_up_description;

    public static final int abc_action_menu_overflow_description =
            2131755036;

    public static final int abc_action_mode_done =
            2131755037;

    public static final int abc_activity_chooser_view_see_all =
            2131755038;

    public static final int abc_activitychooserview_choose_application =
            2131755039;

    public static final int abc_capital_off =
            2131755040;

    public static final int abc_capital_on =
            2131755041;

    /**
     * The ten shortcut-label fields from here through abc_prepend_shortcut_label are blank finals
     * with consecutive values 2131755042 to 2131755051, all set in the static block.
     */
    public static final int abc_menu_alt_shortcut_label;

    public static final int abc_menu_ctrl_shortcut_label;

    public static final int abc_menu_delete_shortcut_label;

    public static final int abc_menu_enter_shortcut_label;

    public static final int abc_menu_function_shortcut_label;

    public static final int abc_menu_meta_shortcut_label;

    public static final int abc_menu_shift_shortcut_label;

    public static final int abc_menu_space_shortcut_label;

    public static final int abc_menu_sym_shortcut_label;

    public static final int abc_prepend_shortcut_label;

    public static final int abc_search_hint =
            2131755052;

    public static final int abc_searchview_description_clear =
            2131755053;

    public static final int abc_searchview_description_query =
            2131755054;

    public static final int abc_searchview_description_search;

    public static final int abc_searchview_description_submit =
            2131755056;

    public static final int abc_searchview_description_voice =
            2131755057;

    public static final int abc_shareactionprovider_share_with =
            2131755058;

    public static final int abc_shareactionprovider_share_with_application =
            2131755059;

    public static final int abc_toolbar_collapse_description =
            2131755060;

    /**
     * Numbering jumps here to 2131755197, and status_bar_notification_info_overflow takes
     * 2131755199, skipping 2131755198.
     */
    public static final int search_menu_title =
            2131755197;

    public static final int status_bar_notification_info_overflow =
            2131755199;

    // Assigned here so these are not compile-time constants.
    static {
        // Runs once at class initialization; each blank final above needs exactly one assignment
        // here, or the class does not compile.
        abc_action_bar_up_description = 2131755035;
        abc_menu_alt_shortcut_label = 2131755042;
        abc_menu_ctrl_shortcut_label = 2131755043;
        abc_menu_delete_shortcut_label = 2131755044;
        abc_menu_enter_shortcut_label = 2131755045;
        abc_menu_function_shortcut_label = 2131755046;
        abc_menu_meta_shortcut_label = 2131755047;
        abc_menu_shift_shortcut_label = 2131755048;
        abc_menu_space_shortcut_label = 2131755049;
        abc_menu_sym_shortcut_label = 2131755050;
        abc_prepend_shortcut_label = 2131755051;
        // abc_searchview_description_search gets 2131755055, filling the gap between the constants
        // 2131755054 and 2131755056.
        abc_searchview_description_search = 2131755055;
    }
}
