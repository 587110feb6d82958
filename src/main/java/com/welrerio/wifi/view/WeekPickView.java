/*
 * Shows seven day toggles, Sunday first, as indexes 0 to 6 of weekSelect. A click on a day flips
 * its flag, repaints every day's background from the array through setWeekSelect and hands the
 * same array to the listener. The day views exist only after setContentView runs, which the
 * attribute constructor does outside edit mode; the one-argument constructor does not.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flux.wifi.R;

public class WeekPickView extends LinearLayout implements View.OnClickListener{

    /** 日选中状态 */
    private boolean[] weekSelect = new boolean[]{true,true,true,true,true,true,true};
    //day object
    private TextView daySunday;
    private TextView dayMonday;
    private TextView dayTuesday;
    private TextView dayWednesday;
    private TextView dayThursday;
    private TextView dayFriday;
    private TextView daySaturday;
    private OnWeekSelectListener weekSelectListener;

    public WeekPickView(Context context) {
        super(context);
    }
    public WeekPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) {
            setContentView(R.layout.view_week_pick);
        }
    }

    /**
     * Returns the live array, not a copy; writing to it changes the state without repainting.
     */
    public boolean[] getWeekSelect(){
        return weekSelect;
    }

    @Override
    public void onClick(View v) {
        // Each case flips one day, repaints all seven and notifies with the array the view keeps,
        // so a listener that stores it sees later toggles too.
        switch (v.getId()){
            case R.id.v_week_pick_tvSunday:{
                weekSelect[0] = !weekSelect[0];
                setWeekSelect(weekSelect);
                if(weekSelectListener != null){
                    weekSelectListener.onWeekSelect(weekSelect);
                }
                break;
            }
            case R.id.v_week_pick_tvMonday:{
                weekSelect[1] = !weekSelect[1];
                setWeekSelect(weekSelect);
                if(weekSelectListener != null){
                    weekSelectListener.onWeekSelect(weekSelect);
                }
                break;
            }
            case R.id.v_week_pick_tvTuesday:{
                weekSelect[2] = !weekSelect[2];
                setWeekSelect(weekSelect);
                if(weekSelectListener != null){
                    weekSelectListener.onWeekSelect(weekSelect);
                }
                break;
            }
            case R.id.v_week_pick_tvWednesday:{
                weekSelect[3] = !weekSelect[3];
                setWeekSelect(weekSelect);
                if(weekSelectListener != null){
                    weekSelectListener.onWeekSelect(weekSelect);
                }
                break;
            }
            case R.id.v_week_pick_tvThursday:{
                weekSelect[4] = !weekSelect[4];
                setWeekSelect(weekSelect);
                if(weekSelectListener != null){
                    weekSelectListener.onWeekSelect(weekSelect);
                }
                break;
            }
            case R.id.v_week_pick_tvFriday:{
                weekSelect[5] = !weekSelect[5];
                setWeekSelect(weekSelect);
                if(weekSelectListener != null){
                    weekSelectListener.onWeekSelect(weekSelect);
                }
                break;
            }
            case R.id.v_week_pick_tvSaturday:{
                weekSelect[6] = !weekSelect[6];
                setWeekSelect(weekSelect);
                if(weekSelectListener != null){
                    weekSelectListener.onWeekSelect(weekSelect);
                }
                break;
            }
        }
    }

    public void setContentView(int rid){
        // Inflates into this view and binds the seven day views by id; all share this view as
        // click listener, and onClick tells them apart by id.
        LayoutInflater.from(getContext()).inflate(rid, this, true);
        daySunday = (TextView) findViewById(R.id.v_week_pick_tvSunday);
        dayMonday = (TextView) findViewById(R.id.v_week_pick_tvMonday);
        dayTuesday = (TextView) findViewById(R.id.v_week_pick_tvTuesday);
        dayWednesday = (TextView) findViewById(R.id.v_week_pick_tvWednesday);
        dayThursday = (TextView) findViewById(R.id.v_week_pick_tvThursday);
        dayFriday = (TextView) findViewById(R.id.v_week_pick_tvFriday);
        daySaturday = (TextView) findViewById(R.id.v_week_pick_tvSaturday);
        daySunday.setOnClickListener(this);
        dayMonday.setOnClickListener(this);
        dayTuesday.setOnClickListener(this);
        dayWednesday.setOnClickListener(this);
        dayThursday.setOnClickListener(this);
        dayFriday.setOnClickListener(this);
        daySaturday.setOnClickListener(this);
    }

    public void setOnWeekSelectListener(OnWeekSelectListener weekSelectListener){
        // Null is allowed; clicks then only toggle and repaint.
        this.weekSelectListener = weekSelectListener;
    }

    public void setWeekSelect(boolean[] weekSelect){
        // Stores the caller's array by reference, so later clicks modify it; it needs at least
        // seven entries and the day views must already be bound.
        this.weekSelect = weekSelect;
        // A selected day gets the circular background; an unselected one has its background
        // removed.
        if(this.weekSelect[0]) daySunday.setBackgroundResource(R.drawable.bg_circular_week_select);
        else daySunday.setBackgroundDrawable(null);
        if(this.weekSelect[1]) dayMonday.setBackgroundResource(R.drawable.bg_circular_week_select);
        else dayMonday.setBackgroundDrawable(null);
        if(this.weekSelect[2]) dayTuesday.setBackgroundResource(R.drawable.bg_circular_week_select);
        else dayTuesday.setBackgroundDrawable(null);
        if(this.weekSelect[3]) dayWednesday.setBackgroundResource(R.drawable.bg_circular_week_select);
        else dayWednesday.setBackgroundDrawable(null);
        if(this.weekSelect[4]) dayThursday.setBackgroundResource(R.drawable.bg_circular_week_select);
        else dayThursday.setBackgroundDrawable(null);
        if(this.weekSelect[5]) dayFriday.setBackgroundResource(R.drawable.bg_circular_week_select);
        else dayFriday.setBackgroundDrawable(null);
        if(this.weekSelect[6]) daySaturday.setBackgroundResource(R.drawable.bg_circular_week_select);
        else daySaturday.setBackgroundDrawable(null);
    }

    public interface OnWeekSelectListener {
        /**
         * Receives the view's own selection array after each toggle.
         */
        void onWeekSelect(boolean[] weekSelect);
    }
}
