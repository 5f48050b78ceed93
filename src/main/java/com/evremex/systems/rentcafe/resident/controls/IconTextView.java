/*
 * Lays out a horizontal row of a fixed-size icon beside a column of three texts whose colors come
 * from ColorManager. setBackground paints a rounded two-color gradient and turns every text white.
 * It also sets a flag that the sub header's own setTextColor reads, so later color changes to that
 * text stay white while the other two can be recolored.
 */
package com.evremex.systems.rentcafe.resident.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;

/**
 * A row with an icon and, beside it, a header, a sub text and a link text.
 */
public class IconTextView extends LinearLayout {
    private final ImageView mImageView;
    private final TextView mHeader;
    private final TextView mSubHeader;
    private final TextView mLinkText;
    /** Set once a caller's dark gradient is the background. */
    private boolean mOnGradient;

    public IconTextView(Context context) {
        this(context, null);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        float density = getResources().getDisplayMetrics().density;
        // 24 dp icon and 8 dp gap in pixels; at density 3.0 that is 72 px and 24 px.
        int iconSize = (int) (24 * density);
        int spacing = (int) (8 * density);

        mImageView = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        iconParams.setMarginEnd(spacing);
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        addView(mImageView, iconParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Width 0 with weight 1 lets the texts fill what the icon leaves.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mHeader = new TextView(context);
        mHeader.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_text_color_base));
        texts.addView(mHeader);

        // Subclassed so every color set on the sub header, by this class or by a caller through
        // getSubHeader, is replaced by white once mOnGradient is true.
        mSubHeader = new TextView(context) {
            @Override
            public void setTextColor(int color) {
                // The bank-for-refunds button picks c_light_x1 (dark by day) after its gradient.
                super.setTextColor(mOnGradient ? Color.WHITE : color);
            }
        };
        // mOnGradient is still false here, so the light color applies.
        mSubHeader.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light));
        texts.addView(mSubHeader);

        mLinkText = new TextView(context);
        mLinkText.setTextColor(ColorManager.getInstance().getColor(context, R.color.secondary));
        texts.addView(mLinkText);
    }

    public TextView getHeader() {
        return mHeader;
    }

    public TextView getSubHeader() {
        return mSubHeader;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setHeaderText(String text) {
        mHeader.setText(text);
    }

    public void setSubText(String text) {
        mSubHeader.setText(text);
    }

    public void setSubTextVisible(int visibility) {
        mSubHeader.setVisibility(visibility);
    }

    public void setLinkText(String text) {
        mLinkText.setText(text);
    }

    public void setLinkTextVisible(int visibility) {
        mLinkText.setVisibility(visibility);
    }

    public void setIcon(int drawableRes) {
        mImageView.setImageResource(drawableRes);
    }

    public void setIcon(int drawableRes, int tint) {
        mImageView.setImageResource(drawableRes);
        // The tint stays on the image view, so it also colors icons set later with the
        // one-argument setIcon.
        mImageView.setColorFilter(tint);
    }

    public void setIconVisibility(int visibility) {
        mImageView.setVisibility(visibility);
    }

    /**
     * Sets a rounded background that runs from startColor at the top left to endColor at the
     * bottom right. The callers' gradients are dark, so the texts turn white.
     */
    public void setBackground(int startColor, int endColor) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{startColor, endColor});
        // The radius is in pixels and not scaled by density.
        gradient.setCornerRadius(10.0f);
        setBackground(gradient);
        // Set before the color calls below; the sub header's white then comes from its override,
        // whatever color is passed.
        mOnGradient = true;
        // Header and link text stay white only until a caller sets another color; unlike the sub
        // header, they keep no flag.
        mHeader.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.white));
        mSubHeader.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.white));
        mLinkText.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.white));
    }
}
