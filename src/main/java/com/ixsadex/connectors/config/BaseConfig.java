package com.ixsadex.connectors.config;

/**
 * Base of the datasource schema classes: a datasource's properties are declared by the class that
 * {@link #getProperties()} returns.
 */
public abstract class BaseConfig {

  /**
   * Returns an object whose class declares the datasource's schema properties.
   */
  public abstract Object getProperties();
}
