/*
 * Turns a VTable definition back into a DDL script: a CREATE statement, then optional ALTER
 * statements for calculated fields, indexes, filters and the alias. The constructor works out the
 * table flags once, and generate assembles every piece in a fixed order. For tables sourced over
 * JDBC (external or synchronized), each field and index line inside CREATE is prefixed with "-- "
 * so it becomes a SQL comment, and calculated fields and indexes are emitted as separate ALTER
 * statements instead.
 */
package io.lornelix;

import io.lornelix.jdbc.Drivers;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

class TableSourceGenerator {

    private final VTable vTable;
    private final boolean maskPassword;
    private final boolean useQuotedName;
    private final boolean isFromJDBC;
    private final String comment;
    private final boolean addIndexes;

    TableSourceGenerator(VTable vTable, boolean maskPassword, boolean useQuotedName) {
        this.vTable = vTable;
        this.maskPassword = maskPassword;
        this.useQuotedName = useQuotedName;
        // isFromJDBC must be set before comment and addIndexes, because both read it.
        this.isFromJDBC = isFromJDBC(vTable);
        this.comment = isFromJDBC ? "-- " : "";
        this.addIndexes = canDisplayIndexes();
    }

    /**
     * Indexes are written inline only for tables that are neither views nor JDBC-sourced; a
     * limited table qualifies only when one of its indexes has a join.
     */
    private boolean canDisplayIndexes() {
        if (vTable.isView() || isFromJDBC) {
            return false;
        }
        if (vTable.isLimited()) {
            return vTable.getTables().stream().anyMatch(index -> index.hasJoin());
        }
        return true;
    }

    String generate() {
        StringBuilder builder = generateCreate();
        if (vTable instanceof View) {
            appendViewStatement(builder);
        }
        // The semicolon ends CREATE, after any view body, so the ALTER and alias statements that
        // follow stand as separate statements.
        builder.append(';');
        appendAlterStatements(builder);
        appendAliases(builder);
        return builder.toString();
    }

    private StringBuilder generateCreate() {
        StringBuilder sb = new StringBuilder(64);
        String tableType = computeTableType(vTable);
        String ifNotExists = generateIfNotExists(vTable);
        // Gives for example "CREATE TEMPORARY <keyword> IF NOT EXISTS db.t", where the type word
        // comes from computeTableType.
        sb.append("CREATE").append(tableType).append(" ").append(vTable.getSourceKeyword());
        sb.append(" ").append(ifNotExists);
        sb.append(useQuotedName ? vTable.getQuotedFullName() : vTable.getFullName());
        if (isFromJDBC) {
            appendFromJDBC(sb);
        }
        sb.append("\n(");
        appendFieldsAndIndexes(sb);
        sb.append("\n)");
        appendPartitions(sb);
        appendProperties(sb);
        return sb;
    }

    private void appendFromJDBC(StringBuilder builder) {
        String uri = vTable.getJdbcUri();
        // The password is masked only when requested and a URI exists; otherwise the raw URI is
        // written.
        if (maskPassword && vTable.getJdbcUri() != null) {
            uri = Drivers.maskPassword(vTable.getJdbcUri());
        }
        builder.append(" FROM ").append(vTable.getJdbcTableFullName());
        builder.append(" IN '").append(uri).append("' ");
    }

    private void appendFieldsAndIndexes(StringBuilder builder) {
        Field[] fields = vTable.getFields();
        if (fields == null) {
            return;
        }
        for (int n = 0; n < fields.length; n++) {
            if (n > 0) {
                builder.append(',');
            }
            builder.append('\n').append(comment);
            final Field fi = fields[n];
            // A calculated field is written as "name AS source"; a stored field as "name TYPE",
            // plus "(precision,scale)" when precision is not -1, e.g. precision 10 and scale 2
            // give "(10,2)".
            if (fi.calcSource != null) {
                builder.append(fi.name).append(" AS ").append(fi.calcSource);
            } else {
                builder.append(fi.name).append(" ").append(fi.type.name());
                if (fi.precision != -1) {
                    builder.append("(").append(fi.precision).append(",").append(fi.scale).append(")");
                }
                if (fi.type == Field.Type.TIMESTAMP && fi.getTimestampPrecision() != null) {
                    builder.append("(").append(fi.getTimestampPrecision().name()).append(")");
                }
            }
        }
        if (addIndexes) {
            appendIndexes(builder);
        }
    }

