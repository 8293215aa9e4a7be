/*
 * Keeps, for one operation code, the set of column positions a privilege is limited to, and
 * answers whether a requested set of positions is covered, an empty set meaning no limit. The same
 * state goes to and from a binary stream (an int operation, a count, then one int per position)
 * and a JSON object named columnprivilege holding operation and a columns array.
 */
package io.lornelix.admin.privilege;

import io.lornelix.file.JsonExportable;
import io.lornelix.file.JsonImportable;
import io.lornelix.server.ClientChannel;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.stream.JsonGenerator;

/**
 * This class refer the privilege on a field of the table, with the privilege operation (insert or update for example).
 *
 **/
public class ColumnPrivilege implements JsonExportable, JsonImportable<ColumnPrivilege>
{

    private int operation;

    /**
     * Column positions the operation is limited to; being a set, a position added twice is kept
     * once.
     */
    private Set<Integer> columns = new HashSet<>();

    public ColumnPrivilege()
    {
    }

    public ColumnPrivilege(int operation)
    {
        this.operation = operation;
    }

    public int getOperation()
    {
        return operation;
    }

    /**
     * Returns a copy, so callers cannot change the stored positions through it.
     */
    public Set<Integer> getColumns()
    {
        return new HashSet<>(columns);
    }

    public ColumnPrivilege add(int position)
    {
        columns.add(position);
        return this;
    }

    public ColumnPrivilege add(Set<Integer> positions)
    {
        columns.addAll(positions);
        return this;
    }

    public ColumnPrivilege remove(Set<Integer> positions)
    {
        columns.removeAll(positions);
        return this;
    }

    /**
     * Example: with columns {1, 3}, asking for {1} gives true and {1, 2} gives false; an empty
     * request gives true whatever is stored.
     */
    public boolean can(Set<Integer> positions)
    {
        if (columns.isEmpty())
        {
            // No column restriction: the privilege applies to every column
            return true;
        }
        return columns.containsAll(positions);
    }


    /**
     * Adds to the positions already held rather than replacing them; entries of -1 are dropped, so
     * the count read may exceed the positions kept.
     */
    public ColumnPrivilege load(DataInputStream in) throws IOException
    {
        operation = in.readInt();
        int size = in.readInt();
        for (int i = 0; i < size; ++i)
        {
            int position = in.readInt();
            if (position == -1)
            {
                continue;
            }
            columns.add(position);
        }
        return this;
    }

    /**
     * Strips -1 before writing the count so that the count matches the positions that follow,
     * which is the layout load reads back.
     */
    public ColumnPrivilege save(ClientChannel out) throws IOException
    {
        out.writeInt(operation);
        columns.remove(-1); // -1 is never a valid column position
        out.writeInt(columns.size());
        for (Integer position : columns)
        {
            out.writeInt(position);
        }
        return this;
    }

    @Override
    public void save(JsonGenerator gene)
    {
        gene.writeStartObject("columnprivilege");
        gene.write("operation", getOperation());

        gene.writeStartArray("columns");

        for (Integer i : columns)
        {
            gene.write(i.intValue());
        }

        gene.writeEnd();

        gene.writeEnd();
    }


    /**
     * Like the binary load, appends the array's positions to the current set instead of replacing
     * it.
     */
    @Override
    public ColumnPrivilege load(JsonObject object)
    {
        JsonArray array = object.getJsonArray("columns");

        operation = object.getInt("operation");
        for (int i = 0; i < array.size(); ++i)
        {
            columns.add(array.getInt(i));
        }
        return this;
    }

}
