package crawler.common.config.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that coverage reports leave out.
 */
@Retention(RetentionPolicy.CLASS)
public @interface CoverageIgnore {
}
