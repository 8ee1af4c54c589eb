/*
 * Robolectric tests that drive IndexActivity through its keypad, fields, unit radio buttons,
 * drawer menu, back button and dialogs. They check the area, marla and price texts, the store
 * pages started, and the values kept in default shared preferences. Before each test a local HTTP
 * server is started and made the JVM's HTTP proxy, so the activity's link requests land in
 * requests and are answered with reply, which a test sets before launching. Work handed to
 * AsyncTask runs inline, so a launch has finished its fetch when launch() returns. Small helpers
 * launch, idle the main looper, tap, type and read views.
 */
package com.calculator.marla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import marla.calculator.R;

@RunWith(RobolectricTestRunner.class)
// Native graphics puts the window in touch mode, as on a phone.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndexActivityTest {

    /**
     * Bound to a free loopback port when each test starts, and stopped after it.
     */
    private HttpServer linkServer;
    /**
     * Each entry is the request URI, a space, then the request body; the link fetch tests match
     * entries against that shape.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Body sent for every request; "{}" unless a test sets another before launching.
     */
    private String reply = "{}";
    private SharedPreferences preferences;

    @Before
    public void startLinkServer() throws Exception {
        // The link server's host name is kept; the JVM's proxy settings lead it to this machine.
        linkServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handles every path. Because requests arrive through the proxy, the URI seen here is the
        // full absolute URL the app asked for.
        linkServer.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // Status 200 with the exact body length, so the client reads the reply to its end.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        linkServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 0 asked the system for any free port, so the real port is read back here.
        System.setProperty("http.proxyPort", String.valueOf(linkServer.getAddress().getPort()));
        // AsyncTask background work now runs inline on the calling thread, so a fetch made at
        // launch has written its preferences before any assertion runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric builds a new application for each test, so every test starts with empty
        // preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopLinkServer() {
        // Cleared so later tests in the same JVM connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        linkServer.stop(0);
    }

    private IndexActivity launch() {
        // setup() takes the activity through create, start and resume and makes it visible.
        IndexActivity activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // The main layout stays GONE until the looper passes the loading delay, which 400 ms
        // covers, as launchShowsToolbarStatusBarAndMainLayoutAfterLoading shows.
        idle(400);
        return activity;
    }

    private static void idle(long millis) {
        // The paused main looper runs only the tasks due within this span; idle(0) runs only those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(IndexActivity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    private static String text(IndexActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(IndexActivity activity, String length, String width, String price) {
        ((TextView) activity.findViewById(R.id.val2Txt)).setText(width);
        ((TextView) activity.findViewById(R.id.val3Txt)).setText(price);
        ((TextView) activity.findViewById(R.id.valTxt)).setText(length);
        // Text set directly bypasses the keypad, so recalculate is called to bring the results up
        // to date before the caller reads them.
        activity.recalculate();
    }

    private static void choose(IndexActivity activity, int menuItem) {
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Runs the menu item as if it were tapped; the idle then lets anything its handler posted
        // run.
        navigation.getMenu().performIdentifierAction(menuItem, 0);
        idle(0);
    }

    private static String nextStarted() {
        // Takes the oldest started intent not yet read, so successive calls return activities in
        // start order, and null once none are left.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that has already been dismissed, so it counts only
        // while it is showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void setOffline() {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, getActiveNetworkInfo returns null and any connectivity check
        // reports the device offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    @Test
    public void launchShowsToolbarStatusBarAndMainLayoutAfterLoading() {
        // Built without launch() so the state before the loading delay can be checked.
        IndexActivity activity = Robolectric.buildActivity(IndexActivity.class).setup().get();
        assertEquals("Marla Calculator", activity.getSupportActionBar().getTitle());
        assertTrue(((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar))
                .getNavigationIcon() != null);
        assertEquals(activity.getColor(R.color.grey_1000), activity.getWindow().getStatusBarColor());
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_progress).getVisibility());
        // Both progress and main layout start hidden; 400 ms later the main layout shows.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main).getVisibility());
        idle(400);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main).getVisibility());
    }

    @Test
    public void keypadAppendsToFocusedFieldWithoutSoftKeyboard() {
        IndexActivity activity = launch();
        // valTxt has focus at launch, so these two keys build its text "30".
        tap(activity, R.id.button3, R.id.button0);
        activity.findViewById(R.id.val2Txt).requestFocus();
        tap(activity, R.id.button4, R.id.buttonpoint, R.id.button5);
        assertEquals("30", text(activity, R.id.valTxt));
        assertEquals("4.5", text(activity, R.id.val2Txt));
        // The area updates on each key: 30 × 4.5 = 135.
        assertEquals("135", text(activity, R.id.txt_converted));
        // Fields do not raise the soft keyboard when focused, so the keypad is the only input.
        assertFalse(((TextView) activity.findViewById(R.id.val3Txt)).getShowSoftInputOnFocus());
    }

    @Test
    public void correctRemovesLastCharacterOfFocusedFieldOnly() {
        IndexActivity activity = launch();
        type(activity, "30", "40", "");
        // The correct key acts on the focused field, valTxt: "30" becomes "3", and the area
        // becomes 3 × 40 = 120.
        tap(activity, R.id.buttoncorrect);
        assertEquals("3", text(activity, R.id.valTxt));
        assertEquals("120", text(activity, R.id.txt_converted));

        activity.findViewById(R.id.val3Txt).requestFocus();
        // On an empty field the key changes nothing, and the other fields keep their text.
        tap(activity, R.id.buttoncorrect);
        assertEquals("", text(activity, R.id.val3Txt));
        assertEquals("3", text(activity, R.id.valTxt));
        assertEquals("40", text(activity, R.id.val2Txt));
    }

    @Test
    public void areaAndMarlaAreComputedAndFormatted() {
        IndexActivity activity = launch();
        type(activity, "30", "40", "");
        // 30 × 40 = 1200, and the marla text is 1200 divided by about 272.25, shown to six
        // decimals.
        assertEquals("1200", text(activity, R.id.txt_converted));
        assertEquals("4.407713", text(activity, R.id.txt_converted3));

        type(activity, "2.5", "3", "");
        // Decimal input works too, and results carry no trailing zeros: 2.5 × 3 shows "7.5" and 30
        // × 40 showed "1200".
        assertEquals("7.5", text(activity, R.id.txt_converted));
    }

    @Test
    public void incompleteInputClearsEveryResult() {
        IndexActivity activity = launch();
        type(activity, "30", "40", "1000");
        // A lone "." is not a number, so area, marla and price all go blank instead of keeping
        // their earlier values.
        type(activity, ".", "40", "1000");
        assertEquals("", text(activity, R.id.txt_converted));
        assertEquals("", text(activity, R.id.txt_converted3));
        assertEquals("", text(activity, R.id.txt_converted2));
    }

    @Test
    public void priceRowShowsWhilePriceHasText() {
        IndexActivity activity = launch();
        // INVISIBLE rather than GONE: the row keeps its space in the layout while hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_price).getVisibility());
        type(activity, "30", "40", "1000");
        // Price is 1000 times the marla count 4.407713499…, printed to six decimals.
        assertEquals("4407.713499", text(activity, R.id.txt_converted2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_price).getVisibility());

        // Emptying the price clears its result and hides the row again.
        type(activity, "30", "40", "");
        assertEquals("", text(activity, R.id.txt_converted2));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_price).getVisibility());
    }

    @Test
    public void unitChoiceRecomputesAtOnce() {
        IndexActivity activity = launch();
        type(activity, "30", "40", "");
        // Each radio tap recalculates with no other input: 1200 / 225 = 5.333333 for radio_m, 1200
        // / 250 = 4.8 for radio_male, and back to 4.407713 for radio_272.
        tap(activity, R.id.radio_m);
        assertEquals("5.333333", text(activity, R.id.txt_converted3));
        tap(activity, R.id.radio_male);
        assertEquals("4.8", text(activity, R.id.txt_converted3));
        tap(activity, R.id.radio_272);
        assertEquals("4.407713", text(activity, R.id.txt_converted3));
    }

    @Test
    public void drawerMenuOpensStorePagesAndSupportDialog() {
        IndexActivity activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is fully open before the menu item is chosen.
        drawer.openDrawer(GravityCompat.START, false);
        choose(activity, R.id.nav_rate);
        // nav_rate starts the app's own market page, and the drawer then closes.
        assertEquals("market://details?id=marla.calculator", nextStarted());
        // Robolectric draws no frames: computeScroll plays the one that ends the drawer's slide.
        idle(1000);
        drawer.computeScroll();
        idle(0);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        choose(activity, R.id.nav_others);
        // nav_others opens the developer page as an https link.
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleStudio", nextStarted());

        choose(activity, R.id.nav_quit);
        // nav_quit shows the support dialog, recognised here by its close button.
        assertTrue(shownDialog().findViewById(R.id.bt_close) != null);
    }

    @Test
    public void backTwiceWithinTwoSecondsOpensSupportDialog() throws Exception {
        IndexActivity activity = launch();
        // The first press only shows a toast.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Sleeping in real time, not idling the looper, lets the two-second window lapse, so the
        // next press counts as a first press again.
        Thread.sleep(2100);
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertNull(shownDialog());
        // A second press within two seconds of the previous one opens the support dialog instead
        // of exiting.
        activity.onBackPressed();
        assertTrue(shownDialog().findViewById(R.id.bt_rate) != null);
    }

    @Test
    public void supportDialogShowsCachedLinksAndOpensTheirStorePages() {
        // A current last_launch keeps this launch from fetching, so these cached values are what
        // the dialog shows. title2 is empty.
        preferences.edit().putString("title1", "Unit Converter").putString("link1", "unit.converter")
                .putString("title2", "").putString("title3", "Qibla Compass").putString("link3", "qibla.compass")
                .putLong("last_launch", System.currentTimeMillis()).commit();
        IndexActivity activity = launch();
        choose(activity, R.id.nav_quit);
        Dialog dialog = shownDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.other_action).getVisibility());
        assertEquals("Unit Converter", ((TextView) dialog.findViewById(R.id.trad1)).getText().toString());
        // A link with an empty title hides its row, while rows that have titles stay visible.
        assertEquals(View.GONE, dialog.findViewById(R.id.trad2).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.trad3).getVisibility());
        // Tapping a link opens that package's market page and dismisses the dialog.
        dialog.findViewById(R.id.trad3).performClick();
        assertEquals("market://details?id=qibla.compass", nextStarted());
        assertFalse(dialog.isShowing());

        choose(activity, R.id.nav_quit);
        shownDialog().findViewById(R.id.bt_rate).performClick();
        assertEquals("market://details?id=marla.calculator", nextStarted());
        choose(activity, R.id.nav_quit);
        dialog = shownDialog();
        // Close both dismisses the dialog and finishes the activity.
        dialog.findViewById(R.id.bt_close).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void supportDialogHidesLinksWithoutTitles() {
        IndexActivity activity = launch();
        choose(activity, R.id.nav_quit);
        // With no cached titles and the default "{}" reply, the whole links section is hidden.
        assertEquals(View.GONE, shownDialog().findViewById(R.id.other_action).getVisibility());
    }

    @Test
    public void storePageFallsBackToWebWhenNoAppTakesMarket() {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=qibla.compass"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web intent has a handler. With checkActivities(true), starting the market
        // intent throws ActivityNotFoundException, and the test expects openMarket to fall back to
        // the http URL.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        IndexActivity activity = launch();
        activity.openMarket("qibla.compass");
        assertEquals(web.getDataString(), nextStarted());
    }

    @Test
    public void offlineLaunchesDoNotCountAndSupportDialogFinishesActivity() {
        setOffline();
        IndexActivity activity = launch();
        // Offline launches leave the connect count at 0 and send no link request.
        assertEquals(0, preferences.getInt("total_connect", 0));
        assertTrue(requests.isEmpty());
        choose(activity, R.id.nav_quit);
        // Offline, nav_quit skips the dialog and finishes the activity at once.
        assertNull(shownDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratePromptShowsOnFourthConnectedLaunchOnly() {
        // Launches 1 to 3 each add one to total_connect and show no prompt.
        for (int i = 1; i <= 3; i++) {
            launch();
            assertNull(shownDialog());
            assertEquals(i, preferences.getInt("total_connect", 0));
        }
        // The fourth connected launch shows the rate prompt.
        IndexActivity activity = launch();
        AlertDialog prompt = (AlertDialog) shownDialog();
        assertEquals("Marla Calculator", ((TextView) prompt.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Enjoying the app? Please rate it 5 stars.",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // The negative button closes the prompt without finishing the activity or opening any
        // page.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(prompt.isShowing());
        assertFalse(activity.isFinishing());
        assertNull(nextStarted());

        // A fifth launch neither prompts nor counts, so total_connect stays at 4.
        launch();
        assertNull(shownDialog());
        assertEquals(4, preferences.getInt("total_connect", 0));
    }

    @Test
    public void ratePromptFiveStarsOpensStorePage() {
        // Starting the count at 3 makes the next launch the fourth, which prompts.
        preferences.edit().putInt("total_connect", 3).commit();
        launch();
        ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // The positive button opens the app's own market page.
        assertEquals("market://details?id=marla.calculator", nextStarted());
    }

    @Test
    public void linkFetchStoresEachTitleWithItsLink() {
        reply = "{\"title1\":\"Unit Converter\",\"link1\":\"unit.converter\",\"title2\":\"Zakat\","
                + "\"link2\":\"zakat.calculator\",\"title3\":\"Qibla\",\"link3\":\"qibla.compass\"}";
        launch();
        assertEquals(1, requests.size());
        // Through the proxy the request line carries the full URL; the body holds the package and
        // a language code made of word characters.
        assertTrue(requests.get(0), requests.get(0).matches(
                "http://links.example/api/link \\{\"package\":\"marla.calculator\",\"lang\":\"\\w+\"}"));
        assertEquals("unit.converter", preferences.getString("link1", null));
        assertEquals("Zakat", preferences.getString("title2", null));
        assertEquals("qibla.compass", preferences.getString("link3", null));
        // last_launch is set to the fetch time, within a minute of now.
        assertTrue(System.currentTimeMillis() - preferences.getLong("last_launch", 0) < 60_000);
    }

    @Test
    public void linkFetchStoresNothingFromBadReplies() {
        // An unparseable reply stores nothing.
        reply = "not json";
        launch();
        assertFalse(preferences.contains("title1"));

        // title2 has no link, so the test expects pair 1 stored and neither link2 nor anything
        // from pair 3.
        reply = "{\"title1\":\"A\",\"link1\":\"a.app\",\"title2\":\"B\",\"title3\":\"C\",\"link3\":\"c.app\"}";
        launch();
        assertEquals("a.app", preferences.getString("link1", null));
        assertFalse(preferences.contains("link2"));
        assertFalse(preferences.contains("title3"));
    }

    @Test
    public void linkFetchRepeatsOnlyAfterThirtyWholeDays() {
        long day = TimeUnit.DAYS.toMillis(1);
        // Thirty and a half days ago counts as 30 whole days, too few for a new fetch.
        preferences.edit().putString("title1", "A").putLong("last_launch", System.currentTimeMillis() - 30 * day - day / 2).commit();
        launch();
        assertTrue(requests.isEmpty());

        // At 31 days a new fetch is due, so exactly one request follows.
        preferences.edit().putLong("last_launch", System.currentTimeMillis() - 31 * day).commit();
        launch();
        assertEquals(1, requests.size());
    }
}
