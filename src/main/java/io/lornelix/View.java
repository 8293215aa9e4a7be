package io.lornelix;

import io.lornelix.admin.privilege.PrivilegeEntryPoint;
import io.lornelix.admin.privilege.UserPrivileges;
import io.lornelix.atlas.AtlasBridge;
import io.lornelix.file.IO;
import io.lornelix.model.IView;
import io.lornelix.server.Cluster;
import io.lornelix.tree.Parser;
import io.lornelix.tree.SQL;
import io.lornelix.util.JsonHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A table defined by a SELECT statement. It holds no data: queries on it are rewritten on the
 * query of its definition (see ParserSelectHook). Its columns are the select columns, named by
 * the column list of CREATE VIEW when one was given. The definition is saved as JSON in the
 * schema directory, in a file named after the view ({@link #isViewMetadataFile(String)}), and
 * read back at start by {@link Views#init(Map)}.
 */
public class View extends VTable implements IView {

  private static final Logger LOGGER = LogManager.getLogger(View.class);

  /** Suffix of the view metadata files in the schema directory. */
  private static final String METADATA_SUFFIX = ".view.json";

  private final String statement;
  private final String owner;
  /** Column names given by CREATE VIEW name (c1, c2) AS ..., empty otherwise. */
  private final List<String> columnNames = new ArrayList<>();
  private volatile SQL sql;

  /**
   * Parses the query at once; {@link #hasParseError()} tells whether it is valid.
   *
   * @param name      the view name
   * @param schema    its schema
   * @param statement the SELECT statement defining it
   * @param fields    the columns named by the CREATE VIEW column list (possibly empty)
   * @param owner     the user creating the view; the query is parsed for him
   */
  public View(final String name, final Schema schema, final String statement, final List<Field> fields, final String owner) {
    super(name, schema);
    this.statement = statement == null ? "" : statement.trim();
    this.owner = owner;
    if (fields != null) {
      fields.forEach(f -> columnNames.add(f.getName().toLowerCase()));
    }
    parse();
  }

  /**
   * Parses the query for its owner, who must have the right to read it, and derives the columns
   * from its select list, but for the hidden columns of its order or grouping. Each user querying
   * the view is checked on the tables it reads.
   */
  private synchronized void parse() {
    // The body resolves against the view's schema
    Parser parser = new Parser(statement, null, false, owner == null ? "" : owner, false, null);
    parser.setCurrentSchema(schema);
    parser.parse();
    SQL parsed = parser.getSql();
    sql = parsed;
    if (hasParseError()) {
      return;
    }
    List<Field> viewFields = new ArrayList<>();
    Map<String, Field> byName = new ConcurrentHashMap<>();
    int n = parsed.selectName.length;
    for (int i = 0; i < n; i++) {
      if (parsed.getMaskGroupByColumns().contains(i)) {
        continue;
      }
      String name = i < columnNames.size() ? columnNames.get(i) : parsed.selectName[i];
      if (name == null) {
        name = "_c" + i;
      }
      Field.Type type = i < parsed.selectFieldType.length && parsed.selectFieldType[i] != null
          ? parsed.selectFieldType[i] : Field.Type.STRING;
      Field f = new Field().init(name, type, false, false);
      f.columnId = i;
      f.setTable(this);
      viewFields.add(f);
      byName.put(name.toLowerCase(), f);
    }
    fields = viewFields.toArray(new Field[0]);
    hfields = byName;
  }

  @Override
  public boolean isView() {
    return true;
  }

  @Override
  public String getStatement() {
    return statement;
  }

  public String getOwner() {
    return owner;
  }

  /**
   * The parsed query. It is parsed again when a table it reads has been replaced since (dropped
   * and created again, or reloaded).
   */
  public SQL getSQL() {
    SQL current = sql;
    VTable source = current.getVTable();
    if (source != null && !source.isDummy() && !source.isSubQuery()
        && Schemas.getVTableIf(source.getSchema().getName(), source.getName()).orElse(null) != source) {
      parse();
      current = sql;
    }
    return current;
  }

  public boolean hasParseError() {
    return StringUtils.isNotEmpty(sql.error);
  }

  /**
   * The table the view reads.
   */
  public VTable getVTable() {
    return getSQL().getVTable();
  }

  /**
   * Maps a select name of the query to the name of the view column at the same position.
   */
  public String getColMapping(String selectName) {
    SQL current = getSQL();
    if (selectName == null || fields == null) {
      return selectName;
    }
    for (int i = 0; i < current.selectName.length && i < fields.length; i++) {
      if (selectName.equalsIgnoreCase(current.selectName[i])) {
        return fields[i].getName();
      }
    }
    return selectName;
  }

  /**
   * @return the position of the view column, or null when the view has no such column
   */
  public Integer getFieldPosition(String name) {
    if (name == null || fields == null) {
      return null;
    }
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].getName().equalsIgnoreCase(name)) {
        return i;
      }
    }
    return null;
  }

  /**
   * Registers the view (CREATE VIEW): its creator owns it and gets every right on it.
   */
  @Override
  public void create(String user, String createStatement) throws IOException {
    if (hasParseError()) {
      throw new IOException("Invalid view " + getFullName() + ": " + sql.error);
    }
    if (getCreationDate() == null) {
      setCreationDate(LocalDateTime.now());
    }
    version = METADATA_VERSION;
    if (user != null && !user.isEmpty()) {
      grant(user, PrivilegeEntryPoint.OWNER, Collections.emptySet());
      grant(user, PrivilegeEntryPoint.ALL, Collections.emptySet());
    }
    addToSchema();
    saveMetadata(true);
    if (Cluster.needSaveMetadata()) {
      try {
        AtlasBridge bridge = AtlasBridge.getInstance();
        bridge.notifyViewCreation(this, bridge.createPropeties(user, createStatement));
      } catch (RuntimeException e) {
        LOGGER.warn("Unable to notify the creation of view " + getFullName(), e);
      }
    }
    LOGGER.info("View {} created", getFullName());
  }

  @Override
  public void drop() throws IOException {
    removeAliasName();
    schema.remove(this);
    if (Cluster.needSaveMetadata()) {
      String file = getMetadataFilename();
      if (IO.fileExists(file)) {
        IO.delete(file);
      }
      try {
        AtlasBridge.getInstance().notifyViewDeletion(this);
      } catch (RuntimeException e) {
        LOGGER.warn("Unable to notify the deletion of view " + getFullName(), e);
      }
    }
    LOGGER.info("View {} dropped", getFullName());
  }

  @Override
  public long unload() {
    return 0L;
  }

  @Override
  public long unload(boolean withDictionaries) {
    return 0L;
  }

  @Override
  public void commit() {
    // a view holds no data
  }

  @Override
  public void rollback() {
    // a view holds no data
  }

  @Override
  public int preload(AtomicBoolean stop) {
    return 0;
  }

  // ---------------------------------------------------------------- metadata

  public static boolean isViewMetadataFile(String fileName) {
    return fileName != null && fileName.endsWith(METADATA_SUFFIX) && fileName.length() > METADATA_SUFFIX.length();
  }

  @Override
  String getMetadataFilename() {
    return Schemas.getDirPath(schema.getName(), 0) + "/" + getName() + METADATA_SUFFIX;
  }

  /**
   * Writes the view definition (primary master only).
   */
  @Override
  public void saveMetadata(boolean full) throws IOException {
    if (!Cluster.needSaveMetadata()) {
      return;
    }
    version = METADATA_VERSION;
    try (JsonGenerator gene = Json.createGenerator(new BufferedOutputStream(IO.getOutputStream(getMetadataFilename(), false)))) {
      gene.writeStartObject();
      gene.write("version", METADATA_VERSION);
      gene.write("name", getName());
      gene.write("statement", statement);
      if (owner != null) {
        gene.write("owner", owner);
      }
      if (creationDate != null) {
        gene.write("creation", creationTS);
      }
      JsonHelper.save(gene, "columns", columnNames);
      if (getAliasName() != null) {
        gene.write("alias", getAliasName());
      }
      UserPrivileges.saveUserPrivileges(gene, userPrivileges);
      gene.writeEnd();
    }
  }

  /**
   * Reads a view back from its metadata file.
   *
   * @param schema   the schema of the view
   * @param fileName the name of the file in the schema directory
   * @return the view; {@link #hasParseError()} tells whether its query still parses
   */
  public static View load(Schema schema, String fileName) throws IOException {
    String path = Schemas.getDirPath(schema.getName(), 0) + "/" + fileName;
    JsonObject object;
    try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(path))) {
      object = reader.readObject();
    }
    List<Field> columns = new ArrayList<>();
    for (JsonValue v : object.getJsonArray("columns")) {
      Field f = new Field();
      f.name = ((JsonString) v).getString();
      f.type = Field.Type.STRING;
      columns.add(f);
    }
    View view = new View(object.getString("name"), schema, object.getString("statement"), columns,
        object.getString("owner", null));
    view.version = object.getInt("version");
    if (object.containsKey("creation")) {
      view.setCreationDate(LocalDateTime.ofEpochSecond(object.getJsonNumber("creation").longValue(), 0, ZoneOffset.UTC));
    }
    if (object.containsKey("userPrivileges")) {
      UserPrivileges.loadUserPrivileges(object, view.userPrivileges);
    }
    String alias = object.getString("alias", null);
    if (alias != null) {
      view.alias = alias;
    }
    return view;
  }

  /**
   * Registers a view read back at start, and its alias.
   */
  void register() {
    schema.add(this);
    if (alias != null) {
      setAliasName(alias);
    }
  }
}
