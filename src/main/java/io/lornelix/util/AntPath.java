package io.lornelix.util;

import org.springframework.util.AntPathMatcher;

/**
 * Ant-style path matching with '/' separators: '?' matches one character, '*' any characters
 * within a directory name and '**' any number of directories. "2020/**" matches "2020/01/02" and
 * "20??" matches "2021". Case-sensitive unless told otherwise.
 */
public class AntPath {

  private final AntPathMatcher matcher = new AntPathMatcher();

  public void setCaseSensitive(boolean caseSensitive) {
    matcher.setCaseSensitive(caseSensitive);
  }

  /**
   * Whether the whole path matches the pattern.
   */
  public boolean match(String pattern, String path) {
    return matcher.match(pattern, path);
  }
}
