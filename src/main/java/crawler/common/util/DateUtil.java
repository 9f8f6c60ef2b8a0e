package crawler.common.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

  /**
   * @return a new formatter for HTTP dates, e.g. "Sun, 06 Nov 1994 08:49:37 GMT"
   */
  public static SimpleDateFormat getRFC2822DateFormatter() {
    // A new instance on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps the
    // day and month names in English whatever the default locale.
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format;
  }
}
