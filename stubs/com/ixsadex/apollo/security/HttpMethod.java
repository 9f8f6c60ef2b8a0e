package com.ixsadex.apollo.security;

/**
 * Stand-in for the platform's HTTP method names.
 */
public enum HttpMethod {
  GET, POST, PUT, DELETE
}
