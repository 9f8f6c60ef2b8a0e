/*
 * A checked exception with a message and, when given, its underlying cause.
 */
package crawler.common;

public class ComponentInitException extends Exception {

  public ComponentInitException(String message) {
    super(message);
  }

  public ComponentInitException(String message, Throwable cause) {
    super(message, cause);
  }
}
