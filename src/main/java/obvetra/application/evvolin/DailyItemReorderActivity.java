/*
 * Lets the user reorder and show or hide a set of daily item buttons by dragging rows, in one of
 * two modes chosen by an intent extra: activity icon order or stat tab order. onCreate reads the
 * mode and sets up a toolbar stretched under the status bar. onResume loads the stored order for
 * that mode into a drag-sort list backed by DragListAdapter. Drops move items inside the adapter
 * and icon taps flip their shown flag, while Save turns the adapter's current order into models,
 * stores them for the mode and finishes with RESULT_OK.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.model.DailyItemButtons;

public class DailyItemReorderActivity extends StandaloneBaseActivity {
    private static final String TAG = "obvetra.application.evvolin.DailyItemReorderActivity";
    private DragSortController mController;
    /**
     * Time in milliseconds of the last back press that showed the hint toast; starting at 0 means
     * the first press always shows the hint.
     */
    private long backKeyPressedTime = 0;

    /**
     * Pixels added to the toolbar's height and top padding; 0 below Lollipop, where the layout is
     * not drawn under the status bar.
     */
    private int mStatusBarHeight;
    private static final String EXTRA_TYPE = "type";
    /**
     * Mode string from the intent; only isStatTabType reads it, so any value other than the stat
     * constant, null included, gives activity icon mode.
     */
    private String mType;

    private DragSortListView mListView;
    private DragListAdapter mAdapter;

    public static Intent getIntentForActivityIconOrder(Activity activity) {
        Intent intent = new Intent(activity, DailyItemReorderActivity.class);
        intent.putExtra(EXTRA_TYPE, INTENT_TYPE_ACTIVITY);
        return intent;
    }

    /**
     * Get an intent for calling StatTab reorder activity
     *
     * @param activity
     * @return tab order reordering intent
     */
    public static Intent getIntentForStatTabOrder(Activity activity) {
        Intent intent = new Intent(activity, DailyItemReorderActivity.class);
        intent.putExtra(EXTRA_TYPE, INTENT_TYPE_STAT);
        return intent;
    }

    private static final String INTENT_TYPE_ACTIVITY = "activity_icon_order";
    private static final String INTENT_TYPE_STAT = "stat_icon_order";

    /**
     * Calling equals on the constant lets a null mType give false instead of throwing.
     */
    private boolean isStatTabType() {
        return INTENT_TYPE_STAT.equals(mType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lets the layout extend under the status bar; setupToolbar later pushes the toolbar
        // content down by mStatusBarHeight to make room.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);

        // Get type from intent
        Intent startIntent = getIntent();
        // Must be read before setupToolbar, which picks the title from the mode.
        mType = startIntent.getStringExtra(EXTRA_TYPE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mStatusBarHeight = Util.getStatusBarHeight(getResources());
        } else {
            mStatusBarHeight = 0;
        }

        // Set before setupToolbar, whose findViewById needs the inflated layout.
        setContentView(R.layout.activity_daily_item_reorder);

        setupToolbar();

        Util.sendGAScreenName(getApplication(), getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        Util.reportAnalyticsActivityStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loaded on each resume, and setupListView builds a new adapter from it, so the list shows
        // the stored order whenever the screen comes to the front.
        ArrayList<DailyItemButtons.DailyItemButton> buttonList = null;
        if (isStatTabType()) {
            buttonList = DailyItemButtons.getOrderedButtonsForStatSetting(getApplicationContext());
        } else {
            buttonList = DailyItemButtons.getOrderedButtonsForSetting(getApplicationContext());
        }
        setupListView(buttonList);
    }

    @Override
    public void onStop() {
        Util.reportAnalyticsActivityStop(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Two-press exit: a press more than 2000 ms after the last recorded one only records the
        // time and shows a hint. For example, a press at t=10000 shows the hint; one at 11500 is
        // within 12000 and closes the screen, while one at 12500 shows the hint again.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();

            Util.showToast(this, getString(R.string.press_back_key_once_more_to_finish_editing));

            return;
        }

        // Second press inside the window: default back handling closes the screen without saving,
        // then the hint toast is cancelled so it does not stay visible.
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            super.onBackPressed();

            Util.cancelToast(this);
            return;
        }

        super.onBackPressed();
        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);

        // Adds the reset and save items on top of whatever the base class put in the menu.
        getMenuInflater().inflate(R.menu.daily_item_reorder_menu, menu);

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        boolean ret = true;

        switch(id) {
            case R.id.ID_RESET:
                showResetDialog();
                break;

            // Stores the on-screen order for the current mode, then reports RESULT_OK to the
            // caller and closes.
            case R.id.ID_SAVE: {
                if (isStatTabType()) {
                    // StatTab Order 저장하기
                    DailyItemButtons.saveStatOrder(getApplicationContext(), getCurrentOrders());
                } else {
                    // Activity Icon Order 저장하기
                    DailyItemButtons.saveOrder(getApplicationContext(), getCurrentOrders());
                }
                setResult(Activity.RESULT_OK);
                finish();
            } break;
            default:
                new StringBuilder("Unknown ID:").append(item.getItemId());
                // Unhandled items go to the base class, whose return value is passed on.
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Walks the adapter's items in display order and keeps only each button's id and shown flag,
     * so the returned list's order is the on-screen order.
     */
    private ArrayList<DailyItemButtons.DailyItemModel> getCurrentOrders() {
        List<DailyItemButtons.DailyItemButton> currentOrders = mAdapter.getItemList();

        ArrayList<DailyItemButtons.DailyItemModel> list = new ArrayList<DailyItemButtons.DailyItemModel>();
        for (DailyItemButtons.DailyItemButton buttonInfo : currentOrders) {
            list.add(new DailyItemButtons.DailyItemModel(buttonInfo.buttonId, buttonInfo.isShown));
        }
        return list;
    }

    /**
     * Chooses the default array for the mode and puts copies of it into the adapter; nothing is
     * stored until Save is pressed.
     */
    private void resetDefaultList() {
        DailyItemButtons.DailyItemButton[] defaultList = null;
        if (isStatTabType()) {
            defaultList = DailyItemButtons.getDefaultOrderedStatButtons();
        } else {
            defaultList = DailyItemButtons.getDefaultOrderedButtons();
        }

        // Copies, so the show/hide tap does not change the shared default buttons.
        ArrayList<DailyItemButtons.DailyItemButton> list = new ArrayList<DailyItemButtons.DailyItemButton>();
        for (DailyItemButtons.DailyItemButton button : defaultList) {
            list.add(new DailyItemButtons.DailyItemButton(button));
        }
        mAdapter.setItemList(list);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rows can only be moved, not removed: dragging starts on touch down on the gripper view, with
     * sorting on and removal off.
     */
    public DragSortController buildController(DragSortListView dslv) {
        SimpleFloatViewManager floatViewManager = new SimpleFloatViewManager(dslv);
        floatViewManager.setBackgroundColor(android.R.color.transparent);
        dslv.setFloatViewManager(floatViewManager);

        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.item_gripper);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        controller.setRemoveMode(DragSortController.CLICK_REMOVE);
        return controller;
    }

    private void setupListView(ArrayList<DailyItemButtons.DailyItemButton> buttonList) {
        // Runs on every onResume, so the controller, listeners and adapter are all rebuilt each
        // time.
        mListView = (DragSortListView) findViewById(R.id.listView);

        // Controller 설정
        mController = buildController(mListView);
        // The controller acts as both the float view manager and the touch listener, so it starts
        // drags from the gripper and also draws the floating row.
        mListView.setFloatViewManager(mController);
        mListView.setOnTouchListener(mController);
        mListView.setDragEnabled(true);

        // Listener 설정
        mListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Moves the item by removing it and inserting it at the target index. For example,
                // with [A,B,C,D], drop(0,2) gives [B,C,D] and then [B,C,A,D]; equal indexes need
                // no change.
                if (from != to) {
                    DailyItemButtons.DailyItemButton item = mAdapter.getItem(from);
                    mAdapter.remove(item);
                    mAdapter.insert(item, to);
                }
            }
        });

        // Update Array Adapter
        mAdapter = new DragListAdapter(this, R.layout.daily_item_list, buttonList);
        mListView.setAdapter(mAdapter);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must come before the getSupportActionBar calls below, which act on this toolbar.
        setSupportActionBar(toolbar);
        // title 설정
        if (isStatTabType()) {
            getSupportActionBar().setTitle(getString(R.string.stat_tab_setting));
        } else {
            getSupportActionBar().setTitle(getString(R.string.reorder_buttons));
        }

        // Back button 활성화
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Navigation 아이콘, 클릭 리스너 및 status bar 높이 반영
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        // The close icon finishes without saving or setting a result.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both calls add the status bar height, so the toolbar's background fills the area under
        // the status bar while its content sits below it. For example, a 63 px status bar turns a
        // 147 px toolbar into 210 px, with its content moved down 63 px.
        adjustStatusBarHeightToViewHeight(toolbar);
        adjustStatusBarHeightToViewPaddingTop(toolbar);
    }

    /**
     * Changes the existing layout params in place; because it runs from onCreate, before the first
     * layout pass, that pass uses the new height. The addition only makes sense for a fixed pixel
     * height.
     */
    void adjustStatusBarHeightToViewHeight(View v) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        params.height += mStatusBarHeight;
    }

    void adjustStatusBarHeightToViewPaddingTop(View v) {
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + mStatusBarHeight, v.getPaddingRight(), v.getPaddingBottom());
    }

    /**
     * ArrayAdapter that inflates each row once, binds it through a ViewHolder, dims hidden items
     * and flips an item's shown flag when its icon is tapped.
     */
    public class DragListAdapter extends ArrayAdapter<DailyItemButtons.DailyItemButton> {
        private int mLayoutId;
        private int mGrabHandleId;
        private boolean mDragOnLongPress;
        private LayoutInflater inflater;
        private int hiddenColor;
        private int shownColor;

        public DragListAdapter(Context context, int layoutId, List<DailyItemButtons.DailyItemButton> list) {
            super(context, layoutId, list);
            mLayoutId = layoutId;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Colors are resolved once here, not on every bind.
            shownColor = ContextCompat.getColor(context, R.color.textBlack);
            hiddenColor = ContextCompat.getColor(context, R.color.cloudyBlue);
        }

        /**
         * Stores the item as the icon's tag so the click listener can find it without a position.
         * Shown items get full alpha and a remove icon; hidden ones get the grey color, alpha 64
         * of 255 and an add icon.
         */
        public void setViewHolder(ViewHolder holder, int position) {
            DailyItemButtons.DailyItemButton item = this.getItem(position);
            holder.mText.setText(item.resTitle);
            holder.mImage.setImageResource(item.resIcon);
            holder.mImage.setTag(item);
            if (item.isShown) {
                holder.mText.setTextColor(shownColor);
                holder.mImage.setImageAlpha(255);
                holder.mImageIsShown.setImageResource(R.drawable.ic_remove);
            } else {
                holder.mText.setTextColor(hiddenColor);
                holder.mImage.setImageAlpha(64);
                holder.mImageIsShown.setImageResource(R.drawable.ic_add);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates and builds a holder only when no recycled view is given; recycled views
            // already carry their holder as a tag.
            if (convertView == null) {
                convertView = inflater.inflate(mLayoutId, parent, false);
                ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            setViewHolder(holder, position);
            return convertView;
        }

        public class ViewHolder {
            public TextView mText;
            public ImageView mImage;
            public ImageView mImageIsShown;

            public ViewHolder(View v) {
                mText = (TextView) v.findViewById(R.id.item_title);
                mImage = (ImageView) v.findViewById(R.id.item_img);
                mImageIsShown = (ImageView) v.findViewById(R.id.item_isShown);
                // Attached once per row view; the icon's tag is refreshed on each bind, so a
                // recycled row always toggles the item it currently shows.
                mImage.setOnClickListener(mIconClickListener);
            }
        }

        View.OnClickListener mIconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DailyItemButtons.DailyItemButton item = (DailyItemButtons.DailyItemButton) v.getTag();
                if (item != null) {
                    // Flips the flag on the adapter's own item object, so getCurrentOrders sees
                    // the change; the redraw then updates the row's colors and icons.
                    item.isShown = !item.isShown;
                    notifyDataSetChanged();
                }
            }
        };

        /**
         * Returns a new list of the adapter's items in display order; reordering it does not
         * reorder the adapter, but its elements are the same objects.
         */
        public List<DailyItemButtons.DailyItemButton> getItemList() {
            List<DailyItemButtons.DailyItemButton> list = new ArrayList<DailyItemButtons.DailyItemButton>();
            for (int i = 0; i < getCount(); ++i) {
                list.add(getItem(i));
            }
            return list;
        }

        /**
         * Replaces the whole content with the given list and redraws.
         */
        public void setItemList(List<DailyItemButtons.DailyItemButton> list) {
            this.clear();
            this.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * Resets only when OK is tapped; Cancel just closes the dialog.
     */
    public void showResetDialog() {
        final Dialog dialog = new Dialog(this, R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);
        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView dialogMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
        dialogTitle.setText(getString(R.string.reset_order_title));
        dialogMsg.setText(getString(R.string.reset_order_message));
        dialog.findViewById(R.id.btCancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btOk = (Button)dialog.findViewById(R.id.btOk_button);
        btOk.setText(R.string.reset);
        dialog.findViewById(R.id.btOk_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog first, then loads the defaults into the list.
                dialog.dismiss();
                resetDefaultList();
            }
        });
        dialog.show();
    }
}
