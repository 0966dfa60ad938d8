package com.ralrerio.gcclient;

/**
 * Checks a typed pairing code. A code has 6 to 9 digits (100000 to 999999999, so leading zeros,
 * which Integer.parseInt drops, don't count) and its last digit is the service id. Service 0 is
 * the custom service whose URL the user types; it is refused when allowCustom is false.
 * Example: 123451 is service 1, 654320 the custom service, 12341 is too short.
 */
public class PairingCodeValidator {
  private int serviceId = -1;

  public boolean resolve(int code, boolean allowCustom) {
    serviceId = -1;
    if (code < 100000 || code > 999999999) {
      return false;
    }
    int id = code % 10;
    if (id == 0 && !allowCustom) {
      return false;
    }
    serviceId = id;
    return true;
  }

  /** The service id of the last code resolved, or -1 when it was refused. */
  public int getServiceId() {
    return serviceId;
  }
}
