/*
 * Gathers static helpers for the terminal app: string cleanup and number parsing, date parsing and
 * formatting, distance on a sphere, button and window styling, dialogs, an info notification,
 * launching and detecting a navigation app, and sound playback. Many methods read global state
 * from TerminalSettings, notably appContext, which has to be set before the methods that take no
 * Context run. Alert and message sounds use two separate MediaPlayer fields, both guarded by the
 * public lock. playAlert returns a start-time handle that a caller later passes to stopSound, and
 * a lower level never interrupts a higher one still recorded in lastPlayLevel.
 */
package pl.pridatro.terminal;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.data.Constants;
import app.data.ForegroundTracker;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Zbiór metod użytkowych.
 */

public class TerminalUtils {
    // obiekt używany do synchronizacji w wątkach wywołujących metody tu zawarte
    public static final Object lock = new Object();

    // odtwarzacz dźwięku
    private static MediaPlayer player = null;
    // kiedy zaczął grać dźwięk aktualnie odtwarzany - chyba, że nie gra nic
    private static long playStartTime = Constants.NO_SOUND;
    // jaki poziom ostatni raz był odtwarzany
    private static long lastPlayLevel = 0L;
    // odtwarzacz dźwięku
    private static MediaPlayer messagePlayer = null;

    /**
     * Conversion factors used by greatCircleDistance: radiansPerDegree times degreesPerRadian is
     * 1, and kmPerDegree is the length in km of one degree of arc on the sphere the distance is
     * measured on.
     */
    static double kmPerDegree = 111.31948333333334,
                  degreesPerRadian = 57.29577951,
                  radiansPerDegree = 0.017453292520882225;


    /**
     * Stops and frees only the player used by playSelectedSound; the alert player in player is
     * left alone. Running under lock keeps it from racing with playSelectedSound building a new
     * player.
     */
    public static void stopMessageSound() {
        synchronized(TerminalUtils.lock) {
            if (TerminalUtils.messagePlayer != null) {
                // stop is called only while playing, release then frees the player in any state,
                // and nulling the field makes the next playSelectedSound create a fresh one.
                if (TerminalUtils.messagePlayer.isPlaying()) TerminalUtils.messagePlayer.stop();
                TerminalUtils.messagePlayer.release();
                TerminalUtils.messagePlayer = null;
            }
        }
    }

    /**
     * Keeps only digit characters, in order, e.g. "a1b2-3" gives "123"; a string without digits
     * gives "".
     */
    public static String keepDigits(String s) {
        String t = "";
        for (int i = 0; i < s.length(); i++)
            if (Character.isDigit(s.charAt(i)))
                t += s.charAt(i);
        return t;
    }

