package crawler.common.util;

import java.nio.charset.StandardCharsets;

public class Utils {

  public static final String NEWLINE = System.lineSeparator();

  private static final String UNSAFE = " \"<>\\^`{|}";

  /**
   * Percent-encodes (UTF-8) only what may not stand in a URL: spaces, control and non-ASCII characters and
   * {@code "<>\^`{|}}. Existing %-escapes and reserved characters are left as they are.
   */
  public static String encodeURL(String url) {
    StringBuilder sb = new StringBuilder(url.length());
    // Works on UTF-8 bytes, so "é" becomes "%C3%A9" and a space becomes "%20". '%' is kept, so
    // existing escapes are not encoded twice.
    for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
      int c = b & 0xff;
      if (c <= 0x20 || c >= 0x7f || UNSAFE.indexOf(c) >= 0) {
        sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
            .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
      } else {
        sb.append((char) c);
      }
    }
    return sb.toString();
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can still see it; the sleep just ends early.
      Thread.currentThread().interrupt();
    }
  }
}
