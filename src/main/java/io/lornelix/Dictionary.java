package io.lornelix;

import io.lornelix.collection.AbstractDico;
import io.lornelix.collection.DicoFactory;
import io.lornelix.collection.DicoFileName;
import io.lornelix.file.IO;
import io.lornelix.server.ClientChannel;
import io.lornelix.server.PartitionManager;
import io.lornelix.util.JsonHelper;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.time.LocalDateTime;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One dictionary of a VTable: the words of one column (or of one count-distinct aggregate) for the
 * partitions held by this node, each word with a dense int id. The ids are what the indexes store
 * in their keys, so a dictionary only grows (or is cleared by a truncate), and it is saved and
 * loaded back with the same ids.
 * <p>
 * Files, in the directory of the owning {@link Dictionaries}: the data file is named by
 * {@link DicoFileName#getFileName()} ("field-first_last"), and its metadata is the JSON file
 * "dico_" + that name + ".json".
 */
public class Dictionary {

  private static final Logger LOGGER = LogManager.getLogger(Dictionary.class);

  /** The version written in the metadata file */
  public static final int METADATA_VERSION = 20200717;

  private static final String METADATA_PREFIX = "dico_";
  private static final String METADATA_SUFFIX = ".json";
  private static final String IN_PROGRESS_SUFFIX = ".inprogress";

  /**
   * Kind of the words held. The "_CD" kinds belong to count-distinct aggregates and keep a global
   * id beside each local id.
   */
  public enum Type {
    BYTE, BYTE_CD, INT, INT_CD, LONG, LONG_CD, FLOAT, DOUBLE, DOUBLE_CD, TIMESTAMP, TIMESTAMP_CD, DATE, DATE_CD;

    public boolean isCountDistinct() {
      return name().endsWith("_CD");
    }

    /**
     * The dictionary kind for the values of a column of the given type. Small integer types and
     * booleans share the INT kind; strings are stored as bytes.
     */
    public static Type of(Field.Type type) {
      if (type == null) {
        return BYTE;
      }
      switch (type) {
        case TINYINT:
        case SMALLINT:
        case INT:
        case BOOLEAN:
          return INT;
        case BIGINT:
          return LONG;
        case FLOAT:
          return FLOAT;
        case DOUBLE:
          return DOUBLE;
        case TIMESTAMP:
          return TIMESTAMP;
        case DATE:
          return DATE;
        default:
          return BYTE;
      }
    }
  }

  protected final Dictionaries owner;

  protected DicoFileName name;

  protected Type type;

  /** Null until created or loaded */
  protected volatile AbstractDico dico;

  private volatile boolean loaded = false;

  private LocalDateTime creationDate;

  /** Word count read from the metadata, used while the data is not loaded */
  private long savedWordCount = 0;

  /**
   * A dictionary of this node: call {@link #create(String, Type)} or
   * {@link #loadMetadata(String, PartitionManager.PartitionRange)} next.
   */
  public Dictionary(Dictionaries owner) {
    this.owner = owner;
  }

  /**
   * A dictionary already on disk under the given name (possibly of another partition range);
   * {@link #ensureLoaded()} reads it.
   */
  public Dictionary(Dictionaries owner, DicoFileName name) {
    this.owner = owner;
    this.name = name;
  }

  /**
   * Starts a new, empty dictionary for the given field on this node's partitions. A null type is
   * taken from the field of the owning VTable (used when dictionaries are rebuilt for a merge).
   */
  public void create(String fieldName, Type t) {
    PartitionManager.PartitionRange parts = PartitionManager.getPartitions(owner.getVTable());
    this.name = new DicoFileName(fieldName, parts.getFirst(), parts.getLast());
    this.type = t != null ? t : guessType(fieldName);
    this.creationDate = LocalDateTime.now();
    this.dico = newDico();
    this.loaded = true;
  }

  /**
   * Reads the metadata of the dictionary of the field for the given partitions; the words are read
   * by {@link #ensureLoaded()}.
   */
  public void loadMetadata(String fieldName, PartitionManager.PartitionRange myParts) throws IOException {
    this.name = new DicoFileName(fieldName, myParts.getFirst(), myParts.getLast());
    readMetadata();
    if (type == null) {
      type = guessType(fieldName);
    }
  }

  /**
   * Reads the words from disk the first time; a dictionary without a data file starts empty.
   */
  public synchronized void ensureLoaded() throws IOException {
    if (loaded) {
      return;
    }
    if (type == null) {
      readMetadata();
      if (type == null) {
        type = guessType(name.getFieldName());
      }
    }
    AbstractDico d = newDico();
    String path = getDataPath();
    if (IO.fileExists(path)) {
      try (DataInputStream in = IO.open(path)) {
        d.load(in);
      }
    }
    dico = d;
    loaded = true;
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Dictionary {} loaded with {} words", name.getFileName(), d.size());
    }
  }

  /**
   * Writes the words when they changed since the last save or load, and this node writes the
   * table's data (see {@link VTable#needSaveData()}). The file is written aside and renamed, so a
   * failure never leaves a half-written dictionary.
   */
  public synchronized void save() throws IOException {
    AbstractDico d = dico;
    if (d == null || !owner.getVTable().needSaveData()) {
      return;
    }
    String path = getDataPath();
    if (!d.isModified() && IO.fileExists(path)) {
      return;
    }
    IO.mkdirIfNotExists(owner.getDirectoryPath());
    String tmp = path + IN_PROGRESS_SUFFIX;
    try (ClientChannel out = IO.create(tmp)) {
      d.save(out);
    }
    if (IO.fileExists(path)) {
      IO.delete(path);
    }
    IO.rename(tmp, path);
  }

  /**
   * Writes the metadata file: field, type, partitions, creation date and word count (on the node
   * that writes the table's data).
   */
  public void saveMetadata() throws IOException {
    if (!owner.getVTable().needSaveData()) {
      return;
    }
    IO.mkdirIfNotExists(owner.getDirectoryPath());
    try (JsonGenerator gene = Json.createGenerator(new BufferedOutputStream(IO.getOutputStream(getMetadataPath(), false)))) {
      gene.writeStartObject();
      gene.write("version", METADATA_VERSION);
      gene.write("field", name.getFieldName());
      gene.write("type", getType().name());
      gene.write("min", name.getMinPartition());
      gene.write("max", name.getMaxPartition());
      if (creationDate != null) {
        gene.write("creation", creationDate.toString());
      }
      gene.write("words", getWordCount());
      gene.writeEnd();
    }
  }

  /**
   * Removes every word. The indexes using this dictionary must be emptied at the same time.
   */
  public synchronized void truncate() {
    if (dico != null) {
      dico.clear();
    } else {
      dico = newDico();
      loaded = true;
    }
    savedWordCount = 0;
  }

  /**
   * Deletes the data and metadata files and forgets the words.
   */
  public synchronized void drop() throws IOException {
    if (IO.fileExists(getDataPath())) {
      IO.delete(getDataPath());
    }
    if (IO.fileExists(getMetadataPath())) {
      IO.delete(getMetadataPath());
    }
    dico = null;
    loaded = false;
    savedWordCount = 0;
  }

  /**
   * The words, loaded on first use. Null only when the load failed.
   */
  public AbstractDico getDico() {
    if (!loaded) {
      try {
        ensureLoaded();
      } catch (IOException e) {
        LOGGER.error("Unable to load dictionary " + name.getFileName(), e);
        if (owner != null && name != null) {
          owner.addDicoInError(name.getFieldName());
        }
      }
    }
    return dico;
  }

  public DicoFileName getName() {
    return name;
  }

  public Type getType() {
    return type != null ? type : Type.BYTE;
  }

  public LocalDateTime getCreationDate() {
    return creationDate;
  }

  public void setCreationDate(LocalDateTime creationDate) {
    this.creationDate = creationDate;
  }

  public boolean isLoaded() {
    return loaded;
  }

  /**
   * False here: the words are those of this node's partitions.
   */
  public boolean needsMerge() {
    return false;
  }

  public long getMemorySize() {
    AbstractDico d = dico;
    return d != null ? d.getMemorySize() : 0L;
  }

  public long getWordCount() {
    AbstractDico d = dico;
    return d != null ? d.size() : savedWordCount;
  }

  @Override
  public String toString() {
    return "Dictionary " + (name != null ? name.getFileName() : "?");
  }

  private AbstractDico newDico() {
    AbstractDico d = DicoFactory.newDico(getType());
    d.setName(name.getFieldName());
    return d;
  }

  /**
   * Reads type, creation date and word count from the metadata file when there is one.
   */
  private void readMetadata() throws IOException {
    String path = getMetadataPath();
    if (!IO.fileExists(path)) {
      return;
    }
    try (JsonReader reader = JsonHelper.createReader(IO.getInputStream(path))) {
      JsonObject object = reader.readObject();
      if (object.containsKey("type")) {
        type = Type.valueOf(object.getString("type"));
      }
      if (object.containsKey("creation")) {
        creationDate = LocalDateTime.parse(object.getString("creation"));
      }
      if (object.containsKey("words")) {
        savedWordCount = object.getJsonNumber("words").longValue();
      }
    }
  }

  /**
   * The field of the owning VTable decides the type; unknown names (such as count-distinct
   * dictionaries without metadata) hold bytes.
   */
  private Type guessType(String fieldName) {
    VTable vtable = owner != null ? owner.getVTable() : null;
    Field field = vtable != null && fieldName != null ? vtable.getField(fieldName) : null;
    if (field != null) {
      return Type.of(field.getType());
    }
    if (fieldName != null && fieldName.startsWith(Table.CountDistinctAggregate.PREFIX)) {
      Field source = vtable != null ? vtable.getField(fieldName.substring(Table.CountDistinctAggregate.PREFIX.length())) : null;
      return DicoFactory.getCountDistinctType(Type.of(source != null ? source.getType() : null));
    }
    return Type.BYTE;
  }

  String getDataPath() {
    return owner.getDirectoryPath() + "/" + name.getFileName();
  }

  String getMetadataPath() {
    return owner.getDirectoryPath() + "/" + METADATA_PREFIX + name.getFileName() + METADATA_SUFFIX;
  }
}
