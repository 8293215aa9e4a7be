/*
 * Compression kinds keyed by file-name suffix. fromName returns the first kind, in declaration
 * order, whose suffix ends the name, and NONE otherwise.
 */
package io.lornelix;

public enum Compression {
  NONE("none"), GZIP("gz"), SNAPPY("snappy"), LZO("lzo"), ZIP("zip");

  private final String extension;

  Compression(final String ext) {
    extension = ext;
  }

  public static Compression fromName(final String name) {
    if (name == null) {
      return NONE;
    }
    for (final Compression compression : Compression.values()) {
      // data.csv.gz gives GZIP; data.csv gives NONE.
      if (name.endsWith(compression.extension)) {
        return compression;
      }
    }
    return NONE;
  }

}
