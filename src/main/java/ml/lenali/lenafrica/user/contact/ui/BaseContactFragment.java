/*
 * Contact-picking fragment that becomes a group-creation form when its arguments carry requestCode
 * 20. In that mode the toolbar gets a name field, a picture button and a done action. Picking a
 * picture opens an image picker. onActivityResult loads the bitmap and starts GroupThumbnailTask,
 * which scales, crops and saves a thumbnail in the background. On the main thread the task then
 * stores the date, file name, bitmaps and photoUri in this fragment. Done calls createGroup, which
 * passes the checked rows' IDs, the name, the date and photoUri to interactionListener. While a
 * thumbnail task is running, done only sets createPending, and the task's onPostExecute creates
 * the group when it finishes.
 */
package ml.lenali.lenafrica.user.contact.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.content.Loader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import ml.lenali.lenafrica.AppUtils;
import ml.lenali.lenafrica.R;

public class BaseContactFragment extends ContactListFragment {
    /**
     * Matched in onActivityResult to recognise the image picker's result; the constructor sets it
     * to 30.
     */
    private int pickImageRequestCode;
    /**
     * Set by the thumbnail task, or on the first createGroup call if no picture was chosen, and
     * reused after that.
     */
    private Date createdDate;
    private boolean thumbnailReady;
    private String photoFileName, thumbnailFileName;
    private Uri photoUri, imageUri;
    private Bitmap thumbnailBitmap, selectedBitmap;
    /**
     * Non-null while the most recently started thumbnail task is running; done checks it to decide
     * whether to defer group creation.
     */
    private GroupThumbnailTask thumbnailTask;
    /**
     * Set when done is pressed during a thumbnail task; the current task's onPostExecute clears it
     * and then creates the group.
     */
    private boolean createPending;

    public BaseContactFragment() {
        pickImageRequestCode = 30;
    }

    /**
     * Writes the bitmap into the groups directory, then records its file through storeImagePath.
     */
    private String saveThumbnail(String name, Bitmap bitmap, boolean isAvatar) {
        String groupsPath = AppUtils.getGroupsPath(getActivity());
        AppUtils.saveBitmapToFile(getActivity(), groupsPath, name, bitmap);
        return this.storeImagePath(name, groupsPath, isAvatar);
    }

    /**
     * An avatar updates imageUri; otherwise photoUri and thumbnailFileName are set, and photoUri
     * is what createGroup sends. The URI is built through File, but the returned string joins
     * parentDir and name with no separator added.
     */
    private String storeImagePath(String name, String parentDir, boolean isAvatar) {
        String string = this.getString(R.string.fileDescription);
        File file = new File(parentDir, name);
        if (isAvatar) {
            imageUri = Uri.fromFile(file);
        } else {
            photoUri = Uri.fromFile(file);
            this.thumbnailFileName = name;
        }
        return parentDir + name;
    }

    private void pickImage() {
        this.startActivityForResult(AppUtils.createImagePickerIntent(this.getActivity()), this.pickImageRequestCode);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor contacts) {
        super.onLoadFinished(cursorLoader, contacts);
        this.progressView.setVisibility(View.GONE);
    }

    @Override
    protected void setItemsChecked(boolean isChecked) {
        // Applies the same checked state to each adapter row in turn.
        int count = this.getListView().getAdapter().getCount();
        int i = 0;
        while (i < count) {
            this.getListView().setItemChecked(i, isChecked);
            ++i;
        }
    }

