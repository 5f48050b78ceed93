/*
 * Shows a unit's smart-home status as a vertical list of text rows. addContent adds an inner
 * container and starts SmartHomeInfoTask, which calls the web service off the main thread;
 * onPostExecute stores the reply in mSmartHomeInfo and calls showSmartHomeInfo, which clears and
 * rebuilds every row from it. Tapping a favourite toggle changes the stored favourite through
 * SmartHomeUtils and redraws from the same stored reply, without a new request.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.SmartHomeAmenitySpace;
import com.evremex.systems.rentcafe.resident.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.classes.SystemMaintenanceMessage;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.SmartHomeUtils;
import com.evremex.systems.rentcafe.resident.webservices.SmartHomeInfoGetWs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Smart home screen (opened in BlankActivity) for a unit without BLE locks: loads GetSmartHomeInfo
 * and lists the active maintenance messages, the hub-offline notice, the locks, thermostats,
 * devices and amenity spaces (favourites first, kept by SmartHomeUtils), and the FAQ link.
 */
public class SmartHomeFragment extends PlainScreenFragment {
    private LinearLayout mContent;
    private SmartHomeInfoGetWs mSmartHomeInfo;

    @Override
    protected int getDefaultTitle() {
        return R.string.menu_smart_home;
    }

    @Override
    protected void addContent(LinearLayout content) {
        // A separate inner container lets each redraw clear only the rows built here, leaving
        // whatever the base class put in content.
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        content.addView(mContent);
        new SmartHomeInfoTask().execute();
    }

    /** Redraws the device list from the loaded info. */
    private void showSmartHomeInfo() {
        // Clearing first matters because favourite toggles call this again; without it every row
        // would be appended a second time.
        mContent.removeAllViews();
        SmartHomeInfoGetWs info = mSmartHomeInfo;
        // A non-empty error message replaces the whole list.
        if (!info.getErrorMessage().isEmpty()) {
            addText(mContent, info.getErrorMessage());
            return;
        }

        Calendar now = Calendar.getInstance();
        for (SystemMaintenanceMessage message : info.getMaintenanceMessages()) {
            // A missing start or end leaves that side open, and both bounds are inclusive: a
            // message ending at 10:00 still shows at exactly 10:00.
            if ((message.getStartDate() == null || !now.before(message.getStartDate()))
                    && (message.getEndDate() == null || !now.after(message.getEndDate())))
                addText(mContent, message.getMessage());
        }
        if (info.isHubOffline())
            addText(mContent, getString(R.string.smart_home_hub_offline));

        for (SmartHomeLock lock : info.getLocks()) {
            // Falls back to the lock id when the name is null or empty.
            String name = lock.getLockName() != null && !lock.getLockName().isEmpty() ? lock.getLockName() : lock.getLockId();
            addText(mContent, getString(R.string.smart_home_lock, name));
            // The remote-unlock note is left out while the hub is offline.
            if (lock.canRemoteUnlock() && !info.isHubOffline())
                addText(mContent, getString(R.string.smart_home_remote_unlock_allowed));
        }
        for (SmartHomeThermostat thermostat : info.getThermostats())
            addText(mContent, getString(R.string.smart_home_thermostat, thermostat.getThermostatId()));
        for (SmartHomeDevice device : info.getGenericDevices())
            addText(mContent, device.getDeviceName() + " (" + device.getDeviceType().name() + ")");

        List<SmartHomeAmenitySpace> spaces = new ArrayList<>();
        for (SmartHomeAmenitySpace space : info.getAmenitySpaces()) {
            // Favourites go to index 0, so they come first but in reverse order: favourites A then
            // B from the server end up as B, A, followed by the others in server order.
            if (SmartHomeUtils.isAmenitySpaceFavorited(getActivity(), space.getAmenitySpaceId()))
                spaces.add(0, space);
            else
                spaces.add(space);
        }
        for (SmartHomeAmenitySpace space : spaces)
            addAmenitySpace(space, now, info.isHubOffline());

        // Maintenance messages and the offline notice do not count as devices here.
        if (info.getLocks().isEmpty() && info.getThermostats().isEmpty() && info.getGenericDevices().isEmpty() && spaces.isEmpty())
            addText(mContent, getString(R.string.smart_home_no_devices));

        if (!info.getFaqUrl().isEmpty()) {
            TextView faq = addText(mContent, getString(R.string.smart_home_faq));
            faq.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getFaqUrl()))));
        }
    }

    private void addAmenitySpace(SmartHomeAmenitySpace space, Calendar now, boolean hubOffline) {
        addText(mContent, space.getAmenitySpaceName());
        Calendar start = space.getRemoteUnlockStartTime();
        Calendar end = space.getRemoteUnlockEndTime();
        if (space.canRemoteUnlock() && !hubOffline) {
            if (start == null || end == null) {
                addText(mContent, getString(R.string.smart_home_remote_unlock_allowed));
            } else if (minuteOfDay(start) <= minuteOfDay(now) && minuteOfDay(now) <= minuteOfDay(end)) {
                SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.getDefault());
                addText(mContent, getString(R.string.smart_home_remote_unlock_hours, format.format(start.getTime()), format.format(end.getTime())));
            }
        }
        // The click listener captures this value, so the label and action stay as built until the
        // redraw on a tap rebuilds them.
        boolean favorited = SmartHomeUtils.isAmenitySpaceFavorited(getActivity(), space.getAmenitySpaceId());
        TextView favorite = addText(mContent, getString(favorited ? R.string.smart_home_remove_from_favorites : R.string.add_to_favorites));
        favorite.setOnClickListener(v -> {
            if (favorited)
                SmartHomeUtils.removeAmenitySpaceFromFavorite(getActivity(), space.getAmenitySpaceId());
            else
                SmartHomeUtils.addAmenitySpaceToFavorite(getActivity(), space.getAmenitySpaceId());
            showSmartHomeInfo();
        });
    }

    private static int minuteOfDay(Calendar time) {
        // For example 14:05 gives 14 * 60 + 5 = 845.
        return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
    }

    private class SmartHomeInfoTask extends AsyncTask<Void, Void, SmartHomeInfoGetWs> {
        @Override
        protected SmartHomeInfoGetWs doInBackground(Void... params) {
            try {
                SmartHomeInfoGetWs webService = new SmartHomeInfoGetWs();
                webService.getSmartHomeInfo(getActivity());
                return webService;
            } catch (Exception e) {
                Common.logException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(SmartHomeInfoGetWs webService) {
            // Skips the result if the fragment is no longer attached, since getString and the
            // views need an attached fragment.
            if (!isAdded())
                return;
            if (webService == null) {
                addText(mContent, getString(R.string.err_msg_general));
                return;
            }
            mSmartHomeInfo = webService;
            showSmartHomeInfo();
        }
    }
}
