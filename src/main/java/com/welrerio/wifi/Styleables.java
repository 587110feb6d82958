package com.welrerio.wifi;

import com.flux.wifi.R;

/**
 * The attribute sets the custom views read, as aapt declares them (res/values/attrs.xml).
 */
public final class Styleables {
    public static final class Attrs {
        public static final int[] BorderTextView = R.styleable.BorderTextView;
        public static final int[] HSVBrightnessWheel = R.styleable.HSVBrightnessWheel;
    }
}
