/*
 * Abstract base for screens that show a list of messages. onCreate reads string extras from the
 * launching intent and copies the context key, scroll direction, user id and user key into a new
 * messages view holder. It then inflates the layout, calls the subclass's initViews, locks
 * portrait orientation and finally calls initContent. Every message and person click callback, and
 * onShowUserDetail, hands the event to the LenaliActivity singleton and drops it when that
 * activity is not instantiated. The remaining send fragment callbacks have empty bodies.
 */
package ml.lenali.lenafrica;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;

import ml.lenali.lenafrica.adapters.LenaMessagesListViewHolder;
import ml.lenali.lenafrica.adapters.LenaPersonViewHolder;
import ml.lenali.lenafrica.models.LenaMessage;
import ml.lenali.lenafrica.models.LenaPerson;

public abstract class BaseMessagesActivity extends BaseCompatActivity implements
        LenaPersonViewHolder.MessageClickListener, SendFragment.InputListener
        {

    // layout inflation methods
    protected int getLayoutId() {
        // Subclasses may override this to use another layout; inflateContent inflates whatever id
        // it returns.
        return R.layout.activity_lenamessages_list;
    }

    // inflate this activity
    protected void inflateContent() {
        // Runs in onCreate before initViews, so the content view exists by the time initViews
        // runs.
        setContentView(getLayoutId());
    }

    /**
     * Called once from onCreate, after the layout is set and before portrait orientation is
     * requested.
     */
    protected abstract void initViews();

    /**
     * Called last in onCreate, once the view holder has its keys and initViews has run.
     */
    protected abstract void initContent();

    /**
     * These six fields hold the intent extras of the matching names; each is null when the
     * launching intent carries no such extra.
     */
    protected String userKey;
    protected String userId;
    /**
     * sendMode, like contextUserKey below, is stored from the intent but, unlike the user and
     * context keys, is not copied onto the view holder here.
     */
    protected String sendMode;
    protected String scrollDirection;
    protected String contextUserKey;
    protected String contextKey;

    /**
     * Built in onCreate before the layout is inflated, so its keys are already set when initViews
     * and initContent run.
     */
    protected LenaMessagesListViewHolder messagesHolder;
    /**
     * This class never assigns it, so it stays null unless a subclass sets it.
     */
    protected SendFragment sendFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so the activity is set up before the intent and views are used.
        super.onCreate(savedInstanceState);
        userKey = getIntent().getStringExtra("user_key");
        userId = getIntent().getStringExtra("user_id");
        sendMode = getIntent().getStringExtra("send_mode");
        scrollDirection = getIntent().getStringExtra("scroll_direction");
        contextUserKey = getIntent().getStringExtra("context_user_key");
        contextKey = getIntent().getStringExtra("context_key");
        // Constructed with this activity as its host; the keys copied onto it next may be null
        // when the extras were absent.
        messagesHolder = new LenaMessagesListViewHolder(this);
        messagesHolder.mContextKey = contextKey;
        messagesHolder.mScrollDirection = scrollDirection;
        messagesHolder.mUserId = userId;
        messagesHolder.mUserKey = userKey;
        // inflate this activity
        inflateContent();
        // initViews runs between inflation and initContent, so a subclass can rely on the layout
        // there but not on anything initContent sets up.
        initViews();
        // set the default screen orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // initialize content wide views
        initContent();
    }

        /**
         * Checking isInstantiated before getInstance means the call is made only when a main
         * activity exists; when it is absent the click simply has no effect.
         */
        @Override
        public void onMessageAuthorBlock(LenaPerson person, String lenaUid, LenaMessage message) {
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().onMessageAuthorBlock(person, lenaUid, message);
            }
        }

        @Override
        public void onMessageViewed(LenaPerson person, String lenaUid, LenaMessage message) {
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().onMessageViewed(person, lenaUid, message);
            }
        }

        /**
         * Unlike most message callbacks, a like carries only the person and the uid, not the
         * message itself.
         */
        @Override
        public void onMessageLike(LenaPerson person, String lenaUid) {
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().onMessageLike(person, lenaUid);
            }
        }

        /**
         * Person-level actions such as like, share, follow and unfollow carry only the person.
         */
        @Override
        public void onPersonLike(LenaPerson person) {
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().onPersonLike(person);
            }
        }

        @Override
        public void onMessageComment(LenaPerson person, String lenaUid, LenaMessage message) {
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().onMessageComment(person, lenaUid, message);
            }
        }

        @Override
        public void onMessageAudioComment(LenaPerson person, String lenaUid, LenaMessage message) {
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().onMessageAudioComment(person, lenaUid, message);
            }
        }

        @Override
        public void onMessageWarning(LenaPerson person, String lenaUid, LenaMessage message) {
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().onMessageWarning(person, lenaUid, message);
            }
        }

        @Override
        public void onMessageHide(LenaPerson person, String lenaUid, LenaMessage message) {
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().onMessageHide(person, lenaUid, message);
            }
        }

        @Override
        public void onMessageDelete(LenaPerson person, String lenaUid, LenaMessage message) {
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().onMessageDelete(person, lenaUid, message);
            }
        }

        @Override
        public void onPersonShare(LenaPerson person) {
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().onPersonShare(person);
            }
        }

        @Override
        public void onMessageShare(LenaPerson person, String lenaUid, LenaMessage message) {
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().onMessageShare(person, lenaUid, message);
            }
        }

        @Override
        public void onPersonFollow(LenaPerson person) {
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().onPersonFollow(person);
            }
        }

        @Override
        public void onPersonUnFollow(LenaPerson person) {
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().onPersonUnFollow(person);
            }
        }

        /**
         * Chat, audio chat, call, video call and GPS call requests all forward the same way, each
         * to the main activity method of the same name.
         */
        @Override
        public void onMessageAuthorChat(LenaPerson person, String lenaUid, LenaMessage message) {
            if (LenaliActivity.isInstantiated()) {
                LenaliActivity.getInstance().onMessageAuthorChat(person, lenaUid, message);
            }
        }

    @Override
    public void onMessageAuthorAudioChat(LenaPerson person, String lenaUid, LenaMessage message) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageAuthorAudioChat(person, lenaUid, message);
        }
    }

    @Override
    public void onMessageAuthorCall(LenaPerson person, String lenaUid, LenaMessage message) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageAuthorCall(person, lenaUid, message);
        }
    }

    @Override
    public void onMessageAuthorVideoCall(LenaPerson person, String lenaUid, LenaMessage message) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageAuthorVideoCall(person, lenaUid, message);
        }
    }

    @Override
    public void onMessageAuthorGPSCall(LenaPerson person, String lenaUid, LenaMessage message) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onMessageAuthorGPSCall(person, lenaUid, message);
        }
    }

    // The send fragment attaches only to a host that is its InputListener; like the main
    // activity, this host has nothing to do on these events.
    @Override
    public void onSetupDone(SendFragment sendFragment, String hint, Object context) {
    }

    /**
     * Recording events are ignored here; a subclass can override these to react to recording.
     */
    @Override
    public void onRecordMode(SendFragment sendFragment, String hint, String context) {
    }

    @Override
    public void onRecordCancelled(SendFragment sendFragment, String hint, String context) {
    }

    @Override
    public void onRecordDone(SendFragment sendFragment, String hint, Uri context) {
    }

    @Override
    public void onStartDone(SendFragment sendFragment, String hint, Object context) {
    }

    /**
     * Passes on the caller's context, not this activity, to the main activity.
     */
    @Override
    public void onShowUserDetail(Context context, LenaPerson person) {
        if (LenaliActivity.isInstantiated()) {
            LenaliActivity.getInstance().onShowUserDetail(context, person);
        }
    }
}
