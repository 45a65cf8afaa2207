/*
 * Robolectric tests of moving between articles: the Index button, horizontal swipes across the two
 * WebViews, and taps on article links. Each test first runs a search through the inherited search
 * helper against the LawServer started in StandInTest. It then drives the activity's listeners
 * directly and reads back the HTML last handed to each WebView with shown. Swipes go straight to
 * each WebView's touch listener as events built by fling, so a listener must be registered on both
 * views.
 */
package com.quavavia.gesetze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;

public class BrowseTest extends StandInTest {

    @Test
    public void indexButtonLoadsIndexOfCurrentLaw() {
        search("ZGB 2");
        activity.findViewById(R.id.index).performClick();
        waitForLoad();
        assertEquals("ZGB", ((EditText) activity.findViewById(R.id.input)).getText().toString());
        // The index request carries only the law name, and l=d is the language sent when no other
        // has been chosen.
        assertTrue(server.requests().contains(SEARCH_URL + "ZGB&l=d"));
        String index = shown(webView(R.id.webview_0));
        assertTrue(index.contains("Schweizerisches Zivilgesetzbuch"));
        // Links in the index are URL-encoded, so the space in ZGB 3 appears as %20.
        assertTrue(index.contains("app_v3.php?g=ZGB%203"));
    }

    /** A finger moving from fromX to toX across the view, as its touch listener sees it. */
    private void fling(WebView view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        // Four x positions at equal steps from fromX to toX; for 400 to 50 they are about 400,
        // 283.3, 166.7 and 50.
        float[] xs = {fromX, fromX + (toX - fromX) / 3, fromX + 2 * (toX - fromX) / 3, toX};
        for (int i = 0; i < xs.length; i++) {
            // The first point is DOWN, the last is UP and the two between are MOVE, making one
            // gesture.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share the down time, lie 10 ms apart and keep y at 200, so only the
            // horizontal position changes.
            MotionEvent event = MotionEvent.obtain(down, down + 10 * i, action, xs[i], 200, 0);
            shadowOf(view).getOnTouchListener().onTouch(view, event);
            event.recycle();
        }
    }

    @Test
    public void swipesLoadNextAndPreviousArticleIntoTheOtherView() {
        search("ZGB 2");
        // A finger moving from 400 to 50 is a leftward swipe, which loads the next article, ZGB 3,
        // into the other WebView.
        fling(webView(R.id.webview_0), 400, 50);
        waitForLoad();
        assertTrue(shown(webView(R.id.webview_1)).contains("<h1>ZGB 3</h1>"));
        assertEquals(View.VISIBLE, webView(R.id.webview_1).getVisibility());

        fling(webView(R.id.webview_1), 50, 400);
        waitForLoad();
        assertTrue(shown(webView(R.id.webview_0)).contains("<h1>ZGB 2</h1>"));
        assertEquals(View.VISIBLE, webView(R.id.webview_0).getVisibility());
        // The count stays at 2 (ZGB 2, then ZGB 3), so returning to ZGB 2 sent no new search
        // request.
        assertEquals(2, searchRequests());
    }

    @Test
    public void swipeWithoutNeighbourOrArticleLoadsNothing() {
        // No article has been loaded yet, so this swipe must put nothing into webview_1.
        fling(webView(R.id.webview_0), 400, 50);
        assertNull(shown(webView(R.id.webview_1)));
        search("ZGB 1");
        // ZGB 1 has no previous article, so this rightward swipe loads nothing, and only the
        // search itself reached the server.
        fling(webView(R.id.webview_0), 50, 400);
        assertNull(shown(webView(R.id.webview_1)));
        assertEquals(1, searchRequests());
    }

    @Test
    public void tappedLinkGoesToInputAndIsMarked() {
        search("ZGB 2");
        WebView view = webView(R.id.webview_0);
        // The scroll position is set before the tap so the test can check that it is saved into
        // the current Artikel.
        view.scrollTo(0, 120);
        // Calls the WebViewClient as a tap on a link would, without the WebView loading anything
        // itself.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.lawdisplay.example/app_v3.php?g=ZGB%203");
        assertEquals("ZGB 3", ((EditText) activity.findViewById(R.id.input)).getText().toString());
        assertTrue(shown(view).contains("<a href=\"app_v3.php?g=ZGB%203\" class=\"clickedURL\">"));
        assertEquals(120, currentArtikel().savedScrollY);

        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.lawdisplay.example/app_v3.php?g=ZGB%201");
        assertTrue(shown(view).contains("<a href=\"app_v3.php?g=ZGB%201\" class=\"clickedURL\">"));
        // A second tap moves the clickedURL mark to the new link and takes it off the earlier one,
        // and link taps never send a search request.
        assertFalse(shown(view).contains("ZGB%203\" class="));
        assertEquals(1, searchRequests());
    }
}
