package ml.lenali.lenafrica;

/**
 * Profile page of the sender of an alert push. LenaliActivity starts it with "user_key",
 * "user_id", the "/topics/lenasync_uid_" marker and "receive_message"; LenaPeopleDetailsActivity
 * shows that person and the received message once (consumeSyncIntent).
 */
public class LenaPeopleDetailsAlertActivity extends LenaPeopleDetailsActivity {
}
