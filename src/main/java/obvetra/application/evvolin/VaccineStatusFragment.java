/*
 * Shows the current baby's vaccine schedule as a vertical list of vaccine groups, each listing its
 * vaccines with one status icon per shot. Items come from the shared VaccineListProvider and are
 * grouped by group id in the adapter, then ordered by each group's firstOrder via sortGroupKey.
 * Tapping an icon opens a view dialog; its edit action opens a change dialog only when mIsBirth is
 * set, writes the new status back through the provider, and shows an alarm notice when the status
 * becomes "alarm". The views from onCreateView and the provider from onResume must both exist
 * before setAdaptor or updateList runs.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;
import obvetra.application.evvolin.data.vaccine.VaccineListProvider;
import obvetra.application.evvolin.dialog.vaccine.VaccineStatusChangeDialog;
import obvetra.application.evvolin.dialog.vaccine.VaccineStatusViewDialog;

public class VaccineStatusFragment extends VaccineFragment {
    private static final String TAG = "VaccineList";
    public static final String PREF = "evvolin_vaccine_pref";

    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private VaccineStatusAdapter mAdapter;

    /**
     * Initializes the SettingsUtil instance with the application context rather than the activity,
     * so it does not keep the activity alive.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsUtil.initializeInstance(getActivity().getApplicationContext());
    }

    /**
     * Rebuilds the whole adapter instead of calling updateList, because the adapter holds the
     * birth time it was created with and a new baby needs the birth info just reset.
     */
    @Override
    public void onBabyChanged(String baby_oid) {
        mCurrentBabyId = baby_oid;
        // reset birth info
        initBirthdayInfo();
        // Notice vaccine error data
        showNoticeBabyInfoWarning();

        setAdaptor();
    }

    /**
     * Keeps the existing adapter and its birth time and only swaps its items, so it needs
     * setAdaptor to have run at least once.
     */
    @Override
    public void requstRefresh() {
        updateList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = (ViewGroup) inflater.inflate(R.layout.vaccine_list_fragment, container, false);

        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.vaccineRecycler);

        // Auto-measure with nested scrolling off lets the RecyclerView measure itself to hold all
        // its rows, so the list does not scroll separately from its parent.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        linearLayoutManager.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(false);

        mEmptyView = mRootView.findViewById(R.id.EmptyData);

        return mRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The provider is fetched lazily here, so setAdaptor and updateList depend on onResume
        // having run first.
        if (null == mListProvider)
            mListProvider = VaccineListProvider.getInstance(getContext());

        setAdaptor();
    }

    public void onViewPagerResume() {
        super.onViewPagerResume();
    }

    /**
     * The empty view shows when the provider returns null or an empty array. The adapter is still
     * created in that case and then just has zero rows.
     */
    private void setAdaptor() {
        VaccineListItem[] objList = mListProvider.getVaccineList();
        if (null != objList && objList.length > 0) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }

        mAdapter = new VaccineStatusAdapter(getContext(), mBirthCalendar.getTimeInMillis(), objList);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void updateList() {
        VaccineListItem[] objList = mListProvider.getVaccineList();
        if (null != objList && objList.length > 0) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }

        mAdapter.setList(objList);
    }


    /**
     * Turns the flat item array into ordered OrderVaccineGroup rows and draws each group's
     * vaccines and shot icons when a row is bound. mBirthMillis is fixed for the adapter's
     * lifetime and is passed to every dialog and the flu_laiv check.
     */
    public class VaccineStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
        private Context mCtx;
        private long mBirthMillis;

        private ArrayList<OrderVaccineGroup> mList;

        private LayoutInflater mInflater;
        private VaccineStatusViewDialog.OnViewClickListener mContextDialogClickListener;

        public VaccineStatusAdapter(Context context, long birthMillis, VaccineListItem[] objs) {
            super();
            mCtx = context;
            mBirthMillis = birthMillis;
            mInflater = (LayoutInflater) mCtx.getSystemService(mCtx.LAYOUT_INFLATER_SERVICE);

            // set Dialog button listener
            mContextDialogClickListener = new VaccineStatusViewDialog.OnViewClickListener() {
                @Override
                public void onEdit(VaccineStatusViewDialog dialog, final VaccineListItem vItem) {
                    if ( mIsBirth ) {
                        dialog.closeDialog();

                        VaccineStatusChangeDialog changeDlg = new VaccineStatusChangeDialog(getActivity());
                        changeDlg.getDialog(vItem, mBirthMillis, new VaccineStatusChangeDialog.OnFinishListener() {
                            @Override
                            public void onFinished(Dialog dialog, VaccineListItem vItem) {
                                // update status
                                dialog.dismiss();

                                // The updated status is saved through the provider before the
                                // alarm notice, so the notice reflects a change that has already
                                // been stored.
                                mListProvider.updateVaccineStatus(vItem.getBaby_oid(), vItem);

                                // Status set to alarm: show the alarm-set notice
                                if ( "alarm".equals(vItem.getStatus()) ) {
                                    showDialogOfSetAlarm(vItem);
                                }
                            }
                        }).show();

                    } else {
                        Util.showToast(VaccineStatusFragment.this.getActivity(), mCtx.getString(R.string.fail_not_yet_born_update_vaccine), Toast.LENGTH_SHORT);
                    }
                }
            };

            setList(objs);
        }

        /**
         * Reuses one list across calls, so any rows seen earlier are replaced. A null array leaves
         * zero rows. Items with the same group id merge into one group in array order, and the
         * group keeps the order value of the first item seen, not the smallest. Example: A(g1,
         * order 5), B(g2, order 2), C(g1, order 1) gives g1 with firstOrder 5 and items A, C, and
         * g2 with firstOrder 2, so the rows come out g2 then g1.
         */
        public void setList( VaccineListItem[] objs ) {
            if ( null == mList )
                mList = new ArrayList<OrderVaccineGroup>();
            else
                mList.clear();

            if ( null != objs ) {
                HashMap<String, OrderVaccineGroup> tmp = new HashMap<String, OrderVaccineGroup>();

                for ( VaccineListItem vItem : objs ) {
                    OrderVaccineGroup group = tmp.get(vItem.getGroup_id());
                    if ( null != group ) {
                        group.addItem(vItem);
                    } else {
                        group = new OrderVaccineGroup(vItem);
                        tmp.put(group.groupId, group);
                    }
                }

                List<String> sortedGroupsKey = VaccineStatusFragment.this.sortGroupKey(tmp);
                for ( String groupId : sortedGroupsKey ) {
                    OrderVaccineGroup group = tmp.get(groupId);
                    mList.add(group);
                }
            }

            // Every row is reported as changed, because regrouping can move or remove any row.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewId) {
            View view = mInflater.inflate(R.layout.list_item_vaccine_group_status, parent, false);

            return new ViewHolder(view);
        }

        /**
         * Rows whose stored group is null are left unbound rather than cleared.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, final int position) {
            if (null != getItem(position)) {
                ((ViewHolder) h).setValue(getItem(position));
            }
        }

        @Override
        public int getItemCount() {
            return null == mList ? 0 : mList.size();
        }

        public OrderVaccineGroup getItem(int position) {
            return mList.get(position);
        }

        /**
         * The id is the row position, so ids are not stable when groups move between setList
         * calls.
         */
        public long getItemId(int position) {
            return position;
        }


        // RecyclerView Holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvGroupName;
            LinearLayout lyVaccine;

            public ViewHolder(View itemView) {
                super(itemView);

                tvGroupName = (TextView) itemView.findViewById(R.id.tvGroupName);
                lyVaccine = (LinearLayout) itemView.findViewById(R.id.ly_vaccine);
            }

            /**
             * Clears old views first, because recycled holders keep the vaccine rows of the group
             * they showed before.
             */
            public void setValue(OrderVaccineGroup group) {
                tvGroupName.setText(group.groupName);

                lyVaccine.removeAllViews();

                if ( null != group ) {
                    for ( VaccineListItem item : group.mItems ) {
                        // Skip flu_laiv past this year's period start
                        if ( "flu_laiv".equals(item.getVaccine_id()) ) {
                            if ( VaccineListItemHelper.isOverThisYearPeriodStart(mCtx, mBirthMillis, item) )
                                continue;
                        }

                        // 찾기
                        View vcShotLayout = lyVaccine.findViewWithTag(item.getVaccine_id());
                        if ( null == vcShotLayout ) {
                            vcShotLayout = mInflater.inflate(R.layout.list_item_vaccine_shot_status, null, false);
                            vcShotLayout.setTag(item.getVaccine_id());

                            TextView tvVcTitle = (TextView) ((ViewGroup) vcShotLayout).findViewById(R.id.tvVcTitle);
                            tvVcTitle.setText(item.getVaccine_name());
                            tvVcTitle.setTextColor(getVaccineTitleTextColor(item.getType()));

                            lyVaccine.addView(vcShotLayout);
                        }

                        addShotImageButton(((ViewGroup) vcShotLayout).findViewById(R.id.lyShot), item);
                    }
                }
            }

            /**
             * Adds nothing when the shot container is missing. The button takes its base look from
             * the VaccineShotStatusImageButton theme, and its image comes from the item's status.
             */
            public void addShotImageButton(View shotLayout, final VaccineListItem vItem) {
                if ( null != shotLayout ) {
                    ImageButton ib = new ImageButton(new ContextThemeWrapper(mCtx, R.style.VaccineShotStatusImageButton), null, 0);
                    ib.setTag(vItem);
                    ib.setImageResource(VaccineListItemHelper.getStatusResId(mCtx, vItem.getStatus()));
                    ib.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Show dialog
                            VaccineStatusViewDialog vsvd = new VaccineStatusViewDialog(VaccineStatusFragment.this.getActivity());
                            // Every icon's view dialog uses the adapter's single edit listener,
                            // with the item captured at bind time.
                            vsvd.getDialog(vItem, mBirthMillis, mContextDialogClickListener).show();
                        }
                    });

                    // Icons are square at the dimension's pixel size, with 3dp margins on the left
                    // and right, so neighbouring icons sit 6dp apart.
                    int itemWidth = VaccineStatusFragment.this.getResources().getDimensionPixelSize(R.dimen.vaccine_status_shot_icon_width);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, itemWidth);
                    lp.setMargins((int) Util.dpToPx(mCtx, 3), 0, (int) Util.dpToPx(mCtx, 3), 0);
                    ib.setLayoutParams(lp);

                    ((ViewGroup) shotLayout).addView(ib);
                }
            }

            /**
             * Necessary vaccine types get black titles; all others get grey.
             */
            public int getVaccineTitleTextColor(String type) {
                if ( VaccineListItem.isNecessary(type) )
                    return VaccineStatusFragment.this.getResources().getColor(R.color.textBlack);
                else
                    return VaccineStatusFragment.this.getResources().getColor(R.color.textGrey);
            }
        }
    }



    /**
     * One group row. firstOrder comes only from the constructing item and never changes when more
     * items are added.
     */
    public class OrderVaccineGroup {
        String groupId;
        String groupName;
        int firstOrder;
        ArrayList<VaccineListItem> mItems;

        public OrderVaccineGroup(VaccineListItem item) {
            groupId = item.getGroup_id();
            groupName = item.getGroup_name();
            firstOrder = item.getOrder();
            mItems = new ArrayList<VaccineListItem>();
            mItems.add(item);
        }

        public void addItem( VaccineListItem item ) {
            if ( null == mItems )
                mItems = new ArrayList<VaccineListItem>();

            mItems.add(item);
        }
    }

    /**
     * Sorts the group ids ascending by firstOrder. Groups with equal firstOrder keep the HashMap's
     * key order, because Collections.sort is stable, so their relative order is not defined by the
     * data.
     */
    private List<String> sortGroupKey(final HashMap<String, OrderVaccineGroup> map) {
        List<String> keys = new ArrayList<String>();
        keys.addAll(map.keySet());

        Collections.sort(keys, new Comparator() {
            public int compare(Object _o1, Object _o2) {
                // ascending by firstOrder
                OrderVaccineGroup o1 = map.get(_o1);
                OrderVaccineGroup o2 = map.get(_o2);

                // Integer comparison avoids the overflow that plain subtraction could hit with
                // extreme order values.
                return Integer.valueOf(o1.firstOrder).compareTo(o2.firstOrder);
            }
        });

        return keys;
    }


    /**
     * Builds a one-button notice with a transparent background. The message combines the vaccine
     * name, with its shot index and total, and the alarm time, formatted in 12- or 24-hour form to
     * match the device setting.
     */
    private void showDialogOfSetAlarm(VaccineListItem vItem) {
        final Dialog dlg = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
        dlg.setContentView(R.layout.dialog_onebutton_buttonstyle);

        TextView tvTitle = (TextView) dlg.findViewById(R.id.dialog_title);
        TextView tvDesc = (TextView) dlg.findViewById(R.id.dialog_msg);
        Button btnOk = (Button) dlg.findViewById(R.id.btOk_button);

        // Message is formatted with the vaccine name and the alarm date & time
        String dateAndTime = EvvoLinUtils.getVaccineDateAndTimeString(vItem.getAlarm_millis(), Util.is24Format(getContext()));
        String vaccineName =  VaccineListItemHelper.getVaccineNameString(getContext(), vItem.getVaccine_name(), vItem.getIndex(), vItem.getTotal_index());

        tvTitle.setText(getString(R.string.vaccine_alarm_set_title));
        tvDesc.setText(getString(R.string.vaccine_add_alarm, vaccineName, dateAndTime));

        // Set Dialog buttons
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only button just closes the notice; nothing else changes.
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * Always allows back navigation from this fragment.
     */
    @Override
    public boolean allowBack() {
        return true;
    }
}
