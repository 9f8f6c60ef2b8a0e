/*
 * Checks that encodeURL escapes spaces, non-ASCII characters and braces, but leaves URL delimiters
 * and existing escapes alone.
 */
package crawler.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilsTest {

  @Test
  void encodeURLEncodesOnlyWhatMayNotStandInAURL() {
    assertEquals("http://h/a%20b/%C3%A9?q=1&r=%7Bx%7D#f", Utils.encodeURL("http://h/a b/é?q=1&r={x}#f"));
    assertEquals("http://h/a%20b/%C3%A9?q=a%2Fb", Utils.encodeURL("http://h/a%20b/%C3%A9?q=a%2Fb"));
  }
}
