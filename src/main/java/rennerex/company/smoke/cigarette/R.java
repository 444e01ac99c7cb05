package rennerex.company.smoke.cigarette;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int lighter=0x7f020001;
        public static final int p10=0x7f020002;
        public static final int p100=0x7f020003;
        public static final int p20=0x7f020004;
        public static final int p30=0x7f020005;
        public static final int p40=0x7f020006;
        public static final int p50=0x7f020007;
        public static final int p60=0x7f020008;
        public static final int p70=0x7f020009;
        public static final int p80=0x7f02000a;
        public static final int p90=0x7f02000b;
    }
    public static final class id {
        public static final int button1=0x7f050008;
        public static final int buttonback=0x7f05000c;
        public static final int cash=0x7f050005;
        public static final int count=0x7f050009;
        public static final int editText1=0x7f050006;
        public static final int editText2=0x7f050007;
        public static final int imageView1=0x7f050001;
        public static final int imageView2=0x7f05000a;
        public static final int rate=0x7f05000b;
        public static final int relativeLayout1=0x7f050000;
        public static final int textView1=0x7f050002;
        public static final int textView2=0x7f050003;
        public static final int textView3=0x7f050004;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
