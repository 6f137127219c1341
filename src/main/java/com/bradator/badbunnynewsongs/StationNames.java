package com.bradator.badbunnynewsongs;

import android.content.Context;

final class StationNames {
    private StationNames() {
    }

    /** The station of a screen by its index in activity_000_classes; the app's name otherwise. */
    static String getStationName(Context context, int activityIndex) {
        String[] names = context.getResources().getStringArray(R.array.station_names);
        if (activityIndex >= 0 && activityIndex < names.length) {
            return names[activityIndex];
        }
        return context.getString(R.string.app_name);
    }
}
