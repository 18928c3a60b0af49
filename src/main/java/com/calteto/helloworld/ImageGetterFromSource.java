/*
 * Serves as the image getter for Html parsing by turning an image source name into a drawable
 * resource. It looks the name up first in the app's package and then among the framework's
 * drawables, returning null if neither has it. The drawable is stretched to the full screen width
 * with its aspect ratio kept, and it is colour-inverted when theme 1 is active.
 */
package com.calteto.helloworld;

import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.DisplayMetrics;

public class ImageGetterFromSource implements Html.ImageGetter {

    static public final String TAG = "** ImageGetter **";

    @Override
    public Drawable getDrawable(String source) {

        int id;
        Drawable drawable;

        id = StaticUtils._activity.getResources().getIdentifier(source, "drawable", StaticUtils._activity.getPackageName());
        if (id == 0) {
            // the drawable resource wasn't found in our package, maybe it is a stock android drawable?
            id = StaticUtils._activity.getResources().getIdentifier(source, "drawable", "android");
        }
        if (id == 0) {
            // prevent a crash if the resource still can't be found
            return null;
        }
        else {
            drawable = StaticUtils._activity.getResources().getDrawable(id);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        StaticUtils._activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // The height follows the width ratio. For example, a 1080-pixel screen and a 200x100 image
        // give 1080*100/200 = 540. The division is integer, so rounding happens after truncation.
        int scaledHeight = Math.round(screenWidth * intrinsicHeight / intrinsicWidth);
        if(RadioApplication.theme == 1) {
            drawable.setColorFilter(new ColorMatrixColorFilter(NEGATIVE));
        } else {
            drawable.clearColorFilter();
        }
        drawable.setBounds(0, 0, screenWidth, scaledHeight);

        return drawable;
    }

    /**
     * Colour matrix that maps each colour channel c to 255 - c and keeps alpha. For example, red
     * 200 becomes 55.
     */
    private static final float[] NEGATIVE = {
            -1.0f,     0,     0,    0, 255, // red
            0, -1.0f,     0,    0, 255, // green
            0,     0, -1.0f,    0, 255, // blue
            0,     0,     0, 1.0f,   0  // alpha
    };
}
