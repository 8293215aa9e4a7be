package io.lornelix.admin;

import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.collection.Str;
import io.lornelix.conf.ConfAnalyserOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import spark.utils.StringUtils;

public abstract class CardinalitySampling implements Serializable {
    private static final long serialVersionUID = 6682601618327864737L;

    // TODO : Fournir une liste immutable ?
    protected final ArrayList<Str[]> rows = new ArrayList<>();

    public abstract VTable getVTable();

    public abstract Table getTable();

    public abstract Str evalFunction(Field f, Str[] row);

    public List<Str[]> getRows() {
        return this.rows;
    }

    public int getNumberOfFoundSamples() {
        return rows.size();
    }

    public int getNumberOfRequestedSamples() {
        return ConfAnalyserOptions.SAMPLING_INTERNAL_MAX.getInt();
    }

    public int getHighCardinality() {
        return Math.round(getNumberOfRequestedSamples() * 0.33f);
    }

    public int getVeryHighCardinality() {
        return Math.round(getNumberOfRequestedSamples() * 0.95f);
    }

    /**
     * On vérifie si on peut récupérer la colonne sur cette table.
     */
    public boolean validForField(Field fi, final boolean isDefault) {
        final VTable vt = getVTable();

        // Si on a une colonne sans table, on la considère compatible
        // que si on est dans la table par défaut
        if (StringUtils.isEmpty(fi.getTableName()))
            return isDefault;
        return (fi.getSchemaName().equals(vt.getSchema().getName()) &&
                fi.getTableName().equals(vt.getName()));
    }

}
