/*
 * Runs the second step of an authorization-code sign-in off the main thread. doInBackground reads
 * the stored code, posts it as a form together with the client ID, secret and redirect URL to the
 * token address, and returns access_token from the JSON reply. onPostExecute then, on the main
 * thread, stores that token under PREF_TOKEN_KEY, where RadResponderClient reads it, and closes
 * the activity.
 */
package app.model.remote;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import nu.obtalix.RadonSniffer.R;

/**
 * Exchanges the sign-in code stored by LoginActivity for an access token, stores the token and
 * ends the login activity. Params: client ID, client secret, redirect URL.
 */
public class TokenTask extends AsyncTask<String, Void, String> {

    // Token address under rr_api_host, and the preference the token is kept under
    public static final String TOKEN_PATH = "/oauth/token";
    public static final String PREF_TOKEN_KEY = "pref_rr_oauth_token";

    public Activity activity;
    public SharedPreferences prefs;

    public TokenTask(Activity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // A missing code is sent as an empty string rather than stopping here.
            String code = prefs.getString(activity.getString(R.string.pref_rr_oauth_code_key), "");
            // Each value is URL-encoded so that characters such as & or = in the secret or the
            // redirect URL cannot split the form fields.
            String form = "grant_type=authorization_code"
                    + "&code=" + URLEncoder.encode(code, "UTF-8")
                    + "&client_id=" + URLEncoder.encode(params[0], "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(params[1], "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(params[2], "UTF-8");

            HttpURLConnection conn = (HttpURLConnection) new URL(activity.getString(R.string.rr_api_host) + TOKEN_PATH).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            // readAll throws on a refused request, and getString throws when the reply lacks
            // access_token; both land in the catch below.
            return new JSONObject(RadResponderClient.readAll(conn)).getString("access_token");
        } catch (Exception e) {
            Log.d("TokenTask", "Token request failed: " + e);
            // On any failure the result is null; onPostExecute writes that null under the token
            // key and still finishes the activity.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String token) {
        prefs.edit().putString(PREF_TOKEN_KEY, token).commit();
        activity.finish();
    }
}
