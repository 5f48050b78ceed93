/*
 * Builds the home screen's tile grid from the stored resident profile, with two optional banners
 * above it, and sends each tap to a screen, a web page, a phone call or a contact drop-down.
 * onCreateView shows or hides the power banner and the rebook section, then fills a two-column
 * RecyclerView with GridLink objects produced by getGridLinks. The host activity pushes tile items
 * and custom pages through OnEvent, which replaces the shared mTileData or mCustomPages list and
 * installs a new TileGridAdapter. navToLink handles every tap. When a call needs permission, the
 * number waits in mPhoneNumberToCall until onRequestPermissionsResult continues the call.
 */
package com.evremex.systems.rentcafe.resident.views.redesign;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.classes.MenuItemData;
import com.evremex.systems.rentcafe.resident.classes.ResidentContact;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.classes.ResidentService;
import com.evremex.systems.rentcafe.resident.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.PropertyRatingReview;
import com.evremex.systems.rentcafe.resident.utils.Translator;
import com.evremex.systems.rentcafe.resident.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.views.ConciergeReservationsFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyAnnouncementFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyContactUsEmailComposeFragment;
import com.evremex.systems.rentcafe.resident.views.PropertyEventsFragment;
import com.evremex.systems.rentcafe.resident.views.WebViewFragment;

import java.util.ArrayList;

/**
 * Implements the host's listener interface so that HomeActivity can push tile data, custom pages
 * and refresh requests through OnEvent.
 */
public class HomeTileButtonFragment extends Fragment implements HomeActivity.HomeActivityListener {

    /**
     * Request code passed to requestPermissions for CALL_PHONE; onRequestPermissionsResult matches
     * on it to resume the pending call.
     */
    private static final int PERMISSION_REQUEST_CODE_CALL_PHONE = 0;
    /**
     * Grid created in onCreateView; while it is null, OnEvent ignores every message, so no adapter
     * is built before the view exists.
     */
    private RecyclerView mRecycler;
    public static final String FRAGMENT_NAME = "fragment_home_tile_button";

    /**
     * Pages used to resolve CustomPage and ItemOfInterest tiles by object pointer. The list starts
     * empty, so those tiles resolve to nothing until OnEvent id 7 supplies pages.
     */
    private ArrayList<CustomPage> mCustomPages = new ArrayList<>();
    /**
     * Stores the given list itself, not a copy; a null from the event bundle is stored as null.
     */
    private void setCustomPages(ArrayList<CustomPage> customPages) {
        mCustomPages = customPages;
    }

    /**
     * Tile items pushed by the host through OnEvent id 6. The empty default makes
     * getGridLinks(tileData) fall back to the default link set.
     */
    private ArrayList<MenuItemData> mTileData = new ArrayList<>();
    private void setTileData(ArrayList<MenuItemData> items) {
        mTileData = items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the layout's root element to be a LinearLayout; any other root type
        // throws a ClassCastException here.
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_home_tile_button, container, false);

        // Read once per view creation and captured by the click lambdas below, so banner and
        // rebook taps use the profile as it was when the view was built.
        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        ImageView imgRsPower = rootView.findViewById(R.id.img_fragment_home_tile_rs_power_banner);
        // The banner appears only when a profile exists, its flag is on, and the URL is non-null
        // and non-empty; otherwise it is removed from layout with GONE.
        if (residentProfile != null && residentProfile.showRsPowerBanner() && residentProfile.getRsPowerUrl() != null && !residentProfile.getRsPowerUrl().isEmpty()) {
            imgRsPower.setVisibility(View.VISIBLE);
            imgRsPower.setOnClickListener((v) -> {
                String rsPowerTitle = getString(R.string.menu_rs_power);
                // Two bundles are nested: this inner one holds the WebViewFragment arguments, and
                // the outer one tells BlankActivity which fragment to start and carries the inner
                // bundle under bundle_key_start_fragment_with_args.
                Bundle bRsPowerExtras = new Bundle();
                bRsPowerExtras.putString("bundle_key_url", residentProfile.getRsPowerUrl());
                bRsPowerExtras.putString("bundle_key_title", getString(R.string.menu_rs_power));
                bRsPowerExtras.putBoolean("bundle_key_can_go_back", true);
                bRsPowerExtras.putBoolean("bundle_key_show_cancel", false);
                Bundle bRewardsExtras = new Bundle();
                bRewardsExtras.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                bRewardsExtras.putParcelable("bundle_key_start_fragment_with_args", bRsPowerExtras);
                bRewardsExtras.putString("bundle_key_fragment_title", getString(R.string.menu_rs_power));
                // The null icon is acceptable because this link is never bound into the grid. With
                // an activity class and no result-code key, navToLink starts BlankActivity for
                // result with request code 0.
                GridLink rsPowerLink = new GridLink(
                        Translator.translateContent(getActivity(), rsPowerTitle),
                        null,
                        BlankActivity.class,
                        bRewardsExtras,
                        getString(R.string.acc_id_menu_rs_power)
                );
                // The profile is attached inside navToLink at tap time, so it is not added to
                // these extras here.
                navToLink(rsPowerLink);
            });
        } else {
            imgRsPower.setVisibility(View.GONE);
        }

