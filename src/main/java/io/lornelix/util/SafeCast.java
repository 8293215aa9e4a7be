package io.lornelix.util;

/**
 * Casts that give null instead of throwing ClassCastException.
 */
public final class SafeCast {

  private SafeCast() {
  }

  /**
   * The value as the given type, or null when it is null or of another type.
   */
  public static <T> T as(Class<T> type, Object value) {
    return type.isInstance(value) ? type.cast(value) : null;
  }
}
