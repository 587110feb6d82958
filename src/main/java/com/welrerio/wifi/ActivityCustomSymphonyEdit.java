/*
 * Edits one custom symphony mode: it loads the mode named by the "modeUniID" extra, or creates a
 * new one with a timestamped name, and lists its steps in a RecyclerView. Steps are added, edited
 * and previewed through a SymphonyEditPopup, deleted from the list and reordered by dragging a
 * row's handle. Every edit works directly on the shared mode's item list, and refreshViews keeps
 * the empty hint and step count in line with it. Preview sends the whole mode or a single step
 * through sendScene. Save renumbers the steps, stores the mode and returns its id to the caller.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.Data.CustomSymphonyMode;
import com.welrerio.wifi.Data.CustomSymphonyModeItem;
import com.welrerio.wifi.Data.SymphonyManager;
import com.welrerio.wifi.UserControl.SymphonyEditPopup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ActivityCustomSymphonyEdit extends ActivityCMDBase 
{
	ActivityCustomSymphonyEdit self = this;
	private RecyclerView recycler_rv;
	TextView summery_tv;
	TextView emptyHint_tv;
	private View v_root;
	private AutoCompleteTextView modeName_ed;
	private com.welrerio.wifi.adapter.SymphonyEditAdapter adapter;
	Button addItem_btn;
	private CustomSymphonyMode mode;
	private android.support.v7.widget.helper.ItemTouchHelper touchHelper;

	private void editStep(CustomSymphonyModeItem step, int stepIndex)
	{
		// Gives the step its current list position before it is shown, because drags and deletes
		// do not renumber the items.
		step.setItemIndex(stepIndex);
		SymphonyEditPopup editPopup=new  SymphonyEditPopup(this,step)
		{
			@Override
			public void onPreview(CustomSymphonyModeItem newStep )
			{
				CustomSymphonyMode m=new CustomSymphonyMode();
				ArrayList<CustomSymphonyModeItem> items=new ArrayList<>();
				items.add(newStep);
				m.setItems(items);
				sendScene(m);
			}

			@Override
			public void onConfirm(CustomSymphonyModeItem newStep) {
				adapter.notifyDataSetChanged();
			}
		};
		editPopup.showAt(v_root);
	}


	/**
	 * Only looks up views and wires the add button; it does not touch mode, so it can run before
	 * mode is loaded.
	 */
	private void initViews() {
		v_root = findViewById(R.id.root_layout);

		modeName_ed = (AutoCompleteTextView) findViewById(R.id.a_custom_symphony_mode_txtName);
		summery_tv = (TextView) findViewById(R.id.a_custom_symphony_mode_txtStepInfo);

		recycler_rv = (RecyclerView) findViewById(R.id.a_custom_symphony_mode_recyclerView);
		recycler_rv.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recycler_rv.setLayoutManager(linearLayoutManager);

		addItem_btn = (Button) findViewById(R.id.a_custom_symphony_mode_btnAddNewItem);
		emptyHint_tv = (TextView) findViewById(R.id.a_custom_symphony_mode_tvEmptyData);


		addItem_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addStep();
			}
		});

	}
	/**
	 * Runs from onCreate and again after each added step, building a new adapter and touch helper
	 * over the current mode each time.
	 */
	private void setupRecyclerView()
	{

		adapter = new com.welrerio.wifi.adapter.SymphonyEditAdapter(getApplicationContext(), mode, new com.welrerio.wifi.adapter.SymphonyEditAdapter.SymphonyItemActionListener() {
			@Override
			public void onForegroundTouched(com.welrerio.wifi.adapter.SymphonyEditAdapter.SymphonyViewHolder holder) {
				// Long-press drag is turned off below, so this handle touch is the only way a drag
				// starts.
				touchHelper.startDrag(holder);
			}

			@Override
			public void onEditClick(com.welrerio.wifi.adapter.SymphonyEditAdapter.SymphonyViewHolder holder) {
				int i = holder.getAdapterPosition();
				CustomSymphonyModeItem step = mode.getItems().get(i);
				editStep(step, i);
			}

			@Override
			public void onDeleteClick(com.welrerio.wifi.adapter.SymphonyEditAdapter.SymphonyViewHolder holder) {
				int i = holder.getAdapterPosition();
				mode.getItems().remove(i);
				adapter.notifyItemRemoved(i);
				// Rebinds every row from the removed position on, so their step numbers shift
				// down; deleting index 1 of 4 rebinds the remaining rows at positions 1 and 2.
				adapter.notifyItemRangeChanged(i,mode.getItems().size());
				refreshViews();
			}
		});

		recycler_rv.setAdapter(adapter);

		if (touchHelper != null)
		{
			// Detaches the helper from the previous call so that two helpers never handle gestures
			// on the same list.
			touchHelper.attachToRecyclerView(null);
		}
		touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(new android.support.v7.widget.helper.ItemTouchHelper.Callback() {
			@Override
			public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				// 3 is ItemTouchHelper UP (1) combined with DOWN (2).
				int dragFlags=3; //拖动（上下）
				int swipeFlags=0;//禁止滑动删除
				return makeMovementFlags(dragFlags, swipeFlags);
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

			}

			@Override
			public boolean isLongPressDragEnabled() {
				return false;
			}

			@Override
			public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
				// 2 is the drag state
				if (actionState== 2)
				{
					((com.welrerio.wifi.adapter.SymphonyEditAdapter.SymphonyViewHolder) viewHolder).applyTheme(self);
				}
				super.onSelectedChanged(viewHolder, actionState);
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder targetViewHolder) {
				// Swaps the backing list first, so the data order follows each step of the drag.
				Collections.swap(mode.getItems(), viewHolder.getAdapterPosition(), targetViewHolder.getAdapterPosition());

				CustomSymphonyModeItem step1=mode.getItems().get(viewHolder.getAdapterPosition());
				CustomSymphonyModeItem step2=mode.getItems().get(targetViewHolder.getAdapterPosition());

				adapter.notifyItemMoved(viewHolder.getAdapterPosition(), targetViewHolder.getAdapterPosition());
				((com.welrerio.wifi.adapter.SymphonyEditAdapter.SymphonyViewHolder)viewHolder).updateStepNumber(step1);
				((com.welrerio.wifi.adapter.SymphonyEditAdapter.SymphonyViewHolder)targetViewHolder).updateStepNumber(step2);

				return false;
			}

			@Override
			public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
				// Restores the row's normal look once the drag ends, undoing the theme applied
				// when the drag started.
				super.clearView(recyclerView, viewHolder);
				((com.welrerio.wifi.adapter.SymphonyEditAdapter.SymphonyViewHolder) viewHolder).applyDarkTheme(self);
			}
		});

		touchHelper.attachToRecyclerView(recycler_rv);

	}

	private void refreshViews()
	{
		if (mode.getItems().size() > 0) {
			emptyHint_tv.setVisibility(View.GONE);
			recycler_rv.setVisibility(View.VISIBLE);
		} else {
			emptyHint_tv.setVisibility(View.VISIBLE);
			recycler_rv.setVisibility(View.GONE);
		}

		String stepCountInfo=getString(R.string.symphony_stepCount);
		// The brackets escape the braces for the regex, so the literal "{StepCount}" placeholder
		// is replaced, for example by "3" when there are three steps.
		stepCountInfo=stepCountInfo.replaceAll("[{]StepCount[}]",String.valueOf(mode.items.size()));
		summery_tv.setText(stepCountInfo);
	}

	private void saveSymphony()
	{
		mode.setItemName(modeName_ed.getText().toString());
		// Rewrites each itemIndex to match the final list order; after dragging the third step to
		// the top, indices read 0, 1, 2 from the top again.
		for (int i=0; i<mode.getItems().size(); i++)
		{
			mode.getItems().get(i).setItemIndex(i);
		}
		SymphonyManager.saveSymphonyConfig(mode, self);
	}

	private void addStep()
	{
		// A new step is numbered after the current last one, so with 4 steps it gets index 4.
		final int newIndex=mode.getItems().size();
		final CustomSymphonyModeItem newItem=new CustomSymphonyModeItem();
		newItem.setMasterUniId( mode.getUniId());
		newItem.setItemIndex(newIndex);
		// Default colours are opaque red on opaque black, as ARGB ints.
		newItem.setColor(0xFFFF0000);
		newItem.setColorBackground(0xFF000000);
		newItem.setRunModeType(0);
		newItem.setSpeed(50);

		SymphonyEditPopup editPopup=new  SymphonyEditPopup(this,newItem)
		{
			@Override
			public void onPreview(CustomSymphonyModeItem newStep )
			{
				CustomSymphonyMode m=new CustomSymphonyMode();
				ArrayList<CustomSymphonyModeItem> items=new ArrayList<>();
				items.add(newStep);
				m.setItems(items);
				sendScene(m);

			}
			@Override
			public void onConfirm(CustomSymphonyModeItem newStep) {
				// The step joins the mode only when confirmed; cancelling the popup leaves the
				// list unchanged.
				mode.getItems().add(newItem);
				refreshViews();
				// Rebuilds the adapter and touch helper before scrolling to the new last row.
				setupRecyclerView();
				recycler_rv.scrollToPosition( mode.getItems().size()-1);
			}
		};
		editPopup.showAt(v_root);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_symphony_mode);
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(getString(R.string.str_custom_mode));



		initViews();

		// An id that is missing, empty or unknown to SymphonyManager all end in a new mode being
		// created.
		Intent iint = this.getIntent();
		String uniID = iint.getStringExtra("modeUniID");
		if (uniID != null && !uniID.equalsIgnoreCase(""))
		{
			mode = SymphonyManager.getSymphonyConfig(this, uniID);

		}
		if (mode==null)
		{
			// The pattern gives month-day and 12-hour time with no AM/PM marker.
			SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm");
			mode =SymphonyManager.createSymphonyConfig(getString(R.string.str_custom_mode)+format.format(new Date()));


		}
		modeName_ed.setText(mode.getItemName());
		// mode must be set before these two calls, since both read its item list.
		refreshViews();

		setupRecyclerView();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_symphoy_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == android.R.id.home)
		{
			finish();
			return true;
		}

		if (id == R.id.menu_symphoy_edit_AddStep)
		{
			addStep();
			return true;
		}

		if (id == R.id.menu_symphoy_edit_preview)
		{
			sendScene(mode);
			return true;
		}

		if (id == R.id.menu_symphoy_edit_Save)
		{
			saveSymphony();

			Intent returnIntent = new  Intent();
			// Returns the mode's id under the same key this screen reads its input from.
			returnIntent.putExtra("modeUniID",mode.getUniId());
			self.setResult(RESULT_OK,returnIntent);
			self.finish();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}


}
