/*
 * Decides whether a table counts as failed and returns the matching FailureReason, or null when
 * nothing is wrong. checkFailures first reuses a reason already stored on the table, then maps a
 * bare ON_ERROR flag to UNKNOWN, skips tables not yet LOADED, and otherwise runs the two field and
 * count checks, storing CORRUPTED_FIELDS on the table when either fails. validate is true only
 * when checkFailures returns null. checkHasSameAmountOfRows is separate: it compares row counts
 * across the tables of a VTable and returns reports without changing any table.
 */
package io.lornelix.validation;

import io.lornelix.Field;
import io.lornelix.Index;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.i18n.I18n;
import io.lornelix.server.events.TableIntegrityReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableCheck {
    private static final Logger LOGGER = LogManager.getLogger(TableCheck.class);

    public boolean validate(Table table) {
        return checkFailures(table) == null;
    }

    /**
     * Calling this has a side effect: a detected reason is written to the table, so later calls
     * return it from the first branch without rerunning the checks.
     */
    public FailureReason checkFailures(Table table) {

        if (table.hasFailureReason()) {
            return table.getFailureReason();
        }

        if (table.hasFlag(Table.Flag.ON_ERROR)) {
            // table is on error, but no reason is known
            return FailureReason.UNKNOWN;
        }

        if (!table.hasFlag(Table.Flag.LOADED)) {
            // table is in a really early state. nothing to do here
            return null;
        }

        FailureReason reason = null;

        // Both checks always run, even when the first already failed, so every inconsistency is
        // logged; either failure gives the same reason.
        if (!this.checkDimsFieldsArentValFields(table)) {
            reason = FailureReason.CORRUPTED_FIELDS;
        }

        if (!this.checkCountArentNegative(table)) {
            reason = FailureReason.CORRUPTED_FIELDS;
        }

        if (reason != null) {
            table.setFailureReason(reason);
            return reason;
        }

        return null;
    }

    /**
     * Is there Negative count in the table index ?
     */
    public boolean checkCountArentNegative(Table table) {
        Index[] indexes = table.getIndexes();
        if (null == indexes) {
            return true;
        }
        for (Index index : indexes) {
            if (index != null) {
                long[] counts = index.getNbLinesPerIndex();
                // Any single negative entry in any non-null index is enough to fail, and the scan
                // stops there.
                for (long count : counts) {
                    if (count < 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * Is there fields which should be a value field but marked as dimension to one of
     * these fields ?
     */
    public boolean checkDimsFieldsArentValFields(Table table) {
        boolean valid = true;
        // No early exit here, so every value field that carries a positive dimension identifier
        // gets its own warning.
        for (Field field : table.fields) {
            if (field.isVal && field.getDimIdentifier() > 0) {
                LOGGER.warn("Field " + field.name + " from table " + table.getFullName() +
                        " shouldn't be a value field, but a dimension field");
                valid = false;
            }
        }
        // only one value field is expected in a table
        List<Field> fields =
                Arrays.stream(table.fields).filter(candidate -> candidate.getDimIdentifier() == 0 &&
                        candidate.columnId == 0 && candidate.isVal).collect(Collectors.toList());
        // Counts fields with dimension identifier 0, column id 0 and isVal set. One such field is
        // accepted; two or more fail, e.g. two matching fields give size 2 and valid becomes
        // false.
        if (fields.size() >= 2) {
            LOGGER.warn("One of the fields from " + table.getFullName() +
                    " shouldn't be a value field, but a dimension field : " + fields);
            valid = false;
        }
        return valid;
    }

    /**
     * Check there are the same amount of rows in all indexes
     */
    public List<TableIntegrityReport> checkHasSameAmountOfRows(VTable baseTable) {
        List<TableIntegrityReport> reports = new ArrayList<>();
        // Only external tables or FACT tables are compared; any other table gets an empty list.
        if (!baseTable.isExternal() && baseTable.getTableType() != VTable.Type.FACT) {
            return reports;
        }
        if (baseTable.getTables().isEmpty()) {
            return reports;
        }
        // Tables that are ON_ERROR, joined or not yet LOADED are left out of the comparison.
        List<Table> tables = baseTable.getTables().stream()
                .filter(table -> !table.hasFlag(Table.Flag.ON_ERROR) && !table.hasJoin() && table.hasFlag(
                        Table.Flag.LOADED))
                .collect(Collectors.toList());
        if (tables.size() < 2) {
            // we cannot compare a set of 0 or 1 elements ...
            return reports;
        }
        // The first remaining table is the reference. It is also compared with itself, which never
        // differs. Example: rows 100, 100, 90 give one report for the third table with 90 found
        // and 100 expected.
        long nbRows = tables.get(0).getNbLines();
        for (Table index : tables) {
            if (nbRows != index.getNbLines()) {
                String message = I18n.getCaption("table.index.incorrect-nb-rows");
                reports.add(new TableIntegrityReport(baseTable, index.getName(),
                        message, index.getNbLines(), nbRows));
            }
        }
        return reports;
    }

}
