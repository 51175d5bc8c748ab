package com.e1c.chassis.http;

/**
 * Исключение связанное с пространством защиты.
 *
 */
public class ProtectionSpaceException extends RuntimeException {

  /**
   * Constructor.
   * 
   * @param message
   *          the detail message of the exception.
   */
  public ProtectionSpaceException(final String message) {
    // Unchecked, so callers may propagate protection space failures without declaring them.
    super(message);
  }

  /**
   * Constructor.
   * 
   * @param message
   *          the detail message of the exception.
   * @param cause
   *          the cause of the exception.
   */
  public ProtectionSpaceException(final String message, final Throwable cause) {
    // The cause is kept for stack traces when the failure wraps a lower-level exception.
    super(message, cause);
  }

}
