/*
 * Builds a vertical, centered tile: a row holding a 32 dp icon with a 16 dp star pinned to the
 * row's top end corner, then a header and a sub header. The star starts hidden and is shown
 * through setFavoriteVisibility. setBackground swaps in a rounded gradient and turns both texts
 * white.
 */
package com.evremex.systems.rentcafe.resident.controls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;

/**
 * A tile with an icon, a header and a sub header, and a favourite mark in its corner.
 */
public class IconTileView extends LinearLayout {
    private final ImageView mIcon;
    private final ImageView mFavorite;
    private final TextView mHeader;
    private final TextView mSubHeader;

    public IconTileView(Context context) {
        this(context, null);
    }

    public IconTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);
        // 8 dp on every side, converted to pixels by screen density.
        setPadding(padding, padding, padding, padding);

        // A FrameLayout lets the star sit at the end of the row while the icon stays centered,
        // without pushing the icon aside.
        FrameLayout iconRow = new FrameLayout(context);
        addView(iconRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mIcon = new ImageView(context);
        iconRow.addView(mIcon, new FrameLayout.LayoutParams((int) (32 * density), (int) (32 * density), Gravity.CENTER_HORIZONTAL));

        mFavorite = new ImageView(context);
        mFavorite.setImageResource(android.R.drawable.btn_star_big_on);
        // Hidden by default, so the star appears only where a caller turns it on.
        mFavorite.setVisibility(View.GONE);
        // 16 dp square at the top end; at density 2.0 it is 32 by 32 px.
        iconRow.addView(mFavorite, new FrameLayout.LayoutParams((int) (16 * density), (int) (16 * density), Gravity.END | Gravity.TOP));

        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER_HORIZONTAL);
        mHeader.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_text_color_base));
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSubHeader = new TextView(context);
        mSubHeader.setGravity(Gravity.CENTER_HORIZONTAL);
        mSubHeader.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light));
        addView(mSubHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The texts are handed out so callers can restyle them directly, for instance after
     * setBackground.
     */
    public TextView getHeader() {
        return mHeader;
    }

    public TextView getSubHeader() {
        return mSubHeader;
    }

    public void setHeaderText(String text) {
        mHeader.setText(text);
    }

    public void setSubHeaderText(String text) {
        mSubHeader.setText(text);
    }

    public void setIcon(int drawableRes) {
        mIcon.setImageResource(drawableRes);
    }

    public void setFavoriteVisibility(int visibility) {
        mFavorite.setVisibility(visibility);
    }

    /**
     * Sets a rounded background that runs from startColor at the top left to endColor at the
     * bottom right. The callers' gradients are dark, so the texts turn white.
     */
    public void setBackground(int startColor, int endColor) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{startColor, endColor});
        // The radius is 10 px and is not scaled by density.
        gradient.setCornerRadius(10.0f);
        setBackground(gradient);
        // Colors are set once here; a later setTextColor on either text through getHeader or
        // getSubHeader replaces the white.
        mHeader.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.white));
        mSubHeader.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.white));
    }
}
