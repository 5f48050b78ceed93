package com.evremex.systems.rentcafe.resident.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's theme colours. A colour resource can be overridden per property (white label): the
 * overrides are kept in the "color_manager" preferences as resource entry name to ARGB value and
 * are loaded by setColorsFromDatabase; every other colour comes from the resources.
 */
public class ColorManager
{
    private static final String PREFS_NAME = "color_manager";
    private static ColorManager sInstance;

    private final Map<String, Integer> mOverrides = new HashMap<>();

    private ColorManager()
    {
    }

    public static synchronized ColorManager getInstance()
    {
        if (sInstance == null)
            sInstance = new ColorManager();
        return sInstance;
    }

    /**
     * Reloads the stored colour overrides.
     */
    public synchronized void setColorsFromDatabase(Context context)
    {
        mOverrides.clear();
        if (context == null)
            return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
        {
            if (entry.getValue() instanceof Integer)
                mOverrides.put(entry.getKey(), (Integer) entry.getValue());
        }
    }

    public synchronized int getColor(Context context, int colorRes)
    {
        if (!mOverrides.isEmpty())
        {
            try
            {
                Integer color = mOverrides.get(context.getResources().getResourceEntryName(colorRes));
                if (color != null)
                    return color;
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }
        return ContextCompat.getColor(context, colorRes);
    }

    public Drawable getDrawable(Context context, int drawableRes)
    {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /**
     * Thumb colours of a switch: the accent colour when on, a light grey when off.
     */
    public ColorStateList getSwitchButtonState(Context context)
    {
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{getColor(context, R.color.secondary), getColor(context, R.color.c_light_x3)});
    }

    /**
     * Track colours of a switch: the thumb colours, half transparent.
     */
    public ColorStateList getSwitchButtonTrackState(Context context)
    {
        int on = getColor(context, R.color.secondary);
        int off = getColor(context, R.color.c_light_x3);
        return new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{(on & 0x00FFFFFF) | 0x80000000, (off & 0x00FFFFFF) | 0x80000000});
    }
}
