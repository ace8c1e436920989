/*
 * Drives the profile form shown after phone sign-in. onCreate reads the Firebase user and the
 * stored username, resolves the user id through the username index, and then calls
 * attachProfileListener, which keeps the form filled from the person record. The submit button
 * stops all players and calls submitForm. submitForm checks the network and the required fields,
 * normalizes the values and calls saveProfile. uploadProfile writes either the changed fields of
 * an existing person or a full new person, user and username entry, all in one multi-path update.
 * On success it caches the values in the session, starts file uploads, topic subscriptions and
 * call login, and opens the main activity. If no profile snapshot has arrived before submitting,
 * person is still null and the save takes the create path.
 */
package ml.lenali.lenafrica.user.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.DatabaseRefs;
import ml.lenali.lenafrica.LenaliActivity;
import ml.lenali.lenafrica.LenaliApplication;
import ml.lenali.lenafrica.R;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.models.LenaUser;
import ml.lenali.lenafrica.preferences.UserPreference;
import ml.lenali.lenafrica.services.CallService;
import ml.lenali.lenafrica.services.LenaFBMessagingService;
import ml.lenali.lenafrica.services.LenaFileUploadService;

/**
* Lets users set a profile for login purposes
 */
public class LoginProfileActivity extends ProfileSetupActivity {
    /**
     * Activity's name
     */
    private static final String TAG = LoginProfileActivity.class.getSimpleName();


    /**
     * Profile read by the value listener. While it is null, uploadProfile builds a brand new
     * person instead of writing only the changed fields.
     */
    protected LenaPerson person;

    protected LenaPerson cachedProfile;

    /**
     * Normalized profession from the last valid submission. uploadProfile compares it with the
     * stored value and writes it, and the success path caches it in the session.
     */
    protected String profession;

    /**
     * Normalized city from the last valid submission, handled the same way as profession.
     */
    protected String city;

    private DatabaseReference childQuery;
    private ChildEventListener childListener;

    /**
     * Live person reference and its listener, kept so that onDestroy can detach exactly the
     * listener attached in attachProfileListener.
     */
    private DatabaseReference personRef;

    private ValueEventListener personListener;

    private FirebaseAuth auth;
    /**
     * Signed-in user captured once in onCreate. saveProfile refuses to upload without it.
     */
    private FirebaseUser currentUser;

    private boolean profileExists;

    private boolean profileReady;

    private boolean profileLoaded;

    /**
     * Starts as the Firebase uid and is replaced by the id stored under the username index when
     * one exists. Every people, users and username path written by uploadProfile is keyed by it.
     */
    private String userId;

    /**
     * True when a Firebase user existed at onCreate. Only then does submitForm validate and save.
     */
    private boolean signedIn;

    /**
     * True when the session already held the call sign-in flag. After a successful save, both the
     * call signed-in and logged-in flags are then written.
     */
    private boolean callSignedIn;

