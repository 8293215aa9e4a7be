/*
 * Counts distinct value combinations of a list of fields over sampled rows, using one default
 * sampling plus optional samplings of other tables. Each sampling is evaluated on its own, and the
 * largest distinct count is the result, stored through the abstract cache hooks that subclasses
 * implement. Columns present in a sampling's table are read straight from each row. Expression
 * fields absent from the table are rebuilt against that table and evaluated per row, with the
 * results held in funcEvalMap. The high and very-high thresholds always come from the default
 * sampling, which must be set before any getter or cardinality call.
 */
package io.lornelix.admin;

import com.google.common.collect.Lists;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.ArrayByte;
import io.lornelix.collection.Str;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.tree.RefAgg;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.Tree;
import io.lornelix.tree.TreeVisitor;

import java.io.Closeable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cette clase est sensée permettrez de calculer la cardinalité d'un champ
 * en fonction de Table, contenant une HashMap<ArrayByte,ArrayByte> avec le résultat.
 */
public abstract class CardinalityComputer implements Closeable {
    private final static Logger LOGGER = LogManager.getLogger(CardinalityComputer.class);
    /**
     * Stays null with the no-argument constructor until initDefaultSampling runs, and every
     * threshold getter dereferences it.
     */
    protected transient CardinalitySampling defaultSampling;
    /**
     * Keyed by VTable and always including the default sampling once it is set, so each table is
     * sampled at most once.
     */
    protected final transient Map<VTable, CardinalitySampling> samplings = new HashMap<>();
    /**
     * Holds function values per field and row index across calls. close() releases it.
     */
    private final transient FunctionEvaluationCache funcEvalMap = new FunctionEvaluationCache();

    public CardinalityComputer() {

    }

    public CardinalityComputer(CardinalitySampling defaultSampling) {
        initDefaultSampling(defaultSampling);
    }

    @Override
    public void close() {
        this.funcEvalMap.close();
    }

    public VTable getVTable() {
        return defaultSampling.getVTable();
    }

    public int getNumberOfRequestedSamples() {
        return defaultSampling.getNumberOfRequestedSamples();
    }

    public int getNumberOfFoundSamples() {
        return defaultSampling.getNumberOfFoundSamples();
    }

    public int getHighCardinality() {
        return defaultSampling.getHighCardinality();
    }

    public int getVeryHighCardinality() {
        return defaultSampling.getVeryHighCardinality();
    }

    public int getCardinality(Field field) {
        return getCardinality(Lists.newArrayList(field));
    }

    /**
     * The small-table rule is checked first. After that, the comparison is strictly greater, so
     * with the base sampling's 0.33 factor and 1000 requested samples the threshold is 330, and a
     * count of exactly 330 is not high. A failed computation returns Integer.MIN_VALUE and so
     * never counts as high.
     */
    public boolean isHighCardinality(Field field) {
        if (isSmallTableWithNoHighCardinality()) {
            return false;
        }

        return getCardinality(field) > getHighCardinality();
    }

    /**
     * vérifie si la table est considérée comme petite:
     * si le nombre de lignes trouvées ne dépasse ni ratio * lignes demandées pour l'analyse,
     * ni la limite maximum d'une table considérée comme petite, alors la haute cardinalité n'existe pas
     */
    private boolean isSmallTableWithNoHighCardinality() {
        if (ConfAnalyserOptions.NO_HIGH_CARDINALITY_FOR_SMALL_TABLE_ENABLE.getBoolean()) {
            int requestedSamples = getNumberOfRequestedSamples();
            int foundSamples = getNumberOfFoundSamples();
            double ratio = ConfAnalyserOptions.NO_HIGH_CARDINALITY_FOR_SMALL_TABLE_REQUESTED_SAMPLES_RATIO.getDouble();
            int maxLines = ConfAnalyserOptions.NO_HIGH_CARDINALITY_FOR_SMALL_TABLE_MAX_LINES.getInt();
            return ratio * requestedSamples >= foundSamples && maxLines >= foundSamples;
        }
        return false;
    }

    /**
     * Unlike isHighCardinality, the small-table rule does not apply here.
     */
    public boolean isVeryHighCardinality(Field field) {
        return getCardinality(field) > getVeryHighCardinality();
    }

