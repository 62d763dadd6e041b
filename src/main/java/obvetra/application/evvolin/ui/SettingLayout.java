/*
 * A settings row showing a title, an optional subtitle and either a plain setting text or an edit
 * field, with an optional arrow and underline background. The constructors first read XML
 * attributes into fields. initView then inflates the row into this layout, wires the child views
 * and calls updateUI, which copies the fields into the children. The public setters change a field
 * and call updateUI again. setType drops the children and inflates them anew, because the type
 * decides the edit field's visibility and click wiring.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;

public class SettingLayout extends LinearLayout
{

  public final static int TYPE_TEXTVIEW = 0;
  public final static int TYPE_EDITTEXT = 1;
  public final static int TYPE_SWITCHVIEW = 2;
  public final static int TYPE_CHECKBOXVIEW = 3;

  private String mTitle;
  private String mSubTitle;
  private String mSetting;
  private String mHint;
  private String mEditSetting;
  private int titleColor;
  private int settingColor;
  private int editTextColor;
  private int deActiveSettingColor;
  private int hintColor;
  private int type;
  private int etInputType;
  private int etImeOptions;

  private boolean showArrow;
  private boolean isDeactive;
  private OnSettingClickListener mSettingClickListener;

  private View thisView;
  private EditText etSettingsEdit;
  private TextView tvTitle;
  private TextView tvSubTitle;
  private TextView tvSettingsText;
  private ImageView ivArrow;
  private boolean bNotify = true;

  private int drawableLeftId;
  private Drawable drawableBackground;
  private int underlineResId;
  private boolean isUnderline;

  private Context context;
  private float settingTextSize;

  public SettingLayout(Context context)
  {
    this(context, null);
  }

  public SettingLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.context = context;
    // setAttribute must run before initView, which reads type and has updateUI copy these fields
    // into the children.
    setAttribute(attrs);
    initView(context);
  }

  public SettingLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.context = context;
    setAttribute(attrs);
    initView(context);
  }

  private void setAttribute(AttributeSet attrs)
  {
    // Values are read by position in R.styleable.settingLayoutStyle, so each index must match that
    // array's order.
    TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.settingLayoutStyle);
    mTitle = typedArray.getString(15);
    mSubTitle = typedArray.getString(14);
    mSetting = typedArray.getString(10);
    mHint = typedArray.getString(8);
    mEditSetting = typedArray.getString(6);

    titleColor = typedArray.getColor(16, getResources().getColor(R.color.textBlack));
    settingColor = typedArray.getColor(11, getResources().getColor(R.color.primaryBlue));
    editTextColor = typedArray.getColor(7, getResources().getColor(R.color.primaryBlue));
    deActiveSettingColor = typedArray.getColor(4, getResources().getColor(R.color.textLightGrey));
    hintColor = typedArray.getColor(9, getResources().getColor(R.color.textLightGrey));

    // By default the row is a plain text setting with the underline on; a zero input type, IME
    // option, drawable id or text size means the child keeps its own value.
    type = typedArray.getInteger(17, TYPE_TEXTVIEW);

    isDeactive = typedArray.getBoolean(3, false);
    showArrow = typedArray.getBoolean(13, false);
    isUnderline = typedArray.getBoolean(18, true);

    etInputType = typedArray.getInt(1,0);
    etImeOptions = typedArray.getInt(2,0);
    drawableLeftId = typedArray.getResourceId(5, 0);

    drawableBackground = typedArray.getDrawable(0);
    underlineResId = R.drawable.underline_cloudblue;
    settingTextSize = typedArray.getDimensionPixelSize(12, 0);

    typedArray.recycle();
  }

  private void initView(Context context)
  {

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // attachToRoot true adds the inflated children straight into this LinearLayout, which is why
    // setType can clear them with removeAllViews.
    inflater.inflate(R.layout.ui_setting_editstyle, this, true);
    thisView = this;
    tvTitle = (TextView) findViewById(R.id.tv);
    tvSubTitle = (TextView) findViewById(R.id.tvSub);
    tvSettingsText = (TextView) findViewById(R.id.tvSetting);
    etSettingsEdit = (EditText) findViewById(R.id.etSettings);

    // Hides the keyboard when the edit text loses focus, selects all text when it gains focus
    etSettingsEdit.setOnFocusChangeListener(new OnFocusChangeListener()
    {
      @Override
      public void onFocusChange(View v, boolean hasFocus)
      {
        if (!hasFocus)
        {
          InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          inputMethodManager.hideSoftInputFromWindow(etSettingsEdit.getWindowToken(), 0);
        }
        else
        {
          etSettingsEdit.setSelection(0, etSettingsEdit.length());
        }
      }
    });

    // In text mode the edit field is hidden, and taps on the setting text go to
    // mSettingClickListener, read at click time so a listener set later still works; other types
    // keep the edit field and forward no clicks.
    if (type == TYPE_TEXTVIEW)
    {
      etSettingsEdit.setVisibility(GONE);
    }

    if (type == TYPE_TEXTVIEW)
    {
      tvSettingsText.setOnClickListener(new OnClickListener()
      {
          @Override
          public void onClick(View v)
          {
            if (mSettingClickListener != null)
            {
              mSettingClickListener.onClick(v);
            }
          }
      });
    }

    ivArrow = (ImageView) findViewById(R.id.ivArrow);
    updateUI();
  }

  /**
   * Resets subtitle, arrow, underline, left drawable and text size to plain values; colours, hint,
   * edit text and type keep theirs.
   */
  public void init(String title, String setting, boolean isDeActive)
  {
    mTitle = title;
    mSubTitle = "";
    mSetting = setting;
    isDeactive = isDeActive;
    showArrow = false;
    isUnderline = true;
    drawableLeftId = 0;
    settingTextSize = 0.0f;
    updateUI();
  }

  private void updateUI()
  {
    tvTitle.setText(mTitle);
    tvTitle.setTextColor(titleColor);
    if (drawableLeftId != 0)
    {
      tvTitle.setCompoundDrawablesWithIntrinsicBounds(drawableLeftId, 0, 0, 0);
    }

    if (TextUtils.isEmpty(mSubTitle))
    {
      tvSubTitle.setVisibility(View.GONE);
    }
    else
    {
      tvSubTitle.setVisibility(View.VISIBLE);
      tvSubTitle.setText(mSubTitle);
    }

    if (tvSettingsText != null)
      tvSettingsText.setText(mSetting);
    if (etSettingsEdit != null)
    {
      etSettingsEdit.setHint(mHint);

      // An empty mEditSetting leaves the field's current text alone, so setEditString with an
      // empty string does not clear it.
      if (!TextUtils.isEmpty(mEditSetting))
        etSettingsEdit.setText(mEditSetting);
      if (etInputType != 0)
        etSettingsEdit.setInputType(etInputType);
      if (etImeOptions != 0)
        etSettingsEdit.setImeOptions(etImeOptions);
    }

    int settingStringColor = isDeactive ?
        deActiveSettingColor : settingColor;
    if (tvSettingsText != null)
      tvSettingsText.setTextColor(settingStringColor);

    if (etSettingsEdit != null)
    {
      int editString = isDeactive ?
          deActiveSettingColor : editTextColor;
      // A colour of 0 falls back to settingColor, for example when the deactivated colour
      // attribute is set to 0.
      editString = editString == 0 ? settingColor : editString;
      etSettingsEdit.setTextColor(editString);
      etSettingsEdit.setHintTextColor(hintColor);
      if (settingTextSize != 0.0f)
      {
        // Applied in raw pixels, matching getDimensionPixelSize.
        etSettingsEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, settingTextSize);
      }
    }

    if (ivArrow != null)
    {
      ivArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
    }

    // An explicit background drawable wins either way; otherwise the underline flag picks the
    // underline drawable or no background.
    if (isUnderline)
    {
      if (drawableBackground != null)
      {
        setBackground(drawableBackground);
      }
      else
      {
        setBackgroundResource(R.drawable.underline_cloudblue);
      }
    }
    else
    {
      if (drawableBackground != null)
      {
        setBackground(drawableBackground);
      }
      else
      {
        setBackground(null);
      }
    }

  }

  public void setType(int type)
  {
    this.type = type;
    // The views of the old type are dropped before the layout is inflated again.
    removeAllViews();
    // updateUI reapplies the stored fields, so title, setting text and colours carry over; text
    // typed into the old edit field but never stored through setEditString is lost.
    initView(context);
  }

  public void setSettingText(String settingText)
  {
    mSetting = settingText;
    updateUI();
  }

  public String getSettingText()
  {
    return mSetting;
  }

  public void setChecked(boolean isChecked)
  {
    setChecked(isChecked, true);
  }

  public void setChecked(boolean isChecked, boolean bNotify)
  {
    // Unchecked shows the setting in the deactivated colour, and checked uses the normal colours.
    isDeactive = !isChecked;
    this.bNotify = bNotify;
    updateUI();
  }

  public String getEditString()
  {
    // Reads the live field, so it returns what the user typed, which can differ from the value
    // last passed to setEditString.
    return etSettingsEdit != null ? etSettingsEdit.getText().toString() : null;
  }

  public void setEditString(String editString)
  {
    mEditSetting = editString;
    updateUI();
  }

  public void setOnSettingClickListener(OnSettingClickListener listener)
  {
    mSettingClickListener = listener;
  }

  public interface OnSettingClickListener
  {
    void onClick(View view);
  }
}
