/*
 * Creates a bulletin board post, or edits an existing one, and saves it in the background.
 * onCreate reads the optional post and the id-to-name category map from the arguments.
 * onCreateView fills a sorted category drop-down and, when editing, prefills the form. savePost
 * looks up the chosen name's id, validates the form, builds a new BulletinBoardPost and starts
 * PostSetTask, which calls BulletinBoardPostSetWs. A clean result refreshes the hosting
 * CommonActivity's data and closes this screen. The board's title is saved on the first resume and
 * restored in onDestroyView.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.webservices.BulletinBoardPostSetWs;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A new bulletin board post, or the edit of a post (argument bundle_key_edited_bulletin_board_post),
 * with the board's categories (bundle_key_bulletin_board_categories, id to name). Saved posts wait
 * for the moderator; the board reloads and this screen closes.
 */
public class PropertyBulletinBoardPostNewFragment extends Fragment {
    /**
     * Key for the post being edited; the value stored under it is null for a new post.
     */
    private static final String BUNDLE_KEY_EDITED_POST = "bundle_key_edited_bulletin_board_post";
    /**
     * Key for the board's categories, a HashMap from category id to category name.
     */
    private static final String BUNDLE_KEY_CATEGORIES = "bundle_key_bulletin_board_categories";

    /**
     * The post being edited, or null when a new post is being written; it only seeds the form and
     * the post id.
     */
    private BulletinBoardPost mPost;
    /**
     * Final and filled once in onCreate. It stays empty when the argument is missing, and then no
     * category can be chosen and savePost always refuses.
     */
    private final HashMap<String, String> mCategories = new HashMap<>();
    private IconActionDropDown mCategoryDropDown;
    private EditText mMessageField;
    private CheckBox mAllowMessageCheckBox;
    /**
     * The save in flight, if any, kept so that a repeated save or onStop can cancel it.
     */
    private PostSetTask mPostSetTask;
    /** The board's title, shown again when this screen closes, as the board stays resumed beneath. */
    private String mBoardTitle;

    /**
     * @param post       the post to edit, or null for a new one
     * @param categories the board's categories
     */
    public static PropertyBulletinBoardPostNewFragment newInstance(BulletinBoardPost post, HashMap<String, String> categories) {
        PropertyBulletinBoardPostNewFragment fragment = new PropertyBulletinBoardPostNewFragment();
        Bundle args = new Bundle();
        // A null post is stored as null, so onCreate reads it back as null and the form opens
        // empty.
        args.putSerializable(BUNDLE_KEY_EDITED_POST, post);
        args.putSerializable(BUNDLE_KEY_CATEGORIES, categories);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPost = (BulletinBoardPost) getArguments().getSerializable(BUNDLE_KEY_EDITED_POST);
            // Unchecked cast of the serialized map. Its entries are copied into the final field
            // rather than the map being kept.
            HashMap<String, String> categories = (HashMap<String, String>) getArguments().getSerializable(BUNDLE_KEY_CATEGORIES);
            if (categories != null)
                mCategories.putAll(categories);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_property_bulletin_board_post_new, container, false);

        // Only the names go into the drop-down, sorted alphabetically; savePost maps the chosen
        // name back to its id.
        ArrayList<String> names = new ArrayList<>(mCategories.values());
        Collections.sort(names);
        mCategoryDropDown = view.findViewById(R.id.dd_fragment_bulletin_board_post_new_category);
        mCategoryDropDown.setTitle(getString(R.string.property_bb_category));
        mCategoryDropDown.setOptions(names);
        mMessageField = view.findViewById(R.id.txt_fragment_bulletin_board_post_new_message);
        mAllowMessageCheckBox = view.findViewById(R.id.chk_fragment_bulletin_board_post_new_allow_message);

        if (mPost != null) {
            // Preselects the post's category only if it is still among the board's categories;
            // otherwise the user has to pick one again.
            if (mPost.getCategoryName() != null && names.contains(mPost.getCategoryName()))
                mCategoryDropDown.selectOption(mPost.getCategoryName());
            mMessageField.setText(mPost.getMessage());
            mAllowMessageCheckBox.setChecked(mPost.isAllowDirectMessage());
        }