        RelativeLayout rebookSection = (RelativeLayout) rootView.findViewById(R.id.section_fragment_home_tile_rebook);
        // The section is shown only when the narrative, accept URL and decline URL are all
        // non-null and non-empty; if any one is missing, the whole section is hidden.
        if (residentProfile != null
                && residentProfile.getRebookNarrative() != null && !residentProfile.getRebookNarrative().isEmpty()
                && residentProfile.getRebookAcceptPageUrl() != null && !residentProfile.getRebookAcceptPageUrl().isEmpty()
                && residentProfile.getRebookDeclinePageUrl() != null && !residentProfile.getRebookDeclinePageUrl().isEmpty()
        ) {
            TextView rebookDescription = (TextView) rootView.findViewById(R.id.lbl_fragment_home_tile_rebook);
            Button rebookButton = (Button) rootView.findViewById(R.id.btn_fragment_home_tile_rebook);
            rebookSection.setVisibility(View.VISIBLE);
            ImageView rebookImage = (ImageView) rootView.findViewById(R.id.img_fragment_home_tile_rebook);
            final View rebookImageOverlay = (View) rootView.findViewById(R.id.view_fragment_home_tile_rebook_overlay);
            if (residentProfile.getRebookImageUrl() != null && !residentProfile.getRebookImageUrl().isEmpty()) {
                rebookImage.setVisibility(View.VISIBLE);
                // The image loads asynchronously. The overlay stays in its layout default until
                // the loading listener fires, so the dimming appears only after an image arrives.
                Common.FetchImageFromUrlTask task = new Common.FetchImageFromUrlTask(residentProfile.getRebookImageUrl(), rebookImage);
                task.setCheckImageViewValidityUsingProperty(false);
                task.setPlaceholderImage(false);
                task.setImageLoadingListener(() -> {
                    // The overlay at 75% alpha dims the loaded image. bringToFront is called in
                    // this order so the overlay sits above the image, and the text and button sit
                    // above the overlay and stay readable and clickable.
                    rebookImageOverlay.setVisibility(View.VISIBLE);
                    rebookImageOverlay.setBackgroundColor(getResources().getColor(R.color.background_dark_clickable));
                    rebookImageOverlay.setAlpha(0.75f);
                    rebookImageOverlay.bringToFront();
                    rebookDescription.bringToFront();
                    rebookButton.bringToFront();
                });
                task.execute();
            }

            else {
                // With no image URL, both the image and its overlay are removed, and the section
                // shows only the text and button.
                rebookImage.setVisibility(View.GONE);
                rebookImageOverlay.setVisibility(View.GONE);
            }


            // Image tags are stripped with a regex before HTML parsing, so narrative images never
            // render in the label. For example, "<p>Stay<img src=x></p>" becomes "<p>Stay</p>",
            // and then its text is rendered in legacy HTML mode.
            rebookDescription.setText(HtmlCompat.fromHtml(residentProfile.getRebookNarrative().replaceAll("<img[^>]*>", ""), HtmlCompat.FROM_HTML_MODE_LEGACY));
            rebookDescription.setTextColor(getResources().getColor(R.color.c_light_x2));
            // mutate() gives this button its own drawable state, so the tint does not spread to
            // other views that share the same background drawable.
            rebookButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
            // The same flag picks both the label and the action in the click listener below, so
            // "Contact Us" always leads to the contact flow and "More info" always leads to the
            // accept page.
            rebookButton.setText(getString(residentProfile.isShowRebookContactUs() ? R.string.menu_contact_us : R.string.more_info));
            rebookButton.setOnClickListener((v) -> {

                if (residentProfile.isShowRebookContactUs()) {
                    // This link has no extras and no icon. navToLink recognises it only by
                    // comparing its translated header with the translated Contact Us string, so
                    // the two translations must match for the contact drop-down to open.
                    GridLink contactUsLink = new GridLink(
                            Translator.translateContent(getActivity(), getString(R.string.menu_contact_us)),
                            null,
                            BlankActivity.class,
                            null,
                            getString(R.string.acc_id_home_contact_us)
                    );
                    navToLink(contactUsLink);
                } else {
                    // Otherwise the accept page URL opens in a WebViewFragment hosted by
                    // BlankActivity, built the same nested way as the power banner link.
                    String rebookTitle = getString(R.string.rebook_title);
                    Bundle bRebookExtras = new Bundle();
                    bRebookExtras.putString("bundle_key_url", residentProfile.getRebookAcceptPageUrl());
                    bRebookExtras.putString("bundle_key_title", rebookTitle);
                    bRebookExtras.putBoolean("bundle_key_can_go_back", true);
                    bRebookExtras.putBoolean("bundle_key_show_cancel", false);
                    Bundle bRewardsExtras = new Bundle();
                    bRewardsExtras.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                    bRewardsExtras.putParcelable("bundle_key_start_fragment_with_args", bRebookExtras);
                    bRewardsExtras.putString("bundle_key_fragment_title", rebookTitle);
                    GridLink rebookLink = new GridLink(
                            Translator.translateContent(getActivity(), rebookTitle),
                            null,
                            BlankActivity.class,
                            bRewardsExtras,
                            getString(R.string.acc_id_menu_rebook)
                    );
                    navToLink(rebookLink);
                }
            });

        } else {
            rebookSection.setVisibility(View.GONE);
        }

