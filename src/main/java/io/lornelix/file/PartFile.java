/*
 * Describes one stored file by path, a time, a size and an ordered list of field=value partition
 * pairs. load reads path, two longs and one partition string from a DataInputStream. save writes
 * the same four items in the same order to a ClientChannel, rebuilding the string with
 * buildPartition, so the two methods must change together. parsePartition and the KeyValue string
 * constructor turn that string back into pairs.
 */
package io.lornelix.file;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.server.ClientChannel;
import io.lornelix.tree.parsers.ParserUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PartFile implements Savable {

   private String path;

   private long time;
   private long size;

   private Partition partition;

   public PartFile() {
   }

   public PartFile(String path, long time, long size, List<PartFile.KeyValue> partition) {
      this.path = path;
      this.time = time;
      this.size = size;
      this.partition = new Partition(partition);
   }

   public String getPath() {
      return path;
   }

   public long getTime() {
      return time;
   }

   public long getSize() {
      return size;
   }

   public Partition getPartition() {
      return partition;
   }

   /**
    * Fills this instance in place and returns it, so a caller can chain new PartFile().load(in);
    * an empty partition string gives an empty list.
    */
   public PartFile load(DataInputStream in) throws IOException {
      this.path = IO.loadString(in);
      this.time = in.readLong();
      this.size = in.readLong();
      String p = IO.loadString(in);
      this.partition = new Partition(parsePartition(p, ","));
      return this;
   }

   @Override
   public void save(ClientChannel out) throws IOException {
      IO.save(out, path);
      out.writeLong(time);
      out.writeLong(size);
      IO.save(out, this.buildPartition());
   }

   /**
    * Joins pairs with commas and no spaces, e.g. year=2020 and month=01 become year=2020,month=01,
    * which load reads back as the same two pairs as long as no value contains a comma.
    */
   private String buildPartition() {
      StringBuilder sb = new StringBuilder();
      for (PartFile.KeyValue kv : partition.getPartition()) {
         if (sb.length() > 0) {
            sb.append(",");
         }
         sb.append(kv.getField()).append("=").append(kv.getValue());
      }
      return sb.toString();
   }

   public static List<PartFile.KeyValue> parsePartition(String partition, String split) {
      List<PartFile.KeyValue> parts = new ArrayList<>();

      // The -1 limit keeps trailing empty pieces; they hold no '=' and are dropped below.
      String[] tab = partition.split(split, -1);
      for (String s : tab) {
         int ieq = s.indexOf('=');
         // Skips pieces with no '=' or with '=' first, so the KeyValue constructor never reaches
         // its null branch from here; note that String.split treats split as a regular expression.
         if (ieq > 0) {
            parts.add(new PartFile.KeyValue(s));
         }
      }
      return parts;
   }

   /**
    * Sorts in place, largest first: for sizes 10 and 30 the difference is -20, so the comparator
    * returns 1 and the 30 file goes ahead; equal sizes keep their order.
    */
   public static void orderBySize(List<PartFile> parts) {
      Collections.sort(parts,
                       (o1, o2) -> {
                          long val = o1.size - o2.size;
                          if (val < 0) {
                             return 1;
                          }
                          else if (val > 0) {
                             return -1;
                          }
                          return 0;
                       });
   }

   /**
    * Keeps the list passed in without copying it; equality and hash follow that list, so pair
    * order matters.
    */
   public static class Partition {

      private final List<KeyValue> partition;

      public Partition(List<KeyValue> partition) {
         this.partition = partition;
      }

      public List<KeyValue> getPartition() {
         return partition;
      }

      @Override
      public int hashCode() {
         return Objects.hashCode(this.partition);
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (!(obj instanceof Partition)) {
            return false;
         }

         return Objects.equals(this.partition, ((Partition) obj).partition);
      }

   }

   public static class KeyValue {

      private final String field;
      private final String value;

      /**
       * Splits at the first '=' and trims both sides; a value written as '01' ends as 01 because
       * any single quote left after unquoting is removed. With no '=', or '=' first, field and
       * value are both null.
       */
      public KeyValue(String partition) {
         int ieq = partition.indexOf('=');
         if (ieq > 0) {
            field = partition.substring(0, ieq).trim();
            String part2 = partition.substring(ieq + 1, partition.length()).trim();
            value = ParserUtils.unquote(part2).replaceAll("'", "");
         } else {
            field = value = null;
         }
      }

      public KeyValue(String field, String value) {
         this.field = field;
         this.value = value;
      }

      public String getField() {
         return field;
      }

      /**
       * Tries the field name as given, then in lower case, and otherwise returns the raw name.
       */
      public String getFieldFullName(VTable table) {
         Field fieldFromTable = table.getFieldCopy(field);
         if (fieldFromTable != null) {
            return fieldFromTable.getFullName();
         }
         fieldFromTable = table.getFieldCopy(field.toLowerCase());
         if (fieldFromTable != null) {
            return fieldFromTable.getFullName();
         }
         return field;
      }

      public String getValue() {
         return value;
      }

      @Override
      public int hashCode() {
         int hash = 7;
         hash = 47 * hash + Objects.hashCode(this.field);
         hash = 47 * hash + Objects.hashCode(this.value);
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
         if (getClass() != obj.getClass()) {
            return false;
         }
         final KeyValue other = (KeyValue) obj;
         if (!Objects.equals(this.field, other.field)) {
            return false;
         }
         if (!Objects.equals(this.value, other.value)) {
            return false;
         }
         return true;
      }

      @Override
      public String toString() {
         return field + "=" + value;
      }
   }

}
