/*
 * Shows one bulletin board post followed by its comments in a single list, and lets the resident
 * reply, send a direct message to the poster or a commenter, or reopen a moderator-denied post for
 * editing. onCreate reads the post, the category map and a start-with-reply flag from the
 * arguments. onCreateView takes over the host activity's bottom menu, registers a web-service
 * listener and wires up the reply input. The adapter draws row 0 from mPost and every later row
 * from mPost's comment list. A reply is posted by CommentSetTask in the background, which asks the
 * activity to refresh its web data once it succeeds. When board data reaches mDataChangedListener,
 * the matching post replaces mPost and the list is redrawn, so mPost is state shared by the
 * adapter, the reply path and the listener.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.BulletinBoardComment;
import com.evremex.systems.rentcafe.resident.classes.BulletinBoardMessage;
import com.evremex.systems.rentcafe.resident.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.classes.Photo;
import com.evremex.systems.rentcafe.resident.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.controls.ImageSwiperAdapter;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.webservices.BulletinBoardCommentSetWs;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A fragment placed over the bulletin board list that shows a single post and its comments;
 * onActionButtonPressed, its ActionButtonListener callback, opens the reply field and hides the
 * bottom menu bar.
 */
public class PropertyBulletinBoardPostFragment extends Fragment implements CommonActivity.ActionButtonListener
{
    // region Internal Variables
    private BulletinBoardPost mPost = null;
    /**
     * Category map that is only passed on to the edit screen; onCreate replaces a missing map with
     * an empty one, so it is never null after that.
     */
    private HashMap<String, String> mCategories;
    protected RecyclerView mRecyclerView;
    /**
     * Created in onCreate, before any view exists, so the list and the data listener always share
     * this one adapter instance.
     */
    private BoardAdapter mPropertyBulletinBoardListAdapter;
    /**
     * Row holding the reply text field and its send button; it is shown by showReplyField and
     * hidden by hideReplyField.
     */
    private LinearLayout mInputSection;
    private EditText mInputField;
    /**
     * Argument keys read in onCreate; the edit-screen bundle further down spells out the same key
     * strings as literals, so those literals must stay in step with these constants.
     */
    static final String BUNDLE_KEY_BULLETIN_BOARD_CATEGORIES = "bundle_key_bulletin_board_categories";
    static final String BUNDLE_KEY_BULLETIN_BOARD_POST = "bundle_key_bulletin_board_post";
    static final String BUNDLE_KEY_INITIATE_REPLY = "bundle_key_bb_initiate_reply";
    /**
     * Read from the arguments and consumed once in onResume, so only the first resume opens the
     * reply field.
     */
    private boolean mStartWithReply = false;
    /**
     * Assigned only when the host is a CommonActivity; the reply and menu methods below use it
     * without a null check.
     */
    private BottomMenuBar mBottomMenu;
    // endregion

    // region Private Functions and Methods
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Reads the arguments and closes the screen if no post came with them, because every row
        // the adapter draws reads mPost.
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        mPost = null;
        mPropertyBulletinBoardListAdapter = new BoardAdapter();

        Bundle chosenPost = getArguments();
        if(chosenPost != null)
        {
            // Each key is checked before it is read, so a missing flag keeps the default of false
            // and a missing object leaves the field null.
            if(chosenPost.containsKey(BUNDLE_KEY_INITIATE_REPLY))
                mStartWithReply = chosenPost.getBoolean(BUNDLE_KEY_INITIATE_REPLY);
            if(chosenPost.containsKey(BUNDLE_KEY_BULLETIN_BOARD_CATEGORIES))
                mCategories = (HashMap<String, String>)chosenPost.getSerializable(BUNDLE_KEY_BULLETIN_BOARD_CATEGORIES);
            if(chosenPost.containsKey(BUNDLE_KEY_BULLETIN_BOARD_POST))
                mPost = (BulletinBoardPost)chosenPost.getSerializable(BUNDLE_KEY_BULLETIN_BOARD_POST);
        }

        // An empty map is used when no categories were passed, so the edit screen still gets a
        // map.
        if (mCategories == null)
            mCategories = new HashMap<>();

        // With no post there is nothing to show, so the fragment leaves at once through the
        // activity's back handling.
        if(mPost == null && getActivity() != null)
            getActivity().onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the layout shared with the board screen; only the reply input section and the
        // list are looked up from it here.
        View contentView = inflater.inflate(R.layout.fragment_property_bulletin_board_view, container, false);
        // The post is placed over the board (its layout also serves the board itself).
        PlainScreenFragment.coverScreenBeneath(contentView);

