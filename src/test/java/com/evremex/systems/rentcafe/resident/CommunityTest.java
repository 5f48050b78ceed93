/*
 * Robolectric tests that drive the signed-in home activity through its drawer, home tiles and the
 * pop-up started after sign-in, then check each community screen's views and what the server
 * stored. Each test gets a fresh server, ResidentApi and signed-in home from signIn. Screens are
 * opened through openFromDrawer or popup, and both hand the started intent to start, which passes
 * the opened list to SignedIn.start. Assertions find views by id or by the recursive find and
 * findText searches. Server-side results are read from CommunityApi's store, from the request
 * names in api.received, or by calling the app's own web-service classes with the home activity.
 */
package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evremex.systems.rentcafe.resident.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.views.PropertyAnnouncementPopupFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyBulletinBoardFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyBulletinBoardPostFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyRSVPsFragment;
import com.evremex.systems.rentcafe.resident.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.webservices.InspectionInfoGetWs;
import com.evremex.systems.rentcafe.resident.webservices.PropertyAnnouncementsGetWs;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.CommunityApi;
import standin.ResidentApi;
import standin.StandInServer;

/**
 * Community jobs from the home screen (drawer, tiles, the post-login pop-up): announcements, the
 * bulletin board, events, RSVPs, packages, the inspection form and contacting the office.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    /**
     * The server started for each test. Both api and the signed-in home are built from it, and
     * close shuts it last.
     */
    private StandInServer server;
    /**
     * Handle on the server's resident data. Tests edit profiles through it, register failing
     * handlers with on, and read the names of calls it received.
     */
    private ResidentApi api;
    /**
     * Controller of the signed-in home activity. Drawer lookups, popup and the direct web-service
     * calls all use home.get(), so a test that signs in again must replace this field, as the
     * third-party domain test does.
     */
    private ActivityController<HomeActivity> home;
    /**
     * List passed to SignedIn.start for each screen a test opens. Close closes every controller it
     * holds, even when a test fails midway.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        // The server comes first, because the api view and the sign-in are both built on it.
        server = StandInServer.start();
        api = ResidentApi.of(server);
        home = SignedIn.home(server, "ana.lee@example.com", "Sunrise#2024");
    }

    @After
    public void close() {
        // Screens opened during the test are closed before the home activity and the server they
        // were started against.
        for (ActivityController<?> controller : opened)
            controller.close();
        home.close();
        server.close();
    }

    @Test
    public void announcementsListShowsThePropertysAnnouncements() {
        // The drawer item is matched by its content description string, not by its caption.
        Activity screen = openFromDrawer(R.string.acc_id_menu_community_announcements);
        RecyclerView list = screen.findViewById(R.id.container_fragment_bulletin_board_content);
        // The adapter count stays below four until the announcements load, so it is the condition
        // handed to SignedIn.waitFor.
        SignedIn.waitFor(() -> list.getAdapter().getItemCount() == 4);
        // Row 0 must already be bound for findViewHolderForAdapterPosition to return a holder. The
        // wait above gives the list time to lay it out.
        assertEquals("Pool opens Saturday", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lbl_view_announcement_title)).getText().toString());
    }

    @Test
    public void announcementsListSignsOutWhenTheSessionIsOver() {
        // A token the server will not accept. The list's load must end the session: the screen
        // starts the login activity and the token is cleared.
        Common.ACCESS_TOKEN = "expired";
        Activity screen = openFromDrawer(R.string.acc_id_menu_community_announcements);
        SignedIn.waitFor(() -> {
            // peekNextStartedActivity leaves the intent queued, so repeated checks keep seeing the
            // same intent rather than consuming it.
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals("", Common.ACCESS_TOKEN);
    }

    @Test
    public void thirdPartyDomainsKeepOnlyTheirLinksInsideAndTheWarningWaitsForThePage() {
        // Adds a domain list to the first profile holding one domain and one blank entry. The home
        // activity is then signed in again so the new profile data is loaded.
        api.resident("ana.lee@example.com").getAsJsonArray("profiles").get(0).getAsJsonObject()
                .add("ThirdPartyLinkDomain", JsonParser.parseString("['example.org', '']"));
        home.close();
        home = SignedIn.home(server, "ana.lee@example.com", "Sunrise#2024");
        Activity announcements = openFromDrawer(R.string.acc_id_menu_community_announcements);
        RecyclerView list = announcements.findViewById(R.id.container_fragment_bulletin_board_content);
        SignedIn.waitFor(() -> list.getAdapter().getItemCount() == 4);
        // The same link and warning check runs for each of the three screens that show a message
        // in a WebView: announcements, events and RSVPs.
        checkLinksAndWarning(announcements, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wv_view_announcement_content));
        Activity events = openFromDrawer(R.string.acc_id_menu_community_events);
        // The first row of the All page of the events screen.
        checkLinksAndWarning(events, eventPages(events).get(0).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wv_list_item_event));
        Activity rsvps = openFromDrawer(R.string.acc_id_menu_community_rsvp);
        RecyclerView rows = rsvps.findViewById(R.id.list_fragment_rsvps);
        // The RSVP list has no adapter until its load finishes, so the null check comes before the
        // count.
        SignedIn.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        checkLinksAndWarning(rsvps, rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wv_list_item_rsvp));
    }

    /**
     * A row's message: the iframe warning script runs once the page has loaded; a link stays inside
     * only on a listed domain, a blank entry lists none; a link that no app opens is dropped.
     */
    private static void checkLinksAndWarning(Activity screen, WebView message) {
        // No script may run before the page has finished loading.
        assertNull(shadowOf(message).getLastEvaluatedJavascript());
        WebViewClient client = shadowOf(message).getWebViewClient();
        // Calling onPageFinished directly simulates the end of the page load, which triggers the
        // warning script.
        client.onPageFinished(message, "about:blank");
        // The script gets the domain list with the blank entry dropped: the profile's two entries,
        // 'example.org' and '', become ['example.org'].
        assertTrue(shadowOf(message).getLastEvaluatedJavascript().contains("['example.org']"));
        // A host under a listed domain stays in the WebView, so the client returns false.
        assertFalse(client.shouldOverrideUrlLoading(message, request("https://events.example.org/rsvp")));
        // This host only begins with the listed domain's text, so it is handed off and the client
        // returns true. Matching is therefore not a plain prefix test.
        assertTrue(client.shouldOverrideUrlLoading(message, request("https://example.org.other.test/")));
        // getNextStartedActivity consumes the intent, so the next link check starts with an empty
        // queue.
        assertEquals("https://example.org.other.test/", shadowOf(screen).getNextStartedActivity().getDataString());
        // With checkActivities on, Robolectric starts an intent only if some activity resolves it.
        // The unknown scheme finds none, yet the client still keeps it out of the WebView. The
        // check is turned off again before the next screen is checked.
        shadowOf(screen.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(message, request("unknownscheme:page")));
        shadowOf(screen.getApplication()).checkActivities(false);
    }

    /**
     * Only the URL varies between requests. The other answers are fixed to a main-frame GET made
     * with a user gesture and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void announcementPopupHidesWhatWasReadAndNotKept() {
        // Announcement 701 is expected on the first page of the pop-up.
        Activity popup = popup();
        ViewPager pager = popup.findViewById(R.id.viewpager_fragment_property_announcement_popup_pager);
        assertEquals(0, page(popup, 701));
        next(popup);
        pager.setCurrentItem(0); // swiping back reads the first page; "don't show again" is checked
        SignedIn.idle();
        while (!popup.isFinishing())
            next(popup); // the last page closes the pop-up and hides 701 and 704; 702 cannot be opted out of
        // The server's list of pop-ups is read again until one is left, since the hide requests
        // may still be in flight when the pop-up finishes.
        SignedIn.waitFor(() -> popUpIds().size() == 1);
        assertEquals(List.of(702L), popUpIds());
    }

    @Test
    public void announcementPopupKeepsUncheckedOnes() {
        Activity popup = popup();
        // Moves forward page by page because page(popup, 704) gives only the index, and every page
        // passed counts as read.
        ViewPager pager = popup.findViewById(R.id.viewpager_fragment_property_announcement_popup_pager);
        while (pager.getCurrentItem() < page(popup, 704))
            next(popup); // the first page, 701, was shown and so read
        ((CheckBox) popup.findViewById(R.id.chk_fragment_property_announcement_popup_dashboard_show)).setChecked(false);
        // Each click moves one page. Past the last page the pop-up finishes.
        while (!popup.isFinishing())
            next(popup);
        // The hide request must reach the server before popUpIds reads the list, or the result
        // could predate the hide.
        SignedIn.waitFor(() -> api.received.contains("HidePropertyAnnouncement"));
        // 702 is never hidden, and 704 stays because its box was unchecked, so both come back in
        // the server's order.
        assertEquals(List.of(702L, 704L), popUpIds());
    }

    @Test
    public void announcementPopupLearnMoreOpensTheRsvps() {
        Activity popup = popup();
        ViewPager pager = popup.findViewById(R.id.viewpager_fragment_property_announcement_popup_pager);
        // Jumps straight to 704's page. idle then lets the pager bind that page before its button
        // is clicked.
        pager.setCurrentItem(page(popup, 704));
        SignedIn.idle();
        popup.findViewById(R.id.btn_fragment_property_announcement_popup_learn_more).performClick();
        SignedIn.idle();
        // Learn more swaps the pop-up's content for the RSVPs fragment inside the same activity;
        // no new activity is started.
        Fragment shown = ((AppCompatActivity) popup).getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
        assertTrue(shown instanceof PropertyRSVPsFragment);
        RecyclerView list = popup.findViewById(R.id.list_fragment_rsvps);
        // The RSVPs fragment loads its own two rows.
        SignedIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    /** The pop-up's page of that announcement. */
    @SuppressWarnings("unchecked")
    private static int page(Activity popup, long announcementId) {
        // The pop-up's fragment carries the serialized announcement list in its arguments. The
        // index of the matching id in that list is the page index.
        Fragment fragment = ((AppCompatActivity) popup).getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
        List<PropertyAnnouncement> shown = (List<PropertyAnnouncement>) fragment.requireArguments().getSerializable("bundle_key_announcements");
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getAnnouncementId() == announcementId)
                return i;
        }
        // Fails the test if no announcement has that id.
        throw new AssertionError("no page " + announcementId);
    }

    @Test
    public void bulletinBoardShowsPostsPhotosCategoriesAndMyPosts() {
        // The home screen's small board preview shows the latest three posts.
        RecyclerView preview = home.get().findViewById(R.id.container_fragment_bulletin_board_content_small);
        SignedIn.waitFor(() -> preview.getAdapter() != null && preview.getAdapter().getItemCount() == 3); // the home screen's latest three

        AppCompatActivity board = (AppCompatActivity) openFromDrawer(R.string.acc_id_menu_community_bulletin_board);
        // Two tabs of the same fragment class, told apart by their filter argument: all posts, or
        // only this resident's posts.
        RecyclerView all = boardList(board, false);
        RecyclerView mine = boardList(board, true);
        // Both tabs load at once: four posts in all, two of them this resident's.
        SignedIn.waitFor(() -> all.getAdapter().getItemCount() == 4 && mine.getAdapter().getItemCount() == 2);
        View first = all.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Selling a bike, barely used.", text(first, R.id.lbl_view_bulletin_board_post_content));
        // The first post's image pager holds its two photos.
        assertEquals(2, ((ViewPager) first.findViewById(R.id.pager_view_bullet_board_post_images)).getAdapter().getCount());

        // The sort action opens a dialog whose ListView lists the categories.
        shadowOf(board).clickMenuItem(R.id.action_sort);
        ListView options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The category is found by the item's value, not by its position, and the matching row is
        // clicked.
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if ("For sale".equals(options.getAdapter().getItem(i)))
                options.performItemClick(options.getChildAt(i), i, i);
        }
        SignedIn.idle();
        // The For sale filter leaves two posts.
        assertEquals(2, all.getAdapter().getItemCount());

        // A reload keeps the category; a reload asked for while one runs replaces it quietly.
        CommunityApi.of(api).store.getAsJsonObject("properties").getAsJsonObject("101")
                .getAsJsonObject("bulletinBoard").getAsJsonArray("posts").remove(3); // the moving boxes are gone
        ((CommonActivity) board).refreshWebData();
        ((CommonActivity) board).refreshWebData();
        // One post is removed from the stored board and two reloads are asked for back to back.
        // The list ends with one post, so the category filter survived the reload. The second
        // request replaces the first without finishing the activity.
        SignedIn.waitFor(() -> all.getAdapter().getItemCount() == 1);
        assertFalse(board.isFinishing());
    }

    @Test
    public void bulletinBoardNewPostWaitsForApproval() {
        AppCompatActivity board = (AppCompatActivity) openFromDrawer(R.string.acc_id_menu_community_bulletin_board);
        RecyclerView mine = boardList(board, true);
        SignedIn.waitFor(() -> mine.getAdapter().getItemCount() == 2);
        ((CommonActivity) board).getBottomMenuBar().getActionButton().performClick();
        // The bottom bar's action button opens the new-post form; idle lets it attach.
        SignedIn.idle();
        IconActionDropDown category = board.findViewById(R.id.dd_fragment_bulletin_board_post_new_category);
        // The post's category is chosen by its option text in the app's drop-down control.
        category.selectOption("Neighbors");
        ((EditText) board.findViewById(R.id.txt_fragment_bulletin_board_post_new_message)).setText("Book swap on Sunday?");
        board.findViewById(R.id.btn_fragment_bulletin_board_post_new_save).performClick();
        // boardList is called again so the assertion reads whichever My posts fragment is showing
        // after the save.
        RecyclerView reloaded = boardList(board, true);
        // Three of the resident's own posts, with the new one first.
        SignedIn.waitFor(() -> reloaded.getAdapter().getItemCount() == 3);
        View first = reloaded.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Book swap on Sunday?", text(first, R.id.lbl_view_bulletin_board_post_content));
        // The status block is visible on a post that is still waiting for approval.
        assertEquals(View.VISIBLE, first.findViewById(R.id.container_view_bulletin_board_post_status).getVisibility());
    }

    @Test
    public void bulletinBoardPostRemovedByTheModeratorIsEditedAndResent() {
        AppCompatActivity board = (AppCompatActivity) openFromDrawer(R.string.acc_id_menu_community_bulletin_board);
        RecyclerView mine = boardList(board, true);
        SignedIn.waitFor(() -> mine.getAdapter().getItemCount() == 2);
        View removed = mine.findViewHolderForAdapterPosition(1).itemView; // the book club post
        // The edit control on a removed post opens the new-post form, filled in with the post's
        // text.
        removed.findViewById(R.id.container_view_bulletin_board_post_edit).performClick();
        SignedIn.idle();
        EditText message = board.findViewById(R.id.txt_fragment_bulletin_board_post_new_message);
        assertEquals("Anyone up for a book club?", message.getText().toString());
        message.setText("Book club: first meeting Thursday in the lounge.");
        board.findViewById(R.id.btn_fragment_bulletin_board_post_new_save).performClick();
        RecyclerView reloaded = boardList(board, true);
        // The count staying at two shows the post was edited, not added. The text check shows the
        // reload has arrived.
        SignedIn.waitFor(() -> reloaded.getAdapter().getItemCount() == 2 && reloaded.findViewHolderForAdapterPosition(0) != null
                && text(reloaded.findViewHolderForAdapterPosition(0).itemView, R.id.lbl_view_bulletin_board_post_content).startsWith("Book club:"));
        // The resent post, third in the stored list, is back to waiting for approval.
        assertEquals("PENDING_APPROVAL", CommunityApi.of(api).store.getAsJsonObject("properties").getAsJsonObject("101")
                .getAsJsonObject("bulletinBoard").getAsJsonArray("posts").get(2).getAsJsonObject().get("Status").getAsString());
    }

    @Test
    public void bulletinBoardMessagesThePoster() {
        AppCompatActivity board = (AppCompatActivity) openFromDrawer(R.string.acc_id_menu_community_bulletin_board);
        RecyclerView all = boardList(board, false);
        SignedIn.waitFor(() -> all.getAdapter().getItemCount() == 4);
        // The message button on the first post, the bike sale, opens the form for messaging its
        // poster.
        all.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_view_bulletin_board_post_message).performClick();
        SignedIn.idle();
        ((EditText) board.findViewById(R.id.txt_fragment_bulletin_board_message_text)).setText("Can I see the bike tonight?");
        board.findViewById(R.id.btn_fragment_bulletin_board_message_send).performClick();
        // The form's text field leaves the view hierarchy once the send completes.
        SignedIn.waitFor(() -> board.findViewById(R.id.txt_fragment_bulletin_board_message_text) == null);
        // The first stored message is the one just sent, with its text and the sender's id as the
        // server recorded them.
        JsonObject sent = CommunityApi.of(api).store.getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("Can I see the bike tonight?", sent.get("Message").getAsString());
        assertEquals(9001, sent.get("from").getAsLong());
    }

    @Test
    public void bulletinPostReplyIsSavedAndShown() {
        AppCompatActivity board = (AppCompatActivity) openFromDrawer(R.string.acc_id_menu_community_bulletin_board);
        RecyclerView all = boardList(board, false);
        SignedIn.waitFor(() -> all.getAdapter().getItemCount() == 4);
        // The reply control opens the post's thread screen in the common content container.
        all.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container_view_bulletin_board_post_reply).performClick();
        SignedIn.idle();
        Fragment post = board.getSupportFragmentManager().findFragmentById(R.id.container_activity_common_content);
        assertTrue(post instanceof PropertyBulletinBoardPostFragment);
        RecyclerView thread = post.getView().findViewById(R.id.container_fragment_bulletin_board_content);
        // The post and its comment make two rows.
        assertEquals(2, thread.getAdapter().getItemCount()); // the post and its comment
        ((EditText) post.getView().findViewById(R.id.txt_fragment_bulletin_board_post_new_comment)).setText("Yes, still available.");
        post.getView().findViewById(R.id.btn_fragment_bulletin_board_post_new_comment_send).performClick();
        // Sending adds the comment as a third row.
        SignedIn.waitFor(() -> thread.getAdapter().getItemCount() == 3);
        // Row 2 may sit below the visible area; scrolling binds it so its holder can be read.
        thread.scrollToPosition(2);
        SignedIn.idle();
        assertEquals("Yes, still available.", text(thread.findViewHolderForAdapterPosition(2).itemView, R.id.lbl_view_bullet_board_comment_message));
    }

    @Test
    public void eventsScrollToThePickedDayAndGoToTheCalendar() {
        Activity screen = openFromDrawer(R.string.acc_id_menu_community_events);
        List<RecyclerView> pages = eventPages(screen);
        RecyclerView all = pages.get(0);
        // The header's first child holds one button per day that has events, four in this data.
        ViewGroup days = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.container_fragment_events_header)).getChildAt(0);
        assertEquals(4, days.getChildCount());
        ViewPager pager = screen.findViewById(R.id.pager_fragment_events_content);
        // The Week page is selected first, so the jump back to All below can be seen.
        pager.setCurrentItem(1);
        SignedIn.idle();
        days.getChildAt(2).performClick(); // an event 40 days ahead: not on the Week page, so All shows it
        SignedIn.idle();
        // The pager returned to the All page, index 0.
        assertEquals(0, pager.getCurrentItem());
        // The calendar button starts an edit intent for a calendar event row, with begin and end
        // times as extras.
        all.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_list_item_event_calendar).performClick();
        Intent calendar = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        // the first row is this month's first event: 9 to 11, or today's 06:00 to 08:00 PM
        assertEquals(2 * 3600 * 1000L, calendar.getLongExtra("endTime", 0) - calendar.getLongExtra("beginTime", 0));
    }

    @Test
    public void eventsWeekAndMonthTabsKeepOnlyThatPeriod() {
        List<RecyclerView> pages = eventPages(openFromDrawer(R.string.acc_id_menu_community_events));
        // All shows four events, the same four days as the header.
        assertEquals(4, pages.get(0).getAdapter().getItemCount());
        assertEquals(1, pages.get(1).getAdapter().getItemCount()); // today's
        assertEquals(2, pages.get(2).getAdapter().getItemCount()); // today's and another day of this month

        // Back from the background, a reload the server refuses leaves no rows of the old lists.
        api.on("GetPropertyEvents", call -> {
            // Every later GetPropertyEvents call is refused with this message.
            throw new ResidentApi.Refused("The service is busy.");
        });
        // The last opened controller is the events screen. Cycling it through the background and
        // back makes it reload.
        opened.get(opened.size() - 1).pause().stop().start().resume();
        // Both the adapter count and the child count must reach zero, so no row of the old lists
        // is still drawn.
        SignedIn.waitFor(() -> pages.get(0).getAdapter().getItemCount() == 0 && pages.get(0).getChildCount() == 0);
    }

    @Test
    public void rsvpListShowsTheTextOfAServerFailure() {
        api.on("GetRSVPEvents", call -> {
            // After this, every GetRSVPEvents call fails.
            throw new IllegalStateException("The service is busy."); // the stand-in answers HTTP 500 with this text
        });
        Activity screen = openFromDrawer(R.string.acc_id_menu_community_rsvp);
        TextView error = screen.findViewById(R.id.lbl_fragment_rsvps_error);
        SignedIn.waitFor(() -> error.isShown());
        // The label shows the exception's toString text: class name, a colon, then the message.
        assertEquals("java.lang.IllegalStateException: The service is busy.", error.getText().toString());
    }

    @Test
    public void rsvpRegistersWithGuestsAndTheListShowsIt() {
        AppCompatActivity screen = (AppCompatActivity) openFromDrawer(R.string.acc_id_menu_community_rsvp);
        RecyclerView list = screen.findViewById(R.id.list_fragment_rsvps);
        // The list's adapter is null until the load ends.
        SignedIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.findViewHolderForAdapterPosition(0).itemView.performClick(); // the barbecue, not registered yet
        SignedIn.idle();
        // The save button reuses an id from the smart-home lock guest screen. Before registration
        // its caption is the plain RSVP text.
        Button save = screen.findViewById(R.id.btn_fragment_smart_home_lock_guest_save);
        assertEquals(screen.getString(R.string.property_rsvp), save.getText().toString());
        ((IconActionDropDown) screen.findViewById(R.id.dd_fragment_property_rsvp_num_of_guests)).selectOption("2");
        // Saving opens a confirmation dialog, whose uppercase Done button clickDialogButton waits
        // for and clicks.
        save.performClick();
        clickDialogButton(screen.getString(R.string.done).toUpperCase());
        // Done removes the RSVP fragment, found by its tag.
        SignedIn.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("fragment_property_rsvp") == null);
        // The first stored RSVP now maps the resident key 5001 to two guests.
        assertEquals(2, CommunityApi.of(api).store.getAsJsonObject("properties").getAsJsonObject("101").getAsJsonArray("rsvps")
                .get(0).getAsJsonObject().getAsJsonObject("guests").get("5001").getAsInt());
        // the list reloads after the save: wait for its request, then for its reply to be shown
        SignedIn.waitFor(() -> api.received.lastIndexOf("GetRSVPEvents") > api.received.lastIndexOf("SaveRSVP"));
        // The count is already two before the reload, so the count alone cannot show the reply
        // arrived. The extra second of waiting gives the reply time to be shown.
        long settled = System.currentTimeMillis() + 1000;
        SignedIn.waitFor(() -> System.currentTimeMillis() > settled && list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        SignedIn.idle();
        // A registered event shows the update caption instead.
        assertEquals(screen.getString(R.string.property_rsvp_update), ((Button) screen.findViewById(R.id.btn_fragment_smart_home_lock_guest_save)).getText().toString());
    }

    @Test
    public void rsvpOffersGuestsUpToTheMaximumAndUnregisters() {
        AppCompatActivity screen = (AppCompatActivity) openFromDrawer(R.string.acc_id_menu_community_rsvp);
        RecyclerView list = screen.findViewById(R.id.list_fragment_rsvps);
        SignedIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.findViewHolderForAdapterPosition(1).itemView.performClick(); // the wine tasting: registered, at most 2 guests
        SignedIn.idle();
        // Clicking the guest drop-down opens a dialog listing the guest counts.
        screen.findViewById(R.id.dd_fragment_property_rsvp_num_of_guests).performClick();
        ListView options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Two options, one per allowed guest count for this event.
        assertEquals(2, options.getAdapter().getCount());
        // The list dialog is dismissed so the next latest dialog is the unregister confirmation.
        ShadowDialog.getLatestDialog().dismiss();

        // Unregister asks for confirmation in an AlertDialog, and its positive button is pressed.
        screen.findViewById(R.id.btn_fragment_smart_home_lock_guest_unregister).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the progress dialog shows first; the confirmation replaces it when the save ends
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof AlertDialog)
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.property_rsvp_unregistered_title)) != null);
        // The confirmation is found by its title text, which the wait above already required.
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.property_rsvp_unregistered_title)));
        // The resident key 5001 no longer appears among the second event's guests.
        assertFalse(CommunityApi.of(api).store.getAsJsonObject("properties").getAsJsonObject("101").getAsJsonArray("rsvps")
                .get(1).getAsJsonObject().getAsJsonObject("guests").has("5001"));
    }

    @Test
    public void packagesReleaseForContactlessPickupUpdatesTheList() {
        AppCompatActivity screen = (AppCompatActivity) openFromDrawer(R.string.acc_id_menu_concierge_packages);
        RecyclerView list = screen.findViewById(R.id.list_fragment_concierge_packages);
        // Three packages are listed.
        SignedIn.waitFor(() -> list.getAdapter().getItemCount() == 3);
        list.findViewHolderForAdapterPosition(1).itemView.performClick(); // the UPS delivery waiting in the mailroom
        SignedIn.idle();
        // The package detail screen offers release only for some packages; this one shows the
        // button.
        View release = screen.findViewById(R.id.btn_fragment_concierge_package_release);
        assertEquals(View.VISIBLE, release.getVisibility());
        release.performClick();
        clickDialogButton(screen.getString(R.string.done).toUpperCase());
        // The detail screen closes, so the button leaves the hierarchy. The list row's detail text
        // then ends with the authorized wording.
        SignedIn.waitFor(() -> screen.findViewById(R.id.btn_fragment_concierge_package_release) == null
                && text(list.findViewHolderForAdapterPosition(1).itemView, R.id.lbl_list_item_concierge_package_detail).endsWith(screen.getString(R.string.concierge_package_authorized)));
    }

    @Test
    public void packagesReleaseOnlyForInboundPackagesNotPickedUp() {
        AppCompatActivity screen = (AppCompatActivity) openFromDrawer(R.string.acc_id_menu_concierge_packages);
        RecyclerView list = screen.findViewById(R.id.list_fragment_concierge_packages);
        SignedIn.waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The drop-off row opens a detail screen without the release button.
        list.findViewHolderForAdapterPosition(0).itemView.performClick(); // a drop-off
        SignedIn.idle();
        // GONE rather than absent: the button exists in the layout but is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_fragment_concierge_package_release).getVisibility());
        // Returns to the list so the next row can be clicked.
        screen.getSupportFragmentManager().popBackStackImmediate();

        list.findViewHolderForAdapterPosition(2).itemView.performClick(); // picked up last week
        SignedIn.idle();
        // This package's screen still has the button, and it is clicked.
        screen.findViewById(R.id.btn_fragment_concierge_package_release).performClick();
        // The server's refusal text is shown somewhere in the activity's window.
        SignedIn.waitFor(() -> findText(screen.getWindow().getDecorView(), "This package has already been picked up.") != null);
        // The stored package at index 1 of key 5001's list stays unauthorized.
        assertFalse(CommunityApi.of(api).store.getAsJsonObject("packages").getAsJsonArray("5001").get(1).getAsJsonObject().get("IsAuthorizedForPickup").getAsBoolean());
    }

    @Test
    public void inspectionIsSignedAndSubmitted() {
        // The inspection item is matched by the caption Inspection when its content description
        // does not match.
        AppCompatActivity screen = (AppCompatActivity) openFromDrawer(R.string.acc_id_menu_inspection_form, "Inspection");
        // The start button becomes visible once the form's info has loaded.
        SignedIn.waitFor(() -> screen.findViewById(R.id.btn_fragment_inspection_home_start).getVisibility() == View.VISIBLE);
        // The status line is the ready text formatted with the inspection type, move-in.
        assertEquals(screen.getString(R.string.inspection_ready, "move-in"), text(screen.getWindow().getDecorView(), R.id.lbl_fragment_inspection_home_status));
        screen.findViewById(R.id.btn_fragment_inspection_home_start).performClick();
        SignedIn.idle();
        screen.findViewById(R.id.btn_fragment_inspection_terms_sign).performClick();
        SignedIn.idle();
        ((EditText) screen.findViewById(R.id.txt_fragment_inspection_signature_name)).setText("Ana Lee");
        // Submitting with the typed name opens a dialog; clickDialogButton presses its uppercase
        // Done.
        screen.findViewById(R.id.btn_fragment_inspection_signature_submit).performClick();
        clickDialogButton(screen.getString(R.string.done).toUpperCase());
        // Done ends the inspection screen.
        assertTrue(screen.isFinishing());

        // The app's own web-service class is called with the home activity's session. It reports
        // what the server now holds for the form.
        InspectionInfoGetWs info = new InspectionInfoGetWs();
        try {
            info.getInspectionFormInfo(home.get());
        } catch (Exception e) {
            // A failing call becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
        assertTrue(info.hasSubmittedProperty());
    }

    @Test
    public void contactUsEmailsTheChosenContact() {
        HomeActivity activity = home.get();
        // The Contact Us tile appears on the home screen once its content loads.
        SignedIn.waitFor(() -> findText(activity.getWindow().getDecorView(), activity.getString(R.string.menu_contact_us)) != null);
        View tile = findText(activity.getWindow().getDecorView(), activity.getString(R.string.menu_contact_us));
        // The label is a TextView with no listener. Its ancestors are climbed to the first view
        // that handles clicks.
        while (!tile.hasOnClickListeners())
            tile = (View) tile.getParent();
        tile.performClick();
        SignedIn.idle();
        // The tile opens a dialog listing the office contacts.
        ListView contacts = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        contacts.performItemClick(contacts.getChildAt(1), 1, 1); // the community manager has no phone number
        // Choosing a contact with no phone starts the email screen straight away, and the test
        // opens it.
        Activity compose = start(shadowOf(activity).getNextStartedActivity());
        ((EditText) compose.findViewById(R.id.txt_fragment_contact_us_email_subject)).setText("Gym hours");
        ((EditText) compose.findViewById(R.id.txt_fragment_contact_us_email_message)).setText("Is the gym open on holidays?");
        // Sending finishes the compose screen.
        compose.findViewById(R.id.btn_fragment_contact_us_email_send).performClick();
        SignedIn.waitFor(compose::isFinishing);
        // The server's last message to the manager's address ends with the subject, a newline,
        // then the message body.
        assertTrue(api.lastMessageTo("manager@maplecourt.example").text.endsWith("Gym hours\nIs the gym open on holidays?"));
    }

    /** Waits for the dialog with that button, and clicks it. */
    private static void clickDialogButton(String text) {
        // The dialog must be showing and must contain a view with exactly this text, because the
        // progress dialog can be the latest dialog before the confirmation appears.
        SignedIn.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        // The view holding the text is the button itself, so it is clicked directly.
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
        SignedIn.idle();
    }

    /**
     * Depth-first search from root that returns the first TextView whose text equals the string.
     * contentEquals compares characters, so styled text matches plain text.
     */
    private static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        // Null when no view in the tree matches; callers use that to wait or to fail.
        return null;
    }

    /** The All, Week and Month pages of the events screen, once loaded. */
    private static List<RecyclerView> eventPages(Activity screen) {
        // The events screen's pager holds one RecyclerView per page.
        ViewPager pager = screen.findViewById(R.id.pager_fragment_events_content);
        // An offscreen limit of two keeps all three pages attached as the pager's children at
        // once.
        pager.setOffscreenPageLimit(2);
        List<RecyclerView> pages = new ArrayList<>();
        SignedIn.waitFor(() -> {
            // The list is rebuilt on each check, so children seen in an earlier, incomplete pass
            // are not counted twice.
            pages.clear();
            for (int i = 0; i < pager.getChildCount(); i++)
                pages.add((RecyclerView) pager.getChildAt(i));
            // Done once three pages exist and the first one has rows.
            return pages.size() == 3 && pages.get(0).getAdapter().getItemCount() > 0;
        });
        return pages;
    }

    /** The board tab's list: All or My posts. */
    private static RecyclerView boardList(AppCompatActivity board, boolean mine) {
        // Skips tab fragments whose views are not created yet. The argument_filter_by_resident
        // flag tells the My posts tab from the All tab.
        for (Fragment fragment : board.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PropertyBulletinBoardFragment && fragment.getView() != null
                    && fragment.requireArguments().getBoolean("argument_filter_by_resident") == mine)
                return fragment.getView().findViewById(R.id.container_fragment_bulletin_board_content);
        }
        // No attached tab with that filter fails the test.
        throw new AssertionError("no board tab");
    }

    private static String text(View row, int id) {
        // Text of a TextView found by id within a row or window.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The pop-up the home screen opens after sign-in. */
    private Activity popup() {
        HomeActivity activity = home.get();
        // A one-element array lets the lambda keep the intent it finds between checks.
        Intent[] found = new Intent[1];
        SignedIn.waitFor(() -> {
            Intent next;
            // Drains started intents until one names PropertyAnnouncementPopupFragment in its
            // start-with-fragment extra. Intents for other screens are consumed and dropped.
            while (found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (PropertyAnnouncementPopupFragment.class.getCanonicalName().equals(next.getStringExtra("bundle_key_start_with_fragment_name")))
                    found[0] = next;
            }
            return found[0] != null;
        });
        // The found intent is started as a tracked activity.
        return start(found[0]);
    }

    private static void next(Activity popup) {
        // The next arrow moves the pager one page. idle lets the page change and any finish take
        // effect.
        popup.findViewById(R.id.icon_fragment_property_announcement_popup_next).performClick();
        SignedIn.idle();
    }

    /** The pop-ups the server would still show Ana. */
    private List<Long> popUpIds() {
        // The pop-up flag makes the app's own request ask for pop-up announcements, using the home
        // activity's session.
        PropertyAnnouncementsGetWs ws = new PropertyAnnouncementsGetWs();
        ws.setIsForPopUps(true);
        try {
            ws.getPropertyAnnouncements(home.get(), false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        List<Long> ids = new ArrayList<>();
        // Ids are kept in the order the server returns them, which the assertions compare against.
        for (PropertyAnnouncement announcement : ws.getAnnouncements())
            ids.add(announcement.getAnnouncementId());
        return ids;
    }

    private Activity openFromDrawer(int contentDescription) {
        // With no caption, only the content description can match.
        return openFromDrawer(contentDescription, null);
    }

    /** Clicks the drawer item with that content description (or caption) and opens the screen it starts. */
    private Activity openFromDrawer(int contentDescription, String caption) {
        HomeActivity activity = home.get();
        // The wanted description is resolved from the string resource in the home activity.
        String wanted = activity.getString(contentDescription);
        // The drawer is the ExpandableListView found inside the navigation view.
        ExpandableListView drawer = find(activity.findViewById(R.id.cnv_activity_home_nav_view), ExpandableListView.class);
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            // Each group view is built through the adapter only to read its content description.
            CharSequence groupDescription = adapter.getGroupView(group, false, null, drawer).getContentDescription();
            // A group with no children is itself a link. It matches on its content description or,
            // when one is given, on the caption. A null caption never equals a description.
            if (adapter.getChildrenCount(group) == 0 && groupDescription != null && (wanted.equals(groupDescription.toString()) || groupDescription.toString().equals(caption))) {
                // Clicks by flat list position, with the group's id. The new View only stands in
                // as the clicked row.
                drawer.performItemClick(new View(activity), drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), adapter.getGroupId(group));
                // The click starts the screen's activity. Its intent is taken from the home
                // activity and started as a tracked activity.
                return start(shadowOf(activity).getNextStartedActivity());
            }
            // Groups with children are searched for a GridLink child with the wanted description.
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                CustomNavigationView.GridLink link = (CustomNavigationView.GridLink) adapter.getChild(group, child);
                if (wanted.equals(link.getContentDescription())) {
                    // The group is expanded so the child has a flat position to click.
                    drawer.expandGroup(group);
                    int position = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                    drawer.performItemClick(new View(activity), position, adapter.getChildId(group, child));
                    return start(shadowOf(activity).getNextStartedActivity());
                }
            }
        }
        // Fails when no group or child carries the description.
        throw new AssertionError("no drawer item " + wanted);
    }

    private Activity start(Intent intent) {
        // Hands the opened list to SignedIn.start, so close can close the activity this starts.
        return SignedIn.start(intent, opened);
    }

    /**
     * Depth-first search that returns the first view of the given type under root, root included,
     * or null if none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
