/*
 * Fills a person's profile screen from the hosting LenaPeopleDetailsActivity. setupUI looks up
 * every view in that activity, not in the item view, and the other methods write into those
 * fields, so setupUI has to run first. Profile audio is picked from the person's name, profession
 * and city audio URLs, in that order, and goes through setupFilePlayer with the shared
 * mLenaPlayer. On the author player it starts at once by clicking the play button; on the floating
 * player it is only prepared. The toolbar menu, floating icon and main photo are rebuilt from
 * mLenaPerson, and contact actions are passed to mListener, taken from the LenaliActivity
 * singleton when one exists.
 */
package ml.lenali.lenafrica.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import avatar.letter.drawable.AvatarDrawable;
import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.BaseCompatActivity;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.ImageLoader;
import ml.lenali.lenafrica.LenaPeopleDetailsActivity;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.PlayerInstance;
import ml.lenali.lenaplayer.PlayerListener;

/**
 * Most fields are public, and each view field stays null until setupUI finds a view with the
 * matching id in the hosting activity.
 */
public class LenaPeopleViewHolder extends LenaPersonViewHolder {

    private final String TAG = "LenaPeopleViewHolder";
    /**
     * The person, followers and followings references each sit next to a ValueEventListener field,
     * because Firebase removes a listener only through the reference it was added to.
     */
    public DatabaseReference mPersonRef;
    public ValueEventListener mLenaPersonListener;
    public DatabaseReference mFollowersRef;
    public ValueEventListener mFollowersListener;
    public DatabaseReference mFollowingsRef;
    public ValueEventListener mFollowingsListener;
    public ValueEventListener mFollowingListener;
    public ValueEventListener mLikeListener;
    public ValueEventListener mViewedListener;
    public ValueEventListener mShareListener;
    public ImageView mPersonLikeIcon;
    public AppCompatTextView mNumLikesText;
    public ImageView mCommentIcon;
    public ImageView mNumFollowersIcon;
    public AppCompatTextView mNumFollowersText;
    public ImageView mFollowingIcons;
    public AppCompatTextView mNumFollowingsText;
    public ImageView mViewedIcon;
    public AppCompatTextView mNumViewedText;
    public ImageView mMainPhotoView;
    public AppBarLayout mAppBarLayout;
    public CircleImageView mBackHackIcon;
    public FloatingActionButton mFloatingPlayerFab;
    public LenaPlayerFab mLenaFloatingPlayerFab;
    public ProgressBar mFloatingPlayInfiniteProgressBar;
    public ProgressBar mFloatingPlayProgressBar;
    public AppCompatTextView mMainFrameTitle;
    public AppCompatTextView mMainFrameSubtitle1;
    public AppCompatTextView mMainFrameSubtitle2;
    public LinearLayout mMainFrameTitleLayout;
    public CircleImageView mFloatingIcon;
    /**
     * The two title flags are only initialised here, in the constructor, to title hidden and title
     * container shown.
     */
    public boolean mIsTheTitleVisible;
    public boolean mIsTheTitleContainerVisible;
    /**
     * The hosting details screen. View lookups, the toolbar's back and overflow handling, the
     * image-load guards and showUserDetail all go through it. setupUI and showUserDetail do
     * nothing when it is null.
     */
    LenaPeopleDetailsActivity mLenaMessagesListActivity;
    public ImageView mAuthorEditIcon;

    /**
     * setLikeStatus treats any value other than LIKED, null included, as not liked.
     */
    public enum LikeStatus{LIKED, NOT_LIKED}

    /**
     * itemView is passed to the base class, but this class's own views are bound from the hosting
     * activity in setupUI.
     */
    public LenaPeopleViewHolder(View itemView, LenaPeopleDetailsActivity lenaMessagesListActivity) {
        super(itemView);

        mLenaMessagesListActivity = lenaMessagesListActivity;

        // When the app lifecycle has not been marked launched, or no LenaliActivity instance
        // exists yet, a LenaliActivity is started with the request_parent extra so the rest of the
        // app has its root screen.
        if(!ActivityLifecycle.getInstance().isLaunched()

                ||
                !LenaliActivity.isInstantiated())
        {
            //Create empty launch activity and exit normally see LenaliActivity
            final Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
            intent.putExtra("request_parent", "move_to_back_requested");

            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from the
            // application context rather than from an activity.
            LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        }

        // startActivity is asynchronous, so on a cold start the instance usually does not exist
        // yet and mListener stays null here. The toolbar menu handler retries this lookup, and the
        // icon click handlers check for null.
        if(LenaliActivity.isInstantiated()) {
            mListener = LenaliActivity.getInstance();
        }

        // Initial values for the two title flags; nothing else in this class changes them.
        mIsTheTitleVisible      = false;
        mIsTheTitleContainerVisible = true;
    }