    /**
     * Like keepDigits but also keeps '.', so "12.5 km" gives "12.5"; a comma is dropped ("12,5"
     * gives "125") and several dots all survive ("v1.2.3" gives "1.2.3"), so the result need not
     * parse as a number.
     */
    public static String keepNumeric(String s) {
        String t = "";
        for (int i = 0; i < s.length(); i++)
            if (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')
                t += s.charAt(i);
        return t;
    }

    /**
     * Starts the navigation app chosen by TerminalSettings.navApp toward the selected point, doing
     * nothing if either coordinate is empty. Codes 2 to 5 each target one package, 0 and 1 open
     * two different map intents, and any other code takes the same branch as 1. Only code 3 passes
     * the coordinates as extras. If no activity can take the intent, the text in rec is shown as a
     * toast instead.
     */
    public static void launchNavigation() {
        if (TerminalSettings.selectedLat.length() == 0 || TerminalSettings.selectedLon.length() == 0)
            return;

        Intent intent;
        // Default toast text for codes 0 and 1; each other branch replaces it with a message
        // naming its own app.
        String rec = "Prosz\u0119 zainstalowa\u0107 aplikacj\u0119 Google Maps.";

        if (TerminalSettings.navApp == 3) {
            intent = new Intent("com.mapswithme.maps.pro.action.BUILD_ROUTE");
            intent.setPackage("com.mapswithme.maps.pro");
            // Unparseable coordinates end the call silently, before anything is started.
            try {
                intent.putExtra("lat_to", Double.parseDouble(TerminalSettings.selectedLat.toString()));
                intent.putExtra("lon_to", Double.parseDouble(TerminalSettings.selectedLon.toString()));
            } catch (Exception e) {
                return;
            }
            intent.putExtra("router", "vehicle");
            // FLAG_ACTIVITY_NEW_TASK is set in every branch because the activity is started from
            // appContext rather than from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            rec = "Nie mo\u017cna uruchomi\u0107 aplikacji Maps.Me.";
        }
        else
        if (TerminalSettings.navApp == 4) {
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setPackage("net.osmand");
            intent.setData(Uri.parse("google.navigation:"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            rec = "Nie mo\u017cna uruchomi\u0107 aplikacji OsmAnd.";
        }
        else
        if (TerminalSettings.navApp == 5) {
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setPackage("com.waze");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            rec = "Nie mo\u017cna uruchomi\u0107 aplikacji Waze.";
        }
        else
        if (TerminalSettings.navApp == 2) {
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            File file = new File(TerminalSettings.appContext.getFilesDir().getAbsolutePath() + "/pridatro_am.atm");
            intent.setData(Uri.parse("file://" + file.getAbsolutePath()));
            intent.setPackage("pl.aqurat.automapa");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            rec = "Nie mo\u017cna uruchomi\u0107 aplikacji AutoMapa.";
        }
        else {
            if (TerminalSettings.navApp == 0) {
                // Code 0 opens the maps activity by explicit class name with a plain web maps URL.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps"));
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            }
            else {
                // Code 1 and any unknown code open driving navigation mode in the same package.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:/?mode=d"));
                intent.setPackage("com.google.android.apps.maps");
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            TerminalSettings.appContext.startActivity(intent);
        }
        catch (ActivityNotFoundException | FileUriExposedException e) {
            Toast.makeText(TerminalSettings.appContext, rec, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns an XML attribute with a leading space so several can be appended after an element
     * name, e.g. intAttribute("id", 5) gives  id="5". These are instance methods, so callers need
     * a TerminalUtils object.
     */
    public String intAttribute(String name, int val) {
        return " " + name + "=\"" + Integer.toString(val) + "\"";
    }

    /**
     * Same as intAttribute for text; escapeXml keeps quotes and line breaks in val from ending the
     * double-quoted value, e.g. a"b is written as a&quot;b.
     */
    public String stringAttribute(String name, String val) {
        return " " + name + "=\"" + escapeXml(val) + "\"";
    }

    /**
     * Ampersands must be replaced first, otherwise the "&" of every entity added by the later
     * replacements would be escaped again, for example "<" would end up as "&amp;lt;".
     */
    public String escapeXml(String s) {
        // converts XML special characters, line breaks and tabs to XML entities
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
                .replace("\n", "&#10;").replace("\t", "&#9;").replace("\r", "&#13;");
    }

    /**
     * Removes whitespace at the start only; the ^ anchor leaves later runs intact, and an
     * all-whitespace string becomes "".
     */
    public static String trimLeading(String s) {
        return s.replaceAll("^\\s+", "");
    }

    /**
     * Mirror of trimLeading: the $ anchor removes only the whitespace run that ends the string.
     */
    public static String trimTrailing(String s) {
        return s.replaceAll("\\s+$", "");
    }

    /**
     * Turns every character that is neither a digit nor a space into a space, then collapses runs
     * of spaces, e.g. "12-3/45" gives "12 3 45" and "1--2" gives "1 2". Replacing with a space
     * keeps the length, so index i stays valid while s changes; leading and trailing spaces are
     * kept.
     */
    public static String normalizeSpaces(String s) {
        // replace swaps every occurrence of that character at once, so later copies are already
        // spaces when the loop reaches them.
        for (int i = 0; i < s.length(); i++)
            if (!Character.isDigit(s.charAt(i)) && s.charAt(i) != ' ')
                s = s.replace(s.charAt(i), ' ');
        // One replaceAll pass turns three spaces into two, so the loop repeats until no double
        // space is left.
        while (s.contains("  "))
            s = s.replaceAll("  ", " ");
        return s;
    }

    /**
     * Sets one of four fixed gradient backgrounds; type 1 picks its colours by
     * TerminalSettings.themeIndex, and a type outside 0 to 3 leaves the background unchanged.
     */
    public static void setGradientBackground(View v, int type) {
        if (type == 0)
            v.setBackgroundDrawable(new RoundedGradient(new int[] {0xff200000, 0xff700000}, 0).withAlphaPercent(0));
        if (type == 1)
            v.setBackgroundDrawable(new RoundedGradient(TerminalSettings.themeIndex == 0 ? new int[] {0xff00B800, 0xffA04000} : new int[] {0xff001800, 0xff4E4F00}, 0).withAlphaPercent(0));
        if (type == 2)
            v.setBackgroundDrawable(new RoundedGradient(new int[] {0xff00B800, 0xff40B840}, 0).withAlphaPercent(10));
        if (type == 3)
            v.setBackgroundDrawable(new RoundedGradient(new int[] {0xff002000, 0xff505000}, 0).withAlphaPercent(10));
    }

    /**
     * Maps each Polish letter to the character at the same index in plE, so both strings must keep
     * the same length and order; ż and ź both become z, e.g. "Łódź" gives "Lodz". Other characters
     * pass through.
     */
    public static String removePolishDiacritics(String text) {
        String plDiacritics = "ąćęłńóśżźĄĆĘŁŃÓŚŻŹ";
        String plE = "acelnoszzACELNOSZZ";
        for (int i = 0; i < plDiacritics.length(); i++)
            text = text.replace(plDiacritics.charAt(i), plE.charAt(i));
        return text;
    }

    /**
     * Formats the calendar's time with the pattern in the default locale; an invalid pattern is
     * logged and gives "" instead of an exception.
     */
    public static String formatCalendar(Calendar calendar, String format) {
        SimpleDateFormat sdf = null;
        try {
            sdf = new SimpleDateFormat(format);
        } catch (IllegalArgumentException ex) {
            Log.e("PridaTro Terminal", "CalendarToString - IllegalArgumentException");
        }
        if (sdf == null)
            return "";
        else
            return sdf.format(calendar.getTime());
    }

    /**
     * Logs heap figures in KB using integer division. The last figure adds the free part of the
     * current heap to the room the heap can still grow by; with max 256 MB, allocated 64 MB and
     * free 16 MB it shows 16 + 192 = 208 MB.
     */
    public static void logMemoryUsage() {
        Runtime rt = Runtime.getRuntime();
        NumberFormat nf = NumberFormat.getInstance();

        long maxMemory = rt.maxMemory();
        long totalMemory = rt.totalMemory();
        long freeMemory = rt.freeMemory();


        Log.e("@ MEMORY @", "\nfree memory: " + nf.format(freeMemory / 1024)
                        + "\nallocated memory: " + nf.format(totalMemory / 1024)
                        + "\nmax memory: " + nf.format(maxMemory / 1024)
                        + "\ntotal free memory: " + nf.format((freeMemory + (maxMemory - totalMemory)) / 1024)
                        + "\n\n");
    }

    /**
     * Builds, shows and returns a cancelable dialog whose single button cancels it; an empty title
     * is not set at all. Returning the shown dialog lets the caller dismiss it later.
     */
    public static AlertDialog showDialog(Context context, String title, String message, String buttonText, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title.length() > 0)
            builder.setTitle(title);

        builder.setMessage(message);
        builder.setIcon(icon);
        builder.setCancelable(true);

        builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Spherical law of cosines: the central angle acos(sin φ1 sin φ2 + cos φ1 cos φ2 cos Δλ) is
     * turned from radians to degrees, then to km via kmPerDegree. Two points on one meridian a
     * degree of latitude apart give a one-degree angle, so about 111.32 km. Longitude comes before
     * latitude in the arguments.
     */
    public static double greatCircleDistance(double lon1, double lat1, double lon2, double lat2) {
        double v = Math.abs(Math.acos(
                Math.sin(radiansPerDegree*lat1)*Math.sin(radiansPerDegree*lat2)
               +Math.abs(Math.cos(lat1*radiansPerDegree))*Math.abs(Math.cos(lat2*radiansPerDegree))*Math.cos(Math.abs(lon1 - lon2)*radiansPerDegree)
            ))*degreesPerRadian*kmPerDegree;
        return v;
    }

    /**
     * Returns the distance in 1/100000 km, i.e. centimetres, truncated toward zero; 1 km gives
     * 100000. The largest angle, 180 degrees, gives about 20037.5 km, i.e. 2003750000, still below
     * Integer.MAX_VALUE 2147483647, so every pair of points fits.
     */
    public static int greatCircleDistanceScaled(double lon1, double lat1, double lon2, double lat2) {
        return (int)(100000*greatCircleDistance(lon1, lat1, lon2, lat2));
    }

    // keeps the screen on, shows the window over the lock screen and, unless disabled, turns the screen on
    public static void addWindowFlags(Window window) {
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // FLAG_TURN_SCREEN_ON is added only when TerminalSettings.hideStatusBar is false; addFlags
        // ORs into the window's flags, so flags set earlier stay.
        flags |= TerminalSettings.hideStatusBar ? 0 : WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        window.addFlags(flags);
    }

    /**
     * Converts each string in order; one non-numeric entry throws NumberFormatException and no
     * list is returned. An empty list gives an empty list.
     */
    public static List<Integer> parseIntList(List<String> list) {
        List<Integer> resList = new ArrayList<Integer>();
        for (int i = 0; i < list.size(); i++)
            resList.add(Integer.parseInt(list.get(i)));
        return resList;
    }

    // parse date and time out of a string and return a calendar instance

    public static Calendar parseCalendar(String dateTime) {
        // The format is chosen by length: 10 characters for a date, 16 for date with hours and
        // minutes, 19 or 23 for date with seconds. With 23 characters parse stops after the
        // seconds and ignores the last four, since DateFormat.parse(String) need not consume the
        // whole text. Any other length, or text that does not match, gives null.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = null;
        if (dateTime.length() == 10)
            format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        else
        if (dateTime.length() == 16)
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        else
        if (dateTime.length() == 19 || dateTime.length() == 23)
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        if (format != null) {
            try {
                // setTime replaces every field of the calendar from getInstance, so time parts
                // absent from the pattern come out as zero in the default time zone.
                calendar.setTime(format.parse(dateTime));
            } catch (ParseException ex) {
                Log.e("PridaTro Terminal", "StringToCalendar - ParseException");
                return null;
            }
            return calendar;
        }
        else
            return null;
    }

    /**
     * Places the icon above the button text. Before API 23 the bitmap is scaled to
     * fast_menu_image_size divided by the screen density, so a dimension given as 48dp yields a
     * 48-pixel square on any screen, and bmpId must be a bitmap or the cast fails. From API 23 the
     * icon replaces the icon_fast layer of the icon_menu_fast layer list and the whole list is
     * used.
     */
    public static void setButtonIcon(Context ctx, Button button, int bmpId) {
        ctx.getResources().getDisplayMetrics();
        ctx.getResources().getDimension(R.dimen.main_menu_image_size);
        ctx.getResources().getInteger(R.integer.res_id);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            int imageSize = (int)(ctx.getResources().getDimension(R.dimen.fast_menu_image_size)/ctx.getResources().getDisplayMetrics().density);
            BitmapDrawable drawable = (BitmapDrawable)ctx.getResources().getDrawable(bmpId);
            Bitmap bitmap = drawable.getBitmap();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true);
            Drawable resizedDrawable = new BitmapDrawable(ctx.getResources(), scaledBitmap);
            button.setCompoundDrawablesWithIntrinsicBounds(null, resizedDrawable, null, null);
        }
        else {
            LayerDrawable backgroundImage = (LayerDrawable) ctx.getResources().getDrawable(R.drawable.icon_menu_fast);
            Drawable icon = ctx.getResources().getDrawable(bmpId);
            backgroundImage.setDrawableByLayerId(R.id.icon_fast, icon);
            button.setCompoundDrawablesWithIntrinsicBounds(null, backgroundImage, null, null);
        }
    }

    /**
     * Same scheme as setButtonIcon for an ImageButton, with hamburger_image_size before API 23 and
     * the icon_burger layer of icon_hamburger from API 23; the result becomes the button's image
     * instead of a compound drawable.
     */
    public static void setImageButtonIcon(Context ctx, ImageButton button, int bmpId) {
        ctx.getResources().getDisplayMetrics();
        ctx.getResources().getDimension(R.dimen.main_menu_image_size);
        ctx.getResources().getInteger(R.integer.res_id);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            int imageSize = (int)(ctx.getResources().getDimension(R.dimen.hamburger_image_size)/ctx.getResources().getDisplayMetrics().density);
            BitmapDrawable drawable = (BitmapDrawable)ctx.getResources().getDrawable(bmpId);
            Bitmap bitmap = drawable.getBitmap();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true);
            Drawable resizedDrawable = new BitmapDrawable(ctx.getResources(), scaledBitmap);
            button.setImageDrawable(resizedDrawable);
        }
        else {
            LayerDrawable backgroundImage = (LayerDrawable) ctx.getResources().getDrawable(R.drawable.icon_hamburger);
            Drawable icon = ctx.getResources().getDrawable(bmpId);
            backgroundImage.setDrawableByLayerId(R.id.icon_burger, icon);
            button.setImageDrawable(backgroundImage);
        }
    }

    /**
     * Plays the sound for a level and returns a handle for stopSound. Levels above 100 go to
     * playSelectedSound on the separate message player and return 0. Level 2 loops the alert sound
     * and level 1 plays the message sound once, each only when the ring volume is not zero; either
     * may also vibrate for 2 seconds. The handle is the elapsedRealtime at which playback started.
     */
    public static long playAlert(int level) {
        long v;

        if (level > 100) { // playing a selected sound
            playSelectedSound(level);
            return 0;
        }

        synchronized(lock) {
            // An equal level passes this check, so a second alert restarts the alert sound and a
            // new message replaces the current one.
            if (level < lastPlayLevel) // lower level than the one already playing - don't start playing
                return Constants.NO_SOUND;

            // stop the previous sound
            stopSound(Constants.ANY_SOUND);

            // stopSound above released the old player and reset the handle and level, so a new
            // MediaPlayer is created here in the idle state that setDataSource requires.
            if (level == 2 /* alert */) {
                if (TerminalSettings.alertUri.length() > 0) {
                    try {
                        if (player == null)
                            player = new MediaPlayer();
                        player.setDataSource(TerminalSettings.appContext, Uri.parse(TerminalSettings.alertUri));

                        final AudioManager audioManager = (AudioManager) TerminalSettings.appContext.getSystemService(Context.AUDIO_SERVICE);
                        // With the ring volume at zero the player keeps its data source but never
                        // starts, the handle and level stay reset, and the vibration below still
                        // runs.
                        if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                            player.setAudioStreamType(AudioManager.STREAM_RING);
                            // Looping keeps the alert sounding until stopSound gets its handle or
                            // ANY_SOUND, or an equal or higher level replaces it.
                            player.setLooping(true);
                            player.prepare();
                            player.start();

                            playStartTime = SystemClock.elapsedRealtime();
                            lastPlayLevel = level;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (TerminalSettings.alertVibrate) {
                    Vibrator v1 = (Vibrator) TerminalSettings.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    v1.vibrate(2 * 1000);
                }
            } else if (level == 1 /* message */) {
                if (TerminalSettings.messageUri.length() > 0) {
                    try {
                        if (player == null)
                            player = new MediaPlayer();
                        player.setDataSource(TerminalSettings.appContext, Uri.parse(TerminalSettings.messageUri));

                        final AudioManager audioManager = (AudioManager) TerminalSettings.appContext.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                            player.setAudioStreamType(AudioManager.STREAM_RING);
                            // The message plays once, yet lastPlayLevel stays 1 after it ends
                            // until stopSound resets it, so level 0 calls are refused in the
                            // meantime.
                            player.setLooping(false);
                            player.prepare();
                            player.start();

                            playStartTime = SystemClock.elapsedRealtime();
                            lastPlayLevel = level;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (TerminalSettings.messageVibrate) {
                    Vibrator v2 = (Vibrator) TerminalSettings.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    v2.vibrate(2 * 1000);
                }
            }

            // Read under the lock so the handle matches the sound started in this call; it stays
            // NO_SOUND when nothing was started.
            v = playStartTime; // handle of the sound being played
        }

        return v;
    }

    /**
     * Stops the alert player only when soundValue is the current handle or ANY_SOUND, so an old
     * handle from a sound already replaced cannot cut off a newer one; NO_SOUND is always ignored.
     * Stopping clears the handle and level so any level can play next.
     */
    public static void stopSound(long soundValue) {
        synchronized(lock) {
            if (soundValue == Constants.NO_SOUND)
                return;
            // stop only the given sound, or whatever is playing
            if (soundValue != playStartTime && soundValue != Constants.ANY_SOUND)
                return;
            if (player != null) {
                if (player.isPlaying()) player.stop();
                player.release();
                player = null;
            }
            playStartTime = Constants.NO_SOUND;
            lastPlayLevel = 0L;
        }
    }

    /**
     * Shows an info notification with the given string resource only when overlayNotRequired is
     * set, on API 26 or later where NotificationChannel exists, and while the app is neither
     * visible nor in the foreground.
     */
    public static void showInfoNotification(int resourceId) {
        if (!TerminalSettings.overlayNotRequired)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        // no notification when the app is visible or in the foreground
        if (ForegroundTracker.isVisibleOrForeground())
            return;

        String message = TerminalSettings.appContext.getResources().getString(resourceId);

        NotificationChannel notificationChannel = new NotificationChannel("PridaTro_Terminal_App_Info_Cannel", "Powiadomienie z aplikacji", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = TerminalSettings.appContext.getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not fail, so this runs on every call; the id
        // has to match the one given to the builder below.
        notificationManager.createNotificationChannel(notificationChannel);

        Intent notifyIntent = new Intent(TerminalSettings.appContext, MainActivity.class);
        notifyIntent.setAction(Intent.ACTION_MAIN);
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping opens MainActivity with the launcher's action and category; FLAG_IMMUTABLE is
        // required for PendingIntents from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(TerminalSettings.appContext, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

        // Ongoing and not auto-cancelled, so tapping it leaves it in place, while setTimeoutAfter
        // removes it after 10 seconds.
        Notification notification = new NotificationCompat.Builder(TerminalSettings.appContext, "PridaTro_Terminal_App_Info_Cannel")
            .setTicker("PridaTro Terminal")
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(false)
            .setOngoing(true)
            .setColor(0xFF9F00)
            .setTimeoutAfter(10000L /* timeout */)
            .setContentTitle("PridaTro Terminal")
            .setContentText(message)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(pendingIntent)
            .build();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(TerminalSettings.appContext);
        // The fixed id 10 makes each call replace the previous info notification instead of adding
        // another.
        notificationManagerCompat.notify(10, notification);
    }

    /**
     * Returns 0 for anything Integer.parseInt rejects, such as null, "", "12a" or "3000000000", so
     * a failure looks the same as a real "0".
     */
    static int parseIntSafe(String str) {
        int i;
        try {
            i = Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
            i = 0;
        }
        return i;
    }

    /**
     * Parses the run of leading digits: "42km" gives 42, "abc" and "" give 0, and "-5" gives 0
     * since '-' is not a digit. A run too large for int, such as "99999999999", still throws
     * NumberFormatException.
     */
    public static int parseLeadingInt(String str) {
        int i = 0;
        while (i < str.length() && Character.isDigit(str.charAt(i)))
            i++;
        if (i > 0)
            return Integer.parseInt(str.substring(0, i));
        else
            return 0;
    }

    /**
     * MULTIPLY scales the background's colours by color, so white areas take the colour and dark
     * areas stay dark; text is forced to white and invalidate redraws with the new filter.
     */
    public static void tintButton(Button b, int color) {
        b.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        b.setTextColor(0xffffffff);
        b.invalidate();
    }

    /**
     * Same tint as tintButton, but the caller chooses the text colour.
     */
    public static void tintButtonWithText(Button b, int color, int textColor) {
        b.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        b.setTextColor(textColor);
        b.invalidate();
    }

    /**
     * Only the background gets the filter; the button's image is drawn unchanged.
     */
    public static void tintImageButton(ImageButton b, int color) {
        b.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        b.invalidate();
    }

    /**
     * Upper-cases only the first character, e.g. "ala ma" gives "Ala ma"; the rest is left as is,
     * and null or "" gives "".
     */
    public static String capitalize(String line)
    {
        if (line == null || line.length() == 0)
            return "";
        char first = line.charAt(0);
        if (Character.isUpperCase(first))
            return line;
        else
            return Character.toUpperCase(first) + line.substring(1);
    }

    /**
     * Returns the same codes as TerminalSettings.navApp (1 to 5), 200 for one more package,
     * or -1. Only apps used in the last 100 seconds (1000 * 100 ms) are considered, and without
     * usage access the list is empty, so the result is -1.
     */
    public static int detectNavigationApp(Context context) {
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> usageStatsList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000L*100L, time);
            if (usageStatsList == null || usageStatsList.size() <= 0)
                return -1;
            // Keyed by last use time so lastKey gives the most recently used package; two entries
            // with the same time leave only the later one in the list.
            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : usageStatsList)
                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            if (!mySortedMap.isEmpty()) {
                // Only this single most recent package is compared, so a listed app further down
                // the usage list still yields -1.
                String foregroundApp =  ((UsageStats)mySortedMap.get(mySortedMap.lastKey())).getPackageName();
                if (foregroundApp.equals("com.google.android.apps.maps"))
                    return 1;
                else if (foregroundApp.equals("pl.aqurat.automapa"))
                    return 2;
                else if (foregroundApp.equals("com.mapswithme.maps.pro"))
                    return 3;
                else if (foregroundApp.equals("net.osmand"))
                    return 4;
                else if (foregroundApp.equals("com.waze"))
                    return 5;
                else if (foregroundApp.equals("com.kaching.merchant"))
                    return 200;
            }
            return -1;
        }
        else {
            // Before API 21 every process with foreground importance is checked; a later match
            // overwrites an earlier one and non-matching processes leave the result unchanged.
            List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            if (appProcesses == null)
                return -1;
            int result = -1;
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // foreground app
                    if (appProcess.processName.equals("com.google.android.apps.maps"))
                        result = 1;
                    else if (appProcess.processName.equals("pl.aqurat.automapa"))
                        result = 2;
                    else if (appProcess.processName.equals("com.mapswithme.maps.pro"))
                        result = 3;
                    else if (appProcess.processName.equals("net.osmand"))
                        result = 4;
                    else if (appProcess.processName.equals("com.waze"))
                        result = 5;
                    else if (appProcess.processName.equals("com.kaching.merchant"))
                        result = 200;
                }
            return result;
        }
    }

    /**
     * Reports whether the app with code 1 to 5, as in TerminalSettings.navApp, appears at all
     * rather than most recently: from API 21 anywhere in the recent usage stats, before that in
     * any running process whatever its importance. Any other code, 200 included, gives false.
     */
    public static boolean isNavigationAppRunning(Context context, int app) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> usageStatsList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000L*100L, time);
            if (usageStatsList == null || usageStatsList.size() <= 0)
                return false;
            for (UsageStats usageStats : usageStatsList) {
                String exApp = usageStats.getPackageName();
                if      (app == 1 && exApp.equals("com.google.android.apps.maps"))
                    return true;
                else if (app == 2 && exApp.equals("pl.aqurat.automapa"))
                    return true;
                else if (app == 3 && exApp.equals("com.mapswithme.maps.pro"))
                    return true;
                else if (app == 4 && exApp.equals("net.osmand"))
                    return true;
                else if (app == 5 && exApp.equals("com.waze"))
                    return true;
            }
        }
        else {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
            if (appProcesses == null)
                return false;
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if      (app == 1 && appProcess.processName.equals("com.google.android.apps.maps"))
                    return true;
                else if (app == 2 && appProcess.processName.equals("pl.aqurat.automapa"))
                    return true;
                else if (app == 3 && appProcess.processName.equals("com.mapswithme.maps.pro"))
                    return true;
                else if (app == 4 && appProcess.processName.equals("net.osmand"))
                    return true;
                else if (app == 5 && appProcess.processName.equals("com.waze"))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns false at once when TerminalSettings.mockLocationAllowed is false. From API 23 it
     * reads the location's own mock flag; before that it reports the device-wide mock location
     * setting, true unless it reads "0", so every location then counts. Any exception, such as a
     * missing setting making equals fail on null, gives false.
     */
    public static boolean isMockLocation(Context context, Location location) {
        if (!TerminalSettings.mockLocationAllowed)
            return false;
        boolean isMock = false;
        try {
           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
               isMock = location.isFromMockProvider();
            else
               isMock = !Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
        }
        catch (Exception e) {
        }
        return isMock;
    }

    /**
     * Compares the full class name of each running service with serviceClassName; from API 26
     * getRunningServices returns only this app's own services, so only those can match.
     */
    public static boolean isServiceRunning(String serviceClassName){
        final ActivityManager activityManager = (ActivityManager) TerminalSettings.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (final ActivityManager.RunningServiceInfo runningServiceInfo : services)
            if (serviceClassName.equals(runningServiceInfo.service.getClassName()))
                return true;
        return false;
    }

    /**
     * Maps ids 101 to 106 to the sound URIs in TerminalSettings; any other id or an empty URI
     * plays nothing. Releasing the previous message sound first means each call builds a fresh
     * player, idle as setDataSource needs. The alert player is not touched, so an alert and a
     * selected sound can play together.
     */
    public static void playSelectedSound(int id) { // starts the sound through a different player
        if (id == 0)
            return;
        String uri = "";
        if (id == 101)
            uri = TerminalSettings.soundUri101.toString();
        else if (id == 102)
            uri = TerminalSettings.soundUri102.toString();
        else if (id == 103)
            uri = TerminalSettings.soundUri103.toString();
        else if (id == 104)
            uri = TerminalSettings.soundUri104.toString();
        else if (id == 105)
            uri = TerminalSettings.soundUri105.toString();
        else if (id == 106)
            uri = TerminalSettings.soundUri106.toString();
        if (uri.length() == 0)
            return;

        stopMessageSound();
        synchronized (lock) { // start a new one
            try {
                if (messagePlayer == null)
                    messagePlayer = new MediaPlayer();
                messagePlayer.setDataSource(TerminalSettings.appContext, Uri.parse(uri));

                final AudioManager audioManager = (AudioManager) TerminalSettings.appContext.getSystemService(Context.AUDIO_SERVICE);
                // With the ring volume at zero the player is prepared with its source but never
                // started; the next stopMessageSound releases it.
                if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                    messagePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    messagePlayer.setLooping(false);
                    messagePlayer.prepare();
                    messagePlayer.start();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
