/*
 * Runs the whole RadResponder sign-in from the main screen, with a local server and AsyncTasks run
 * inline. The main activity's login click starts LoginActivity for a result, and that intent is
 * used to build the activity, which loads its page and stores a token. Passing RESULT_OK back to
 * the main activity then shows the event list with a notice over it. Picking an event saves its id
 * in the app settings.
 */
package nu.obtalix.RadonSniffer.radresponderAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.model.remote.RadResponderServer;
import app.model.remote.TokenTask;
import app.model.remote.WebViewHost;
import host.AppHost;
import nu.obtalix.RadonSniffer.MainActivity;
import nu.obtalix.RadonSniffer.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLoginTest {
    @Test
    public void signingInFromTheMainScreenLetsTheUserChooseAnEvent() throws Exception {
        AppHost host = AppHost.start();
        RadResponderServer server = new RadResponderServer(host.app.getString(R.string.rr_api_host),
                host.app.getString(R.string.rr_client_id), host.app.getString(R.string.rr_client_secret));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            // The click handler is called with a null view; only the intent it starts for a result
            // is used.
            host.activity.clickRadResponderLogin(null);
            Intent login = shadowOf(host.activity).getNextStartedActivityForResult().intent;
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
            WebViewHost.load(activity.findViewById(R.id.webView));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.prefs.contains(TokenTask.PREF_TOKEN_KEY));

            // RESULT_OK is returned for the same intent, as if the login activity had finished
            // successfully.
            shadowOf(host.activity).receiveResult(login, Activity.RESULT_OK, null);
            // the events to choose from, with the notice and its skip box over them
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.skip));
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // The notice with the skip box is the last dialog shown, so the event choice is the
            // one shown before it.
            ShadowAlertDialog choice = shadowOf((AlertDialog) shown.get(shown.size() - 2));
            assertEquals(server.events.length(), choice.getItems().length);
            assertEquals(server.events.getJSONObject(1).getString("name"), choice.getItems()[1]);
            // Item 1 is the server's second event, so that event's id must end up in the settings.
            choice.clickOnItem(1);
            assertEquals(server.events.getJSONObject(1).getInt("id"), MainActivity.settings.radresponderEventId);
        } finally {
            server.stop();
        }
    }
}
