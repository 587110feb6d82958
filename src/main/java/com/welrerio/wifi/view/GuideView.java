/*
 * A horizontal row built in code, with no layout file: a text view that takes the spare width, and
 * a platform close icon whose click handler the caller sets.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A hint: a line of text with a close button at its end.
 */
public class GuideView extends LinearLayout {

    private TextView textView;
    private ImageView closeView;

    public GuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        textView = new TextView(context);
        // Width 0 with weight 1 lets the text take all the width the icon leaves, so long text
        // wraps instead of pushing the icon out.
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        closeView = new ImageView(context);
        closeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        addView(closeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setCloseListener(OnClickListener listener) {
        // The view does not hide itself; the listener decides what closing does.
        closeView.setOnClickListener(listener);
    }
}
