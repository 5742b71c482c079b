/*
 * Robolectric tests of the main scanning screen against a TdsServer on the loopback address. Each
 * test stores connection settings, starts MainActivity and feeds it a scan result as the scanner
 * app would return it. It then checks the card fields, the count form's visibility, the stepping
 * between several found cards, the quantity buttons and what a confirmation writes to the server's
 * database. AsyncTasks run inline and every click or scan idles the main looper, so an assertion
 * sees the finished lookup; each test starts its own server and tearDown closes it.
 */
package com.example.admin.inventsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import sqlserver.TdsServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The sample EAN-13 code with three goods cards. */
    private static final String EAN = "4607000000014";
    /**
     * Laid out as TradePoint's DATA_MATRIX pattern reads it: 01 and a 14-digit GTIN, 21 and the
     * serial, then a group separator that ends the serial;
     * dataMatrixScanPostsItsSerialWithQuantityOne checks that GTIN and serial are stored.
     */
    private static final String DATA_MATRIX = "0104601234567893215Kx7Qp1\u001d93abcd";
    /**
     * Views of the count form, shown together after a scan that finds cards and replaced by the
     * scan button otherwise; assertFormShown checks each of them.
     */
    private static final int[] FORM = {R.id.buttonR, R.id.buttonESC, R.id.buttonIncP, R.id.buttonIncM, R.id.kolInc,
            R.id.iBtn_prev, R.id.iBtn_next};

    private TdsServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new TdsServer(0, "clerk", "secret");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The scanner app, as IntentIntegrator looks for it.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "CaptureActivity");
        // Registers an activity that answers the SCAN action in the default category, so the scan
        // button's request resolves and is recorded as a started activity for scan() to pick up.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(scanner, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Null when scanWithoutServerShowsNotConnected has already closed the server itself.
        if (server != null) {
            server.close();
        }
    }

    private void start(String idDoc) {
        // Mode 0 is MODE_PRIVATE. The settings are committed before the activity is built, so its
        // startup reads this host, port, login and document.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF, 0).edit()
                .putString("hostTxt", "127.0.0.1").putString("portTxt", "" + server.getPort())
                .putString("userTxt", "clerk").putString("passwTxt", "secret").putString("idDocTxt", idDoc).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Scans through the scanner app; a null code is a cancelled scan. */
    private void scan(String format, String code) {
        click(R.id.scan_button);
        // The request the scan button just started; the result is delivered against it, so it must
        // be that request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", format);
        // A null code gives a cancelled result, while a null format with a code is still
        // RESULT_OK, which scanWithoutFormatNameIsLookedUp relies on. The idle afterwards runs
        // what the lookup posted back to the main thread.
        shadowOf(activity).receiveResult(request, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling applies work the click posted to the main looper, such as a finished lookup or
        // confirmation, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertFormShown(boolean shown) {
        for (int id : FORM) {
            // Each form view must be visible exactly when shown is true, and the scan button
            // exactly when it is false.
            assertEquals(shown, activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
        assertEquals(!shown, activity.findViewById(R.id.scan_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void mainScreenOpensWithScanButtonAndToolbar() {
        start("1");
        assertEquals("InventSQL", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertFormShown(false);
        // The Snackbar stub shows its text as a toast, so ShadowToast can read the button's
        // message.
        click(R.id.fab);
        assertEquals("Replace with your own action", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsMenuOpensSettingsAndTheirChangesApplyOnReturn() {
        start("1");
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdjActivity.class.getName(), opened.getComponent().getClassName());

        // Main is paused and stopped as when the settings screen covers it. Pausing the settings
        // stores the new host, and the main screen's restart, start and resume must read it again
        // into sHost.
        controller.pause().stop();
        ActivityController<AdjActivity> settings = Robolectric.buildActivity(AdjActivity.class, opened).setup();
        settings.get().hostTxt.setText("shop-server");
        settings.pause();
        controller.restart().start().resume();
        assertEquals("shop-server", activity.sHost);
    }

    @Test
    public void scanShowsTheFirstOfSeveralCards() {
        start("1");
        scan("EAN_13", EAN);
        // 3-1 reads as three cards found with the first shown, so prev is off.
        assertEquals("101", text(R.id.id_k));
        assertEquals("A123", text(R.id.seria));
        assertEquals("3-1", text(R.id.kol_row));
        assertFormShown(true);
        assertFalse(activity.findViewById(R.id.iBtn_prev).isEnabled());

        // A code with no card shows the not-found name and 0-0; this text has fewer dashes than
        // the one shown when the lookup fails.
        scan("EAN_13", "4600000000000");
        assertEquals(" -- Не найдено --", text(R.id.name_tov));
        assertEquals("0-0", text(R.id.kol_row));
    }

    @Test
    public void prevAndNextWalkTheFoundCards() {
        start("1");
        scan("EAN_13", EAN);
        // Two steps from the first card reach the third, 103, where next turns off; one step back
        // gives 102 and turns next on again.
        click(R.id.iBtn_next);
        click(R.id.iBtn_next);
        assertEquals("103", text(R.id.id_k));
        assertEquals("49.90", text(R.id.cenaRoznTxt));
        assertEquals("3-3", text(R.id.kol_row));
        assertFalse(activity.findViewById(R.id.iBtn_next).isEnabled());
        click(R.id.iBtn_prev);
        assertEquals("102", text(R.id.id_k));
        assertEquals("3-2", text(R.id.kol_row));
        assertTrue(activity.findViewById(R.id.iBtn_next).isEnabled());
    }

    @Test
    public void quantityButtonsNeverGoBelowOne() {
        start("1");
        scan("EAN_13", EAN);
        // The quantity starts at 1.0, since one plus gives 2.0. Minus stops at 1.0, and a cleared
        // field counts as 0, so plus then gives 1.0.
        click(R.id.buttonIncP);
        assertEquals("2.0", text(R.id.kolInc));
        click(R.id.buttonIncM);
        click(R.id.buttonIncM);
        assertEquals("1.0", text(R.id.kolInc));
        // A cleared field counts as 0.
        ((TextView) activity.findViewById(R.id.kolInc)).setText("");
        click(R.id.buttonIncP);
        assertEquals("1.0", text(R.id.kolInc));
    }

    @Test
    public void confirmPostsTheQuantityOfTheShownCard() throws Exception {
        start("1");
        scan("EAN_13", EAN);
        click(R.id.iBtn_next);
        click(R.id.buttonIncP);
        // Confirms card 102 with quantity 2. The server keeps the line's total with three
        // decimals, scan_text shows the answer's Err 0 and that total as TradePoint.incTovInv
        // returns them, and the form then hides.
        click(R.id.buttonR);
        assertEquals("2.000", server.queryString("SELECT kol FROM dbo.Invent_d WHERE IdDoc = 1 AND id_k = 102"));
        assertEquals("0 2.000", text(R.id.scan_text));
        assertFormShown(false);
    }

    @Test
    public void cancelPutsTheFormBack() {
        start("1");
        scan("EAN_13", EAN);
        click(R.id.buttonESC);
        assertFormShown(false);
    }

    @Test
    public void dataMatrixScanPostsItsSerialWithQuantityOne() throws Exception {
        start("1");
        scan("DATA_MATRIX", DATA_MATRIX);
        // The DataMatrix code finds one card, 301, by its GTIN. The confirm button shows but the
        // quantity field does not, and confirming posts quantity 1 with the code's GTIN and
        // serial.
        assertEquals("301", text(R.id.id_k));
        assertEquals("1-1", text(R.id.kol_row));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonR).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.kolInc).getVisibility());
        click(R.id.buttonR);
        assertEquals("1.000", server.queryString("SELECT kol FROM dbo.Invent_d WHERE IdDoc = 1 AND id_k = 301"
                + " AND gtin = '04601234567893' AND serial = '5Kx7Qp1'"));
    }

    @Test
    public void scanWithoutServerShowsNotConnected() throws Exception {
        start("1");
        // With the server gone the lookup fails, giving the longer not-found text and a toast
        // beginning Not connection.
        server.close();
        server = null;
        scan("EAN_13", EAN);
        assertEquals(" ---- Не найдено -----", text(R.id.name_tov));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not connection"));
    }

    @Test
    public void cancelledScanKeepsTheScreen() {
        start("1");
        scan(null, null);
        // A cancelled scan only toasts; the scan button stays and the form stays hidden.
        assertEquals("No scan data received", ShadowToast.getTextOfLatestToast());
        assertFormShown(false);
    }

    @Test
    public void scanWithoutFormatNameIsLookedUp() {
        start("1");
        scan(null, EAN);
        // A code without a format name is still looked up, but the quantity field stays hidden, as
        // after a DataMatrix scan.
        assertEquals("101", text(R.id.id_k));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.kolInc).getVisibility());
    }

    @Test
    public void scanWithoutDocumentShowsTheError() {
        start("");
        // An empty document number makes the scan fail like a lost server, and the confirm button
        // stays hidden.
        scan("EAN_13", EAN);
        assertEquals(" ---- Не найдено -----", text(R.id.name_tov));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not connection "));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonR).getVisibility());
    }
}
