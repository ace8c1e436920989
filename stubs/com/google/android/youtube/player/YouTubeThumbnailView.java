// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar).
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView for a video thumbnail; the app loads the image into it itself. */
public class YouTubeThumbnailView extends ImageView {
    /**
     * This class has no initialize method or thumbnail loader, unlike the player API's.
     */
    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
