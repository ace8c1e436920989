/*
 * Moves and shrinks a circular avatar image as the Toolbar it depends on changes position inside a
 * CoordinatorLayout. The constructor keeps a border width from styled attributes. On each
 * dependency change, computeLayoutAnchors caches toolbar and image measurements on first use.
 * onDependentViewChanged then uses those values to place and size the avatar from how far the
 * toolbar's Y has moved relative to the first Y it saw.
 */
package ml.lenali.lenafrica;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import de.hdodenhof.circleimageview.CircleImageView;

public class AvatarImageBehavior extends CoordinatorLayout.Behavior<CircleImageView> {
    private Context context;
    private int toolbarY;
    private int toolbarHalfHeight;
    private int centerX;
    private int insetX;
    private float initialY;
    private float scaleRatio;
    private int imageHeight;
    private float borderWidth;

    public AvatarImageBehavior(Context context, AttributeSet attrs) {
        this.context = context;


        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AvatarImageBehavior);
            ta.getDimension(2, 0);
            ta.getDimension(1, 0);
            ta.getDimension(5, 0);
            ta.getDimension(4, 0);
            ta.getDimension(3, 0);
            // borderWidth is the only attribute value kept; it is subtracted from heights when
            // computing the shrink and half of it is added to the horizontal inset.
            borderWidth = ta.getDimension(0, 0);

            ta.recycle();
        }
        initDimensions();
        context.getResources().getDimension(R.dimen.spacing_normal);
    }

    private void loadImageWidth() {
        context.getResources().getDimension(R.dimen.image_width);
    }



    /**
     * Fills each anchor once, treating zero as not yet measured, so the values come from the first
     * call with the toolbar and image in their starting positions; a measurement that really is
     * zero is read again on every call.
     */
    private void computeLayoutAnchors(CircleImageView child, View dependency) {
        if (toolbarY == 0) {
            toolbarY = (int) dependency.getY();
        }

        if (toolbarHalfHeight == 0) {
            toolbarHalfHeight = (dependency.getHeight() / 2);
        }

        if (imageHeight == 0) {
            imageHeight = child.getHeight();
        }

        if (centerX == 0) {
            centerX = (int) (child.getX() + (child.getWidth() / 2));
        }

        if (insetX == 0) {
            insetX = context.getResources()
                    .getDimensionPixelOffset(R.dimen.abc_action_bar_content_inset_material)
                    + (int) borderWidth / 2;
        }

        if (initialY == 0f) {
            initialY = dependency.getY();
        }

        // Example: image height 100, border 4, toolbar Y 200 and half height 50 give 96 / 300 =
        // 0.32, the fraction of the starting Y below which the image starts to shrink.
        if (scaleRatio == 0f) {
            scaleRatio = (child.getHeight() - borderWidth) /
                    ((toolbarY - toolbarHalfHeight) * 2f);
        }
    }

    private void initDimensions() {
        loadImageWidth();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, CircleImageView child, View dependency) {
        return dependency instanceof Toolbar;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, CircleImageView child, View dependency) {
        computeLayoutAnchors(child, dependency);

        // Ratio of the toolbar's current Y to its first recorded Y: 1 at the start, falling as Y
        // decreases.
        float currentYPercentage = dependency.getY() / (int) initialY;

        if (currentYPercentage < scaleRatio) {
            // Example: with scaleRatio 0.32 and a ratio of 0.16 this gives 0.5, so the image loses
            // half of (imageHeight - borderWidth), e.g. 100 - 48 = 52 pixels wide and tall, and
            // moves halfway from its center toward the inset.
            float possibleInterpolatedPercentage =
                    (scaleRatio - currentYPercentage) / scaleRatio;
            float currentX = ((centerX - insetX) * possibleInterpolatedPercentage)
                    + (child.getHeight() / 2);
            float currentY = (toolbarY - toolbarHalfHeight) *
                    (1 - currentYPercentage) + (child.getHeight() / 2);
            child.setX(centerX - currentX);
            child.setY(toolbarY - currentY);

            float scale = (imageHeight - borderWidth) * possibleInterpolatedPercentage;
            ViewGroup.MarginLayoutParams lp = (CoordinatorLayout.LayoutParams)child.getLayoutParams();
            lp.width  = (int) (imageHeight - scale);
            lp.height = (int) (imageHeight - scale);
            child.setLayoutParams(lp);
        } else {
            // Above the threshold the image keeps its full cached height and stays centered on
            // centerX; only its Y follows the toolbar.
            float currentY = ((toolbarY - toolbarHalfHeight) *
                    (1 - currentYPercentage)) + (imageHeight / 2);
            child.setX(centerX - (child.getWidth() / 2));
            child.setY(toolbarY - currentY);
            ViewGroup.MarginLayoutParams lp = (CoordinatorLayout.LayoutParams)child.getLayoutParams();
            lp.height = imageHeight;
            lp.width = imageHeight;
            child.setLayoutParams(lp);
        }

        // Returning true tells CoordinatorLayout that the child's size or position changed.
        return true;
    }

}
