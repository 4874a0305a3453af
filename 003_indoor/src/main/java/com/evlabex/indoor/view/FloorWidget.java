package com.evlabex.indoor.view;

import android.content.Context;
import android.graphics.Bitmap;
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

public class FloorWidget extends LinearLayout {

    private Context context;

    private ImageView downButton;
    private ImageView upButton;
    private Bitmap downNormalImage;
    private Bitmap downPressedImage;
    private Bitmap downDisabledImage;
    private Bitmap upNormalImage;
    private Bitmap upPressedImage;
    private Bitmap upDisabledImage;
    private LinearLayout downContainer;
    private LinearLayout upContainer;
    private ListView floorList;
    private FloorAdapter adapter;

    // Map whose floors are shown
    private NativeMapView map;

    private List<Long> floorIds;
    private int currentIndex;

    private float density;
    private boolean enabled;
    private boolean canGoDown;
    private boolean canGoUp;

    public FloorWidget(Context context) {
        super(context);
        enabled = false;
        this.context = context;
        density = getContext().getResources().getDisplayMetrics().density;
        floorIds = new ArrayList<Long>();
        currentIndex = 0;
        canGoDown = true;
        canGoUp = true;

        downButton = new ImageView(this.context);
        upButton = new ImageView(this.context);

        downContainer = new LinearLayout(this.context);
        upContainer = new LinearLayout(this.context);

        adapter = new FloorAdapter();
        adapter.setScale(density);

        floorList = new ListView(this.context);
        floorList.setCacheColorHint(0);
        floorList.setFadingEdgeLength(0);
        floorList.setAdapter(adapter);

        this.downContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!enabled || !canGoDown) {
                    return false;
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    downButton.setImageBitmap(downPressedImage);
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    downButton.setImageBitmap(downNormalImage);
                    goToFloorByIndex(currentIndex - 1);
                    return true;
                }

