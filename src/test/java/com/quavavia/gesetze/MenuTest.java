/*
 * Tests for the options menu: the language choice, the settings dialog listing the sources, and
 * the help dialog. Items are chosen by calling onOptionsItemSelected on a menu built by openMenu,
 * and dialogs are found as Robolectric's latest shown dialog. Two tests then start a fresh
 * activity to show that the choice was stored and survives a restart, and they search against
 * LawServer to see the choice in the request query.
 */
package com.quavavia.gesetze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MenuTest extends StandInTest {

    private void select(Menu menu, int id) {
        // onOptionsItemSelected must report every one of these items as handled, or the test
        // fails.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(id)));
    }

    @Test
    public void chosenLanguageIsCheckedSavedAndSearched() {
        Menu menu = openMenu(activity);
        select(menu, R.id.lang_FR);
        assertTrue(menu.findItem(R.id.lang_FR).isChecked());
        assertFalse(menu.findItem(R.id.lang_DE).isChecked());

        // A fresh activity has none of the first one's state, so a checked FR item must come from
        // what the first activity stored.
        activity = Robolectric.setupActivity(GesetzeCHActivity.class);
        assertTrue(openMenu(activity).findItem(R.id.lang_FR).isChecked());
        search("ZGB 2");
        // The query carries l=f, and LawServer answers with the article text kept under that
        // language.
        assertTrue(server.requests().contains(SEARCH_URL + "ZGB%202&l=f"));
        assertTrue(shown(webView(R.id.webview_0)).contains("selon les règles de la bonne foi"));
    }

    @Test
    public void uncheckedSourceIsSavedAndExcludedFromSearches() {
        select(openMenu(activity), R.id.options);
        Dialog settings = ShadowDialog.getLatestDialog();
        CheckBox zurich = (CheckBox) settings.findViewById(R.id.DB_ZH);
        assertTrue(zurich.isChecked());
        zurich.performClick();
        assertFalse(zurich.isChecked());
        settings.dismiss();

        search("EGZGB 1");
        // Unchecking Zurich adds xs=zh to the query, and LawServer answers nothing found because
        // EGZGB's source is excluded.
        assertTrue(server.requests().contains(SEARCH_URL + "EGZGB%201&l=d&xs=zh"));
        assertTrue(shown(webView(R.id.webview_0)).contains("nichts gefunden"));

        activity = Robolectric.setupActivity(GesetzeCHActivity.class);
        select(openMenu(activity), R.id.options);
        settings = ShadowDialog.getLatestDialog();
        assertFalse(((CheckBox) settings.findViewById(R.id.DB_ZH)).isChecked());
        // Only the unchecked source is stored as off; DB_CH stays checked.
        assertTrue(((CheckBox) settings.findViewById(R.id.DB_CH)).isChecked());
    }

    @Test
    public void helpShowsHelpPageUntilOk() {
        select(openMenu(activity), R.id.help);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        WebView page = (WebView) help.findViewById(R.id.helpdialogWebView);
        assertEquals("http://www.lawdisplay.example/gdmobile/help.php", shadowOf(page).getLastLoadedUrl());
        help.findViewById(R.id.helpdialogOk).performClick();
        // Idling the main looper runs whatever the OK click queued before the test checks that the
        // dialog has closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(help.isShowing());
    }
}
