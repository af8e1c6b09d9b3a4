package com.att.preference.colorpicker;

public final class R {
    public static final class layout {
        public static final int dialog_color_picker=0x7f030003;
    }
    public static final class id {
        // Color preference resources     
        public static final int   color_picker_view=0x7f0b0012;
        public static final int   new_color_panel=0x7f0b0014;
        public static final int   old_color_panel=0x7f0b0013;               
    }
    public static final class string {
        public static final int  app_name=0x7f060001;
        public static final int  hello=0x7f060000;
        public static final int dialog_color_picker=0x7f060002;
        
        public static final int pref_category= 0x7f060004;
        public static final int press_color_to_apply=0x7f060003;
        public static final int color1_title= 0x7f060005;
        public static final int color1_summary= 0x7f060006;
        public static final int color2_title= 0x7f060007;
        public static final int color2_summary= 0x7f060008;
        public static final int color3_title= 0x7f060009;
        public static final int color3_summary= 0x7f06000a;
        public static final int color4_title= 0x7f06000b;
        public static final int color4_summary= 0x7f06000c;              
    }
    public static final class integer {
        public static final int  COLOR_BLACK=0x7f050000;
        public static final int  COLOR_GREEN=0x7f050001;
    }
    public final static class xml {
       public static final int     settings= 0x7f040004;  
    }
}
