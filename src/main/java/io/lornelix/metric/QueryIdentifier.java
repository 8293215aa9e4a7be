/*
 * Immutable key naming a request or sub-query by id, sub-id and Type. equals and hashCode both use
 * all three fields, so the key works in hash maps. Type marks which kinds count as queries.
 */
package io.lornelix.metric;

import java.util.Objects;

public class QueryIdentifier {

    /**
     * isQuery is true for QUERY, TEMPORARY_TABLE and JOIN, and false for REQUEST and RESULT_OUPUT.
     */
    public static enum Type {
        QUERY(true),
        REQUEST(false),
        TEMPORARY_TABLE(true),
        RESULT_OUPUT(false),
        JOIN(true);

        private final boolean isQuery;

        private Type(boolean query) {
            this.isQuery = query;
        }

        public boolean isQuery() {
            return isQuery;
        }

    }

    private final int identifier;
    private final int subIdentifier;
    private final Type type;

    /**
     * Package-private; callers outside the package go through MetricFactory.
     */
    QueryIdentifier(int identifier, int subIdentifier, Type type) {
        this.identifier = identifier;
        this.subIdentifier = subIdentifier;
        this.type = type;
    }

    /**
     * An identifier of -1 marks an unset identifier; the sub-id and type are not considered.
     */
    public boolean isDefined() {
        return identifier != -1;
    }

    public int getIdentifier() {
        return identifier;
    }

    public int getSubIdentifier() {
        return subIdentifier;
    }

    public Type getType() {
        return type;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + this.identifier;
        hash = 97 * hash + this.subIdentifier;
        hash = 97 * hash + Objects.hashCode(this.type);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a base instance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final QueryIdentifier other = (QueryIdentifier) obj;
        if (this.identifier != other.identifier) {
            return false;
        }
        if (this.subIdentifier != other.subIdentifier) {
            return false;
        }
        return this.type == other.type;
    }

}
