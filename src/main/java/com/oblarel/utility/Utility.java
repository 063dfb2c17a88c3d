/*
 * Static helpers shared by the app's screens: toasts and soft-keyboard control, network checks,
 * date formatting and relative-time labels, parsing of server JSON replies, zip and MD5 helpers,
 * text ellipsis with an inline icon and link spans, photo saving, user-agent strings, and status
 * bar and dialog styling. Most methods work only on their arguments and platform services. The
 * exceptions are the static lastCheckTime/currentCheckTime pair behind isIntervalElapsed, the
 * preference-backed sync flag and map-mode switch, and the application singleton read by
 * getWeekdayName and getUserAgent. Some helpers chain together: setEllipsizedTextWithIcon passes
 * its result through linkifyOblaRelUrls and then addDouhaoSpan. Both download methods hand their
 * bitmap to saveBitmapToFile, which writes the file on the supplied Handler and then starts a
 * media scan.
 */
package com.oblarel.utility;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarel.CrashApplication;
import com.oblarel.R;
import com.oblarel.bean.CountryCode;
import com.oblarel.bean.SpotList;
import com.oblarel.bean.TripNew;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.net.bean.NetValues;
import com.oblarel.service.UploadSpotService;
import com.oblarel.sharepreferences.SpotOfflineCachePreference;
import com.oblarel.view.OblaRelActivity;
import com.oblarel.view.ShowPhotoActivity;
import com.growingio.android.sdk.agent.VdsAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used without instances. The lint suppression covers
 * SimpleDateFormat built without a Locale, so each formatter here uses the device default locale
 * and, unless a zone is set explicitly, the device default time zone.
 */
@SuppressLint("SimpleDateFormat")
public class Utility {

    public static void showToast(Context context, int msgId) {
        ToastUtils.showToast(context, msgId);
    }

    public static void showToastText(Context context, String msg) {
        ToastUtils.showToast(context, msg);
    }

    /**
     * Only Toast.LENGTH_SHORT selects the short toast. Any other value, including LENGTH_LONG or
     * an arbitrary millisecond count, falls through to the long toast.
     */
    public static void showToastWithDuration(Context context, String msg, int duration) {
        if (duration == Toast.LENGTH_SHORT) {
            ToastUtils.showToast(context, msg);
        } else {
            ToastUtils.showLongToast(context, msg);
        }
    }

    /**
     * The Toast is built directly rather than through ToastUtils so its gravity can be changed
     * before showing. Display goes through VdsAgent.showToast instead of toast.show().
     */
    public static void showCenteredToast(Context context, int msgId, boolean centered) {
        Toast toast = Toast.makeText(context, msgId, Toast.LENGTH_SHORT);
        if (centered) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        VdsAgent.showToast(toast);
    }

