/*
 * Runs the app's main screen: a navigation drawer, a toolbar and a four-tab ViewPager (two feeds,
 * a chat list and contacts), and it receives the feed, person and contact callbacks of its child
 * fragments. Those callbacks become Firebase Realtime Database writes or launches of other
 * activities. Follow, unfollow, like and delete actions first read the current state with
 * single-value listeners, then write several paths at once with updateChildren, and following also
 * drives Firebase Cloud Messaging topic subscriptions. A GPS call passes a runtime permission
 * check, a network check and a location-settings check before GPSCallActivity starts, and
 * onActivityResult picks up the asynchronous outcomes by request code. onCreate publishes the
 * activity through a static instance, and incoming intents are routed by handleIntent, which marks
 * extras as consumed so repeated resumes do not repeat the work.
 */
package ml.lenali.lenafrica;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ml.lenali.lenafrica.adapters.LenaPersonViewHolder;
import ml.lenali.lenafrica.base.BaseSharePostActivity;
import ml.lenali.lenafrica.core.utils.ResourceUtils;
import ml.lenali.lenafrica.lenacall.activities.GPSCallActivity;
import ml.lenali.lenafrica.lenatube.LenaTubePlayerViewActivity;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;
import ml.lenali.lenafrica.services.CallService;
import ml.lenali.lenafrica.services.LenaFileUploadService;
import ml.lenali.lenafrica.user.account.LanguageSelectionActivity;
import ml.lenali.lenafrica.user.account.LoginProfileActivity;
import ml.lenali.lenafrica.user.contact.ui.ContactListFragment;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the listener interfaces of its fragments and view holders, so clicks on people,
 * messages and contacts in any tab arrive here and are handled in one place. Several of the
 * callbacks are empty and do nothing.
 */