        mRecycler = (RecyclerView) rootView.findViewById(R.id.grid_fragment_home_tile_grid);
        // Two columns; the default link set is padded to an even count so that its last row is
        // full.
        mRecycler.setLayoutManager(new GridLayoutManager(getActivity().getBaseContext(), 2));

        // On first creation mTileData is still the empty default, because OnEvent ignores messages
        // until mRecycler is set, so the default links are what appear first.
        TileGridAdapter adapter = new TileGridAdapter(getActivity().getBaseContext(), getGridLinks(mTileData));

        mRecycler.setAdapter(adapter);
        // Nested scrolling is turned off so that scrolling is driven by an enclosing scrolling
        // parent rather than by the grid itself.
        mRecycler.setNestedScrollingEnabled(false);

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the call-phone request code is handled. The call resumes with the stored number
        // only when the first result is a grant; a denial or an empty result array, as from a
        // cancelled request, does nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_CALL_PHONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    onHasCallPhonePermission(mPhoneNumberToCall);
                break;
        }
    }

    /**
     * Picks one of three sources. Limited-access profiles get only service links. Missing tile
     * data falls back to the default set. Otherwise the links follow the tile order, with Contact
     * Us appended unless the resident is a student guarantor.
     */
    private ArrayList<GridLink> getGridLinks(ArrayList<MenuItemData> tileData) {
        ArrayList<GridLink> links = new ArrayList<>();

        // The profile is read again on every call, so rebuilding the grid picks up any change to
        // the stored profile.
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        // Limited-access residents get one tile per service that yields a link. Services that
        // return null are skipped, and Contact Us is not added on this path.
        if (profile.hasLimitedAccess()) {
            for (ResidentService service : profile.getServices()) {
                CustomNavigationView.GridLink temp =
                        CustomNavigationView.GetCustomPageLinkForRSService(getContext(), service, "");
                if (temp != null) {
                    links.add(new GridLink(temp));
                }
            }
        } else {


            // No tile data: fall back to the default home screen links.
            if (getActivity() == null || tileData == null || tileData.isEmpty()) {
                // This fallback is reached only for profiles without limited access;
                // limited-access profiles never use the default set, even when they have no tile
                // data.
                return getGridLinks();
            }

            for (MenuItemData tile : tileData) {
                // CustomPage and ItemOfInterest tiles are both resolved by object pointer against
                // mCustomPages. A tile whose page has not been delivered yet resolves to null and
                // is skipped, which is why OnEvent id 7 rebuilds the grid.
                if (tile.getType() == MenuItemData.MenuItemType.CustomPage || tile.getType() == MenuItemData.MenuItemType.ItemOfInterest) {
                    CustomNavigationView.GridLink temp =
                            CustomNavigationView.GetCustomPageLinkForId(getContext(), mCustomPages, tile.getObjectPointer(), tile.getIcon(), tile.getCaption());

                    if (temp != null) {
                        links.add(new GridLink(temp));
                    }
                } else if (tile.getType() == MenuItemData.MenuItemType.Standard) {
                    CustomNavigationView.GridLink temp = CustomNavigationView.GetLinkForKey(getActivity(), profile, tile, true);
                    if (temp != null) {
                        links.add(new GridLink(temp));
                    }
                }
            }

            // Always add Contact Us.
            if (!profile.isStudentGuarantor()) {
                // Contact Us goes after all tile links. It carries BlankActivity and no extras, so
                // navToLink recognises it by its header and opens the contact drop-down.
                links.add(new GridLink(
                        Translator.translateUsingClientCustomization(getActivity(), R.string.menu_contact_us),
                        ContextCompat.getDrawable(getActivity(), R.drawable.ic_phone_call),
                        BlankActivity.class,
                        null,
                        getString(R.string.acc_id_home_contact_us)
                ));
            }
        }

        // This path adds no padding, so an odd number of links leaves a single tile in the last
        // row.
        return links;
    }

    /**
     * Retrieve the Home Screen links based on the user's ResidentProfile.
     *
     * @return An ArrayList of HomeTileButtonFragment$GridLink objects for display on the Home Screen; an empty
     *         ArrayList otherwise.
     */
    private ArrayList<GridLink> getGridLinks() {
        ArrayList<GridLink> links = new ArrayList<>();

        // Without an activity there is no context for strings or drawables, so an empty list is
        // returned without the padding applied below.
        if (getActivity() == null) {
            return links;
        }

        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Maintenance Request
        if (!residentProfile.shouldHideMaintenanceRequest()) {
            Bundle bExtras = new Bundle();
            // CommonActivity type 0, with result code 11. navToLink reads
            // KEY_START_ACTIVITY_FOR_RESULT_CODE and passes 11 as the request code to
            // startActivityForResult.
            bExtras.putInt("bundle_key_common_activity_type", 0);
            bExtras.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", 11);
            links.add(new GridLink(Translator.translateContent(getActivity(), getString(R.string.menu_wo)),
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_maintenance),
                    CommonActivity.class,
                    bExtras,
                    getString(R.string.acc_id_home_maintenance)
            ));
        }

        // Concierge Reservations
        if (!residentProfile.shouldHideConcierge()) {
            Bundle bExtras = new Bundle();
            bExtras.putString("bundle_key_start_with_fragment_name", ConciergeReservationsFragment.class.getCanonicalName());
            bExtras.putString("bundle_key_fragment_title", getString(R.string.menu_concierge_reservation_history));
            // Result code 12 is carried for the same reason; navToLink uses it as the request code
            // when it starts BlankActivity.
            bExtras.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", 12);

            links.add(new GridLink(Translator.translateContent(getActivity(), getString(R.string.menu_concierge_reservations)),
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_concierge_tile),
                    BlankActivity.class,
                    bExtras,
                    getString(R.string.acc_id_home_reservations)
            ));
        }

        // Smart Home
        if (residentProfile.shouldShowSmartHome()) {
            // The Smart Home link has no activity class or extras. The flag set below is what
            // makes navToLink call openSmartHomeUnified; without the flag, the tap would match
            // none of navToLink's branches and do nothing.
            GridLink link = new GridLink(
                    Translator.translateContent(getActivity(), getString(R.string.menu_smart_home)),
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_smart_home),
                    null,
                    null,
                    getString(R.string.acc_id_home_smart_home)
            );
            link.setIsSmartHomeLink(true);
            links.add(link);
        }

        // Bulletin Board (only when Smart Home is not shown)
        else if (residentProfile.showBulletinBoard()) {
            Bundle bExtras = new Bundle();
            bExtras.putInt("bundle_key_common_activity_type", 2);
            links.add(new GridLink(Translator.translateContent(getActivity(), getString(R.string.menu_property_bulletin_board)),
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_bulleting_board),
                    CommonActivity.class,
                    bExtras,
                    getString(R.string.acc_id_home_bulletin_board)
            ));
        }

        // Property Events
        if (!residentProfile.isStudentGuarantor()) {
            Bundle bExtras = new Bundle();
            bExtras.putString("bundle_key_start_with_fragment_name", PropertyEventsFragment.class.getCanonicalName());
            links.add(new GridLink(Translator.translateContent(getActivity(), getString(R.string.menu_property_events)),
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_calendar),
                    BlankActivity.class,
                    bExtras,
                    getString(R.string.acc_id_home_events)
            ));
        }

        // Property Announcements
        if (!residentProfile.isStudentGuarantor()) {
            Bundle bExtras = new Bundle();
            bExtras.putString("bundle_key_start_with_fragment_name", PropertyAnnouncementFragment.class.getCanonicalName());
            // The fragment title is upper-cased using the default locale, while the tile label
            // keeps its translated casing.
            bExtras.putString("bundle_key_fragment_title", getString(R.string.menu_property_announcements).toUpperCase());
            links.add(new GridLink(Translator.translateContent(getActivity(), getString(R.string.menu_property_announcements)),
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_megaphone),
                    BlankActivity.class,
                    bExtras,
                    getString(R.string.acc_id_home_announcements)
            ));
        }

        // Property Contact Us
        if (!residentProfile.isStudentGuarantor()) {
            links.add(new GridLink(Translator.translateContent(getActivity(), getString(R.string.menu_contact_us)),
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_phone_call),
                    BlankActivity.class,
                    null,
                    getString(R.string.acc_id_home_contact_us)
            ));
        }

        // If we end up with no grid links for some reason, fill in empty views so that the grid is still visible.
        if (links.size() == 0) {
            // Four blank cells fill two full rows of the two-column grid. Each has a null header,
            // so the adapter hides its contents and gives it no click handler.
            links.add(new GridLink(null, null, null, null));
            links.add(new GridLink(null, null, null, null));
            links.add(new GridLink(null, null, null, null));
            links.add(new GridLink(null, null, null, null));
        } else if (links.size() % 2 != 0) {
            links.add(new GridLink(null, null, null, null));
        }

        return links;
    }

    /**
     * Helper method to initiate the intent (activity) based on the link pressed by the user.
     * <p>Contact Us is handled specially: the resident contacts are shown in a drop-down; selecting a contact
     * either places a call or opens the compose email screen.</p>
     *
     * @param link The link object that the user tapped. Indicates the activity to launch, as well as any extras.
     */
    private void navToLink(GridLink link) {
        // Contact Us is detected by header text rather than by activity class, so any link whose
        // header equals the translated Contact Us string takes this branch, whatever its class.
        if (link.getHeader().equals(Translator.translateContent(getActivity(), getString(R.string.menu_contact_us)))) {
            if (link.getActivityClass() == null) {
                // No active link to Contact Us.
                return;
            }

            // The profile is read again at tap time, so its Contact Us task state reflects the
            // latest stored profile.
            final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

            // Make sure Contact Us tasks were completed on the contact settings.
            if (!residentProfile.isResidentContactTaskCompleted()) {
                return;
            }

            // Validate assumption that current activity is HomeActivity.
            if (getActivity() == null) {
                return;
            }

            if (!(getActivity() instanceof HomeActivity)) {
                return;
            }

            final HomeActivity homeActivity = (HomeActivity) getActivity();
            // A raw list owned by HomeActivity; each element is cast to ResidentContact when it is
            // selected, so the list must contain only ResidentContact objects.
            final ArrayList residentContacts = homeActivity.mResidentContacts;

            // No contacts? Alert user.
            if (residentContacts == null || residentContacts.size() == 0) {
                // With no contacts, the user sees an unavailable message. The drop-down is still
                // built only when a custom narrative exists. For example, an empty contact list
                // with narrative "Office closed" shows this dialog, then a drop-down whose only
                // useful element is the Important Information button.
                Common.createInformationDialog(homeActivity, "", getString(R.string.contact_us_unavailable));
                if (homeActivity.mCustomNarrative == null || homeActivity.mCustomNarrative.length() == 0)
                    return;
            }

            final IconActionDropDown dropDownContacts = new IconActionDropDown(homeActivity);
            dropDownContacts.setObjects(residentContacts);
            dropDownContacts.setTitle(Translator.translateContent(getActivity(), getString(R.string.menu_contact_us)));
            dropDownContacts.setOnOptionSelectedListener((view, label, position) -> {
                // Rejects negative positions and a null list before the element is read.
                if (residentContacts == null || position < 0 || position > residentContacts.size()) {
                    return;
                }

                // Reads from the list captured when the drop-down was built, not from a fresh copy
                // on HomeActivity.
                ResidentContact contact = (ResidentContact) residentContacts.get(position);

                // Contact may have an email address but no phone number. If phone number exists, call; otherwise, email.
                if(contact.getPhoneNumber() != null && contact.getPhoneNumber().length() > 0) {
                    // Call the contact.
                    if (!Common.hasCallPhonePermission(getActivity())) {
                        // Only one number can wait at a time: a second selection before the
                        // permission result arrives replaces this value, and the later grant dials
                        // the newer number.
                        mPhoneNumberToCall = contact.getPhoneNumber();
                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_REQUEST_CODE_CALL_PHONE);
                    } else {
                        onHasCallPhonePermission(contact.getPhoneNumber());
                    }
                }
                else {
                    // Contact only has email address. Display "compose email" screen.
                    Bundle bExtrasContactUsEmailCompose = new Bundle();
                    // The selected contact is serialized into the compose fragment's arguments,
                    // nested inside the outer bundle that names the fragment for the host
                    // activity.
                    bExtrasContactUsEmailCompose.putSerializable("bundle_key_contact", contact);

                    Bundle extras = new Bundle();
                    extras.putString("bundle_key_start_with_fragment_name", PropertyContactUsEmailComposeFragment.class.getCanonicalName());
                    extras.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                    extras.putParcelable("bundle_key_start_fragment_with_args", bExtrasContactUsEmailCompose);

                    // This uses startActivity with no request code, unlike the generic class
                    // branch below. The activity class comes from the Contact Us link, which is
                    // BlankActivity for links built in this file.
                    Intent i = new Intent(getActivity(), link.getActivityClass());
                    i.putExtras(extras);
                    getActivity().startActivity(i);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });

            // Display button for "Important Information" plus a custom message (if present).
            if (homeActivity.mCustomNarrative != null && homeActivity.mCustomNarrative.length() > 0) {
                // The positive button is styled and shown only when a narrative exists. Tapping it
                // shows the narrative in an information dialog and leaves the drop-down's contact
                // handling unchanged.
                dropDownContacts.setPositiveButtonTextColor(getActivity().getResources().getColor(R.color.c_light_x1));
                dropDownContacts.setPositiveButtonColor(getActivity().getResources().getColor(R.color.c_dark));
                dropDownContacts.setPositiveButtonText(getString(R.string.important_information));
                dropDownContacts.setPositiveButtonVisibility(View.VISIBLE);
                dropDownContacts.setPositiveButtonOnClickListener((v) -> {
                    Common.createInformationDialog(getActivity(), "", homeActivity.mCustomNarrative);
                });
            }

            dropDownContacts.showOptionsDialog();
        } else if (link.getHeader().equalsIgnoreCase(getString(R.string.menu_property_review))) {
            PropertyRatingReview.showPropertyReviewCategoryDialog(getActivity());
        } else if (link.isSmartHomeLink()) {
            // Ignored when the host is not HomeActivity, since only HomeActivity provides
            // openSmartHomeUnified.
            if (getActivity() instanceof HomeActivity) {
                HomeActivity homeActivity = (HomeActivity) getActivity();
                homeActivity.openSmartHomeUnified();
            }
        } else if (link.getActivityClass() == null && link.getIntent() != null) {
            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

            // The warning is shown only for external links when Common.showThirdPartyLinkWarning
            // returns true for the URL. Continue launches the intent, and Cancel only dismisses
            // the dialog.
            if (link.isExternalLink() && Common.showThirdPartyLinkWarning(getActivity(), link.getExternalLinkUrl())) {
                String title = residentProfile.getThirdPartyLinkDialogTitle();
                // A null or empty configured title is turned into an empty string, so the dialog
                // is created with no title text.
                if (title == null || title.length() == 0) {
                    title = "";
                }

                Common.createWarningDialog(getActivity(),
                        title,
                        residentProfile.getThirdPartyLinkDialogMessage(),
                        residentProfile.getThirdPartyLinkContinueButtonText(),
                        residentProfile.getThirdPartyLinkCancelButtonText(),
                        (dialog, which) -> {
                            getContext().startActivity(link.getIntent());
                        },
                        (dialog, which) -> {
                            dialog.dismiss();
                        });
            } else {
                // Without a warning, the intent starts directly from the fragment's context.
                getContext().startActivity(link.getIntent());
            }
        } else if (link.getActivityClass() != null) {
            // Generic navigation: the activity is started for result, and the request code comes
            // from the link's extras when present.
            Intent intent = new Intent(getActivity(), link.getActivityClass());

            Bundle bExtras;

            if (link.getExtras() != null) {
                // The link's own bundle is reused, not copied, so the profile put below is also
                // written into the bundle the link keeps; each later tap overwrites that same key.
                bExtras = link.getExtras();
            } else {
                bExtras = new Bundle();
            }

            // The profile is attached at tap time, so the target screen receives the current
            // stored profile rather than the one read when the link was built.
            bExtras.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));

            // Default request code.
            int requestCode = 0;
            if (bExtras.containsKey("KEY_START_ACTIVITY_FOR_RESULT_CODE")) {
                requestCode = bExtras.getInt("KEY_START_ACTIVITY_FOR_RESULT_CODE");
            }

            intent.putExtras(bExtras);
            getActivity().startActivityForResult(intent, requestCode);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }


    /**
     * Callback structure used to indicate context changes.
     * <p>The activity hosting this fragment must call the OnEvent method to deliver these
     * messages.</p>
     */
    @Override
    public void OnEvent(int id, Bundle args) {
        // Any exception while rebuilding the grid is logged and swallowed, so a bad event payload
        // cannot crash the host.
        try {
            // Events arriving before the view exists, or while the fragment is detached, are
            // dropped and not queued, so data pushed at that point is lost.
            if (getActivity() != null && mRecycler != null) {
                // Id 6 carries tile items and id 7 carries custom pages. Each replaces its own
                // list and rebuilds with the other list as it stands. Events with other ids, or
                // with a missing key, leave the grid alone.
                if (id == 6 && args != null) {
                    if (args.containsKey("ARG_TILE_ITEMS")) {
                        // Unchecked cast from the serialized bundle value; the host must put an
                        // ArrayList of MenuItemData under this key.
                        ArrayList<MenuItemData> temp = (ArrayList<MenuItemData>) args.getSerializable("ARG_TILE_ITEMS");
                        setTileData(temp);
                        // A new adapter replaces the old one instead of notifying a change, so
                        // every tile is rebound from freshly built links.
                        HomeTileButtonFragment.TileGridAdapter tileGridAdapter = new HomeTileButtonFragment.TileGridAdapter(getActivity().getBaseContext(), getGridLinks(mTileData));
                        mRecycler.setAdapter(tileGridAdapter);
                    }
                }

                if (id == 7 && args != null) {
                    if (args.containsKey("ARG_CUSTOM_PAGES")) {
                        ArrayList<CustomPage> temp = (ArrayList<CustomPage>) args.getSerializable("ARG_CUSTOM_PAGES");
                        setCustomPages(temp);
                        HomeTileButtonFragment.TileGridAdapter tileGridAdapter = new HomeTileButtonFragment.TileGridAdapter(getActivity().getBaseContext(), getGridLinks(mTileData));
                        mRecycler.setAdapter(tileGridAdapter);
                    }
                }

                // Id 2 rebuilds from the lists already held. Because getGridLinks reads the
                // resident profile on each call, the rebuild reflects any change to the stored
                // profile.
                if (id == 2) {
                    HomeTileButtonFragment.TileGridAdapter tileGridAdapter = new HomeTileButtonFragment.TileGridAdapter(getActivity().getBaseContext(), getGridLinks(mTileData));
                    mRecycler.setAdapter(tileGridAdapter);
                }
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Set just before requesting CALL_PHONE and read in onRequestPermissionsResult.
     */
    private String mPhoneNumberToCall;
    private void onHasCallPhonePermission(final String phoneNumber) {
        // Dials only from a live HomeActivity host; a detached fragment or a finishing activity
        // makes this a no-op.
        if (getActivity() == null || !(getActivity() instanceof HomeActivity) || getActivity().isFinishing()) {
            return;
        }

        try {
            // Format phone number value.
            // Use the number passed if it exists; otherwise fall back to the property phone number.
            String clientPhoneNumber = (phoneNumber == null || phoneNumber.length() == 0) ? Common.getResidentProfile(getActivity()).getPropertyPhoneNumber() : phoneNumber;
            final String phoneNumberToDial = "tel:" + clientPhoneNumber;
            // ACTION_CALL places the call without a dialer confirmation and requires CALL_PHONE. A
            // SecurityException, such as one raised when that permission is missing, is caught and
            // logged instead of propagating.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse(phoneNumberToDial));
            getActivity().startActivity(callIntent);
        } catch (SecurityException ex) {
            Common.logException(ex);
        }
    }

    /**
     * A simple representation of a link for use on the HomeScreen grid.
     */
    protected class GridLink {
        private final String mHeader;
        private final Drawable mIcon;
        private final Class<?> mActivityClass;
        private final Bundle mExtras;
        /**
         * Set only by the five-argument constructor; in tiles built by other constructors it stays
         * null.
         */
        private String mAccessibilityId;
        private final Intent mIntent;
        /**
         * The external-link flag and URL are filled only when wrapping a navigation-view link; the
         * other constructors leave them false and null.
         */
        private boolean mIsExternalLink;
        private String mExternalLinkUrl;
        private boolean mIsSmartHomeLink = false;

        /**
         * Copies every field from a navigation-view link. A missing icon is replaced by a circle
         * outline, so wrapped tiles always get a drawable.
         */
        GridLink(CustomNavigationView.GridLink gridLink) {
            mHeader = gridLink.getTitle();
            mIcon = ContextCompat.getDrawable(getActivity(), gridLink.getIcon() == null ? R.drawable.ic_circle_outline : gridLink.getIcon());
            mActivityClass = gridLink.getActivityClass();
            mExtras = gridLink.getExtras();
            mIntent = gridLink.getIntent();
            mIsExternalLink = gridLink.isExternalLink();
            mExternalLinkUrl = gridLink.mExternalLinkUrl;

            // Marks Smart Home when the link has no activity class and its title equals the
            // untranslated Smart Home string. A translated title would not match this check.
            if (mActivityClass == null && mHeader != null && mHeader.equals(getString(R.string.menu_smart_home))) {
                mIsSmartHomeLink = true;
            }
        }

        /**
         * An intent-only link: with no activity class, a tap takes navToLink's intent branch.
         */
        GridLink(String header, Drawable icon, Intent intent) {
            mHeader = header;
            mIcon = icon;
            mIntent = intent;
            mActivityClass = null;
            mExtras = null;
        }

        /**
         * Constructor for a {@code GridLink} object.
         *
         * @param header The header to display on the tile.
         * @param icon The icon to display on the tile.
         * @param activityClass The class of the activity to navigate to.
         * @param extras The extras bundle to send to intent.
         */
        GridLink(final String header, final Drawable icon, final Class<?> activityClass, final Bundle extras) {
            // Passing null for all four values creates the blank padding cell that the adapter
            // hides.
            mHeader = header;
            mIcon = icon;
            mActivityClass = activityClass;
            mExtras = extras;
            mIntent = null;
        }

        /**
         * Constructor for a {@code GridLink} object.
         *
         * @param header The header to display on the tile.
         * @param icon The icon to display on the tile.
         * @param activityClass The class of the activity to navigate to.
         * @param extras The extras bundle to send to intent.
         * @param accessibilityId The accessibilityId associated with the field.
         */
        GridLink(final String header, final Drawable icon, final Class<?> activityClass, final Bundle extras, final String accessibilityId) {
            this(header, icon, activityClass, extras);
            mAccessibilityId = accessibilityId;
        }

        Class<?> getActivityClass() {
            return mActivityClass;
        }

        String getHeader() {
            return mHeader;
        }

        Drawable getIcon() {
            return mIcon;
        }

        Bundle getExtras() {
            return mExtras;
        }

        String getAccessibilityId() {
            return mAccessibilityId;
        }

        Intent getIntent() {
            return mIntent;
        }

        boolean isExternalLink() {
            return mIsExternalLink;
        }

        String getExternalLinkUrl() {
            return mExternalLinkUrl;
        }

        boolean isSmartHomeLink() {
            return mIsSmartHomeLink;
        }

        void setIsSmartHomeLink(boolean isSmartHomeLink) {
            this.mIsSmartHomeLink = isSmartHomeLink;
        }
    }

    /**
     * Binds each GridLink to one tile view; the list is held by reference and is never changed by
     * the adapter.
     */
    protected class TileGridAdapter extends RecyclerView.Adapter<HomeTileButtonFragment.TileGridAdapter.ViewHolder> {
        ArrayList<GridLink> mData;

        private final LayoutInflater mLayoutInflater;

        TileGridAdapter(Context context, ArrayList<GridLink> data) {
            mData = data;

            // The inflater comes from the context passed in, which is the activity's base context
            // at every call site in this file.
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public HomeTileButtonFragment.TileGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.view_grid_tile_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(HomeTileButtonFragment.TileGridAdapter.ViewHolder holder, int position) {
            GridLink thisLink = mData.get(position);

            // A null header marks a padding cell. Real links get an icon, label and click handler,
            // and padding cells get only the background.
            if (thisLink.getHeader() != null) {
                // Link specified.
                holder.getIconImage().setImageDrawable(thisLink.getIcon());
                // SRC_IN tinting keeps the icon's shape from its alpha channel and fills it
                // entirely with the tertiary color, so every icon shares one color.
                holder.getIconImage().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary), PorterDuff.Mode.SRC_IN);
                // 0x00000000 is fully transparent, so the tile's background shows through behind
                // the icon and the label.
                holder.getIconImage().setBackgroundColor(0x00000000);

                holder.getHeaderText().setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                holder.getHeaderText().setText(thisLink.getHeader());
                holder.getHeaderText().setBackgroundColor(0x00000000);
                holder.getHeaderText().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));

                // The lambda captures this position's link, so a tap always navigates to the link
                // that was bound to this view.
                holder.getContentView().setOnClickListener((v) -> navToLink(thisLink));

                // Accessibility ids are set as content descriptions only when Common.IS_QA is on.
                if (Common.IS_QA) {
                    holder.getContentView().setContentDescription(thisLink.getAccessibilityId());
                }
            } else {
                // No link. This is an "extra" just for formatting (based on number of grid settings).
                holder.getIconImage().setVisibility(View.GONE);
                holder.getHeaderText().setVisibility(View.GONE);
            }

            // The background is applied to both real and padding cells, so blank cells look like
            // empty tiles.
            holder.getContentView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_dark_content));
        }

        @Override
        public int getItemCount() {
            // The count includes padding cells, which is what keeps the two-column grid's last row
            // full.
            return mData.size();
        }

        /**
         * Looks up the tile's header and icon views once per holder, so binding does not repeat
         * findViewById.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private final View mContentView;
            private final TextView mHeaderText;
            private final ImageView mIconImage;


            View getContentView() {
                return mContentView;
            }

            TextView getHeaderText() {
                return mHeaderText;
            }

            ImageView getIconImage() {
                return mIconImage;
            }

            public ViewHolder(View view) {
                super(view);
                mContentView = view;
                // Both ids must exist in view_grid_tile_item; otherwise these fields would be null
                // and binding would fail.
                mHeaderText = (TextView) view.findViewById(R.id.view_grid_tile_item_header);
                mIconImage = (ImageView) view.findViewById(R.id.view_grid_tile_item_icon);

            }

        }
    }

}
