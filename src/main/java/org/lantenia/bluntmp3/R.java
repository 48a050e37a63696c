package org.lantenia.bluntmp3;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int appicon=0x7f020000;
        public static final int statusicon=0x7f020001;
    }
    public static final class id {
        public static final int action_about=0x7f05000e;
        public static final int action_help=0x7f05000d;
        public static final int action_refresh=0x7f05000c;
        public static final int curr_dir=0x7f050007;
        public static final int curr_file=0x7f05000b;
        public static final int files=0x7f050008;
        public static final int name_ent=0x7f050001;
        public static final int notice_curr=0x7f050002;
        public static final int notice_next=0x7f050005;
        public static final int notice_pause=0x7f050004;
        public static final int notice_prev=0x7f050003;
        public static final int notice_stop=0x7f050006;
        public static final int pause_button=0x7f050009;
        public static final int play_ent=0x7f050000;
        public static final int stop_button=0x7f05000a;
    }
    public static final class layout {
        public static final int dir_entry=0x7f030000;
        public static final int notice=0x7f030001;
        public static final int ui=0x7f030002;
    }
    public static final class menu {
        public static final int ui_menu=0x7f040000;
    }
}