    private void appendIndexes(StringBuilder builder) {
        // The leading comma separates the last field from the first index.
        builder.append(',');
        final List<Table> tables = vTable.getTables();
        for (int n = 0; n < tables.size(); n++) {
            if (n > 0) {
                builder.append(',');
            }
            builder.append('\n').append(comment);
            tables.get(n).getSource(builder);
        }
    }

    private void appendFilters(StringBuilder builder) {
        List<VTable.Filter> filters = vTable.getFilters();
        if (filters.isEmpty()) {
            return;
        }
        builder.append("\n");
        for (VTable.Filter filter : filters) {
            builder.append("ALTER TABLE ").append(vTable.getFullName()).append(" ADD FILTER ");
            builder.append(filter.name).append(" ( ").append(filter.source).append(");\n");
        }
    }

    private void appendPartitions(StringBuilder builder) {
        Collection<Field> partitions = vTable.getPartitionsFields();
        // For example, partitions a and b give " PARTITIONED BY (a, b)" followed by a newline.
        if (!partitions.isEmpty()) {
            builder.append(" PARTITIONED BY (");
            String names = partitions.stream().map(Field::getName).collect(Collectors.joining(", "));
            builder.append(names);
            builder.append(")\n");
        }
    }

    private void appendProperties(StringBuilder builder) {
        Map<String, String> properties = vTable.getProperties();
        if (!properties.isEmpty()) {
            builder.append(" PROPERTIES (");
            // Entries are joined as key=value with no quoting, e.g. "k1=v1, k2=v2".
            String props = properties.entrySet().stream().map(x -> x.getKey() + "=" + x.getValue()).collect(Collectors.joining(", "));
            builder.append(props);
            builder.append(")\n");
        }
    }

    private void appendAlterStatements(StringBuilder builder) {
        // Filters are always emitted; calculated fields and index ALTERs are added only for
        // JDBC-sourced tables that are neither dimension nor temporary.
        if (!isFromJDBC || vTable.isDimensionTable() || vTable.isTemporaryTable()) {
            appendFilters(builder);
            return;
        }
        appendCalculatedField(builder);
        appendAlterAddIndex(builder);
        appendFilters(builder);
    }

    private void appendCalculatedField(StringBuilder builder) {
        List<Field> calculatedFields = vTable.getCalculatedFields();
        if (calculatedFields.isEmpty()) {
            return;
        }

        builder.append("\n");
        for (Field field : calculatedFields) {
            builder.append("ALTER TABLE ").append(vTable.getFullName()).append(" ADD COLUMNS (");
            builder.append(field.getName()).append(" AS ").append(field.getCalculationSource());
            builder.append(");\n");
        }
    }

    private void appendAlterAddIndex(StringBuilder builder) {
        List<Table> tables = vTable.getTables();
        if (tables.isEmpty()) {
            return;
        }

        builder.append("\n");
        for (Table table : tables) {
            // Limited tables skip their default index
            if (vTable.isLimited() && table.getName().equals("default_index")) {
                continue;
            }

            // Each remaining index becomes its own ALTER TABLE ... ADD statement, using the
            // unquoted full name.
            builder.append("ALTER TABLE ").append(vTable.getFullName()).append(" ADD ");
            table.getSource(builder);
            builder.append(";\n");
        }
    }

    private void appendAliases(StringBuilder builder) {
        String alias = vTable.getAliasName();
        // A null or blank alias adds nothing.
        if (StringUtils.isNotBlank(alias)) {
            builder.append("\n");
            builder.append("ALTER TABLE ").append(vTable.getFullName());
            builder.append(" SET ALIAS ").append(vTable.getAliasName());
            builder.append(";\n");
        }
    }

    private void appendViewStatement(StringBuilder builder) {
        // Reached only from generate after the instanceof View check.
        View view = (View) vTable;
        builder.append(" AS (");
        builder.append(view.getStatement());
        builder.append(")");
    }

    private static String computeTableType(VTable vTable) {
        // Checked in order, so a temporary table is labelled TEMPORARY even if it is also
        // dimension or external.
        if (vTable.isTemporaryTable()) {
            return " TEMPORARY";
        }
        if (vTable.isDimensionTable()) {
            return " DIMENSION";
        }
        if (vTable.isExternal()) {
            return " EXTERNAL";
        }
        return "";
    }

    private static String generateIfNotExists(VTable vTable) {
        // Views get no IF NOT EXISTS clause.
        if (vTable.isView()) {
            return "";
        }
        return "IF NOT EXISTS ";
    }

    private static boolean isFromJDBC(VTable vTable) {
        return vTable.isExternal() || vTable.isSynchronizedTable();
    }
}
