// Stand-in for a letter-avatar drawable library (not served): the app's callers import it from
// four package names; this one class serves them all. Written from AppUtils' use of it.
package avatar.letter.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** A letter in white on a shape filled with a colour. */
public class AvatarDrawable extends Drawable {
    // CircleImageView paints a drawable into a bitmap of its intrinsic size, so it needs one.
    private static final int SIZE = 144;

    private final String text;
    private final boolean round;
    private final int borderThickness;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private AvatarDrawable(Builder builder, String text, int color) {
        this.text = text;
        this.round = builder.round;
        this.borderThickness = builder.borderThickness;
        shapePaint.setColor(color);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderThickness);
        borderPaint.setColor(Color.rgb((int) (Color.red(color) * 0.8f), (int) (Color.green(color) * 0.8f),
                (int) (Color.blue(color) * 0.8f)));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF shape = new RectF(bounds);
        if (round) {
            canvas.drawOval(shape, shapePaint);
        } else {
            canvas.drawRect(shape, shapePaint);
        }
        if (borderThickness > 0) {
            shape.inset(borderThickness / 2f, borderThickness / 2f);
            if (round) {
                canvas.drawOval(shape, borderPaint);
            } else {
                canvas.drawRect(shape, borderPaint);
            }
        }
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return SIZE;
    }

    @Override
    public int getIntrinsicHeight() {
        return SIZE;
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shapePaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** How the drawable looks: a rectangle with no border unless told otherwise. */
    public static class Builder {
        private boolean round;
        private int borderThickness;

        private Builder() {
        }

        /** A border of this many pixels, in a darker shade of the fill colour. */
        public Builder withBorder(int thickness) {
            borderThickness = thickness;
            return this;
        }

        /** An oval (a circle when the bounds are square) instead of a rectangle. */
        public Builder round() {
            round = true;
            return this;
        }

        public AvatarDrawable build(String text, int color) {
            return new AvatarDrawable(this, text, color);
        }
    }

    /** Picks a colour for a key from a fixed palette, always the same for the same key. */
    public static class ColorGenerator {
        public static final ColorGenerator MATERIAL = new ColorGenerator(new int[] {
                0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1, 0xFF3949AB, 0xFF1E88E5,
                0xFF039BE5, 0xFF00ACC1, 0xFF00897B, 0xFF43A047, 0xFF7CB342, 0xFFF4511E,
                0xFF6D4C41, 0xFF757575, 0xFF546E7A
        });

        private final int[] colors;

        private ColorGenerator(int[] colors) {
            this.colors = colors;
        }

        public int getColor(Object key) {
            return colors[Math.floorMod(key.hashCode(), colors.length)];
        }
    }
}
