/*
 * Signs in to RadResponder through LoginActivity against a local server started with the host,
 * client id and secret from the app's resources. Before each test the server starts and AsyncTasks
 * are made to run on the calling thread; after each test the server stops. signIn opens the
 * activity with the sign-in extras, loads its web view and idles the main looper, so the whole
 * flow is done when it returns. One test signs in with the known client id, the other with one the
 * server does not know.
 */
package nu.obtalix.RadonSniffer.radresponderAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.model.remote.SignInScopes;
import app.model.remote.RadResponderClient;
import app.model.remote.RadResponderServer;
import app.model.remote.TokenTask;
import app.model.remote.WebViewHost;
import nu.obtalix.RadonSniffer.R;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    final Context context = RuntimeEnvironment.getApplication();
    final String clientId = context.getString(R.string.rr_client_id), secret = context.getString(R.string.rr_client_secret);
    RadResponderServer server;

    @Before
    public void startServer() throws Exception {
        server = new RadResponderServer(context.getString(R.string.rr_api_host), clientId, secret);
        // With Runnable::run as the executor, each AsyncTask runs inside the call that starts it,
        // so no background work is left pending.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // Starts the login with the extras clickRadResponderLogin puts in and lets the page load
    LoginActivity signIn(String id) throws Exception {
        Intent intent = new Intent(context, LoginActivity.class)
                .putExtra("RR_CLIENT_ID", id)
                .putExtra("RR_CLIENT_SECRET", secret)
                .putExtra("RR_REDIRECT_URL", context.getString(R.string.rr_redirect_uri))
                .putExtra("RR_SCOPES", new SignInScopes(1, 2, 3));
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebViewHost.load(activity.findViewById(R.id.webView));
        // Idling the main looper runs the posted page callbacks before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void signingInStoresTheTokenAndFinishesAndTheClientFetchesTheEventsWithIt() throws Exception {
        LoginActivity activity = signIn(clientId);
        assertTrue(activity.isFinishing());
        assertTrue(activity.prefs.contains(TokenTask.PREF_TOKEN_KEY));
        // A new client built with the same id and secret fetches text equal to the server's event
        // list.
        assertEquals(server.events.toString(), new RadResponderClient(context, clientId, secret).fetchEvents());
    }

    @Test
    public void aDeniedSignInIsNoticedAndStays() throws Exception {
        LoginActivity activity = signIn("unknown-client");
        // The refusal of the unknown id shows up only as this log message.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "ACCESS_DENIED_HERE".equals(l.msg)));
        assertFalse(activity.isFinishing());
        assertFalse(activity.prefs.contains(TokenTask.PREF_TOKEN_KEY));
    }
}