        // Menu, pager and listener setup happens only under a CommonActivity; with any other host
        // mBottomMenu stays null.
        if(getActivity() instanceof CommonActivity)
        {
            CommonActivity activity = (CommonActivity)getActivity();
            // The bottom bar's action button is reused as the reply button while this screen is
            // shown; its icon and label are swapped back in the back handler below.
            mBottomMenu = activity.getBottomMenuBar();
            // This listener is removed in the back handler below and in onDestroyView.
            activity.addWebServiceListener(mDataChangedListener);
            // get the screen ready for reply input
            mBottomMenu.getActionButton().setImageResource(R.drawable.ic_reply);
            // In QA builds the content description is an accessibility ID string; in other builds
            // it is the spoken reply label. The same choice is made for the other labels below.
            mBottomMenu.getActionButton().setContentDescription(getString(Common.IS_QA ? R.string.acc_id_bulletin_board_reply : R.string.property_bb_reply));
            // The board's view pager is hidden so that only this post shows; the back handler
            // makes it visible again.
            activity.setViewPagerVisibility(View.GONE);
            // allow back button to return bottom menu and filter
            activity.addOnBackPressedListener(() -> {
                mBottomMenu.showActionButton();
                mBottomMenu.setVisibility(View.VISIBLE);
                activity.setViewPagerVisibility(View.VISIBLE);
                activity.removeWebserviceListener(mDataChangedListener);
                Common.hideSoftKeyboard(activity);
                mBottomMenu.getActionButton().setImageResource(R.drawable.ic_add);
                mBottomMenu.getActionButton().setContentDescription(getString(Common.IS_QA ? R.string.acc_id_bulletin_board_new : R.string.property_bb_new_acc));
                return true;
            });
        }