                return false;
            }
        });

        this.upContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!enabled || !canGoUp) {
                    return false;
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    upButton.setImageBitmap(upPressedImage);
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    upButton.setImageBitmap(upNormalImage);
                    goToFloorByIndex(currentIndex + 1);
                    return true;
                }

                return false;
            }
        });

        this.floorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!enabled) {
                    return;
                }
                if (i != adapter.getSelectedIndex()) {
                    goToFloorByIndex(i);
                }
            }
        });
    }

    public void setButtonImages(Bitmap[] downButtonImages, Bitmap[] upButtonImages) {
        if (downButtonImages == null || downButtonImages.length != 3
                || upButtonImages == null || upButtonImages.length != 3) {
            return;
        }

        downNormalImage = downButtonImages[0];
        downPressedImage = downButtonImages[1];
        downDisabledImage = downButtonImages[2];
        upNormalImage = upButtonImages[0];
        upPressedImage = upButtonImages[1];
        upDisabledImage = upButtonImages[2];

        downButton.setImageBitmap(downNormalImage);
        upButton.setImageBitmap(upNormalImage);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER;
        downButton.setLayoutParams(buttonParams);
        upButton.setLayoutParams(buttonParams);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams((int) (40 * density), (int) (30 * density));
        downContainer.setLayoutParams(containerParams);
        upContainer.setLayoutParams(containerParams);
        downContainer.setGravity(Gravity.CENTER);
        upContainer.setGravity(Gravity.CENTER);

        downContainer.setBackgroundColor(0x99CCCCCC);
        upContainer.setBackgroundColor(0x99CCCCCC);
        downContainer.addView(downButton);
        upContainer.addView(upButton);

        setOrientation(LinearLayout.VERTICAL);
        addView(downContainer);
        addView(floorList);
        addView(upContainer);
    }

    public void setInteractive(boolean interactive) {
        enabled = interactive;
    }

    public void setMap(NativeMapView map) {
        this.map = map;
    }

    public void loadFloors() {
        String[] floorNames = map.getFloorInfo();
        int[] floorIDs = map.getFloorIDs();
        if (floorNames == null || floorIDs == null) {
            IndoorLog.warn("FloorWidget", "floors null");
            return;
        }

        layoutFloorList(floorNames.length < 5 ? floorNames.length : 5);

        adapter.setFloorNames(floorNames);
        this.floorIds.clear();
        for (int id : floorIDs) {
            IndoorLog.verbose("FloorWidget", "initFloors, adding: " + id);
            this.floorIds.add(Long.valueOf(id));
        }
    }

    public void onFloorChanged(long newFloorId) {
        currentIndex = floorIds.indexOf(newFloorId);
        IndoorLog.verbose("FloorWidget", "onFloorSwitch, floor[%d]=%d", currentIndex, newFloorId);

        adapter.setSelectedIndex(currentIndex);
        floorList.post(new Runnable() {
            @Override
            public void run() {
                canGoDown = currentIndex > 0;
                canGoUp = currentIndex < adapter.getCount() - 1;
                floorList.setSelection(currentIndex);
                downButton.setImageBitmap(canGoDown ? downNormalImage : downDisabledImage);
                upButton.setImageBitmap(canGoUp ? upNormalImage : upDisabledImage);
            }
        });
    }

    public void release() {
        if (downNormalImage != null) {
            downNormalImage.recycle();
            downNormalImage = null;
        }

        if (downPressedImage != null) {
            downPressedImage.recycle();
            downPressedImage = null;
        }

        if (downDisabledImage != null) {
            downDisabledImage.recycle();
            downDisabledImage = null;
        }

        if (upNormalImage != null) {
            upNormalImage.recycle();
            upNormalImage = null;
        }

        if (upPressedImage != null) {
            upPressedImage.recycle();
            upPressedImage = null;
        }

        if (upDisabledImage != null) {
            upDisabledImage.recycle();
            upDisabledImage = null;
        }

        downButton = null;
        upButton = null;
        downContainer = null;
        upContainer = null;
        floorList = null;
    }

    private void layoutFloorList(int floorCount) {
        IndoorLog.verbose("FloorWidget", "layoutFloorList, size: " + floorCount);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (40 * density),
                (int) ((40 * floorCount + 20 * 2 + 20) * density));
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        LinearLayout.LayoutParams floorListParams = new LinearLayout.LayoutParams(
                (int) (40 * density),
                (int) (40 * floorCount * density)
        );

        floorListParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        floorList.setLayoutParams(floorListParams);
        setLayoutParams(params);
    }


    private void goToFloorByIndex(int floorIndex) {
        IndoorLog.verbose("FloorWidget", "goToFloorByIndex: " + floorIndex);

        if (floorIndex >= 0 && floorIndex < adapter.getCount()) {
            map.gotoFloorByID(floorIds.get(floorIndex).intValue());
        }
    }

    class FloorAdapter extends BaseAdapter {
        private List<String> floorNames = new ArrayList<String>();
        private float scale = 1.0f;
        private int selectedIndex = 0;

        private FloorAdapter() {
        }

        class ViewHolder {
            private TextView label;

            private ViewHolder() {
            }
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        public void setFloorNames(String[] names) {
            floorNames.clear();
            if (names != null) {
                floorNames.addAll(Arrays.asList(names));
            }
            notifyDataSetChanged();
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        @Override
        public int getCount() {
            return floorNames.size();
        }

        @Override
        public Object getItem(int i) {
            return floorNames.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (floorNames.isEmpty()) {
                return null;
            }

            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                viewHolder.label = new TextView(parent.getContext());
                viewHolder.label.setLayoutParams(new AbsListView.LayoutParams((int) (40 * scale), (int) (40 * scale)));
                viewHolder.label.setTextSize(15);
                viewHolder.label.setTextColor(0xFF000000);
                viewHolder.label.setBackgroundColor(0x99CCCCCC);
                viewHolder.label.setGravity(Gravity.CENTER);
                convertView = viewHolder.label;

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.label.setText((String) this.getItem(position));

            if (selectedIndex == position) {
                viewHolder.label.setBackgroundColor(0x99555555);
            } else {
                viewHolder.label.setBackgroundColor(0x99CCCCCC);
            }

            return convertView;
        }
    }
}