    /**
     * Multiplies by the screen density and adds 0.5 so the int cast rounds to nearest instead of
     * truncating. For example, 10dp at density 1.5 gives 15.0 + 0.5 = 15.5, which becomes 15; 3dp
     * at density 2.75 gives 8.25 + 0.5 = 8.75, which becomes 8.
     */
    public static int dipToPx(Context context, float dip) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }

    public static double msToSeconds(long ms) {
        // Dividing by 1000.0 keeps the fraction, so 1500 ms becomes 1.5 rather than 1.
        return ms / 1000.0;
    }

    public static long secondsToMs(double seconds) {
        // The long cast truncates toward zero, so 1.2345 seconds becomes 1234.5 and then 1234 ms.
        return (long) (seconds * 1000);
    }

    public static boolean isHuawei() {
        String brand = android.os.Build.BRAND;
        Logger.debug("test", "android  os_version_code" + android.os.Build.ID);
        // The brand is trimmed and lowercased before comparison, so " HUAWEI " still matches. A
        // null or empty brand returns false without calling trim.
        if (TextUtils.isEmpty(brand) || !brand.trim().toLowerCase().equals("huawei")) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only the active network is considered. getActiveNetworkInfo returns null when nothing is
        // active, and that case counts as not connected.
        return (info != null && info.isConnected());
    }

    public static boolean isNetworkTypeConnected(Context context, String networkName) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = cm.getAllNetworkInfo();
        // Walks every network the ConnectivityManager reports and returns true on the first one
        // whose type name matches case-insensitively and that is connected. For example, "wifi"
        // matches a network typed "WIFI".
        for (NetworkInfo ni : info) {
            if (ni.getTypeName().equalsIgnoreCase(networkName)
                    && ni.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared reference time for isIntervalElapsed. It starts at 0, so the first call returns true
     * for any interval smaller than the current epoch milliseconds.
     */
    public static long lastCheckTime = 0;
    /**
     * Clock reading taken by the most recent isIntervalElapsed call.
     */
    public static long currentCheckTime = 0;
    /**
     * The l suffix on the last factor makes the final multiplication long. 30*24*3600 = 2,592,000
     * is computed in int, and multiplying by 1000 as a long gives 2,592,000,000, which is larger
     * than Integer.MAX_VALUE.
     */
    public static long thirtyDaysMillis = 30 * 24 * 3600 * 1000l;

    /**
     * 判断是间隔多久
     *
     * @param time
     * @return
     */
    public static boolean isIntervalElapsed(long time) {
        // Both branches store the current time, so the gap is measured from the previous call, not
        // from the previous true result. With time = 1000 and lastCheckTime = 5000: a call at 5600
        // sees 600 and returns false; a call at 6400 sees 800 and returns false again, even though
        // 1400 ms have passed since 5000. The comparison is strict, so a gap exactly equal to time
        // returns false. The fields are static, so callers using different intervals move one
        // shared reference point.
        currentCheckTime = System.currentTimeMillis();
        if (currentCheckTime - lastCheckTime > time) {
            lastCheckTime = currentCheckTime;
            return true;
        } else {
            lastCheckTime = currentCheckTime;
            return false;
        }
    }

    public static String formatDateTime(long time) {
        // Uses the device default zone and locale. The output carries minutes but no seconds,
        // which is the same shape parseDateTime reads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return formatter.format(time);

    }

    public static String formatDate(long time, String pattern) {
        // A new formatter is created per call; an invalid pattern makes the SimpleDateFormat
        // constructor throw IllegalArgumentException.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(time);
    }

    public static long parseDate(String timeStr, String pattern) {
        // The text is interpreted as wall-clock time in the device default zone.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        Date date = null;
        try {
            date = formatter.parse(timeStr);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    public static String formatDateTimeInZone(long time, String timeZone) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // A null or empty zone keeps the device default. TimeZone.getTimeZone resolves an unknown
        // ID to GMT instead of failing.
        if (timeZone != null && !timeZone.isEmpty()) {
            TimeZone zone = TimeZone.getTimeZone(timeZone);
            formatter.setTimeZone(zone);
        }
        return formatter.format(time);

    }

    public static String formatShortDateTime(long time) {
        // Drops the year and keeps month, day, hour and minute.
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
        return formatter.format(time);

    }


    public static long parseDateTime(String timeStr) {
        // Uses the same pattern as formatDateTime, so that method's output parses back to the same
        // minute.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = null;
        try {
            date = formatter.parse(timeStr);

        } catch (ParseException e) {
            e.printStackTrace();

        }
        return date.getTime();
    }

    public static long parseDatePattern(String timeStr, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        Date date = null;
        try {
            date = formatter.parse(timeStr);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returns -1 when parsing fails; the stack trace is only printed.
        return date != null ? date.getTime() : -1l;
    }

    public static long parseDateInZone(String timeStr, String timeZone,
                                       String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        Date date = null;

        try {
            // The zone must be set before parse so the text is read as wall time in that zone. The
            // same text parsed with "UTC" and with "Asia/Shanghai" yields instants eight hours
            // apart.
            if (timeZone != null && !timeZone.isEmpty()) {
                TimeZone zone = TimeZone.getTimeZone(timeZone);
                formatter.setTimeZone(zone);
            }
            date = formatter.parse(timeStr);

        } catch (ParseException e) {
            e.printStackTrace();

        }
        if (date != null) {
            return date.getTime();
        } else {
            return -1l;
        }
    }

    public static String formatDateDots(long time) {
        // Dotted year.month.day form, delegated to formatDateWithPattern.
        return formatDateWithPattern(time, "yyyy.MM.dd");
    }

    public static String formatDateWithPattern(long time, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(time);
    }

    public static String formatDateInZone(long time, String timeZone,
                                          String pattern) {
        // Same as formatDateTimeInZone but with a caller-supplied pattern. A null or empty zone
        // falls back to the device default.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);

        if (timeZone != null && !timeZone.isEmpty()) {
            TimeZone zone = TimeZone.getTimeZone(timeZone);
            formatter.setTimeZone(zone);
        }
        return formatter.format(time);

    }

    public static final String formatRelativeTime(Context context, long upTime) {
        long now = System.currentTimeMillis();
        // Elapsed time uses whole seconds, truncated. An upTime in the future, or less than one
        // second old, yields deltaSecond <= 0 and the just_now text.
        long deltaSecond = (now - upTime) / 1000;

        if (deltaSecond <= 0) {
            return context.getString(R.string.just_now);
        }

        if (deltaSecond < 60) {
            // Under a minute, the label is the second count followed by a string resource: 42
            // seconds gives "42" plus seconds_ago.
            return deltaSecond + context.getString(R.string.seconds_ago);
        } else if (deltaSecond < 3600) {
            // Integer division floors the minutes, so 125 seconds gives 2 plus mins_ago.
            int minsCount = (int) (deltaSecond / 60);
            return minsCount + context.getString(R.string.mins_ago);
        } else if (deltaSecond < 86400) {
            SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
            String upday = dayFormat.format(upTime);
            String currentday = dayFormat.format(System.currentTimeMillis());
            // Between one hour and one day, the two-digit day of month decides the label. A post
            // at 23:30 viewed at 01:00 is 5400 seconds old, but its "dd" differs from today's, so
            // it shows yesterday 23:30 instead of "1" plus hours_ago. Comparing only the day of
            // month is enough here because the gap is under 24 hours.
            if (upday.equals(currentday)) {
                int hourCount = (int) (deltaSecond / 60 / 60);
                return hourCount + context.getString(R.string.hours_ago);
            } else {
                String upHour = new SimpleDateFormat("HH:mm").format(upTime);
                return context.getString(R.string.yesterday) + " " + upHour;
            }
        } else if (deltaSecond < 86400 * 2) {
            String upHour = new SimpleDateFormat("HH:mm").format(upTime);
            return context.getString(R.string.yesterday) + " " + upHour;
        } else if (deltaSecond < 86400 * 3) {
            String upHour = new SimpleDateFormat("HH:mm").format(upTime);
            return context.getString(R.string.beforeYesterday) + " " + upHour;
        } else if (deltaSecond < 86400 * 365) {
            // The withinTheYear string resource is used as a SimpleDateFormat pattern, so it must
            // hold a valid pattern in every translation.
            return new SimpleDateFormat(context.getString(R.string.withinTheYear)).format(upTime);
        } else {
            // Anything 365 days or older gets the full dotted date with the time.
            return new SimpleDateFormat("yyyy.MM.dd HH:mm").format(upTime);
        }
    }

    public static final String formatRelativeTimeWithToday(Context context, long upTime) {
        long now = System.currentTimeMillis();
        // Same thresholds as formatRelativeTime up to one day. Within a day, a same-calendar-day
        // post shows today plus the time instead of an hour count. There is no before-yesterday
        // step: anything from 48 hours to a year uses the withinTheYear pattern.
        long deltaSecond = (now - upTime) / 1000;

        if (deltaSecond <= 0) {
            return context.getString(R.string.just_now);
        }

        if (deltaSecond < 60) {
            return deltaSecond + context.getString(R.string.seconds_ago);
        } else if (deltaSecond < 3600) {
            int minsCount = (int) (deltaSecond / 60);
            return minsCount + context.getString(R.string.mins_ago);
        } else if (deltaSecond < 86400) {
            SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
            String upday = dayFormat.format(upTime);
            String currentday = dayFormat.format(System.currentTimeMillis());
            SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
            // Only the day of month is compared. Within 24 hours a different "dd" can only mean
            // the previous day.
            if (!upday.equals(currentday)) {
                // 昨天
                String upHour = hourFormat.format(upTime);
                return context.getString(R.string.yesterday) + " " + upHour;
            } else {
                return context.getString(R.string.today) + " " + hourFormat.format(upTime);
            }
        } else if (deltaSecond < 86400 * 2) {
            String upHour = new SimpleDateFormat("HH:mm").format(upTime);
            return context.getString(R.string.yesterday) + " " + upHour;
        } else if (deltaSecond < 86400 * 365) {
            return new SimpleDateFormat(context.getString(R.string.withinTheYear)).format(upTime);
        } else {
            // Older than a year, the label uses a fixed pattern with literal Chinese year, month
            // and day characters.
            return new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(upTime);
        }
    }

    public static String joinAddress(Context context, String country, String province, String city) {
        // The separator comes from the comma string resource, so it follows the app locale.
        String comma = context.getString(R.string.comma);
        String address = "";
        Logger.debug("Utility", "country = " + country);
        Logger.debug("Utility", "province = " + province);
        Logger.debug("Utility", "city = " + city);
        String[] country_filter = context.getResources().getStringArray(R.array.country_filter);
        String[] province_filter = context.getResources().getStringArray(R.array.province_filter);
        // Country and province are each dropped when null, empty, or an exact match for an entry
        // in their filter array. Each part that is kept is followed by the separator. The city is
        // always appended last.
        if (country != null && !country.isEmpty()) {
            boolean isFilter = false;
            // The loop keeps scanning after a match; the outcome only depends on whether any entry
            // matched.
            for (String s : country_filter) {
                if (s.equals(country)) {
                    isFilter = true;
                }
            }
            if (!isFilter) {
                address = country + comma;
            }
        }
        if (province != null && !province.isEmpty()) {
            boolean isFilter = false;
            for (String s : province_filter) {
                if (s.equals(province)) {
                    isFilter = true;
                }
            }
            if (!isFilter) {
                address = address + province + comma;
            }
        }

        address += city;

        // A trailing separator is removed when the city adds nothing. For example, a filtered
        // country, province "P" and city "" give "P," and then "P". The check looks at the last
        // character only, so it strips the separator only when the comma resource is one character
        // long. The isEmpty guard keeps substring from getting index -1.
        if (!address.isEmpty() && address.substring(address.length() - 1, address.length()).equals(comma)) {
            address = address.substring(0, address.length() - 1);
        }


        return address;
    }

    public static final NetValues parseNetValues(String rawData) {
        NetValues net = null;
        // Returns null for empty input or invalid JSON. Missing keys become "" through optString,
        // so a non-null NetValues can hold an empty code and an empty message.
        if (!TextUtils.isEmpty(rawData)) {
            try {
                JSONObject json = new JSONObject(rawData);
                String errorCode = json.optString("error_code");
                String msg = json.optString("prompt");
                net = new NetValues();
                net.setMsg(msg);
                net.setCode(errorCode);
            } catch (JSONException e) {
                Logger.e(e.toString());
            }
        }
        return net;
    }

    public static final int parseErrorCode(String rawData) {
        // -1 is the result when the text is not valid JSON or error_code is missing or not
        // numeric, because getInt throws JSONException in those cases.
        int errorCode = -1;
        JSONObject json = null;
        try {
            json = new JSONObject(rawData);
            errorCode = json.getInt("error_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errorCode;
    }

    public static final String parsePrompt(String rawData) {
        String result = null;
        // Returns null for null or empty input and for any exception while parsing. A missing
        // "prompt" key gives "" rather than null.
        if (rawData != null && !rawData.isEmpty()) {
            try {
                JSONObject resultJson = new JSONObject(rawData);
                result = resultJson.optString("prompt");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String joinWithBullet(String[] strings) {
        StringBuffer sb = new StringBuffer();
        if (strings != null) {
            // The bullet separator is written only before items after the first, so ["A","B","C"]
            // becomes "A • B • C". A single item comes back as itself, and a null array gives "".
            for (int i = 0, length = strings.length; i < length; i++) {
                if (i == 0) {
                    sb.append(strings[i]);
                } else {
                    sb.append(" • ");
                    sb.append(strings[i]);
                }
            }
        }
        return sb.toString();
    }


    public static String md5(String str) {
        StringBuffer md5 = new StringBuffer();
        try {
            // The string is turned into bytes with the platform default charset before hashing, so
            // non-ASCII input hashes differently under another default charset. A null str gives
            // "".
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (digest != null && str != null) {
                digest.update(str.getBytes());
                byte[] bytes = digest.digest();
                for (int i = 0; i < bytes.length; i++) {
                    // Each digest byte becomes two lowercase hex digits, high nibble first, so the
                    // 16-byte MD5 digest becomes 32 characters. The masks remove sign extension:
                    // byte 0xF0 is -16, and -16 & 0xF0 = 240, which shifted right by 4 is 15,
                    // giving 'f'. Its low nibble is 0, giving '0'.
                    char s = Character
                            .forDigit((bytes[i] & 0xF0) >> 4, 16);
                    md5.append(s);
                    s = Character.forDigit(bytes[i] & 0x0F, 16);
                    md5.append(s);
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5.toString();
    }

    public static final void openPhoto(Context context, String url) {
        // Opens ShowPhotoActivity with the image address in the "url" extra.
        Intent openPhoto = new Intent();
        openPhoto.setClass(context, ShowPhotoActivity.class);
        openPhoto.putExtra("url", url);
        context.startActivity(openPhoto);
    }

    public static final void openPhotoLocal(Context context, String url, boolean isLocalPhoto) {
        // Like openPhoto, but also passes the "local" flag.
        Intent openPhoto = new Intent();
        openPhoto.setClass(context, ShowPhotoActivity.class);
        openPhoto.putExtra("url", url);
        openPhoto.putExtra("local", isLocalPhoto);
        context.startActivity(openPhoto);
    }

    //获得程序版本名
    public static final String getAppVersionName(Context context) {
        // Returns "" when versionName is null or empty, or when the package lookup throws; the
        // exception is swallowed.
        String version_name = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            version_name = packageInfo.versionName;
            if (null == version_name || version_name.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
        }
        return version_name;
    }

    public static final void toHomePage(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, OblaRelActivity.class);
        // The "toHome" extra asks OblaRelActivity to return to its home screen.
        intent.putExtra("toHome", true);
        // CLEAR_TOP finishes any activities above an existing OblaRelActivity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static final void goHomeWithTab(Context context, String tabId) {
        // Same as toHomePage, and additionally passes the "currentTab" extra with the tab id.
        Intent intent = new Intent();
        intent.setClass(context, OblaRelActivity.class);
        intent.putExtra("toHome", true);
        intent.putExtra("currentTab", tabId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 隐藏键盘
     *
     * @param activity
     */
    public static final void hideInput(Activity activity) {
        // Does nothing when no view has focus, because the window token is taken from the focused
        // view.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void showInput(EditText view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both calls request SHOW_FORCED. The toggle passes HIDE_IMPLICIT_ONLY as its hide flag.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A hide flag of 0 hides the keyboard however it was shown, using the IMM obtained from
        // the given context.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void getFocus(View view) {
        // Enabling focus in touch mode lets requestFocus succeed on views that are not normally
        // focusable by touch.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    public static void closeKeybordQiangZhi(View view) {
        // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED, as showInput
        // does. closeKeyBordForce passes 0 and hides it even then.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void closeKeyBordForce(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isSameDay(long dateLong1, long dateLong2) {
        Calendar calDateA = Calendar.getInstance();
        Calendar calDateB = Calendar.getInstance();
        calDateA.setTimeInMillis(dateLong1);
        calDateB.setTimeInMillis(dateLong2);

        // Year and day of year are both compared in the default zone, so the same day-of-year in
        // two different years is not a match.
        return calDateA.get(Calendar.YEAR) == calDateB.get(Calendar.YEAR)
                && calDateA.get(Calendar.DAY_OF_YEAR) == calDateB
                .get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameDayOfDate(Date date1, Date date2) {
        Calendar calDateA = Calendar.getInstance();
        Calendar calDateB = Calendar.getInstance();
        // Same comparison as isSameDay, starting from Date objects.
        calDateA.setTime(date1);
        calDateB.setTime(date2);
        return calDateA.get(Calendar.YEAR) == calDateB.get(Calendar.YEAR)
                && calDateA.get(Calendar.DAY_OF_YEAR) == calDateB
                .get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 计算距离两个日期距离相差的天数
     *
     * @return
     */
    public static synchronized int daysBetween(long date1, long date2) {
        // Each instant is converted to a Julian day using the GMT offset in effect at that
        // instant, so daylight-saving changes are handled per date. The result is absolute, so
        // argument order does not matter. 23:00 on one day and 01:00 the next are two hours apart
        // but return 1.
        Time t1 = new Time();
        t1.set(date1);
        int d1 = Time.getJulianDay(date1, t1.gmtoff);
        t1.set(date2);
        int d2 = Time.getJulianDay(date2, t1.gmtoff);
        return Math.abs(d2 - d1);
    }

    public static boolean isWifiConnected(Context context) {
        // "WIFI" is matched against network type names without regard to case.
        return isNetworkTypeConnected(context, "WIFI");
    }

    public static long getAvailableSpace(String path) {
        // Falls back to 10 MiB (10,485,760 bytes) when StatFs throws, for example for a path that
        // does not exist.
        long availableSpare = 1024 * 1024 * 10;
        try {
            StatFs stat = new StatFs(path);

            long blockSize = stat.getBlockSize();
            // blockSize is a long, so the product with the int block count is computed in long and
            // cannot overflow int on large volumes.
            availableSpare = stat.getAvailableBlocks() * blockSize;

            Logger.debug("debug", "availableSpare = " + availableSpare);
            Logger.debug("debug", "path = " + path);
        } catch (Exception e) {
            Log.e(Utility.class.getSimpleName(), e.getMessage());
        }
        return availableSpare;
    }

    public static void setNeedSync(Context context, boolean needSync) {
        final SharedPreferences pri = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so isNeedSync reads the new value right after this call
        // returns.
        pri.edit().putBoolean("need_sync", needSync).commit();
    }

    public static boolean isNeedSync(Context context) {
        final SharedPreferences pri = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when the flag has never been written.
        return pri.getBoolean("need_sync", false);
    }

    /**
     * 向下取到小数点后两位
     *
     * @param longitude
     */
    public static float floorTo2Decimals(float longitude) {
        // Math.floor rounds toward negative infinity, not toward zero. 12.349 becomes 1234.9,
        // floors to 1234 and returns 12.34. -12.341 becomes -1234.1, floors to -1235 and returns
        // -12.35.
        longitude = (float) (Math.floor(longitude * 100) / 100);
        return longitude;
    }

    public static String toGpsCoordinateString(double latitude) {
        StringBuilder resultBuilder = new StringBuilder();
        // Produces the rational degrees/minutes/seconds text used by EXIF GPS tags, truncating
        // each part rather than rounding. For 31.5: degrees "31", minutes 0.5*60 = 30, seconds 0,
        // giving "31/1,30/1,0/1". For -31.5, the degree keeps its sign ("-31") while minutes and
        // seconds go through Math.abs, giving "-31/1,30/1,0/1".
        String degreesText = String.valueOf((int) latitude);
        double minutes = latitude % 1 * 60;
        String minutesText = String.valueOf(Math.abs((int) minutes));
        String secondsText = String.valueOf(Math.abs((int) (minutes % 1 * 60)));
        resultBuilder.append(degreesText).append("/1,").append(minutesText)
                .append("/1,").append(secondsText).append("/1");
        return resultBuilder.toString();
    }

    /**
     * 使用其它浏览器打开一个URL
     *
     * @param url
     */
    public static final void openUrl(String url, Context context) {
        Intent it = new Intent();
        // An ACTION_VIEW intent lets the system choose the app for the URI. startActivity throws
        // ActivityNotFoundException when no app can handle it.
        it.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        it.setData(content_url);
        context.startActivity(it);
    }

    public static final byte[] zipString(String data) {
        byte result[] = null;
        // Writes one entry named "0" holding the string's bytes in the platform default charset.
        // Returns null for null input or when an IOException occurs. The bytes are taken from baos
        // after closeEntry.
        if (data != null) {
            ByteArrayOutputStream baos = null;
            ZipOutputStream os = null;
            try {
                baos = new ByteArrayOutputStream();
                os = new ZipOutputStream(baos);
                ZipEntry entry = new ZipEntry("0");
                os.putNextEntry(entry);
                os.write(data.getBytes());
                os.closeEntry();
                result = baos.toByteArray();
            } catch (IOException e) {
            } finally {
                try {
                    if (os != null)
                        os.close();
                } catch (IOException e) {
                }

                try {
                    if (baos != null)
                        baos.close();
                } catch (IOException e) {
                }

            }
        }
        return result;
    }

    public static final String unzipToString(byte[] buf) {
        String result = null;
        // Reads only the first entry, in 1024-byte chunks, and decodes it with the platform
        // default charset. This matches what zipString writes. Null input, or an IOException
        // before decoding, returns null.
        if (buf != null) {
            ByteArrayOutputStream os = null;
            ByteArrayInputStream is = null;
            ZipInputStream zip = null;
            try {
                os = new ByteArrayOutputStream();
                is = new ByteArrayInputStream(buf);
                zip = new ZipInputStream(is);
                zip.getNextEntry();
                byte read[] = new byte[1024];
                int count = 0;
                while ((count = zip.read(read)) != -1) {
                    os.write(read, 0, count);
                }
                result = os.toString();
            } catch (IOException e) {
            } finally {
                // The streams are closed in reverse order of creation. Each close has its own
                // catch so one failure does not skip the others.
                try {
                    if (zip != null)
                        zip.close();
                } catch (IOException e) {
                }

                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                }

                try {
                    if (os != null)
                        os.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * 获得默认的中国区号数据
     *
     * @return
     */
    public static CountryCode getChinaCountryCode() {
        // A new object is built on each call, so callers can change it without affecting other
        // callers.
        CountryCode chinaCode = new CountryCode();
        chinaCode.setChName("中国");
        chinaCode.setEnName("China");
        chinaCode.setCountryCode("CN");
        chinaCode.setCountryNum("86");
        chinaCode.setFirstLetter("Z");

        return chinaCode;
    }

    public static Spannable prependDouhaoIcon(Drawable icon, String text) {
        // The first eight characters, "[douhao]", are covered by the image span, so the icon is
        // drawn in their place. The following space stays as a gap before the text.
        // INCLUSIVE_EXCLUSIVE extends the span to text inserted at its start.
        SpannableString spannable = new SpannableString("[douhao] " + text);
        ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
        spannable.setSpan(imageSpan, 0, "[douhao]".length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static SpannableStringBuilder addDouhaoSpan(Drawable icon, SpannableStringBuilder ssb) {
        // The span always covers characters 0 to 8 of ssb, whatever they are. Callers must pass
        // text that starts with the "[douhao]" placeholder, and text shorter than eight characters
        // makes setSpan throw IndexOutOfBoundsException.
        ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
        ssb.setSpan(imageSpan, 0, "[douhao]".length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }


    public static synchronized void setEllipsizedText(final TextView textView,
                                                      final String text, final int maxLines) {
        // The full text is set first so the layout pass measures it. The listener removes itself
        // on its first call, so truncation happens once.
        textView.setText(text);
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (textView.getLineCount() > maxLines) {
                    // getLineEnd(maxLines - 1) is the character offset where the last allowed line
                    // ends. Three characters are dropped to make room for "...". With maxLines 2
                    // and the second line ending at offset 58, the text keeps characters 0 to 55
                    // and then "...", 58 characters in total.
                    int index = textView.getLayout().getLineEnd(maxLines - 1);
                    String newText = ((textView.getText().subSequence(0,
                            index - 3)) + "...");
                    textView.setText(newText);
                } else {
                    textView.setText(text);
                }
            }
        });
    }

    public static synchronized void setEllipsizedTextWithIcon(final Context context, final TextView textView, final String text, final int maxLines, final Drawable douhaoRed) {
        // Built without the space that prependDouhaoIcon adds, so the icon sits directly against
        // the text.
        final String prefixedText = "[douhao]" + text;
        textView.setText(text);
        // A line count of 0 means the view has not been laid out yet, so the work is deferred to
        // the next layout pass. Otherwise the existing layout is used immediately.
        if (textView.getLineCount() == 0) {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (textView.getLineCount() > maxLines) {
                        int index = textView.getLayout().getLineEnd(maxLines - 1);
                        // Line breaks are measured on the text without the placeholder. The
                        // placeholder is added after cutting, then URLs are linked and the icon
                        // span replaces the placeholder.
                        String newText = ("[douhao]" + textView.getText().subSequence(0,
                                index - 3) + "...");
                        SpannableStringBuilder spanStrBuilder = linkifyOblaRelUrls(newText, context);
                        textView.setText(addDouhaoSpan(douhaoRed, spanStrBuilder));
                    } else {
                        SpannableStringBuilder spanStrBuilder = linkifyOblaRelUrls(prefixedText, context);
                        textView.setText(addDouhaoSpan(douhaoRed, spanStrBuilder));
                    }
                }
            });

        } else {
            if (textView.getLineCount() > maxLines) {
                int index = textView.getLayout().getLineEnd(maxLines - 1);
                // Same truncation as in the deferred branch, done immediately because a layout is
                // already available.
                String newText = ("[douhao]" + textView.getText().subSequence(0,
                        index - 3) + "...");
                SpannableStringBuilder spanStrBuilder = linkifyOblaRelUrls(newText, context);
                textView.setText(addDouhaoSpan(douhaoRed, spanStrBuilder));
            } else {
                SpannableStringBuilder spanStrBuilder = linkifyOblaRelUrls(prefixedText, context);
                textView.setText(addDouhaoSpan(douhaoRed, spanStrBuilder));
            }
        }
    }

    public static String getWeekdayName(long time) {
        String name = "";
        // Names come from the application's resources through the CrashApplication singleton, not
        // from a caller's context. The weekday is computed in the default time zone.
        Resources resources = CrashApplication.getInstance().getResources();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);// 获取星期
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                name = resources.getString(R.string.monday);
                break;
            case Calendar.TUESDAY:
                name = resources.getString(R.string.tuesday);
                break;
            case Calendar.WEDNESDAY:
                name = resources.getString(R.string.wednesday);
                break;
            case Calendar.THURSDAY:
                name = resources.getString(R.string.thursday);
                break;
            case Calendar.FRIDAY:
                name = resources.getString(R.string.friday);
                break;
            case Calendar.SATURDAY:
                name = resources.getString(R.string.saturday);
                break;
            case Calendar.SUNDAY:
                name = resources.getString(R.string.sunday);
                break;
        }
        return name;
    }

    public static String getWeekdayUpper(Context context, long time) {
        String name = "";
        // Returns fixed uppercase English names that do not depend on the device locale.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);// 获取星期
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                name = "MONDAY";
                break;
            case Calendar.TUESDAY:
                name = "TUESDAY";
                break;
            case Calendar.WEDNESDAY:
                name = "WEDNESDAY";
                break;
            case Calendar.THURSDAY:
                name = "THURSDAY";
                break;
            case Calendar.FRIDAY:
                name = "FRIDAY";
                break;
            case Calendar.SATURDAY:
                name = "SATURDAY";
                break;
            case Calendar.SUNDAY:
                name = "SUNDAY";
                break;
        }
        return name;
    }

    /**
     * 根据时间戳取出星期的缩写
     *
     * @param time
     * @return
     */
    public static String getWeekdayShort(long time) {
        String name = "";
        // Fixed three-letter English abbreviations that do not depend on locale.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);// 获取星期
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                name = "MON";
                break;
            case Calendar.TUESDAY:
                name = "TUE";
                break;
            case Calendar.WEDNESDAY:
                name = "WED";
                break;
            case Calendar.THURSDAY:
                name = "THU";
                break;
            case Calendar.FRIDAY:
                name = "FRI";
                break;
            case Calendar.SATURDAY:
                name = "SAT";
                break;
            case Calendar.SUNDAY:
                name = "SUN";
                break;
        }
        return name;
    }

    public static String getMonthAbbrUpper(int month) {
        // month is 1-based: 1 gives "JAN" and 12 gives "DEC". Any value outside 1 to 12 throws
        // ArrayIndexOutOfBoundsException.
        final String[] MONTH_LABELS = {"JAN", "FEB", "MAR", "APR", "MAY",
                "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
        return MONTH_LABELS[month - 1];

    }

    public static String getMonthAbbr(int month) {
        // 1-based title-case version of getMonthAbbrUpper, with the same 1 to 12 range.
        final String[] MONTH_LABELS = {"Jan", "Feb", "Mar", "Apr", "May",
                "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        return MONTH_LABELS[month - 1];

    }

    public static String getStoryTimeLabel(int hour, int minute) {
        String label = "";
        // Hour and minute are packed as hhmm, so 13:05 becomes 1305 and falls in the 1300 to 1599
        // afternoon range. Buckets are half-open. The 21:00 to 23:59 and 00:00 to 00:59 ranges
        // share one label. An hour of 24 or more, or a negative time, matches no branch and
        // returns "".
        int time = hour * 100 + minute;
        if (time >= 100 && time < 500) {
            // 凌晨
            label = "凌晨发生的故事";
        } else if (time >= 500 && time < 700) {
            // 清晨
            label = "清晨发生的故事";
        } else if (time >= 700 && time < 900) {
            // 早上
            label = "早上发生的故事";
        } else if (time >= 900 && time < 1100) {
            // 上午
            label = "上午发生的故事";
        } else if (time >= 1100 && time < 1300) {
            // 中午
            label = "中午发生的故事";
        } else if (time >= 1300 && time < 1600) {
            // 午后
            label = "午后发生的故事";
        } else if (time >= 1600 && time < 1900) {
            // 傍晚
            label = "傍晚发生的故事";
        } else if (time >= 1900 && time < 2100) {
            // 晚上
            label = "晚上发生的故事";
        } else if (time >= 2100 && time < 2300) {
            // 深夜
            label = "深夜发生的故事";
        } else if (time >= 2300 && time < 2400) {
            // 深夜
            label = "深夜发生的故事";
        } else if (time >= 0 && time < 100) {
            // 深夜
            label = "深夜发生的故事";
        }
        return label;

    }

    /**
     * 检查服务是否运行中
     *
     * @param serviceClassName
     * @param ctx
     * @return
     */
    public static boolean isServiceRunning(String serviceClassName, Context ctx) {
        // Matches on the fully qualified class name. Integer.MAX_VALUE puts no limit on how many
        // running services are listed.
        ActivityManager manager = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClassName)) {
                return true;
            }
        }
        return false;
    }

    public static String getSpotStoryTitle(Context ctx, SpotList spot, TripNew trip) {
        String result = "";
        boolean isFilled = false;
        // Fallback order: the spot's own text; then the spot name, if it has an album, formatted
        // with at_story; then the POI name formatted with at_story; then the trip name. A null
        // spot gives "", and a null trip at the last step leaves the empty text as it is.
        if (spot != null) {
            // 故事
            result = spot.getText();
            if (!TextUtils.isEmpty(result)) {
                isFilled = true;
            }
            if (TextUtils.isEmpty(result)) {
                // 相册有则用相册
                if (spot.hasAlbum() && !TextUtils.isEmpty(spot.getSpotName())) {
                    result = spot.getSpotName();
                    result = String.format(ctx.getResources().getString(R.string.at_story), result);
                    isFilled = true;
                }

                if (!isFilled) {
                    // 相册没有则用地点
                    SpotList.NetPoi poi = spot.getPoi();
                    if (poi != null && !TextUtils.isEmpty(poi.name)) {
                        result = String.format(ctx.getResources().getString(R.string.at_story), poi.name);
                        isFilled = true;
                    }
                }

                // 都没有则用游记标题
                if (!isFilled) {
                    if (trip != null) {
                        result = trip.getName();
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获得地点标题
     *
     * @param ctx
     * @param spot
     * @return
     */
    public static String getSpotTitle(Context ctx, SpotList spot) {
        String result = "";
        if (spot != null) {
            // Uses the album spot name first, then the POI name. If neither is set, it uses the
            // tour time as HH:mm inside the happen_story text.
            if (spot.hasAlbum() && !TextUtils.isEmpty(spot.getSpotName())) {
                result = spot.getSpotName();
            } else if (!TextUtils.isEmpty(spot.getPoi().name)) {
                result = spot.getPoi().name;
            } else {
                Date date = ISODateUtils.parse(spot
                        .getDateTour());
                String time = Utility.formatDateWithPattern(
                        date.getTime(), "HH:mm");
                result = String.format(
                        ctx.getString(R.string.happen_story), time);
            }
        }
        return result;
    }

    public static String getFileExtension(String url) {
        String result = "";
        if (!TextUtils.isEmpty(url)) {
            int index = url.lastIndexOf('.');
            // Takes the text after the last dot, so "a/b.jpg" gives "jpg". It returns "" when
            // there is no dot or the dot is the last character, as in "file.".
            if (index > -1 && index < url.length() - 1) {
                result = url.substring(index + 1);

            }
        }
        return result;
    }

    /**
     * 检查是否正在上传行程
     *
     * @param ctx
     * @return
     */
    public static boolean isUploadingWithTip(Context ctx) {
        SpotOfflineCachePreference preference = SpotOfflineCachePreference
                .getInstance(ctx);
        int status = preference.getUploadState();
        boolean isFirst = preference.hasCache();
        // True only when the upload service is running, an offline cache exists, and the stored
        // state is not STATE_FINISHED. In that case it also shows the check_uploading_tips toast,
        // so callers only need to stop their action.
        if (Utility.isServiceRunning(UploadSpotService.class.getName(), ctx)
                && isFirst && status != SpotOfflineCachePreference.STATE_FINISHED) {
            // 有后台线程正在上传，显示提示
            ToastUtils.showToast(ctx, R.string.check_uploading_tips);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 文本中linkify 分享链接
     *
     * @param text
     * @return
     */
    public static SpannableStringBuilder linkifyOblaRelUrls(String text, Context context) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // Matches an optional http, https or ftp scheme, then at most one alphanumeric label
        // before the fixed host name, then a path of letters, digits and slashes only. A match
        // stops at characters such as "?", "-" or ".".
        String urlpatternString = "(?:(?:https|http|ftp)\\:\\/\\/)?(?:[0-9a-zA-Z]+\\.)?journeyapp\\.example[0-9a-zA-Z\\/]*";
        Pattern urlpattern = Pattern.compile(urlpatternString);
        Matcher matcher = urlpattern.matcher(ssb);
        Matcher m = urlpattern.matcher(ssb);
        // Each match gets its own LinkClickableSpan carrying the matched text.
        while (m.find()) {
            applyLinkSpan(ssb, m, context);
        }
        return ssb;
    }

    private static void applyLinkSpan(SpannableStringBuilder ssb, Matcher m, final Context context) {
        int start = m.start();
        int end = m.end();
        LinkClickableSpan span = new LinkClickableSpan(m.group(), context);
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a link outside the clickable
        // span.
        ssb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    //根据app的渠道号确定ua中的渠道
    public static String getUserAgent(Context context) {
        String channel = ChannelUtils.getChannel(context);
        String model = Build.MODEL;
        // Model, brand and device are passed through EncodeUtils only when needsEncode reports it.
        // Empty values are left unchanged.
        if (!TextUtils.isEmpty(model) && EncodeUtils.needsEncode(model)) {
            model = EncodeUtils.encode(model);
        }

        String brand = Build.BRAND;
        if (!TextUtils.isEmpty(brand) && EncodeUtils.needsEncode(brand)) {
            brand = EncodeUtils.encode(brand);
        }

        String device = Build.DEVICE;
        if (!TextUtils.isEmpty(device) && EncodeUtils.needsEncode(device)) {
            device = EncodeUtils.encode(device);
        }
        // The result has the form app/android/version/language/channel (android OS release) device
        // deviceInfo (model,brand). The language comes from the default Locale.
        String ua = "JourneyApp/android/" + Utility.getAppVersionName(context)
                + "/" + Locale.getDefault().getLanguage() + "/" + channel
                + " (android OS" + Build.VERSION.RELEASE + ")" + " " + device
                + " " + CrashApplication.deviceInfo + " (" + model + "," + brand + ")";
        return ua;
    }

    public static String getShareUserAgent(Context context) {
        String channel = ChannelUtils.getChannel(context);
        // The language part is fixed to "zh" here. The leading " @" lets the string be appended to
        // an existing user agent.
        return " @JourneyApp/android/" + Utility.getAppVersionName(context) + "/" + "zh" + "/" + channel;
    }

    public static void downloadAndSavePhoto(final String url, final Context context, final Handler handler) {
        // Fetches the bitmap through FrescoManager and passes it to saveBitmapToFile. On failure
        // nothing is saved and no message is shown.
        FrescoManager.loadUrl(url).fetchBitmap(context, new ImageResponseListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                saveBitmapToFile(context, handler, url, bitmap);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    public static void downloadAndSaveLocalPhoto(final String url, final Context context, final Handler handler) {
        // Same as downloadAndSavePhoto, but loads from a local file path, which also becomes the
        // name hash.
        FrescoManager.loadFile(url).fetchBitmap(context, new ImageResponseListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                saveBitmapToFile(context, handler, url, bitmap);
            }

            @Override
            public void onFailure() {

            }
        });
    }

    private static void saveBitmapToFile(final Context context, Handler handler, final String url, Bitmap bitmap) {
        // Scaling runs on the thread that delivers the image callback. Only the file writing runs
        // on the handler's thread.
        final Bitmap scaledBitmap = OblaRelShare.scaleBitmap(bitmap);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The file name is md5(url) plus ".jpg" (32 hex characters), so saving the same
                // URL again replaces the earlier file. The old file is deleted first so
                // createNewFile can succeed.
                String photoPath = PathUtility.getDcimDir().getPath() + File.separator + md5(url) + ".jpg";
                File photoFile = new File(photoPath);
                if (photoFile.exists()) {
                    photoFile.delete();
                    Logger.e("file is exists");
                }
                try {
                    if (photoFile.createNewFile()) {
                        FileOutputStream out = new FileOutputStream(photoFile);
                        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                            // JPEG at quality 100. Compression is skipped when the bitmap is null
                            // or already recycled.
                            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        }
                        out.flush();
                        out.close();
                    }
                    String photoPathLast = photoFile.getAbsolutePath();
                    if (!TextUtils.isEmpty(photoPathLast)) {
                        // The media scan makes the gallery index the new file, and a long toast
                        // shows its path. An IOException ends the task with no scan and no toast.
                        scanMediaFile(photoPathLast, context);
                        Utility.showToastWithDuration(context, context.getString(R.string.tv_save_photo_path, photoPathLast), Toast.LENGTH_LONG);
                    }
                } catch (IOException e) {
                }
            }
        });
    }

    public static void scanMediaFile(String path, Context context) {
        // Null MIME types let the scanner infer the type from the file extension. No completion
        // callback is registered.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * 设置状态栏颜色
     *
     * @param activity
     * @param colorId
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyStatusBarColor(Activity activity, int colorId) {
        // Does nothing before Lollipop. On newer versions the window must draw system bar
        // backgrounds and must not use a translucent status bar, or setStatusBarColor has no
        // visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(activity.getResources().getColor(colorId));
        }
    }

    /**
     * 设置默认状态栏颜色
     * 使用  Utility.setStatusBarColor(this);
     *
     * @param activity
     */
    public static void setStatusBarColor(Activity activity) {
        // Applies the app's default dark primary color through applyStatusBarColor.
        applyStatusBarColor(activity, R.color.bread_darkprimary);
    }

    public static void showDialogWithOblaRelStyle(AlertDialog alertDialog) {
        // show() must come first because the dialog's title, message and buttons do not exist
        // until then, and findViewById would return null. Only the title, message and negative
        // button get custom colors; the positive button only gets a new text size.
        alertDialog.show();
        TextView alertTitle = (TextView) alertDialog.findViewById(R.id.alertTitle);
        TextView alertMsg = (TextView) alertDialog.findViewById(android.R.id.message);
        Button btnNegative = alertDialog.getButton(alertDialog.BUTTON_NEGATIVE);
        Button btnPositive = alertDialog.getButton(alertDialog.BUTTON_POSITIVE);
        alertTitle.setTextSize(16);
        alertTitle.setTextColor(Color.rgb(74, 189, 204));
        alertTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        alertMsg.setTextSize(12);
        btnNegative.setTextSize(14);
        btnNegative.setTextColor(Color.rgb(189, 189, 189));
        btnPositive.setTextSize(14);
    }

    public static String formatFileTimestamp(long timeMillis) {
        // Underscores replace separators so the timestamp contains no spaces or colons and can be
        // used in a file name.
        return formatDate(timeMillis, "yyyy_MM_dd_HH_mm_ss");
    }

    /**
     * True when the user chose the Google map mode; navigation then goes through a web page
     * instead of an installed map app.
     */
    public static boolean useWebNavigation() {
        return CrashApplication.getContext().getSharedPreferences("SwitchMapModeConfig",
                Context.MODE_PRIVATE).getBoolean("GoogleMapMode", false);
    }

    public static boolean isMainThread() {
        // Compares the current thread with the main looper's thread, so it is true only on the UI
        // thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

}
