/*
 * Makes oval drawables filled with one of five palette colours, picked either at random or by
 * position.
 */
package ml.lenali.lenafrica.core.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import java.util.Random;

import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.R;

/**
 * Coloured circles used as avatar backgrounds when a caller has no picture.
 */
public class UiUtils {

    private static final int[] CIRCLE_COLORS = {
            R.color.call_circle_1, R.color.call_circle_2, R.color.call_circle_3,
            R.color.call_circle_4, R.color.call_circle_5
    };

    private static final Random random = new Random();

    public static Drawable getRandomColorCircleDrawable() {
        // nextInt gives 0 to 4, which is always a valid index.
        return getColorCircleDrawable(random.nextInt(CIRCLE_COLORS.length));
    }

    /**
     * The same position always gives the same colour, e.g. a user id.
     */
    public static Drawable getColorCircleDrawable(int colorPosition) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(ContextCompat.getColor(LenaliApplication.getInstance(),
                CIRCLE_COLORS[Math.abs(colorPosition % CIRCLE_COLORS.length)]));
        return drawable;
    }
}