    /**
     * Plays the first non-null URL among name, profession and city audio. For example, with name
     * null, profession "p" and city "c", only "p" is handed to setupFilePlayer. When setup
     * succeeds, the author fab parts are shown and the play button is clicked to start right away.
     * When it fails, all four parts are hidden. If the person is missing or has no URL, the fab
     * and audio icon are hidden and nothing is set up.
     */
    @Override
    protected void playAuthorAudio() {
        // checking if input is null

        if (mLenaPerson == null || (mLenaPerson.getNameAudioUrl() == null &&
                mLenaPerson.getProfessionAudioUrl() == null &&
                mLenaPerson.getCityAudioUrl() == null)) {

            //We should not play anything or we must hide the profile audio icon
            hideAuthorAudioIcon();

            // The fab layout can be absent when the screen's layout lacks
            // author_player_fab_layout, so every visibility change on it is null-checked.
            if(mLenaAuthorPlayerFab != null){
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }

            return;
        }



        // These two bars are used without a null check. That needs setupUI to have found
        // author_player_fab_layout, since they are looked up inside it.
        mAuthorPlayProgressBar.setVisibility(View.GONE);
        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);

        // One listener drives the author fab: it is shown, and the audio icon hidden, when setup
        // starts, when setup completes and on start. It is hidden, and the icon shown again, after
        // setup or start fails, when start completes, on stop and on teardown.
        PlayerListener playerListener = new PlayerListener() {

            @Override
            public void onSetupStarted(PlayerInstance instance, Object tag) {
                if(mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }

                //Hide the profile audio icon
                hideAuthorAudioIcon();
            }

            @Override
            public void onSetupCompleted(PlayerInstance instance, Object tag, int duration) {
                if(mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }
                //Hide the profile audio icon
                hideAuthorAudioIcon();
            }

            @Override
            public void onSetupFailed(PlayerInstance instance, Object tag, String error) {
                if (error != null) {
                    // Call failed setup
                    if (mListener instanceof BaseCompatActivity) {
                        // A null error shows no message. An error that matches the generic
                        // play-audio string, ignoring case, is shown as is; any other text is
                        // replaced by that generic string. Messages appear only when mListener is
                        // a BaseCompatActivity.
                        if (error.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                            ((BaseCompatActivity) mListener).showShortMessage(error);
                        } else {
                            ((BaseCompatActivity) mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                        }
                    }

                }

                if(mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }

                //Show the profile audio icon
                showAuthorAudioIcon();

            }

            @Override
            public void onStartCompleted(PlayerInstance instance, Object tag) {
                if(mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }

                //Show the profile audio icon
                showAuthorAudioIcon();
            }

            @Override
            public void onStartFailed(PlayerInstance instance, Object tag, String error) {
                if(mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }

                //Show the profile audio icon
                showAuthorAudioIcon();
            }

            @Override
            public void onStart(PlayerInstance instance, Object tag) {
                if(mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }

                //Hide the profile audio icon
                hideAuthorAudioIcon();
            }

            // Pausing leaves the fab and audio icon exactly as they were.
            public void onPause(PlayerInstance instance, Object tag) {

            }

            @Override
            public void onStop(PlayerInstance instance, Object tag) {
                if(mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }

                //Show the profile audio icon
                showAuthorAudioIcon();
            }

            @Override
            public void onTeardown(PlayerInstance instance, Object tag) {

                if(mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }

                //Show the profile audio icon
                showAuthorAudioIcon();
            }
        };

        // Setting up the player

        if (mLenaPerson.getNameAudioUrl() != null) {
            //Setting lena profile audio player

            if(setupFilePlayer(mLenaPlayer,
                    mLenaAuthorPlayerFab,
                    mAuthorPlayerFab,
                    mAuthorPlayInfiniteProgressBar,
                    mAuthorPlayProgressBar,
                    mLenaPerson.getNameAudioUrl(),
                    playerListener, null, null, null)) {

                // setupFilePlayer returned true, so the whole author player is made visible before
                // playback begins.
                if(mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                }

                if(mAuthorPlayerFab != null) {
                    mAuthorPlayerFab.setVisibility(View.VISIBLE);
                }

                if(mAuthorPlayInfiniteProgressBar != null) {
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                }

                if(mAuthorPlayProgressBar != null) {
                    mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                }

                //Hide the profile audio icon
                hideAuthorAudioIcon();

                // Playback is started by simulating a tap on the play button, so when that button
                // was not found the views are shown but this method starts nothing.
                if(mAuthorPlayerFab == null) return;

                // Start playing right away
                mAuthorPlayerFab.performClick();
            }
            else{

                // Setup failed, so every author player part is hidden and the audio icon keeps its
                // current state.
                if(mLenaAuthorPlayerFab != null) {
                    mLenaAuthorPlayerFab.setVisibility(View.GONE);
                }

                if(mAuthorPlayerFab != null) {
                    mAuthorPlayerFab.setVisibility(View.GONE);
                }

                if(mAuthorPlayInfiniteProgressBar != null) {
                    mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                }

                if(mAuthorPlayProgressBar != null) {
                    mAuthorPlayProgressBar.setVisibility(View.GONE);
                }

            }

        }
        else {
            //Next setting lena profession audio player

            String professionAudio = null;
            // Reached only when the name audio URL is null.
            professionAudio = mLenaPerson.getProfessionAudioUrl();
            if (professionAudio != null) {
                // Same success and failure handling as the name branch, using the profession URL.
                if(setupFilePlayer(mLenaPlayer,
                        mLenaAuthorPlayerFab,
                        mAuthorPlayerFab,
                        mAuthorPlayInfiniteProgressBar,
                        mAuthorPlayProgressBar,
                        mLenaPerson.getProfessionAudioUrl(),
                        playerListener, null, null, null)) {

                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }

                    if(mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }

                    if(mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }

                    if(mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                    }

                    //Hide the profile audio icon
                    hideAuthorAudioIcon();

                    // Without the play button nothing can be clicked, so the method ends after
                    // showing the views.
                    if(mAuthorPlayerFab == null) return;

                    mAuthorPlayerFab.performClick();

                }
                else{

                    // Profession setup failed; the author player is hidden.
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }

                    if(mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.GONE);
                    }

                    if(mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }

                    if(mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.GONE);
                    }
                }

            } else {
                //Next setting lena city audio player

                if(setupFilePlayer(mLenaPlayer,
                        mLenaAuthorPlayerFab,
                        mAuthorPlayerFab,
                        mAuthorPlayInfiniteProgressBar,
                        mAuthorPlayProgressBar,
                        mLenaPerson.getCityAudioUrl(),
                        playerListener, null, null, null)) {

                    // Reaching this branch means the name and profession URLs were null, and the
                    // guard at the top then guarantees the city URL is non-null.
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }

                    if(mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }

                    if(mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }

                    if(mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                    }

                    //Hide the profile audio icon
                    hideAuthorAudioIcon();

                    // As in the other branches, playback starts only through the play button's
                    // click.
                    if(mAuthorPlayerFab == null) return;

                    mAuthorPlayerFab.performClick();

                }
                else{
                    // City setup failed, so the author player is hidden.
                    if(mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }

                    if(mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.GONE);
                    }

                    if(mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }

                    if(mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    /**
     * Extends the base audio setup with the floating player. If the base setup fails, the floating
     * fab is hidden; if it succeeds, the floating player is prepared from the same person's URLs.
     */
    @Override
    public boolean setAuthorAudio(final String mediaUrl, final String profession, final String city) {

        boolean audioSetSuccessful = super.setAuthorAudio(mediaUrl, profession, city);

        if(!audioSetSuccessful){
            if(this.mLenaFloatingPlayerFab != null) {
                this.mLenaFloatingPlayerFab.setVisibility(View.GONE);
            }
        }
        else{
            //Now setup the floating audio player
            setupFloatingAudio();
        }

        if (this.mLenaFloatingPlayerFab != null) {
            mLenaAuthorPlayerFab.setVisibility(View.GONE);
        }

        //Hide the profile audio icon
        hideAuthorAudioIcon();

        // Returns the base class's result unchanged, whatever happened to the floating player.
        return audioSetSuccessful;
    }

    /**
     * Uses the same URL order as playAuthorAudio, but binds the floating fab, its play button and
     * its two progress bars, and never clicks play, so it only prepares playback. Both methods
     * pass the same mLenaPlayer field to setupFilePlayer.
     */
    protected void setupFloatingAudio() {
        // checking if input is null

        if (mLenaPerson == null || (mLenaPerson.getNameAudioUrl() == null &&
                mLenaPerson.getProfessionAudioUrl() == null &&
                mLenaPerson.getCityAudioUrl() == null)) {

            //We should not play anything or we must hide the profile audio icon
            hideAuthorAudioIcon();

            // The floating fab is hidden when there is no audio to prepare.
            if(mLenaFloatingPlayerFab != null){
                mLenaFloatingPlayerFab.setVisibility(View.GONE);
            }

            return;
        }



        // These bars are used without a null check, so setupUI must have found
        // floating_player_fab_layout.
        mFloatingPlayProgressBar.setVisibility(View.GONE);
        mFloatingPlayInfiniteProgressBar.setVisibility(View.GONE);

        // Only setup failures are acted on, so playback events never change the floating player's
        // visibility; that is left to the views handed to setupFilePlayer.
        PlayerListener playerListener = new PlayerListener() {

            @Override
            public void onSetupStarted(PlayerInstance instance, Object tag) {

            }

            @Override
            public void onSetupCompleted(PlayerInstance instance, Object tag, int duration) {

            }

            @Override
            public void onSetupFailed(PlayerInstance instance, Object tag, String error) {
                if (error != null) {
                    // Call failed setup
                    if (mListener instanceof BaseCompatActivity) {
                        // Same message rule as the author player: the generic play-audio text is
                        // always what the user sees.
                        if (error.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                            ((BaseCompatActivity) mListener).showShortMessage(error);
                        } else {
                            ((BaseCompatActivity) mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                        }
                    }

                }

            }

            @Override
            public void onStartCompleted(PlayerInstance instance, Object tag) {

            }

            @Override
            public void onStartFailed(PlayerInstance instance, Object tag, String error) {

            }

            @Override
            public void onStart(PlayerInstance instance, Object tag) {

            }

            public void onPause(PlayerInstance instance, Object tag) {

            }

            @Override
            public void onStop(PlayerInstance instance, Object tag) {

            }

            @Override
            public void onTeardown(PlayerInstance instance, Object tag) {

            }
        };

        // Setting up the player

        if (mLenaPerson.getNameAudioUrl() != null) {
            //Setting lena profile audio player

            if(setupFilePlayer(mLenaPlayer,
                    mLenaFloatingPlayerFab,
                    mFloatingPlayerFab,
                    mFloatingPlayInfiniteProgressBar,
                    mFloatingPlayProgressBar,
                    mLenaPerson.getNameAudioUrl(),
                    playerListener, null, null,
                    null)) {

                // After successful setup, all four floating parts are shown and the author audio
                // icon stays hidden.
                if(mLenaFloatingPlayerFab != null) {
                    mLenaFloatingPlayerFab.setVisibility(View.VISIBLE);
                }

                if(mFloatingPlayerFab != null) {
                    mFloatingPlayerFab.setVisibility(View.VISIBLE);
                }

                if(mFloatingPlayInfiniteProgressBar != null) {
                    mFloatingPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                }

                if(mFloatingPlayProgressBar != null) {
                    mFloatingPlayProgressBar.setVisibility(View.VISIBLE);
                }

                //Hide the profile audio icon
                hideAuthorAudioIcon();
            }
            else{

                // Floating setup with the name URL failed; every floating part is hidden.
                if(mLenaFloatingPlayerFab != null) {
                    mLenaFloatingPlayerFab.setVisibility(View.GONE);
                }

                if(mFloatingPlayerFab != null) {
                    mFloatingPlayerFab.setVisibility(View.GONE);
                }

                if(mFloatingPlayInfiniteProgressBar != null) {
                    mFloatingPlayInfiniteProgressBar.setVisibility(View.GONE);
                }

                if(mFloatingPlayProgressBar != null) {
                    mFloatingPlayProgressBar.setVisibility(View.GONE);
                }

            }

        }
        else {
            //Next setting lena profession audio player

            String professionAudio = null;
            // Profession audio is used only when no name audio URL exists.
            professionAudio = mLenaPerson.getProfessionAudioUrl();
            if (professionAudio != null) {
                if(setupFilePlayer(mLenaPlayer,
                        mLenaFloatingPlayerFab,
                        mFloatingPlayerFab,
                        mFloatingPlayInfiniteProgressBar,
                        mFloatingPlayProgressBar,
                        mLenaPerson.getProfessionAudioUrl(),
                        playerListener, null, null,
                        null)) {

                    // Profession setup succeeded, so the floating player is shown.
                    if(mLenaFloatingPlayerFab != null) {
                        mLenaFloatingPlayerFab.setVisibility(View.VISIBLE);
                    }

                    if(mFloatingPlayerFab != null) {
                        mFloatingPlayerFab.setVisibility(View.VISIBLE);
                    }

                    if(mFloatingPlayInfiniteProgressBar != null) {
                        mFloatingPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }

                    if(mFloatingPlayProgressBar != null) {
                        mFloatingPlayProgressBar.setVisibility(View.VISIBLE);
                    }

                    //Hide the profile audio icon
                    hideAuthorAudioIcon();
                }
                else{

                    // Profession setup failed, so the floating player is hidden.
                    if(mLenaFloatingPlayerFab != null) {
                        mLenaFloatingPlayerFab.setVisibility(View.GONE);
                    }

                    if(mFloatingPlayerFab != null) {
                        mFloatingPlayerFab.setVisibility(View.GONE);
                    }

                    if(mFloatingPlayInfiniteProgressBar != null) {
                        mFloatingPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }

                    if(mFloatingPlayProgressBar != null) {
                        mFloatingPlayProgressBar.setVisibility(View.GONE);
                    }
                }

            } else {
                //Next setting lena city audio player

                if(setupFilePlayer(mLenaPlayer,
                        mLenaFloatingPlayerFab,
                        mFloatingPlayerFab,
                        mFloatingPlayInfiniteProgressBar,
                        mFloatingPlayProgressBar,
                        mLenaPerson.getCityAudioUrl(),
                        playerListener, null, null,
                        null)) {

                    // City setup succeeded; as in the guard above, the city URL is non-null by
                    // now.
                    if(mLenaFloatingPlayerFab != null) {
                        mLenaFloatingPlayerFab.setVisibility(View.VISIBLE);
                    }

                    if(mFloatingPlayerFab != null) {
                        mFloatingPlayerFab.setVisibility(View.VISIBLE);
                    }

                    if(mFloatingPlayInfiniteProgressBar != null) {
                        mFloatingPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }

                    if(mFloatingPlayProgressBar != null) {
                        mFloatingPlayProgressBar.setVisibility(View.VISIBLE);
                    }

                    //Hide the profile audio icon
                    hideAuthorAudioIcon();
                }
                else{
                    // City setup failed, so the floating player is hidden.
                    if(mLenaFloatingPlayerFab != null) {
                        mLenaFloatingPlayerFab.setVisibility(View.GONE);
                    }

                    if(mFloatingPlayerFab != null) {
                        mFloatingPlayerFab.setVisibility(View.GONE);
                    }

                    if(mFloatingPlayInfiniteProgressBar != null) {
                        mFloatingPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }

                    if(mFloatingPlayProgressBar != null) {
                        mFloatingPlayProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    /**
     * Copies the icon shown by the base class onto the floating icon. A non-empty author name
     * gives a letter avatar, which serves as the placeholder for iconUrl. An empty name with a URL
     * gives a plain load, and no name and no URL give the unknown_small drawable. For example,
     * name "Awa" with iconUrl null leaves only the letter avatar path and loads nothing.
     */
    @Override
    public void setIcon(String iconUrl) {
        super.setIcon(iconUrl);

        if(mFloatingIcon == null){
            return;
        }

        //Set the floating icon

        if(mAuthorText != null && !mAuthorText.getText().toString().isEmpty()) {
            //We show the default icon with person name after failed image load
            AvatarDrawable defaultAvatar = AppUtils.showLetterAvatar(mAuthorText.getText().toString(), mFloatingIcon);

            // Loads are skipped while the hosting screen is finishing, so no image is started for
            // a screen that is closing.
            if (mLenaMessagesListActivity != null && !mLenaMessagesListActivity.isFinishing()) {

                // With no URL, only the letter avatar from showLetterAvatar is used.
                if(iconUrl != null) {
                    ImageLoader.loadImageWithPlaceholder(iconUrl, mFloatingIcon, defaultAvatar);
                }

            } else {

                // Without a usable hosting screen, the view's own context is checked instead, and
                // only when it is an Activity that is not finishing.
                if(mFloatingIcon.getContext() instanceof Activity
                        || mFloatingIcon.getContext() instanceof AppCompatActivity)
                {
                    Activity activity = (Activity) mFloatingIcon.getContext();
                    if (activity != null && !activity.isFinishing() && iconUrl != null) {
                        ImageLoader.loadImageWithPlaceholder(iconUrl, mFloatingIcon, defaultAvatar);
                    }

                }
            }
        }
        else if(iconUrl != null)
        {
            // No author name is available, so the icon is loaded without a letter-avatar
            // placeholder.
            if (mLenaMessagesListActivity != null && !mLenaMessagesListActivity.isFinishing()) {
                ImageLoader.loadImage(iconUrl, mFloatingIcon);
            } else {

                // Same fallback to the view's context as the branch above.
                if(mFloatingIcon.getContext() instanceof Activity
                        || mFloatingIcon.getContext() instanceof AppCompatActivity)
                {
                    Activity activity = (Activity) mFloatingIcon.getContext();
                    if (activity != null && !activity.isFinishing()) {
                        ImageLoader.loadImage(iconUrl, mFloatingIcon);
                    }
                }
            }

        }
        else{
            // Neither a name nor a URL is available, so a fixed placeholder is shown.
            mFloatingIcon.setImageResource(R.drawable.unknown_small);
        }

        // The click handler reads mLenaPerson when the click happens, so it follows later person
        // changes. Clicks do nothing until the person has a uid.
        mFloatingIcon.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                if(mLenaPerson == null || mLenaPerson.getUid() == null){
                    //Do nothing
                    return;
                }

                //Show user detail
                showUserDetail(mLenaPerson.getUid(), mLenaPerson.getId());
            }
        });

    }

    /**
     * Rebuilds the toolbar each call. Back goes to the hosting screen's onBackPressed, contact
     * items go to mListener, and the menu is re-inflated. Call, video call, chat and the edit icon
     * then depend on whether the person's uid equals DatabaseRefs.getLenaUid(), ignoring case, or
     * whether either uid is unknown.
     */
    @Override
    public void setupToolbar(Toolbar toolbar) {

        // Only the toolbar is null-checked; the hosting screen is used below without a check, so
        // it must be set before this is called.
        if(toolbar == null){
            return;
        }

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mLenaMessagesListActivity.onBackPressed();
            }
        });
        // The overflow icon is resolved against the hosting screen as context.
        toolbar.setOverflowIcon(ContextCompat.getDrawable(mLenaMessagesListActivity, R.drawable.ic_more_vert_white_24dp));
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The same deferred lookup as in the constructor, so menu actions work once
                // LenaliActivity exists even if it did not at construction.
                if (mListener == null && LenaliActivity.isInstantiated()) {
                    mListener = LenaliActivity.getInstance();
                }
                switch (item.getItemId()){
                    case R.id.action_chat:
                        // mListener may still be null after a cold start, so each contact action
                        // checks it first, like the icon click handlers in setupUI.
                        if (mListener != null) mListener.onMessageAuthorChat(mLenaPerson, null, null);
                        return true;
                    case R.id.action_voice:
                        if (mListener != null) mListener.onMessageAuthorAudioChat(mLenaPerson, null, null);
                        return true;
                    case R.id.action_call:
                        if (mListener != null) mListener.onMessageAuthorCall(mLenaPerson, null, null);
                        return true;
                    case R.id.action_video_call:
                        if (mListener != null) mListener.onMessageAuthorVideoCall(mLenaPerson, null, null);
                        return true;
                    // Search, done and delete are consumed with no action. Returning true stops
                    // other handlers; unknown ids fall through to false.
                    case R.id.action_search:
                        return true;
                    case R.id.action_done:
                        return true;
                    case R.id.action_delete:
                        return true;
                }

                return false;
            }
        });

        // Clearing before inflating keeps repeated calls from stacking duplicate menu items.
        if(toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_lenapeople_detail_toolbar);

            // Hide menu item
            if (toolbar.getMenu().findItem(R.id.action_hide) != null) {
                // The hide item is always hidden, whoever is shown.
                toolbar.getMenu().findItem(R.id.action_hide).setVisible(false);
            }

            if(mLenaPerson != null && mLenaPerson.getUid() != null &&
                    DatabaseRefs.getLenaUid() != null) {

                // Case-insensitive match on the uid: the person shown is the one DatabaseRefs
                // reports, so calling is hidden, chat is titled as a notebook and editing is
                // offered.
                if (mLenaPerson.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                    //Lena person detail shown

                    // Hide menu item
                    if (toolbar.getMenu().findItem(R.id.action_call) != null) {
                        toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
                    }

                    if (toolbar.getMenu().findItem(R.id.action_video_call) != null) {
                        toolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
                    }

                    if(toolbar.getMenu().findItem(R.id.action_chat) != null){
                        toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                    }

                    if(mAuthorEditIcon != null){
                        mAuthorEditIcon.setVisibility(View.VISIBLE);
                    }

                    // Returning here skips the block below that hides everything.
                    return;
                }
                else{
                    // Another profile shown

                    // Show menu item
                    if (toolbar.getMenu().findItem(R.id.action_call) != null) {
                        // For anyone else, call and video call are re-enabled and chat gets its
                        // usual title, since nothing else resets them.
                        toolbar.getMenu().findItem(R.id.action_call).setVisible(true);
                    }

                    if (toolbar.getMenu().findItem(R.id.action_video_call) != null) {
                        toolbar.getMenu().findItem(R.id.action_video_call).setVisible(true);
                    }

                    if(toolbar.getMenu().findItem(R.id.action_chat) != null){
                        toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                    }

                    // The menu is already complete here; only the edit icon is left to hide.
                    if(mAuthorEditIcon == null){
                        return;
                    }

                    mAuthorEditIcon.setVisibility(View.GONE);

                    return;
                }
            }

            //No item is visible
            // Hide menu item
            if (toolbar.getMenu().findItem(R.id.action_voice) != null) {
                // Reached only when the person, their uid or the DatabaseRefs uid is null, so
                // every contact action is hidden and no edit is offered.
                toolbar.getMenu().findItem(R.id.action_voice).setVisible(false);
            }

            if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                toolbar.getMenu().findItem(R.id.action_chat).setVisible(false);
            }

            if (toolbar.getMenu().findItem(R.id.action_call) != null) {
                toolbar.getMenu().findItem(R.id.action_call).setVisible(false);
            }

            if (toolbar.getMenu().findItem(R.id.action_video_call) != null) {
                toolbar.getMenu().findItem(R.id.action_video_call).setVisible(false);
            }

            if(toolbar.getMenu().findItem(R.id.action_chat) != null){
                toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
            }

            if(mAuthorEditIcon == null){
                return;
            }

            mAuthorEditIcon.setVisibility(View.GONE);

        }

    }

    /**
     * Binds all view fields by id from the hosting screen and wires the contact icons. Both player
     * layouts contain children with the ids play_fab, play_infinite_progress and play_progress, so
     * each set is looked up inside its own layout to keep the author and floating players apart.
     * With no hosting screen, nothing is bound.
     */
    @Override
    public void setupUI() {

        if (mLenaMessagesListActivity == null) return;

        mTopCardView= mLenaMessagesListActivity.findViewById(R.id.top_card_view);

        mTopView = mLenaMessagesListActivity.findViewById(R.id.top_view);
        mContentView = mLenaMessagesListActivity.findViewById(R.id.content_view);

        mAuthorLayout = mLenaMessagesListActivity.findViewById(R.id.author_view);
        mIconView = mLenaMessagesListActivity.findViewById(R.id.message_author_icon);
        mAuthorText = mLenaMessagesListActivity.findViewById(R.id.message_author_name);
        mAuthorDetailText = mLenaMessagesListActivity.findViewById(R.id.message_author_detail);

        // The phone number is never shown on this screen.
        mAuthorPhoneText = mLenaMessagesListActivity.findViewById(R.id.message_author_phone);
        if (mAuthorPhoneText != null) {
            mAuthorPhoneText.setVisibility(View.GONE);
        }

        mCheckBox = mLenaMessagesListActivity.findViewById(R.id.check_box);
        mSeparator = mLenaMessagesListActivity.findViewById(R.id.separator);
        mSeparatorText = mLenaMessagesListActivity.findViewById(R.id.separator_text);

        mAuthorTextLayout = mLenaMessagesListActivity.findViewById(R.id.message_author_layout);

        // The author player's button and bars exist only when this layout was found; otherwise
        // they keep their previous values.
        mLenaAuthorPlayerFab = mLenaMessagesListActivity.findViewById(R.id.author_player_fab_layout);

        if(mLenaAuthorPlayerFab != null) {
            mAuthorPlayerFab = mLenaAuthorPlayerFab.findViewById(R.id.play_fab);
            mAuthorPlayInfiniteProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_infinite_progress);
            mAuthorPlayProgressBar = mLenaAuthorPlayerFab.findViewById(R.id.play_progress);
        }

        // The floating player is bound the same way from its own layout.
        mLenaFloatingPlayerFab = mLenaMessagesListActivity.findViewById(R.id.floating_player_fab_layout);

        if(mLenaFloatingPlayerFab != null){
            mFloatingPlayerFab = mLenaFloatingPlayerFab.findViewById(R.id.play_fab);
            mFloatingPlayInfiniteProgressBar = mLenaFloatingPlayerFab.findViewById(R.id.play_infinite_progress);
            mFloatingPlayProgressBar = mLenaFloatingPlayerFab.findViewById(R.id.play_progress);
        }

        mAudioPlayTimerText = mLenaMessagesListActivity.findViewById(R.id.play_timer_text);
        mAudioPlayDurationText = mLenaMessagesListActivity.findViewById(R.id.play_duration_text);

        mSocialBar = mLenaMessagesListActivity.findViewById(R.id.social_bar);
        mSocialBarSeparator = mLenaMessagesListActivity.findViewById(R.id.social_bar_separator);

        mAuthorToolbar = mLenaMessagesListActivity.findViewById(R.id.author_toolbar);

        //Get author edit icon
        mAuthorEditIcon = mLenaMessagesListActivity.findViewById(R.id.message_author_edit_icon);

        //Get author audio icon
        mAuthorAudioIcon = mLenaMessagesListActivity.findViewById(R.id.message_author_audio_icon);
        // The audio icon is hidden at bind time and stays blocked by the flag below until other
        // code allows it.
        hideAuthorAudioIcon();

        //Don't allow the profile audio icon to be shown yet
        mCanAudioIconBeShown = false;

        mAuthorAudioCallIcon = mLenaMessagesListActivity.findViewById(R.id.author_audio_call_icon);

        if (mAuthorAudioCallIcon != null) {
            mAuthorAudioCallIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Each contact handler checks the listener and the person at click time,
                    // because either can still be null when the view is bound.
                    if (mListener != null && mLenaPerson != null) {

                        mListener.onMessageAuthorCall(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorAudioMessageIcon = mLenaMessagesListActivity.findViewById(R.id.author_audio_message_icon);

        if (mAuthorAudioMessageIcon != null) {
            mAuthorAudioMessageIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mListener != null && mLenaPerson != null) {

                        mListener.onMessageAuthorAudioChat(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorChatIcon = mLenaMessagesListActivity.findViewById(R.id.author_chat_icon);

        if (mAuthorChatIcon != null) {
            mAuthorChatIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mListener != null && mLenaPerson != null) {

                        mListener.onMessageAuthorChat(mLenaPerson, null, null);
                    }
                }
            });
        }

        mAuthorVideoCallIcon = mLenaMessagesListActivity.findViewById(R.id.author_video_call_icon);

        if (mAuthorVideoCallIcon != null) {
            mAuthorVideoCallIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mListener != null && mLenaPerson != null) {

                        mListener.onMessageAuthorVideoCall(mLenaPerson, null, null);
                    }
                }
            });
        }

        // Share is forwarded in the same way, with no extra arguments.
        mAuthorShareIcon = mLenaMessagesListActivity.findViewById(R.id.author_share_icon);

        if (mAuthorShareIcon != null) {
            mAuthorShareIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mListener != null && mLenaPerson != null) {

                        mListener.onMessageShare(mLenaPerson, null, null);
                    }
                }
            });
        }

        //Main frame title
        mMainFrameTitle = mLenaMessagesListActivity.findViewById(R.id.main_frame_title);

        mMainFrameSubtitle1 = mLenaMessagesListActivity.findViewById(R.id.main_frame_subtitle1);
        mMainFrameSubtitle2 = mLenaMessagesListActivity.findViewById(R.id.main_frame_subtitle2);

        mMainFrameTitleLayout = mLenaMessagesListActivity.findViewById(R.id.main_frame_Title_layout);

        // The app bar, floating icon, main photo and back icon are only bound here; setIcon and
        // setProfilePhoto fill the icon and photo later.
        mAppBarLayout = mLenaMessagesListActivity.findViewById(R.id.app_bar);

        mFloatingIcon = mLenaMessagesListActivity.findViewById(R.id.floating_icon);

        mMainPhotoView = mLenaMessagesListActivity.findViewById(R.id.main_photo);

        //Back hack button
        mBackHackIcon = mLenaMessagesListActivity.findViewById(R.id.back_hack_icon);

        //Like button
        mPersonLikeIcon = mLenaMessagesListActivity.findViewById(R.id.person_like_icon);
        // setNumLikes writes to this field without a null check, like the other counter setters,
        // so the layout must contain these ids.
        mNumLikesText = mLenaMessagesListActivity.findViewById(R.id.message_like_text);

         //comment button
        mCommentIcon = mLenaMessagesListActivity.findViewById(R.id.message_comment_icon);

        ///followers button
        mNumFollowersIcon = mLenaMessagesListActivity.findViewById(R.id.person_followers_icon);
        mNumFollowersText = mLenaMessagesListActivity.findViewById(R.id.message_followers_text);

        ///followings button
        mFollowingIcons= mLenaMessagesListActivity.findViewById(R.id.person_followings_icon);
        mNumFollowingsText = mLenaMessagesListActivity.findViewById(R.id.message_followings_text);

        // The viewed counter pair serves setNumViewed.
        mViewedIcon= mLenaMessagesListActivity.findViewById(R.id.message_viewed_icon);
        mNumViewedText = mLenaMessagesListActivity.findViewById(R.id.message_viewed_text);

    }

    /**
     * Shows the person's photo in the main photo view. When there is no person or photo URL,
     * unknown_small is shown instead, or nothing happens if the view itself was not bound. The
     * load uses the hosting screen's state, or the view's own Activity context when that screen is
     * missing or finishing.
     */
    public void setProfilePhoto() {

        if(mLenaPerson == null || mLenaPerson.getPhotoUrl() == null
                || mMainPhotoView == null){

            if(mMainPhotoView != null){
                mMainPhotoView.setImageResource(R.drawable.unknown_small);
            }

            return;
        }

        //Check if mLenaMessagesListActivity instance is not null
        if (mLenaMessagesListActivity == null || mLenaMessagesListActivity.isFinishing()) {
            if (mMainPhotoView.getContext() instanceof Activity
                    || mMainPhotoView.getContext() instanceof AppCompatActivity) {
                Activity activity = (Activity) mMainPhotoView.getContext();
                // A closing Activity gets no image load.
                if (activity == null || activity.isFinishing()) return;

                ImageLoader.loadImageWithProgress(mLenaPerson.getPhotoUrl(), mMainPhotoView, null);
            }
        } else {

            // Normal path: the hosting screen is alive, so the photo loads at once with no
            // progress view.
            ImageLoader.loadImageWithProgress(mLenaPerson.getPhotoUrl(), mMainPhotoView, null);
        }
    }

    /**
     * Opens another person's details through the LenaliActivity singleton, with the hosting screen
     * as the starting point. Does nothing when either is missing.
     */
    @Override
    public void showUserDetail(String uid, String personId) {

        if (mLenaMessagesListActivity == null) {
            return;
        }

        if(!LenaliActivity.isInstantiated()){
            return;
        }

        LenaliActivity.getInstance().openPersonDetails(mLenaMessagesListActivity, uid, personId);
    }

    /**
     * Writes the count as plain decimal text through string concatenation. 0 shows "0", 1500 shows
     * "1500" and a negative value keeps its minus sign.
     */
    public void setNumLikes(long numberLikes) {

        int rank = -1;

        if(numberLikes < 1){
            rank = -1;
        }
        else if(numberLikes == 1){
            rank = 0;
        }
        else{
            rank = 1;
        }

        String textLike = ""+numberLikes;

        mNumLikesText.setText(textLike);

    }

    /**
     * Same plain decimal text as the likes count; the text view must have been bound.
     */
    public void setNumFollowers(long numberFollowers) {

        mNumFollowersText.setText(""+numberFollowers);

    }

    /**
     * Followings are shown the same way, with no grouping or abbreviation.
     */
    public void setNumFollowings(long numberFollowings) {

        mNumFollowingsText.setText(""+numberFollowings);

    }

    /**
     * Viewed count, shown the same way as the other counters.
     */
    public void setNumViewed(long  numberViewed) {

        mNumViewedText.setText(""+numberViewed);

    }

    /**
     * LIKED shows the filled heart and every other value shows the outline. The drawable is taken
     * from the application context, so this works without the hosting screen.
     */
    public void setLikeStatus(LikeStatus likeStatus){

        if(likeStatus == LikeStatus.LIKED){
            mPersonLikeIcon.setImageDrawable(ContextCompat.getDrawable(
                    LenaliApplication.getInstance().getApplicationContext(), R.drawable.ic_favorite_black_48dp));
        }
        else{
            mPersonLikeIcon.setImageDrawable(ContextCompat.getDrawable(
                    LenaliApplication.getInstance().getApplicationContext(), R.drawable.ic_favorite_outline_black_48dp));
        }

    }
}
