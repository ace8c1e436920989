/*
 * Binds one chat row: a person, the context of the latest message (text, photo thumbnail and voice
 * clip) and a timestamp. It routes taps to a MessageClickListener, or opens the full-screen photo
 * and person-detail screens. setupUI has to run first: it runs the base setup and then looks up
 * the context views by id, and every context setter later reads those fields. All audio goes
 * through setupFilePlayer, which binds a LenaPlayerFab to its button and two progress bars and
 * hands it the shared mLenaPlayer; the player listeners then swap that fab against the author
 * audio icon as playback moves on. When the person's uid matches DatabaseRefs.getLenaUid(),
 * ignoring case, the row becomes the notebook entry, with its own title and detail, a cleared menu
 * and no audio icon.
 */
package ml.lenali.lenafrica.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.ValueEventListener;

import avatar.letter.drawable.AvatarDrawable;
import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.BaseCompatActivity;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.ImageLoader;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.MyFullScreenActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.core.utils.ActivityLifecycle;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.models.LenaChat;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.AudioPlayer;
import ml.lenali.lenaplayer.PlayerInstance;
import ml.lenali.lenaplayer.PlayerListener;

/**
 * Person View Holder Chat class.
 */
public class LenaChatPersonViewHolder extends LenaPersonViewHolder {
    private final String TAG = "LChatPersonViewHolder";

    /**
     * Unread-count label looked up in setupUI, which hides it; nothing in this class makes it
     * visible again.
     */
    public AppCompatTextView mUnreadText;

    /**
     * Chat that setTimestamp reads. It is public and is read only when setTimestamp is called, so
     * it has to be assigned before that call or the timestamp is blanked.
     */
    public LenaChat mLenaChat;

    /**
     * Message whose audio, photo and thumbnail urls drive setContextAudio, setContextIcon and
     * setContextName, and whose key is sent to the full-screen screen. No method in this class
     * assigns it.
     */
    protected LenaMessage mMessage;
    protected AppCompatTextView mMessageText;
    protected AppCompatTextView mMessageCommentHintText;
    protected AppCompatImageView mMessagePhotoView;
    protected FloatingActionButton mPhotoPlayerFab;
    protected ProgressBar mPhotoPlayInfiniteProgressBar;
    /**
     * Container of the message audio player. setupUI finds the play button and both progress bars
     * inside it, so all three stay null whenever this layout is missing from the row.
     */
    protected LenaPlayerFab mLenaPhotoPlayerFab;
    protected ProgressBar mPhotoPlayProgressBar;
    protected ValueEventListener mMessageListener;
    /**
     * Block that holds the message context. Each context setter makes it visible, and setupUI
     * gives it a tap that opens the chat with the person.
     */
    protected View mContextLayout;

    /**
     * Also keeps the row view in mItemView, because setupUI and showUserDetail read it from there.
     */
    public LenaChatPersonViewHolder(View itemView) {
        super(itemView);
        mItemView = itemView;
    }

    /**
     * Left empty. Author audio in this class starts only through playAuthorAudio, which the name,
     * detail and phone taps call.
     */
    @Override
    public void enableAuthorAudio() {
        // Do nothing.
    }

