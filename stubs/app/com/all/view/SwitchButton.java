// Replacement for a helper library no registry serves, written from its callers: an on/off
// switch (a CompoundButton) for the timer list rows.
package com.all.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

public class SwitchButton extends SwitchCompat {

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
