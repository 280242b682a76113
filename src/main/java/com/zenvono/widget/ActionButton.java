/*
 * Builds a button view from an inflated layout that shows either a tinted image or a text label,
 * chosen by whether an image resource is given in XML. Every constructor passes to init, which
 * reads the colors and the image from the Button attribute set and the label from the ActionButton
 * set. It then sets the background color and decides which of the two children is visible.
 */
package com.zenvono.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.zenvono.R;

public class ActionButton extends FrameLayout {

    ImageView ivImage;
    LinearLayout llImage;
    TextView tvAction;

    public ActionButton(Context context) {
        super(context);
        init(context, null);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.widget_action_button, this);
        tvAction = findViewById(R.id.tv_action);
        llImage = findViewById(R.id.ll_image);
        ivImage = findViewById(R.id.iv_image);

        if (attrs != null) {
            int imageId = 0;
            int fore;
            int back;

            TypedArray ta = context.obtainStyledAttributes(

                    attrs, R.styleable.Button, 0, 0);

            // These values are read by fixed array positions rather than by the generated index
            // constants, so they depend on the order of attributes in the Button styleable. The
            // defaults are a black foreground and a transparent background.
            fore = ta.getColor(4, Color.BLACK);
            back = ta.getColor(0, Color.TRANSPARENT);
            imageId = ta.getResourceId(5, 0);
            setBackgroundColor(back);

            ta.recycle();

            ta = context.obtainStyledAttributes(

                    attrs, R.styleable.ActionButton, 0, 0);

            // With an image, the text view becomes INVISIBLE rather than GONE, so it still takes
            // part in layout; the else branch does the same to the image block.
            if (imageId != 0) {
                ivImage.setImageResource(imageId);
                ivImage.setColorFilter(fore, PorterDuff.Mode.SRC_IN);
                tvAction.setVisibility(View.INVISIBLE);
                llImage.setVisibility(View.VISIBLE);
            } else {
                String text = ta.getString(0);
                if (text != null) {
                    tvAction.setText(text);
                }
                tvAction.setTextColor(fore);

                tvAction.setVisibility(View.VISIBLE);
                llImage.setVisibility(View.INVISIBLE);
            }

            ta.recycle();
        }
    }
}