    /**
     * Null-safe, so it can be called from player callbacks after the row's views are gone or were
     * never found.
     */
    @Override
    public void hideAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the bar and its separator together, so no lone divider line is left behind;
     * showSocialBar reverses both.
     */
    @Override
    public void hideSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.GONE);
        }
        if (mSocialBarSeparator != null) {
            mSocialBarSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Picks one clip in the fixed order name, profession, city, wires it to the author fab through
     * setupFilePlayer and starts it at once. Example: a person with only a city url skips the
     * first two branches and plays the city clip; with none of the three urls the last else only
     * hides the icon and the fab. While a clip is active the fab is shown and the audio icon
     * hidden, and the listener swaps them back on stop, teardown or failure.
     */
    @Override
    protected void playAuthorAudio() {
        // Check if reference is valid.
        if (mLenaPerson != null && (mLenaPerson.getNameAudioUrl() != null || mLenaPerson.getProfessionAudioUrl() != null || mLenaPerson.getCityAudioUrl() != null)) {
            // Hide progress bar now.
            mAuthorPlayProgressBar.setVisibility(View.GONE);
            mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
            // One listener serves all three branches below. It only toggles the author fab against
            // the audio icon, plus a toast on setup failure, and it ignores pause.
            PlayerListener playerListener = new PlayerListener() {
                public void onPause(PlayerInstance playerInstance, final Object tag) {
                    // Do nothing.
                }

                // Setup completing, like setup starting and start, keeps the fab visible and the
                // icon hidden, so the user sees the player for the whole setup and playback.
                @Override
                public void onSetupCompleted(PlayerInstance playerInstance, final Object tag, final int playTaskId) {
                    // Check if reference is valid.
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    // Hide audio right now.
                    hideAuthorAudioIcon();
                }

                @Override
                public void onSetupFailed(PlayerInstance playerInstance, final Object tag, final String error) {
                    if (error != null) {
                        // Inform user about the playback error.
                        if (mListener instanceof BaseCompatActivity) {
                            // A player error equal to the standard play-audio text is shown as it
                            // is; any other error is replaced by that standard text, so the toast
                            // always carries the standard wording, up to letter case. No toast
                            // appears unless mListener is a BaseCompatActivity.
                            if (error.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                                ((BaseCompatActivity) mListener).showShortMessage(error);
                            } else {
                                ((BaseCompatActivity) mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                            }
                        }
                    }
                    // Hide player since we don't have working audio.
                    if (mLenaAuthorPlayerFab != null) {
                        // After a failed setup the fab goes and the icon returns, so the user can
                        // tap to try again.
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    // Show audio right now..
                    showAuthorAudioIcon();
                }

                @Override
                public void onSetupStarted(PlayerInstance playerInstance, final Object tag) {
                    // Check if reference is valid.
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    // Hide audio right now.
                    hideAuthorAudioIcon();
                }

                @Override
                public void onStart(PlayerInstance playerInstance, final Object tag) {
                    // Check if reference is valid.
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    // Hide audio right now.
                    hideAuthorAudioIcon();
                }

                // onStartCompleted ends the cycle the same way as stop, teardown and failure: fab
                // hidden, audio icon back.
                @Override
                public void onStartCompleted(PlayerInstance playerInstance, final Object tag) {
                    // Check if reference is valid.
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    // Show audio right now.
                    showAuthorAudioIcon();
                }

                // A start failure shows no toast, unlike a setup failure; it only restores the
                // icon.
                @Override
                public void onStartFailed(PlayerInstance playerInstance, final Object tag, final String error) {
                    // Hide player since we don't have working audio.
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    // Show audio right now.
                    showAuthorAudioIcon();
                }

                @Override
                public void onStop(PlayerInstance playerInstance, final Object tag) {
                    // Check if reference is valid.
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    // Show audio right now.
                    showAuthorAudioIcon();
                }

                @Override
                public void onTeardown(PlayerInstance playerInstance, final Object tag) {
                    // Check if reference is valid.
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    // Show audio right now.
                    showAuthorAudioIcon();
                }
            };

            // If the person has a name audio url, continue from there.
            boolean enabled;
            // The name clip wins even when the profession or city urls are also set.
            if (mLenaPerson.getNameAudioUrl() != null) {
                // The three trailing nulls fill the pause hint, forward hint and video view slots,
                // which author audio does not use.
                enabled = setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getNameAudioUrl(), playerListener, null, null, null);
                // True only when all four player views exist and the url is an existing local file
                // or an https url; the views are then shown and playback begins straight away.
                if (enabled) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                    }
                    // Hide audio icon now.
                    hideAuthorAudioIcon();
                    // Time to play audio now.
                    if (mAuthorPlayerFab != null) {
                        // performClick invokes the button's click listener, standing in for a user
                        // tap, so no second tap is needed.
                        mAuthorPlayerFab.performClick();
                    }
                } else {
                    // Setup was refused, because a view is missing or the path is unsupported, so
                    // every player view is hidden and no dead button stays on screen.
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.GONE);
                    }
                }
            } else if (mLenaPerson.getProfessionAudioUrl() != null) {
                // If the person has a profession audio url, continue from there.
                enabled = setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getProfessionAudioUrl(), playerListener, null, null, null);
                // Same show-or-hide handling as the name branch, now for the profession clip.
                if (enabled) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                    }
                    // Hide audio icon now.
                    hideAuthorAudioIcon();
                    // Time to play audio now.
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.performClick();
                    }
                } else {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.GONE);
                    }
                }
            } else {
                // If the person has a city audio url, continue from there.
                enabled = setupFilePlayer(mLenaPlayer, mLenaAuthorPlayerFab, mAuthorPlayerFab, mAuthorPlayInfiniteProgressBar, mAuthorPlayProgressBar, mLenaPerson.getCityAudioUrl(), playerListener, null, null, null);
                // Reached only when the name and profession urls are null; the outer check
                // requires at least one url, so the city url is set here.
                if (enabled) {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.VISIBLE);
                    }
                    // Hide audio icon now.
                    hideAuthorAudioIcon();
                    // Time to play audio now.
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.performClick();
                    }
                } else {
                    if (mLenaAuthorPlayerFab != null) {
                        mLenaAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayerFab != null) {
                        mAuthorPlayerFab.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayInfiniteProgressBar != null) {
                        mAuthorPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }
                    if (mAuthorPlayProgressBar != null) {
                        mAuthorPlayProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // No person or no clip at all: both the icon and the fab are hidden.
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only reports whether any of the three urls exists and shows or hides the icon to match; the
     * fab stays hidden in both cases until playAuthorAudio runs. Example: (null, null, a city url)
     * returns true with the icon visible, while three nulls return false with the icon hidden.
     */
    @Override
    public boolean setAuthorAudio(String audioUrl, String professionAudioUrl, String cityAudioUrl) {
        if (audioUrl != null || professionAudioUrl != null || cityAudioUrl != null) {
            showAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
            return true;
        } else {
            hideAuthorAudioIcon();
            if (mLenaAuthorPlayerFab != null) {
                mLenaAuthorPlayerFab.setVisibility(View.GONE);
            }
            return false;
        }
    }

    /**
     * Builds the line under the name as city first, then profession, joined by a comma and a
     * space. Example: city "Bamako" with profession "Teacher" gives "Bamako, Teacher"; an empty
     * city gives just "Teacher". For the notebook person the notebook detail string is shown
     * instead, the menu is cleared and the audio icon is hidden. Returns false when the detail
     * view is missing or both parts are null or empty.
     */
    @Override
    public boolean setAuthorDetail(String professionName, String cityName) {
        if (mAuthorDetailText != null) {
            // The notebook case needs both uids to be non-null; the comparison ignores case.
            if (mLenaPerson != null && mLenaPerson.getUid() != null && DatabaseRefs.getLenaUid() != null && mLenaPerson.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
                mAuthorDetailText.setVisibility(View.VISIBLE);
                if (mAuthorToolbar != null) {
                    // Clearing the menu leaves the notebook row with no toolbar actions.
                    mAuthorToolbar.getMenu().clear();
                }
                // Hide audio now.
                if (mAuthorAudioIcon != null) {
                    mAuthorAudioIcon.setVisibility(View.GONE);
                }
                return true;
            } else {
                if ((professionName != null && !professionName.isEmpty()) || (cityName != null && !cityName.isEmpty())) {
                    String detailText = null;
                    if (cityName != null && !cityName.isEmpty()) {
                        detailText = cityName;
                    }
                    if (professionName != null && !professionName.isEmpty()) {
                        if (detailText == null) {
                            detailText = professionName;
                        } else {
                            detailText = detailText + ", " + professionName;
                        }
                    }
                    mAuthorDetailText.setText(detailText);
                    // A tap on the detail plays the author's clip, like taps on the name and the
                    // phone.
                    mAuthorDetailText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Check if reference is valid.
                            if (mLenaPerson != null) {
                                playAuthorAudio();
                            }
                        }
                    });
                    if (mAuthorDetailText != null) {
                        mAuthorDetailText.setVisibility(View.VISIBLE);
                    }
                    return true;
                } else {
                    mAuthorDetailText.setVisibility(View.GONE);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * For the notebook person it shows the notebook title, also sets the detail text to the
     * notebook detail, clears the menu and hides the audio icon. For anyone else it shows the
     * given name with a tap that plays the author audio, or hides the view and returns false when
     * the name is null or empty.
     */
    @Override
    public boolean setAuthorName(String name) {
        if (mAuthorText != null) {
            if (mLenaPerson != null && mLenaPerson.getUid() != null && DatabaseRefs.getLenaUid() != null && mLenaPerson.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                mAuthorText.setText(ResourceUtils.getString(R.string.notebook));
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorDetailText.setText(ResourceUtils.getString(R.string.notebook_detail));
                if (mAuthorToolbar != null) {
                    mAuthorToolbar.getMenu().clear();
                }
                // Hide audio now.
                if (mAuthorAudioIcon != null) {
                    mAuthorAudioIcon.setVisibility(View.GONE);
                }
                return true;
            } else {
                if (name != null && !name.isEmpty()) {
                    mAuthorText.setVisibility(View.VISIBLE);
                    mAuthorText.setText(name);
                    mAuthorText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Check if reference is valid.
                            if (mLenaPerson != null) {
                                playAuthorAudio();
                            }
                        }
                    });
                    return true;
                } else {
                    mAuthorText.setVisibility(View.GONE);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Shows the phone text; a tap on it plays the author audio rather than dialing. Returns false
     * and hides the view when the phone is null or empty.
     */
    @Override
    public boolean setAuthorPhone(String phone) {
        if (mAuthorPhoneText != null) {
            if (phone != null && !phone.isEmpty()) {
                mAuthorPhoneText.setVisibility(View.VISIBLE);
                mAuthorPhoneText.setText(phone);
                mAuthorPhoneText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Check if reference is valid.
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });
                return true;
            } else {
                mAuthorPhoneText.setVisibility(View.GONE);
                return false;
            }
        }
        return false;
    }

    /**
     * Attaches the message's own clip to the photo player fab without starting it, so the listener
     * below only reports setup errors. It needs both a non-null path argument and a message with
     * an audio url, and the url handed to the player is always the message's own.
     */
    public void setContextAudio(String walkieTalkieAudioPath) {
        // Check if reference is valid.
        if (walkieTalkieAudioPath != null && mMessage != null && mMessage.getAudioUrl() != null) {
            // Hide progress bar now.
            mPhotoPlayProgressBar.setVisibility(View.GONE);
            mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);
            // Only setup failure has a handler here; every other callback leaves the views as they
            // are.
            PlayerListener playerListener = new PlayerListener() {
                public void onPause(PlayerInstance playerInstance, final Object tag) {
                    // Do nothing.
                }

                @Override
                public void onSetupCompleted(PlayerInstance playerInstance, final Object tag, final int playTaskId) {
                    // Do nothing.
                }

                @Override
                public void onSetupFailed(PlayerInstance playerInstance, final Object tag, final String error) {
                    if (error != null) {
                        // Inform user about the playback error.
                        if (mListener instanceof BaseCompatActivity) {
                            // Same toast rule as for author audio: the standard text is always
                            // what the user reads.
                            if (error.equalsIgnoreCase(ResourceUtils.getString(R.string.error_play_audio))) {
                                ((BaseCompatActivity) mListener).showShortMessage(error);
                            } else {
                                ((BaseCompatActivity) mListener).showShortMessage(ResourceUtils.getString(R.string.error_play_audio));
                            }
                        }
                    }
                }

                @Override
                public void onSetupStarted(PlayerInstance playerInstance, final Object tag) {
                    // Do nothing.
                }

                @Override
                public void onStart(PlayerInstance playerInstance, final Object tag) {
                    // Do nothing.
                }

                @Override
                public void onStartCompleted(PlayerInstance playerInstance, final Object tag) {
                    // Do nothing.
                }

                @Override
                public void onStartFailed(PlayerInstance playerInstance, final Object tag, String error) {
                    // Do nothing.
                }

                @Override
                public void onStop(PlayerInstance playerInstance, final Object tag) {
                    // Do nothing.
                }

                @Override
                public void onTeardown(PlayerInstance playerInstance, final Object tag) {
                    // Do nothing.
                }
            };

            // If the message has an audio url, attach it to the view holder.
            boolean enabled;
            // Always true at this point, because the outer check already required the audio url.
            if (mMessage.getAudioUrl() != null) {
                // Set up the context audio player now.
                enabled = setupFilePlayer(mLenaPlayer, mLenaPhotoPlayerFab, mPhotoPlayerFab, mPhotoPlayInfiniteProgressBar, mPhotoPlayProgressBar, mMessage.getAudioUrl(), playerListener, null, null, null);
                // On success the context block is shown as well, so a message with only a voice
                // clip still gets a visible context section.
                if (enabled) {
                    // Enable context audio now.
                    if (mLenaPhotoPlayerFab != null) {
                        mLenaPhotoPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mPhotoPlayerFab != null) {
                        mPhotoPlayerFab.setVisibility(View.VISIBLE);
                    }
                    if (mPhotoPlayInfiniteProgressBar != null) {
                        mPhotoPlayInfiniteProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mPhotoPlayProgressBar != null) {
                        mPhotoPlayProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (mContextLayout != null) {
                        mContextLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Disable context audio now.
                    if (mLenaPhotoPlayerFab != null) {
                        // On failure the player views are hidden, but the context layout keeps
                        // whatever visibility it already had.
                        mLenaPhotoPlayerFab.setVisibility(View.GONE);
                    }
                    if (mPhotoPlayerFab != null) {
                        mPhotoPlayerFab.setVisibility(View.GONE);
                    }
                    if (mPhotoPlayInfiniteProgressBar != null) {
                        mPhotoPlayInfiniteProgressBar.setVisibility(View.GONE);
                    }
                    if (mPhotoPlayProgressBar != null) {
                        mPhotoPlayProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Hide context audio player since no url found.
            if (mLenaPhotoPlayerFab != null) {
                // Hiding the fab layout also hides the button and bars inside it, because they are
                // its children.
                mLenaPhotoPlayerFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a fixed hint from resources whatever the argument holds, and a tap on it opens the
     * chat with the person. The context layout is made visible even when the hint view is missing.
     */
    public void setContextCommentHint(String context) {
        if (mContextLayout != null) {
            mContextLayout.setVisibility(View.VISIBLE);
        }
        if (mMessageCommentHintText != null) {
            mMessageCommentHintText.setText(R.string.context_last_message_hint);
            mMessageCommentHintText.setVisibility(View.VISIBLE);
            mMessageCommentHintText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Check if listener and person are valid.
                    if (mListener != null && mLenaPerson != null) {
                        // Passes null for the uid and the last argument, unlike the toolbar chat
                        // action, which passes the uid.
                        mListener.onMessageAuthorChat(mLenaPerson, null, null);
                    }
                }
            });
        }
    }

    /**
     * Loads the thumbnail at smallUrl, and a tap opens the message's full photo url, not the
     * thumbnail, in MyFullScreenActivity. When the view sits in a finishing activity the image is
     * not loaded and the view is hidden. A null url hides the view if it exists.
     */
    public void setContextIcon(String smallUrl) {
        if (mContextLayout != null) {
            mContextLayout.setVisibility(View.VISIBLE);
        }
        if (smallUrl != null && mMessagePhotoView != null) {
            // Check if activity is available first.
            if (mMessagePhotoView.getContext() instanceof Activity || mMessagePhotoView.getContext() instanceof AppCompatActivity) {
                // AppCompatActivity extends Activity, so the second instanceof test adds nothing
                // and the cast holds in this branch.
                Activity activity = (Activity) mMessagePhotoView.getContext();
                if (activity != null && !activity.isFinishing()) {
                    ImageLoader.loadImage(smallUrl, mMessagePhotoView);
                    mMessagePhotoView.setVisibility(View.VISIBLE);
                    mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Check if reference is valid.
                            if (mMessage != null && mMessage.getPhotoUrl() != null) {
                                // User touched context photo. Pull app in to front only if it moved into background.
                                if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                                    // When the app is not launched or the main activity has no
                                    // instance, the main activity is started first in a new task
                                    // with a request_parent extra. The instance check below runs
                                    // right after, so the full-screen screen opens only if an
                                    // instance already exists at that moment.
                                    Intent backPressIntent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                                    backPressIntent.putExtra("request_parent", "move_to_back_requested");
                                    LenaliApplication.getInstance().getApplicationContext().startActivity(backPressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                                if (LenaliActivity.isInstantiated()) {
                                    // The message key and photo url travel as context_key and
                                    // image_url. The launch goes through the main activity's
                                    // instance, not through this view's context.
                                    Intent fullScreenIntent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                                    fullScreenIntent.putExtra("context_key", mMessage.getKey());
                                    fullScreenIntent.putExtra("image_url", mMessage.getPhotoUrl());
                                    LenaliActivity.getInstance().startActivity(fullScreenIntent);
                                }
                            }
                        }
                    });
                } else {
                    mMessagePhotoView.setVisibility(View.GONE);
                }
            } else {
                // A context that is not an activity, such as a wrapped context, loads with no
                // finishing check; the tap handler matches the one above.
                ImageLoader.loadImage(smallUrl, mMessagePhotoView);
                mMessagePhotoView.setVisibility(View.VISIBLE);
                mMessagePhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Check if reference is valid.
                        if (mMessage != null && mMessage.getPhotoUrl() != null) {
                            // User touched context photo. Pull app in to front only if it moved into background.
                            if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                                Intent backPressIntent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                                backPressIntent.putExtra("request_parent", "move_to_back_requested");
                                LenaliApplication.getInstance().getApplicationContext().startActivity(backPressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                            if (LenaliActivity.isInstantiated()) {
                                Intent fullScreenIntent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                                fullScreenIntent.putExtra("context_key", mMessage.getKey());
                                fullScreenIntent.putExtra("image_url", mMessage.getPhotoUrl());
                                LenaliActivity.getInstance().startActivity(fullScreenIntent);
                            }
                        }
                    }
                });
            }
        } else {
            if (mMessagePhotoView != null) {
                mMessagePhotoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the message line in this order: the given text, then the photo-and-voice hint, the
     * photo-only hint and the voice-only hint, based on the thumbnail and audio urls. Example:
     * empty text with both urls set shows the photo-and-voice hint; with neither url no branch
     * runs and the old text stays. Without a message the text is cleared.
     */
    public void setContextName(String context) {
        if (mContextLayout != null) {
            mContextLayout.setVisibility(View.VISIBLE);
        }
        if (mMessageText != null) {
            if (mMessage != null) {
                if (context != null && !context.isEmpty()) {
                    mMessageText.setText(context);
                } else if (mMessage.getThumbnailUrl() != null && mMessage.getAudioUrl() != null) {
                    mMessageText.setText(R.string.context_photo_voice_hint);
                } else if (mMessage.getThumbnailUrl() != null) {
                    mMessageText.setText(R.string.context_photo_hint);
                } else if (mMessage.getAudioUrl() != null) {
                    mMessageText.setText(R.string.context_voice_hint);
                }
            } else {
                mMessageText.setText("");
            }
            mMessageText.setVisibility(View.VISIBLE);

            // A tap on the line opens the chat with the person, the same as a tap on the context
            // layout.
            mMessageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Check if listener and person are valid.
                    if (mListener != null && mLenaPerson != null) {
                        mListener.onMessageAuthorChat(mLenaPerson, null, null);
                    }
                }
            });
        }
    }

    /**
     * Behaves like setAuthorName for ordinary people, but takes styled text so the highlight spans
     * survive, and it has no notebook case.
     */
    @Override
    public boolean setHighlightedAuthorName(SpannableString name) {
        if (mAuthorText != null) {
            if (name != null && !name.toString().isEmpty()) {
                mAuthorText.setVisibility(View.VISIBLE);
                mAuthorText.setText(name);
                mAuthorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Check if reference is valid.
                        if (mLenaPerson != null) {
                            playAuthorAudio();
                        }
                    }
                });
                return true;
            } else {
                mAuthorText.setVisibility(View.GONE);
                return false;
            }
        }
        return false;
    }

    /**
     * When the author name text is already set, a letter avatar built from it serves as the
     * placeholder while the photo loads, so setAuthorName has to run before this. Without a name,
     * a null icon falls back to the unknown_small drawable. Inside a finishing activity nothing is
     * loaded. A tap opens the person's details.
     */
    @Override
    public void setIcon(String icon) {
        if (mIconView != null) {
            if (mAuthorText != null && !mAuthorText.getText().toString().isEmpty()) {
                final AvatarDrawable showLetterAvatar = AppUtils.showLetterAvatar(mAuthorText.getText().toString(), mIconView);
                // Check if caller is available first.
                if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity) {
                    Activity activity = (Activity) mIconView.getContext();
                    if (activity != null && !activity.isFinishing()) {
                        if (icon != null) {
                            ImageLoader.loadImageWithPlaceholder(icon, mIconView, showLetterAvatar);
                        }
                    }
                } else {
                    ImageLoader.loadImage(icon, mIconView);
                }
            } else {
                if (icon == null) {
                    mIconView.setImageResource(R.drawable.unknown_small);
                } else {
                    // Check if caller is available first.
                    if (mIconView.getContext() instanceof Activity || mIconView.getContext() instanceof AppCompatActivity) {
                        Activity activity = (Activity) mIconView.getContext();
                        if (activity != null && !activity.isFinishing()) {
                            ImageLoader.loadImage(icon, mIconView);
                        }
                    } else {
                        ImageLoader.loadImage(icon, mIconView);
                    }
                }
            }
            // Show author image.
            mIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Check if reference is valid.
                    if (mLenaPerson != null && mLenaPerson.getUid() != null) {
                        // The tap needs a uid; the person's id is passed as the message id
                        // argument.
                        showUserDetail(mLenaPerson.getUid(), mLenaPerson.getId());
                    }
                }
            });
        }
    }

    @Override
    public void setMessageClickListener(MessageClickListener listener) {
        // Every tap handler reads mListener at tap time, so a listener set after binding still
        // takes effect.
        mListener = listener;
    }

    /**
     * Formats the chat timestamp, cast to long, with AppUtils.formatDateTime and the view's own
     * context. A missing chat or timestamp blanks the text but leaves its visibility as it was.
     */
    public void setTimestamp() {
        // Check if reference is valid.
        if (mLenaChat != null && mLenaChat.getTimestamp() != null && mTimestampText != null) {
            String time = AppUtils.formatDateTime(mTimestampText.getContext(), (long) mLenaChat.getTimestamp());
            mTimestampText.setText(time);
            mTimestampText.setVisibility(View.VISIBLE);
        } else {
            if (mTimestampText != null) {
                mTimestampText.setText("");
            }
        }
    }

    @Override
    protected boolean setupFilePlayer(AudioPlayer lenaPlayer, LenaPlayerFab playerFabLayout, FloatingActionButton playerFab, ProgressBar infiniteProgressBar, ProgressBar playProgressBar, String audioPath, PlayerListener playerListener, AppCompatTextView pauseListHint, AppCompatTextView forwardListHint, VideoView videoView) {
        boolean enabled = false;
        if (playerFab != null && playerFabLayout != null && infiniteProgressBar != null && playProgressBar != null) {
            if (audioPath != null) {
                // Accept only an existing local file or an https url.
                if (AppUtils.fileExists(audioPath) || audioPath.startsWith("https://")) {
                    playerFabLayout.bindViews(playerFab, infiniteProgressBar, playProgressBar);
                    playerFabLayout.setupWithVideo(audioPath, true, pauseListHint, forwardListHint, playerListener, videoView);
                    playerFabLayout.setLenaPlayer(lenaPlayer);
                    enabled = true;
                }
            }
        }
        return enabled;
    }

    /**
     * Installs a menu handler that forwards call, chat, voice and delete to the listener with the
     * person and uid, then rebuilds the menu. For the notebook person delete is shown and chat is
     * titled as the notebook; for others delete is hidden and chat gets the normal chat label.
     * Done and search are consumed with no action; unknown ids return false so other handlers can
     * take them.
     */
    @Override
    public void setupToolbar(Toolbar toolbar) {
        // Check if reference is valid.
        if (toolbar == null) {
            return;
        }


        // The handler reads mListener and mLenaPerson when an item is tapped, so it acts on
        // whichever person is bound at that time.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_call:
                        // Check if listener and person are valid.
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorCall(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_chat:
                        // Check if listener and person are valid.
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_voice:
                        // Check if listener and person are valid.
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorAudioChat(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    case R.id.action_done:
                    case R.id.action_search:
                        return true;
                    case R.id.action_delete:
                        // Check if listener and person are valid.
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageDelete(mLenaPerson, mLenaPerson.getUid(), null);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });

        // Check if reference is valid.
        if (toolbar.getMenu() != null) {
            // inflateMenu adds to the items already there, so clearing first stops them from
            // doubling when a recycled row sets up the same toolbar again.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_message_toolbar);

            // Unlike the name and detail checks, this one does not test getLenaUid for null;
            // equalsIgnoreCase(null) returns false, which leads to the non-notebook branch.
            if (mLenaPerson != null && mLenaPerson.getUid() != null && mLenaPerson.getUid().equalsIgnoreCase(DatabaseRefs.getLenaUid())) {
                if (toolbar.getMenu().findItem(R.id.action_delete) != null) {
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
                }
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.notebook);
                }
            } else {
                if (toolbar.getMenu().findItem(R.id.action_delete) != null) {
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
                }
                if (toolbar.getMenu().findItem(R.id.action_chat) != null) {
                    toolbar.getMenu().findItem(R.id.action_chat).setTitle(R.string.content_description_chat);
                }
            }
        }
    }

    /**
     * Runs the base lookup first, then finds the context views. It has to be called before any
     * context setter, because those setters read the fields filled here.
     */
    @Override
    public void setupUI() {
        // Set up the base views first.
        super.setupUI();

        // Check if reference is valid.
        if (mItemView != null) {
            mUnreadText = mItemView.findViewById(R.id.unread_messages);

            mContextLayout = mItemView.findViewById(R.id.context_layout);

            mMessagePhotoView = mItemView.findViewById(R.id.message_photo);
            mMessageText = mItemView.findViewById(R.id.message_text);
            mMessageCommentHintText = mItemView.findViewById(R.id.message_comment_hint);

            // Find context audio player views inside the floating action button layout.
            mLenaPhotoPlayerFab = mItemView.findViewById(R.id.photo_player_fab_layout);
            // The search runs inside the fab layout rather than the whole row, so it finds only
            // this player's button and bars.
            if (mLenaPhotoPlayerFab != null) {
                mPhotoPlayerFab = mLenaPhotoPlayerFab.findViewById(R.id.play_fab);
                mPhotoPlayInfiniteProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_infinite_progress);
                mPhotoPlayProgressBar = mLenaPhotoPlayerFab.findViewById(R.id.play_progress);
            }

            if (mUnreadText != null) {
                mUnreadText.setVisibility(View.GONE);
            }

            if (mContextLayout != null) {
                // The context layout starts visible, and a tap anywhere on it opens the chat with
                // the person.
                mContextLayout.setVisibility(View.VISIBLE);
                mContextLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Check if listener and person are valid.
                        if (mListener != null && mLenaPerson != null) {
                            mListener.onMessageAuthorChat(mLenaPerson, null, null);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void showAuthorAudioIcon() {
        if (mAuthorAudioIcon != null) {
            mAuthorAudioIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the same bring-to-front then full-screen steps as the context photo tap, but passes the
     * person's uid as context_key and the profile photo url as image_url. Nothing happens without
     * a person or a photo url.
     */
    @Override
    public void showProfilePhoto() {
        // Check if reference is valid.
        if (mLenaPerson != null && mLenaPerson.getPhotoUrl() != null) {
            // User touched profile photo. Pull app in to front only if it moved into background.
            if (!ActivityLifecycle.getInstance().isLaunched() || !LenaliActivity.isInstantiated()) {
                Intent backPressIntent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
                backPressIntent.putExtra("request_parent", "move_to_back_requested");
                LenaliApplication.getInstance().getApplicationContext().startActivity(backPressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            if (LenaliActivity.isInstantiated()) {
                Intent fullScreenIntent = new Intent(new Intent(LenaliActivity.getInstance(), MyFullScreenActivity.class));
                fullScreenIntent.putExtra("context_key", mLenaPerson.getUid());
                fullScreenIntent.putExtra("image_url", mLenaPerson.getPhotoUrl());
                LenaliActivity.getInstance().startActivity(fullScreenIntent);
            }
        }
    }

    /**
     * Shows the bar and its separator together, the reverse of hideSocialBar.
     */
    @Override
    public void showSocialBar() {
        if (mSocialBar != null) {
            mSocialBar.setVisibility(View.VISIBLE);
        }
        if (mSocialBarSeparator != null) {
            mSocialBarSeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the person's details through the main activity instance, using this row's context;
     * nothing happens when the main activity has no instance.
     */
    @Override
    protected void showUserDetail(String authorUid, String messageId) {
        // Check if caller is valid.
        if (mItemView != null) {
            Context context = mItemView.getContext();

            // Display the person's details now.
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().openPersonDetails(context, authorUid, messageId);
            }
        }
    }

    /**
     * The author fab and the message fab are both given this same mLenaPlayer in setupFilePlayer,
     * so releasing it here affects both.
     */
    @Override
    public void stop() {
        if (mLenaPlayer != null) {
            mLenaPlayer.release();
        }
    }
}
