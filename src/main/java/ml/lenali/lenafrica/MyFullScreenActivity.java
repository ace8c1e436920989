/*
 * Full-screen photo viewer: the layout is set before the view lookup, the action bar is hidden,
 * and ImageLoader fills the view from the intent's image address.
 */
package ml.lenali.lenafrica;

import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the photo at the "image_url" extra over the whole screen.
 */
public class MyFullScreenActivity extends BaseCompatActivity {

    protected ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_full_screen);
        hideActionBar();

        photoView = findViewById(R.id.full_screen_photo);
        ImageLoader.loadImage(getIntent().getStringExtra("image_url"), photoView);
    }
}
