package cn.sylatro.app;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f020004;
        private color() {}
    }

    public static final class drawable {
        public static int cove_logo = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_recipe = 0x7f040008;
        public static int ic_timer = 0x7f040009;
        public static int journal_leather = 0x7f04000a;
        public static int journal_market = 0x7f04000b;
        public static int journal_paper = 0x7f04000c;
        private drawable() {}
    }

    public static final class id {
        public static int timer_countdown = 0x7f050053;
        public static int timer_recipe = 0x7f050054;
        public static int timer_remaining = 0x7f050055;
        public static int timer_status = 0x7f050056;
        private id() {}
    }

    public static final class layout {
        public static int notification_timer = 0x7f070009;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int back = 0x7f090001;
        public static int cancel = 0x7f090002;
        public static int delete = 0x7f090003;
        public static int done = 0x7f090004;
        public static int edit = 0x7f090005;
        public static int editor_remove_cover = 0x7f090006;
        public static int editor_replace_cover = 0x7f090007;
        public static int recipe_category_supporting = 0x7f090008;
        public static int select_products = 0x7f090009;
        public static int select_recipes = 0x7f09000a;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int update_paths = 0x7f0c0001;
        private xml() {}
    }
}
