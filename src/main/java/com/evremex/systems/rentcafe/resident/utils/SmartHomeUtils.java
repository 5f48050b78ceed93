package com.evremex.systems.rentcafe.resident.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps each resident's favorite amenity space codes as a string set in the app's private shared
 * preferences, one entry per resident.
 */
public class SmartHomeUtils {
	/**
	 * This method is used for getting all favorited {@link com.evremex.systems.rentcafe.resident.classes.AmenitySpace}
	 * for {@link com.evremex.systems.rentcafe.resident.classes.ResidentProfile} from shared preferences.
	 *
	 * @param activity {@link Activity} of the fragment.
	 * @return All favorited {@link com.evremex.systems.rentcafe.resident.classes.AmenitySpace}
	 * for {@link com.evremex.systems.rentcafe.resident.classes.ResidentProfile}.
	 */
	public static Set<String> getFavoritedAmenitySpaces(Activity activity) {
		// The result is a fresh set and is never null, so callers may modify it without touching
		// the stored preference set.
		Set<String> favoritedAmenitySpaces = new HashSet<>();

		if (activity == null) {
			return favoritedAmenitySpaces;
		}

		try {
			ResidentProfile residentProfile = Common.getResidentProfile(activity);
			// Favorites are read only for a numeric ID greater than zero. A non-numeric ID throws
			// in parseLong, is caught below, and yields an empty set.
			if (residentProfile != null &&
					residentProfile.getPmUserExResXRefId() != null &&
					residentProfile.getPmUserExResXRefId().length() > 0 &&
					Long.parseLong(residentProfile.getPmUserExResXRefId()) > 0) {
				// The key is the favorites prefix followed by the raw ID, e.g. ID "42" gives
				// prefix + "42", so residents never share a list.
				String iotFavoriteUniqueKey = activity.getString(R.string.pref_key_iot_favorites) + residentProfile.getPmUserExResXRefId();

				SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
				Set<String> favoriteSet = sharedPreferences.getStringSet(iotFavoriteUniqueKey, new HashSet<String>());

				if (favoriteSet != null && favoriteSet.size() > 0) {
					favoritedAmenitySpaces.addAll(favoriteSet);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return favoritedAmenitySpaces;
	}

	/**
	 * This method is used for checking whether specific {@link com.evremex.systems.rentcafe.resident.classes.AmenitySpace}
	 * for {@link com.evremex.systems.rentcafe.resident.classes.ResidentProfile} is favorited or not.
	 *
	 * @param activity {@link Activity} of container activity.
	 * @param pmSmartSpaceCode {@link String} PM Smart Space Code.
	 * @return <code>true</code> if specified {@link com.evremex.systems.rentcafe.resident.classes.AmenitySpace} is favorited
	 * for {@link com.evremex.systems.rentcafe.resident.classes.ResidentProfile}.
	 */
	public static boolean isAmenitySpaceFavorited(Activity activity, String pmSmartSpaceCode) {
		boolean atLeastOneFavorited = false;

		if (activity == null || pmSmartSpaceCode == null || pmSmartSpaceCode.length() == 0) {
			return atLeastOneFavorited;
		}

		Set<String> favoriteAmenitySpaces = getFavoritedAmenitySpaces(activity);
		if (favoriteAmenitySpaces != null && favoriteAmenitySpaces.size() != 0) {
			// Exact, case-sensitive match on the space code.
			atLeastOneFavorited = favoriteAmenitySpaces.contains(pmSmartSpaceCode);
		}

		return atLeastOneFavorited;
	}

	/**
	 * This method is used for adding {@link com.evremex.systems.rentcafe.resident.classes.AmenitySpace}
	 * for {@link com.evremex.systems.rentcafe.resident.classes.ResidentProfile} to the favorites in shared preferences.
	 *
	 * @param activity {@link Activity} of container activity.
	 * @param pmSmartSpaceCode {@link String} PM Smart Space Code.
	 */
	public static void addAmenitySpaceToFavorite(Activity activity, String pmSmartSpaceCode) {
		if (activity == null || pmSmartSpaceCode == null || pmSmartSpaceCode.length() == 0) {
			return;
		}

		// Copied before adding, because the set returned from preferences is not to be modified
		// and a new instance is written back.
		Set<String> favoriteAmenitySpaces = new HashSet<>(getFavoritedAmenitySpaces(activity));
		if (favoriteAmenitySpaces.size() == 0) {
			favoriteAmenitySpaces = new HashSet<>();
		}
		favoriteAmenitySpaces.add(pmSmartSpaceCode);

		ResidentProfile residentProfile = Common.getResidentProfile(activity);
		// Must match the key built when reading, or the saved set would not be found.
		String iotFavoriteUniqueKey = activity.getString(R.string.pref_key_iot_favorites) + residentProfile.getPmUserExResXRefId();

		SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet(iotFavoriteUniqueKey, favoriteAmenitySpaces);
		// commit writes synchronously, so a read right after this sees the change.
		editor.commit();
	}

	/**
	 * This method is used for removing {@link com.evremex.systems.rentcafe.resident.classes.AmenitySpace}
	 * for {@link com.evremex.systems.rentcafe.resident.classes.ResidentProfile} from the favorites in shared preferences.
	 *
	 * @param activity {@link Activity} of the fragment.
	 * @param pmSmartSpaceCode {@link String} PM Smart Space Code.
	 */
	public static void removeAmenitySpaceFromFavorite(Activity activity, String pmSmartSpaceCode) {
		if (activity == null || pmSmartSpaceCode == null || pmSmartSpaceCode.length() == 0) {
			return;
		}

		Set<String> favoriteAmenitySpaces = new HashSet<>(getFavoritedAmenitySpaces(activity));
		// Nothing is stored for this resident, so there is nothing to remove or write.
		if (favoriteAmenitySpaces.size() == 0) {
			return;
		}
		favoriteAmenitySpaces.remove(pmSmartSpaceCode);

		ResidentProfile residentProfile = Common.getResidentProfile(activity);
		String iotFavoriteUniqueKey = activity.getString(R.string.pref_key_iot_favorites) + residentProfile.getPmUserExResXRefId();

		SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putStringSet(iotFavoriteUniqueKey, favoriteAmenitySpaces);
		editor.commit();
	}
}
