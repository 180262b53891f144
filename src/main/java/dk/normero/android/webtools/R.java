package dk.normero.android.webtools;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static final int main=0x7f090022;
    }

    public static final class string {
        private string() {}

        public static final int app_name=0x7f0b0001;
        public static final int hello=0x7f0b001f;
    }
}
