package io.lornelix;

/**
 * Dictionary loaded after the number of nodes changed: the words on disk were saved for other
 * partition ranges, so this one starts from its own (usually absent) file and is rebuilt by the
 * merge of the owning VTable. Until then, lookups by partition go to the files of the old ranges
 * (see {@link Dictionaries#retrieveDictionaryToMerge(String, int)}).
 */
public class DictionaryNeedsMerge extends Dictionary {

  public DictionaryNeedsMerge(Dictionaries owner) {
    super(owner);
  }

  @Override
  public boolean needsMerge() {
    return true;
  }
}
