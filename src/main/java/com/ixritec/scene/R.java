package com.ixritec.scene;

public final class R {

    /** String constants. */
    public static final class string {

        public static final int app_name = 2131624004;
    }
}
