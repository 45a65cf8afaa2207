/*
 * Base class of the tests that need the network. Before each test it starts LawServer on port 80
 * and then a fresh activity, and it stops the server after the test. Its helpers type searches and
 * wait for loads by polling the activity's progress dialog while idling the main looper. They also
 * build the options menu, reach the current Artikel through the artikelLoader field and read back
 * what a WebView was last given.
 */
package com.quavavia.gesetze;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.LawServer;

/** Starts the activity against the server stand-in of stubs/, which listens on port 80. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    /**
     * Prefix of recorded search requests: host and path without the scheme, ending just before the
     * search term.
     */
    static final String SEARCH_URL = "www.lawdisplay.example/gdmobile/app_v3.php?g=";
    /**
     * Name under which LawServer counts hits on the counter path.
     */
    static final String COUNTER = "Gesetzesdisplay Mobile";

    LawServer server;
    GesetzeCHActivity activity;

    @Before
    public void startServerAndActivity() throws Exception {
        server = LawServer.start(80);
        activity = Robolectric.setupActivity(GesetzeCHActivity.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Types the search and presses OK, then waits until it is loaded. */
    void search(String search) {
        ((EditText) activity.findViewById(R.id.input)).setText(search);
        activity.findViewById(R.id.ok).performClick();
        waitForLoad();
    }

    /** Runs the main looper until the progress dialog has closed, within 10 seconds. */
    void waitForLoad() {
        // A null progress dialog also counts as loaded, so the wait ends at once when no dialog
        // was ever created.
        waitUntil(() -> activity.progressDialog == null || !activity.progressDialog.isShowing());
    }

    static void waitUntil(BooleanSupplier done) {
        // Polls every 10 ms and fails with "timed out" after 10 seconds; idling the main looper
        // between polls lets work queued on it, such as load results, run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The options menu as the activity creates and prepares it. */
    static Menu openMenu(GesetzeCHActivity activity) {
        // A PopupMenu supplies an empty Menu for the activity to fill; the index view is used only
        // as the anchor its constructor needs.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.index)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    GesetzeCHActivity.Artikel currentArtikel() {
        // The field is read by its name through reflection, so renaming artikelLoader breaks this
        // helper without a compile error.
        GesetzeCHActivity.ArtikelLoader loader = ReflectionHelpers.getField(activity, "artikelLoader");
        return loader.currentArtikel;
    }

    WebView webView(int id) {
        return (WebView) activity.findViewById(id);
    }

    /** The HTML last shown in the WebView, or null. */
    static String shown(WebView view) {
        // Only content given through loadDataWithBaseURL counts, so a page loaded by URL reads as
        // null here.
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    long searchRequests() {
        return server.requests().stream().filter(r -> r.startsWith(SEARCH_URL)).count();
    }
}
