package app.model.remote;

import java.io.Serializable;

/**
 * The scopes asked for at sign-in. Serializable so it can travel in the login Intent.
 */
public class SignInScopes implements Serializable {

    public int scope1, scope2, scope3;

    public SignInScopes(int scope1, int scope2, int scope3) {
        this.scope1 = scope1;
        this.scope2 = scope2;
        this.scope3 = scope3;
    }

    /** The whole {@code scope=...} query piece, scopes space-separated and already URL-encoded. */
    public String toQueryString() {
        // The scopes are printed as decimals joined by %20, e.g. 1, 2, 3 gives scope=1%202%203.
        return "scope=" + scope1 + "%20" + scope2 + "%20" + scope3;
    }
}
