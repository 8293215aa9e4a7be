/*
 * Models one column of a schema-qualified table: its name, type, byte size, role as dimension or
 * value, optional calculation source and tree, and a link to a join. setType derives the byte size
 * from the type, and init and setCalcTree both go through it, so size follows type changes made by
 * those paths. save writes the field as one JSON object, and load/doLoad read it back, with the
 * boolean roles packed into a single "flags" integer. Copies are built by clone, which runs init
 * and then initFrom. Equality, hashing and ordering depend on the name alone.
 */
package io.lornelix;

import io.lornelix.conf.ConfOtherOptions;
import io.lornelix.file.IO;
import io.lornelix.file.JsonExportable;
import io.lornelix.model.IColumn;
import io.lornelix.tree.Join;
import io.lornelix.tree.Line;
import io.lornelix.tree.Tree;

import java.io.IOException;
import java.util.Objects;

import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Field is an attribute of a table, with a tableName, a name and a type.
 */
public class Field implements IColumn, Comparable<Field>, JsonExportable {

    /**
     * Used only by the constructor, to report a configured timestamp precision that cannot be
     * parsed.
     */
    private static final Logger LOGGER = LogManager.getLogger(Field.class);

    /**
     * The name of the table
     */
    private String tableName;

    /**
     * Set together with tableName by setTable, and read with it by belongsTo and the full-name
     * methods.
     */
    private String schemaName;

    /**
     * The name of the field
     */
    public String name;

    /**
     * The external name of the column, defaults to the name
     */
    private String externalName;

    public enum TimeStampPrecision {
        YEAR,
        MONTH,
        DAY,
        HOUR,
        MINUTE,
        SECOND,
        MILLISECOND;

        /**
         * Matches case-insensitively, so "second" or "Millisecond" returns true; a null argument
         * throws NullPointerException.
         */
        public static boolean isSecondOrMS(String val) {
            return val.equalsIgnoreCase(TimeStampPrecision.SECOND.name()) ||
                    val.equalsIgnoreCase(TimeStampPrecision.MILLISECOND.name());
        }
    }

    public enum Type {
        STRING, TINYINT, SMALLINT, INT, BIGINT, FLOAT, DOUBLE, TIMESTAMP, DATE, BOOLEAN;

        public static boolean isFloating(Type type) {
            return (type == DOUBLE) || (type == FLOAT);
        }
    }

    /**
     * The type of the field
     */
    public Type type;

    /**
     * Whether the field is a dimension field.
     */
    public boolean isDim;

    /**
     * Whether the field is a value field.
     */
    public boolean isVal;

    /**
     * Whether the field is an expression rather than a plain field.
     */
    private boolean isExpression = false;

    /**
     * Set through setIsJoinKey and saved with flag index 7.
     */
    private boolean isJoinKey = false;

    /**
     * Cleared by setAsDimension and setAsValue, and saved with flag index 8.
     */
    private boolean isAggregateField = false;

    /**
     * Saved and loaded as "dimId"; fullClone copies it from its argument, but clone does not copy
     * it.
     */
    private int dimId;

    /**
     * Like dimId, this is stored as "columnId" and copied only by fullClone.
     */
    public int columnId;

    /**
     * The size of a value in bytes, 0 for variable-size types
     */
    public int size;

    /** The calculation source. */
    public String calcSource;

    /**
     * The calculation tree
     */
    public Tree calcTree;

    /** The column precision, ex: for Impala DECIMAL */
    public int precision = -1;

    /**
     * -1 means unset; save writes scale only when precision is set, so a scale without a precision
     * reloads as -1.
     */
    public int scale = -1;

    /**
     * The JDBC column type.
     * <p>
     * See java.sql.Types
     */
    private int jdbcColumnType = -1;

    /**
     * Identifier of the join this field belongs to
     */
    private int joinId = -1;

    /**
     * Resolved from joinId by ensureLoaded or set directly; when present, save writes its
     * identifier instead of joinId.
     */
    private Join join;

    /**
     * Optional column comment
     */
    private String comment;

    /**
     * Defines precision used for timestamp : yy or yy-mm etc...
     */
    private TimeStampPrecision tsPrecision;

