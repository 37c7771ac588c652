package app.model.remote;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Test helper doing the host's part of a page load, which Robolectric's WebView does not do: requests
 * the address the WebView was last told to load, without following redirects, hands each redirect's
 * Location to the page client's shouldOverrideUrlLoading, and calls onPageFinished with the address
 * that answers with a page.
 */
public final class WebViewHost {

    public static void load(WebView view) throws IOException {
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = shadowOf(view).getLastLoadedUrl();
        while (true) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            if (location == null) {
                // onPageStarted is never called here, unlike a WebView, which calls it before
                // onPageFinished.
                client.onPageFinished(view, url);
                return;
            }
            // true: the client loaded an address itself; false: the WebView goes on to the Location
            url = client.shouldOverrideUrlLoading(view, location) ? shadowOf(view).getLastLoadedUrl() : location;
        }
    }
}
