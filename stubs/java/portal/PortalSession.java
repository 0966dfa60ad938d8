/*
 * STAND-IN for the set-top box's sign-in service, which is not available here. The user token and
 * the portal URL come from system properties that point at this machine:
 *   portal.url        the portal endpoint (default http://127.0.0.1:8280/portal)
 *   portal.userToken  the box user's token (default "stb-user"; empty means signed out)
 *   portal.reco, portal.stats  the user's RECO and STATS settings (default false)
 */
package portal;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;

public class PortalSession {
    public static class Token {
        public final String value;
        public final String status;
        public final String statusMessage;

        Token(String value) {
            this.value = value;
            this.status = value.isEmpty() ? "MISSING" : "VALID";
            this.statusMessage = value.isEmpty() ? "no user token" : "";
        }

        public boolean isValid() {
            return !value.isEmpty();
        }
    }

    public static class UserTokens {
        public final Token token;
        public final boolean authenticated;

        UserTokens(Token token) {
            this.token = token;
            this.authenticated = token.isValid();
        }
    }

    private static PortalSession instance;

    /** The first call creates the session; later calls may pass null. */
    public static synchronized PortalSession getInstance(Context context) {
        if (instance == null) {
            instance = new PortalSession();
        }
        return instance;
    }

    public UserTokens getUserTokens() {
        return new UserTokens(new Token(System.getProperty("portal.userToken", "stb-user")));
    }

    public HashMap getSettings() {
        HashMap<String, Object> settings = new HashMap<>();
        settings.put("RECO", Boolean.parseBoolean(System.getProperty("portal.reco", "false")));
        settings.put("STATS", Boolean.parseBoolean(System.getProperty("portal.stats", "false")));
        return settings;
    }

    public String buildPortalUrl(String token, boolean reco, boolean stats) {
        return System.getProperty("portal.url", "http://127.0.0.1:8280/portal")
                + "?userToken=" + Uri.encode(token) + "&reco=" + reco + "&stats=" + stats;
    }
}
