/*
 * Parses JSON text into the given class through one shared Gson instance.
 */
package crawler.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtil {

  private static final Gson GSON = new Gson();

  public static <T> T fromJson(String json, Class<T> clazz) throws JsonParseException {
    return GSON.fromJson(json, clazz);
  }
}
