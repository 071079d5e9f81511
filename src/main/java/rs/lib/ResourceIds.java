/*
 * Holds integer resource ids in two nested groups, view ids and layout ids. Most ids are written
 * as literals. preference_button and button_preference_layout are instead copied from R when their
 * nested class is initialised.
 */
package rs.lib;

public final class ResourceIds {
    /**
     * The literal ids here are compile-time constants, so javac copies their values into every
     * class that reads them, and changing one needs those classes rebuilt before the change takes
     * effect.
     */
    public static final class ViewIds {
        public static final int action0 = 2131361807;
        public static final int action_container = 2131361817;
        public static final int action_divider = 2131361820;
        public static final int action_image = 2131361826;
        public static final int action_text = 2131361837;
        public static final int actions = 2131361838;
        public static final int adjust_height = 2131361860;
        public static final int adjust_width = 2131361861;
        public static final int async = 2131361887;
        public static final int auto = 2131361889;
        public static final int blocking = 2131361907;
        public static final int cancel_action = 2131361953;
        public static final int chronometer = 2131361969;
        public static final int dark = 2131362029;
        public static final int end_padder = 2131362088;
        public static final int forever = 2131362121;
        public static final int icon = 2131362179;
        public static final int icon_group = 2131362181;
        public static final int icon_only = 2131362182;
        public static final int info = 2131362197;
        public static final int italic = 2131362217;
        public static final int light = 2131362291;
        public static final int line1 = 2131362292;
        public static final int line3 = 2131362294;
        public static final int media_actions = 2131362341;
        public static final int none = 2131362376;
        public static final int normal = 2131362377;
        public static final int notification_background = 2131362378;
        public static final int notification_main_column = 2131362381;
        public static final int notification_main_column_container = 2131362382;
        /**
         * A blank final: it has no initialiser, so the static block below must assign it exactly
         * once, and Java rejects the class if it does not.
         */
        public static final int preference_button;
        public static final int progressBar = 2131362427;
        public static final int right_icon = 2131362473;
        public static final int right_side = 2131362476;
        public static final int standard = 2131362581;
        public static final int status_bar_latest_event_content = 2131362586;
        public static final int text = 2131362608;
        public static final int text2 = 2131362610;
        public static final int time = 2131362629;
        public static final int title = 2131362636;
        public static final int wide = 2131362732;

        static {
            // Assigned when ViewIds is first initialised, so this is not a constant expression: it
            // is read at run time, is not inlined into other classes and cannot be used as a
            // switch case label.
            preference_button = R.id.preference_button;
        }
    }

    /**
     * Same pattern as ViewIds: literal layout ids plus one blank final filled from R.
     */
    public static final class LayoutIds {
        public static final int button_preference_layout;
        public static final int main = 2131558625;
        public static final int notification_action = 2131558642;
        public static final int notification_action_tombstone = 2131558643;
        public static final int notification_media_action = 2131558645;
        public static final int notification_media_cancel_action = 2131558646;
        public static final int notification_template_big_media = 2131558647;
        public static final int notification_template_big_media_custom = 2131558648;
        public static final int notification_template_big_media_narrow = 2131558649;
        public static final int notification_template_big_media_narrow_custom = 2131558650;
        public static final int notification_template_custom_big = 2131558651;
        public static final int notification_template_icon_group = 2131558652;
        public static final int notification_template_lines_media = 2131558653;
        public static final int notification_template_media = 2131558654;
        public static final int notification_template_media_custom = 2131558655;
        public static final int notification_template_part_chronometer = 2131558656;
        public static final int notification_template_part_time = 2131558657;

        static {
            // Runs on first use of LayoutIds, so the value follows R.layout rather than a fixed
            // number.
            button_preference_layout = R.layout.button_preference_layout;
        }
    }
}
