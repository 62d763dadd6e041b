/*
 * Builds a compound view of an image button and a text label from a layout. The image and label
 * can be set from XML through the stepView styleable, and selection is passed down to both
 * children. Constructors given attributes inflate first, then read the attributes into the
 * children.
 */
package obvetra.application.evvolin.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import obvetra.application.evvolin.R;

public class FeedbackImageButton extends LinearLayout {

    ImageButton button;
    TextView textView;

    /**
     * No attributes are read, so the layout's own image and text stay.
     */
    public FeedbackImageButton(Context context) {
        super(context);

        initView();
    }

    public FeedbackImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
        getAttrs(attrs);
    }

    public FeedbackImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
        getAttrs(attrs, defStyleAttr);
    }


    private void initView() {
        LayoutInflater inflater =(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching and then added, so the layout's root becomes this view's only
        // child.
        View view = inflater.inflate(R.layout.ui_feedback_imagebutton, this, false);
        addView(view);

        button = (ImageButton) findViewById(R.id.image);
        textView = (TextView) findViewById(R.id.text);
    }


    private void getAttrs(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.stepView);
        setTypeArray(typedArray);
    }

    private void getAttrs(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.stepView, defStyle, 0);
        setTypeArray(typedArray);
    }

    private void setTypeArray(TypedArray typedArray) {
        // index 0: image drawable
        Drawable drawable = typedArray.getDrawable(0);
        // A missing drawable keeps the image from the layout.
        if (drawable != null)
            button.setImageDrawable(drawable);

        // index 1: label text
        String text = typedArray.getString(1);
        textView.setText(text);

        // The styled array is released here and must not be read afterwards.
        typedArray.recycle();
    }

    /**
     * Only the children are marked, so selector drawables on them can react; the container's own
     * selected state is not changed.
     */
    @Override
    public void setSelected(boolean selected) {
        button.setSelected(selected);
        textView.setSelected(selected);
    }
}
