package org.calratra.lib;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int app_name=2131623974;
        public static final int install_immediate=2131624022;
        public static final int install_title=2131624023;
        public static final int update_cancel=2131624221;
        public static final int update_ignore=2131624222;
        public static final int update_immediate=2131624223;
        public static final int update_title=2131624224;
        public static final int update_version_name=2131624225;
    }
}
