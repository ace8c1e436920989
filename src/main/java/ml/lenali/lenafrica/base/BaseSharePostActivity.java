/*
 * Lets the user share a post, or reply to one, and writes it to the Firebase Realtime Database: it
 * shows the message being shared, offers a language spinner, an embedded audio recorder, a
 * description field and a photo pick flow. onCreate inflates the form, binds views, installs the
 * audio fragment and language adapter and binds the shared message; onResume then shows the
 * spinner only for posts and reselects the stored language. Publishing starts from the done button
 * with no audio or from the recorder's sent callback, and both go through publishPost, which reads
 * LenaliActivity's static sharedPerson and sharedMessage and finishes the activity. Photo results
 * go through a ThumbnailTask, which reports back to onImagesReady or onError.
 */
package ml.lenali.lenafrica.base;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.MessageInputFragment;
import ml.lenali.lenafrica.ProgressActivity;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.ThumbnailTask;
import ml.lenali.lenafrica.adapters.LenaMessageViewHolder;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.services.LenaFileUploadService;
import ml.lenali.lenaplayer.LenaPlayerFab;
import ml.lenali.lenaplayer.PlayerInstance;

public class BaseSharePostActivity extends ProgressActivity implements ThumbnailTask.ImageProcessCallback, MessageInputFragment.InputListener {

    /**
     * Spinner rows follow this order, and selectSavedLanguage matches the stored language against
     * these indexes. The lowercased names also build the raw audio resource names and the language
     * feed paths in publishPost.
     */
    static final String[] languages = {
            "Bambara",
            "Soninke",
            "Sonrai",
            "Peulh",
            "Wolof",
            "Moore",
            "Francais",
    };

    /**
     * Passed to the audio input fragment in onCreate.
     */
    protected String audioName;
    protected Uri audioUri;

    /**
     * Thumbnail produced by ThumbnailTask, kept alongside the full-size photo below.
     */
    protected Uri thumbUri;
    protected Bitmap thumbBitmap;

    /**
     * Matched in onActivityResult; only a result with this code and RESULT_OK starts thumbnail
     * processing.
     */
    protected int requestCode = 1;
    /**
     * Name and folder handed to ThumbnailTask when a picked photo is processed.
     */
    protected String imageName;
    protected String imageFolder;
    protected Uri photoUri;
    protected Bitmap photoBitmap;
    protected LenaMessageViewHolder messageHolder;
    protected AutoCompleteTextView descriptionText;
    protected MessageInputFragment audioFragment;
    protected FloatingActionButton mainFab;
    protected AppCompatImageView photoView;
    protected AppCompatSpinner languageSpinner;
    /**
     * Lowercased name of the chosen spinner language, the value restored from the session, or
     * "tout" when nothing playable is chosen.
     */
    protected String language;


    /**
     * Callback from thumb processor task
     */
    @Override
    public void onImagesReady(Bitmap photo, Bitmap thumb, Uri photoUri,Uri thumbUri) {
        // Any missing bitmap or uri counts as failure, so the fields below are only replaced by a
        // complete photo and thumbnail pair.
        if (photo == null || thumb == null || photoUri == null || thumbUri == null) {
            showErrorMessage(R.string.photo_file_failed);
        } else {
            showProgress(false);

            // The previous photo file is deleted before the new uris are stored, so a second pick
            // leaves only the newest photo on disk.
            if(this.photoUri != null && AppUtils.fileExists(this.photoUri.getPath())) {
                File photoFile = new File(this.photoUri.getPath());
                if (photoFile.exists()) {
                    photoFile.delete();
                }
            }

            //save the uris
            this.photoUri = photoUri;
            this.photoBitmap = photo;
            this.thumbUri = thumbUri;
            this.thumbBitmap = thumb;
            if(this.photoView != null){
                this.photoView.setImageBitmap(photo);
            }
        }
    }

