/*
 * Robolectric tests of the settings screen AdjActivity. They check that it shows its defaults, and
 * that it stores each of its six text fields in its shared preferences on Save and again on pause.
 * They also check that it refills the fields from there when built anew, and that its connection
 * test logs in to a TdsServer on the loopback address and toasts the outcome.
 */
package com.example.admin.inventsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import sqlserver.TdsServer;

@RunWith(RobolectricTestRunner.class)
public class AdjActivityTest {

    private TdsServer server;

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AdjActivity.PREF, Context.MODE_PRIVATE);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back. Each test gets its
        // own server, closed in tearDown, and only user clerk with password secret gets in.
        server = new TdsServer(0, "clerk", "secret");
        // AsyncTasks then run inline on the calling thread, so the connection test's background
        // work is done when performClick returns; what it posts back to the main looper still
        // needs an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void showsDefaultsAndSavesAllFields() {
        ActivityController<AdjActivity> controller = Robolectric.buildActivity(AdjActivity.class).setup();
        AdjActivity activity = controller.get();
        assertEquals("1433", activity.portTxt.getText().toString());
        assertEquals("TradePoint", activity.dataBaseTxt.getText().toString());
        assertEquals("", activity.hostTxt.getText().toString());

        // Fields and keys share an index, so field i gets v plus i and must come back under key i;
        // a field stored under another field's key fails the check.
        EditText[] fields = {activity.hostTxt, activity.portTxt, activity.userTxt, activity.passwTxt,
                activity.dataBaseTxt, activity.idDocTxt};
        String[] keys = {"hostTxt", "portTxt", "userTxt", "passwTxt", "dataBaseTxt", "idDocTxt"};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText("v" + i);
        }
        activity.btnSave.performClick();
        assertEquals("Text saved", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < keys.length; i++) {
            assertEquals("v" + i, prefs().getString(keys[i], null));
        }

        // A field changed and left without Save is stored on pause, and shown when the screen opens again.
        activity.idDocTxt.setText("7");
        // Pausing without Save must still store the edited field. The reopened screen then shows
        // host v0 from the earlier Save and idDoc 7 from the pause.
        controller.pause();
        assertEquals("7", prefs().getString("idDocTxt", null));
        AdjActivity reopened = Robolectric.buildActivity(AdjActivity.class).setup().get();
        assertEquals("v0", reopened.hostTxt.getText().toString());
        assertEquals("7", reopened.idDocTxt.getText().toString());
    }

    private AdjActivity testConnection(String password) {
        // commit writes synchronously, so the values are in place before the activity reads them
        // during setup; document 2 is the one whose number the success test expects.
        prefs().edit().putString("hostTxt", "127.0.0.1").putString("portTxt", "" + server.getPort())
                .putString("userTxt", "clerk").putString("passwTxt", password).putString("idDocTxt", "2").commit();
        AdjActivity activity = Robolectric.buildActivity(AdjActivity.class).setup().get();
        activity.btnTestConnect.performClick();
        // Runs the toasts that the finished connection test posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void testConnectionShowsTheDocumentNumber() {
        testConnection("secret");
        assertTrue(ShadowToast.showedToast("Login Successful"));
        assertTrue(ShadowToast.showedToast("№ док. = INV-0002"));
    }

    @Test
    public void testConnectionWithWrongPasswordFails() {
        testConnection("wrong");
        assertTrue(ShadowToast.showedToast("Not connection "));
    }
}
