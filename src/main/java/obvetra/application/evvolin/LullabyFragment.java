/*
 * Shows a list of song titles, tracks which index is current and whether it is playing or paused,
 * and redraws the rows to match. Initial index and state come from the fragment arguments in
 * onCreate. Row taps and the public play, pause, prev and next methods update the shared index and
 * state fields and ask the adapter to rebind every row. Row taps are also forwarded to the hosting
 * activity through OnListSelectedCallback, which onAttach requires the activity to implement. A
 * settings dialog loads five toggles from SharedPreferences and reports the user's choices to a
 * listener on OK, and a notice dialog appears on the first creation only.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class LullabyFragment extends Fragment {

    private static final String TAG = "LullabyFragment";
    /**
     * Key in the "evvolin_pref" file that records the notice was shown; once it is true,
     * showAttentionOnce does nothing.
     */
    private static final String PREF_KEY_LULLABY_ATTENTION_SHOWED = "lullaby_attention_showed";

    /**
     * The only two values mCurrState takes; onCreate maps any other argument, including a missing
     * one, to pause.
     */
    public static final String TYPE_STATE_PLAY = "play";
    public static final String TYPE_STATE_PAUSE = "pause";

    /**
     * Argument keys read in onCreate: the title list, the starting index and the starting state
     * string.
     */
    public static final String ARGS_SONG_LIST = "song_list";
    public static final String ARGS_PLAYING_SONG_IDX = "playing_song_idx";
    public static final String ARGS_PLAYING_STATE = "playing_state";

    private View mRootView;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Shared state read by MyAdapter at bind time: the titles, the highlighted row and whether
     * that row is playing.
     */
    private ArrayList<String> mSongList;
    private int mCurrSongIdx;
    private String mCurrState;

    /**
     * Host activity, assigned in onAttach; row taps report play and pause through it.
     */
    OnListSelectedCallback mCallback;

    public LullabyFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here with a ClassCastException
            // naming the activity.
            mCallback = (OnListSelectedCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement listener");
        }
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 전달된 Argument 값이 있으면 적용해준다.
        if (getArguments() != null) {
            // Yields null when the key is absent; the null check further down replaces that with
            // an empty list.
            mSongList = getArguments().getStringArrayList(ARGS_SONG_LIST);

            // getInt returns 0 for a missing key, and a negative value is clamped, so -1 becomes
            // 0; no upper bound is checked against the list size.
            int initialSongIndex = getArguments().getInt(ARGS_PLAYING_SONG_IDX);
            if (initialSongIndex < 0) {
                initialSongIndex = 0;
            }
            mCurrSongIdx = initialSongIndex;

            String initialState = getArguments().getString(ARGS_PLAYING_STATE);
            if (TYPE_STATE_PLAY.equals(initialState)) {
                mCurrState = TYPE_STATE_PLAY;
            } else {
                mCurrState = TYPE_STATE_PAUSE;
            }
        } else {
            mCurrSongIdx = 0;
            mCurrState = TYPE_STATE_PAUSE;
        }
        // Covers both the no-arguments case and arguments without a list, so the later size() and
        // toArray calls always have a list.
        if (mSongList == null) {
            mSongList = new ArrayList<String>();
        }

        // 한번만 보여주기
        showAttentionOnce();

        //Toolbar menu reg
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.lullaby_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionAttention:
                showAttentionDialog();
                break;

            case R.id.actionSettings:
                // Requires the host activity to also implement SettingsDialogListener, since it is
                // cast directly to that type.
                new SettingsDialog(getActivity(), R.string.lullaby_settings, (SettingsDialog.SettingsDialogListener) getActivity()).show();

                break;

        }

        // Handled items still return the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.lullaby_fragment, container, false);

        // 노래 리스트 뷰
        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.rvSongList);
        // 리스트 뷰가 Fixed layout 이라고 알려줌 (크기 자동 조정 방지)
        mRecyclerView.setHasFixedSize(true);
        // LayoutManager 적용
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Adapter 적용
        mAdapter = new MyAdapter(mSongList.toArray(new String[mSongList.size()]));
        mRecyclerView.setAdapter(mAdapter);

        // Brings the starting song into view; the list itself is a full-height, fixed-size
        // RecyclerView.
        mRecyclerView.smoothScrollToPosition(mCurrSongIdx);

        return mRootView;
    }

    private void showAttentionDialog() {
        // The three string resources are joined and parsed as HTML, so the text can carry markup
        // across the pieces.
        String message = getString(R.string.lullaby_attention_msg1)
                + getString(R.string.lullaby_attention_msg2)
                + getString(R.string.lullaby_attention_msg3);
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.note_for_lullaby))
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Runs from onCreate, after onAttach, so getActivity is available. The flag is written right
     * after the dialog is shown, so the notice appears once even if the user never taps OK; apply
     * writes it asynchronously.
     */
    private void showAttentionOnce() {
        SharedPreferences sp = getActivity().getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);
        boolean isShowed = sp.getBoolean(PREF_KEY_LULLABY_ATTENTION_SHOWED, false);
        if (!isShowed) {
            showAttentionDialog();

            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(PREF_KEY_LULLABY_ATTENTION_SHOWED, true);
            editor.apply();
        }
    }

    /**
     * notifyDataSetChanged only schedules a rebind for the next layout pass, so the rows see
     * mCurrState as set a few lines below.
     */
    public void play(int idx) {
        if (idx != mCurrSongIdx) {
            mCurrSongIdx = idx;
        }
        // notify selected position to adapter
        mAdapter.notifyDataSetChanged();

        mCurrState = TYPE_STATE_PLAY;
    }

    /**
     * Keeps the current index, so the row keeps its pointer but switches to the play icon and
     * normal text colour.
     */
    public void pause() {
        // notify pause position to adapter
        mAdapter.notifyDataSetChanged();

        mCurrState = TYPE_STATE_PAUSE;
    }

    /**
     * Steps back with wrap-around: with 3 songs, index 0 becomes -1 and then 2. The state is
     * forced to play and the list jumps to the new row.
     */
    public void prev() {
        mCurrSongIdx--;
        if (mCurrSongIdx < 0) {
            mCurrSongIdx = mSongList.size() - 1;
        }
        // notify selected position to adapter
        mAdapter.notifyDataSetChanged();

        mCurrState = TYPE_STATE_PLAY;

        mRecyclerView.scrollToPosition(mCurrSongIdx);
    }

    /**
     * Steps forward with wrap-around: with 3 songs, index 2 becomes 3 and then 0.
     */
    public void next() {
        mCurrSongIdx++;
        if (mCurrSongIdx >= mSongList.size()) {
            mCurrSongIdx = 0;
        }
        // notify selected position to adapter
        mAdapter.notifyDataSetChanged();

        mCurrState = TYPE_STATE_PLAY;

        mRecyclerView.scrollToPosition(mCurrSongIdx);
    }

    /**
     * Implemented by the host activity; playSongIdx is sent after the fragment has already marked
     * the tapped row as playing.
     */
    interface OnListSelectedCallback {
        void playSongIdx(int idx);
        void pause();
    }

    /**
     * Builds the whole dialog in its constructor, and getView runs inside the builder chain, so
     * the checkbox fields are filled before the listener is attached below. It only reads
     * preferences; saving is left to the listener.
     */
    public static class SettingsDialog {
        /**
         * Used to inflate the dialog view and to open the "evvolin_pref" preferences.
         */
        final Context mContext;
        private final AlertDialog mDialog;

        private CheckBox cbFadeOut;
        private CheckBox cbTurnOffRingTone;
        private CheckBox cbTurnOnRingToneWhenFinished;
        private CheckBox cbAutoPlay;
        private CheckBox cbAutoTimer;

        public SettingsDialog(Context context, @StringRes int title, final SettingsDialogListener listener) {
            mContext = context;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(title)
                    .setView(getView())
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Boxes are read only on OK, so Cancel discards any changes. Note that
                            // the listener receives the "ring tone when finished" value third, not
                            // in the order read here.
                            boolean isFadeOutEnabled = cbFadeOut.isChecked();
                            boolean isTurnOffRingToneEnabled = cbTurnOffRingTone.isChecked();
                            boolean isAutoPlayOnTimerSet = cbAutoPlay.isChecked();
                            boolean isAutoTimerOnPlay = cbAutoTimer.isChecked();
                            boolean isTurnOnRingToneWhenFinished = cbTurnOnRingToneWhenFinished.isChecked();

                            if (listener != null) {
                                listener.onFinishSettingsDialog(
                                        isFadeOutEnabled,
                                        isTurnOffRingToneEnabled,
                                        isTurnOnRingToneWhenFinished,
                                        isAutoPlayOnTimerSet,
                                        isAutoTimerOnPlay);
                            }
                            dialog.dismiss();
                        }
                    });

            // Created once; show can be called afterwards without rebuilding the view.
            mDialog = builder.create();

            // Attached only after getView has set the initial checks. Attached earlier, restoring
            // a stored "turn off" of true would fire it and force the "when finished" box to
            // checked, overriding its stored value.
            cbTurnOffRingTone.setOnCheckedChangeListener(onTurnOffCheckedChangeListener);
        }

        public void show() {
            mDialog.show();
        }


        public interface SettingsDialogListener {
            void onFinishSettingsDialog(boolean isFadeOutEnabled, boolean isTurnOffRingToneEnabled, boolean isTurnOnRingToneWhenFinishedEnabled, boolean isAutoPlayOnTimerSet, boolean isAutoTimerOnPlay);
        }

        /**
         * Inflated with a null parent because the AlertDialog supplies the container. Missing keys
         * default to false for fade out and both ringtone options, and to true for auto play and
         * auto timer.
         */
        private View getView() {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_lullaby_settings, null);

            // init checkboxes
            cbFadeOut = (CheckBox) view.findViewById(R.id.cbFadeOut);
            cbTurnOffRingTone = (CheckBox) view.findViewById(R.id.cbTurnOffRingTone);
            cbTurnOnRingToneWhenFinished = (CheckBox) view.findViewById(R.id.cbTurnOnRingtoneWhenFinished);
            cbAutoPlay = (CheckBox) view.findViewById(R.id.cbAutoPlayOnTimerSet);
            cbAutoTimer = (CheckBox) view.findViewById(R.id.cbAutoTimerOnPlay);

            boolean isFadoutOn = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean("lullaby_fade_out", false);
            boolean isTurnOffRingToneOn = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean("lullaby_ringtone_off", false);
            boolean isTurnOnRingToneWhenFinishedOn = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean("lullaby_ringtone_on_when_finished", false);
            boolean isAutoPlayOnTimerSetOn = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean("lullaby_auto_play", true);
            boolean isAutoTimerOnPlayOn = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).getBoolean("lullaby_auto_timer", true);

            // The "when finished" box only applies when "turn off ringtone" is on; otherwise it is
            // unchecked and disabled, so a stored true is ignored.
            if (isTurnOffRingToneOn) {
                cbTurnOnRingToneWhenFinished.setEnabled(true);
                cbTurnOnRingToneWhenFinished.setChecked(isTurnOnRingToneWhenFinishedOn);
            } else {
                cbTurnOnRingToneWhenFinished.setChecked(false);
                cbTurnOnRingToneWhenFinished.setEnabled(false);
            }

            cbFadeOut.setChecked(isFadoutOn);
            cbTurnOffRingTone.setChecked(isTurnOffRingToneOn);
            cbAutoPlay.setChecked(isAutoPlayOnTimerSetOn);
            cbAutoTimer.setChecked(isAutoTimerOnPlayOn);

            return view;
        }


        /**
         * As a field initializer, this runs before the constructor body, so it is already set when
         * the constructor registers it.
         */
        CompoundButton.OnCheckedChangeListener onTurnOffCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking "turn off" enables the dependent box and checks it; unchecking clears
                // and disables it, matching the rule applied when the view is loaded.
                if (buttonView.getId() == cbTurnOffRingTone.getId()) {
                    if (isChecked) {
                        cbTurnOnRingToneWhenFinished.setEnabled(true);
                        cbTurnOnRingToneWhenFinished.setChecked(true);
                    } else {
                        cbTurnOnRingToneWhenFinished.setChecked(false);
                        cbTurnOnRingToneWhenFinished.setEnabled(false);
                    }
                }
            }
        };
    }


    /**
     * A non-static inner class, so binding reads the fragment's current index and state directly
     * and the click handler can call play and pause.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        /**
         * Snapshot of titles taken when the adapter is built; it is not refreshed from mSongList.
         */
        private String[] mDataSet;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ViewGroup mHeaderLayout;
            private TextView mHeaderView;
            private TextView mTitleView;
            private ImageButton mPlayButton;
            private ImageView mCurrentPointer;

            public ViewHolder(View view) {
                super(view);
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the current row while it plays pauses it; tapping any other row,
                        // or the current row while paused, plays that row. For example, with row 2
                        // playing, tapping row 2 pauses, and tapping row 0 plays index 0 and
                        // reports 0 to the host.
                        if (mCurrSongIdx == getPosition() && mCurrState.equals("play")) {
                            pause();
                            mCallback.pause();
                        } else {
                            play(getPosition());
                            mCallback.playSongIdx(getPosition());
                            mCurrSongIdx = getPosition();
                        }
                    }
                };

                // Header block inside each row; onBindViewHolder shows it only on the first row.
                mHeaderLayout = (ViewGroup) view.findViewById(R.id.lyHeaderView);

                mHeaderView = (TextView) view.findViewById(R.id.tvPlaylist);

                mTitleView = (TextView) view.findViewById(R.id.tvSongTitle);
                mTitleView.setOnClickListener(onClickListener);

                mPlayButton = (ImageButton) view.findViewById(R.id.ibSongPlay);
                mPlayButton.setOnClickListener(onClickListener);

                mCurrentPointer = (ImageView) view.findViewById(R.id.ivCurrentPointer);
            }

            public ViewGroup getHeaderLayout() {
                return mHeaderLayout;
            }

            public TextView getHeaderView() {
                return mHeaderView;
            }

            public TextView getTitleView() {
                return mTitleView;
            }

            public ImageButton getPlayButton() {
                return mPlayButton;
            }

            public ImageView getCurrentPointer() {
                return mCurrentPointer;
            }
        }

        public MyAdapter(String[] dataSet) {
            this.mDataSet = dataSet;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lullaby_song_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Visibility is set in both branches because holders are recycled and would otherwise
            // keep a header from an earlier position.
            if (position == 0) {
                holder.getHeaderLayout().setVisibility(View.VISIBLE);
            } else {
                holder.getHeaderLayout().setVisibility(View.GONE);
            }

            // Titles are upper-cased for display only; the stored strings are unchanged.
            holder.getTitleView().setText(mDataSet[position].toUpperCase());

            // change image if play state.
            ImageButton playButton = holder.getPlayButton();
            ImageView currentPointer = holder.getCurrentPointer();

            // The pointer marks the current song whether it is playing or paused.
            if (position == mCurrSongIdx) {
                currentPointer.setVisibility(View.VISIBLE);
            } else {
                currentPointer.setVisibility(View.GONE);
            }

            Drawable img;
            // Only the current row while playing gets a pause icon tinted primaryBlue and a blue
            // title; every other row, including the current one while paused, gets a grey play
            // icon and dark text.
            if ((position == mCurrSongIdx) && mCurrState.equals("play")) {
                img = Util.getTintedDrawable(getResources(), R.drawable.ic_pause_circle_filled_black_24dp, R.color.primaryBlue);
                holder.getTitleView().setTextColor(getResources().getColor(R.color.primaryBlue));
            } else {
                img = Util.getTintedDrawable(getResources(), R.drawable.ic_play_circle_filled_black_24dp, R.color.md_grey_600);
                holder.getTitleView().setTextColor(getResources().getColor(R.color.text_body_dark));
            }
            playButton.setImageDrawable(img);
        }

        @Override
        public int getItemCount() {
            // Count comes from the snapshot array, so the list length is fixed for this adapter's
            // lifetime.
            return mDataSet.length;
        }
    }
}
