package com.ixsadex.connectors.anda.type;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.ixsadex.connectors.http.HttpCredential;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns one auth object of a datasource (f.basicAuth, f.digestAuth, ...) into a credential. The objects have the
 * keys of a credentials file entry, so both give the same credential.
 */
public class HttpCredentialMapper {

  private static final Gson GSON = new Gson();

  public static HttpCredential mapBasic(ImmutableMap<String, Object> data) {
    return map("basic", data);
  }

  public static HttpCredential mapDigest(ImmutableMap<String, Object> data) {
    return map("digest", data);
  }

  public static HttpCredential mapNtlm(ImmutableMap<String, Object> data) {
    return map("ntlm", data);
  }

  public static HttpCredential mapForm(ImmutableMap<String, Object> data) {
    return map("form", data);
  }

  public static HttpCredential mapSaml(ImmutableMap<String, Object> data) {
    // SAML objects map to the smartForm type, the only type WebDriverEngine logs in with.
    return map("smartForm", data);
  }

  private static HttpCredential map(String type, Map<String, Object> data) {
    // Copied because an ImmutableMap rejects put. The type added here replaces any "type" key the
    // object carries.
    Map<String, Object> entry = new HashMap<>(data);
    entry.put("type", type);
    // The JSON tree lets Gson bind the keys to HttpCredential's fields by name, just as it does
    // for a credentials file entry.
    return GSON.fromJson(GSON.toJsonTree(entry), HttpCredential.class);
  }
}
