/*
 * Draws a checkable tab whose background is built in code from two colors and a corner shape
 * chosen by alignment. Construction reads the colors and alignment from the Tab attributes, builds
 * a state list holding checked and unchecked layer pairs, then sets the text color. Each
 * setChecked call refreshes the drawable state, so onCreateDrawableState can add state_checked and
 * the background swaps layers; it then recolors the text. In both states the text takes the
 * opposite color of the fill.
 */
package com.zenvono.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.zenvono.R;

public class Tab extends androidx.appcompat.widget.AppCompatTextView implements Checkable {
    /**
     * Merged into the drawable state while checked, so the checked entry of the background
     * matches.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    /**
     * Ids correspond to the integer values of the alignment attribute, and Center is the default.
     * fromInt returns null for an unknown id.
     */
    private enum Alignment {
        Left(0),
        Right(1),
        Center(2);

        private int m_id;
        private Alignment(int id) { m_id = id; }
        public int toInt() { return m_id; }

        public static Alignment fromInt(int id)
        {
            for (Alignment r : values()) {
                if (r.m_id == id) {
                    return r;
                }
            }

            return null;
        }
    }

    boolean m_checked;
    int     m_color;
    int     m_checkedColor;

    public Tab(Context context) {
        super(context);
        init(context, null);
    }

    public Tab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public Tab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        m_checked = false;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.Tab, 0,0);

            // Colors are read only when attributes are given. With the one-argument constructor
            // both stay 0, and no background or text color is set here.
            m_color          = a.getColor(R.styleable.Tab_color,           ContextCompat.getColor(context, R.color.colorPrimary));
            m_checkedColor   = a.getColor(R.styleable.Tab_checked_color,   ContextCompat.getColor(context, R.color.colorTabSelected));

            Alignment alignment = Alignment.fromInt(a.getInteger(R.styleable.Tab_alignment, Alignment.Center.toInt()));

            createBackground(context, alignment);

            a.recycle();

            updateState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested because mergeDrawableStates writes state_checked into the
        // spare room of this array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public boolean isChecked() {
        return m_checked;
    }

    @Override
    public void setChecked(boolean checked) {
        m_checked = checked;
        // Refreshing makes the background query onCreateDrawableState again and pick the checked
        // or unchecked layer.
        refreshDrawableState();

        updateState();
    }

    @Override
    public void toggle() {
        setChecked(!m_checked);
    }

    private void createBackground(Context context, Alignment alignment)
    {
        StateListDrawable sld = new StateListDrawable();
        // A zero fade makes the switch between states immediate.
        sld.setExitFadeDuration(0);

        int nBorderRadius = context.getResources().getDimensionPixelSize(R.dimen.dimenTabBorderRadius);
        int nBorderThick  = context.getResources().getDimensionPixelSize(R.dimen.dimenTabBorderThick);

        RoundRectShape rr = null;

        // RoundRectShape takes four x/y radius pairs clockwise from top-left. Left rounds only its
        // outer corners, so a 10 px radius gives {10,10,0,0,0,0,10,10}. Right mirrors that, and
        // Center keeps all corners square.
        switch (alignment)
        {
            case Left: {
                float radii[] = {(float) nBorderRadius, (float) nBorderRadius,//top left
                        0.0f, 0.0f,                       //top right
                        0.0f, 0.0f,                       //bottom right
                        (float) nBorderRadius, (float) nBorderRadius};//bottom left
                rr = new RoundRectShape(radii, null, null);
            } break;

            case Right: {
                float radii[] = {0.0f, 0.0f,                       //top left
                        (float) nBorderRadius, (float) nBorderRadius,//top right
                        (float) nBorderRadius, (float) nBorderRadius,//bottom right
                        0.0f, 0.0f};                       //bottom left
                rr = new RoundRectShape(radii, null, null);
            } break;

            case Center:
            default: {
                float radii[] = {0.0f, 0.0f,//top left
                        0.0f, 0.0f,//top right
                        0.0f, 0.0f,//bottom right
                        0.0f, 0.0f};//bottom left
                rr = new RoundRectShape(radii, null, null);
            } break;
        }

        // Checked look: fill and outline both use the checked color, with the stroke layered over
        // the fill.
        ShapeDrawable checkedFill = new ShapeDrawable(rr);
        checkedFill.getPaint().setColor(m_checkedColor);

        ShapeDrawable checkedStroke = new ShapeDrawable(rr);
        checkedStroke.getPaint().setColor(m_checkedColor);
        checkedStroke.getPaint().setStyle(Paint.Style.STROKE);
        checkedStroke.getPaint().setStrokeWidth(nBorderThick);

        Drawable[] checkedDrawable = new Drawable[] { checkedFill, checkedStroke };
        LayerDrawable checkedLayerDrawable = new LayerDrawable(checkedDrawable);
        // The state list uses the first entry whose states all match. The checked entry must
        // therefore precede the enabled-only entry, which would also match a checked tab.
        sld.addState(new int[]{ android.R.attr.state_enabled, android.R.attr.state_checked}, checkedLayerDrawable);

        ShapeDrawable uncheckedFill = new ShapeDrawable(rr);
        uncheckedFill.getPaint().setColor(m_color);

        ShapeDrawable uncheckedStroke = new ShapeDrawable(rr);
        // The unchecked outline still uses the checked color, so an unchecked tab shows its normal
        // fill framed in that color.
        uncheckedStroke.getPaint().setColor(m_checkedColor);
        uncheckedStroke.getPaint().setStyle(Paint.Style.STROKE);
        uncheckedStroke.getPaint().setStrokeWidth(nBorderThick);

        Drawable[] uncheckedDrawable = new Drawable[] { uncheckedFill, uncheckedStroke };
        LayerDrawable uncheckedLayerDrawable = new LayerDrawable(uncheckedDrawable);
        sld.addState(new int[]{android.R.attr.state_enabled}, uncheckedLayerDrawable);

        this.setBackground(sld);
    }

    private void updateState() {
        // Checked text uses m_color over the checked fill, and unchecked text uses m_checkedColor
        // over the normal fill.
        setTextColor(isChecked() ? m_color : m_checkedColor);
    }
}
