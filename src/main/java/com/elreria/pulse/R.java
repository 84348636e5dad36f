package com.elreria.pulse;

public final class R {
    private R() {
    }

    public static final class bool {
        public static final int pulse__circle_path_default = 2131034115;

        private bool() {
        }
    }

    public static final class color {
        public static final int pulse__color = 2131099834;

        private color() {
        }
    }

    public static final class integer {
        public static final int pulse__duration_default = 2131427350;
        public static final int pulse__lifespan_default = 2131427351;
        public static final int pulse__max_scale_percent_default = 2131427352;
        public static final int pulse__respawn_rate_default = 2131427353;

        private integer() {
        }
    }
}