    /**
     * Validates the profile form and saves the profile.
     */
    private void submitForm() {
        // The network check comes first, so an offline device gets a message and no validation or
        // save starts.
        if (!AppUtils.isNetworkConnected(this)) {
            showMessage(R.string.internet_connection_not_available);
            return;
        }

        if (signedIn) {

            boolean cancel = false;
            View focusView = null;

            // Store values at the time of the login attempt.
            String name = nameFragment.getInputText().getText().toString();

            // Check for a valid name, if the user entered one.
            if (TextUtils.isEmpty(name) && !AppUtils.fileExists(nameAudioPath)
                    && (String)session.getObject("lena_name_audio_url") == null) {
                // A name counts as given if it was typed, recorded to nameAudioPath, or already
                // stored as an audio URL in the session. The field is marked required only when
                // all three are missing.
                nameFragment.getInputText().setError(getString(R.string.error_field_required));
                focusView = nameFragment.getInputText();
                cancel = true;
            }

            // Profession is read but never validated, so an empty profession still lets the save
            // go ahead.
            String profession = professionFragment.getInputText().getText().toString();

            String city = cityFragment.getInputText().getText().toString();

            // Check for a valid city name, if the user entered one.
            if (TextUtils.isEmpty(city) && !AppUtils.fileExists(cityAudioPath)
                    && (String)session.getObject("lena_city_audio_url") == null) {
                // The city uses the same three-way test as the name: typed text, a recorded file
                // or a stored audio URL.
                cityFragment.getInputText().setError(getString(R.string.error_field_required));
                focusView = cityFragment.getInputText();
                cancel = true;
            }


            // When both checks fail, focusView holds the city field because it was assigned last,
            // so focus goes there.
            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            }
            else {
                // Spaces are normalized before storing so that the case-insensitive comparisons in
                // uploadProfile see the same text. The name is kept in syncPath, which
                // uploadProfile writes as the person's name.
                syncPath = AppUtils.normalizeSpaces(name);
                this.profession = AppUtils.normalizeSpaces(profession);
                this.city = AppUtils.normalizeSpaces(city);
                // Passes 150000 ms and the signup-failed string to startPlayback before the
                // asynchronous save begins.
                startPlayback(150000, R.string.com_parse_ui_signup_failed_unknown_toast);
                saveProfile();
            }
        }
        else {
            showMessage(R.string.signin_custom_failed);
        }
    }

    /**
     * Loads the person profile and listens for its changes.
     */
    private void attachProfileListener() {
        // Cleared before attaching, so person becomes non-null only after a snapshot with data
        // arrives.
        cachedProfile = null;
        person = null;

        // Create value event listener
        personListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                hintView.setText(R.string.setup_login_profile_hint);
                hideProgress();
                // The listener fires once with the current value and again on every change. A
                // missing node leaves person unchanged, so before any data it stays null and all
                // three flags report no profile.
                if (snapshot.exists()) {
                    person = snapshot.getValue(LenaPerson.class);
                }
                if (person == null) {
                    profileExists = false;
                    profileReady = false;
                    profileLoaded = false;
                }
                else {
                    profileExists = true;
                    // Stored values are cached in the session and pushed into the form fragments
                    // that already exist. Their recorded audio is then played and the thumbnail
                    // loaded.
                    session.saveLenaPerson(person);
                    if (person.getName() != null && nameFragment != null) {
                        nameFragment.setInputText(person.getName());
                    }
                    if (person.getProfession() != null && professionFragment != null) {
                        professionFragment.setInputText(person.getProfession());
                    }
                    if (person.getCity() != null && cityFragment != null) {
                        cityFragment.setInputText(person.getCity());
                    }
                    playNameAudio();
                    playProfessionAudio();
                    playCityAudio();
                    loadThumbnail();
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                hintView.setText(R.string.setup_login_profile_hint);
                hideProgress();
                profileExists = false;
                profileReady = false;
                profileLoaded = false;
            }
        };
        // Attached to the people child for userId. It stays registered until onDestroy removes it,
        // so later server edits keep refreshing the form.
        personRef = DatabaseRefs.getPeopleRef().child(userId);
        personRef.addValueEventListener(personListener);
    }

    /**
     * Sets UI inputs enabled status.
     */
    private void setFieldsEnabled(boolean enabled) {
        setInputsEnabled(getResources().getString(R.string.setup_name_hint), enabled);
        setInputsEnabled(getResources().getString(R.string.setup_profession_hint), enabled);
        setInputsEnabled(getResources().getString(R.string.setup_city_hint), enabled);
    }


    /**
     * Sends a user profile data to the LenaliApplication backend for storage.
     */
    public void saveProfile() {
        // Uses the user captured in onCreate rather than a fresh lookup. Without it, the
        // overridden showErrorMessage also disables the inputs.
        if (currentUser != null) {
            uploadProfile();
        } else {
            showErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
        }
    }

    /**
     * Uploads a user profile data to the Firebase backend.
     */
    protected void uploadProfile() {
        // All writes are collected as root-relative paths and sent in one updateChildren call, so
        // they are applied or rejected together.
        Map<String, Object> profileUpdates = new HashMap<String, Object>();
        boolean profileChanged = false;
        if (person != null) {
            // The session user's id is written on every update whenever that user exists, which
            // sets profileChanged even if no form field differs.
            if (session.hasQbUser() && session.getQbUser() != null) {
                profileUpdates.put(DatabaseRefs.getPeoplePrefix()
                        + userId + "/id", session.getQbUser().getId().toString());
                profileChanged = true;
            }
            // Only fields that differ, ignoring case, are written; a profession or city missing
            // from the stored profile is written once the user fills it in.
            if (person.getName() != null
                    && !person.getName().equalsIgnoreCase(syncPath)) {
                // Example: a stored name "sam" and a syncPath of "Sam" are equal ignoring case, so
                // nothing is added. A syncPath of "Sam K" adds the people name path.
                profileUpdates.put(DatabaseRefs.getPeoplePrefix()
                        + userId + "/name", syncPath);
                profileChanged = true;
            }
            // Example: a stored profession of null with form text "tailor" writes it. A stored
            // null with empty text writes nothing. A stored "Tailor" with text "tailor" writes
            // nothing.
            if (person.getProfession() == null ? !TextUtils.isEmpty(profession)
                    : !person.getProfession().equalsIgnoreCase(profession)) {
                profileUpdates.put(DatabaseRefs.getPeoplePrefix()
                        + userId + "/profession", profession);
                profileChanged = true;
            }
            if (person.getCity() == null ? !TextUtils.isEmpty(city)
                    : !person.getCity().equalsIgnoreCase(city)) {
                profileUpdates.put(DatabaseRefs.getPeoplePrefix()
                        + userId + "/city", city);
                profileChanged = true;
            }
            // Language and useragent are overwritten only when a value is already stored. A stored
            // null is left as null on this path.
            if (person.getLanguage() != null
                    && !person.getLanguage().equalsIgnoreCase((String) session.getObject("lena_local_language"))) {
                profileUpdates.put(DatabaseRefs.getPeoplePrefix()
                        + userId + "/language", (String) session.getObject("lena_local_language"));
                profileChanged = true;
            }
            if (person.getUseragent() != null
                    && !person.getUseragent().equalsIgnoreCase(sessionId)) {
                profileUpdates.put(DatabaseRefs.getPeoplePrefix()
                        + userId + "/useragent", sessionId);
                profileChanged = true;
            }
            // profileUpdatedAt is added only when something changed. The server replaces
            // ServerValue.TIMESTAMP with its own time when the update is applied.
            if (profileChanged) {
                profileUpdates.put(DatabaseRefs.getPeoplePrefix()
                        + userId + "/profileUpdatedAt", ServerValue.TIMESTAMP);
            }
        } else {
            //create the person
            LenaPerson newPerson = new LenaPerson(userId, userName);

            if (session.hasQbUser() && session.getQbUser() != null) {
                newPerson.setId(session.getQbUser().getId().toString());
            }
            // The new record takes the normalized form values, the session language and sessionId,
            // and server timestamps for both creation and update.
            newPerson.setName(syncPath);
            newPerson.setProfession(profession);
            newPerson.setCity(city);
            newPerson.setLanguage((String) session.getObject("lena_local_language"));
            newPerson.setUseragent(sessionId);
            newPerson.setProfileCreatedAt(ServerValue.TIMESTAMP);
            newPerson.setProfileUpdatedAt(ServerValue.TIMESTAMP);
            // New profiles start with chat, calls, a public page, a visible phone number and audio
            // enabled, and low-bitrate mode off. The success path copies the same values into the
            // session.
            newPerson.setChatEnabled(true);
            newPerson.setCallEnabled(true);
            newPerson.setPagePublic(true);
            newPerson.setPhoneNumberVisible(true);
            newPerson.setAudioEnabled(true);
            newPerson.setLowBitrateModeEnabled(false);
            newPerson.setLenaUser(true);
            // Jackson turns each model into a Map so that the whole object can sit inside the
            // multi-path update, next to the username and users entries.
            profileUpdates.put(DatabaseRefs.getPeoplePrefix()
                    + userId, new ObjectMapper().convertValue(newPerson, Map.class));
            profileUpdates.put(DatabaseRefs.getUsernamePrefix() + userName, userId);

            LenaUser user = new LenaUser(userId, userName);
            profileUpdates.put(DatabaseRefs.getUsersPrefix()
                    + userId, new ObjectMapper().convertValue(user, Map.class));
        }
        // The username index entry pointing to userId is written on both the update and the create
        // path.
        profileUpdates.put(DatabaseRefs.getUsernamePrefix() + userName, userId);

        // The completion listener runs once the server has accepted or rejected the whole update,
        // and it decides between moving on and showing an error.
        DatabaseRefs.getRootRef().updateChildren(profileUpdates,
                new DatabaseReference.CompletionListener(){

                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        if (error == null) {
                            // Caches the submitted values under the session keys, using the same
                            // normalized strings that were just written.
                            session.putValue("lena_face_profile_uploaded", true);

                            session.putValue("lena_name", syncPath);
                            session.putValue("lena_profession", profession);
                            session.putValue("lena_city", city);

                            // Server timestamps are known only after the write, so they are read
                            // back once and cached. An existing profile gets updated-at, and a new
                            // one gets both created-at and updated-at. The casts expect numeric
                            // values in those nodes.
                            if (person != null) {
                                DatabaseRefs.getPeopleRef().child(userId).child("profileUpdatedAt")
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot snapshot) {
                                                if (snapshot.exists()) {
                                                    session.putValue("lena_profile_updated_at",
                                                            (long) snapshot.getValue());
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                            }
                                        });
                            }
                            else {
                                DatabaseRefs.getPeopleRef().child(userId).child("profileCreatedAt")
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot snapshot) {
                                                if (snapshot.exists()) {
                                                    session.putValue("lena_profile_created_at",
                                                            (long) snapshot.getValue());
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                            }
                                        });
                                DatabaseRefs.getPeopleRef().child(userId).child("profileUpdatedAt")
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot snapshot) {
                                                if (snapshot.exists()) {
                                                    session.putValue("lena_profile_updated_at",
                                                            (long) snapshot.getValue());
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                            }
                                        });
                                session.putValue("lena_chat_enabled", true);
                                session.putValue("lena_call_enabled", true);
                                session.putValue("lena_page_public", true);
                                // This session flag matches the new person, which was written
                                // with phone number visible set to true.
                                session.putValue("lena_phone_number_visible", true);
                                session.putValue("lena_audio_enabled", true);
                                session.putValue("lena_low_bitrate_mode_enabled", false);
                            }

                            // Each media file is uploaded only when its ready flag is set and the
                            // file is present. The thumbnail and the photo both depend on
                            // thumbnailReady.
                            if (nameAudioReady && hasNameAudioFile()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LenaFileUploadService.uploadNameAudio(LoginProfileActivity.this, TAG, nameAudioPath, null);
                                    }
                                });
                            }

                            if (professionAudioReady && hasProfessionAudioFile()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LenaFileUploadService.uploadProfessionAudio(LoginProfileActivity.this, TAG,professionAudioPath, null);
                                    }
                                });
                            }

                            if (cityAudioReady && hasCityAudioFile()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LenaFileUploadService.uploadCityAudio(LoginProfileActivity.this, TAG,cityAudioPath, null);
                                    }
                                });
                            }

                            if (thumbnailReady) {
                                if (hasThumbnailFile()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LenaFileUploadService.uploadProfileThumbnail(LoginProfileActivity.this, TAG, thumbnailPath, null);
                                        }
                                    });
                                }

                                if (hasPhotoFile()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LenaFileUploadService.uploadProfilePhoto(LoginProfileActivity.this, TAG, photoPath, null);
                                        }
                                    });
                                }
                            }
                            // onCreate checks lena_face_signed_in, so on the next launch the
                            // first-time instructions are skipped and initialized is true.
                            session.putValue("lena_face_signed_in", true);
                            session.putValue("lena_face_logged_in", true);
                            if (callSignedIn) {
                                session.putValue("lena_call_signed_in", true);
                                session.putValue("lena_call_logged_in", true);
                            }

                            //Subscribe to fcm topics
                            try {
                                // Any exception from topic subscription or token saving is caught
                                // and ignored, so the move to the main screen still happens.
                                LenaFBMessagingService.subscribeUserTopics();
                                LenaFBMessagingService.subscribeGlobalTopics();
                                if (UserPreference.getInstance().contains("lena_registration_token")) {
                                    String token = (String) UserPreference.getInstance().getObject("lena_registration_token");
                                    if (token != null) {
                                        LenaFBMessagingService.saveToken(token);
                                    }
                                }
                            }
                            catch (Exception e) {
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Given the application instance rather than this activity,
                                    // which finishes a few steps later.
                                    LenaFileUploadService.startListening(LenaliApplication.getInstance(), null);
                                }
                            });

                            CallService.requestLogin(getApplicationContext());

                            // A first-time user gets the default local language value only after
                            // the profile has been saved.
                            if (!initialized) {
                                //Default value
                                session.putValue("lena_local_language", "tout");
                            }

                            //Start next activity
                            Intent intent = new Intent(LoginProfileActivity.this,LenaliActivity.class);
                            // finish removes this activity, so pressing back on the main screen
                            // does not return to the form.
                            startActivity(intent);
                            //This activity is not needed anymore
                            finish();
                        }
                        else {
                            //Could not be saved, so show something went wrong
                            showErrorMessage(R.string.com_parse_ui_signup_failed_unknown_toast);
                        }
                    }
                });
    }

    @Override
    public void showErrorMessage(int message) {
        // The message is shown through the parent and also in the hint view in red. The three
        // inputs are then disabled and the player button is reset.
        super.showErrorMessage(message);
        if (hintView != null) {
            hintView.setText(message);
        }
        if (hintView != null) {
            hintView.setTextColor(Color.RED);
        }
        setFieldsEnabled(false);
        if (playerFab != null) {
            playerFab.onReset();
        }
    }

    @Override
    public void startLoadTask() {

    }

    @Override
    public void onBackPressed() {
        // Before the first successful sign-in, back leads to number verification, with the
        // flag-audio extras added when a local language is set. In every case this activity
        // finishes.
        if (!initialized) {
            Intent intent = new Intent(this, NumberVerificationActivity.class);
            if ((String)session.getObject("lena_local_language") != null) {
                intent.putExtra("audio_type", "resource");
                intent.putExtra("audio_resource_prefix", "setup_country_flag_");
            }
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The submit button first stops all recorded-audio playback and resets the player button,
        // so nothing keeps playing while the save runs.
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (playerFab != null) {
                        playerFab.onReset();
                    }
                    if (nameFragment != null) {
                        nameFragment.stopPlayer();
                    }
                    if (professionFragment != null) {
                        professionFragment.stopPlayer();
                    }
                    if (cityFragment != null) {
                        cityFragment.stopPlayer();
                    }
                    submitForm();
                }
            });
        }

        this.person = null;

        auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();
        // Sign-in state is sampled once here. onResume checks the current user again and shows an
        // error if it has gone.
        signedIn = currentUser != null;
        callSignedIn = session.contains("lena_call_signed_in");

        userName = session.getUsername();
        // Without both a Firebase user and a stored username, no profile is loaded and
        // awaitingPlayback is cleared.
        if (signedIn && userName != null) {
            setFieldsEnabled(true);
            // lena_face_signed_in is written only after a successful save, so its absence means a
            // first login. initialized becomes false and a 60000 ms instruction playback starts.
            if (!session.contains("lena_face_signed_in")) {
                //Issue instructions if user has not logged in previously
                initialized = false;
                startPlayback(60000,
                        R.string.com_parse_ui_signup_failed_unknown_toast);
                if (awaitingPlayback) {
                    clickNavButton();
                }
            } else {
                initialized = true;
                awaitingPlayback = false;
                if (hintView != null) {
                    hintView.setText(R.string.setup_login_profile_hint);
                }
            }

            // The uid is only provisional. The username index lookup can replace it, and the
            // profile listener is attached on both success and cancellation, so the form always
            // tries to load.
            userId = currentUser.getUid();

            DatabaseRefs.getUsernameRef().child(userName).addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists() && snapshot.getValue() != null) {
                                userId = snapshot.getValue().toString();
                            }
                            attachProfileListener();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            attachProfileListener();
                        }
                    }
            );
        }
        else {
            awaitingPlayback = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners are removed so the database stops calling back into a destroyed activity.
        // The references are then cleared.
        if (childQuery != null && childListener != null) {
            childQuery.removeEventListener(childListener);
        }
        childQuery = null;
        childListener = null;
        if (personRef != null && personListener != null) {
            personRef.removeEventListener(personListener);
        }
        personRef = null;
        personListener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            showErrorMessage(R.string.service_connection_impossible);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }
}
