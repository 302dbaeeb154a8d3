package de.zalreno.android.tommy.core.output;

/**
 * A builder for an output.
 *
 * @param <T> The type of the built output.
 */
public interface OutputBuilder<T> {
  
  /**
   * Builds the output.
   * @return An output or null if no output was built.
   */
  public T build();

}
