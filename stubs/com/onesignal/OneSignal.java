package com.onesignal;

import android.content.Context;

/**
 * Stand-in for the OneSignal push SDK (served only with Firebase and Play services): only the
 * call ActivityMain makes, and no device is registered for pushes.
 */
public final class OneSignal {

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Empty here; OneSignal's init registers for pushes.
         */
        public void init() {
        }
    }
}