public class LenaliActivity extends BaseCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
        LenaPersonViewHolder.MessageClickListener,
        ContactListFragment.OnContactsInteractionListener,
        SendFragment.InputListener,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Assigned to this in onCreate; until then getInstance throws, so code that may run before the
     * activity exists should test isInstantiated first.
     */
    private static LenaliActivity instance = null;
    /**
     * Both fine and coarse location are requested together, and onPermissionsGranted continues
     * only when both appear in the granted list.
     */
    protected static final String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private DrawerLayout drawerLayout;
    private TabLayout tabLayout;
    /**
     * The send and list fragments are created lazily by MainPagerAdapter.getItem, so they stay
     * null until the pager asks for their page; every use below checks for null.
     */
    private SendFragment primaryFeedFragment;
    private SendFragment secondaryFeedFragment;
    private FeedFragment primaryListFragment;
    private FeedFragment secondaryListFragment;
    /**
     * Holds whichever chat list fragment getItem created last; getItem creates one for position 2
     * and also for positions 0 and 1 while the activity is finishing.
     */
    private LenaChatListFragment dialogFragment;
    /**
     * Set on the first Back press and cleared by a delayed Handler after 2000 ms; a second press
     * inside that window finishes the activity.
     */
    private boolean backPressedOnce = false;
    /**
     * While true, onSearchRequested returns false and the framework search is not started.
     */
    private boolean searchDisabled = false;
    /**
     * Guards the move-to-back handling in onResume so it runs once per activity instance, even
     * though the same intent and its extras are seen again on every later resume.
     */
    private boolean moveToBackHandled = false;
    /**
     * Kept so onDestroy can detach exactly this listener from the person reference it was added
     * to.
     */
    private ValueEventListener currentPersonListener;
    /**
     * Latest snapshot of the signed-in user's profile, replaced on every database change; the
     * drawer header is filled only once this is non-null.
     */
    private LenaPerson currentPerson;
    /**
     * Shown only while the contacts tab (position 3) is selected; setupViewPager hides it at
     * start.
     */
    public FloatingActionButton fab;
    /**
     * Maps a user key to the ChildEventListener registered on that user's posts node, so
     * removeFeedListener can detach it from the same path later.
     */
    public HashMap<String, ChildEventListener> childListeners;

    /**
     * Static hand-off to BaseSharePostActivity: onMessageShare sets it before starting the share
     * screen; onCreate clears both fields and onDestroy clears the message.
     */
    public static LenaMessage sharedMessage;
    public static LenaPerson sharedPerson;

    /**
     * Throws RuntimeException rather than returning null, so a caller fails fast when the activity
     * has not been created yet.
     */
    public static LenaliActivity getInstance() {
        if (instance == null)
            throw new RuntimeException("LenaliActivity not instantiated yet");
        return instance;
    }

    public static boolean isInstantiated() {
        return instance !=(null);
    }

    @Override
    public void onSelectionCleared() {

    }

    public void onNetworkStateChanged(ConnectivityManager manager, Boolean connected) {

    }

    /**
     * Runs the base refresh first, then reloads the two feed lists that the pager has created so
     * far; either one may still be null.
     */
    @Override
    public void refreshLists() {
        super.refreshLists();
        if (primaryListFragment != null) {
            primaryListFragment.reloadMessages();
        }
        if (secondaryListFragment != null) {
            secondaryListFragment.reloadMessages();
        }
    }

    /**
     * Returns the tab index 0 to 3; tabLayout is assigned in setupViewPager, so this must not be
     * called before onCreate has run.
     */
    public int getSelectedTab() {
        return tabLayout.getSelectedTabPosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The move-to-back branch runs only when request_parent equals "move_to_back_requested"
        // (ignoring case) and only on the first resume of this instance.
        String requestParent = getIntent().getStringExtra("request_parent");
        if (!moveToBackHandled && requestParent != null && requestParent.equalsIgnoreCase("move_to_back_requested")) {
            moveToBackHandled = true;
            // Sends the whole task to the background, so any chat activity started next opens on
            // top of the backgrounded task.
            moveTaskToBack(true);
            // Here request_type is read as a String, while handleIntent reads the same key with
            // getIntExtra; the two paths expect different extra types under one name.
            String requestType = getIntent().getStringExtra("request_type");
            if (requestType != null && requestType.equalsIgnoreCase("type_chat")) {
                String user_key = getIntent().getStringExtra("user_key");
                String user_id = getIntent().getStringExtra("user_id");
                String context_key = getIntent().getStringExtra("context_key");
                // The chat screen opens only when both user_key and user_id are non-empty; a null
                // context_key is passed through unchanged.
                if (user_key != null && !user_key.isEmpty() &&
                        user_id != null && !user_id.isEmpty()) {
                    Intent callIntent = new Intent(this, LenaDialogChatActivity.class);
                    callIntent.putExtra("user_key", user_key);
                    callIntent.putExtra("user_id", user_id);
                    callIntent.putExtra("context_key", context_key);
                    callIntent.putExtra("scroll_direction", "top-bottom");
                    startActivity(callIntent);
                }
            }
        }
        // Runs on every resume with the launch intent; handleIntent resets request_type to 0 and
        // marks the sync extra "consumed", so one intent triggers its action once.
        handleIntent(getIntent());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        super.onPermissionsDenied(requestCode, list);
        showMessage(R.string.location_permission_not_granted);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        super.onPermissionsGranted(requestCode, list);
        if (list.contains(Manifest.permission.ACCESS_FINE_LOCATION) &&
                list.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showToast(ResourceUtils.getString(R.string.location_permission_granted));
            checkNetworkAndLocate();
        }
    }

    /**
     * Returns true when both location permissions are held; otherwise it starts the
     * EasyPermissions request with the GPS rationale under code 115 and returns false. The
     * annotation makes EasyPermissions call this method again once both are granted, and by then
     * onPermissionsGranted has already continued the call flow.
     */
    @AfterPermissionGranted(115)
    public boolean hasPermissions() {
        if (!EasyPermissions.hasPermissions(this, LOCATION_PERMISSIONS)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permissions_gps_rationale),
                    115, LOCATION_PERMISSIONS);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads gpsCallPerson, so onMessageAuthorGPSCall must set it first; without a network
     * connection no location check is made and only a message is shown.
     */
    private void checkNetworkAndLocate() {
        if (AppUtils.isNetworkConnected(this)) {
            requestGpsLocation(gpsCallPerson);
        } else {
            showMessage(R.string.no_internet_connection);
        }
    }

    // Makes sure location settings are satisfied before starting the GPS call
    protected void requestGpsLocation(LenaPerson person) {
        // The request (10 s interval, 5 s fastest, high accuracy) is used here only to ask whether
        // device settings can satisfy it; no location updates are requested in this method.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        // checkLocationSettings is asynchronous; the activity-scoped listeners below run on the
        // main thread and are dropped if the activity stops first.
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // Settings already satisfied: the call starts straight away with the person's uid,
                // id and username.
                GPSCallActivity.start(LenaliActivity.this, false, person.getUid(), person.getId(),
                        person.getUsername(), null);
            }
        });
        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A resolvable failure shows the system dialog for turning location on, and its
                // outcome returns to onActivityResult with request code 63, which starts the call
                // from gpsCallPerson. Failures that cannot be resolved show nothing.
                if (e instanceof ResolvableApiException) {
                    try {
                        ((ResolvableApiException) e).startResolutionForResult(LenaliActivity.this, 63);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // The "%s" placeholder is filled with a plain string replace rather than
                        // String.format; for example "%s unavailable" becomes "Location
                        // unavailable".
                        showShortMessage(ResourceUtils.getString(R.string.permission_unavailable)
                                .replace("%s", "Location"));
                    }
                }
            }
        });
    }

    /**
     * Supplies the four pages. FragmentPagerAdapter calls getItem only when the fragment manager
     * holds no fragment for that position, and each call here also updates the activity's fragment
     * fields, so those fields point at the instances the pager created most recently.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        /**
         * Indexed by page position in getPageTitle, so its order must match the cases in getItem
         * and its length must match getCount.
         */
        private int[] pageIcons = {
                R.drawable.ic_favorite_white_24dp,
                R.drawable.ic_public_white_24dp,
                R.drawable.ic_chat_white_24dp,
                R.drawable.ic_person_white_24dp

        };

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must stay equal to the length of pageIcons and the cases 0 to 3 in getItem; a larger
            // count would index past pageIcons and return null from getItem.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            //The fragment to be displayed based on the position
            switch (position) {
                case 0:
                    if (!LenaliActivity.this.isFinishing()) {
                        // The send fragment gets the "resource" prefix mode only when the session
                        // stores a local language; otherwise the prefix is null.
                        String resPrefix = (String) session.getObject("lena_local_language") != null ? "resource" : null;
                        primaryFeedFragment = SendFragment.newInstance(resPrefix, "setup_profile_name_", null, "feed",
                                DatabaseRefs.getPostsPrefix(), null, null, null, "all", null);
                        // The primary send fragment is placed in its own container outside the
                        // pager, and commitAllowingStateLoss avoids the exception a normal commit
                        // throws once state has been saved.
                        LenaliActivity.this.getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.message_send_fragment, primaryFeedFragment)
                                .commitAllowingStateLoss();
                        // The primary list is given its send fragment; the secondary list at
                        // position 1 gets null instead.
                        primaryListFragment = FeedFragment.newInstance("bottom-top", null, null, primaryFeedFragment);
                        return primaryListFragment;
                    } else {
                        dialogFragment = LenaChatListFragment.newInstance("bottom-top", null, null, null);
                        return dialogFragment;
                    }
                case 1:
                    if (!isFinishing()) {
                        String resPrefix = (String) session.getObject("lena_local_language") != null ? "resource" : null;
                        // Unlike position 0, this send fragment is not added to any container
                        // here; updateTabState only toggles its input visibility.
                        secondaryFeedFragment = SendFragment.newInstance(resPrefix, "setup_profile_name_", null, "feed",
                                DatabaseRefs.getPostsPrefix(), null, null, null, "all", null);
                        secondaryListFragment = FeedFragment.newInstance("bottom-top", null, null, null);
                        return secondaryListFragment;
                    } else {
                        dialogFragment = LenaChatListFragment.newInstance("bottom-top", null, null, null);
                        return dialogFragment;
                    }
                case 2:
                    dialogFragment = LenaChatListFragment.newInstance("bottom-top", null, null, null);
                    return dialogFragment;
                case 3:
                    // Contacts page, created with fixed string arguments.
                    return ContactListFragment.newInstance("one", "two", "true", "for");
            }
            // Reached only for positions outside 0 to 3, which getCount never produces.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab titles are icons only: one space carrying an ImageSpan. setBounds is required
            // because a drawable's bounds start empty, and without them the span draws nothing.
            Drawable image = ContextCompat.getDrawable(LenaliActivity.this, pageIcons[position]);
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            SpannableString sb = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lenali);

        // Must be set before the getInstance call below that fetches the action bar; otherwise
        // that call throws.
        instance = this;
        // Clears any share hand-off left in the statics by an earlier instance of this activity.
        sharedMessage = null;
        sharedPerson = null;

        bindViews();

        // The toolbar becomes the action bar; its title names the feed language.

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar has to become the support action bar before getSupportActionBar can return
        // it for the title.
        setSupportActionBar(toolbar);

        // The title language defaults to "tout"; a stored "francais" (any case) is shown as
        // "français", and any other value as stored, for example "wolof" gives "Lenali - wolof".
        String localLanguage = "tout";
        if (session.contains("lena_local_language")) {
            if ((String) session.getObject("lena_local_language") != null) {
                localLanguage = (String) session.getObject("lena_local_language");
                if (localLanguage.equalsIgnoreCase("francais"))
                    localLanguage = "français";
            }
        }

        ActionBar actionbar = LenaliActivity.getInstance().getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle("Lenali" + " - " + localLanguage);
        }

        ImageButton fabButton = findViewById(R.id.fab);
        if (fabButton != null) {
            fabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FirebaseUser fireUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (fireUser != null && fireUser.isAnonymous()) {
                    }
                }
            });
        }
        hideActionBar();

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation button to the drawer; opening or closing it
        // rebuilds the options menu.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
                // Header views are looked up each time the drawer opens and filled only when
                // currentPerson has loaded; otherwise they keep their previous content.
                ImageView user_icon = drawerView.findViewById(R.id.user_icon);
                ImageView edit_icon = drawerView.findViewById(R.id.edit_icon);
                ImageView language_icon = drawerView.findViewById(R.id.language_icon);
                ImageView chat_icon = drawerView.findViewById(R.id.chat_icon);
                TextView user_name = drawerView.findViewById(R.id.user_name);
                TextView user_detail = drawerView.findViewById(R.id.user_detail);
                TextView user_phone = drawerView.findViewById(R.id.user_phone);
                if (currentPerson != null) {
                    ImageLoader.loadImage(currentPerson.getThumbnailUrl(), user_icon);
                    // Each header view opens the signed-in user's own details, and the click
                    // handlers read currentPerson when clicked, so they use the latest snapshot.
                    user_icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LenaliActivity.this.openPersonDetails(LenaliActivity.this, currentPerson.getUid(), currentPerson.getId());
                        }
                    });
                    user_name.setText(currentPerson.getName());
                    user_name.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LenaliActivity.this.openPersonDetails(LenaliActivity.this, currentPerson.getUid(), currentPerson.getId());
                        }
                    });

                    String profession = currentPerson.getProfession();
                    String city = currentPerson.getCity();
                    // Builds the detail line from profession and city: "Teacher" and "Bamako" give
                    // "Teacher, Bamako"; only a city gives the city; both null or empty give the
                    // no-detail string.
                    if ((city != null && !city.isEmpty()) ||
                            (profession != null && !profession.isEmpty())) {
                        if (profession == null || profession.isEmpty()) {
                            profession = city;
                        } else if (city != null && !city.isEmpty()) {
                            profession += ", " + city;
                        }
                    } else {
                        profession = LenaliActivity.this.getResources().getString(R.string.user_info_no_detail);
                    }
                    user_detail.setText(profession);
                    user_detail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LenaliActivity.this.openPersonDetails(LenaliActivity.this, currentPerson.getUid(), currentPerson.getId());
                        }
                    });

                    // The username is shown with a leading "+", for example "22370000000" becomes
                    // "+22370000000".
                    user_phone.setText("+" + currentPerson.getUsername());
                    user_phone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LenaliActivity.this.openPersonDetails(LenaliActivity.this, currentPerson.getUid(), currentPerson.getId());
                        }
                    });

                    edit_icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Audio extras are added only when a local language is stored, the
                            // same condition that selects resource prompts for the feed's send
                            // fragment.
                            Intent profile_intent = new Intent(LenaliActivity.this, LoginProfileActivity.class);
                            if ((String) session.getObject("lena_local_language") != null) {
                                profile_intent.putExtra("audio_type", "resource");
                                profile_intent.putExtra("audio_resource_prefix", "setup_profile_title_");
                            }
                            startActivity(profile_intent);
                        }
                    });
                    language_icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent languageIntent = new Intent(LenaliActivity.this, LanguageSelectionActivity.class);
                            languageIntent.putExtra("settings", "settings");
                            startActivity(languageIntent);
                        }
                    });
                    language_icon.setVisibility(View.GONE);

                    chat_icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens a chat with the signed-in user's own profile through the same
                            // path used for other authors; it needs a signed-in uid and a non-null
                            // uid on the person.
                            onMessageAuthorChat(currentPerson, null, null);
                        }
                    });
                }
            }
        };
        drawerLayout.addDrawerListener(toggle);
        // Aligns the toggle's icon with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Must run before the tab and fab fields are used; it assigns tabLayout and fab.
        setupViewPager();

        childListeners = new HashMap<>();
        String lenaUid = DatabaseRefs.getLenaUid();
        // The profile listener and the follows run only when there is a signed-in uid and a user
        // reference.
        if (lenaUid != null && DatabaseRefs.getUserRef() != null) {
            Query dbRef = DatabaseRefs.getPersonRef();
            if (dbRef != null) {
                // A persistent listener keeps currentPerson current; it is stored so onDestroy can
                // detach it, and cancellation is ignored.
                currentPersonListener = dbRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        currentPerson = dataSnapshot.getValue(LenaPerson.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
            LenaFileUploadService.clearUploads(this, null);
            // Follows the user's own key and two fixed keys on every start. Each call subscribes
            // to the topic and copies the latest post again, while the database follow entries are
            // written only when they are missing.
            followUser(lenaUid);
            followUser("733650678393016322");
            followUser("823334409449443332");
        }
    }

    /**
     * Target of a pending GPS call; it is set before the permission and settings steps because
     * their results arrive asynchronously and later read it.
     */
    private LenaPerson gpsCallPerson;
    /**
     * Copies the keys first because removeFeedListener removes entries from the map, and removing
     * during a keySet loop would throw ConcurrentModificationException.
     */
    private synchronized void removeAllListeners() {
        if (childListeners != null) {
            ArrayList<String> keys = new ArrayList<>();
            for (String key : childListeners.keySet()) {
                keys.add(key);
            }
            for (String key : keys) {
                removeFeedListener(key);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lenali, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        LenaliActivity.sharedMessage = null;

        if (currentPersonListener != null) {
            // The person reference is fetched again, so getPersonRef must return the path the
            // listener was added to, or the listener stays attached.
            Query dbRef = DatabaseRefs.getPersonRef();
            if (dbRef != null)
                dbRef.removeEventListener(currentPersonListener);
            currentPersonListener = null;
        }

        removeAllListeners();
        // Releases the contact sync manager and cancels uploads before super.onDestroy, while this
        // activity is still a valid context.
        ContactSyncManager.getInstance(null).release();

        LenaFileUploadService.cancelAllUploads(this, null);

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Code 35 comes from the PendingIntent that the call methods build with
        // createPendingResult; result code 1002 carries the login outcome. The errors "trying" and
        // "starting" map to the call-in-progress message, and any other error text is shown as it
        // is.
        if (requestCode == 35) {
            if (resultCode == 1002) {
                if (resultData != null) {
                    boolean loginResult = resultData.getBooleanExtra("login_result", false);
                    if (!loginResult) {
                        String loginError = resultData.getStringExtra("login_error_message");
                        if (loginError != null) {
                            if (loginError.equalsIgnoreCase("trying") ||
                                    loginError.equalsIgnoreCase("starting")) {
                                showMessage(R.string.call_in_progress);
                            } else {
                                showShortMessage(loginError);
                            }
                        }
                    }
                }
                return;
            }
        }

        // Code 45 is consumed here whatever the result code; on success the invitation ids are
        // read from the result data.
        if (requestCode == 45) {
            if (resultCode == RESULT_OK) {
                Bundle params = new Bundle();
                params.putString("value", "inv_sent");
                AppInviteInvitation.getInvitationIds(resultCode, resultData);
            }
            return;
        }

        // Code 63 is the location-settings dialog started in requestGpsLocation. If the user
        // accepts, the call starts for gpsCallPerson; if they decline, the "Location unavailable"
        // message is shown.
        if (requestCode == 63) {
            if (resultCode == RESULT_OK) {
                if (gpsCallPerson != null) {
                    GPSCallActivity.start(this, false, gpsCallPerson.getUid(),
                            gpsCallPerson.getId(), gpsCallPerson.getUsername(), null);
                } else {
                    showMessage(R.string.error_unknown);
                }
            } else {
                showShortMessage(ResourceUtils.getString(R.string.permission_unavailable)
                        .replace("%s", "Location"));
            }
            return;
        }

        // Code 80 is the share screen: a successful result is consumed here, and any other result
        // falls through to super.
        if (requestCode == 80) {
            if (resultCode == RESULT_OK) {
                return;
            }
        }

        // All other codes, including code 35 with a result code other than 1002, go to the base
        // class.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the first Back press and is closed; the exit logic runs only once
        // it is closed.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        if (backPressedOnce) {
            finish();
        } else {
            Toast.makeText(this, "Press Back again to Exit.", Toast.LENGTH_SHORT).show();
            backPressedOnce = true;
            // The no-argument Handler uses the current thread's looper, the main thread here, so
            // the reset runs on the UI thread after 2000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000L);
        }
    }

    /**
     * Needs a signed-in uid and does nothing for the user's own key. It starts the chain
     * FollowStatusListener, FollowToggleListener, FollowUpdateCompletionListener: a key under
     * users/keys/mustFollow stops it; otherwise the follow is toggled and the icon updated.
     */
    public void updateFollowIcon(String friendKey, ImageView icon) {
        String lenaUid = DatabaseRefs.getLenaUid();
        if (lenaUid == null) {
            showMessageRes(R.string.signin_required, false);
            return;
        }

        if (friendKey != null && !friendKey.equalsIgnoreCase(lenaUid)) {
            DatabaseRefs.getUsersRef().child("keys").child("mustFollow").child(friendKey).addListenerForSingleValueEvent(new FollowStatusListener(this, lenaUid, friendKey, icon));
        }
    }

    /**
     * Follows without toggling. It subscribes to the friend's topic, copies their latest post into
     * the feed, and then writes both follow entries in one multi-path update only when the
     * following entry is missing.
     */
    public void followUser(String friendKey) {
        if (friendKey == null) {
            return;
        }

        String lenaUid = DatabaseRefs.getLenaUid();
        if (lenaUid == null) {
            showMessageRes(R.string.signin_required, false);
            return;
        }

        // The topic name is the fixed prefix plus the key, for example key "abc" gives
        // "/topics/lenafollow_uid_abc"; unfollowUser and the toggle listener build the same name.
        FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenafollow_uid_" + friendKey);

        // Runs before the following check, so the latest post is added to the feed even when the
        // user is already followed.
        addLatestPostToFeed(lenaUid, friendKey);

        DatabaseRefs.getUsersRef().child(lenaUid).child("following").child(friendKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    Map<String, Object> updates = new HashMap<>();
                    updates.put("users/" + lenaUid + "/following/" + friendKey, true);
                    updates.put("followers/" + friendKey + "/" + lenaUid, true);
                    // updateChildren applies both paths together, so following and followers
                    // either both change or neither does.
                    DatabaseRefs.getRootRef().updateChildren(updates, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError != null) {
                                showMessageRes(R.string.follow_user_error, false);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * limitToLast(1) on the friend's posts returns at most one child, the last by key; that post
     * key is marked true under the user's feed.
     */
    private void addLatestPostToFeed(String lenaUid, String friendKey) {
        DatabaseRefs.getRootRef().child("users").child(friendKey).child("posts").limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Iterator<DataSnapshot> itr = dataSnapshot.getChildren().iterator();
                    // next() cannot fail here, because exists() on a query result means at least
                    // one child is present.
                    DataSnapshot postSnapshot = itr.next();
                    if (postSnapshot.exists()) {
                        String postKey = postSnapshot.getKey();
                        if (postKey != null) {
                            DatabaseRefs.getRootRef().child("feed").child(lenaUid).child(postKey).setValue(true);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * The counterpart of followUser. It needs a signed-in uid, ignores the user's own key, and
     * does nothing for keys under users/keys/mustFollow; otherwise it unsubscribes from the topic
     * and deletes both follow entries when they exist.
     */
    public void unfollowUser(String friendKey) {
        String lenaUid = DatabaseRefs.getLenaUid();
        if (lenaUid == null) {
            showMessageRes(R.string.signin_required, false);
            return;
        }

        if (friendKey == null || friendKey.equalsIgnoreCase(lenaUid)) {
            return;
        }

        DatabaseRefs.getUsersRef().child("keys").child("mustFollow").child(friendKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    return;
                }

                FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/lenafollow_uid_" + friendKey);

                DatabaseRefs.getUsersRef().child(lenaUid).child("following").child(friendKey).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            Map<String, Object> updates = new HashMap<>();
                            // A null value in updateChildren deletes that path, so both sides of
                            // the follow go in one update.
                            updates.put("users/" + lenaUid + "/following/" + friendKey, null);
                            updates.put("followers/" + friendKey + "/" + lenaUid, null);
                            DatabaseRefs.getRootRef().updateChildren(updates, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError != null) {
                                        showMessageRes(R.string.follow_user_error, false);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Deletes one chat message by setting it to null; only a signed-in uid is required, and no
     * completion callback reports the result.
     */
    public void deleteMessage(String chatKey, String messageKey) {
        String lenaUid = DatabaseRefs.getLenaUid();
        if (lenaUid != null) {
            DatabaseRefs.getChatsRef().child(chatKey).child("messages").child(messageKey).setValue(null);
        }
    }

    /**
     * Deletes the comment from its wall together with the viewed, shares and likes nodes keyed by
     * the comment key, in one multi-path update; only a failure is reported.
     */
    public void deleteComment(LenaPerson person, String wallKey, String commentKey, LenaMessage message) {
        String lenaUid = DatabaseRefs.getLenaUid();
        if (lenaUid != null) {
            Map<String, Object> updates = new HashMap<>();
            updates.put("comments/" + wallKey + "/" + commentKey, null);
            updates.put("viewed/" + commentKey, null);
            updates.put("shares/" + commentKey, null);
            updates.put("likes/" + commentKey, null);
            DatabaseRefs.getRootRef().updateChildren(updates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError != null) {
                        showMessageRes(R.string.delete_comment_error, false);
                    }
                }
            });
        }
    }

    /**
     * Each extra is added only when its value is non-null, so the player must accept missing
     * user_key, user_id or context_key; force_portrait is always set.
     */
    public void openVideoPlayer(LenaPerson person, String wallKey, String context_key, boolean forcePortrait) {
        Intent playerIntent = new Intent(this, LenaTubePlayerViewActivity.class);
        if (person != null && person.getUid() != null) {
            playerIntent.putExtra("user_key", person.getUid());
        }
        if (person != null && person.getId() != null) {
            playerIntent.putExtra("user_id", person.getId());
        }
        if (context_key != null) {
            playerIntent.putExtra("context_key", context_key);
        }
        playerIntent.putExtra("force_portrait", forcePortrait);
        startActivity(playerIntent);
    }

    /**
     * Marks the post key true under the posts of a fixed user key, using the users prefix from
     * DatabaseRefs, and reports success or failure with a message.
     */
    public void postToFeed(LenaPerson person, String context_key, LenaMessage message) {
        String lenaUid = DatabaseRefs.getLenaUid();
        if (lenaUid != null) {
            Map<String, Object> updates = new HashMap<>();
            updates.put(DatabaseRefs.getUsersPrefix() + "745018608456179712" + "/posts/" + context_key, true);
            DatabaseRefs.getRootRef().updateChildren(updates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                    if (databaseError != null) {
                        showMessageRes(R.string.alert_post_error, false);
                    } else {
                        showMessageRes(R.string.alert_post_ok, false);
                    }
                }
            });
        }
    }

    /**
     * Called on both select and reselect. Only tab 0 shows the primary input, only tab 1 shows the
     * secondary input and reloads its feed, and only tab 3 shows the fab; tab 2 hides both inputs.
     */
    public void updateTabState(int position) {
        switch (position) {
            case 0:
                if (fab != null) {
                    fab.hide();
                }
                if (primaryFeedFragment != null) {
                    primaryFeedFragment.setInputVisibility(View.VISIBLE);
                }
                if (secondaryFeedFragment != null) {
                    secondaryFeedFragment.setInputVisibility(View.GONE);
                }
                break;
            case 1:
                if (fab != null) {
                    fab.hide();
                }
                if (primaryFeedFragment != null) {
                    primaryFeedFragment.setInputVisibility(View.GONE);
                }
                if (secondaryFeedFragment != null) {
                    secondaryFeedFragment.setInputVisibility(View.VISIBLE);
                }
                if (secondaryListFragment != null) {
                    secondaryListFragment.loadFeed();
                    secondaryListFragment.refreshAdapter();
                }
                break;
            case 2:
                if (fab != null) {
                    fab.hide();
                }
                if (primaryFeedFragment != null) {
                    primaryFeedFragment.setInputVisibility(View.GONE);
                }
                if (secondaryFeedFragment != null) {
                    secondaryFeedFragment.setInputVisibility(View.GONE);
                }
                break;
            case 3:
                if (fab != null) {
                    fab.show();
                }
                if (primaryFeedFragment != null) {
                    primaryFeedFragment.setInputVisibility(View.GONE);
                }
                if (secondaryFeedFragment != null) {
                    secondaryFeedFragment.setInputVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Undoes what updateTabState shows for the tab being left; leaving tab 1 also clears its list
     * adapter, which updateTabState reloads on return.
     */
    public void onTabUnselectedState(int position) {
        switch (position) {
            case 0:
                if (primaryFeedFragment != null) {
                    primaryFeedFragment.setInputVisibility(View.GONE);
                }
                break;
            case 1:
                if (secondaryFeedFragment != null) {
                    secondaryFeedFragment.setInputVisibility(View.GONE);
                }

                if (secondaryListFragment != null) {
                    secondaryListFragment.clearAdapter();
                }
                break;
            case 2:
                if (fab != null) {
                    fab.hide();
                }
                break;
            case 3:
                if (fab != null) {
                    fab.hide();
                }
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Invite opens the share chooser with no recipient, and each news-style item opens a fixed
        // profile by key and id; any other item closes the drawer.
        switch (id) {
            case R.id.nav_invite:
                shareInvite(null);
                return true;
            case R.id.nav_lenali_news:
                openPersonDetails(this, "733650678393016322", "21234083");
                return true;
            case R.id.nav_lenaemploi:
                openPersonDetails(this, "890995903166898176", "30584506");
                return true;
            case R.id.nav_lenafemme:
                openPersonDetails(this, "-KmZY7mhidtHGYFVm5ev", "21234083");
                return true;
            case R.id.nav_lenatec_news:
                openPersonDetails(this, "823334409449443332", "23089401");
                return true;
            default:
                drawerLayout.closeDrawers();
                return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check if there is an action item that was pressed
        int id = item.getItemId();

        switch (id) {
            // The toolbar's home button opens the drawer from the start edge.
            case android.R.id.home:
                // show the drawer
                drawerLayout.openDrawer(GravityCompat.START);
                return true;

            case R.id.action_home:
                // Opens language selection in settings mode, with the same extra the drawer's
                // language icon sends.
                Intent homeIntent = new Intent(this, LanguageSelectionActivity.class);
                homeIntent.putExtra("settings", "settings");
                startActivity(homeIntent);
                return true;

            case R.id.action_help:
                // Opens the same fixed profile as the nav_lenatec_news drawer item.
                openPersonDetails(this, "823334409449443332", "23089401");
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On devices whose brand is "LGE", the hardware menu key is consumed on key down and
        // handled on key up, where the options menu is opened.
        if (keyCode == KeyEvent.KEYCODE_MENU
                && "LGE".equalsIgnoreCase(Build.BRAND)) {
            return true;
        }

        // Back closes an open drawer first; otherwise AppUtils.handleBackToHome decides whether to
        // consume the key before the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // Back button
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                return true;
            } else if (AppUtils.handleBackToHome(this, keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU
                && "LGE".equalsIgnoreCase(Build.BRAND)) {
            openOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    protected void setupViewPager() {
        //Creating our pager adapter
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());

        //Adding adapter to pager
        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        //Adding the tabs using tabLayout
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // The indicator height is given in pixels.
        tabLayout.setSelectedTabIndicatorHeight(10);

        fab = findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fab opens the system screen for inserting a new contact, used from the
                    // contacts tab.
                    Intent inviteintent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                    startActivity(inviteintent);
                }
            });

            // Hidden at start because the pager opens on tab 0; updateTabState shows it only on
            // tab 3.
            fab.hide();
        }

        // Reselecting a tab reapplies its state, so tapping tab 1 again reloads its feed.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                updateTabState(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                onTabUnselectedState(position);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                updateTabState(position);
            }
        });

    }

    @Override
    public void onShowUserDetail(Context context, LenaPerson person) {
        if (person != null && context != null) {
            openPersonDetails(context, person.getUid(), person.getId());
        }
    }

    protected void handleIntent(Intent intent) {
        // Reads request_type as an int with default 0 and writes 0 back into the intent, so the
        // same intent handled again on a later resume does nothing more.
        int request_type = intent.getIntExtra("request_type", 0);
        if (request_type != 0) {
            intent.putExtra("request_type", 0);
            String user_key = intent.getStringExtra("user_key");
            String user_id = intent.getStringExtra("user_id");
            intent.getStringExtra("message_received");
            String context_key = intent.getStringExtra("context_key");
            String recipient_key = intent.getStringExtra("recipient_key");
            // Codes 5, 23 and 24 open a profile; 7 and 11 open a profile for a context key; 9 and
            // 12 open comments, with recipient_key sent as user_key. Any other non-zero code is
            // only reset.
            switch (request_type) {
                case 5:
                case 23:
                case 24: {
                    if (user_key != null) {
                        openPersonDetails(this, user_key, user_id);
                    }
                    break;
                }
                case 7:
                case 11: {
                    if (user_key != null) {
                        openPersonDetailsWithContext(this, user_key, user_id, context_key);
                    }
                    break;
                }
                case 9:
                case 12: {
                    if (recipient_key != null && context_key != null) {
                        Intent callIntent = new Intent(this, LenaliCommentsActivity.class);
                        callIntent.putExtra("user_key", recipient_key);
                        callIntent.putExtra("user_id", user_id);
                        callIntent.putExtra("context_key", context_key);
                        callIntent.putExtra("scroll_direction", "top-bottom");

                        startActivity(callIntent);
                    }
                    break;
                }
            }
        }

        // The contact-sync extra uses the topic prefix as its key; the value "consumed" marks it
        // handled, so it is processed once per intent.
        String fromMyContact = intent.getStringExtra("/topics/lenasync_uid_");
        if (fromMyContact != null && !fromMyContact.equalsIgnoreCase("consumed")) {
            intent.putExtra("/topics/lenasync_uid_", "consumed");

            String receiveUid = intent.getStringExtra("receive_uid");
            String receiveUserId = intent.getStringExtra("receive_id");
            String receiveUserName = intent.getStringExtra("receive_username");
            String get_message = intent.getStringExtra("receive_message");
            String receiveRecipient = intent.getStringExtra("receive_recipient");

            if (get_message != null && !get_message.isEmpty()) {
                showSnackbar(get_message, true);

                Intent peopleIntent = new Intent(this, LenaPeopleDetailsAlertActivity.class);
                peopleIntent.putExtra("user_key", receiveUid);
                peopleIntent.putExtra("user_id", receiveUserId);
                peopleIntent.putExtra("/topics/lenasync_uid_", "LenaliActivity");
                peopleIntent.putExtra("receive_username", receiveUserName);
                peopleIntent.putExtra("receive_message", get_message);
                peopleIntent.putExtra("receive_recipient", receiveRecipient);

                // FLAG_ACTIVITY_NEW_TASK lets the alert start as its own task; without a non-empty
                // message neither the snackbar nor the alert appears.
                startActivity(peopleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Starts from the given context, which may belong to another screen; user_key is required,
     * while user_id may be null and is passed along as it is.
     */
    public void openPersonDetails(Context context, String user_key, String user_id) {
        if (context != null && user_key != null) {
            Intent callIntent = new Intent(context, LenaPeopleDetailsActivity.class);
            callIntent.putExtra("user_key", user_key);
            callIntent.putExtra("user_id", user_id);
            context.startActivity(callIntent);
        }
    }

    /**
     * Opens nothing unless all four values are non-null; for example, a request code 7 intent
     * without context_key opens no screen.
     */
    public void openPersonDetailsWithContext(Context context, String user_key, String user_id, String context_key) {
        if (context != null && user_key != null && user_id != null && context_key != null) {
            Intent callIntent = new Intent(context, LenaPeopleDetailsActivity.class);
            callIntent.putExtra("user_key", user_key);
            callIntent.putExtra("user_id", user_id);
            callIntent.putExtra("context_key", context_key);
            context.startActivity(callIntent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onSearchRequested() {
        // Search stays disabled while searchDisabled is true; otherwise the framework default
        // runs.
        if (searchDisabled) {
            return false;
        } else {
            return super.onSearchRequested();
        }
    }

    @Override
    public void onPersonLike(LenaPerson person) {
        String lenaUid = DatabaseRefs.getLenaUid();
        if (lenaUid != null) {
            DatabaseReference likesRef = DatabaseRefs.getLikesRef();
            likesRef.child(person.getUid()).child(lenaUid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        likesRef.child(person.getUid()).child(lenaUid).removeValue();
                    } else {
                        likesRef.child(person.getUid()).child(lenaUid).setValue(ServerValue.TIMESTAMP);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    @Override
    public void onPersonFollow(LenaPerson person) {
        if (person != null) {
            followUser(person.getUid());
        }
    }

    @Override
    public void onPersonUnFollow(LenaPerson person) {
        if (person == null || person.getUid() == null) {
            return;
        }

        String lenaUid = DatabaseRefs.getLenaUid();
        if (person.getUid().equalsIgnoreCase("733650678393016322")) {
            return;
        }

        if (lenaUid != null) {
            if (!person.getUid().equalsIgnoreCase(lenaUid)) {
                unfollowUser(person.getUid());
            }
        }
    }

    @Override
    public void onPersonShare(LenaPerson person) {

    }

    @Override
    public void onMessageWarning(LenaPerson person, String context_key, LenaMessage message) {

    }

    @Override
    public void onMessageViewed(LenaPerson person, String context_key, LenaMessage message) {

    }

    @Override
    public void onMessageLike(LenaPerson person, String context_key) {
        String lenaUid = DatabaseRefs.getLenaUid();
        if (lenaUid != null) {
            DatabaseReference likesRef = DatabaseRefs.getLikesRef();
            likesRef.child(context_key).child(lenaUid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        likesRef.child(context_key).child(lenaUid).removeValue();
                    } else {
                        likesRef.child(context_key).child(lenaUid).setValue(ServerValue.TIMESTAMP);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    @Override
    public void onMessageAudioComment(LenaPerson person, String context_key, LenaMessage message) {
        Intent callIntent = new Intent(this, LenaliCommentsActivity.class);
        callIntent.putExtra("user_key", person.getUid());
        callIntent.putExtra("send_mode", "audio");
        if (context_key != null)
            callIntent.putExtra("context_key", context_key);
        callIntent.putExtra("scroll_direction", "top-bottom");
        startActivity(callIntent);
    }

    @Override
    public void onMessageComment(LenaPerson person, String context_key, LenaMessage message) {
        Intent callIntent = new Intent(this, LenaliCommentsActivity.class);
        callIntent.putExtra("user_key", person.getUid());
        callIntent.putExtra("user_id", person.getId());
        if (context_key != null)
            callIntent.putExtra("context_key", context_key);
        if (message != null) {
            if (message.getUid() != null)
                callIntent.putExtra("context_user_key", message.getUid());
        }
        callIntent.putExtra("scroll_direction", "top-bottom");
        startActivity(callIntent);
    }

    @Override
    public void onMessageShare(LenaPerson person, String context_key, LenaMessage message) {
        LenaliActivity.sharedMessage = message;
        LenaliActivity.sharedPerson = person;
        Intent shareIntent = new Intent(this, BaseSharePostActivity.class);
        shareIntent.putExtra("context_key", context_key);
        startActivityForResult(shareIntent, 80);
    }

    @Override
    public void onMessageAuthorBlock(LenaPerson person, String context_key, LenaMessage message) {

    }

    @Override
    public void onMessageAuthorCall(@NonNull LenaPerson person, String context_key, LenaMessage message) {
        if (session.contains("lena_call_signed_in")) {
            if (session.isCallLoggedIn()) {
                if (person != null && person.getId() != null) {
                    ArrayList<Integer> callees = new ArrayList<>();
                    callees.add(Integer.parseInt(person.getId()));

                    ArrayList<String> calleeKeys = new ArrayList<>();
                    calleeKeys.add(person.getUid());

                    ArrayList<String> calleeNames = new ArrayList<>();
                    calleeNames.add(person.getName());

                    ArrayList<String> calleeThumbnails = new ArrayList<>();
                    calleeThumbnails.add(person.getThumbnailUrl());

                    // createPendingResult routes the call service's reply to onActivityResult with
                    // request code 35, where login errors are shown.
                    PendingIntent activeCallIntent = createPendingResult(35, new Intent(), 0);

                    CallService.startCall(getApplicationContext(), session.getQbUser(), callees, false,
                            calleeKeys, calleeNames, calleeThumbnails, "Lenali", context_key, activeCallIntent);
                }
            }
        }
    }

    @Override
    public void onMessageAuthorVideoCall(@NonNull LenaPerson person, String context_key, LenaMessage message) {
        // Same as the audio call, but with video set to true. Nothing is placed when the person's
        // id is null.
        if (session.contains("lena_call_signed_in")) {
            if (session.isCallLoggedIn()) {
                if (person.getId() == null)
                    return;
                ArrayList<Integer> callees = new ArrayList<>();
                callees.add(Integer.parseInt(person.getId()));

                ArrayList<String> calleeKeys = new ArrayList<>();
                calleeKeys.add(person.getUid());

                ArrayList<String> calleeNames = new ArrayList<>();
                calleeNames.add(person.getName());

                ArrayList<String> calleeThumbnails = new ArrayList<>();
                calleeThumbnails.add(person.getThumbnailUrl());

                // Uses the same request code 35 as the audio call, so both replies are handled by
                // the same onActivityResult branch.
                PendingIntent activeCallIntent = createPendingResult(35, new Intent(), 0);
                CallService.startCall(getApplicationContext(), session.getQbUser(), callees, true,
                        calleeKeys, calleeNames, calleeThumbnails, "Lenali", context_key, activeCallIntent);
            }
        }
    }

    @Override
    public void onMessageAuthorAudioChat(LenaPerson person, String context_key, LenaMessage message) {
        Intent callIntent = new Intent(this, LenaChatActivity.class);
        callIntent.putExtra("user_key", person.getUid());
        callIntent.putExtra("user_id", person.getId());
        callIntent.putExtra("send_mode", "audio");
        if (context_key != null)
            callIntent.putExtra("context_key", context_key);
        callIntent.putExtra("scroll_direction", "top-bottom");
        startActivity(callIntent);
    }

    @Override
    public void onMessageAuthorGPSCall(LenaPerson person, String context_key, LenaMessage message) {
        String lenaUid = DatabaseRefs.getLenaUid();
        if (lenaUid != null) {
            if (person != null && person.getUid() != null) {
                gpsCallPerson = person;
                if (hasPermissions())
                    checkNetworkAndLocate();
            }
        }
    }

    @Override
    public void onMessageAuthorChat(LenaPerson person, String context_key, LenaMessage message) {
        String lenaUid = DatabaseRefs.getLenaUid();
        if (lenaUid != null) {
            if (person != null && person.getUid() != null) {
                Intent callIntent = new Intent(this, LenaChatActivity.class);
                callIntent.putExtra("user_key", person.getUid());
                callIntent.putExtra("user_id", person.getId());
                if (context_key != null)
                    callIntent.putExtra("context_key", context_key);
                callIntent.putExtra("scroll_direction", "top-bottom");
                startActivity(callIntent);
            }
        }
    }

    @Override
    public void onMessageDelete(LenaPerson person, String context_key, LenaMessage message) {
        String person_uid;
        if (person != null && person.getUid() != null) {
            person_uid = person.getUid();
        } else if (message != null && message.getUid() != null) {
            person_uid = message.getUid();
        } else {
            return;
        }

        String lenaUid = DatabaseRefs.getLenaUid();
        if ((lenaUid != null) && (person_uid != null)) {
            // One multi-path update removes the post key from the owner's and the user's posts,
            // from fixed users' posts, from its viewed, shares, likes and comments nodes, from the
            // posts node and from the listed per-language feeds; a null value deletes each path.
            Map<String, Object> updates = new HashMap<>();
            updates.put("users/" + person_uid + "/posts/" + context_key, null);
            updates.put("users/" + lenaUid + "/posts/" + context_key, null);
            updates.put("users/" + "745018608456179712" + "/posts/" + context_key, null);
            updates.put("users/" + "733650678393016322" + "/posts/" + context_key, null);
            updates.put("viewed/" + context_key, null);
            updates.put("shares/" + context_key, null);
            updates.put("likes/" + context_key, null);
            updates.put("comments/" + context_key, null);
            updates.put("posts/" + context_key, null);
            updates.put("feed/" + "-KiS5yJej-poFBQDFbNy" + "/" + context_key, null);
            updates.put("feed/" + "bambara" + "/" + "-KiS5yJej-poFBQDFbNy" + "/" + context_key, null);
            updates.put("feed/" + "soninke" + "/" + "-KiS5yJej-poFBQDFbNy" + "/" + context_key, null);
            updates.put("feed/" + "sonrai" + "/" + "-KiS5yJej-poFBQDFbNy" + "/" + context_key, null);
            updates.put("feed/" + "peulh" + "/" + "-KiS5yJej-poFBQDFbNy" + "/" + context_key, null);
            updates.put("feed/" + "wolof" + "/" + "-KiS5yJej-poFBQDFbNy" + "/" + context_key, null);
            updates.put("feed/" + "moore" + "/" + "-KiS5yJej-poFBQDFbNy" + "/" + context_key, null);
            updates.put("feed/" + "francais" + "/" + "-KiS5yJej-poFBQDFbNy" + "/" + context_key, null);
            updates.put("users/" + "-KmZY7mhidtHGYFVm5ev" + "/posts/" + context_key, null);
            // The completion listener reports failure, or on success unsubscribes from the post's
            // topic and deletes the remaining comments.
            DatabaseRefs.getRootRef().updateChildren(updates, new PostDeleteCompletionListener(this, context_key, person));
        }
    }

    @Override
    public void onMessageHide(LenaPerson person, String context_key, LenaMessage message) {
        String lenaUid = DatabaseRefs.getLenaUid();
        if (lenaUid != null) {
            Map<String, Object> updates = new HashMap<>();
            updates.put("feed/" + lenaUid + "/" + context_key, null);
            updates.put("users/" + "-KmZY7mhidtHGYFVm5ev" + "/posts/" + context_key, null);
            DatabaseRefs.getRootRef().updateChildren(updates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                    if (databaseError != null) {
                        showMessageRes(R.string.delete_post_error, false);
                    }
                }
            });
        }
    }

    /**
     * Detaches from users/<key>/posts, the same path the listener must have been registered on,
     * then drops the map entry; a key not in the map is ignored.
     */
    public void removeFeedListener(String user_key) {
        if (user_key != null) {
            if (childListeners.containsKey(user_key)) {
                DatabaseRefs.getUsersRef().child(user_key).child("posts").removeEventListener(childListeners.get(user_key));
                childListeners.remove(user_key);
            }
        }
    }

    public void refreshMessagesList() {
        // Same reload and refresh that updateTabState runs when tab 1 is selected.
        if (secondaryListFragment != null) {
            secondaryListFragment.loadFeed();
            secondaryListFragment.refreshAdapter();
        }
    }

    public void shareInvite(String recipient) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        if (recipient != null && !recipient.isEmpty()) {
            // A Play Store link opens as a view intent, and only when some activity can handle it;
            // the method then returns without sharing.
            if (recipient.contains("https://play.google.com")) {
                Intent playIntent = new Intent(Intent.ACTION_VIEW);
                playIntent.setData(Uri.parse(recipient));
                boolean isIntentSafe = getPackageManager().queryIntentActivities(playIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
                if (isIntentSafe) {
                    startActivity(playIntent);
                }
                return;
            }
            // A recipient turns the share into an SMS, with the number in the phone-number and
            // address extras and in an sms: URI.
            sendIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, Uri.parse("smsto:" + recipient));
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", recipient);
            sendIntent.setData(Uri.parse("sms:" + recipient));
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, ResourceUtils.getString(R.string.invite_text));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, ResourceUtils.getString(R.string.invite_object));
        // setType clears any data URI set earlier with setData, so the sms: URI does not survive;
        // the recipient reaches the target only through the extras.
        sendIntent.setType("text/plain");

        // Checking for a matching activity first avoids ActivityNotFoundException when nothing can
        // handle the share.
        boolean isIntentSafe = getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        if (isIntentSafe) {
            startActivity(Intent.createChooser(sendIntent, "INVITE TO LENALI VIA..."));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onContactSelected(Date eventDay, String name, Uri uri, ArrayList<String> array) {

    }

    @Override
    public void onRecordCancelled(SendFragment sendFragment, String feed_context, String text) {

    }

    @Override
    public void onSetupDone(SendFragment sendFragment, String feed_context, Object number) {

    }

    @Override
    public void onRecordDone(SendFragment sendFragment, String feed_context, Uri audioUri) {

    }

    @Override
    public void onStartDone(SendFragment sendFragment, String sendType, Object object) {

    }

    @Override
    public void onRecordMode(SendFragment sendFragment, String feed_context, String mode) {

    }
    
    /**
     * Runs after the multi-path post delete: it reports failure, or on success unsubscribes from
     * the topic named after the post key and reads the post's comments for cleanup.
     */
    class PostDeleteCompletionListener implements DatabaseReference.CompletionListener {
        final LenaliActivity activity;
        final String postKey;
        final LenaPerson person;

        PostDeleteCompletionListener(LenaliActivity activity, String postKey, LenaPerson person) {
            this.activity = activity;
            this.postKey = postKey;
            this.person = person;
        }

        @Override
        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
            if (databaseError != null) {
                activity.showMessageRes(R.string.delete_post_error, false);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/lenafollow_uid_" + postKey);
                // The next listener keeps this one as its link to the activity, the post key and
                // the person.
                DatabaseRefs.getCommentsRef().child(postKey).addListenerForSingleValueEvent(new FeedPostCleanupListener(this));
            }
        }
    }

    /**
     * Deletes each comment that can be read as a LenaMessage through deleteComment, with the post
     * key as the wall key, so each comment's viewed, shares and likes nodes go too.
     */
    class FeedPostCleanupListener implements ValueEventListener {
        final PostDeleteCompletionListener completionListener;

        FeedPostCleanupListener(PostDeleteCompletionListener completionListener) {
            this.completionListener = completionListener;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    LenaMessage message = snapshot.getValue(LenaMessage.class);
                    if (message != null) {
                        completionListener.activity.deleteComment(completionListener.person, completionListener.postKey,
                                message.getKey(), message);
                    }
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }

    /**
     * First step of updateFollowIcon's toggle: it carries the user's uid, the target uid and the
     * icon, and stops when the target's key exists under users/keys/mustFollow.
     */
    class FollowStatusListener implements ValueEventListener {
        final LenaliActivity activity;
        final String currentUid;
        final String targetUid;
        final ImageView icon;

        FollowStatusListener(LenaliActivity activity, String currentUid, String targetUid, ImageView icon) {
            this.activity = activity;
            this.currentUid = currentUid;
            this.targetUid = targetUid;
            this.icon = icon;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                return;
            }
            DatabaseRefs.getUsersRef().child(currentUid).child("following").child(targetUid).addListenerForSingleValueEvent(new FollowToggleListener(this));
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    /**
     * Second step: an existing following entry means unfollow (unsubscribe, delete both entries);
     * a missing one means follow (subscribe, copy the latest post, set both entries to true).
     */
    class FollowToggleListener implements ValueEventListener {
        final FollowStatusListener statusListener;

        FollowToggleListener(FollowStatusListener statusListener) {
            this.statusListener = statusListener;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Map<String, Object> updates = new HashMap<>();
            if (dataSnapshot.exists()) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/lenafollow_uid_" + statusListener.targetUid);
                updates.put("users/" + statusListener.currentUid + "/following/" + statusListener.targetUid, null);
                updates.put("followers/" + statusListener.targetUid + "/" + statusListener.currentUid, null);
            } else {
                FirebaseMessaging.getInstance().subscribeToTopic("/topics/lenafollow_uid_" + statusListener.targetUid);

                statusListener.activity.addLatestPostToFeed(statusListener.currentUid, statusListener.targetUid);

                updates.put("users/" + statusListener.currentUid + "/following/" + statusListener.targetUid, true);
                updates.put("followers/" + statusListener.targetUid + "/" + statusListener.currentUid, true);
            }
            // Passes the snapshot on, so the completion step knows whether this was a follow or an
            // unfollow.
            DatabaseRefs.getRootRef().updateChildren(updates, new FollowUpdateCompletionListener(this, dataSnapshot));
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    /**
     * Last step: on error it shows the follow error and leaves the icon unchanged. Otherwise a
     * snapshot that existed (now unfollowed) shows the add-person icon, and a missing one (now
     * followed) shows the done icon.
     */
    class FollowUpdateCompletionListener implements DatabaseReference.CompletionListener {
        final FollowToggleListener toggleListener;
        final DataSnapshot snapshot;

        FollowUpdateCompletionListener(FollowToggleListener toggleListener, DataSnapshot snapshot) {
            this.toggleListener = toggleListener;
            this.snapshot = snapshot;
        }

        @Override
        public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
            if (databaseError != null) {
                toggleListener.statusListener.activity.showMessageRes(R.string.follow_user_error, false);
            } else {
                if (toggleListener.statusListener.icon != null) {
                    if (snapshot.exists()) {
                        toggleListener.statusListener.icon.setImageResource(R.drawable.ic_person_add_black_48dp);
                    } else {
                        toggleListener.statusListener.icon.setImageResource(R.drawable.ic_done_24dp);
                    }
                }
            }
        }
    }
}
