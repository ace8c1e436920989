// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar): no video is played.
package com.google.android.youtube.player;

import android.app.Activity;

/** The activity a YouTubePlayerView lives in. */
public class YouTubeBaseActivity extends Activity {
}
