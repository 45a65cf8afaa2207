/*
 * Tests for PDF links. A tapped link to the Zurich PDF is downloaded into the download folder of
 * external storage and opened with an ACTION_VIEW intent, and a later tap asks before downloading
 * again. Missing storage, no PDF viewer and a failed download each give a toast. Taps are
 * simulated by calling the WebViewClient's shouldOverrideUrlLoading with the link taken from the
 * EGZGB article page, and requests for the PDF path are counted on LawServer.
 */
package com.quavavia.gesetze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PdfTest extends StandInTest {
    /**
     * The link that the EGZGB article page carries; tapPdfLink asserts it is there before tapping
     * it.
     */
    static final String PDF_URL = "http://www.zhlex.zh.ch/Erlass/230.pdf";

    private void tapPdfLink() {
        WebView view = webView(R.id.webview_0);
        assertTrue(shown(view).contains(PDF_URL));
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PDF_URL);
    }

    private long pdfRequests() {
        // Requests are recorded as host plus path, without the scheme, so only this exact form is
        // counted.
        return server.requests().stream().filter(r -> r.equals("www.zhlex.zh.ch/Erlass/230.pdf")).count();
    }

    private void assertOpened(File file) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals(Uri.fromFile(file), intent.getData());
    }

    @Test
    public void zurichLinkDownloadsAndOpensPdfThenAsksBeforeDownloadingAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        search("EGZGB 1");
        tapPdfLink();
        // The progress dialog shows while the download runs, before waitForLoad lets the main
        // looper finish it.
        assertTrue(activity.progressDialog.isShowing());
        waitForLoad();
        File file = new File(Environment.getExternalStorageDirectory() + "/download/230.pdf");
        assertOpened(file);
        byte[] served;
        // The test fetches the PDF itself to compare the bytes, which is why two PDF requests are
        // counted after one download.
        try (InputStream in = new URL(PDF_URL).openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        assertEquals(2, pdfRequests());

        tapPdfLink();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The file is already present, so the tap asks whether to download anew instead of
        // fetching at once.
        assertTrue(shadowOf(ask).getMessage().toString().contains("Neu downloaden?"));
        // The negative answer opens the stored file without a new request, so the count stays at
        // 2.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertOpened(file);
        assertEquals(2, pdfRequests());

        tapPdfLink();
        // The positive answer downloads once more, taking the count to 3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForLoad();
        assertOpened(file);
        assertEquals(3, pdfRequests());
    }

    @Test
    public void missingStoragePdfAppOrDownloadIsTold() {
        search("EGZGB 1");
        // Storage is removed only after the search, so the article is loaded, but the tap finds no
        // medium and never requests the PDF.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tapPdfLink();
        assertEquals("Kein Speichermedium verfügbar!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pdfRequests());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // checkActivities makes startActivity fail when no activity resolves the intent, as on a
        // device with no PDF viewer.
        shadowOf(activity.getApplication()).checkActivities(true);
        tapPdfLink();
        waitForLoad();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Keine Anwendung zur Anzeige von PDF-Dateien installiert!", ShadowToast.getTextOfLatestToast());
        // The progress dialog is closed even when opening the file fails.
        assertFalse(activity.progressDialog.isShowing());

        // The file from the previous download is still there, so the tap asks first, and the
        // positive answer then fails against the stopped server.
        server.stop();
        tapPdfLink();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForLoad();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Download fehlgeschlagen!", ShadowToast.getTextOfLatestToast());
    }
}
