/*
 * Shows three buttons that behave as a single-choice group for a diaper record's waste type
 * ("pee", "poo" or "both"). The choice is written straight into the DailyRecordItem, and the
 * optional listener hears the new type after init() and after each click. The selection highlight
 * uses setSelected, so one button is selected at most. init() must run before any button is
 * clicked, because both selectType methods write to the item.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.data.DailyRecordItem;

public class DiaperTypeView extends LinearLayout {
	@SuppressWarnings("unused")
	private static final String TAG = "DiaperTypeView";
	private DailyRecordItem dailyRecordItem;

	private OnCheckChangedListener listener;
	private int selButId;
	private Button[] buttonType;
	private Context mContext;

	public DiaperTypeView(Context context) {
		super(context);
		initView(context);
	}

	public DiaperTypeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public DiaperTypeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initView(context);
	}

	public void setListener(OnCheckChangedListener listener) {
		this.listener = listener;
	}
	
	private void initView(Context context) {
		this.mContext = context;

		final LayoutInflater layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.daily_item_editor_diaper_type, this, true); 

		// The order of ids matches nothing else in the code; each button is found by its id, and
		// the selected one is found by comparing ids.
		int[] buttonIds = new int[] { R.id.rbPee, R.id.rbPoo, R.id.rbBoth };
		buttonType = new Button[buttonIds.length];
		for (int i = 0; i < buttonIds.length; i++) {
			buttonType[i] = (Button)findViewById(buttonIds[i]);
		}

		for (Button radioButton : buttonType) {
			radioButton.setOnClickListener(onSelectedListener);
		}
	}

	/**
	 * Applies the item's stored waste and reports it once to the listener, so the caller starts in
	 * step with the item.
	 */
	public void init(DailyRecordItem item, OnCheckChangedListener listener) {
		this.dailyRecordItem = item;
		this.listener = listener;
		selectType(item.getWaste());
		if (listener != null) {
			listener.onCheckChanged(dailyRecordItem.getWaste());
		}
	}

	/**
	 * Only this path, used by init(), clears the poo color when the type is "pee".
	 */
	private void selectType(String type) {
		dailyRecordItem.setWaste(type);
		if ("pee".equals(type)) {
			dailyRecordItem.setPooColor("");
		}
		// An unknown or null waste maps to id 0, which matches no button, so all three end up
		// unselected.
		selButId = getButtonId(dailyRecordItem.getWaste());
		for (Button radioButton : buttonType) {
			if (radioButton.getId() == selButId) {
				radioButton.setSelected(true);
			} else {
				radioButton.setSelected(false);
			}
		}
	}

	/**
	 * Any id other than the three buttons gives a null waste string.
	 */
	private void selectType(int buttonId) {
		dailyRecordItem.setWaste(getSelectedTypeString(buttonId));
		selButId = buttonId;
		for (Button radioButton : buttonType) {
			if (radioButton.getId() == selButId) {
				radioButton.setSelected(true);
			} else {
				radioButton.setSelected(false);
			}
		}
	}

	private int getButtonId(String waste) {
		if ("pee".equals(waste)) {
			return R.id.rbPee;
		} else if ("poo".equals(waste)) {
			return R.id.rbPoo;
		} else if ("both".equals(waste)) {
			return R.id.rbBoth;
		} else {
			return 0;
		}
	}

	public interface OnCheckChangedListener {
		void onCheckChanged(String type);
	}

	private int getSelectedButtonId() {
		return selButId;
	}

	public String getWasteType() {
		return dailyRecordItem.getWaste();
	}

	private String getSelectedTypeString(int selButId) {
		if (selButId == R.id.rbPee) {
			return "pee";
		} else if (selButId == R.id.rbPoo) {
			return "poo";
		} else if (selButId == R.id.rbBoth) {
			return "both";
		} else {
			return null;
		}
	}

	/**
	 * Records the clicked type first, then notifies the listener with the value read back from the
	 * item.
	 */
	OnClickListener onSelectedListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			selectType(v.getId());
			if (listener != null) {
				listener.onCheckChanged(dailyRecordItem.getWaste());
			}
		}
	};
}
