/*
 * Describes an index that already exists on a table, built from its field representations and
 * joins, so analysis proposals can be compared against it. When the table needs storage, fields
 * excludes all(...) entries and allFields includes every entry. Otherwise only fields is filled.
 * Column names are compared after ParserUtils.unquote and upper-casing.
 */
package io.lornelix.admin;

import io.lornelix.Table;
import io.lornelix.tree.GenericJoin;
import io.lornelix.tree.parsers.ParserUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ExistingIndex {
    private final String name;
    private final Set<String> fields = new HashSet<>();
    private final Set<String> allFields = new HashSet<>();
    private final Set<GenericJoin> joins;
    private final String source;

    ExistingIndex(Table table) {
        StringBuilder sb = new StringBuilder();
        // Fills source with the textual form of the index produced by AbstractAnalyser.buildIndex.
        AbstractAnalyser.buildIndex(table, sb);
        List<String> tFields = table.getFieldRepresentations();
        if (table.isNeedStore()) {
            tFields.stream().filter(s -> !s.startsWith("all(")).forEach(s -> fields.add(normalize(s)));
            tFields.stream().forEach(f -> allFields.add(normalize(f)));
        } else {
            tFields.stream().forEach(f -> fields.add(normalize(f)));
        }
        joins = new HashSet<>(table.getJoins());
        source = sb.toString();
        name = table.name;
    }

    public boolean isEqual(List<String> proposal, List<GenericJoin> joins) {
        // An exact match on the non-all(...) columns is tried first, and the full column set is
        // used only when it was filled.
        if (equals(proposal, joins, fields)) return true;
        return allFields.isEmpty() ? false : equals(proposal, joins, allFields);
    }

    public String getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    /**
     * True when every proposal column appears in allFields, any columns left over are all(...)
     * entries, and each proposal join has an alias-insensitive match among the same number of
     * joins. When allFields is empty, any non-empty column list fails.
     */
    public boolean contains(List<String> current, List<GenericJoin> proposalJoins) {
        Set<String> proposal = new HashSet<>(allFields);
        if (proposalJoins.size() != joins.size()) {
            return false;
        }

        for (String s : current) {
            // Removing from a copy means a column listed twice in the proposal fails on its second
            // occurrence.
            if (!proposal.remove(normalize(s))) {
                return false;
            }
        }

        // We can skip all(*) fields but if one is on some data are useless
        for (String s : proposal) {
            if (!StringUtils.startsWithIgnoreCase(s,"all(")) return false;
        }

        for (GenericJoin join : proposalJoins) {
            long count = joins.stream().filter(currentJoin -> currentJoin.equalsWithoutAlias(join)).count();
            if (count == 0) return false;
        }
        return true;
    }


    private boolean equals(List<String> current, List<GenericJoin> proposalJoins, Set<String> proposal) {
        // Comparing sizes and then checking containment makes the comparison exact when the
        // proposal has no duplicate names.
        if (current.size() != proposal.size()) {
            return false;
        }

        if (proposalJoins.size() != joins.size()) {
            return false;
        }

        for (String s : current) {
            if (!proposal.contains(normalize(s))) {
                return false;
            }
        }

        for (GenericJoin join : proposalJoins) {
            long count = joins.stream().filter(currentJoin -> currentJoin.equalsWithoutAlias(join)).count();
            if (count == 0) return false;
        }
        return true;
    }

    private String normalize(String s) {
        return ParserUtils.unquote(s).toUpperCase();
    }
}