    protected void setupToolbar(Toolbar toolbar) {
        // Uses the "title" argument when present, falling back to the pick-contact title resource
        // when there are no arguments or no title.
        String toolbarTitle2 = getArguments() == null || getArguments().getString("title") == null ? this.getActivity().getResources()
                .getString(R.string.title_activity_pick_contact) : this.getArguments().getString("title");
        toolbar.setTitle(toolbarTitle2);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                BaseContactFragment.this.getActivity().onBackPressed();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_done:
                        // Returning true consumes the click; the group is created later by
                        // onPostExecute because createPending is set.
                        if (BaseContactFragment.this.thumbnailTask != null) {
                            // The group is created once the thumbnail task has finished.
                            BaseContactFragment.this.createPending = true;
                            return true;
                        }
                        BaseContactFragment.this.createGroup();
                        BaseContactFragment.this.getActivity().finish();
                        return true;
                    // Search is consumed without any action here.
                    case R.id.action_search:
                        return true;
                }
                return false;
            }
        });
        // Clears the menu first so calling setupToolbar again does not add the group menu twice.
        toolbar.getMenu().clear();
        // The group form is built only when the requestCode argument is 20; otherwise the toolbar
        // keeps just the title and back navigation.
        if (this.getArguments() != null && this.getArguments().getInt("requestCode") == 20) {
            toolbar.inflateMenu(R.menu.menu_create_group_topbar);
            toolbar.getChildAt(2).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
            toolbar.getMenu().findItem(R.id.action_done).setVisible(true);
            // Done starts visible but disabled.
            toolbar.getMenu().findItem(R.id.action_done).setEnabled(false);
            // Shows the member count against the limit; with maxGroupMembers 50 this reads "0/50".
            toolbar.setSubtitle("0/" + this.getArguments().getInt("maxGroupMembers"));
            // -1 is the ARGB int for opaque white.
            toolbar.setSubtitleTextColor(-1);
            nameInput.setVisibility(View.VISIBLE);
            nameInput.setTextColor(-1);
            nameInput.setHintTextColor(-3355444);
            nameInput.setHint(R.string.setup_name_hint);
            nameInput.setDrawingCacheBackgroundColor(-1);
            groupPictureButton.setVisibility(View.VISIBLE);
            groupPictureButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    BaseContactFragment.this.pickImage();
                }
            });
        }
        toolbar.hideOverflowMenu();
    }

    @Override
    public void hideLoadingIndicator() {
        super.hideLoadingIndicator();
        this.progressView.setVisibility(View.GONE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the picker request is handled here; every other result goes
        // to the superclass.
        if (requestCode == this.pickImageRequestCode && resultCode == Activity.RESULT_OK) {
            // Replaces imageUri only when the result carries a URI; otherwise an earlier imageUri
            // is reused.
            if (data != null && data.getData() != null) {
                this.imageUri = data.getData();
            }
            // selectedBitmap is assigned inside the condition, so a task starts only when the
            // bitmap loaded.
            if (this.imageUri != null && (this.selectedBitmap = AppUtils.loadBitmap(this.getActivity(), this.imageUri)) != null) {
                // Overwriting thumbnailTask makes any earlier task no longer current, so only this
                // task can clear the field or run a pending group creation.
                this.thumbnailTask = new GroupThumbnailTask(this.getActivity());
                this.thumbnailTask.execute(this.selectedBitmap);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is set here so it exists before the view and list are built in onCreateView.
        this.adapter = new GroupContactAdapter(this.getActivity());
        this.thumbnailBitmap = null;
        this.selectedBitmap = null;
        this.photoUri = null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = this.getArguments();
        ArrayList<String> inList = new ArrayList<String>();
        ArrayList<Integer> integers = new ArrayList<Integer>();
        ArrayList<Integer> otherIntegers = new ArrayList<Integer>();
        // Icon fields are set before setupToolbar runs, once the superclass has built the view.
        this.leftCheckedIcon = R.drawable.ic_phone_android_black_24dp;
        this.leftUncheckedIcon = R.drawable.ic_phone_android_white_24dp;
        this.middleCheckedIcon = R.drawable.ic_public_black_24dp;
        this.middleUncheckedIcon = R.drawable.ic_public_white_24dp;
        this.rightCheckedIcon = R.drawable.ic_favorite_black_24dp;
        this.rightUncheckedIcon = R.drawable.ic_favorite_white_24dp;
        this.rightCheckedBottomIcon = R.drawable.fr;
        this.rightUncheckedBottomIcon = R.drawable.fr;
        this.toolbar.setVisibility(View.VISIBLE);
        this.setupToolbar(this.toolbar);
        return view;
    }

    public void onResume() {
        super.onResume();
        this.progressView.setVisibility(View.GONE);
        // In group mode, reloads the contacts on each resume and turns fast scrolling off.
        if (this.getArguments() != null && this.getArguments().getInt("requestCode") == 20) {
            this.reloadData();
            this.getListView().setFastScrollEnabled(false);
        }
    }

    /**
     * Counts checked rows; with 5 rows of which 2 are checked, it returns 2.
     */
    public int getCheckedCount() {
        int count = this.getListView().getAdapter().getCount();
        int counter = 0;
        for (int i = 0; i < count; ++i) {
            if (!this.getListView().isItemChecked(i)) continue;
            ++counter;
        }
        return counter;
    }

    /**
     * Collects column 0 from the cursor of each checked row as a member ID. The name is trimmed,
     * and an empty result uses default_group_name, so a name of "   " becomes the default.
     * photoUri stays null if no picture was processed.
     */
    protected void createGroup() {
        String groupName2;
        ArrayList<String> selectedMemberIds = new ArrayList<String>();
        int count = this.getListView().getAdapter().getCount();
        for (int i = 0; i < count; ++i) {
            if (!this.getListView().isItemChecked(i)) continue;
            Cursor cursor = (Cursor)this.getListView().getAdapter().getItem(i);
            selectedMemberIds.add(cursor.getString(0));
        }
        // Without a picture, the date is fixed at the first call so repeated calls send the same
        // date.
        if (this.createdDate == null) {
            this.createdDate = new Date();
        }
        String groupName = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(groupName)) {
            groupName2 = this.getResources().getString(R.string.default_group_name);
        } else groupName2 = groupName;

        interactionListener.onContactSelected(this.createdDate, groupName2, photoUri, selectedMemberIds);

    }

    /**
     * Scales the picked bitmap and writes a thumbnail file off the main thread, then updates the
     * fragment in onPostExecute on the main thread.
     */
    class GroupThumbnailTask extends AsyncTask<Bitmap, Void, Bitmap> {

        private final Context context;
        private final Date taskDate;
        private final String taskThumbnailName, taskPhotoName, groupsPath;
        private Bitmap scaledBitmap;

        public GroupThumbnailTask(Context ctx) {
            // The date and file names are prepared on the main thread.
            this.context = ctx;
            this.taskDate = new Date();
            // Holds Date.hashCode(), an int made by XOR-ing the high and low halves of the
            // millisecond time, not the time itself.
            long timestamp = this.taskDate.hashCode();
            // The "%s" in each name resource is replaced by that number, and "username_" is put in
            // front.
            this.taskThumbnailName = "username_"
                    + BaseContactFragment.this.getString(R.string.group_thumbnail_name).replace("%s",
                    String.valueOf(timestamp));
            this.taskPhotoName = "username_"
                    + BaseContactFragment.this.getString(R.string.group_photo_name).replace("%s",
                    String.valueOf(timestamp));
            this.groupsPath = AppUtils.getGroupsPath(ctx);
        }

        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {
            // Only the bitmaps and the file are handled here; fragment fields are set in
            // onPostExecute.
            // The image is scaled with a limit of 512, then extractThumbnail scales and
            // center-crops it to 96x96.
            scaledBitmap = AppUtils.scaleBitmap(bitmaps[0], 512);
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(scaledBitmap, 96, 96);
            // Only the thumbnail is written to disk; taskPhotoName is just recorded in the
            // fragment later.
            AppUtils.saveBitmapToFile(context, groupsPath, taskThumbnailName, thumbnail);
            return thumbnail;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Fields are updated even when this task is no longer current, so a late-finishing
            // task can overwrite the picture chosen after it.
            BaseContactFragment.this.createdDate = taskDate;
            BaseContactFragment.this.photoFileName = taskPhotoName;
            BaseContactFragment.this.selectedBitmap = scaledBitmap;
            BaseContactFragment.this.thumbnailBitmap = bitmap;
            // Runs before any pending createGroup, so photoUri already points at this thumbnail
            // file when the listener receives it.
            BaseContactFragment.this.storeImagePath(taskThumbnailName, groupsPath, false);
            BaseContactFragment.this.thumbnailReady = true;
            BaseContactFragment.this.groupPictureButton.setImageBitmap(BaseContactFragment.this.thumbnailBitmap);
            // Only the current task may clear the field and finish the pending creation, which
            // stops an older task from creating the group early.
            if (BaseContactFragment.this.thumbnailTask == this) {
                BaseContactFragment.this.thumbnailTask = null;
                if (BaseContactFragment.this.createPending) {
                    BaseContactFragment.this.createPending = false;
                    BaseContactFragment.this.createGroup();
                    BaseContactFragment.this.getActivity().finish();
                }
            }
        }
    }

    /**
     * Lists contacts with their action controls hidden, because showActions is false; binding and
     * view creation are left to the superclass.
     */
    protected class GroupContactAdapter extends ContactListFragment.ContactsAdapter {
        public GroupContactAdapter(Context context) {
            super(context);
            this.showActions = false;
        }

        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
        }

        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return super.newView(context, cursor, viewGroup);
        }
    }

}
