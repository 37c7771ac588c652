/*
 * Runs an OAuth authorization-code sign-in inside a WebView. onCreate reads the client ID, secret,
 * redirect URL and scopes from the starting intent, builds the authorization URL from two string
 * resources, and loads it behind a progress dialog that cannot be cancelled. The WebViewClient
 * watches finished pages. The first URL carrying a code has that code saved to the default shared
 * preferences and passed to a TokenTask with the client credentials. An access_denied URL only
 * marks the flow as handled.
 */
package nu.obtalix.RadonSniffer.radresponderAPI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.model.remote.SignInScopes;
import app.model.remote.TokenTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import nu.obtalix.RadonSniffer.R;

public class LoginActivity extends Activity {


    // Shared preferences used for saving data
    public SharedPreferences prefs;

    // Progress dialogs
    public ProgressDialog pd;

    // OAuth Credentials
    public String authUrl, clientId, clientSecret, redirectUrl;
    public SignInScopes scopes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Instantiate SharedPreferences
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Get bundled API data from the starting intent
        Bundle extras = this.getIntent().getExtras();
        // getExtras returns null when the activity is started without extras, so the caller must
        // supply all of these values.
        clientId = extras.getString("RR_CLIENT_ID");
        clientSecret = extras.getString("RR_CLIENT_SECRET");
        redirectUrl = extras.getString("RR_REDIRECT_URL");
        scopes = (SignInScopes) getIntent().getSerializableExtra("RR_SCOPES");

        // Build request URL
        try {
            // The placeholders in the two joined resource strings are filled in order with the
            // scope query string, the encoded redirect URL and the encoded client ID. URL-encoding
            // turns, for example, each ':' into %3A and each '/' into %2F.
            authUrl = String.format(getResources().getString(R.string.rr_api_host) + getResources().getString(R.string.rr_oauth_uri),
                    scopes.toQueryString(),
                    URLEncoder.encode(redirectUrl, "UTF-8"),
                    URLEncoder.encode(clientId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Show loading popup while webview page loads
        pd = ProgressDialog.show(this, getString(R.string.prompt_loading), getString(R.string.prompt_pleasewait), true);
        // Kept on screen until a page finishes loading, since the user cannot dismiss it.
        pd.setCancelable(false);

        // Configure webview
        WebView webView = findViewById(R.id.webView);
        WebSettings wbSettings = webView.getSettings();
        wbSettings.setJavaScriptEnabled(true);
        wbSettings.setLoadWithOverviewMode(true);
        wbSettings.setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            // onPageFinished runs for every page, so this flag stops a later code URL from saving
            // another code and starting a second token request.
            public boolean handled = false;
            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished page dismisses the dialog, including pages whose loading
                // re-showed it in shouldOverrideUrlLoading.
                pd.dismiss();
                super.onPageFinished(view, url);
                // A plain substring test: for "...?code=abc&state=x", this matches and
                // getQueryParameter returns "abc".
                if (url.contains("?code=") && !handled) {
                    // Get code
                    Uri uri = Uri.parse(url);
                    String code = uri.getQueryParameter("code");
                    Log.i("", "CODE received");

                    // Handle the code only once
                    handled = true;

                    // Save code for future use
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString(getResources().getString(R.string.pref_rr_oauth_code_key), code);
                    // commit writes synchronously, so the code is stored before TokenTask starts.
                    edit.commit();

                    // Get token
                    new TokenTask(LoginActivity.this, prefs).execute(clientId,
                            clientSecret,
                            redirectUrl);

                } else if (url.contains("error=access_denied")) {
                    Log.i("", "ACCESS_DENIED_HERE");
                    handled = true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The test is a substring match, so any URL containing the redirect URL triggers
                // the blank page. Other URLs re-show the dialog and are loaded here, and returning
                // true tells the WebView this client handled the load.
                if (url.contains(redirectUrl)) {
                    view.loadUrl("about:blank");
                    return false;
                } else {
                    pd.show();
                    view.loadUrl(url);
                }
                return true;
            }
        });

        // Load the authorization page
        webView.loadUrl(authUrl);
    }
}
