/*
 * Provides a checkable button made of an image on a round background that changes with state, plus
 * a text caption, with a separate image for the checked state. Clicks are caught on the inner
 * image and passed on with the whole button as the source, since setOnClickListener here only
 * stores the listener. setChecked and setEnabled both go through updateState, which swaps the
 * image, copies the enabled flag onto the image and recolors the caption. setChecked also
 * refreshes the drawable state so the checked flag reaches drawables.
 */
package com.zenvono.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.zenvono.R;

public class ContactActionButton extends FrameLayout implements Checkable {

    /**
     * Listener kept by the overridden setOnClickListener; the frame's own click listener is not
     * set here, and only taps on the image forward to it.
     */
    View.OnClickListener m_onClickListener = null;

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    boolean m_checked;
    int m_backColor;
    int m_disabledBackColor;
    int m_imageId, m_checkedImageId;
    TextView tvText;
    ImageView ivImage;

    public ContactActionButton(Context context) {
        super(context);
        init(context, null);
    }

    public ContactActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ContactActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ContactActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.widget_contact_action_button, this);

        m_checked = false;

        ivImage = findViewById(R.id.iv_image);
        ivImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_onClickListener != null)
                    m_onClickListener.onClick(ContactActionButton.this);
            }
        });
        tvText = findViewById(R.id.tv_text);

        if (attrs != null) {

            TypedArray ta = context.obtainStyledAttributes(
                    attrs, R.styleable.Button, 0, 0);
            // The disabled and pressed colors fall back to the normal back color, so leaving them
            // out gives one color for every state.
            m_backColor = ta.getColor(R.styleable.Button_backColor,
                    ContextCompat.getColor(context, R.color.colorContactActionBack));
            m_disabledBackColor = ta.getColor(R.styleable.Button_disabledBackColor, m_backColor);

            m_imageId = ta.getResourceId(R.styleable.Button_image, 0);

            ivImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorContactActionFore),
                    PorterDuff.Mode.SRC_IN);

            int pressed = ta.getColor(R.styleable.Button_pressedBackColor, m_backColor);
            createButtonBackground(pressed);

            ta.recycle();

            ta = context.obtainStyledAttributes(
                    attrs, R.styleable.ContactActionButton, 0, 0);

            String text = ta.getString(R.styleable.ContactActionButton_text);
            tvText.setText(text);
            m_checkedImageId = ta.getResourceId(R.styleable.ContactActionButton_checkedImage, 0);

            updateState();

            ta.recycle();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked, which mergeDrawableStates adds only while
        // m_checked is true.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }

        return drawableState;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        updateState();
    }

    @Override
    public boolean isChecked() {
        return m_checked;
    }

    @Override
    public void setChecked(boolean checked) {
        m_checked = checked;

        updateState();

        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!m_checked);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        m_onClickListener = listener;
    }

    private void createButtonBackground(int pressed) {
        StateListDrawable states = new StateListDrawable();
        states.setExitFadeDuration(0);
        // Each corner radius is half the image size, e.g. a 48 px size gives 24 px corners, which
        // rounds a square image area into a circle.
        int shapeDiameter = getResources().getDimensionPixelSize(R.dimen.dimenContactActionImageSize);
        int shapeRadius = shapeDiameter / 2;
        RoundRectShape shape = new RoundRectShape(
                new float[]{shapeRadius, shapeRadius, shapeRadius, shapeRadius, shapeRadius,
                        shapeRadius, shapeRadius, shapeRadius}, null, null);

        ShapeDrawable pressedShape = new ShapeDrawable(shape);
        pressedShape.getPaint().setColor(pressed);
        Drawable[] pressedDrawables = {
                pressedShape,
        };
        LayerDrawable pressedLayer = new LayerDrawable(pressedDrawables);
        // StateListDrawable uses the first entry whose states all match. The pressed entry must
        // therefore come before the plain enabled one, and the empty set goes last to catch the
        // disabled view.
        states.addState(new int[]{
                android.R.attr.state_enabled,
                android.R.attr.state_pressed}, pressedLayer);

        ShapeDrawable normalShape = new ShapeDrawable(shape);
        normalShape.getPaint().setColor(m_backColor);
        Drawable[] normalDrawables = {
                normalShape,
        };
        LayerDrawable normalLayer = new LayerDrawable(normalDrawables);
        states.addState(new int[]{
                android.R.attr.state_enabled}, normalLayer);

        ShapeDrawable disbleShape = new ShapeDrawable(shape);
        disbleShape.getPaint().setColor(m_disabledBackColor);
        Drawable[] disableDrawables = {
                disbleShape,
        };
        LayerDrawable disableLayer = new LayerDrawable(disableDrawables);
        states.addState(new int[]{}, disableLayer);

        ivImage.setBackground(states);
    }

    private void updateState() {
        ivImage.setImageResource(m_checked ? m_checkedImageId : m_imageId);
        // The enabled flag is copied onto the image because the state-list background is set on
        // the image, not on this frame.
        ivImage.setEnabled(isEnabled());

        // The caption takes the background color, or the disabled background color when the view
        // is disabled, so it follows the same colors as the circle.
        int textColor = m_backColor;
        textColor = !isEnabled() ? m_disabledBackColor : textColor;
        tvText.setTextColor(textColor);
    }
}