    /**
     * Initialise l'échantillonnage par défaut
     */
    public void initDefaultSampling(final CardinalitySampling sampling) {
        // The default sampling is also registered in the map, so getCardinality iterates over it
        // together with any added samplings.
        this.defaultSampling = sampling;
        this.samplings.put(this.defaultSampling.getVTable(), this.defaultSampling);
    }

    public void addSampling(final VTable vtable, final String logPrefix) {
        // A VTable that already has a sampling keeps it, including the default one, so repeated
        // calls create nothing new.
        if (!this.samplings.containsKey(vtable)) {
            final CardinalitySampling sampling = AnalyserFactory.createSampling(vtable, logPrefix, null);
            this.samplings.put(vtable, sampling);
        }
    }

    public Map<VTable, CardinalitySampling> getSamplings() {
        // Returns the live map, so callers' changes affect later computations.
        return this.samplings;
    }

    public abstract Integer getCachedCardinality(List<Field> cols);

    public abstract void copyCachedCardinality(List<String> keys, int max);

    public abstract void setCachedCardinality(List<Field> cols, int max);

    public abstract void copyIn(CardinalityComputer other);

    public static List<String> getKeys(List<Field> cols) {
        // Duplicates are removed and names sorted, so [b, a, a] and [a, b] give the same key list
        // [a, b] regardless of order.
        return cols.stream().map(Field::getName).distinct().sorted().collect(Collectors.toList());
    }

