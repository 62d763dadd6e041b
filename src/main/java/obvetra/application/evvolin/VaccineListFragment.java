/*
 * Shows a baby's vaccination schedule as a vertical list of cards and lets the user change each
 * vaccine's status. On each resume or baby change, the fragment pulls the current array from the
 * shared VaccineListProvider and builds a new VaccineListAdapter around it and the birth time. It
 * then scrolls either to the item named in the fragment arguments or to the first dose that has
 * not started yet. Tapping a card opens VaccineStatusChangeDialog, writes the result back through
 * the provider, and confirms alarms in a separate dialog. onCreateView must run before onResume,
 * since the adapter and scroll steps use the views it looks up.
 */
package obvetra.application.evvolin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import obvetra.application.evvolin.data.vaccine.VaccineListItem;
import obvetra.application.evvolin.data.vaccine.VaccineListItemHelper;
import obvetra.application.evvolin.data.vaccine.VaccineListProvider;
import obvetra.application.evvolin.dialog.vaccine.VaccineStatusChangeDialog;

public class VaccineListFragment extends VaccineFragment {

    /**
     * Replaced by setAdaptor on every resume or baby change; updateList keeps this instance and
     * only swaps its array.
     */
    private VaccineListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Shown only when the provider returns a null or empty array, hidden otherwise.
     */
    private View mEmptyView;

    private static final String TAG = "VaccineList";
    public static final String PREF = "evvolin_vaccine_pref";

    private boolean isDoingDownSync;
    private boolean blockSyncByError;
    private int mRowIdToNeedUpdatingAnimation;
    private boolean needToUpdateListOnResume = false;

    private long mCurrentCount = 0;
    private int mLastFirstVisibleItem = 0;
    private boolean hasNewDataInServer = false;

    private String mVaccineIdFromIntent = null;
    private int mVaccineIndexFromIntent = 0;

    /**
     * Holds -1 when no position is saved; onViewPagerPause sets it and onViewPagerResume uses it
     * once and resets it.
     */
    private int mIndexFromViewPagerPause = -1;


    @Override
    public boolean allowBack() {
        return true;
    }

