package com.draletix.android;

public final class R {

        public static final class drawable {
                public static final int ic_launcher = 0x7f020058;
        }

        public static final class layout {
                public static final int metaio = 0x7f040026;
        }

        public static final class raw {
                public static final int database = 0x7f060000;
                public static final int fileversions = 0x7f060001;
                public static final int jssimulator = 0x7f060002;
        }

        public static final class string {
                public static final int english_lng = 0x7f070027;
                public static final int french_lng = 0x7f07002b;
                public static final int german_lng = 0x7f07002c;
                public static final int italian_lng = 0x7f07002e;
                public static final int japanese_lng = 0x7f07002f;
                public static final int spanish_lng = 0x7f070042;
                public static final int app_name = 0x7f07001c;
        }

        public static final class style {

                public static final int AppTheme = 0x7f0a008d;
                public static final int AppBaseTheme = 0x7f0a000c;
        }
}