    /**
     * The default timestamp precision comes from configuration. Enum.valueOf is case-sensitive, so
     * a configured "day" fails, logs a warning and falls back to DAY, which is also used when the
     * setting is absent.
     */
    public Field() {
        String ts = ConfOtherOptions.TIMESTAMP_PRECISION.getString();
        if (ts != null) {
            try {
                tsPrecision = TimeStampPrecision.valueOf(ts);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Invalid default value for " + ConfOtherOptions.TIMESTAMP_PRECISION.getKey() + " : " + ts);
                tsPrecision = TimeStampPrecision.DAY;
            }
        } else {
            tsPrecision = TimeStampPrecision.DAY;
        }
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Falls back to name while no external name has been set.
     */
    public String getExternalName() {
        if (externalName == null) {
            return name;
        }

        return externalName;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    public int getColumnIdentifier() {
        return columnId;
    }

    public int getDimIdentifier() {
        return dimId;
    }

    public void setDimIdentifier(int dimId) {
        this.dimId = dimId;
    }

    /**
     * @return the calculation tree
     */
    public Tree getCalculationTree() {
        return calcTree;
    }

    public String getCalculationSource() {
        return calcSource;
    }

    /**
     * @return JDBC column type
     */
    public int getJdbcColumnType() {
        return jdbcColumnType;
    }

    public void setJdbcColumnType(int jdbcColumnType) {
        this.jdbcColumnType = jdbcColumnType;
    }

    public boolean isIndexField() {
        return isDim || isVal;
    }

    /**
     * Makes dimension and value exclusive and clears the aggregate flag; init, by contrast,
     * accepts both flags as true.
     */
    public void setAsDimension() {
        isDim = true;
        isVal = false;
        isAggregateField = false;
    }

    public void setAsValue() {
        isDim = false;
        isVal = true;
        isAggregateField = false;
    }

    /**
     * Marks the field as an aggregate result
     *
     * @param b flag
     */
    public void setAggregateField(boolean b) {
        isAggregateField = b;
    }

    public boolean isAggregateField() {
        return isAggregateField;
    }

    /**
     * Ensure field {@link #join} is well created
     */
    public void ensureLoaded(Table t) {
        // Without a stored join id, any join that is already set is kept as is.
        if (joinId < 0) {
            return;
        }
        // Takes the first join of the table whose identifier matches; if none matches, join
        // becomes null.
        join = t.getJoins().stream()
                .filter(j -> j.getIdentifier() == joinId)
                .findFirst().orElse(null);
    }

    public int getJoinId() {
        return joinId;
    }

    public Join getJoin() {
        return join;
    }

    public void setJoin(Join join) {
        this.join = join;
    }

    /**
     * Sets the table.
     *
     * @param vtable the new table
     */
    public void setTable(VTable vtable) {
        // Only the names are kept, not the VTable itself, and getVTable looks the table up again
        // through Schemas.
        tableName = vtable.getName();
        schemaName = vtable.getSchema().getName();
    }

    /**
     * Compares the schema name first, then the table name; a field whose names were never set
     * matches no table whose own names are non-null.
     */
    public boolean belongsTo(VTable table) {
        return table.getSchema().getName().equals(schemaName) &&
                table.getName().equals(tableName);
    }

    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Gets the table name.
     *
     * @return the table name
     */
    public String getTableName() {
        return tableName;
    }

    public String getFullTableName() {
        // An empty or null tableName yields "" whatever schemaName holds.
        if (StringUtils.isEmpty(tableName)) return "";

        return schemaName + "." + tableName;
    }

    /**
     * Find the corresponding VTable reference
     */
    public VTable getVTable() {
        return Schemas.getVTable(schemaName, tableName);
    }

    /**
     * Besides setting the name and role flags, this passes the type through setType so that size
     * is derived; a null type leaves the previous type and size.
     */
    public Field init(String name, Type type, boolean isDim, boolean isVal) {
        this.name = name;

        this.isDim = isDim;
        this.isVal = isVal;
        this.setType(type);
        return this;
    }

    public TimeStampPrecision getTimestampPrecision() {
        return tsPrecision;
    }

    public void setTimestampPrecision(TimeStampPrecision tsPrecision) {
        this.tsPrecision = tsPrecision;
    }

    public String getFullName() {
        if (StringUtils.isEmpty(tableName)) return name;

        return schemaName + "." + tableName + "." + name;
    }

    public String getFullQuotedName() {
        // For schema s, table t and name c this gives `s`.`t`.`c`; a field with no table gives
        // just `c`.
        if (StringUtils.isEmpty(tableName)) return "`" + name + "`";

        return "`" + schemaName + "`.`" + tableName + "`.`" + name + "`";
    }

    public String getFullName(String table) {
        // Only the table name is compared, not the schema: for field s.t.c, getFullName("t")
        // returns "c" and getFullName("u") returns "s.t.c".
        if ((StringUtils.isEmpty(tableName) || table.equals(tableName))) return name;

        return schemaName + "." + tableName + "." + name;
    }

    public String getFullQuotedName(String table) {
        if (StringUtils.isEmpty(tableName) || table.equals(tableName)) return "`" + name + "`";

        return "`" + schemaName + "`.`" + tableName + "`.`" + name + "`";
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return the field type
     */
    public Type getType() {
        return type;
    }

    @Override
    public String getTypeName() {
        return type.name();
    }

    /**
     * Sets the type.
     *
     * @param type the new field type
     */
    public void setType(Type type) {
        // A null type is ignored and keeps the previous type and size.
        if (type == null) return;

        this.type = type;
        // Size is the byte width of a fixed-width value, for example 2 for SMALLINT and 8 for
        // BIGINT; STRING, TIMESTAMP and DATE are variable-size and get 0.
        switch (type) {
            case BOOLEAN:
            case TINYINT:
                size = 1;
                break;
            case SMALLINT:
                size = 2;
                break;
            case INT:
            case FLOAT:
                size = 4;
                break;
            case DOUBLE:
            case BIGINT:
                size = 8;
                break;
            case STRING:
            case TIMESTAMP:
            case DATE:
                size = 0;
                break;
        }
    }

    /**
     * Sets the calculation source.
     *
     * @param calcSource the new calculation source
     */
    public void setCalculationSource(String calcSource) {
        this.calcSource = calcSource;
    }

    /**
     * Sets the calculation tree.
     *
     * @param tree the new calculation tree
     */
    public void setCalcTree(Tree tree) {
        this.calcTree = tree;
        if (tree != null) {
            // The tree's field type becomes this field's type, so a calculated field's type and
            // size follow its expression.
            setType(tree.getFieldType());
        }
    }

    public boolean isPlainField() {
        return !isCalculatedField() && !isExpression() && !isAggregateField();
    }

    public boolean isDimension() {
        return isDim;
    }

    public boolean isValue() {
        return isVal;
    }

    public boolean isCalculatedField() {
        // Having a source is not enough: an expression field with a calcSource does not count as
        // calculated.
        return calcSource != null && !isExpression();
    }

    public boolean isExpression() {
        return isExpression;
    }

    public void setExpression(boolean expression) {
        isExpression = expression;
    }

    public boolean isJoinKey() {
        return isJoinKey;
    }

    public void setIsJoinKey(boolean isJoinKey) {
        this.isJoinKey = isJoinKey;
    }

    @Override
    public Field clone() {
        return clone(true);
    }

    /**
     * Clones with table names, then takes the identifiers, roles and JDBC type from valued,
     * overriding what clone copied from this field.
     */
    public Field fullClone(Field valued) {
        Field fi = clone(true);
        fi.dimId = valued.dimId;
        fi.columnId = valued.columnId;
        fi.isDim = valued.isDim;
        fi.isVal = valued.isVal;
        fi.jdbcColumnType = valued.jdbcColumnType;
        return fi;
    }

    /**
     * Copies metadata but not name, type, role flags, dimId, columnId or joinId; calcTree and join
     * are the same object references, shared with fi.
     */
    public void initFrom(Field fi, boolean copyTable) {
        if (copyTable) {
            schemaName = fi.schemaName;
            tableName = fi.tableName;
        }

        externalName = fi.externalName;
        isExpression = fi.isExpression;
        isAggregateField = fi.isAggregateField;
        isJoinKey = fi.isJoinKey;
        calcSource = fi.calcSource;
        calcTree = fi.calcTree;
        precision = fi.precision;
        scale = fi.scale;
        comment = fi.comment;
        tsPrecision = fi.tsPrecision;
        join = fi.join;
        jdbcColumnType = fi.jdbcColumnType;
    }

    /**
     * A clone keeps joinId at -1 because initFrom does not copy it, but it keeps the join
     * reference, so save still writes the same join identifier.
     */
    public Field clone(boolean copyTable) {
        // The new Field's constructor reads tsPrecision from configuration, but initFrom then
        // overwrites it with this field's value.
        Field fi = new Field().init(name, type, isDim, isVal);
        fi.initFrom(this, copyTable);
        return fi;
    }

    /**
     * Evaluates a tree as an object.
     *
     * @param line the row
     * @return result of the evaluation
     */
    public Object evalObject(Line line) {
        // Needs calcTree to be set. Integral results are evaluated as a long and narrowed by a
        // cast, so 300 for TINYINT becomes (byte) 44, and BOOLEAN comes back as a Byte; FLOAT is
        // narrowed from a double.
        switch (type) {
            case BOOLEAN:
            case TINYINT:
                return (byte) calcTree.evalLong(line);
            case SMALLINT:
                return (short) calcTree.evalLong(line);
            case INT:
                return (int) calcTree.evalLong(line);
            case FLOAT:
                return (float) calcTree.evalDouble(line);
            case BIGINT:
                return calcTree.evalLong(line);
            case DOUBLE:
                return calcTree.evalDouble(line);
            case STRING:
            case TIMESTAMP:
            case DATE:
                return calcTree.evalStr(line).toString();
        }
        return null;
    }

    @Override
    public void save(JsonGenerator gene) throws IOException {
        gene.writeStartObject();
        if (schemaName != null) {
            gene.write("schema", schemaName != null ? schemaName : "");
        }

        if (tableName != null) {
            gene.write("table", tableName != null ? tableName : "");
        }

        gene.write("name", name);
        if (externalName != null) {
            gene.write("ext_name", externalName);
        }
        gene.write("type", type.name());

        // When no join is resolved, the raw joinId is written, which is -1 unless a value was
        // loaded.
        gene.write("join", join != null ? join.getIdentifier() : joinId);

        // Packs five booleans into one integer at indexes 0, 1, 6, 7 and 8; doLoad decodes them
        // with the same indexes, so the two sides must change together.
        gene.write("flags", IO.toInt(isDim, 0) | IO.toInt(isVal, 1) | IO.toInt(isExpression, 6) | IO.toInt(isJoinKey, 7) | IO.toInt(isAggregateField, 8));

        gene.write("dimId", dimId);
        gene.write("columnId", columnId);
        if (calcSource != null) {
            gene.write("calc", calcSource);
        }

        // Precision and scale are written as a pair, and only when precision is set.
        if (precision != -1) {
            gene.write("precision", precision);
            gene.write("scale", scale);
        }

        if (comment != null) {
            gene.write("comment", comment);
        }

        // DAY is not written. On load, a missing "ts" is read back as DAY.
        if (tsPrecision != TimeStampPrecision.DAY) {
            gene.write("ts", tsPrecision.name());
        }
        // Always written, as -1 when the JDBC type is unknown.
        gene.write("jdbcColumnType", jdbcColumnType);
        // Called before writeEnd, so keys written by a subclass land inside the same JSON object.
        saveExtra(gene);
        gene.writeEnd();
    }

    /**
     * Saves specific data from a sub class of field
     */
    protected void saveExtra(JsonGenerator gene) throws IOException {
    }

    /**
     * The class is chosen before any field is read: an "alias" key selects AliasField, and doLoad
     * is then called on that instance.
     */
    public static Field load(int version, JsonObject object) {
        Field f;
        if (object.containsKey("alias")) {
            f = new AliasField(null);
        } else {
            f = new Field();
        }
        f.doLoad(version, object);
        return f;
    }

    protected Field doLoad(int version, JsonObject object) {
        // A missing schema or table stays null, which matches save omitting them when they are
        // null.
        schemaName = object.containsKey("schema") ? object.getString("schema") : null;
        tableName = object.containsKey("table") ? object.getString("table") : null;
        name = object.getString("name");
        externalName = object.containsKey("ext_name") ? object.getString("ext_name") : null;
        // An unknown type name throws IllegalArgumentException; "name", "type", "join", "flags",
        // "dimId" and "columnId" are required, because JsonObject getString/getInt throw when the
        // key is missing.
        type = Type.valueOf(object.getString("type"));

        joinId = object.getInt("join");

        int flags = object.getInt("flags");
        isDim = IO.toBool(flags, 0);
        isVal = IO.toBool(flags, 1);
        isExpression = IO.toBool(flags, 6);
        isJoinKey = IO.toBool(flags, 7);
        isAggregateField = IO.toBool(flags, 8);

        // Called so that setType computes size from the loaded type; name and role flags are set
        // again to the same values.
        init(name, type, isDim, isVal);
        dimId = object.getInt("dimId");
        columnId = object.getInt("columnId");

        calcSource = object.containsKey("calc") ? object.getString("calc") : null;
        precision = object.containsKey("precision") ? object.getInt("precision") : -1;
        scale = object.containsKey("scale") ? object.getInt("scale") : -1;
        comment = object.containsKey("comment") ? object.getString("comment") : null;

        // Unlike the constructor, this ignores the configured default, and an unknown name throws
        // instead of falling back to DAY.
        if (object.containsKey("ts")) {
            tsPrecision = TimeStampPrecision.valueOf(object.getString("ts"));
        } else {
            tsPrecision = TimeStampPrecision.DAY;
        }

        // A save that lacks the key loads as -1, the unknown JDBC type.
        jdbcColumnType = object.containsKey("jdbcColumnType") ? object.getInt("jdbcColumnType") : -1;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Field field = (Field) o;
        // Only the exact class and the name are compared, so same-named fields of different tables
        // are equal, hash alike and collapse in sets; an AliasField never equals a plain Field.
        return Objects.equals(name, field.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public int compareTo(Field o) {
        // Orders by name only, and a null name throws NullPointerException.
        return this.name.compareTo(o.name);
    }

    @Override
    public String toString() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