    private boolean mIsResuming = false;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        SettingsUtil.initializeInstance(getActivity().getApplicationContext());

    }

    @Override
    public void onBabyChanged( String newBabyOid )
    {
        // The new adapter takes its birth time from mBirthCalendar, and the scroll target is
        // computed from that adapter, so setAdaptor has to run before setInitPositionScroll.
        mCurrentBabyId = newBabyOid;
        initBirthdayInfo();
        showNoticeBabyInfoWarning();
        setAdaptor();
        setInitPositionScroll();
    }

    @Override
    public View onCreateView( LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState )
    {
        super.onCreateView(inflater, container, savedInstanceState );
        mRootView = (ViewGroup) inflater.inflate( R.layout.vaccine_list_fragment, container, false);

        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.vaccineRecycler);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // Auto-measure lets the list size itself to its items; size is not fixed because the item
        // count changes whenever the adapter or its array is replaced.
        lm.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(lm);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(false);

        mEmptyView = mRootView.findViewById(R.id.EmptyData);
        mLastFirstVisibleItem = 0;

        return(mRootView);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // These are read once; the keys are removed from the arguments after reading, and
        // setInitPositionScroll clears the fields after use.
        if( getArguments() != null ) {
            mVaccineIdFromIntent = getArguments().getString("extra_vaccine_id", null);
            mVaccineIndexFromIntent = getArguments().getInt("extra_vaccine_index", 0);
            getArguments().remove("extra_vaccine_id");
            getArguments().remove("extra_vaccine_index");
        }

        // The provider is fetched lazily and kept across resumes.
        if( mListProvider == null ) {
            mListProvider = VaccineListProvider.getInstance(getContext());
        }
        isDoingDownSync = false;
        // Rebuilding here means changes made while the fragment was paused appear on return, and
        // the scroll position is recomputed each time.
        setAdaptor();
        setInitPositionScroll();
    }

    private void setInitPositionScroll()
    {
        int position = 0;
        // A requested vaccine wins only once: the fields are cleared so later resumes and baby
        // changes scroll to the next upcoming dose instead.
        if( !TextUtils.isEmpty( mVaccineIdFromIntent ) ) {
            position = mAdapter.findPosition(mVaccineIdFromIntent, mVaccineIndexFromIntent);
            mVaccineIdFromIntent = null;
            mVaccineIndexFromIntent = 0;
        } else {
            position = mAdapter.findIndexFromNow();

        }
        mRecyclerView.scrollToPosition( position );
    }

    private void setAdaptor()
    {
        VaccineListItem[] list = mListProvider.getVaccineList();
        if( list != null && list.length > 0 ) {
            mEmptyView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }

        // A fresh adapter is created rather than calling setList because the birth time is fixed
        // in the constructor; this reads mBirthCalendar, so it must be set before this runs.
        mAdapter = new VaccineListAdapter(getContext(), mBirthCalendar.getTimeInMillis(), list);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void setPositionByRowIdAfterUpdated( final int rowId )
    {
        Log.w(TAG, "setPositionByRowIdAfterUpdated: rowId=" + rowId);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Unlike setAdaptor, this keeps the adapter, its birth time and the current scroll, only
     * reloading items.
     */
    @Override
    public void requstRefresh() {
        updateList();
    }

    @Override
    public void onViewPagerPause() {
        super.onViewPagerPause();

        // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no
        // item is fully visible, which matches the "nothing saved" value, so resume then leaves
        // the scroll alone.
        mIndexFromViewPagerPause = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Override
    public void onViewPagerResume() {
        super.onViewPagerResume();

        if( mIndexFromViewPagerPause >= 0 ) {
            mRecyclerView.scrollToPosition(mIndexFromViewPagerPause);
        }
        mIndexFromViewPagerPause = -1;
    }

    private void updateList()
    {
        VaccineListItem[] list = mListProvider.getVaccineList();
        // setList replaces the array and calls notifyDataSetChanged, so every visible card is
        // rebound.
        mAdapter.setList( list );
    }

    public class VaccineListAdapter extends RecyclerView.Adapter<VaccineListAdapter.ViewHolder>
    {
        private VaccineListItem[] mList;
        private Context mCtx;
        private LayoutInflater mInflater;
        private boolean mIs24Format = false;
        /**
         * Birth time in milliseconds; every start time, header month and recommended period is
         * computed from it.
         */
        private long mBirthMillis;

        public VaccineListAdapter( Context ctx, long birthdayMillis, VaccineListItem[] list )
        {
            mCtx = ctx;
            mInflater = (LayoutInflater)mCtx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Read once per adapter, so a change of the device clock format shows after the next
            // rebuild.
            mIs24Format = Util.is24Format( mCtx );
            mBirthMillis = birthdayMillis;
            mList = list;
        }

        /**
         * A null list is accepted; getItemCount then reports 0.
         */
        public void setList( VaccineListItem[] list ) {
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if( mList == null )
                return 0;
            else
                return mList.length;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = mInflater.inflate( R.layout.list_item_vaccine, viewGroup, false );
            return new ViewHolder(view);

        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            viewHolder.setValue(i);
        }

        public VaccineListItem getItem( int position ) {
            // No bounds or null check on the array; callers pass positions below getItemCount.
            return mList[position];
        }

        /**
         * Returns the index of the first item whose start time (birth plus period start) lies
         * after now. Example: born 3 months ago, with items starting at 2 and 4 months, this
         * returns the 4-month item. A null, empty or single-item list gives 0. If every item has
         * already started, the last item's index is returned.
         */
        public int findIndexFromNow()
        {
            int position = 0;

            if( mList == null || mList.length <= 1 )
                return position;

            long now = System.currentTimeMillis();
            for( position=0; position<mList.length; position++ ) {
                VaccineListItem item = getItem( position );
                long millis = VaccineListItemHelper.getMillis(mBirthMillis, item.getPeriod_start(), item.getPeriod_start_unit());
                if( millis > now ) {
                    return position;
                }
            }

            return mList.length - 1;
        }

        /**
         * Matches on both vaccine id and dose index, since one vaccine has a card per dose. Lists
         * with zero or one item return 0 without comparing. If nothing matches, the loop finishes
         * and the list length is returned. vaccineId must be non-null; setInitPositionScroll only
         * calls this after an isEmpty check.
         */
        public int findPosition( String vaccineId, int index )
        {
            int position = 0;

            if( mList == null || mList.length <= 1 )
                return position;

            for( position=0; position<mList.length; position++ ) {
                VaccineListItem item = getItem( position );
                if( vaccineId.equals(item.getVaccine_id()) && index == item.getIndex() ) {
                    return position;
                }
            }

            return position;
        }


        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids do not follow an item when setList changes the
            // array.
            return position;
        }

        /**
         * Caches the card's views once per inflated row so binding does not repeat the lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView tvHeader;
        ImageView iv;
        TextView tvType;
        TextView tvVaccineName;
        TextView tvGroupName;
        TextView tvStatus;
        TextView tvRecommend;
        TextView tvShotTitle;
        TextView tvShotTime;
        TextView tvMoreInfo;
        TextView tvMemoTitle;
        TextView tvMemo;
        ImageView ivDirty;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
            tvHeader = (TextView) view.findViewById(R.id.tvHeader);
            iv = (ImageView) view.findViewById(R.id.ivVc);
            tvType = (TextView) view.findViewById(R.id.tvType);
            tvVaccineName = (TextView) view.findViewById(R.id.tvVaccineName);
            tvGroupName = (TextView) view.findViewById(R.id.tvGroupName);
            tvStatus = (TextView) view.findViewById(R.id.tvStatus);
            tvRecommend = (TextView) view.findViewById(R.id.tvRecommend);
            tvShotTitle = (TextView) view.findViewById(R.id.tvShotTitle);
            tvShotTime = (TextView) view.findViewById(R.id.tvShot);
            tvMoreInfo = (TextView) view.findViewById(R.id.tvMoreInfo);
            tvMemoTitle = (TextView) view.findViewById(R.id.tvMemoTitle);
            tvMemo = (TextView) view.findViewById(R.id.tvMemo);
            ivDirty = (ImageView) view.findViewById(R.id.ivDirty);
        }

        /**
         * Every view is set on each bind, including visibility in both branches, because recycled
         * holders still carry the previous card's state.
         */
        public void setValue(int position) {
            final VaccineListItem item = getItem(position);

            if(item == null)
                return;

            // A header is shown when the period start differs from the previous item
            boolean isShowHeader = true;
            if( position > 0 ) {
                VaccineListItem preItem = getItem( position-1);
                // The start times are compared, so number and unit both count. The header logic
                // depends on the list being ordered by ascending period start.
                if( VaccineListItemHelper.getMillis(mBirthMillis, preItem.getPeriod_start(), preItem.getPeriod_start_unit())
                        >= VaccineListItemHelper.getMillis(mBirthMillis, item.getPeriod_start(), item.getPeriod_start_unit()) )
                    isShowHeader = false;
            }
            if( isShowHeader ) {
                tvHeader.setVisibility( View.VISIBLE );
                tvHeader.setText( getHeaderTitleString( item.getPeriod_start(),
                        item.getPeriod_start_unit() ) );
            } else {
                tvHeader.setVisibility( View.GONE );
            }

            iv.setImageResource( VaccineListItemHelper.getStatusResId( mCtx, item.getStatus() ) );

            tvType.setText(VaccineListItemHelper.getTypeString(mCtx, item.getType()));
            tvStatus.setText(VaccineListItemHelper.getStatusString(
                    mCtx, item.getStatus(), item.getAlarm_millis()));
            tvStatus.setTextColor( VaccineListItemHelper.getStatusColor(mCtx, item.getStatus()) );
            tvGroupName.setText( item.getGroup_name() );
            tvVaccineName.setText(VaccineListItemHelper.getVaccineNameString(
                    mCtx, item.getVaccine_name(), item.getIndex(), item.getTotal_index()));
            if( !TextUtils.isEmpty( item.getInfo() ) ) {
                tvMoreInfo.setVisibility( View.VISIBLE );
                // Info text stores line breaks as a literal backslash followed by n; they are
                // turned into real newlines before display.
                tvMoreInfo.setText(item.getInfo().replace("\\n", "\n"));
            } else {
                tvMoreInfo.setVisibility( View.GONE );
            }
            tvRecommend.setText(
                    VaccineListItemHelper.getRecommendDurationString(mCtx, mBirthMillis, item));
            tvShotTitle.setText( getShotTitleString( item.getStatus() ) );
            tvShotTime.setText( getShotTimeString( item ) );
            if( isVisibleMemo( item.getMemo() ) ) {
                tvMemoTitle.setVisibility( View.VISIBLE );
                tvMemo.setVisibility( View.VISIBLE );
                tvMemo.setText( item.getMemo() );
            } else {
                tvMemoTitle.setVisibility( View.GONE );
                tvMemo.setVisibility( View.GONE );
            }
            // A new listener is set on each bind, replacing the old one, so it always captures the
            // item now shown in this holder.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Status changes are refused with a toast when the baby's birth flag is false.
                    if( !mIsBirth ) {
                        Util.showToast(getActivity(),
                                mCtx.getString(R.string.fail_not_yet_born_update_vaccine), Toast.LENGTH_SHORT);
                        return;
                    }
                    new VaccineStatusChangeDialog( getActivity() ).getDialog(item, mBirthMillis,
                            new VaccineStatusChangeDialog.OnFinishListener() {
                                @Override
                                public void onFinished(Dialog dialog, VaccineListItem item) {
                                    dialog.dismiss();
                                    // Uses the item handed back by the dialog, which shadows the
                                    // bound item; only an "alarm" result gets the confirmation
                                    // dialog.
                                    mListProvider.updateVaccineStatus( item.getBaby_oid(), item );
                                    if( "alarm".equals( item.getStatus() ) ) {
                                        showDialogOfSetAlarm( item );
                                    }
                                }
                            }).show();
                }
            });

            // The marker icon shows for items not yet synced.
            ivDirty.setVisibility( item.isSynced() ? View.GONE : View.VISIBLE );
        }

        private boolean isVisibleShotInfo(String status) {
            return "shot".equals(status) ||
                    "alarm".equals(status);
        }

        private boolean isVisibleMemo(String memo) {
            return !TextUtils.isEmpty( memo );
        }
        /**
         * Adds the period to the birth time with the unit mapped to a Calendar field, then formats
         * year and month. Calendar.MONTH is zero-based, hence the +1: a birth in month index 10
         * plus 3 months gives index 1 of the next year, shown as month 2.
         */
        public String getHeaderTitleString(int periodStart, String periodStartUnit) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mBirthMillis);
            cal.add(VaccineListItem.getCalendarUnit(periodStartUnit), periodStart);
            return mCtx.getString(
                    R.string.vaccine_list_header_month, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1);
        }


        /**
         * Only "alarm" gets the alarm title; every other status, null included, gets the shot
         * title.
         */
        public String getShotTitleString(String status) {
            if( "alarm".equals( status ) ) {
                return getString(R.string.vaccine_alarm);
            } else {
                return getString(R.string.vaccine_shot);
            }
        }

        /**
         * "skip" always shows the not-vaccinated text; "shot" and "alarm" show their time only
         * when it is positive; anything else yields an empty Spanned. Colors come from inline font
         * tags parsed by Html.fromHtml.
         */
        public Spanned getShotTimeString( VaccineListItem item ) {
            String status = item.getStatus();
            String htmlString;
            if( "skip".equals( status ) ) {
                htmlString = "<b><font color=\"#c28d67\">" +
                        mCtx.getString(R.string.vaccine_status_not) +
                        "</font></b>";
            } else if( "shot".equals( status ) &&
                    item.getShot_millis() > 0 ) {
                htmlString = "<b><font color=\"#3a549f\">" +
                        getDateString( item.getShot_millis() ) +
                        "</font></b>";
            } else if( "alarm".equals( status ) &&
                    item.getAlarm_millis() > 0 ) {
                htmlString = "<b><font color=\"#f2b500\">" +
                        EvvoLinUtils.getVaccineDateAndTimeString( item.getAlarm_millis(), mIs24Format ) +
                        "</font></b>";
            } else {
                htmlString = "";
            }
            return Html.fromHtml( htmlString );
        }

        public String getDateString( long millis ) {
            // A time equal to the start of its own day is shown as a date alone, otherwise date
            // and time. For example, a shot stored exactly at midnight shows no clock time.
            if( EvvoLinUtils.getStartMillisFromDayMillis( millis ) == millis ) {
                return EvvoLinUtils.getVaccineDateString( millis );
            } else {
                return EvvoLinUtils.getVaccineDateAndTimeString(millis, mIs24Format);
            }
        }
    }
    }

    /**
     * Loads a bundled asset page named after the vaccine id into a WebView inside an alert dialog
     * titled with the given name.
     */
    private void showDetailVaccineInfoDialog( String vaccineId, String name )
    {
        WebView wv = new WebView( getContext() );
        wv.loadUrl("file:///android_asset/vaccine/" + vaccineId + ".html");

        new AlertDialog.Builder( getContext() )
                .setTitle(name)
                .setView(wv)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * One-button dialog confirming the alarm, with the dose name and the alarm time in the
     * device's 12- or 24-hour format; the button only dismisses it.
     */
    private void showDialogOfSetAlarm( VaccineListItem item )
    {
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_onebutton_buttonstyle);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView msg   = (TextView) dialog.findViewById(R.id.dialog_msg);

        // The clock format is read from the context here, not from the adapter's cached flag.
        String alarm = EvvoLinUtils.getVaccineDateAndTimeString(
                item.getAlarm_millis(), Util.is24Format(getContext()));
        String name = VaccineListItemHelper.getVaccineNameString(getContext(), item.getVaccine_name(), item.getIndex(), item.getTotal_index());

        title.setText( getString(R.string.vaccine_alarm_set_title) );
        msg.setText(getString(R.string.vaccine_add_alarm, name, alarm));

        Button okBt = (Button) dialog.findViewById(R.id.btOk_button);
        okBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
