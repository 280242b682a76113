/*
 * Draws a keypad key with a rectangular, bordered background that changes with state. The key
 * shows either a tinted image, or a number (as text or an image) with an optional letter line.
 * init reads colors from the Button attributes and sizes, border and content from the PadButton
 * attributes, builds the background, then chooses which children show. The background's state list
 * reacts to pressed, checked and enabled, and onCreateDrawableState supplies the checked flag from
 * m_checked. updateState recolors only the main image; setEnabled calls it, while setChecked only
 * refreshes the drawable state.
 */
package com.zenvono.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.zenvono.R;

public class PadButton extends FrameLayout implements Checkable {

    /**
     * Foreground colors: pressed and disabled default to the plain foreground, which itself
     * defaults to colorNumpadButtonFore.
     */
    int m_foreColor;
    int m_disabledForeColor;
    int m_pressedForeColor;

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    boolean m_checked;
    ImageView ivImage, ivNumberImage;
    TextView tvLetter, tvNumber;
    LinearLayout llText, llImage;

    public PadButton(Context context) {
        super(context);
        init(context, null);
    }

    public PadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PadButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PadButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.widget_pad_button, this);

        m_checked = false;

        llText = findViewById(R.id.ll_text);
        tvNumber = findViewById(R.id.tv_number);
        tvLetter = findViewById(R.id.tv_letter);
        ivNumberImage = findViewById(R.id.iv_number_image);
        llImage = findViewById(R.id.ll_image);
        ivImage = findViewById(R.id.iv_image);

        if (attrs != null) {
            int imageId = 0;
            int back, pressed, checked;
            int border;

            TypedArray ta = context.obtainStyledAttributes(
                    attrs, R.styleable.Button, 0, 0);
            imageId = ta.getResourceId(R.styleable.Button_image, 0);

            m_foreColor = ta.getColor(R.styleable.Button_foreColor,
                    ContextCompat.getColor(context, R.color.colorNumpadButtonFore));
            m_pressedForeColor = ta.getColor(R.styleable.Button_pressedForeColor, m_foreColor);
            m_disabledForeColor = ta.getColor(R.styleable.Button_disabledForeColor, m_foreColor);
            // The pressed and checked fills default to the plain back color, which defaults to
            // transparent. The border color defaults to 0, also fully transparent, so an unstyled
            // key draws no visible background.
            back = ta.getColor(R.styleable.Button_backColor, Color.TRANSPARENT);
            pressed = ta.getColor(R.styleable.Button_pressedBackColor, back);
            checked = ta.getColor(R.styleable.Button_checkedColor, back);
            ta.recycle();

            ta = context.obtainStyledAttributes(
                    attrs, R.styleable.PadButton, 0, 0);

            // Text sizes are read as pixels and later applied with COMPLEX_UNIT_PX, so the
            // dimension is not scaled a second time.
            int textSizeNumber = ta.getDimensionPixelSize(R.styleable.PadButton_textSizeNumber,
                    getResources().getDimensionPixelSize(R.dimen.dimenNumpadButtonTextSizeNumber));
            int textSizeLetter = ta.getDimensionPixelSize(R.styleable.PadButton_textSizeLetter,
                    getResources().getDimensionPixelSize(R.dimen.dimenNumpadButtonTextSizeLetter));

            int borderThick = ta.getDimensionPixelSize(R.styleable.PadButton_borderThick,
                    getResources().getDimensionPixelSize(R.dimen.dimenNumpadButtonBorderThick));
            border = ta.getColor(R.styleable.PadButton_borderColor, 0);

            createButtonBackground(back, pressed, checked, border, borderThick);

            // An image key hides the whole text block and tints the image through updateState,
            // which uses the disabled color if the view is already disabled.
            if (imageId != 0) {
                ivImage.setImageResource(imageId);
                updateState();
                llText.setVisibility(INVISIBLE);
                llImage.setVisibility(VISIBLE);
            } else {
                tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNumber);
                tvLetter.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLetter);

                // imageId is reused for the number image; a number image replaces the number text
                // and gets the same foreground tint.
                imageId = ta.getResourceId(R.styleable.PadButton_imageNumber, 0);
                if (imageId != 0) {
                    ivNumberImage.setImageResource(imageId);
                    ivNumberImage.setColorFilter(m_foreColor, PorterDuff.Mode.SRC_IN);

                    tvNumber.setVisibility(View.INVISIBLE);
                    ivNumberImage.setVisibility(View.VISIBLE);
                } else {
                    String text = ta.getString(R.styleable.PadButton_number);
                    if (text != null) {
                        tvNumber.setText(text);
                    }
                    tvNumber.setTextColor(m_foreColor);

                    tvNumber.setVisibility(View.VISIBLE);
                    // The unused number child is GONE here, while the image branch above leaves it
                    // INVISIBLE and still holding its layout space.
                    ivNumberImage.setVisibility(View.GONE);
                }
                String text = ta.getString(R.styleable.PadButton_letter);
                if (text != null) {
                    tvLetter.setText(text);
                    tvLetter.setTextColor(m_foreColor);

                    tvLetter.setVisibility(View.VISIBLE);
                } else {
                    // Without a letter attribute the letter line is GONE and takes no space.
                    tvLetter.setVisibility(View.GONE);
                }
                llText.setVisibility(VISIBLE);
                llImage.setVisibility(GONE);
            }

            ta.recycle();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one slot for state_checked, merged in only while m_checked is true; this is
        // what lets the checked entry of the background match.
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

    /**
     * Does not call updateState; the checked look comes only from the background's checked entry
     * after refreshDrawableState.
     */
    @Override
    public void setChecked(boolean checked) {
        m_checked = checked;

        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!m_checked);
    }

    /**
     * Sets the main image only; its tint stays as set by the last updateState.
     */
    public void setImage(int id) {
        ivImage.setImageResource(id);
    }

    /**
     * Each state gets a fill layer with a stroked border layer on top, all sharing one RectShape,
     * with a stroke width of borderThick pixels.
     */
    private void createButtonBackground(int fill, int pressed, int checked, int border, int borderThick) {
        StateListDrawable states = new StateListDrawable();
        states.setExitFadeDuration(0);
        RectShape rectShape = new RectShape();

        ShapeDrawable pressedFill = new ShapeDrawable(rectShape);
        pressedFill.getPaint().setColor(pressed);
        ShapeDrawable pressedBorder = new ShapeDrawable(rectShape);
        pressedBorder.getPaint().setColor(border);
        pressedBorder.getPaint().setStyle(Paint.Style.STROKE);
        pressedBorder.getPaint().setStrokeWidth(borderThick);
        Drawable[] pressedDrawables = {
                pressedFill,
                pressedBorder
        };
        LayerDrawable pressedLayer = new LayerDrawable(pressedDrawables);
        // Order matters because the first matching entry wins: pressed beats checked, checked
        // beats plain enabled, and the empty set goes last to cover the disabled view. A key that
        // is both pressed and checked shows the pressed fill.
        states.addState(new int[]{
                android.R.attr.state_enabled,
                android.R.attr.state_pressed}, pressedLayer);

        ShapeDrawable checkedFill = new ShapeDrawable(rectShape);
        checkedFill.getPaint().setColor(checked);
        ShapeDrawable checkedBorder = new ShapeDrawable(rectShape);
        checkedBorder.getPaint().setColor(border);
        checkedBorder.getPaint().setStyle(Paint.Style.STROKE);
        checkedBorder.getPaint().setStrokeWidth(borderThick);
        Drawable[] checkedDrawables = {
                checkedFill,
                checkedBorder
        };
        LayerDrawable checkedLayer = new LayerDrawable(checkedDrawables);
        states.addState(new int[]{
                android.R.attr.state_enabled,
                android.R.attr.state_checked}, checkedLayer);

        ShapeDrawable normalFill = new ShapeDrawable(rectShape);
        normalFill.getPaint().setColor(fill);
        ShapeDrawable normalBorder = new ShapeDrawable(rectShape);
        normalBorder.getPaint().setColor(border);
        normalBorder.getPaint().setStyle(Paint.Style.STROKE);
        normalBorder.getPaint().setStrokeWidth(borderThick);
        Drawable[] normalDrawables = {
                normalFill,
                normalBorder
        };
        LayerDrawable normalLayer = new LayerDrawable(normalDrawables);
        states.addState(new int[]{
                android.R.attr.state_enabled}, normalLayer);

        // Disabled keys draw the same fill and border as enabled ones; only the image tint
        // changes, through updateState.
        ShapeDrawable defaultFill = new ShapeDrawable(rectShape);
        defaultFill.getPaint().setColor(fill);
        ShapeDrawable defaultBorder = new ShapeDrawable(rectShape);
        defaultBorder.getPaint().setColor(border);
        defaultBorder.getPaint().setStyle(Paint.Style.STROKE);
        defaultBorder.getPaint().setStrokeWidth(borderThick);
        Drawable[] defaultDrawables = {
                defaultFill,
                defaultBorder
        };
        LayerDrawable defaultLayer = new LayerDrawable(defaultDrawables);
        states.addState(new int[]{}, defaultLayer);

        setBackground(states);
    }

    /**
     * Picks m_disabledForeColor when the view is disabled; the number and letter text colors are
     * set once in init and not changed here.
     */
    private void updateState() {
        int foreColor = m_foreColor;
        foreColor = !isEnabled() ? m_disabledForeColor : foreColor;
        ivImage.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
    }
}
