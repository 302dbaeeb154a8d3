package de.zalreno.android.commons.database;

/**
 * A <code>DataRuntimeException</code> is a an general type of
 * failures within the <code>database</code> domain package. 
 * 
 */
public class DataRuntimeException extends RuntimeException
{
  /**
   * Fixed so serialized instances stay compatible while the class shape is unchanged.
   */
  private static final long serialVersionUID = 1516593619458801457L;

  /**
   * Constructs a runtime exception with the given message.
   * 
   * @param message A description of the occurred problem.
   */
  public DataRuntimeException(String message)
  {
    super(message);
  }
  
  /**
   * Constructs a runtime exception with the given  message
   * and a root cause throwable.
   * 
   * @param message A description of the occurred problem.
   * @param cause The thrown root cause.
   */
  public DataRuntimeException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
