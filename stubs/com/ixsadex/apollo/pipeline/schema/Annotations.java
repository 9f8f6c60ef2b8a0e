package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the platform's schema annotations: the declarations that a datasource schema class
 * carries. They are kept at run time so that the host can read the defaults.
 */
public final class Annotations {

  private Annotations() {
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface Schema {
    String type();
    String title() default "";
    String description() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaProperty {
    String name() default "";
    String title() default "";
    String description() default "";
    String defaultValue() default "";
    String hints() default "";
    boolean required() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyRef {
    Class<?> clazz();
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyOverride {
    String field();
    String defaultValue() default "";
    String[] defaultValueArray() default {};
    String description() default "";
    String hints() default "";
    boolean required() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyOverrides {
    SchemaPropertyOverride[] values();
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyGroup {
    String label();
    String[] properties();
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyGroups {
    SchemaPropertyGroup[] value();
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface ArrayProperty {
    String defaultValue() default "";
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface BooleanProperty {
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface IntegerProperty {
    long minimum() default Long.MIN_VALUE;
    long maximum() default Long.MAX_VALUE;
    boolean exclusiveMaximum() default false;
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface NumberProperty {
    long minimum() default Long.MIN_VALUE;
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface StringProperty {
    String[] allowedValues() default {};
  }
}
