/*
 * Buttons are bound in init, which must run before any tap, once the constructors have inflated
 * the layout and loaded the placeholder text. Each button's word is read from shared preferences
 * under a per-index key built from the caller's prefix. Taps save the target field's text or
 * append the button's word to it, and long presses write the placeholder back. The placeholder
 * doubles as the marker of an unused slot. After each change the font of every button is shrunk to
 * fit its text length.
 */
package obvetra.application.evvolin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;

/**
 * Row of up to five buttons holding favourite words stored in "evvolin_pref"; a tap registers or
 * appends a word, a long press resets it.
 */
public class FavoriteWordView extends LinearLayout {

    private static final String TAG = "FavoriteWordView";
    private static final int MAX_NUM_OF_BUTTONS = 5;
    private static final String SEPERATOR_STRING = ", ";
    private Context mContext;
    private Activity mActivity;
    /**
     * A button whose text equals this string is treated as an empty slot.
     */
    private String STR_REGISTER;
    private String mPrefKeyPrefix;
    private EditText mTargetEditText;
    private Button[] mButtons;
    private String[] mDefaultStrings;
    /**
     * Overwritten by init; buttons past this count keep their layout state.
     */
    private int mNumOfButtons = 4;
    /**
     * Zero means not yet captured, so a second call to init starts from the first measured size
     * again.
     */
    private float mInitialFontSize;

    public FavoriteWordView(Context context) {
        super(context);
        initView(context);
    }

    public FavoriteWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FavoriteWordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.favorite_word_view, this, true);

        STR_REGISTER = mContext.getString(R.string.need_to_register);
        mInitialFontSize = 0;
    }

    public void init(String prefKeyPrefix, EditText targetEditText, int numOfButtons, Activity activity, String[] defaults) {
        SharedPreferences pref = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE);

        mPrefKeyPrefix = prefKeyPrefix;
        mTargetEditText = targetEditText;
        mActivity = activity;

        mNumOfButtons = numOfButtons;
        mDefaultStrings = new String[mNumOfButtons];
        for(int i=0; i<mNumOfButtons; i++) {
            String prefKey = mContext.getString(R.string.prefkey_favorite_word_format, mPrefKeyPrefix, i+1);
            // A saved value wins over the default: with three buttons and one default, slot 1
            // falls back to that default and slots 2 and 3 to the placeholder.
            if(defaults.length <= i)
                mDefaultStrings[i] = pref.getString(prefKey, STR_REGISTER);
            else
                mDefaultStrings[i] = pref.getString(prefKey, defaults[i]);
        }

        mButtons = new Button[mNumOfButtons];
        // The cases deliberately fall through: case 3 fills indices 2, 1 and 0.
        switch (mNumOfButtons) {
            case 5: mButtons[4] = (Button)findViewById(R.id.btFavorite5);
            case 4: mButtons[3] = (Button)findViewById(R.id.btFavorite4);
            case 3: mButtons[2] = (Button)findViewById(R.id.btFavorite3);
            case 2: mButtons[1] = (Button)findViewById(R.id.btFavorite2);
            case 1: mButtons[0] = (Button)findViewById(R.id.btFavorite1);
        }

        if(mInitialFontSize == 0) mInitialFontSize = mButtons[0].getTextSize();

        for(int i=0; i<mNumOfButtons ;i++) {
            mButtons[i].setVisibility(View.VISIBLE);

            // Keys are numbered from 1, and each listener captures its own button's key.
            final String prefKey = mContext.getString(R.string.prefkey_favorite_word_format, mPrefKeyPrefix, i+1);

            mButtons[i].setText(mDefaultStrings[i]);
            mButtons[i].setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    doActionOnFavoriteButtonClick(v, mTargetEditText, prefKey);
                }
            });
            mButtons[i].setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return doActionOnFavoriteButtonLongClick(v, prefKey);
                }
            });
        }
        resizeTextSize();
    }

    private void doActionOnFavoriteButtonClick(View v, EditText targetEditText, String prefKey) {
        String buttonTitle;
        Button button = (Button)v;
        // Registration is chosen by comparing the shown text with the placeholder, not by checking
        // preferences.
        if(STR_REGISTER.equals(button.getText())) {
            // Register this
            buttonTitle = targetEditText.getText().toString();
            if (targetEditText == null || buttonTitle.length() <= 0) {
                Util.showToast(mActivity, mContext.getString(R.string.try_again_after_entering_title));
            }else {
                // Titles of 1 to 39 characters are saved; 40 or more only raise a toast.
                if (buttonTitle.length() < 40) {
                    SharedPreferences.Editor editor = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit();
                    editor.putString(prefKey, buttonTitle);
                    editor.apply();
                    button.setText(buttonTitle);
                }else {
                    Util.showToast(mActivity, mContext.getString(R.string.too_many_characters_to_register));
                }
            }
        }else {
            // Append buttonTitle to targetEditText
            if (targetEditText.getText().length() > 0)
                targetEditText.append(SEPERATOR_STRING + button.getText());
            else
                targetEditText.setText(button.getText());
            Util.showToast(mActivity, mContext.getString(R.string.press_long_to_register_again), Toast.LENGTH_SHORT);
        }
        resizeTextSize();
    }

    private boolean doActionOnFavoriteButtonLongClick(View v, String prefKey) {
        // The placeholder is stored rather than the key removed, so init later reads it back as an
        // unregistered slot.
        String resetText = mContext.getString(R.string.need_to_register);
        Button button = (Button)v;
        SharedPreferences.Editor editor = mContext.getSharedPreferences("evvolin_pref", Context.MODE_PRIVATE).edit();
        editor.putString(prefKey, resetText);
        editor.apply();
        button.setText(resetText);
        resizeTextSize();
        // Returning true consumes the press so no click follows it.
        return true;
    }

    private void resizeTextSize() {
        int length;
        float fontSize;

        for(int i=0; i<mNumOfButtons; i++) {
            length = mButtons[i].getText().length();
            fontSize = mInitialFontSize;
            // Longer labels get smaller text: a 10-character word passes the "> 9" test, so a 48px
            // base becomes 28.8px.
            if(length > 14) fontSize *= 0.4f;
            else if(length > 12) fontSize *= 0.5f;
            else if(length > 9) fontSize *= 0.6f;
            else if(length > 6) fontSize *= 0.7f;
            else if(length > 4) fontSize *= 0.8f;
            else if(length > 2) fontSize *= 0.9f;
            // Set in pixels because getTextSize returned the base size in pixels.
            mButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
    }

}
