/*
 * Decides whether a remotely configured promotion should be checked, using values from ServiceHub
 * and state kept in local preferences. shouldCheckPromo walks the remote flags and the promo id,
 * and resets stored state when the promo is off or has changed. Otherwise it compares the time
 * since the last stored check against a configured interval. isPromoActive bounds the promo by
 * begin and end values read through parseDateOrTimestamp, and promoSku expands placeholders in the
 * remote SKU.
 */
package app.iab.flow;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

import services.ServiceHub;
import configstore.ConfigCache;
import configstore.ConfigValues;
import base.LocalSettings;

public final class PromoManager {
    /**
     * Checked first by shouldCheckPromo; while false, that method returns false without reading
     * remote config or preferences.
     */
    public boolean promoEnabled = true;

    public final LocalSettings preferences;

    public PromoManager(Context context) {
        this.preferences = new LocalSettings(context);
    }

    /**
     * Replaces {Y} with Calendar field 1 (the year), {M} with field 2 (the zero-based month, so
     * the first month gives 0) and {W} with getWeekYear().
     */
    public static String promoSku() {
        String string = ServiceHub.getInstance().getString("promo_sku");

        try {
            return string.replace("{Y}", Integer.toString(Calendar.getInstance().get(1))).replace("{M}", Integer.toString(Calendar.getInstance().get(2))).replace(
                    "{W}", Integer.toString(Calendar.getInstance().getWeekYear()));
        } catch (Throwable ex) {
            // Any failure returns the raw value unchanged; a null promo_sku makes replace throw,
            // so null comes back.
            return string;
        }
    }

    /**
     * Empty begin and end mean no time limit. Otherwise now must be strictly after begin and
     * strictly before end, with each bound skipped when empty. For example, begin "1000", an empty
     * end and now 5000 give true.
     */
    public static boolean isPromoActive() {
        ServiceHub serviceHub = ServiceHub.getInstance();
        String begin = serviceHub.getString("promo_begin");
        String end = ServiceHub.getInstance().getString("promo_end");

        if (TextUtils.isEmpty(begin) && TextUtils.isEmpty(end)) {
            return true;
        }
        long now = System.currentTimeMillis();
        try {
            boolean active = TextUtils.isEmpty(begin) || now > parseDateOrTimestamp(begin);
            if (!TextUtils.isEmpty(end)) {
                active = active && now < parseDateOrTimestamp(end);
            }
            Log.d("PlayBilling::Promo", "Remote config check for current promo " + begin + " - " + end + " result = " + active);
            return active;
        } catch (Throwable ignored) {
            // A begin or end value that parses neither as a number nor as a date lands here and
            // makes the promo inactive.
            return false;
        }
    }

    /**
     * Removes the stored promo id, last check time and disabled flag in one edit, which apply()
     * writes asynchronously.
     */
    public final void clearPromoPrefs() {
        preferences.localPrefs.edit().remove("local.promo_id").remove(
                "local.promo_check_timestamp").remove("local.promo_disabled").apply();
    }

    /**
     * Tries the input as epoch milliseconds first, so "1700" returns 1700. Then it tries
     * dd.MM.yyyy and yyyy-MM-dd in Locale.US and the default time zone, and throws
     * NumberFormatException if neither matches.
     */
    public static long parseDateOrTimestamp(String input) {
        try {
            return Long.parseLong(input);
        } catch (NumberFormatException notNumeric) {
            SimpleDateFormat ddmmyyyy = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // One ParsePosition is shared. A failed parse leaves its index at 0, so the second
            // pattern still starts at the beginning; text after a recognised date is not rejected.
            ParsePosition position = new ParsePosition(0);
            Date result = ddmmyyyy.parse(input, position);
            if (result == null) {
                result = yyyymmdd.parse(input, position);
            }
            if (result == null) {
                throw new NumberFormatException("Invalid date string");
            }
            return result.getTime();
        }
    }