        mInputSection = (LinearLayout)contentView.findViewById(R.id.section_fragment_bulletin_board_post_new_comment);
        mInputField = (EditText)contentView.findViewById(R.id.txt_fragment_bulletin_board_post_new_comment);
        // The keyboard's Send action behaves the same as the send button below.
        mInputField.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_SEND)
            {
                // Text that is empty after trimming is not sent: the input just closes and the
                // menu bar comes back. For example, "   " closes the field, while " hi " is sent
                // untrimmed by sendReply.
                if(!mInputField.getText().toString().trim().isEmpty())
                    sendReply();
                else
                {
                    hideReplyField();
                    mBottomMenu.showActionButton();
                    mBottomMenu.setVisibility(View.VISIBLE);
                }
            }

            // Returns false so that the action is not marked as consumed and the keyboard's
            // default handling still runs.
            return false;
        });
        ImageView sendCommentButton = (ImageView)contentView.findViewById(R.id.btn_fragment_bulletin_board_post_new_comment_send);
        if (Common.IS_QA)
            sendCommentButton.setContentDescription(getString(R.string.acc_id_bulletin_board_reply_send));
        // Tints the send icon with the secondary color from ColorManager, the same tint used for
        // the post row's icons.
        sendCommentButton.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
        // The send button repeats the trimmed-empty check from the editor action above.
        sendCommentButton.setOnClickListener(view -> {
            if(!mInputField.getText().toString().trim().isEmpty())
                sendReply();
            else
            {
                hideReplyField();
                mBottomMenu.showActionButton();
                mBottomMenu.setVisibility(View.VISIBLE);
            }
        });

        mRecyclerView = (RecyclerView)contentView.findViewById(R.id.container_fragment_bulletin_board_content);
        // A vertical LinearLayoutManager; onDataLoaded scrolls it to the last row after each
        // refresh.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mPropertyBulletinBoardListAdapter);

        return contentView;
    }

    @Override
    public void onDestroyView()
    {
        // Removes the data listener so that later data callbacks no longer call
        // notifyDataSetChanged or scroll a list whose view has been destroyed.
        if(getActivity() instanceof CommonActivity)
            ((CommonActivity)getActivity()).removeWebserviceListener(mDataChangedListener);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs the app's inactivity check and logs a content view under this class's simple name.
        Common.checkUserInactivity(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Property.name());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The flag is cleared after the first use, so returning to this screen later does not
        // reopen the reply field and keyboard.
        if(mStartWithReply)
        {
            showReplyField();
            mStartWithReply = false;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Hides every menu item except the one with id action_hidden. For example, a menu of three
        // items with one action_hidden item ends up showing only that item.
        for(int i = 0; i < menu.size(); i ++)
            menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.action_hidden);
    }

    @Override
    public void onActionButtonPressed()
    {
        // Opens the reply input, then hides the whole bottom menu bar so it does not cover the
        // input row.
        showReplyField();
        mBottomMenu.setVisibility(View.GONE);
        mBottomMenu.hideActionButton();
    }

    private void showReplyField()
    {
        // Focus is requested before the keyboard is shown, so the keyboard opens for the reply
        // field.
        mBottomMenu.hideActionButton();
        mInputSection.setVisibility(View.VISIBLE);
        mInputField.requestFocus();
        if (Common.IS_QA)
            mInputField.setContentDescription(getString(R.string.acc_id_bulletin_board_reply_input));
        Common.showSoftKeyboard(getActivity());
    }

    private void hideReplyField()
    {
        // Shows the action button again, collapses the input row and closes the keyboard; callers
        // also restore the menu bar where it is needed.
        mBottomMenu.getActionButton().show();
        mInputSection.setVisibility(View.GONE);
        Common.hideSoftKeyboard(getActivity());
    }

    private void sendReply()
    {
        // The input is hidden first, but the text is read after that, so hiding the row does not
        // lose the message.
        hideReplyField();
        if(mInputField != null)
        {
            // Only an untrimmed length above zero is checked here; both callers have already
            // rejected text that is empty after trimming.
            if(mInputField.getText() != null && mInputField.getText().toString().length() > 0)
            {
                BulletinBoardComment comment = new BulletinBoardComment();
                // The comment is tied to the shown post by its id; mPost is non-null here because
                // onCreate leaves the screen when no post is given.
                comment.setPostId(mPost.getPostId());
                comment.setMessage(mInputField.getText().toString());
                // The upload runs off the main thread; the progress dialog and the refresh are
                // handled by the task's callbacks.
                new PropertyBulletinBoardPostFragment.CommentSetTask().execute(comment);
            }

            // The field is cleared whether or not a comment was sent, so the next reply starts
            // empty.
            mInputField.setText("");
        }

        // Restores the action button and menu bar that onActionButtonPressed hid.
        mBottomMenu.showActionButton();
        mBottomMenu.setVisibility(View.VISIBLE);
    }
    // endregion

    // region Receivers and Listeners
    private final CommonActivity.WebServiceListener mDataChangedListener = new CommonActivity.WebServiceListener()
    {
        // Reacts to any data the activity sends to its listeners, but replaces mPost only for
        // bulletin board data.
        @Override
        public void onDataLoaded(Bundle extras)
        {
            // The type is fetched and null-checked before equals is called, so a bundle without a
            // type, or with a null type, is skipped without an exception.
            if (extras != null && extras.containsKey("type") && extras.getString("type") != null && extras.getString("type").equals("BulletinBoard"))
            {
                // NOTE Update the post now, in case there is something new underneath it
                if (extras.containsKey("posts") && extras.getSerializable("posts") != null)
                {
                    // Unchecked cast of the serialized list; a null list leaves the current post
                    // in place.
                    ArrayList<BulletinBoardPost> posts = (ArrayList<BulletinBoardPost>)extras.getSerializable("posts");
                    if (posts != null)
                    {
                        for (BulletinBoardPost nextPost : posts)
                        {
                            // The first post with a matching id replaces the shown one; if none
                            // matches, mPost is kept unchanged.
                            if (nextPost.getPostId() == mPost.getPostId())
                            {
                                mPost = nextPost;
                                break;
                            }
                        }
                    }
                }
            }

            // Redraws and scrolls for every data callback, including ones of other types, to the
            // last row. For example, 3 comments give 4 rows, so the list scrolls to position 3.
            mPropertyBulletinBoardListAdapter.notifyDataSetChanged();
            mRecyclerView.getLayoutManager().scrollToPosition(mPropertyBulletinBoardListAdapter.getItemCount() - 1);
        }
    };
    // endregion

    // region Internal Classes
    /**
     * Web service to set a comment on the bulletin board
     */
    private class CommentSetTask extends AsyncTask<BulletinBoardComment, Void, Void>
    {
        /**
         * One service object per task holds the comment and any error code or message between
         * doInBackground and onPostExecute.
         */
        private final BulletinBoardCommentSetWs mWebService = new BulletinBoardCommentSetWs();

        //shows the progress dialog, which will be used until the comment is saved
        @Override
        protected void onPreExecute()
        {
            try
            {
                // The progress dialog is shown only when the activity still exists, is not
                // finishing and is a CommonActivity; any exception is logged instead of thrown.
                if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof CommonActivity)
                    ((CommonActivity)getActivity()).showProgressDialog(false);
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }

        @SuppressWarnings("SpellCheckingInspection")
        @Override
        protected Void doInBackground(BulletinBoardComment... newComments)
        {
            try
            {
                // With no comment passed in, nothing is sent and onPostExecute still runs.
                if(newComments.length > 0)
                {
                    // The comment must be set on the service before the request is made, because
                    // the request sends the comment stored in the service.
                    mWebService.setComment(newComments[0]);
                    mWebService.setBulletinBoardComment(getActivity());
                }
            }
            catch (RentCafeResidentException rce)
            {
                // The server's message is kept, but cancel(true) means onPostExecute will not run;
                // onCancelled shows the general error instead.
                mWebService.setErrorMessage(rce.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException cert)
            {
                // A certificate failure is recorded as an error code and the task is cancelled,
                // which leads to the same general error message.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception e)
            {
                // Any other failure is logged and cancelled, so every failure ends in onCancelled.
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // getString needs the fragment to be attached, so the error snackbar is shown only
                // while isAdded holds; the dialog is hidden in either case.
                if (isAdded())
                    onAsyncTaskFailed(getString(R.string.err_msg_general));

                Common.hideProgressDialog(getActivity());
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }

        //refreshes the board data once the comment is saved
        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                // The dialog is hidden first. A timeout code logs the user out; otherwise an empty
                // error message counts as success, which logs the analytics event and asks a
                // CommonActivity to refresh its data. A non-empty message with no timeout ends
                // here without a message to the user.
                Common.hideProgressDialog(getActivity());
                if(mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if(mWebService.getErrorMessage().length() == 0)
                {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PropertyBulletinBoardCommentCreated.name());
                    if (getActivity() instanceof CommonActivity)
                        ((CommonActivity)getActivity()).refreshWebData();
                }
            }
            catch (Exception e)
            {
                Common.logException(e);
                // A failure while handling the result shows the general error message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        private void onAsyncTaskFailed(String errorMessage)
        {
            try
            {
                // The fragment may have lost its view by the time the task ends, so the snackbar
                // is shown only when a view exists.
                if (getView() != null)
                    Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();

                Common.hideProgressDialog(getActivity());
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }
    }
    // endregion

    // region Adapter
    protected class BoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * View type 0 inflates the post row and type 1 a comment row, matching getItemViewType;
         * the null default is never reached because getItemViewType returns only those two values.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            switch(viewType)
            {
                case 0:
                    LinearLayout postEntry = (LinearLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.view_bulletin_board_post, parent, false);
                    return new BoardPost(postEntry);
                case 1:
                    LinearLayout messageEntry = (LinearLayout)LayoutInflater.from(parent.getContext()).inflate(R.layout.view_bulletin_board_comment, parent, false);
                    return new BoardComment(messageEntry);
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Dispatches on the holder's view type rather than on the position, so the cast below
            // always matches the holder class.
            switch(holder.getItemViewType())
            {
                case 0:
                    BoardPost postHolder = (BoardPost)holder;
                    // The post is copied to a local variable so that the click lambdas below keep
                    // the post they were bound with, even after onDataLoaded replaces mPost.
                    BulletinBoardPost post = mPost;
                    String nameInitials = "";
                    String lastNameInitials = "";
                    // Builds initials from the first and last words of the name. For example,
                    // "Jane Q Doe" gives "JD", "Ann  Lee" splits into "Ann", "" and "Lee" and
                    // gives "AL", "bob" gives "b" (shown as "B"), and an empty name gives "".
                    String[] names = post.getPosterName().trim().split(" ");
                    if(names.length >= 2) // we should see at least one first name and last name
                    {
                        // get the first and last name
                        String firstName = names[0].trim();
                        String lastName = names[names.length - 1].trim();
                        nameInitials = !firstName.isEmpty() ? Character.toString(firstName.charAt(0)) : firstName;
                        lastNameInitials = !lastName.isEmpty() ? Character.toString(lastName.charAt(0)) : lastName;
                        nameInitials = nameInitials + lastNameInitials;
                    }
                    else if(names.length >= 1) // at least the first name
                    {
                        String firstName = names[0].trim();
                        nameInitials = !firstName.isEmpty() ? Character.toString(firstName.charAt(0)) : firstName;
                    }

                    // Uses the post's creation time, or the current time when it has none.
                    Date displayDate = post.getCreatedDate() != null ? post.getCreatedDate().getTime() : new Date();

                    postHolder.lblInitials.setText(nameInitials.toUpperCase());
                    postHolder.lblName.setText(post.getPosterName());
                    postHolder.lblMessage.setText(post.getMessage());
                    // Formats the date in the device locale's full date style.
                    postHolder.lblDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(displayDate));
                    // The plural string is used only for more than one comment, so 0 and 1 both
                    // use the singular string with the count passed in.
                    String commentString = post.getComments().size() > 1 ? getString(R.string.property_bb_comments, post.getComments().size()) : getString(R.string.property_bb_comments_singular, post.getComments().size());
                    postHolder.lblReplyCount.setText(commentString);
                    postHolder.commentButton.setContentDescription(getString(R.string.property_bb_comments_talkback, post.getComments().size()));
                    postHolder.messageButton.setContentDescription(getString(R.string.property_bb_message_title, post.getPosterName()));
                    // The direct-message button appears only for an approved post that allows
                    // direct messages; updateWithStatus below can hide it again.
                    postHolder.messageButton.setVisibility(post.getStatus() == Common.BulletinBoardStatus.APPROVED && post.isAllowDirectMessage() ? View.VISIBLE : View.GONE);
                    postHolder.messageButton.setOnClickListener(view -> {
                        // The condition is checked again on click, against the post captured when
                        // the row was bound.
                        if(post.getStatus() == Common.BulletinBoardStatus.APPROVED && post.isAllowDirectMessage())
                        {
                            BulletinBoardMessage dm = new BulletinBoardMessage();
                            dm.setAuthorFirstName(post.getPosterName());
                            dm.setAuthorPmUserExIdEncrypted(post.getPosterPmUserExIdEncrypted());

                            // Under HomeActivity the message screen opens in a new BlankActivity,
                            // given the fragment name, its arguments, a title and the resident
                            // profile. Otherwise it replaces the common content container, with
                            // this fragment's target carried forward.
                            if(getActivity() instanceof HomeActivity)
                            {
                                //Create Bundle
                                Bundle args = new Bundle();
                                args.putSerializable("bundle_key_bulletin_board_message", dm);

                                //Create extras for the blank activity
                                Bundle bundle = new Bundle();
                                bundle.putString("bundle_key_start_with_fragment_name", PropertyBulletinBoardMessageFragment.class.getCanonicalName());
                                bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.property_bb_message_title, post.getPosterName()));
                                bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                                bundle.putParcelable("bundle_key_start_fragment_with_args", args);

                                Intent intent = new Intent(getActivity(), BlankActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                            else
                            {
                                Fragment nextFragment = PropertyBulletinBoardMessageFragment.newInstance(dm);
                                nextFragment.setTargetFragment(getTargetFragment(), 0);
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                // The four animations are, in order, enter, exit, pop-enter and
                                // pop-exit, so the back press slides in the opposite direction.
                                transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                                transaction.replace(R.id.container_activity_common_content, nextFragment);
                                // The transaction is added to the back stack, so back returns to
                                // this post.
                                transaction.addToBackStack(null);

                                // Commit the transaction
                                transaction.commit();
                            }

                        }
                    });

                    // image post
                    if(!post.getPhotos().isEmpty())
                    {
                        postHolder.photoSection.setVisibility(View.VISIBLE);
                        // Photo URLs are collected in the post's photo order for the swipeable
                        // pager.
                        ArrayList<String> photoUrls = new ArrayList<>();
                        for(Photo photo : post.getPhotos())
                            photoUrls.add(photo.getPhotoUrl());
                        ImageSwiperAdapter adapter = new ImageSwiperAdapter(photoUrls, getString(R.string.property_bb_photo));
                        postHolder.photoSection.setAdapter(adapter);
                        // The adapter is given this fragment after it is attached to the pager.
                        adapter.setFragment(PropertyBulletinBoardPostFragment.this);
                    }
                    else
                        postHolder.photoSection.setVisibility(View.GONE);

                    // Editing is offered only for a post denied by the moderator; updateWithStatus
                    // shows the edit button in that state and hides it while approval is pending.
                    postHolder.editButton.setOnClickListener(view -> {
                        // send the user to the edit screen
                        if(post.getStatus() == Common.BulletinBoardStatus.DELETED_BY_MODERATOR)
                        {
                            // Under HomeActivity the edit screen is opened through the menu-link
                            // path: a GridLink to CommonActivity whose bundle names the fragment
                            // to open directly and its arguments.
                            if(getActivity() instanceof HomeActivity)
                            {
                                //Create Bundle
                                Bundle args = new Bundle();
                                args.putSerializable("bundle_key_bulletin_board_categories", mCategories);
                                args.putSerializable("bundle_key_edited_bulletin_board_post", post);
                                // The literal keys here are the same strings as this class's
                                // argument constants.
                                args.putBoolean("bundle_key_bb_initiate_reply", false);

                                //Create GridLink for menu drawer
                                Bundle bundle = new Bundle();
                                bundle.putInt("bundle_key_common_activity_type", 2);
                                bundle.putString("bundle_straight_to_fragment", PropertyBulletinBoardPostNewFragment.class.getCanonicalName());
                                bundle.putParcelable("bundle_straight_to_fragment_args", args);
                                CustomNavigationView.GridLink moduleLink = new CustomNavigationView.GridLink(getString(R.string.property_bb_new), CommonActivity.class, bundle, null, "");
                                ((HomeActivity)getActivity()).onMenuItemClicked(moduleLink);
                            }
                            else
                            {
                                // Outside HomeActivity the edit screen is pushed as a fragment
                                // with the same animations and back-stack entry as the message
                                // screen.
                                Fragment nextFragment = PropertyBulletinBoardPostNewFragment.newInstance(post, mCategories);
                                nextFragment.setTargetFragment(getTargetFragment(), 0);
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                                transaction.replace(R.id.container_activity_common_content, nextFragment);
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        }
                    });

                    if (Common.IS_QA)
                    {
                        // QA builds label each view with an accessibility ID that includes the row
                        // position.
                        postHolder.lblName.setContentDescription(getString(R.string.acc_id_bulletin_board_name, position));
                        postHolder.lblDate.setContentDescription(getString(R.string.acc_id_bulletin_board_date, position));
                        postHolder.lblMessage.setContentDescription(getString(R.string.acc_id_bulletin_board_message, position));
                        postHolder.lblReplyCount.setContentDescription(getString(R.string.acc_id_bulletin_board_comments, position));
                    }
                    else
                    {
                        // The second call replaces the first, so the reply count ends up with the
                        // spoken comment-count description.
                        postHolder.lblReplyCount.setContentDescription("Reply to " + post.getPosterName());
                        postHolder.lblReplyCount.setContentDescription(getString(R.string.property_bb_comments_talkback, post.getComments().size()));
                    }

                    // Runs after the message button's visibility was set, so the pending and
                    // denied states override it and hide the button.
                    postHolder.updateWithStatus(post.getStatus());

                    // handle accessibility
                    try
                    {
                        if (Common.IS_QA)
                        {
                            // Repeats the QA labels through String.format and also labels the row
                            // container.
                            postHolder.lblName.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_name), position));
                            postHolder.lblDate.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_date), position));
                            postHolder.lblMessage.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_message), position));
                            postHolder.lblReplyCount.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_comments), position));
                            postHolder.container.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_container), position));
                        }
                        else
                        {
                            // Outside QA the text views are not separate screen-reader stops, and
                            // the comment count button is.
                            ViewCompat.setScreenReaderFocusable(postHolder.lblName, false);
                            ViewCompat.setScreenReaderFocusable(postHolder.lblDate, false);
                            ViewCompat.setScreenReaderFocusable(postHolder.lblMessage, false);
                            ViewCompat.setScreenReaderFocusable(postHolder.lblReplyCount, false);
                            ViewCompat.setScreenReaderFocusable(postHolder.commentButton, true);
                        }
                    }
                    catch (Exception e)
                    {
                        // Accessibility setup errors are only printed, so the row still binds.
                        e.printStackTrace();
                    }

                    break;
                case 1:
                    BoardComment commentHolder = (BoardComment)holder;
                    String firstNameInitials = "";
                    String lastNameInitialsComment = "";

                    // Row 0 is the post, so comment rows are offset by one: position 1 shows
                    // comment index 0.
                    BulletinBoardComment comment = mPost.getComments().get(position - 1);
                    // After the trim, the first and last words are never empty, so charAt(0) has a
                    // character to read. For example, "Maria de la Cruz" gives "MC". Unlike the
                    // post row, these initials keep the name's original case.
                    String[] nameParts = comment.getCommenterName().trim().split(" ");
                    if(nameParts.length >= 2) // we should see at least one first name and last name
                    {
                        // get the first and last name
                        String firstName = nameParts[0];
                        String lastName = nameParts[nameParts.length - 1];
                        firstNameInitials = firstName.charAt(0) + "";
                        lastNameInitialsComment =  String.valueOf(lastName.charAt(0));
                        firstNameInitials = firstNameInitials + lastNameInitialsComment;
                    }
                    else if(nameParts.length > 0) // at least the first name
                    {
                        String firstName = nameParts[0];
                        // For a one-word name, an empty word (from an empty name) leaves the
                        // initials empty.
                        if (firstName != null && !firstName.isEmpty())
                            firstNameInitials = nameParts[0].substring(0, 1);
                    }
                    // The weekday name followed by the locale's long date pattern.
                    String pattern = "EEEE " + Formatter.getLocalizedLongDateFormatPattern(getActivity());

                    commentHolder.lblInitials.setText(firstNameInitials);
                    commentHolder.lblName.setText(comment.getCommenterName());
                    commentHolder.lblMessage.setText(comment.getMessage());
                    commentHolder.lblDate.setText(Formatter.fromCalendarToString(comment.getCreatedDate(), pattern));
                    // Shows the pending label only while the comment awaits approval.
                    commentHolder.setPending(comment.getStatus() == Common.BulletinBoardStatus.PENDING_APPROVAL);
                    // Same rule as the post row: only an approved comment that allows direct
                    // messages shows the message button, and the click handler checks again.
                    commentHolder.messageButton.setVisibility(comment.getStatus() == Common.BulletinBoardStatus.APPROVED && comment.isAllowDirectMessage() ? View.VISIBLE : View.GONE);
                    commentHolder.messageButton.setOnClickListener(view -> {
                        if(comment.getStatus() == Common.BulletinBoardStatus.APPROVED && comment.isAllowDirectMessage())
                        {
                            BulletinBoardMessage dm = new BulletinBoardMessage();
                            dm.setAuthorFirstName(comment.getCommenterName());
                            dm.setAuthorPmUserExIdEncrypted(comment.getCommenterPmUserExIdEncrypted());

                            // Opens the message screen the same way as the post's message button,
                            // but for the commenter.
                            if(getActivity() instanceof HomeActivity)
                            {
                                //Create Bundle
                                Bundle args = new Bundle();
                                args.putSerializable("bundle_key_bulletin_board_message", dm);

                                //Create extras for the blank activity
                                Bundle bundle = new Bundle();
                                bundle.putString("bundle_key_start_with_fragment_name", PropertyBulletinBoardMessageFragment.class.getCanonicalName());
                                bundle.putString("bundle_key_fragment_title", getContext().getString(R.string.property_bb_message_title, comment.getCommenterName()));
                                bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                                bundle.putParcelable("bundle_key_start_fragment_with_args", args);

                                Intent intent = new Intent(getActivity(), BlankActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                            else
                            {
                                Fragment nextFragment = PropertyBulletinBoardMessageFragment.newInstance(dm);
                                nextFragment.setTargetFragment(getTargetFragment(), 0);
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                                transaction.replace(R.id.container_activity_common_content, nextFragment);
                                transaction.addToBackStack(null);

                                // Commit the transaction
                                transaction.commit();
                            }

                        }
                    });

                    // QA builds label comment views with the row position, so row 1 is the first
                    // comment.
                    if (Common.IS_QA)
                    {
                        commentHolder.lblName.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_comment_name), position));
                        commentHolder.lblDate.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_comment_date), position));
                        commentHolder.lblMessage.setContentDescription(String.format(getString(R.string.acc_id_bulletin_board_comment_message), position));
                    }
                    break;
            }
        }

        @Override
        public int getItemCount()
        {
            // One row for the post plus one per comment. For example, 2 comments give 3 rows.
            return mPost.getComments().size() + 1; // post plus comments
        }

        @Override
        public int getItemViewType(int position)
        {
            // Position 0 is always the post row (type 0), and every other position is a comment
            // row (type 1).
            return position == 0 ? 0 : 1;
        }

        /**
         * Holder for the single post row; every view is looked up once, when the row is created.
         */
        class BoardPost extends RecyclerView.ViewHolder
        {
            TextView lblInitials;
            TextView lblName;
            TextView lblDate;
            TextView lblMessage;
            TextView lblReplyCount;
            private TextView lblStatus;
            ViewPager photoSection;
            View messageButton;
            View container;
            View editButton;
            View commentButton;
            View buttonSection;
            View statusSection;

            BoardPost(LinearLayout container)
            {
                super(container);
                this.container = container;
                lblInitials = (TextView)container.findViewById(R.id.icon_view_bulletin_board_post_profile);
                lblName = (TextView)container.findViewById(R.id.lbl_view_bullet_board_post_name);
                lblDate = (TextView)container.findViewById(R.id.lbl_view_bullet_board_post_date);
                lblMessage = (TextView)container.findViewById(R.id.lbl_view_bulletin_board_post_content);
                lblReplyCount = (TextView)container.findViewById(R.id.lbl_view_bullet_board_post_reply_count);
                lblStatus = (TextView)container.findViewById(R.id.lbl_view_bulletin_board_post_status);
                // Lets the user select and copy the post text.
                lblMessage.setTextIsSelectable(true);
                ((ImageView)container.findViewById(R.id.icon_view_bulletin_board_post_comments)).setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
                ((ImageView)container.findViewById(R.id.img_view_bulletin_board_post_reply)).setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
                ((ImageView)container.findViewById(R.id.img_view_bulletin_board_post_edit)).setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
                photoSection = (ViewPager)container.findViewById(R.id.pager_view_bullet_board_post_images);
                buttonSection = container.findViewById(R.id.container_view_bulletin_board_post_bottom_bar);
                editButton = container.findViewById(R.id.container_view_bulletin_board_post_edit);
                commentButton = container.findViewById(R.id.container_view_bulletin_board_post_message_count);
                statusSection = container.findViewById(R.id.container_view_bulletin_board_post_status);
                // The layout's own reply control is hidden right after this; replies on this
                // screen go through the fragment's input row instead.
                messageButton = container.findViewById(R.id.btn_view_bulletin_board_post_message);

                // hide the reply button
                container.findViewById(R.id.container_view_bulletin_board_post_reply).setVisibility(View.GONE);
            }

            /**
             * Pending and denied posts show the status banner and hide the bottom buttons and
             * message button, and the edit button is shown only for a denied post. Any other
             * status hides the banner, shows the button bar and leaves the other buttons as the
             * caller set them.
             */
            void updateWithStatus(Common.BulletinBoardStatus status)
            {
                switch(status)
                {
                    case PENDING_APPROVAL:
                        statusSection.setVisibility(View.VISIBLE);
                        editButton.setVisibility(View.GONE);
                        lblStatus.setText(getString(R.string.property_bb_pending_approval));
                        buttonSection.setVisibility(View.GONE);
                        messageButton.setVisibility(View.GONE);
                        break;
                    case DELETED_BY_MODERATOR:
                        statusSection.setVisibility(View.VISIBLE);
                        editButton.setVisibility(View.VISIBLE);
                        lblStatus.setText(getString(R.string.property_bb_denied_by_moderator));
                        buttonSection.setVisibility(View.GONE);
                        messageButton.setVisibility(View.GONE);
                        break;
                    default:
                        statusSection.setVisibility(View.GONE);
                        buttonSection.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Holder for a comment row; its views are looked up once, and the message text can be
         * selected and copied.
         */
        class BoardComment extends RecyclerView.ViewHolder
        {
            TextView lblInitials;
            TextView lblName;
            TextView lblDate;
            TextView lblMessage;
            TextView lblPending;
            View messageButton;

            BoardComment(LinearLayout container)
            {
                super(container);
                lblInitials = (TextView)container.findViewById(R.id.icon_view_bulletin_board_comment_profile);
                lblName = (TextView)container.findViewById(R.id.lbl_view_bullet_board_comment_name);
                lblDate = (TextView)container.findViewById(R.id.lbl_view_bullet_board_comment_date);
                lblMessage = (TextView)container.findViewById(R.id.lbl_view_bullet_board_comment_message);
                lblPending = (TextView)container.findViewById(R.id.lbl_view_bulletin_board_comment_pending);
                messageButton = container.findViewById(R.id.btn_view_bulletin_board_comment_message);
                lblMessage.setTextIsSelectable(true);
            }

            /**
             * Shows the pending label only when the comment is still awaiting approval.
             */
            void setPending(boolean pending)
            {
                lblPending.setVisibility(pending ? View.VISIBLE : View.GONE);
            }
        }
    }
    // endregion
}
