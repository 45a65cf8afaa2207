/*
 * Tests of the search itself. The OK button and the Enter key both start a load, shown by the
 * progress dialog, and a search repeated later is answered from history without a request. Each
 * new load counts one hit on the usage counter, an unknown law gives the nothing-found page, and
 * an unreachable server or an error status leaves no article shown and the current Artikel
 * invalid.
 */
package com.quavavia.gesetze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;

public class SearchTest extends StandInTest {

    @Test
    public void searchLoadsArticleAndShowsItAgainFromHistory() {
        EditText input = (EditText) activity.findViewById(R.id.input);
        input.setText("ZGB 2");
        activity.findViewById(R.id.ok).performClick();
        assertTrue(activity.progressDialog.isShowing());
        waitForLoad();
        assertFalse(activity.progressDialog.isShowing());
        assertTrue(shown(webView(R.id.webview_0)).contains("nach Treu und Glauben zu handeln"));
        assertTrue(server.requests().contains(SEARCH_URL + "ZGB%202&l=d"));

        input.setText("ZGB 1");
        // Enter pressed in the input field starts a search just as OK does.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForLoad();
        assertTrue(shown(webView(R.id.webview_0)).contains("Anwendung des Rechts"));
        assertEquals(2, searchRequests());

        // ZGB 2 was loaded before, so it is shown again without a third request.
        search("ZGB 2");
        assertTrue(shown(webView(R.id.webview_0)).contains("nach Treu und Glauben zu handeln"));
        assertEquals(2, searchRequests());
    }

    @Test
    public void everyLoadSendsAHitToTheCounter() {
        search("ZGB 1");
        assertEquals(1, server.hits(COUNTER));
        search("ZGB 3");
        assertEquals(2, server.hits(COUNTER));
        // A search answered from history sends no hit, so the counter stays at 2.
        search("ZGB 1");
        assertEquals(2, server.hits(COUNTER));
    }

    @Test
    public void unknownSearchShowsNothingFound() {
        search("XYZ 1");
        String page = shown(webView(R.id.webview_0));
        assertTrue(page.contains("nichts gefunden"));
        // LawServer adds the artNext span only to article pages, so the nothing-found page has
        // none.
        assertFalse(page.contains("artNext"));
    }

    @Test
    public void unreachableServerOrErrorStatusShowsNoArticle() throws Exception {
        server.stop();
        search("ZGB 2");
        // Even with no answer at all, the progress dialog is closed.
        assertFalse(activity.progressDialog.isShowing());
        assertNull(shown(webView(R.id.webview_0)));
        assertFalse(currentArtikel().isValid);

        // A second server on port 80 answers every request with status 500 and no body; it can
        // bind only because LawServer was stopped above.
        HttpServer failing = HttpServer.create(new InetSocketAddress(80), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            search("ZGB 1");
        } finally {
            // The failing server is stopped even if the search times out, which frees port 80
            // again.
            failing.stop(0);
        }
        assertNull(shown(webView(R.id.webview_0)));
        assertFalse(currentArtikel().isValid);
    }
}
