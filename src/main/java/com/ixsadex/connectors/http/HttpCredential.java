package com.ixsadex.connectors.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One credential, as read by Gson from a credentials file entry or mapped from a datasource's auth object.
 * The keys: type, host, port, realm, userName, password, domain, workstation, action, params, loginUrl, ttl.
 */
public class HttpCredential {

  private String type;
  private String host;
  private Integer port;
  private String realm;
  private String userName;
  private String password;
  private String domain;
  private String workstation;
  private String action;
  private Object params;
  private String loginUrl;
  private Double ttl;

  public String getType() {
    return type;
  }

  public String getHost() {
    return host;
  }

  /**
   * An absent port reads as -1.
   */
  public int getPort() {
    return null == port ? -1 : port;
  }

  public String getRealm() {
    return realm;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public String getDomain() {
    return domain;
  }

  public String getWorkstation() {
    return workstation;
  }

  public String getAction() {
    return action;
  }

  public String getLoginLink() {
    return loginUrl;
  }

  /**
   * @return the time to live of a login in milliseconds; throws a NullPointerException when none is set
   */
  public double getTTL() {
    // Unboxing a null ttl throws. WebDriverEngine's constructor catches this and leaves its limit
    // unchanged.
    return ttl;
  }

  /**
   * @return the form's parameters: the first step's when there are several
   */
  public Map<String, String> getFormParams() {
    List<Map<String, String>> steps = getMultiFormParams();
    // Returns null when there are no params. An empty array gives an empty map.
    return null == steps ? null : steps.isEmpty() ? Collections.emptyMap() : steps.get(0);
  }

  /**
   * @return the parameters of each step of a multi-step form login: "params" holds one object or an array of them
   */
  public List<Map<String, String>> getMultiFormParams() {
    if (null == params) {
      return null;
    }
    List<Map<String, String>> steps = new ArrayList<>();
    // A single object is treated as a one-step list, so form and smartForm credentials share this
    // parsing.
    for (Object step : params instanceof List ? (List<?>) params : Collections.singletonList(params)) {
      // Keys and non-null values become strings, so 42 reads as "42", and insertion order is kept.
      // Each step must be an object, or the cast throws.
      Map<String, String> stepParams = new LinkedHashMap<>();
      ((Map<?, ?>) step).forEach((k, v) -> stepParams.put(String.valueOf(k), null == v ? null : String.valueOf(v)));
      steps.add(stepParams);
    }
    return steps;
  }
}