    /**
     * Calcule la cardinalité de la liste des colonnes passées
     */
    public int getCardinality(List<Field> cols) {
        // Only successful results are cached, so a failed computation is attempted again on the
        // next call.
        Integer card = getCachedCardinality(cols);
        if (card != null)
            return card;

        int max = 0;
        try {
            // One map is reused for all samplings and cleared after each, so counts are never
            // summed across tables. For example, samplings giving 40 and 75 distinct keys yield
            // 75.
            final HashMap<ArrayByte, ArrayByte> hash = new HashMap<>();
            for (final CardinalitySampling ts : this.samplings.values()) {
                computeCardinality(ts, hash, cols);

                if (hash.size() > max) {
                    max = hash.size();
                }

                hash.clear();
            }

            setCachedCardinality(cols, max);
        } catch (final Exception exc) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.error("Fail computing cardinality.", exc);
            } else {
                LOGGER.error("Fail computing cardinality: {}", exc.toString());
            }
            // Marks a failure. The value is negative, so threshold comparisons treat the field as
            // low cardinality, and it is not cached.
            max = Integer.MIN_VALUE;
        }
        return max;
    }

    protected void computeCardinality(final CardinalitySampling sampling, final HashMap<ArrayByte, ArrayByte> hash, final List<Field> cols) {
        // Each entry holds either -2 (field not usable in this sampling), -1 (value obtained by
        // evaluating a function per row), or a row index.
        final int[] icol = new int[cols.size()];
        final List<Field> fields = Lists.newArrayList(cols);
        final Table table = sampling.getTable();
        boolean atLeastOne = false;

        for (int n = 0; n < icol.length; n++) {
            final Field original = cols.get(n);

            // Identity comparison: a field with no table name is accepted only by the default
            // sampling.
            if (!sampling.validForField(original, defaultSampling == sampling)) {
                icol[n] = -2;
            } else {
                Field fi = getField(table, original);

                // Dans le cas où on demande une expression, et qu'elle est directement
                // dans la table, alors on enregistre le champ exact, sans expression
                // dans le champ de lookup
                if (fi == null && original.isExpression()) {
                    // An expression whose source calculation is itself a column of the table is
                    // read as that plain column.
                    final Field origExpr = table.vtable.hcalcs.get(original.calcSource);
                    if (origExpr != null) {
                        fi = getField(table, origExpr);
                    }
                }

                if (fi == null) {
                    icol[n] = -1;
                    // Only expressions or fields with a calculation tree are rebuilt against this
                    // table. Other missing fields keep -1 and are passed to evalFunction
                    // unchanged.
                    if (fields.get(n).isExpression() || fields.get(n).calcTree != null) {
                        fields.set(n, createExpressionFieldForTable(table, original));
                        atLeastOne = true;
                    }
                } else {
                    // Rows place dimensions first and then other columns, so a non-dimension with
                    // columnId 2 in a table with 3 dimensions is read at index 5.
                    icol[n] = fi.isDim ? fi.getDimIdentifier() : table.nbDims + fi.columnId;
                    atLeastOne = true;
                }
            }
        }

        // When no field resolves here, no rows are added, so this sampling contributes 0 to the
        // maximum.
        if (!atLeastOne) {
            return;
        }

        final List<Str[]> rows = sampling.getRows();
        for (int i = 0; i < rows.size(); i++) {
            final Str[] row = rows.get(i);
            // The buffer starts at five bytes per row cell. The key is built only from the
            // requested columns, in list order.
            final ArrayByte buf = new ArrayByte().init(row.length * 5);
            for (int p = 0; p < icol.length; p++) {
                final int columnPosition = icol[p];

                if (columnPosition != -2) {
                    if (columnPosition == -1) {
                        // FIXME tenter d'évaluer les jointures sur la ligne en cours, ca semble
                        // plus sûr.
                        // Une autre solution est de précharger les clefs des jointures dans l'échantillonnage
                        // mais je ne pense pas que ce soit une très bonne solution
                        // en profondeur, car pour l'item p, je prends une ligne arbitraire i - ça semble mieux
                        // je compte le nombre de valeurs différentes pour les indices < p
                        final Field field = fields.get(p);
                        // Looked up by field and row index i, so the same row position reuses an
                        // earlier value. Null results are not stored and are evaluated again each
                        // time.
                        Str functionCardinality = this.funcEvalMap.get(field, i);
                        if (functionCardinality == null) {
                            functionCardinality = sampling.evalFunction(field, row);
                            if (functionCardinality != null) {
                                this.funcEvalMap.put(field, i, functionCardinality);
                            }
                        }

                        // Null values add nothing to the key.
                        if (functionCardinality != null)
                            buf.add(functionCardinality);
                    } else {
                        if (row[columnPosition] != null) {
                            buf.add(row[columnPosition]);
                        }
                    }
                }
            }
            // The caller reads the size of this map as the number of distinct keys in the
            // sampling.
            hash.put(buf, buf);
        }

        // Committed once after all rows have been processed. The early return above skips this
        // step.
        this.funcEvalMap.commit();
    }

    private Field getField(final Table table, final Field f) {
        return table.getField(f);
    }

    private Field createExpressionFieldForTable(Table table, final Field f) {
        // The tree and the field are cloned so that the caller's field keeps its original tree.
        final Tree treeCopy = (Tree) f.calcTree.clone();
        treeCopy.visit(new TreeVisitorForSampling(table));
        final Field fieldCopy = f.clone();
        fieldCopy.setCalcTree(treeCopy);
        fieldCopy.setAsValue();
        return fieldCopy;
    }

    /**
     * TreeVisitor to set source table on fields
     */
    private static class TreeVisitorForSampling extends TreeVisitor {

        Table table;

        public TreeVisitorForSampling(Table table) {
            this.table = table;
        }

        /**
         * A reference found in the table is replaced by a full clone. The clone's columnId is set
         * to its row index: the dimension identifier for dimensions (which also become values), or
         * columnId plus nbDims for other columns, matching the layout used in computeCardinality.
         */
        private void assignNewField(RefTree tree) {
            final Field field = table.getField(tree.field);

            if (field != null) {
                tree.field = field.fullClone(field);
                if (field.isDimension()) {
                    tree.field.setAsValue();
                    tree.field.columnId = tree.field.getDimIdentifier();
                } else {
                    tree.field.columnId = tree.field.columnId + table.nbDims;
                }
            }

            // Nested calculated fields are rewritten recursively on a copy of their tree, so
            // references at every depth point into the sampled row.
            if (tree.field.calcTree != null) {
                final Tree treeCopy = (Tree) tree.field.calcTree.clone();
                treeCopy.visit(new TreeVisitorForSampling(table));
                tree.field.setCalcTree(treeCopy); //TODO fullclone ???
                tree.field.setAsValue();
            }
        }

        @Override
        public void visit(RefTree tree) {
            assignNewField(tree);
        }

        @Override
        public void visit(RefAgg tree) {
            assignNewField(tree);
        }

    }
}