        view.findViewById(R.id.btn_fragment_bulletin_board_post_new_save).setOnClickListener(v -> savePost());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Captured only on the first resume, so later resumes do not overwrite the board's title
        // with this screen's own.
        if (mBoardTitle == null)
            mBoardTitle = Common.getCustomTitle(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.property_bb_new));
    }

    @Override
    public void onDestroyView() {
        if (mBoardTitle != null)
            Common.setCustomTitle(getActivity(), mBoardTitle, false);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        if (mPostSetTask != null)
            mPostSetTask.cancel(true);
        super.onStop();
    }

    private void savePost() {
        String categoryId = null;
        // Reverse lookup from name to id. The loop does not break, so if two ids share a name, the
        // last one in HashMap order wins. For example, with {"3": "Pets", "7": "Sales"} and
        // "Sales" chosen, categoryId becomes "7".
        for (Map.Entry<String, String> category : mCategories.entrySet()) {
            if (category.getValue().equals(mCategoryDropDown.getText()))
                categoryId = category.getKey();
        }
        String message = mMessageField.getText().toString().trim();
        // The category is checked before the message, so only the first missing input is reported.
        if (categoryId == null) {
            showError(getString(R.string.property_bb_category_required));
            return;
        }
        if (message.isEmpty()) {
            showError(getString(R.string.property_bb_message_required));
            return;
        }

        // The category is not set on the post; it travels to PostSetTask beside it.
        BulletinBoardPost post = new BulletinBoardPost();
        // A new post is sent with id 0, and an edit with the id of the post being edited.
        post.setPostId(mPost != null ? mPost.getPostId() : 0);
        post.setMessage(message);
        post.setAllowDirectMessage(mAllowMessageCheckBox.isChecked());

        Common.hideSoftKeyboard(getActivity());
        // Cancels an earlier save, so only the newest task updates the screen.
        if (mPostSetTask != null)
            mPostSetTask.cancel(true);
        mPostSetTask = new PostSetTask(post, categoryId);
        mPostSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showError(String message) {
        if (getView() != null)
            Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }

    /** Back to the board, which reloads with the saved post. */
    private void onPostSaved() {
        // Refreshes the host's data before leaving, so the board beneath shows the saved post when
        // it comes back.
        if (getActivity() instanceof CommonActivity)
            ((CommonActivity) getActivity()).refreshWebData();
        Toast.makeText(getActivity(), R.string.property_bb_post_saved, Toast.LENGTH_LONG).show();
        // Pops back to the board when this screen is on the back stack; otherwise finishes the
        // activity.
        if (getParentFragmentManager().getBackStackEntryCount() > 0)
            getParentFragmentManager().popBackStack();
        else if (getActivity() != null)
            getActivity().finish();
    }

    @SuppressLint("StaticFieldLeak")
    private class PostSetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the outcome: doInBackground writes any error into it, and onPostExecute reads it.
         */
        private final BulletinBoardPostSetWs mWebService = new BulletinBoardPostSetWs();
        private final BulletinBoardPost mNewPost;
        private final String mCategoryId;

        PostSetTask(BulletinBoardPost post, String categoryId) {
            mNewPost = post;
            mCategoryId = categoryId;
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The category id is passed alongside the post rather than inside it.
                mWebService.setPost(getActivity(), mNewPost, mCategoryId);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
            } catch (Exception e) {
                Common.logException(e);
                // Failures other than the two app exceptions are logged and shown as the generic
                // error text.
                mWebService.setErrorMessage(getString(R.string.err_msg_general));
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel, and hides the dialog only while the
            // fragment is attached.
            if (isAdded())
                Common.hideProgressDialog(getActivity());
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;
            Common.hideProgressDialog(getActivity());
            // The checks run in this order: a timeout logs out; a certificate error offers a retry
            // through savePost, which rereads the form; any error text is shown; only otherwise is
            // the post treated as saved.
            if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                Common.timeoutLogout(getActivity());
            else if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                Common.getInvalidCertificateAlertDialog(getActivity(), PropertyBulletinBoardPostNewFragment.this::savePost).show();
            else if (!mWebService.getErrorMessage().isEmpty())
                showError(mWebService.getErrorMessage());
            else
                onPostSaved();
        }
    }
}
