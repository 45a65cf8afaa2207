package com.quavavia.gesetze;

public final class R {
    public static final class anim {
        public static final int slideleft_in=0x7f040000;
        public static final int slideleft_out=0x7f040001;
        public static final int slideright_in=0x7f040002;
        public static final int slideright_out=0x7f040003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int button_index=0x7f020000;
        public static final int help=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int indexicon_bgtr=0x7f020003;
        public static final int languages=0x7f020004;
        public static final int options=0x7f020005;
    }
    public static final class id {
        public static final int DB_CH=0x7f070011;
        public static final int DB_ZH=0x7f070012;
        public static final int Sprache=0x7f070013;
        public static final int help=0x7f070018;
        public static final int helpdialogOk=0x7f070002;
        public static final int helpdialogScroll=0x7f070000;
        public static final int helpdialogWebView=0x7f070001;
        public static final int index=0x7f070003;
        public static final int input=0x7f070004;
        public static final int lang_DE=0x7f070014;
        public static final int lang_FR=0x7f070015;
        public static final int lang_IT=0x7f070016;
        public static final int linearLayout1=0x7f07000d;
        public static final int ok=0x7f070005;
        public static final int options=0x7f070017;
        public static final int progress=0x7f070008;
        public static final int progressBar=0x7f07000a;
        public static final int progressItems=0x7f07000c;
        public static final int progressPercentage=0x7f07000b;
        public static final int progressTitle=0x7f070009;
        public static final int textView1=0x7f07000e;
        public static final int textView2=0x7f070010;
        public static final int view1=0x7f07000f;
        public static final int webview_0=0x7f070006;
        public static final int webview_1=0x7f070007;
    }
    public static final class layout {
        public static final int helpdialog=0x7f030000;
        public static final int main=0x7f030001;
        public static final int progressdialog=0x7f030002;
        public static final int settings=0x7f030003;
    }
    public static final class menu {
        public static final int menu_options=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int help=0x7f050004;
        public static final int ok=0x7f050002;
        public static final int settings=0x7f050005;
        public static final int settingsSources=0x7f050006;
        public static final int text_input=0x7f050001;
        public static final int text_progress=0x7f050003;
    }
}
