package com.ixsadex.connectors.anda.type;

/**
 * The fields of one digest authentication credential: those of a basic one.
 */
public class DigestAuthConfig extends BasicAuthConfig {
}
