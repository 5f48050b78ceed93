/*
 * Robolectric tests that drive the home screen's drawer, its rate-us, feedback and review dialogs
 * and the web pages it opens, against a local HTTP server started for each test. Each test edits
 * the server's resident data, calls signIn to build HomeActivity and wait for the drawer, then
 * opens screens through open, which records their controllers so teardown can close them. The
 * hidden portal sign-in runs in a WebView held by the CafeSessionGrabber singleton.
 * finishPortalSignIn and playSignIn fetch its login page, read the username and token from the
 * script the app evaluates, post them, store the returned cookie in CookieManager and report each
 * page as finished. The singleton and CookieManager outlive a single test, so teardown resets
 * both.
 */
package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.controls.IconTileView;
import com.evremex.systems.rentcafe.resident.utils.CafeSessionGrabber;
import com.evremex.systems.rentcafe.resident.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.views.InformationActivity;
import com.evremex.systems.rentcafe.resident.views.ProfileSelectionActivity;
import com.evremex.systems.rentcafe.resident.views.WebViewFragment;
import com.evremex.systems.rentcafe.resident.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.HomeApi;
import standin.PortalPages;
import standin.ResidentApi;
import standin.StandInServer;

/**
 * The web pages opened from the home screen (portal pages with the hidden portal session, custom
 * pages, terms and privacy) and the rate-us, feedback and property-review dialogs, against the
 * stand-in server. Robolectric's WebView does not load pages: the test plays the browser, fetching
 * the stand-in's pages over HTTP and calling the page callbacks the way a loaded page would.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Credentials of the two resident accounts the server knows. signIn always uses ANA; BEN is
     * only used by the resident-picker test, whose home load asks for a profile choice.
     */
    private static final String ANA = "ana.lee@example.com";
    private static final String ANA_PASSWORD = "Sunrise#2024";
    private static final String BEN = "ben.ortiz@example.com";
    private static final String BEN_PASSWORD = "Harbor#77";

    /**
     * Created fresh before each test and closed after it.
     */
    private StandInServer server;
    /**
     * Gives the tests the server's resident records to edit before signIn, and the list of API
     * calls received, which the tests poll.
     */
    private ResidentApi api;
    /**
     * Set by signIn or by the picker test, and left null by neither path, so teardown checks it
     * before closing.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    /**
     * Every activity started through open, kept so teardown can close each one before the home
     * screen.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        api = ResidentApi.of(server);
    }

    @After
    public void stopServer() {
        // Opened screens are closed before the home controller they were started from.
        for (ActivityController<?> screen : screens)
            screen.close();
        if (controller != null)
            controller.close();
        // CafeSessionGrabber is reached through getInstance and keeps its status across tests. A
        // status left at SUCCESS or FAILURE would change whether the next test's pages wait for
        // the hidden sign-in or sign themselves in.
        CafeSessionGrabber.getInstance().setStatus(CafeSessionGrabber.CafeSessionStatus.NOT_STARTED);
        // The portal cookie stored by playSignIn would otherwise leave the next test already
        // holding a session.
        CookieManager.getInstance().removeAllCookies(null);
        server.close();
    }

    //region Jobs
    @Test
    public void portalPagesFromTheDrawerOpenInTheSignedInPortalSession() throws Exception {
        // The property is edited before signIn, because signIn waits for the menu set to be
        // fetched and the drawer to be built from it.
        anaProperty().addProperty("useDefaultMenuSet", true);
        signIn();
        finishPortalSignIn();
        assertTrue(CafeSessionGrabber.getInstance().isSessionSet());
        int opened = 0;
        // drawerIntents clicks every leaf item and keeps only the intents that start
        // WebViewFragment.
        for (Intent page : drawerIntents(WebViewFragment.class)) {
            WebView web = webView(open(page));
            String url = shadowOf(web).getLastLoadedUrl();
            // startsWith rather than equals, so that the fragment may add to the URL it was given.
            assertTrue(url, url.startsWith(page.getBundleExtra("bundle_key_start_fragment_with_args").getString("bundle_key_url")));
            // Fetched with the cookie CookieManager holds for that URL. The resident's name and
            // unit appear only when that cookie carries the portal session.
            assertTrue("the page opens signed in as Ana", get(url, CookieManager.getInstance().getCookie(url)).contains("Ana Lee, A-101"));
            opened++;
        }
        // The count is fixed by the default menu set enabled above.
        assertEquals("referrals, chat, renewal, insurance, documents, signing", 6, opened);
    }

    @Test
    public void customPageFromTheDrawerShowsThePropertysPage() {
        signIn();
        Intent page = drawerIntent("Pool Hours");
        Activity screen = open(page);
        // Custom pages are shown through loadData rather than loadUrl, so the check reads
        // getLastLoadData.
        WebView web = (WebView) find(screen.findViewById(android.R.id.content), WebView.class);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("The pool is open 8 am to 9 pm."));

        // An upload the user backs out of, in the picker or by refusing the camera, is answered empty.
        Uri[][] chosen = new Uri[1][];
        // The chooser first shows a dialog. Its positive button opens the file picker, which is
        // answered here with RESULT_CANCELED.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedIn.idle();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Uri[0], chosen[0]);
        chosen[0] = null;
        // With a camera feature reported, the dialog offers the camera as its neutral button,
        // which asks for the camera permission.
        shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        SignedIn.idle();
        ShadowActivity.PermissionsRequest camera = shadowOf(screen).getLastRequestedPermission();
        // Denying the permission must also answer the callback with an empty array, as the
        // cancelled picker did.
        screen.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new Uri[0], chosen[0]);

        // A link to another site that no app opens is dropped.
        shadowOf(screen.getApplication()).checkActivities(true);
        // True means the WebView does not try to load the link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "unknownscheme:page"));
    }

    @Test
    public void termsAndPrivacyShowTheProfilesTextElseTheBundledPages() {
        JsonObject profile = anaProfile();
        // Only the privacy text is set on the profile; the terms stay without one, so each branch
        // is exercised once.
        profile.addProperty("PrivacyPolicyNarrative", "<p>Maple Court privacy</p>");
        signIn();
        Intent terms = drawerIntent(home.getString(R.string.terms_and_conditions));
        assertEquals(InformationActivity.class.getName(), terms.getComponent().getClassName());
        Activity information = open(terms);
        information.findViewById(R.id.btn_fragment_information_menu_terms_of_service).performClick();
        SignedIn.idle();
        // Terms without profile text fall back to the bundled asset, loaded by URL.
        assertEquals("file:///android_asset/terms_of_service.html", shadowOf(webView(information)).getLastLoadedUrl());
        // Going back returns to the menu fragment, so the privacy button can be found again.
        information.onBackPressed();
        SignedIn.idle();
        information.findViewById(R.id.btn_fragment_information_menu_privacy_policy).performClick();
        SignedIn.idle();
        // Profile text is loaded as HTML data with a base URL rather than by URL.
        assertTrue(shadowOf(webView(information)).getLastLoadDataWithBaseURL().data.contains("Maple Court privacy"));
    }

    @Test
    public void rateUsAfterAPaymentSendsFeedbackOnNo() {
        signIn();
        // A successful payment result is what makes the home screen show the rate-us dialog.
        payAndReturn();
        AlertDialog rateUs = latestDialog();
        assertEquals(home.getString(R.string.feedback_no), rateUs.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        rateUs.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SignedIn.idle();
        // Answering no opens a feedback dialog with a single text field.
        android.app.AlertDialog feedback = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(feedback.getWindow().getDecorView(), EditText.class)).setText("Please add dark mode.");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PortalPages portal = PortalPages.of(server);
        // The feedback is posted off the main thread, so the test polls until the server has
        // recorded it.
        SignedIn.waitFor(() -> !portal.feedback.isEmpty());
        assertEquals("Please add dark mode.", portal.feedback.get(0).get("Message").getAsString());
        assertEquals("5001-101", portal.feedback.get(0).get("PmUserExResXRefId").getAsString());
    }

    @Test
    public void feedbackTheServerRefusesIsNotThanked() {
        signIn();
        payAndReturn();
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SignedIn.idle();
        android.app.AlertDialog feedback = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // With an empty message the app shows the prompt toast instead of any thanks, and the
        // server records nothing.
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // nothing typed
        SignedIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please enter your feedback.", ShadowToast.getTextOfLatestToast());
        assertTrue(PortalPages.of(server).feedback.isEmpty());
    }

    @Test
    public void rateUsYesOpensTheReviewOrTheStorePage() {
        signIn();
        payAndReturn();
        // Yes opens a second dialog; its positive button starts the view intent.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedIn.idle();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The intent is started asynchronously, so the test peeks until it appears.
        SignedIn.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page URL ends with the app's own package id.
        assertTrue(store.getDataString().endsWith("details?id=" + home.getPackageName()));
    }

    @Test
    public void propertyReviewFromTheDrawerIsSaved() {
        anaProperty().addProperty("useDefaultMenuSet", true);
        // Both the menu set and this profile flag are set so that the drawer offers the property
        // review.
        anaProfile().addProperty("ShowPropertyReview", true);
        signIn();
        clickDrawer(home.getString(R.string.menu_property_review));
        AlertDialog categories = latestDialog();
        // clickStar finds the star by content description, which names both the rating and the
        // category.
        clickStar(categories, 4, "Staff");
        clickStar(categories, 2, "Amenities");
        categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedIn.idle();
        AlertDialog form = latestDialog();
        // The fields come back in layout order: index 0 is the title, 1 the name and 3 the text,
        // while index 2 is left untouched.
        List<EditText> fields = findAll(form.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("Great place");
        fields.get(1).setText("Ana");
        fields.get(3).setText("Quiet and friendly.");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PortalPages portal = PortalPages.of(server);
        SignedIn.waitFor(() -> !portal.reviews.isEmpty());
        JsonObject review = portal.reviews.get(0);
        assertEquals("Great place", review.get("Title").getAsString());
        assertEquals(ANA, review.get("Email").getAsString());
        assertEquals(4, review.getAsJsonObject("Ratings").get("Staff").getAsInt());
        assertEquals(2, review.getAsJsonObject("Ratings").get("Amenities").getAsInt());
        // Categories without a tapped star are left out of the ratings, not sent as zero.
        assertFalse(review.getAsJsonObject("Ratings").has("Maintenance"));
    }

    @Test
    public void theTermsLinkInThePaymentsConfirmTextOpensTheTerms() {
        signIn();
        // Walks the payment flow: current balance, the first payment account, then continue to
        // step three, whose confirm text holds the terms link.
        home.findViewById(R.id.btn_fragment_home_payment).performClick();
        Activity pay = open(shadowOf(home).getNextStartedActivity());
        SignedIn.waitFor(() -> pay.findViewById(R.id.rbv_CurrentBalance) != null);
        pay.findViewById(R.id.rbv_CurrentBalance).performClick();
        pay.findViewById(R.id.btn_fragment_payment_make_one_time_select_payment_account).performClick();
        // The account grid fills asynchronously; the wait lasts until it holds more than one tile.
        SignedIn.waitFor(() -> findAll(pay.findViewById(R.id.grid_fragment_payment_accounts), IconTileView.class).size() > 1);
        findAll(pay.findViewById(R.id.grid_fragment_payment_accounts), IconTileView.class).get(0).performClick();
        SignedIn.idle();
        pay.findViewById(R.id.btn_fragment_payment_accounts_continue).performClick();
        SignedIn.waitFor(() -> pay.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_terms) != null);
        TextView terms = pay.findViewById(R.id.lbl_fragment_payment_make_one_time_step_three_terms);
        // Three characters past the start of the link text lands inside the link rather than on
        // its edge. For example, if the text starts at offset 40, the tap is at offset 43.
        int offset = terms.getText().toString().indexOf(home.getString(R.string.terms_and_conditions)) + 3;
        Layout layout = terms.getLayout();
        int line = layout.getLineForOffset(offset);
        // x is the character's horizontal position plus the left padding, and y is the middle of
        // its line plus the top padding. A down event followed by an up event at that point makes
        // the link's click fire.
        float x = layout.getPrimaryHorizontal(offset) + terms.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + terms.getTotalPaddingTop();
        terms.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        terms.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Intent started = shadowOf(pay).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void giveFeedbackInTheDrawerAsksForARatingEvenAfterOne() {
        signIn();
        // The has-rated preference is set to true, so the drawer item is tested for a user who has
        // already rated.
        home.getSharedPreferences(home.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(home.getString(R.string.pref_key_has_rated), true).commit();
        clickDrawer("Give Feedback");
        assertTrue(rateUsShown());
    }
    //endregion

    //region Rules
    @Test
    public void aLinkOnTheResidentServersDomainOpensInTheAppAnyOtherLeavesIt() {
        signIn();
        Activity screen = open(drawerIntent("Pool Hours"));
        TextView text = new TextView(screen);
        text.setLayoutParams(new ViewGroup.LayoutParams(1080, 400));
        // One link points to the resident server's own base URL and one to another site.
        text.setText(android.text.Html.fromHtml("<a href=\"" + server.baseUrl() + "/portal/wips\">own</a> <a href=\"https://example.org/\">other</a>"));
        // The app's own movement method decides where each link goes, not the platform default.
        text.setMovementMethod(com.evremex.systems.rentcafe.resident.utils.LinkMovementMethodExtension.getInstance());
        // Measuring and laying out the view gives it a Layout; without it tap would have no text
        // positions to read.
        text.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        text.layout(0, 0, 1080, 400);
        // Offset 1 falls inside "own".
        tap(text, 1);
        SignedIn.idle();
        // A link on the server's domain replaces the blank activity's content with a
        // WebViewFragment instead of leaving the app.
        Object shown = ((BlankActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
        assertTrue(shown instanceof WebViewFragment);
        // The other link leaves the app through a view intent carrying its URL.
        tap(text, text.getText().toString().indexOf("other") + 1);
        assertEquals("https://example.org/", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    private static void tap(TextView text, int offset) {
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aPageOpenedBeforeThePortalSessionWaitsForIt() throws Exception {
        anaProperty().addProperty("useDefaultMenuSet", true);
        signIn();
        Intent renewal = drawerIntent(home.getString(R.string.menu_lease_renewal));
        WebView web = webView(open(renewal));
        // The renewal page is opened before finishPortalSignIn, while the hidden sign-in is still
        // pending.
        assertNull("nothing loads while the hidden sign-in runs", shadowOf(web).getLastLoadedUrl());
        finishPortalSignIn();
        // Finishing the hidden sign-in is what releases the waiting page, so the test polls until
        // it has loaded a URL.
        SignedIn.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(get(url, CookieManager.getInstance().getCookie(url)).contains("<h1>leaserenewal</h1>"));
    }

    @Test
    public void thePageSignsInItselfWhenTheSessionIsNotSet() throws Exception {
        anaProperty().addProperty("useDefaultMenuSet", true);
        signIn();
        // FAILURE means the hidden sign-in will not set the session, so the page has to fall back
        // to signing itself in.
        CafeSessionGrabber.getInstance().setStatus(CafeSessionGrabber.CafeSessionStatus.FAILURE);
        WebView web = webView(open(drawerIntent(home.getString(R.string.menu_lease_renewal))));
        // Nine seconds of main-looper time plus a real pause for background threads stays short of
        // the page's 10-second wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        sleep(300);
        SignedIn.idle();
        assertNull("waits up to 10 s for the hidden sign-in", shadowOf(web).getLastLoadedUrl());
        // Two more seconds carries the looper past the 10-second mark, after which the page loads
        // on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SignedIn.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The portal sends the page without a session to its sign-in page; the page scripts it.
        String page = shadowOf(web).getLastLoadedUrl();
        // The sign-in page sits beside the requested page. For example, host/portal/x.aspx gives
        // host/portal/userlogin.aspx.
        String login = page.substring(0, page.lastIndexOf('/') + 1) + "userlogin.aspx";
        playSignIn(web, login);
        assertTrue(CafeSessionGrabber.getInstance().isSessionSet());
        // After the scripted sign-in, the page loads the URL it first asked for again.
        assertEquals("back to the page asked for", page, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theHiddenSignInPicksTheSelectedResidentOnThePortal() throws Exception {
        // BEN's home load starts ProfileSelectionActivity for a result, because the account has
        // more than one profile.
        controller = Robolectric.buildActivity(HomeActivity.class, SignedIn.homeIntent(server, BEN, BEN_PASSWORD)).setup();
        home = controller.get();
        Intent selection = shadowOf(home).getNextStartedActivityForResult().intent;
        try (ActivityController<ProfileSelectionActivity> screen = Robolectric.buildActivity(ProfileSelectionActivity.class, selection).setup()) {
            ListView list = (ListView) find(screen.get().findViewById(android.R.id.content), ListView.class);
            // Clicks the second row, and the picker's result intent is handed back to home as the
            // selection.
            list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            shadowOf(home).receiveResult(selection, Activity.RESULT_OK, shadowOf(screen.get()).getResultIntent());
        }
        finishPortalSignIn();
        assertTrue(CafeSessionGrabber.getInstance().isSessionSet());
        String portalHome = server.baseUrl() + PortalPages.PATH + "home.aspx";
        // The portal cookie must name the picked resident, which playSignIn's resident-picker
        // branch selects by index.
        assertTrue(get(portalHome, CookieManager.getInstance().getCookie(portalHome)).contains("Ben Ortiz, 302"));
    }

    @Test
    public void aClosingUrlEndsThePage() {
        signIn();
        Intent intent = new Intent(home, BlankActivity.class);
        Bundle args = new Bundle();
        args.putString(WebViewFragment.BUNDLE_KEY_URL, anaProfile().get("LeaseRenewalUrl").getAsString());
        // The closing marker is matched against the URLs of pages that finish loading.
        args.putString(WebViewFragment.BUNDLE_KEY_URL_CLOSING, "renewalcomplete.aspx");
        args.putString(WebViewFragment.BUNDLE_KEY_WEB_VIEW_TYPE, "General");
        intent.putExtra("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
        intent.putExtra("bundle_key_start_fragment_with_args", args);
        // SUCCESS lets the fragment load at once instead of waiting for the hidden sign-in.
        CafeSessionGrabber.getInstance().setStatus(CafeSessionGrabber.CafeSessionStatus.SUCCESS);
        Activity screen = open(intent);
        WebView web = webView(screen);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Finishing the first page, whose URL lacks the marker, leaves the screen open.
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertFalse(screen.isFinishing());
        // A finished URL with the closing marker finishes the activity.
        client.onPageFinished(web, server.baseUrl() + "/portal/renewalcomplete.aspx");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aDocumentPageDownloadsWithTheSessionAndUploadsChosenFiles() throws Exception {
        anaProperty().addProperty("useDefaultMenuSet", true);
        signIn();
        finishPortalSignIn();
        BlankActivity screen = open(drawerIntent(home.getString(R.string.menu_my_documents)));
        WebView web = webView(screen);
        // A download URL for one document, built on the page the fragment loaded.
        String document = shadowOf(web).getLastLoadedUrl() + "?requesttype=downloaddocument&id=1";
        // The app downloads the file with the session and starts a chooser whose inner intent
        // views the cached copy with the given MIME type.
        shadowOf(web).getDownloadListener().onDownloadStart(document, "", "attachment", "application/pdf", 0);
        SignedIn.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", viewer.getType());
        // The copy sits in the cache directory under the last path segment of the viewer's URI.
        File kept = new File(screen.getCacheDir(), viewer.getData().getLastPathSegment());
        assertEquals("Lease of Ana Lee, unit A-101", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));

        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedIn.idle();
        // The upload is started as a chooser wrapping a GET_CONTENT intent.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri file = Uri.parse("content://media/external/file/7");
        // A result with a single data URI reaches the page callback as a one-element array.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0][0]);

        // Pausing, stopping and resuming the last screen must keep the same WebView alive rather
        // than destroy it.
        screens.get(screens.size() - 1).pause().stop().start().resume(); // the app goes to the background and back
        SignedIn.idle();
        assertFalse(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void theReviewFormKeepsItsDialogWhileTheTitleIsEmpty() {
        anaProperty().addProperty("useDefaultMenuSet", true);
        anaProfile().addProperty("ShowPropertyReview", true);
        signIn();
        clickDrawer(home.getString(R.string.menu_property_review));
        AlertDialog categories = latestDialog();
        // With no star tapped, the positive button leaves the categories dialog open.
        categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("no star tapped: still asks for one", categories.isShowing());
        clickStar(categories, 5, "Maintenance");
        categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedIn.idle();
        AlertDialog form = latestDialog();
        List<EditText> fields = findAll(form.getWindow().getDecorView(), EditText.class);
        // Only the text field is filled, leaving the title empty.
        fields.get(3).setText("No title given.");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedIn.idle();
        assertTrue(form.isShowing());
        // No save request reaches the server while the form stays open.
        assertFalse(api.received.contains("SavePropertyReview"));
    }

    @Test
    public void rateUsWaitsSixtyDaysAfterItWasShown() {
        signIn();
        payAndReturn();
        AlertDialog first = latestDialog();
        // Cancelling the dialog still counts as showing it, and the next time is stored then.
        first.cancel();
        // Cleared so that rateUsShown only sees dialogs shown after this point.
        ShadowDialog.reset();
        payAndReturn();
        assertFalse("not again within 60 days", rateUsShown());
        android.content.SharedPreferences prefs = home.getSharedPreferences(home.getPackageName(), Context.MODE_PRIVATE);
        long next = prefs.getLong(home.getString(R.string.pref_key_show_next), 0);
        // Integer division rounds down. A stored time 60 days ahead, read a few milliseconds
        // later, gives 59, so both 59 and 60 are accepted.
        long days = (next - System.currentTimeMillis()) / (24 * 3600 * 1000L);
        assertTrue(String.valueOf(days), days >= 59 && days <= 60);
        // Moving the stored time one second into the past ends the wait.
        prefs.edit().putLong(home.getString(R.string.pref_key_show_next), System.currentTimeMillis() - 1000).commit();
        payAndReturn();
        assertTrue("shown again once the wait is over", rateUsShown());
    }
    //endregion

    //region Helpers
    private JsonObject anaProfile() {
        // The first profile of the ANA resident record. Tests change it in place before signIn.
        return api.resident(ANA).getAsJsonArray("profiles").get(0).getAsJsonObject();
    }

    private JsonObject anaProperty() {
        // The property record behind that profile, used to switch on the default menu set.
        return HomeApi.of(api).property(anaProfile());
    }

    private void signIn() {
        controller = Robolectric.buildActivity(HomeActivity.class, SignedIn.homeIntent(server, ANA, ANA_PASSWORD)).setup();
        home = controller.get();
        // The drawer is ready once the menu set and custom pages have been requested and its
        // adapter has at least one group.
        SignedIn.waitFor(() -> api.received.contains("GetMenuSet") && api.received.contains("GetCustomPages") && drawerList() != null
                && drawerList().getExpandableListAdapter() != null && drawerList().getExpandableListAdapter().getGroupCount() > 0);
        // The pause lets background callbacks still in flight post to the main looper, and idle
        // then runs them.
        sleep(300);
        SignedIn.idle();
        // Drains every intent the home load started, so later getNextStartedActivity calls see
        // only what a test triggers.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the pop-ups the home load opened
        }
        // Forgets the dialogs the home load showed, for the same reason.
        ShadowDialog.reset();
    }

    /** The portal's part of the hidden sign-in HomeActivity started: the login, then home.aspx. */
    private void finishPortalSignIn() throws Exception {
        // The hidden WebView's last loaded URL is the portal login page.
        WebView hidden = hiddenWebView();
        playSignIn(hidden, shadowOf(hidden).getLastLoadedUrl());
    }

    /**
     * Plays the portal sign-in page in that WebView: the page finishes loading, the app's script
     * fills and submits the form, and the portal's answer (its cookie and redirect) is loaded.
     */
    private void playSignIn(WebView web, String login) throws Exception {
        // The login page has to serve the form with an AccessToken field before the app's script
        // can fill it.
        assertTrue(get(login, null).contains("name=\"AccessToken\""));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Reporting the page as finished makes the app evaluate its fill-and-submit script, which
        // the test then reads.
        client.onPageFinished(web, login);
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // Each pattern captures the quoted string literal the script assigns, still with its
        // quotes, which unquote strips.
        Matcher user = Pattern.compile("u\\.value=(\"[^\"]*\")").matcher(script);
        Matcher token = Pattern.compile("t\\.value=(\"[^\"]*\")").matcher(script);
        assertTrue(script, user.find() && token.find());
        HttpURLConnection post = post(login, "Username=" + URLEncoder.encode(unquote(user.group(1)), StandardCharsets.UTF_8)
                + "&AccessToken=" + URLEncoder.encode(unquote(token.group(1)), StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        // The cookie is stored under the base URL, so CookieManager returns it for every portal
        // page on that host.
        CookieManager.getInstance().setCookie(server.baseUrl(), post.getHeaderField("Set-Cookie"));
        // Location is a path and is joined to the base URL.
        String next = server.baseUrl() + post.getHeaderField("Location");
        if (next.contains("multiloginwrapper")) {
            // The resident picker: the app's script clicks the resident it signed in as.
            client.onPageFinished(web, next);
            // The script clicks a resident by index; the test reads that index and requests the
            // matching selection itself.
            Matcher index = Pattern.compile("data-resident-index=\"(\\d+)").matcher(shadowOf(web).getLastEvaluatedJavascript());
            assertTrue(shadowOf(web).getLastEvaluatedJavascript(), index.find());
            HttpURLConnection pick = (HttpURLConnection) new URL(next + "?select=" + index.group(1)).openConnection();
            pick.setInstanceFollowRedirects(false);
            // The selection needs the session cookie stored just before.
            pick.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(next));
            assertEquals(302, pick.getResponseCode());
            next = server.baseUrl() + pick.getHeaderField("Location");
        }
        // The last page finishing is what lets the app mark the session as set.
        client.onPageFinished(web, next);
    }

    private static WebView hiddenWebView() throws Exception {
        // The hidden WebView is only reachable through this private field, read by reflection.
        Field field = CafeSessionGrabber.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        // Polled because the singleton creates the WebView some time after the home screen starts.
        SignedIn.waitFor(() -> {
            try {
                return field.get(CafeSessionGrabber.getInstance()) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return (WebView) field.get(CafeSessionGrabber.getInstance());
    }

    /** Returns from the payment screen with a successful payment. */
    private void payAndReturn() {
        home.findViewById(R.id.btn_fragment_home_payment).performClick();
        // The payment screen is started for a result, and success is reported through the
        // successful-payment extra.
        Intent payment = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(payment, Activity.RESULT_OK, new Intent().putExtra(HomeActivity.BUNDLE_KEY_SUCCESSFUL_PAYMENT, true));
        SignedIn.idle();
    }

    private ExpandableListView drawerList() {
        // The expandable list is found inside the drawer header container.
        return (ExpandableListView) find(home.findViewById(R.id.container_drawer_nav_header_list), ExpandableListView.class);
    }

    /** The drawer's leaf items, clicked one by one; the intents of those that open that fragment. */
    private List<Intent> drawerIntents(Class<?> fragment) {
        List<Intent> intents = new ArrayList<>();
        ExpandableListView list = drawerList();
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++)
            list.expandGroup(group);
        // Positions index the flattened list, which only includes children once every group has
        // been expanded.
        for (int position = 0; position < list.getCount(); position++) {
            long packed = list.getExpandableListPosition(position);
            boolean child = ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD;
            // A group row that has children would only toggle when clicked, so only childless
            // groups and child rows are clicked.
            if (!child && list.getExpandableListAdapter().getChildrenCount(ExpandableListView.getPackedPositionGroup(packed)) > 0)
                continue;
            list.performItemClick(null, position, 0);
            SignedIn.idle();
            Intent started = shadowOf(home).getNextStartedActivity();
            // Dialogs an item opens are dropped, so each click is judged only by the intent it
            // started.
            ShadowDialog.reset();
            // Only intents whose fragment name matches the requested fragment class are kept.
            if (started != null && fragment.getCanonicalName().equals(started.getStringExtra("bundle_key_start_with_fragment_name")))
                intents.add(started);
        }
        return intents;
    }

    /** Clicks the drawer item of that title and hands back what it started. */
    private Intent drawerIntent(String title) {
        clickDrawer(title);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull(title, started);
        return started;
    }

    private void clickDrawer(String title) {
        ExpandableListView list = drawerList();
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++)
            list.expandGroup(group);
        for (int position = 0; position < list.getCount(); position++) {
            long packed = list.getExpandableListPosition(position);
            int group = ExpandableListView.getPackedPositionGroup(packed);
            boolean child = ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD;
            // Child titles come from the adapter's GridLink; group titles come from the first
            // TextView in the group's view.
            String itemTitle = child ? ((CustomNavigationView.GridLink) list.getExpandableListAdapter().getChild(group, ExpandableListView.getPackedPositionChild(packed))).getTitle()
                    : ((android.widget.TextView) find(list.getExpandableListAdapter().getGroupView(group, true, null, list), android.widget.TextView.class)).getText().toString();
            if (itemTitle.equals(title)) {
                list.performItemClick(null, position, 0);
                SignedIn.idle();
                return;
            }
        }
        // Fails the test when no row carries that title, instead of returning quietly.
        throw new AssertionError("no drawer item " + title);
    }

    @SuppressWarnings("unchecked")
    private <A extends Activity> A open(Intent intent) {
        try {
            Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
            ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
            screens.add(screen);
            SignedIn.idle();
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static WebView webView(Activity activity) {
        // Idling first lets the fragment attach its views. The first WebView found in the content
        // tree is returned.
        SignedIn.idle();
        return (WebView) find(activity.findViewById(android.R.id.content), WebView.class);
    }

    /** Taps the star of that count (1 to 5) in the row of that category. */
    private static void clickStar(Dialog dialog, int stars, String category) {
        // The index is the star count minus one, so 4 stars picks four_star, whose string followed
        // by " for Staff" must equal the content description.
        String[] names = {"property_review_one_star", "property_review_two_star", "property_review_three_star", "property_review_four_star", "property_review_five_star"};
        Context context = dialog.getContext();
        String description = context.getString(context.getResources().getIdentifier(names[stars - 1], "string", context.getPackageName())) + " for " + category;
        for (ImageView star : findAll(dialog.getWindow().getDecorView(), ImageView.class)) {
            // Images without a content description compare as empty and never match.
            if (description.contentEquals(star.getContentDescription() == null ? "" : star.getContentDescription())) {
                star.performClick();
                return;
            }
        }
        throw new AssertionError("no star " + description);
    }

    private boolean rateUsShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rate-us dialog is recognised by a showing AlertDialog whose negative button reads
        // feedback_no.
        return dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE) != null
                && home.getString(R.string.feedback_no).contentEquals(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    private static AlertDialog latestDialog() {
        // Idling first lets a dialog that has been posted but not yet shown become the latest one.
        SignedIn.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the first match in pre-order, or null when nothing matches.
     */
    private static View find(View view, Class<? extends View> type) {
        List<? extends View> all = findAll(view, type);
        return all.isEmpty() ? null : all.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view))
            found.add((T) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private static String get(String url, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a page that sends the request elsewhere fails the 200
        // check instead of being read.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null)
            connection.setRequestProperty("Cookie", cookie);
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns without reading the response, leaving the caller to read the status code and
     * headers.
     */
    private static HttpURLConnection post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String unquote(String quoted) {
        // Drops the surrounding quotes and undoes escaped slashes. For example, "a\/b" with its
        // quotes becomes a/b.
        return quoted.substring(1, quoted.length() - 1).replace("\\/", "/");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
    //endregion
}
