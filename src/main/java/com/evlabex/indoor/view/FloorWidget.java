/*
 * Builds a vertical floor picker: an up button, a list of floor names and a down button. Names and
 * IDs come from the map in loadFloors and are kept index for index, so a list position is also an
 * index into floorIds. Button touches and list taps go through goToFloorByIndex, which asks the
 * map to change floor. The map's current floor comes back through switchFloor, which moves the
 * highlight and decides which buttons respond.
 */
package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evlabex.indoor.util.IndoorLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FloorWidget extends LinearLayout
{
	private NativeMapView map;

	/**
	 * Each button has three bitmaps (normal, pressed, disabled), set in setButtonImages and
	 * recycled in release.
	 */
	private Bitmap prevBitmap;

	private Bitmap prevPressedBitmap;

	private Bitmap prevDisabledBitmap;

	private Bitmap nextBitmap;

	private Bitmap nextPressedBitmap;

	private Bitmap nextDisabledBitmap;

	private float density = 1.0f;

	private Context context;

	private FloorAdapter adapter;

	private ImageView prevButton;

	private ImageView nextButton;

	private LinearLayout prevContainer;

	private LinearLayout nextContainer;

	private ListView floorList;

	/**
	 * Set through setActive; while false, button touches and list taps are ignored.
	 */
	private boolean enabled = false;

	/**
	 * Set after the first sizing, so later loadFloors calls keep the height worked out for the
	 * first floor count.
	 */
	private boolean layoutDone = false;

	/**
	 * Position of the map's current floor in floorIds and the adapter; it is -1 when switchFloor
	 * gets an ID that is not listed.
	 */
	private int currentIndex = 0;

	private List<Long> floorIds = new ArrayList<Long>();

	/**
	 * Recomputed in switchFloor; these gate the touch listeners as well as the button images.
	 */
	private boolean prevEnabled = true;

	private boolean nextEnabled = true;

	public FloorWidget(Context context)
	{
		super(context);

		this.context = context;
		density = getContext().getResources().getDisplayMetrics().density;

		prevButton = new ImageView(this.context);
		nextButton = new ImageView(this.context);
		prevContainer = new LinearLayout(this.context);
		nextContainer = new LinearLayout(this.context);

		adapter = new FloorAdapter();
		adapter.setDensity(density);
		floorList = new ListView(this.context);
		floorList.setCacheColorHint(Color.TRANSPARENT);
		floorList.setFadingEdgeLength(0);
		floorList.setAdapter(adapter);

		prevContainer.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (!enabled || !prevEnabled)
				{
					return false;
				}

				// Consuming ACTION_DOWN is what lets this view receive the matching ACTION_UP;
				// returning false when disabled lets the whole gesture pass through.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					prevButton.setImageBitmap(prevPressedBitmap);
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// The move happens on release, not on press; at index 0 this asks for -1,
					// which goToFloorByIndex rejects.
					prevButton.setImageBitmap(prevBitmap);
					goToFloorByIndex(currentIndex - 1);
					return true;
				}

				return false;
			}
		});

		nextContainer.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (!enabled || !nextEnabled)
				{
					return false;
				}

				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					nextButton.setImageBitmap(nextPressedBitmap);
					return true;
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					nextButton.setImageBitmap(nextBitmap);
					goToFloorByIndex(currentIndex + 1);
					return true;
				}

				return false;
			}
		});

		floorList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping the row that is already highlighted does nothing, so the map is asked to
				// change floor only on a real change.
				if (!enabled || position == adapter.getSelectedIndex())
				{
					return;
				}

				goToFloorByIndex(position);
			}
		});
	}

	public void setButtonImages(Bitmap[] prevImages, Bitmap[] nextImages)
	{
		// Both arrays must hold exactly three bitmaps in the order normal, pressed, disabled; any
		// other shape returns early and no child views are added.
		if (prevImages == null || prevImages.length != 3 || nextImages == null || nextImages.length != 3)
		{
			return;
		}

		prevBitmap = prevImages[0];
		prevPressedBitmap = prevImages[1];
		prevDisabledBitmap = prevImages[2];
		nextBitmap = nextImages[0];
		nextPressedBitmap = nextImages[1];
		nextDisabledBitmap = nextImages[2];

		prevButton.setImageBitmap(prevBitmap);
		nextButton.setImageBitmap(nextBitmap);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		prevButton.setLayoutParams(params);
		nextButton.setLayoutParams(params);

		// Each button area is 40×30 dp, so the two buttons add the 60 dp that layoutFloorList
		// allows for.
		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams((int)(40f * density),
						(int)(30f * density));
		prevContainer.setLayoutParams(containerParams);
		nextContainer.setLayoutParams(containerParams);
		prevContainer.setGravity(Gravity.CENTER);
		nextContainer.setGravity(Gravity.CENTER);
		prevContainer.setBackgroundColor(0x99cccccc);
		nextContainer.setBackgroundColor(0x99cccccc);

		prevContainer.addView(prevButton);
		nextContainer.addView(nextButton);

		setOrientation(LinearLayout.VERTICAL);
		addView(prevContainer);
		addView(floorList);
		addView(nextContainer);
	}

	public void setActive(boolean value)
	{
		enabled = value;
	}

	public void setMap(NativeMapView map)
	{
		this.map = map;
	}

	public void loadFloors()
	{
		// Names and IDs are read separately and matched by index; a null from either side is
		// logged and leaves the widget unchanged.
		String floorInfo[] = map.getFloorInfo();
		int floorIds[] = map.getFloorIDs();

		if (floorInfo == null || floorIds == null)
		{
			IndoorLog.error("FloorWidget", "floors null");
			return;
		}

		if (!layoutDone)
		{
			// At most five rows are shown; with eight floors the list is sized for five and
			// scrolls.
			int size = floorInfo.length < 5 ? floorInfo.length : 5;
			layoutFloorList(size);
		}

		adapter.setFloors(floorInfo);

		this.floorIds.clear();

		for (int floorId : floorIds)
		{
			IndoorLog.verbose("FloorWidget", "initFloors, adding: " + floorId);
			this.floorIds.add(Long.valueOf(floorId));
		}
	}

	public void switchFloor(long floorId)
	{
		// indexOf boxes the long and compares by value; an unknown ID yields -1, which turns the
		// up button off and makes the down button go to index 0.
		currentIndex = this.floorIds.indexOf(floorId);
		IndoorLog.verbose("FloorWidget", "onFloorSwitch, floor[%d]=%d", currentIndex, floorId);

		adapter.setSelectedIndex(currentIndex);

		// Posting defers the scroll and button state until the list has handled the adapter
		// change; the Runnable reads currentIndex when it runs, not when it is posted.
		floorList.post(new Runnable()
		{
			@Override
			public void run()
			{
				prevEnabled = currentIndex > 0;
				// With three floors, index 0 disables up, index 2 disables down and index 1
				// enables both.
				nextEnabled = currentIndex < adapter.getCount() - 1;

				floorList.setSelection(currentIndex);
				prevButton.setImageBitmap(prevEnabled ? prevBitmap : prevDisabledBitmap);
				nextButton.setImageBitmap(nextEnabled ? nextBitmap : nextDisabledBitmap);
			}
		});
	}
	
	/**
	 * After this the widget must not be touched or reloaded, since the listeners and switchFloor
	 * still use the fields cleared here.
	 */
	public void release()
	{
		if (prevBitmap != null)
		{
			prevBitmap.recycle();
			prevBitmap = null;
		}
		
		if (prevPressedBitmap != null)
		{
			prevPressedBitmap.recycle();
			prevPressedBitmap = null;
		}
		
		if (prevDisabledBitmap != null)
		{
			prevDisabledBitmap.recycle();
			prevDisabledBitmap = null;
		}
		
		if (nextBitmap != null)
		{
			nextBitmap.recycle();
			nextBitmap = null;
		}
		
		if (nextPressedBitmap != null)
		{
			nextPressedBitmap.recycle();
			nextPressedBitmap = null;
		}
		
		if (nextDisabledBitmap != null)
		{
			nextDisabledBitmap.recycle();
			nextDisabledBitmap = null;
		}
		
		prevButton = null;
		nextButton = null;
		prevContainer = null;
		nextContainer = null;
		floorList = null;
	}

	private void layoutFloorList(int floorCount)
	{
		IndoorLog.verbose("FloorWidget", "layoutFloorList, size: " + floorCount);

		// Width is 40 dp, height 40 dp per row plus 60 dp for the buttons: at density 2 with three
		// floors that is 80 px wide, 240 px for the list and 360 px in all.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(40f * density), (int)((40f * floorCount + 60f) * density));
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

		LinearLayout.LayoutParams listLayoutParams = new LinearLayout.LayoutParams((int)(40f * density),
						(int)(40f * floorCount * density));
		listLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		floorList.setLayoutParams(listLayoutParams);
		this.setLayoutParams(params);

		layoutDone = true;
	}

	private void goToFloorByIndex(int floorIndex)
	{
		IndoorLog.verbose("FloorWidget", "goToFloorByIndex: " + floorIndex);

		// Out-of-range indices from the step buttons are dropped here rather than at the call
		// sites.
		if (floorIndex < 0 || floorIndex >= adapter.getCount())
		{
			return;
		}

		map.gotoFloorByID(floorIds.get(floorIndex).intValue());
	}

	class FloorAdapter extends BaseAdapter
	{
		class ViewHolder
		{
			private TextView label;
		}

		private List<String> floorNames = new ArrayList<String>();

		private float density = 1.0f;

		private int selectedIndex = 0;

		public void setDensity(float value)
		{
			density = value;
		}

		public void setFloors(String[] labels)
		{
			floorNames.clear();

			if (labels != null)
			{
				floorNames.addAll(Arrays.asList(labels));
			}

			notifyDataSetChanged();
		}

		public void setSelectedIndex(int selected)
		{
			selectedIndex = selected;
			notifyDataSetChanged();
		}

		public int getSelectedIndex()
		{
			return selectedIndex;
		}

		@Override
		public int getCount()
		{
			return floorNames.size();
		}

		@Override
		public Object getItem(int position)
		{
			return floorNames.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (floorNames.isEmpty())
			{
				return null;
			}

			ViewHolder holder;

			// The recycled view is the label itself with its holder as the tag, so only the first
			// bind of a row builds a TextView.
			if (convertView == null)
			{
				holder = new ViewHolder();
				holder.label = new TextView(parent.getContext());
				holder.label.setLayoutParams(new AbsListView.LayoutParams((int)(40f * density), (int)(40f * density)));
				holder.label.setTextSize(15f);
				holder.label.setTextColor(0xff000000);
				holder.label.setBackgroundColor(0x99cccccc);
				holder.label.setGravity(Gravity.CENTER);
				convertView = holder.label;
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			holder.label.setText((String)getItem(position));

			// Both branches set the background because a recycled row may still carry the
			// highlight from another position.
			if (selectedIndex == position)
			{
				holder.label.setBackgroundColor(0x99555555);
			}
			else
			{
				holder.label.setBackgroundColor(0x99cccccc);
			}

			return convertView;
		}
	}
}
