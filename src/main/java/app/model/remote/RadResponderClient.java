package app.model.remote;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import nu.obtalix.RadonSniffer.R;

/**
 * Calls the remote service with the token TokenTask stored.
 */
public class RadResponderClient {

    // Events address under rr_api_host
    public static final String EVENTS_PATH = "/api/events";

    public Context context;
    public String clientId, clientSecret;

    public RadResponderClient(Context context, String clientId, String clientSecret) {
        this.context = context;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** The events as a JSON array of objects with at least {@code id} and {@code name}. */
    public String fetchEvents() throws IOException {
        // The empty default is used when TokenTask has stored no token.
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString(TokenTask.PREF_TOKEN_KEY, "");
        // This is a plain GET: no method is set, and GET is HttpURLConnection's default.
        HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(R.string.rr_api_host) + EVENTS_PATH).openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + token);
        return readAll(conn);
    }

    /** The response body; a refused request throws. */
    static String readAll(HttpURLConnection conn) throws IOException {
        StringBuilder body = new StringBuilder();
        // getInputStream throws IOException on HTTP error codes, so a refused request returns no
        // body.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                // readLine drops the line breaks. JSON parses the same without them.
                body.append(line);
            }
        }
        return body.toString();
    }
}
