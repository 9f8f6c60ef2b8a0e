/*
 * Turns crawl configuration into an array of HTTP credentials. If the credentialsFile setting is
 * non-blank, the named container resource is read as bytes and handed to HttpCredentialUtil.
 * Otherwise credentials are built from the config's basicAuth, digestAuth, ntlmAuth, formAuth and
 * samlAuth entries, each an array of maps passed to the matching HttpCredentialMapper method.
 */
package crawler.fetch.impl.http;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonParseException;
import com.ixsadex.connectors.anda.type.HttpCredentialMapper;
import com.ixsadex.connectors.http.HttpCredential;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.container.CrawlerContainer;
import crawler.common.http.HttpCredentialUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpCredentialsHelper {
  private static final Logger LOG = LoggerFactory.getLogger(HttpCredentialsHelper.class);

  /**
   * A blank or absent credentialsFile selects the config path. A missing resource, and any
   * IOException or JsonParseException while loading, are reported as CrawlConfigException on the
   * credentialsFile key.
   */
  public static HttpCredential[] getCredentials(CrawlConfig.View conf) throws CrawlConfigException {
    String credentialsFile = conf.getString("credentialsFile", null);
    LOG.info("credentialsFile: {}", credentialsFile);
    if (StringUtils.isNotBlank(credentialsFile)) {
      // read the credentials from the container resource
      try {
        if ( conf.getContainer().resourceExists(credentialsFile) ) {
          return HttpCredentialUtil.getCredentials(readCredentialsFile(conf.getContainer(), credentialsFile));
        } else {
          throw new CrawlConfigException("credentialsFile", String.format("%s credentials file does not exist", credentialsFile));
        }
      } catch (IOException | JsonParseException configError) {
        throw new CrawlConfigException("credentialsFile", "Failed to initialize credentials from file", configError);
      }
    } else {
      // build the credentials from the config
      return buildCredentialsFromConfig(conf);
    }
  }

  /**
   * Only reads the raw bytes; the parse itself happens in the caller's HttpCredentialUtil call.
   */
  private static byte[] readCredentialsFile(CrawlerContainer container, String credentialsFile) throws IOException {
    LOG.info("Reading credentials file from container: {}...", credentialsFile);
    byte[] credentialsJSON = container.readResource(credentialsFile);
    LOG.info("Parsing credentials file...");
    return credentialsJSON;
  }

  /**
   * Dispatches on the config key. The default returns null, but buildCredentialsFromConfig only
   * passes names from AUTH_TYPE_FIELD_NAMES.
   */
  private static HttpCredential mapToHttpCredential(String authFieldName, ImmutableMap<String, Object> data) {
    switch (authFieldName) {
      case "basicAuth":
        return HttpCredentialMapper.mapBasic(data);
      case "digestAuth":
        return HttpCredentialMapper.mapDigest(data);
      case "ntlmAuth":
        return HttpCredentialMapper.mapNtlm(data);
      case "formAuth":
        return HttpCredentialMapper.mapForm(data);
      case "samlAuth":
        return HttpCredentialMapper.mapSaml(data);
      default:
        return null;
    }
  }

  public static final Set<String> AUTH_TYPE_FIELD_NAMES =
      Sets.newHashSet("basicAuth", "digestAuth", "ntlmAuth", "formAuth", "samlAuth");

  private static HttpCredential[] buildCredentialsFromConfig(CrawlConfig.View localConfig) {
    Map<String, Map[]> configs = Maps.newHashMap();
    // The field names come from a HashSet and are collected into a HashMap, so the credential
    // types come out in hash order, not config order.
    for (String fn : AUTH_TYPE_FIELD_NAMES) {
      Object authType = localConfig.get(fn);
      // String[] values are skipped here; null and empty arrays are skipped by the check below.
      if (authType instanceof String[])
        continue;
      @SuppressWarnings("unchecked")
      Map<String,Object>[] val = (Map[])authType;
      if (val != null && val.length > 0) {
        configs.put(fn,val);
      }
    }
    // Each map is copied to an ImmutableMap and mapped to one credential, and the per-type lists
    // are flattened into one list; for example, two basicAuth maps and one formAuth map give three
    // credentials.
    List<HttpCredential> results = configs.entrySet().stream().map((entry) -> Arrays.stream(entry.getValue())
        .map((Map m) -> mapToHttpCredential(entry.getKey(), ImmutableMap.copyOf(m))).collect(Collectors.toList())).flatMap(Collection::stream).collect(Collectors.toList());
    return results.toArray(new HttpCredential[0]);
  }
}
