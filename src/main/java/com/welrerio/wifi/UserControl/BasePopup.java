/*
 * Holds a popup's context and inflated root view, and applies the stored "AppTheme" setting.
 * applyTextColor colours text views and inflateLayout picks the backdrop drawable. Theme 2 selects
 * dark resources and 3 selects light ones. Any other value, including the default 1, uses the
 * default resources.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.Common.SettingsStore;

/**
 * Base for full-screen popups. Subclasses must call inflateLayout before getView, which returns
 * null until then.
 */
public abstract class BasePopup {

    private LayoutInflater inflater;
    private View view;
    private Context context;


    public BasePopup(Context c) {
        context = c;
    }

    public Context getContext () {
        return context;
    }

    public static void applyTextColor(Context c, TextView ...textViews) {
        // The setting is read on every call, so a theme change takes effect the next time colours
        // are applied.
        int theme = SettingsStore.getInstance().getInt("AppTheme", 1);

        if (2 == theme) {
            for (TextView v : textViews)
                v.setTextColor(c.getResources().getColor(R.color.dark_ContentTextColor1));
        } else if (3 == theme) {
            for (TextView v : textViews)
                v.setTextColor(c.getResources().getColor(R.color.light_ContentTextColor1));
        } else {
            for (TextView v : textViews)
                v.setTextColor(c.getResources().getColor(R.color.ContentTextColor1));
        }
    }

    public void inflateLayout(int layoutResource) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the root's own layout params in the XML are not
        // applied.
        view = inflater.inflate(layoutResource, null);

        // This local variable shadows the field. If the layout has no view with this id, the
        // backdrop is left as the XML defines it.
        View view = getView().findViewById(R.id.popupWindowBackgroundView);
        if (view != null) {
            int theme = SettingsStore.getInstance().getInt("AppTheme", 1);
            if (2 == theme)
                view.setBackgroundResource(R.drawable.pop_background_theme_dark);
            else if (3 == theme)
                view.setBackgroundResource(R.drawable.pop_background_theme_light);
            else
                view.setBackgroundResource(R.drawable.pop_background_theme_default);
        }
    }

    public View getView() {
        return view;
    }
}