    /**
     * Send the post to firebase database
     * */
    protected void publishPost(Uri audioUri) {

        //save the chosen language
        if(language != null) {
            // The raw choice is stored before the francais rewrite below, so the session keeps the
            // unaccented spelling that selectSavedLanguage compares against.
            session.putValue("lena_local_language",language);

            // The main screen is only refreshed and retitled if its instance exists; otherwise
            // language keeps its unaccented form.
            if(LenaliActivity.isInstantiated()){
                LenaliActivity.getInstance().refreshMessagesList();

                //set the title
                if(language.equalsIgnoreCase("francais")){
                    language = "fran\u00e7ais";
                }

                ActionBar actionBar = LenaliActivity.getInstance().getSupportActionBar();
                if(actionBar != null) {
                    actionBar.setTitle("Lenali - " + language);
                }
            }
        }

        // The extras are read by whichever activity started this one; each is added only when
        // present.
        Intent returnIntent = new Intent();
        if (audioUri != null) {
            returnIntent.putExtra("AudioUri", audioUri.toString());
        }

        if (descriptionText != null && !descriptionText.getText().toString().isEmpty()) {
            returnIntent.putExtra("Description", descriptionText.getText().toString());
        }

        if (language != null) {
            returnIntent.putExtra("Language", language);
        }

        DatabaseReference rootRef = DatabaseRefs.getRootRef();
        DatabaseReference postsRef = DatabaseRefs.getPostsRef();
        DatabaseReference commentsRef = DatabaseRefs.getCommentsRef();
        // Client-generated push key, reused for the post node, the user and feed indexes, the
        // follow topic and the audio upload path.
        String mKey = postsRef.push().getKey();

        final String uid = DatabaseRefs.getLenaUid();
        // Without a signed-in uid or the shared person and message there is nothing to attribute
        // the post to, so the screen closes with RESULT_CANCELED before any write.
        if(uid == null) {
            showToast(ResourceUtils.getString(R.string.com_parse_ui_signup_failed_unknown_toast));
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
            return;
        }
        if(LenaliActivity.sharedPerson == null || LenaliActivity.sharedMessage == null) {
            showToast(ResourceUtils.getString(R.string.error_unknown));
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
            return;
        }

        // The server fills in the timestamp. The POST type given here is replaced at once by the
        // shared message's type, which decides between the post and comment branches below.
        final LenaMessage message = new LenaMessage(
                mKey, uid,
                LenaMessage.MessageType.POST.ordinal(),
                ServerValue.TIMESTAMP);

        message.setUsername(LenaliActivity.sharedPerson.getUsername());
        message.setType(LenaliActivity.sharedMessage.getType());
        long timestamp = System.currentTimeMillis();

        if (audioUri != null) {
            message.setAudioStorageUri(audioUri.getLastPathSegment());
        }

        if (!descriptionText.getText().toString().isEmpty()) {
            message.setText(descriptionText.getText().toString());
        }

        // Used only in reply actions: " de " followed by the sharer's name, or " ci-dessous" when
        // the name is null or empty.
        String originatorSuffix = (LenaliActivity.sharedPerson.getName() != null && !LenaliActivity.sharedPerson.getName().isEmpty()) ? " de " + LenaliActivity.sharedPerson.getName() : " ci-dessous";


        /*
         * the map contains post to be passed to the database
         */
        final Map<String, Object> map = new HashMap<>();
        String path;
        Object postValue;
        // Post branch: the post body goes under the posts prefix and index entries go under the
        // user's posts, the general feed and the language feed. Comment branch: the full body is
        // written under the comments prefix for the shared message's reference.
        if (message.getType() == LenaMessage.MessageType.POST.ordinal()) {
            //This is an original being posted
            message.setContext((LenaliActivity.sharedMessage.getContext() != null) ? LenaliActivity.sharedMessage.getContext() : LenaliActivity.sharedMessage.getKey());
            message.setAction("\ud83d\udc49 " + ResourceUtils.getString(R.string.post_share) + " <" + language + ">");

            map.put(DatabaseRefs.getPostsPrefix() + mKey, new ObjectMapper().convertValue(message, Map.class));
            map.put(DatabaseRefs.getUsersPrefix() + uid + "/posts/" + mKey, true);
            map.put("feed/-KiS5yJej-poFBQDFbNy/" + mKey, true);
            // Example: language "wolof" gives feed/wolof/<fixed key>/<mKey>. "francais" gives
            // feed/francais/... either way, whether or not it was rewritten to "français" above,
            // because the accented form is mapped back to the unaccented folder.
            path = ((language.equalsIgnoreCase("fran\u00e7ais") ? "feed/francais/-KiS5yJej-poFBQDFbNy/" : ("feed/" + language + "/-KiS5yJej-poFBQDFbNy/")) + mKey);
            postValue = true;
        } else {
            message.setContext(LenaliActivity.sharedMessage.getKey());
            message.setAction("\ud83d\udc49 " + ResourceUtils.getString(R.string.comment_reply) + originatorSuffix);
            path = DatabaseRefs.getCommentsPrefix() + LenaliActivity.sharedMessage.getReference() + "/" + mKey;
            postValue = new ObjectMapper().convertValue(message, Map.class);
        }
        // Every entry goes out in a single updateChildren call, so the database applies the post
        // body and its index entries as one multi-path update.
        map.put(path, postValue);

        //now let's push to database
        rootRef.updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if (databaseError == null) {

                    //if this is sharing a post, record it
                    if (message.getType() == LenaMessage.MessageType.POST.ordinal() && message.getContext() != null && uid != null) {
                        DatabaseReference sharesRef = DatabaseRefs.getSharesRef();
                        sharesRef.child(message.getContext()).child(uid).setValue(true);
                    }

                    if (message.getType() == LenaMessage.MessageType.POST.ordinal()) {
                        //If this is an original post, follow it
                        FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenafollow_uid_" + mKey);

                        //Now let's upload the audio file, if one exist
                        if (audioUri == null) {
                            return;
                        }
                        // Audio goes up only after the database write succeeded; the upload
                        // targets the audioUrl field of the node just written.
                        LenaFileUploadService.uploadPostAudio(LenaliActivity.getInstance(), "BaseSharePostActivity", DatabaseRefs.getPostsPrefix() + mKey + "/audioUrl", audioUri.getPath(), null);

                    } else {
                        //This is a comment being posted, upload its audio file

                        //Now let's upload the audio file, if one exist
                        if (audioUri == null) {
                            return;
                        }
                        LenaFileUploadService.uploadPostAudio(LenaliActivity.getInstance(), "BaseSharePostActivity", DatabaseRefs.getCommentsPrefix() + LenaliActivity.sharedMessage.getReference() + "/" + mKey + "/audioUrl", audioUri.getPath(), null);
                    }
                } else {
                    // Failure path: the user sees a toast and the result is set to cancelled.
                    showToast(ResourceUtils.getString(R.string.com_parse_ui_signup_failed_unknown_toast));
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    finish();
                }
            }
        });

        // The result is set and the activity finished right after the write is issued; the
        // completion listener above runs later on its own.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Callback from thumb processor task
     *
     * @param reason error message resource
     */
    @Override
    public void onError(Uri fileUri, int reason) {
        // Both the file that failed processing and any previously kept photo are deleted, and the
        // photo fields are cleared, so no half-processed image is published.
        showErrorMessage(reason);
        if(fileUri != null && AppUtils.fileExists(fileUri.getPath())) {
            File file = new File(fileUri.getPath());
            file.delete();
        }

        if(this.photoUri != null && AppUtils.fileExists(this.photoUri.getPath())) {
            File photoFile = new File(this.photoUri.getPath());
            if (photoFile.exists()) {
                photoFile.delete();
            }
        }
        this.photoUri = null;
        this.photoBitmap = null;
    }

    @Override
    public void startLoadTask() {
        //do nothing
    }

    @Override
    public void bindViews() {
        // super.bindViews runs first; the lines below then work on the views it leaves in place.
        super.bindViews();

        //hide the soft keyboard
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        // The main fab is hidden on this screen; the done fab takes its place as the publish
        // button.
        mainFab = findViewById(R.id.main_fab);
        if (mainFab != null) {
            mainFab.hide();
        }

        fab = findViewById(R.id.done_fab);
        // Green marks the done fab as enabled; onRecordingStarted turns it grey and disables it,
        // and onRecordingCancelled restores this state.
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.green)));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //publish without audio
                publishPost((Uri) null);
            }
        });
    }

    /*
    * Reset the bindings for this viewHolder whenever it needs to be reloaded.
    * There's actually nothing to reset because the view holder is created fresh.
    * */
    protected void bindMessage(@NonNull LenaMessageViewHolder viewHolder, @NonNull LenaMessage mMessage) {
        //Setup the views
        viewHolder.setupUI();

        // The holder shares this activity's player and player fab, so playback in the bound
        // message uses the same controls.
        viewHolder.mMessage = mMessage;
        viewHolder.mLenaPlayer = player;
        viewHolder.mLenaPlayerFab = playerFab;
        viewHolder.setupToolbar(viewHolder.mAuthorToolbar);

        // A message without a key gets only UI setup and toolbar; the author fields below are not
        // reset or loaded.
        if(viewHolder.mMessage.getKey() == null) return;

        viewHolder.mLenaPerson = null;

        //reset the icon
        viewHolder.setIcon(null);

        // Reset the author detail i.e "Company. City" or "Company" or "City" or ""
        viewHolder.setAuthorDetail(null,null);

        // Reset the author names i.e "name", "audioUrl", "alias"
        viewHolder.setAuthorAudio(null, null, null);

        // Hide the voice icon
        viewHolder.hideAuthorAudioIcon();

        // The author fields are cleared before the asynchronous load, so nothing from a previous
        // binding shows while it runs.
        viewHolder.setTimestamp();

        //now let's bind this message to this person
        viewHolder.mLenaPerson = new LenaPerson(viewHolder.mMessage.getUid(),null);

        //tag the viewHolder to its item view
        if (viewHolder.mItemView != null) {
            // The tag lets the listener find the holder currently attached to the item view and
            // check that it still belongs to the same author.
            viewHolder.mItemView.setTag(viewHolder);
        }
        //set has transient state
        if (viewHolder.mItemView != null) {
            // Transient state keeps the view from being recycled while the person load is pending;
            // every exit of the listener clears it again.
            ViewCompat.setHasTransientState(viewHolder.mItemView, true);
        }
        viewHolder.mLenaPersonListener = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(viewHolder.mItemView == null) return;

                LenaMessageViewHolder rootViewHolder = (LenaMessageViewHolder) viewHolder.mItemView.getTag();

                if (dataSnapshot.exists()) {

                    LenaPerson person = dataSnapshot.getValue(LenaPerson.class);
                    // If the holder now on the view, or the loaded person, lacks a uid, or the
                    // uids differ, the snapshot is stale for this view and is dropped.
                    if (rootViewHolder == null || rootViewHolder.mLenaPerson == null ||
                            rootViewHolder.mLenaPerson.getUid() == null || person == null ||
                            person.getUid() == null ||
                            !person.getUid().equalsIgnoreCase(rootViewHolder.mLenaPerson.getUid())) {
                        if(viewHolder.mItemView == null) return;

                        ViewCompat.setHasTransientState(viewHolder.mItemView, false);
                        return;
                    }
                    rootViewHolder.mLenaPerson = person;

                    String name = null;
                    // A null name, or an empty name with recorded name audio, shows the
                    // placeholder text; an empty name without audio stays empty. Profession
                    // follows the same rule.
                    if (rootViewHolder.mLenaPerson.getName() == null
                            || (TextUtils.isEmpty(rootViewHolder.mLenaPerson.getName()) && rootViewHolder.mLenaPerson.getNameAudioStorageUri() != null)) {
                        //Audio exist but no name
                        //Audio does not exist but there's no name
                        name = getString(R.string.text_not_provided_then_voice);
                    } else {
                        name = rootViewHolder.mLenaPerson.getName();
                    }

                    String profession = null;
                    if (rootViewHolder.mLenaPerson.getProfession() == null
                            || (TextUtils.isEmpty(rootViewHolder.mLenaPerson.getProfession()) && rootViewHolder.mLenaPerson.getProfessionAudioStorageUri() != null)) {
                        //Audio exist but no profession
                        //Audio does not exist but there's no profession
                        profession = getString(R.string.text_not_provided_then_voice);
                    } else {
                        profession = rootViewHolder.mLenaPerson.getProfession();
                    }

                    String city = null;
                    // In both placeholder cases city becomes null, which setAuthorDetail receives
                    // as no city.
                    if (rootViewHolder.mLenaPerson.getCity() == null
                            || (TextUtils.isEmpty(rootViewHolder.mLenaPerson.getCity()) && rootViewHolder.mLenaPerson.getCityAudioStorageUri() != null)) {
                        //Audio exist but no city
                        //Audio does not exist but there's no city
                        getString(R.string.text_not_provided_then_voice);
                        city = null;
                    } else {
                        city = rootViewHolder.mLenaPerson.getCity();
                    }

                    //first of set the profile picture
                    rootViewHolder.setAuthorName(name);
                    rootViewHolder.setAuthorDetail(city, profession);
                    rootViewHolder.setIcon(rootViewHolder.mLenaPerson.getThumbnailUrl());
                    rootViewHolder.setAuthorAudio(rootViewHolder.mLenaPerson.getNameAudioUrl(), rootViewHolder.mLenaPerson.getProfessionAudioUrl(), rootViewHolder.mLenaPerson.getCityAudioUrl());
                    rootViewHolder.setAudio();
                    rootViewHolder.setPhoto();
                    rootViewHolder.setLenaTubeVideo();
                    rootViewHolder.setVersion();
                    rootViewHolder.setText();
                    if(rootViewHolder.mMessagePhotoView != null){
                        // Photo taps on the bound message do nothing on this screen.
                        rootViewHolder.mMessagePhotoView.setOnClickListener(null);
                    }
                }
                if(viewHolder.mItemView == null) return;

                ViewCompat.setHasTransientState(viewHolder.mItemView, false);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                if(viewHolder.mItemView == null) return;

                ViewCompat.setHasTransientState(viewHolder.mItemView, false);
            }
        };
        // addValueEventListener keeps the listener attached and firing on each change to the
        // person node until onDestroy removes it with the same uid path.
        if (viewHolder.mMessage.getUid() != null) {
            DatabaseRefs.getPeopleRef().child(viewHolder.mMessage.getUid()).addValueEventListener(viewHolder.mLenaPersonListener);
        }
    }

    @Override
    public void onRecordingStarted(MessageInputFragment fragment, String recordFile) {
        // Clearing awaitingPlayback keeps onStartCompleted from triggering another mic click while
        // recording.
        awaitingPlayback = false; //stop playback auto start just incase it is running

        if (playerFab != null) playerFab.onFinish();

        // While recording, the done fab is greyed and disabled so the post cannot be sent without
        // the audio.
        if(fab != null){
            //disable the fab
            fab.setEnabled(false);
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorG)));
        }
    }


    @Override
    public void onRecordingFinished(MessageInputFragment fragment, Object audioId) {
        awaitingPlayback = false; //stop playback auto start just incase it is running
    }

    @Override
    public void onRecordingCancelled(MessageInputFragment fragment, String recordFile) {
        // Cancelling re-enables the done fab, so the user can again publish without audio.
        if (playerFab != null) playerFab.onFinish();

        if(fab != null){
            fab.setEnabled(true);
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.green)));
        }
    }

    @Override
    public void onAudioMessageSent(MessageInputFragment fragment, String recordFile, Uri storageUri) {
        // The recorded audio is kept and published at once through the same path as the done
        // button.
        this.audioUri = storageUri;
        publishPost(storageUri);
    }

    @Override
    public void onPlayerReady(MessageInputFragment fragment, Object audioId) {
        if (playerFab != null) playerFab.onFinish();
    }


    /**
     * Builds each spinner row from the language_item layout, with a title and a play button wired
     * to a LenaPlayerFab.
     */
    public class LanguageAdapter extends ArrayAdapter {
        private Context context;

        public LanguageAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
        }

        /**
         * Both getView and getDropDownView use this method, and it inflates a new row on every
         * call without reusing convertView.
         */
        public View buildView(final int position, View convertView, ViewGroup parent) {
            View item = getLayoutInflater().inflate(R.layout.language_item, parent, false);
            FloatingActionButton fab = item.findViewById(R.id.play_fab);
            ProgressBar infiniteProgress = item.findViewById(R.id.play_infinite_progress);
            ProgressBar progress = item.findViewById(R.id.play_progress);
            LenaPlayerFab playerFab = item.findViewById(R.id.player_fab_layout);

            TextView textView = item.findViewById(R.id.title);
            if (textView != null) {
                textView.setText(languages[position]);
            }

            textView = item.findViewById(R.id.subtitle);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            //let's get the raw resource audio files
            int resourceId = 0;
            if (position >= 0) {
                // Example: "Wolof" looks up raw resource setup_language_choice_wolof, while
                // "Francais" uses setup_language_choice_fr. getIdentifier returns 0 when no such
                // resource exists.
                String sourceId = ((languages[position].equalsIgnoreCase("francais")) ? "setup_language_choice_fr" : "setup_language_choice_" + languages[position].toLowerCase());
                resourceId = this.context.getResources().getIdentifier(sourceId, "raw", this.context.getPackageName());
                if (fab != null && playerFab != null) {
                    //first set the resourceId in tag
                    fab.setTag(resourceId);
                    playerFab.bindViews(fab, infiniteProgress, progress);
                    playerFab.setup(resourceId, false, null, null, BaseSharePostActivity.this);
                }
            }

            // The first row gets a grey, disabled play button with its progress bars hidden.
            if (position == 0) {
                //nothing selected so disable the buttons
                if (fab != null) {
                    fab.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
                    fab.setEnabled(false);
                }
                if (infiniteProgress != null) {
                    infiniteProgress.setVisibility(View.GONE);
                }
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }
            }

            //set the on click listener for the row
            final boolean inDropDown = parent != languageSpinner;
            Toolbar toolbar = item.findViewById(R.id.toolbar);
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the toolbar opens the spinner and selects this row, which runs
                    // onItemSelected.
                    languageSpinner.performClick();
                    languageSpinner.setSelection(position);

                    //in touch mode, send a back key to close the dropdown
                    if (inDropDown && languageSpinner.isInTouchMode()) {
                        // In touch mode a BACK key is sent to close the open dropdown.
                        // sendKeyDownUpSync blocks until the event is handled, so it runs on a
                        // separate thread.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                            }
                        });

                        thread.start();
                    }
                }
            });
            return (item);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            return buildView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            return buildView(position, convertView, parent);
        }
    }

    /**
     * Subclasses may override this; it returns false here.
     */
    public boolean isPostEnabled() {
        return (false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this activity's request code with RESULT_OK is handled here; everything else goes
        // to the superclass.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            //given the way the data is return we may miss this step, so play safe
            if (data != null && data.getData() != null) {
                this.photoUri = data.getData();
            }

            if (this.photoUri != null) {
                ThumbnailTask thumbnailTask = new ThumbnailTask(this, this.photoUri, 512, this.imageName, 96, this.imageFolder, this, true);
                // On Honeycomb and later, executeOnExecutor with the thread pool lets the task run
                // in parallel instead of on AsyncTask's default serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    thumbnailTask.execute();
                }
                // Progress stays visible until onImagesReady hides it.
                showProgress(true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //let's the things necessary before binding the ui
        secondaryContent = findViewById(R.id.main_form);
        final LinearLayout typedView = (LinearLayout) View.inflate(this, R.layout.content_base_share_post, null);
        secondaryContent.addView(typedView);
        bindViews();

        String person_username = (String) session.getObject("lena_username");

        // The fragment's first argument is "resource" only when a language is already stored in
        // the session.
        this.audioFragment = MessageInputFragment.newInstance((session.getObject("lena_local_language") != null)? "resource" : null ,
                "setup_profile_name_", this.audioName,
                "wizard");
        getSupportFragmentManager().beginTransaction().replace(R.id.audio_input_fragment, this.audioFragment).commit();
        this.descriptionText = findViewById(R.id.input_description_text);
        languageSpinner = findViewById(R.id.language_spinner);
        // Without a stored language the value is "tout" until the user picks a playable language.
        if (session.contains("lena_local_language") && (session.getObject("lena_local_language") != null)) {
            language = (String) session.getObject("lena_local_language");
        } else {
            language = "tout";
        }

        LanguageAdapter spinnerArrayAdapter = new LanguageAdapter(this, R.layout.language_item, languages);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(spinnerArrayAdapter);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (view == null) {
                    return;
                }
                //let's set up this view
                FloatingActionButton fab = view.findViewById(R.id.play_fab);

                if(pos >= 0){
                    // A row counts as playable only when its tagged raw resource id is above zero.
                    // Selecting it sets language to the lowercased name, for example "bambara",
                    // and clicks its play button.
                    if(fab != null && ((Integer)fab.getTag()) > 0) {
                        // make it clear this can be used to play
                        fab.show();

                        language = languages[pos].toLowerCase();
                        fab.performClick();
                    }
                    else{
                        language = "tout";
                    }
                }
                else {
                    language = "tout";
                    // make it clear there is nothing to be played
                    if (fab != null) {
                        fab.hide();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The shared message is bound into the inflated form; onDestroy later detaches the
        // listener this registers.
        messageHolder = new LenaMessageViewHolder(typedView);
        bindMessage(messageHolder, LenaliActivity.sharedMessage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.messageHolder != null) {
            // The listener is removed from the same people/uid reference it was added to, then the
            // holder's references are cleared.
            if (this.messageHolder.mLenaPersonListener != null
                    && this.messageHolder.mMessage != null
                    && this.messageHolder.mMessage.getUid() != null) {
                DatabaseRefs.getPeopleRef().child(this.messageHolder.mMessage.getUid()).removeEventListener(this.messageHolder.mLenaPersonListener);
            }
            if (this.messageHolder.mLenaPlayerFab != null) {
                this.messageHolder.mLenaPlayerFab.onFinish();
            }
            this.messageHolder.mMessage = null;
            this.messageHolder.mLenaPerson = null;
            this.messageHolder.mLenaPersonListener = null;
            this.messageHolder = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult leaves the caller with the default cancelled result.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPostEnabled();
        // The language spinner matters only for posts; for replies it is hidden and the language
        // is not reselected.
        if (LenaliActivity.sharedMessage.getType() == LenaMessage.MessageType.POST.ordinal()) {
            //this is a post - set the using the saved language
            if(languageSpinner != null) languageSpinner.setVisibility(View.VISIBLE);
            selectSavedLanguage();
        } else {
            if(languageSpinner != null) languageSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void setLayout() {
        setContentView(R.layout.activity_base_share_post);
    }

    /**
     * Maps the stored language to its spinner index by case-insensitive name match; "tout", an
     * unknown name or no stored value selects index 0. Each selection runs onItemSelected, which
     * sets the language field.
     */
    protected void selectSavedLanguage() {
        //let's read the person's language
        if (session.contains("lena_local_language")
                && (session.getObject("lena_local_language") != null)) {
            String langSpoken = (String) session.getObject("lena_local_language");

            if (langSpoken.equalsIgnoreCase(languages[0])) {
                languageSpinner.setSelection(0, true);
            } else if (langSpoken.equalsIgnoreCase(languages[1])) {
                languageSpinner.setSelection(1, true);
            } else if (langSpoken.equalsIgnoreCase(languages[2])) {
                languageSpinner.setSelection(2, true);
            } else if (langSpoken.equalsIgnoreCase(languages[3])) {
                languageSpinner.setSelection(3, true);
            } else if (langSpoken.equalsIgnoreCase(languages[4])) {
                languageSpinner.setSelection(4, true);
            } else if (langSpoken.equalsIgnoreCase(languages[5])) {
                languageSpinner.setSelection(5, true);
            } else if (langSpoken.equalsIgnoreCase(languages[6])) {
                languageSpinner.setSelection(6, true);
            } else {
                //this is the default
                languageSpinner.setSelection(0, true);
            }
        } else {
            //if no language is selected, default to bambara
            languageSpinner.setSelection(0, true);
        }
    }

    @Override
    public void onStartCompleted(PlayerInstance playerInstance, Object audioId) {
        // When playback was requested and a player fab finished starting, the recorder's mic
        // button is pressed.
        if (awaitingPlayback && playerInstance instanceof LenaPlayerFab) {
            audioFragment.performMicClick();
        }
    }

    @Override
    public void onSetupCompleted(PlayerInstance playerInstance, Object audioId, int states) {
        // Once any player finishes setup, the audio fragment's own playback is stopped.
        super.onSetupCompleted(playerInstance, audioId, states);
        if (this.audioFragment != null) {
            this.audioFragment.stopPlayback();
        }
    }
}
