package com.ralrerio.gcclient;

/**
 * The pairing services, keyed by the service id that PairingCodeValidator derives from a code.
 * Id 0 is the custom service, whose URL the user types (PairingCodeDialogFragment); it has no
 * entry here. Service 1's base URL is the system property "gcclient.pairingUrl", by default a
 * pairing server on this machine.
 */
public abstract class ConnectUrls {
  /** Appended to a service's base URL; the pairing code follows. */
  static final String TOKEN_PATH = "pairing/token?code=";
  /** Appended to a service's base URL; the access token follows. */
  static final String CONNECT_PATH = "pairing/connect?accessToken=";

  /** The service's base URL, or null for an unknown id. */
  public static String getUrl(int id) {
    if (id == 1) {
      return System.getProperty("gcclient.pairingUrl", "http://127.0.0.1:8280/");
    }
    return null;
  }

  /** The access-token request URL that the pairing code is appended to, or null. */
  public static String getTokenUrl(int id) {
    String url = getUrl(id);
    return url == null ? null : url + TOKEN_PATH;
  }

  /** The connect URL that the access token is appended to, or null. */
  public static String getConnectUrl(int id) {
    String url = getUrl(id);
    return url == null ? null : url + CONNECT_PATH;
  }
}
