package com.evremex.systems.rentcafe.resident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.views.redesign.CustomNavigationView;
import com.evremex.systems.rentcafe.resident.views.redesign.HomeActivity;

import android.widget.CheckBox;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.evremex.systems.rentcafe.resident.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.views.PropertyAnnouncementPopupFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyRSVPsFragment;
import com.evremex.systems.rentcafe.resident.webservices.PropertyAnnouncementsGetWs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.ResidentApi;
import standin.StandInServer;

/** Community jobs from the home screen: announcements, bulletin board, events, RSVPs, packages. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    private StandInServer server;
    private ResidentApi api;
    private ActivityController<HomeActivity> home;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = StandInServer.start();
        api = ResidentApi.of(server);
        home = SignedIn.home(server, "ana.lee@example.com", "Sunrise#2024");
    }

    @After
    public void close() {
        for (ActivityController<?> controller : opened)
            controller.close();
        home.close();
        server.close();
    }

    @Test
    public void announcementsListShowsThePropertysAnnouncements() {
        Activity screen = openFromDrawer(R.string.acc_id_menu_community_announcements);
        RecyclerView list = screen.findViewById(R.id.container_fragment_bulletin_board_content);
        SignedIn.waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Pool opens Saturday", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lbl_view_announcement_title)).getText().toString());
    }

    @Test
    public void announcementPopupHidesWhatWasReadAndNotKept() {
        Activity popup = popup();
        ViewPager pager = popup.findViewById(R.id.viewpager_fragment_property_announcement_popup_pager);
        assertEquals(3, pager.getAdapter().getCount());
        next(popup);
        pager.setCurrentItem(0); // swiping back reads the first page; "don't show again" is checked
        SignedIn.idle();
        next(popup);
        next(popup);
        next(popup); // the last page closes the pop-up and hides 701 and 704; 702 cannot be opted out of
        assertTrue(popup.isFinishing());
        SignedIn.waitFor(() -> popUpIds().size() == 1);
        assertEquals(List.of(702L), popUpIds());
    }

    @Test
    public void announcementPopupKeepsUncheckedAndUnreadOnes() {
        Activity popup = popup();
        next(popup); // the first page is left unread
        next(popup);
        ((CheckBox) popup.findViewById(R.id.chk_fragment_property_announcement_popup_dashboard_show)).setChecked(false);
        next(popup);
        assertTrue(popup.isFinishing());
        SignedIn.waitFor(() -> api.received.contains("HidePropertyAnnouncement"));
        assertEquals(List.of(701L, 702L, 704L), popUpIds());
    }

    @Test
    public void announcementPopupLearnMoreOpensTheRsvps() {
        Activity popup = popup();
        ViewPager pager = popup.findViewById(R.id.viewpager_fragment_property_announcement_popup_pager);
        pager.setCurrentItem(2);
        SignedIn.idle();
        popup.findViewById(R.id.btn_fragment_property_announcement_popup_learn_more).performClick();
        SignedIn.idle();
        Fragment shown = ((AppCompatActivity) popup).getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
        assertTrue(shown instanceof PropertyRSVPsFragment);
        RecyclerView list = popup.findViewById(R.id.list_fragment_rsvps);
        SignedIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    }

    /** The pop-up the home screen opens after sign-in. */
    private Activity popup() {
        HomeActivity activity = home.get();
        Intent[] found = new Intent[1];
        SignedIn.waitFor(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (PropertyAnnouncementPopupFragment.class.getCanonicalName().equals(next.getStringExtra("bundle_key_start_with_fragment_name")))
                    found[0] = next;
            }
            return found[0] != null;
        });
        return start(found[0]);
    }

    private static void next(Activity popup) {
        popup.findViewById(R.id.icon_fragment_property_announcement_popup_next).performClick();
        SignedIn.idle();
    }

    /** The pop-ups the server would still show Ana. */
    private List<Long> popUpIds() {
        PropertyAnnouncementsGetWs ws = new PropertyAnnouncementsGetWs();
        ws.setIsForPopUps(true);
        try {
            ws.getPropertyAnnouncements(home.get(), false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        List<Long> ids = new ArrayList<>();
        for (PropertyAnnouncement announcement : ws.getAnnouncements())
            ids.add(announcement.getAnnouncementId());
        return ids;
    }

    private Activity openFromDrawer(int contentDescription) {
        return openFromDrawer(contentDescription, null);
    }

    /** Clicks the drawer item with that content description (or caption) and opens the screen it starts. */
    private Activity openFromDrawer(int contentDescription, String caption) {
        HomeActivity activity = home.get();
        String wanted = activity.getString(contentDescription);
        ExpandableListView drawer = find(activity.findViewById(R.id.cnv_activity_home_nav_view), ExpandableListView.class);
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            CharSequence groupDescription = adapter.getGroupView(group, false, null, drawer).getContentDescription();
            if (adapter.getChildrenCount(group) == 0 && groupDescription != null && (wanted.equals(groupDescription.toString()) || groupDescription.toString().equals(caption))) {
                drawer.performItemClick(new View(activity), drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), adapter.getGroupId(group));
                return start(shadowOf(activity).getNextStartedActivity());
            }
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                CustomNavigationView.GridLink link = (CustomNavigationView.GridLink) adapter.getChild(group, child);
                if (wanted.equals(link.getContentDescription())) {
                    drawer.expandGroup(group);
                    int position = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
                    drawer.performItemClick(new View(activity), position, adapter.getChildId(group, child));
                    return start(shadowOf(activity).getNextStartedActivity());
                }
            }
        }
        throw new AssertionError("no drawer item " + wanted);
    }

    private Activity start(Intent intent) {
        assertNotNull(intent);
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            opened.add(controller);
            SignedIn.idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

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