    /**
     * Returns true only when a check is due. Any Throwable from remote config or preferences gives
     * false.
     */
    public final boolean shouldCheckPromo() {
        boolean recheckDue = false;
        if (!this.promoEnabled) {
            Log.d("PlayBilling::Promo", "Promo is disable");
            return false;
        }
        try {
            ServiceHub serviceHub = ServiceHub.getInstance();
            if (!serviceHub.getBoolean("promo_active")) {
                Log.d("PlayBilling::Promo", "Promo is disable via remote config enabled field");
                clearPromoPrefs();
                return false;
            }
            String promoId = serviceHub.getString("promo_id");
            if (!TextUtils.isEmpty(promoId) && !"off".equalsIgnoreCase(promoId)) {
                long currentTimeMillis = System.currentTimeMillis();
                SharedPreferences sharedPreferences = this.preferences.localPrefs;
                // An id that differs from the stored one, including when none is stored, counts as
                // new. Old state is cleared, the id is saved, and the answer is isPromoActive()
                // alone, with no interval check.
                if (!promoId.equals(sharedPreferences.getString("local.promo_id", null))) {
                    Log.d("PlayBilling::Promo", "New promo available ".concat(promoId));
                    clearPromoPrefs();
                    sharedPreferences.edit().putString("local.promo_id", promoId).apply();
                    return isPromoActive();
                } else if (sharedPreferences.getBoolean("local.promo_disabled", false)) {
                    Log.d("PlayBilling::Promo", "Promo is disabled ".concat(promoId));
                    return false;
                } else {
                    if (isPromoActive()) {
                        // A missing timestamp reads as 0, so the elapsed time below equals the
                        // current epoch milliseconds.
                        long millis = sharedPreferences.getLong("local.promo_check_timestamp", 0L);
                        ConfigValues remoteConfigManager = serviceHub.remoteConfig;
                        ConfigCache local = remoteConfigManager.activatedCache;
                        // The interval comes from the activated cache first, then from the
                        // defaults cache, and otherwise falls back to 0 with a missing-value log;
                        // a JSONException at either step just means no value.
                        com.google.firebase.remoteconfig.internal.b_2 remoteConfigContainer = ConfigValues.containerOf(local);
                        Long val = null;
                        if (remoteConfigContainer != null) {
                            try {
                                val = remoteConfigContainer.b.getLong("promo_check_interval");
                            } catch (JSONException ignored) {
                            }
                        }
                        if (val != null) {
                            remoteConfigManager.notifyListeners("promo_check_interval", ConfigValues.containerOf(local));
                        } else {
                            com.google.firebase.remoteconfig.internal.b_2 remoteConfigContainer2 = ConfigValues.containerOf(remoteConfigManager.defaultsCache);
                            if (remoteConfigContainer2 != null) {
                                try {
                                    val = remoteConfigContainer2.b.getLong("promo_check_interval");
                                } catch (JSONException ignored) {
                                }
                            }
                            if (val == null) {
                                ConfigValues.logMissingValue("promo_check_interval", "Long");
                                // With 0, the hour branch needs only more than 0 ms since the last
                                // check, so nearly every call finds a recheck due.
                                val = 0L;
                            }
                        }
                        Log.d("PlayBilling::Promo", "Testing recheck interval " + promoId + " last check " + PromoManager.DATE_FORMAT.format(new Date(millis)) + " interval " + (val / 3600000L));
                        // Intervals below 1000 are given in hours, larger ones in milliseconds
                        if (val < 1000L) {
                            // An interval of 24 gives 24 * 3600000 = 86400000 ms, so a check made
                            // 25 hours ago is due; 7200000 is taken as milliseconds, that is two
                            // hours.
                            if (currentTimeMillis - millis > val * 3600000L) {
                                recheckDue = true;
                            }
                        } else if (currentTimeMillis - millis > val) {
                            recheckDue = true;
                        }
                        if (recheckDue) {
                            return true;
                        }
                        return false;
                    }
                    Log.d("PlayBilling::Promo", "Promo is disabled ".concat(promoId));
                    return false;
                }
            }
            Log.d("PlayBilling::Promo", "Promo is disable via remote config id field");
            clearPromoPrefs();
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Short date and time style (DateFormat.SHORT, 3), used here to print the last check time in
     * the log.
     */
    public static final DateFormat DATE_FORMAT = SimpleDateFormat.getDateTimeInstance(3, 3);
}
