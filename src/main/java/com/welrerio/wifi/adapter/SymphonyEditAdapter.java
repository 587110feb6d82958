/*
 * Backs a RecyclerView that lists the steps of one CustomSymphonyMode for editing, one row per
 * entry in mode.getItems(). onCreateViewHolder and onBindViewHolder hand off to createHolder and
 * bindItem, which build a SymphonyViewHolder and fill it from the item at the row's position. Each
 * holder wires its reorder handle, edit button and delete button to the SymphonyItemActionListener
 * given to the constructor, and passes itself so the listener can read its adapter position. The
 * item list is read from the mode on every count and bind, so any edit made to the mode's list
 * shows in the rows.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.all.util.ColorUtils;
import com.flux.wifi.R;
import com.welrerio.wifi.Data.CustomSymphonyMode;
import com.welrerio.wifi.Data.CustomSymphonyModeItem;
import com.welrerio.wifi.Data.SymphonyManager;
import com.welrerio.wifi.Model.SymphonyEffect;
import com.welrerio.wifi.view.BorderTextView;

public class SymphonyEditAdapter extends RecyclerView.Adapter {
    /**
     * Callbacks through which rows report user actions. Each callback receives the holder whose
     * control was touched or clicked.
     */
    public interface SymphonyItemActionListener{

        /**
         * Fired on ACTION_DOWN over a row's reorder handle, before any move or release of that
         * touch.
         */
        void onForegroundTouched(SymphonyViewHolder holder);
        void onEditClick(SymphonyViewHolder holder);
        void onDeleteClick(SymphonyViewHolder holder);

    }
    CustomSymphonyMode mode;
    private SymphonyItemActionListener listener;
    Context context;

    public SymphonyEditAdapter(Context context, CustomSymphonyMode mode, SymphonyItemActionListener listener){
        this.context = context;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public int getItemCount(){
        // The count is taken from the mode on each call, so it follows additions and removals made
        // directly on the mode's item list.
        return this.mode.getItems().size();
    }

    public SymphonyViewHolder createHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_custom_symphony_mode_item, parent, false);

        return new SymphonyViewHolder(v);
    }

    public void bindItem(final SymphonyViewHolder holder, int position) {
        // Position indexes straight into the mode's item list; a position past its end throws.
        holder.bindEffect(this.mode.getItems().get(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position){
        // The cast holds because onCreateViewHolder returns only SymphonyViewHolder instances.
        this.bindItem((SymphonyViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType){
        return this.createHolder(parent, viewType);
    }

    /**
     * Holds the views of one step row. It is created once per row view and rebound with another
     * item each time the row is recycled.
     */
    public class SymphonyViewHolder extends RecyclerView.ViewHolder {

        protected LinearLayout container;
        protected TextView itemNameText;
        protected ImageView reorderIcon;
        protected RelativeLayout reorderLayout;
        protected AppCompatImageButton editButton;

        LinearLayout foregroundLayout;
        TextView foregroundLabel;
        BorderTextView foregroundRgbView;
        TextView foregroundBrightnessText;

        LinearLayout backgroundLayout;
        TextView backgroundLabel;
        BorderTextView backgroundRgbView;
        TextView backgroundBrightnessText;

        TextView speedText;
        TextView stepText;

        Button deleteButton;


        public SymphonyViewHolder(View itemView){
            super(itemView);
            this.container = (LinearLayout)itemView.findViewById(R.id.container);
            this.itemNameText = (TextView)itemView.findViewById(R.id.list_item_custom_symphony_mode_tvItemName);

            this.reorderIcon = (ImageView)itemView.findViewById(R.id.list_item_custom_symphony_mode_ivReorder);

            this.reorderLayout = (RelativeLayout)itemView.findViewById(R.id.list_item_custom_symphony_mode_relativeReorder);

            this.editButton = (AppCompatImageButton) itemView.findViewById(R.id.list_item_custom_symphony_mode_btnEdit);

            this.foregroundLayout = (LinearLayout)itemView.findViewById(R.id.list_item_custom_symphony_mode_layoutForeground);
            this.foregroundLabel = (TextView)itemView.findViewById(R.id.list_item_custom_symphony_mode_tvForegroundLable);
            this.foregroundRgbView = (BorderTextView)itemView.findViewById(R.id.list_item_custom_symphony_mode_tvForegroundRGB);
            this.foregroundBrightnessText = (TextView)itemView.findViewById(R.id.list_item_custom_symphony_mode_tvForegroundBrightness);

            this.backgroundLayout = (LinearLayout)itemView.findViewById(R.id.list_item_custom_symphony_mode_layoutBackground);
            this.backgroundLabel= (TextView)itemView.findViewById(R.id.list_item_custom_symphony_mode_tvBackgroundLable);
            this.backgroundRgbView = (BorderTextView)itemView.findViewById(R.id.list_item_custom_symphony_mode_tvBackgroundRGB);
            this.backgroundBrightnessText = (TextView)itemView.findViewById(R.id.list_item_custom_symphony_mode_tvBackgroundBrightness);

            this.speedText = (TextView)itemView.findViewById(R.id.list_item_custom_symphony_mode_tvSpeed);
            this.stepText = (TextView)itemView.findViewById(R.id.list_item_custom_symphony_mode_tvStep);

            this.deleteButton  = (Button)itemView.findViewById(R.id.list_item_custom_symphony_mode_btnDelete);
            // The touch listener returns false, so the event still reaches the view's normal
            // handling. Its only effect is to report ACTION_DOWN to the listener.
            reorderLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) ==
                            MotionEvent.ACTION_DOWN) {
                        listener.onForegroundTouched(SymphonyViewHolder.this);
                    }
                    return  false;
                }
            });
            this.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEditClick(SymphonyViewHolder.this);
                }
            });
            this.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDeleteClick(SymphonyViewHolder.this);
                }
            });
        }

        /**
         * Sets which color groups are visible, and their labels, from the effect's uiType. The
         * three two-color types show both groups and differ only in label text. The one-color
         * types hide the other group and blank its label, and the no-color type hides both groups.
         */
        private void applyEffectType(SymphonyEffect effect){

            switch (effect.uiType) {
                case UIType_ForegroundColor_BackgroundColor:
                    setForegroundVisibility(View.VISIBLE);
                    setBackgroundVisibility(View.VISIBLE);
                    this.foregroundLabel.setText(R.string.symphony_edit_item_ForegroundCorlor);
                    this.backgroundLabel.setText(R.string.symphony_edit_item_BackgroundCorlor);
                    break;
                case UIType_StartColor_EndColor:
                    setForegroundVisibility(View.VISIBLE);
                    setBackgroundVisibility(View.VISIBLE);
                    this.foregroundLabel.setText(R.string.symphony_edit_item_StartCorlor);
                    this.backgroundLabel.setText(R.string.symphony_edit_item_EndCorlor);
                    break;
                case UIType_FirstColor_SecondColor:
                    setForegroundVisibility(View.VISIBLE);
                    setBackgroundVisibility(View.VISIBLE);
                    this.foregroundLabel.setText(R.string.symphony_edit_item_FirstColor);
                    this.backgroundLabel.setText(R.string.symphony_edit_item_SecondColor);
                    break;
                case UIType_Only_ForegroundColor:
                    setForegroundVisibility(View.VISIBLE);
                    setBackgroundVisibility(View.GONE);
                    this.foregroundLabel.setText(R.string.symphony_edit_item_Color);
                    this.backgroundLabel.setText("");
                    break;
                case UIType_Only_BackgroundColor:
                    setForegroundVisibility(View.GONE);
                    setBackgroundVisibility(View.VISIBLE);
                    this.foregroundLabel.setText("");
                    this.backgroundLabel.setText(R.string.symphony_edit_item_Color);
                    break;
                case IType_NoColor:
                    setForegroundVisibility(View.GONE);
                    setBackgroundVisibility(View.GONE);
                    this.foregroundLabel.setText("");
                    this.backgroundLabel.setText("");
                    break;
            }
        }

        /**
         * A group's label, layout, swatch and brightness text always change visibility together.
         */
        private void setForegroundVisibility(int visibility){
            this.foregroundLabel .setVisibility(visibility);
            this.foregroundLayout .setVisibility(visibility);
            this.foregroundRgbView .setVisibility(visibility);
            this.foregroundBrightnessText .setVisibility(visibility);
        }

        private void setBackgroundVisibility(int visibility){
            this.backgroundLabel .setVisibility(visibility);
            this.backgroundLayout .setVisibility(visibility);
            this.backgroundRgbView .setVisibility(visibility);
            this.backgroundBrightnessText .setVisibility(visibility);
        }

        /**
         * Gives the row a translucent container background and tints the reorder icon with the
         * light text color.
         */
        public void applyTheme(Context cxt){
            this.container.setBackgroundColor(ContextCompat.getColor(cxt, R.color.dark_LineTranslucentColor));
            this.reorderIcon.setColorFilter(ContextCompat.getColor(cxt, R.color.dark_LightTextColor), PorterDuff.Mode.SRC_IN);
        }

        /**
         * Clears the container background and tints the reorder icon with the content text color
         * instead.
         */
        public void applyDarkTheme(Context cxt){
            this.container.setBackgroundColor(Color.TRANSPARENT);
            this.reorderIcon.setColorFilter(ContextCompat.getColor(cxt, R.color.dark_ContentTextColor1), PorterDuff.Mode.SRC_IN);
        }

        /**
         * Recomputes only the step label from the holder's current adapter position. The item
         * argument is not read.
         */
        public void updateStepNumber(CustomSymphonyModeItem item){
            // Adapter position is zero-based, so the first row shows step 1. While a layout update
            // is pending, getAdapterPosition can return NO_POSITION (-1), which would show 0.
            int step = this.getAdapterPosition() + 1;
            this.stepText.setText(String.valueOf(step));
        }

        /**
         * Fills the row from one item in order: step number, then effect name and group layout
         * from SymphonyManager's effect for the item's run mode type, then each swatch with its
         * brightness percentage, then the speed.
         */
        public void bindEffect(CustomSymphonyModeItem item) {
            int step = this.getAdapterPosition() + 1;
            this.stepText.setText(String.valueOf(step));


            SymphonyEffect effect = SymphonyManager.getEffect(item.getRunModeType());
            this.itemNameText.setText(effect.name);
            this.applyEffectType(effect);

            ///////////////color1
            int color = ColorUtils.applyBrightness(item.getColor(), 1.0F);
            // The swatch is the color after applyBrightness with factor 1.0. The brightness is
            // shown separately as a rounded percentage, so 0.456 shows 46%. A brightness of
            // exactly 0 paints the swatch black whatever the color.
            float brightness = ColorUtils.getBrightness(item.getColor());
            if(brightness == 0)
                color = Color.BLACK;
            this.foregroundRgbView.setBackgroundColor( color );
            this.foregroundBrightnessText.setText(Math.round(brightness * 100)+"%");

            ///////////////color2
            color = ColorUtils.applyBrightness(item.getColorBackground(), 1.0F);
            // The background swatch follows the same rule, using the item's background color.
            brightness = ColorUtils.getBrightness(item.getColorBackground());
            if(brightness == 0)
                color = Color.BLACK;
            this.backgroundRgbView.setBackgroundColor( color);
            this.backgroundBrightnessText.setText(Math.round(brightness * 100)+"%");

            // Speed is shown after the speed label and a space as a rounded percentage, so a speed
            // of 80 shows the label, a space and 80%.
            this.speedText.setText(SymphonyEditAdapter.this.context.getText(R.string.txt_speed)+" "+ Math.round(item.getSpeed())+"%");
        }
    }
}
