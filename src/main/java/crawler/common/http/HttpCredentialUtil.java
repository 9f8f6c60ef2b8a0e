/*
 * Decodes a UTF-8 JSON byte array into HttpCredential entries, the input that
 * makeCredentialsProvider consumes.
 */
package crawler.common.http;

import com.google.gson.JsonParseException;
import com.ixsadex.connectors.http.HttpCredential;

import crawler.common.util.JsonUtil;

import java.io.UnsupportedEncodingException;

public class HttpCredentialUtil {
  public static HttpCredential[] getCredentials(byte[] credentialsJSON)
      throws JsonParseException, UnsupportedEncodingException {
    return JsonUtil.fromJson(new String(credentialsJSON, "UTF-8"), HttpCredential[].class);
  }
}
