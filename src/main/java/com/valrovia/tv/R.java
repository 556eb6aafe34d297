package com.valrovia.tv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ondaveo_dialog_bg   = 0x7f050064;
        public static int ondaveo_ic_epg      = 0x7f050065;
        public static int ondaveo_ic_home     = 0x7f050066;
        public static int ondaveo_ic_lists    = 0x7f050067;
        public static int ondaveo_ic_movie    = 0x7f050068;
        public static int ondaveo_ic_multi    = 0x7f050069;
        public static int ondaveo_ic_profile  = 0x7f05006a;
        public static int ondaveo_ic_search   = 0x7f05006b;
        public static int ondaveo_ic_series   = 0x7f05006c;
        public static int ondaveo_ic_split    = 0x7f05006d;
        public static int ondaveo_ic_star     = 0x7f05006e;
        public static int ondaveo_ic_tv       = 0x7f05006f;
        public static int ondaveo_icon        = 0x7f050070;
        public static int ondaveo_tv_banner   = 0x7f050071;
        public static int valrovia_icon        = 0x7f050072;
        public static int valrovia_tv_banner   = 0x7f050073;
    }
    public static final class style {
        private style() {}
        public static int OndaVeoDialog       = 0x7f0c0020;
    }
    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0e0000;
    }
}
