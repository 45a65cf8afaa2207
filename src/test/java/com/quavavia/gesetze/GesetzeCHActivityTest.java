/*
 * Checks, with Robolectric alone and no server, that the activity starts with the index and OK
 * buttons, the input field, the progress text and two WebViews in one parent, with webview_0
 * visible. It also checks that the options menu offers the languages with lang_DE checked, plus
 * settings and help.
 */
package com.quavavia.gesetze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GesetzeCHActivityTest {

    @Test
    public void startShowsMainScreenAndMenu() {
        // setupActivity takes the activity through create, start and resume, so the views are as
        // they would be right after launch.
        GesetzeCHActivity activity = Robolectric.setupActivity(GesetzeCHActivity.class);
        assertEquals("Index", ((Button) activity.findViewById(R.id.index)).getText().toString());
        assertNotNull((EditText) activity.findViewById(R.id.input));
        assertEquals("OK", ((Button) activity.findViewById(R.id.ok)).getText().toString());
        WebView webview0 = (WebView) activity.findViewById(R.id.webview_0);
        WebView webview1 = (WebView) activity.findViewById(R.id.webview_1);
        assertEquals(View.VISIBLE, webview0.getVisibility());
        assertEquals(webview0.getParent(), webview1.getParent());
        assertNotNull((TextView) activity.findViewById(R.id.progress));
        // A listener on OK must be set by the time setup ends, because the search helpers of the
        // other tests only call performClick.
        assertTrue(activity.findViewById(R.id.ok).hasOnClickListeners());

        // openMenu builds the menu the way the activity would, without an options menu actually
        // being shown.
        Menu menu = StandInTest.openMenu(activity);
        assertEquals("Français", menu.findItem(R.id.lang_FR).getTitle().toString());
        assertTrue(menu.findItem(R.id.lang_DE).isChecked());
        assertEquals(activity.getString(R.string.settings), menu.findItem(R.id.options).getTitle().toString());
        assertEquals(activity.getString(R.string.help), menu.findItem(R.id.help).getTitle().toString());
    }
}
