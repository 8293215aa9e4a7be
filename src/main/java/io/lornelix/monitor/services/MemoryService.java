/*
 * Runs the SHOW MEMORY ALL command through the master and turns its rows into nested JSON for the
 * monitor. Rows pass through createModel, which drops the total lines and converts each row into a
 * Model. parseShowMemoryAll then nests the models by node, schema, table and index. Each leaf
 * holds the Model's values() map, which is extended with table flags when the table resolves to a
 * VTable. The request is refused while the cluster is restarting.
 */
package io.lornelix.monitor.services;

import io.lornelix.AbstractTable;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.monitor.JsonMapHelper;
import io.lornelix.monitor.WebUtils;
import io.lornelix.server.Cluster;
import io.lornelix.server.Master;
import io.lornelix.server.Request;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class MemoryService
{
   /**
    * Rows whose second column starts with this text are summary lines and are filtered out in
    * createModel.
    */
   private static final String TOTAL_PREFIX   = "Total for";

   public MemoryService() {

   }

   public String createMemoryAll(String user, String ip) throws IOException
   {
      if (Cluster.getInstance().getStatus().isRestarting()) {
         return WebUtils.generateError("Cluster is initializing, please wait a moment...");
      }
      List<Model> models = executeMemoryAll(user, ip);
      JsonObject jsonResult = parseShowMemoryAll(models);
      return jsonResult.toString();
   }

   List<Model> executeMemoryAll(String user, String ip) throws IOException {
      return executeMemoryAll(user, ip, null);
   }

   /**
    * An empty or null table name runs the command on everything. Otherwise the command becomes,
    * for example, SHOW MEMORY ALL IN sales.
    */
   List<Model> executeMemoryAll(String user, String ip, String tablename) throws IOException {
      Master master  = Master.get();
      String command = "SHOW MEMORY ALL";
      if(StringUtils.isNotEmpty(tablename)){
         command += " IN " + tablename;
      }
      Request request = master.createRequest(command, user, "", ip, false);
      List<Object[]> results = master.executeFetchAndCleanRequest(request);
      return createModel(results);
   }

   /**
    * Only IOException is turned into an error string here. The user is passed through
    * overrideEmptyUserWhenWebAuthDisable first.
    */
   public String getMemory(String user, String ip)
   {
      try {
         return createMemoryAll(WebUtils.overrideEmptyUserWhenWebAuthDisable(user), ip);
      } catch (IOException e) {
         return WebUtils.generateError(e);
      }
   }

   /**
    * Checks column 1, the schema column, before any parsing, so total rows never reach fromLine.
    */
   static List<Model> createModel(List<Object[]> results){
      return results.stream().filter(line -> !line[1].toString().startsWith(TOTAL_PREFIX)).map(line -> Model.fromLine(line)).collect(Collectors.toList());
   }

   private static JsonObject parseShowMemoryAll(List<Model> models) {
      JsonMapHelper map = new JsonMapHelper();
      for (Model model : models) {
         // Walks from node to schema to table in the helper's map and stores the values under the
         // index name.
         JsonMapHelper target = map.get(model.node).get(model.schema).get(model.table);
         target.put(model.index, model.values());
      }
      return Json.createObjectBuilder(map.getRoot()).build();
   }

   /**
    * Holds one row of the memory report. Node, schema, table and index place it in the JSON tree,
    * and the counters become its leaf values.
    */
   public static class Model
   {
      String  node;
      String  schema;
      String  table;
      String  type;
      String index;
      private long count;
      private long size;
      private long dictionary;
      private long bucketSize;
      private boolean loaded;
      private final boolean onError;

      public Model(String node, String schema, String table, String type, String index, long count, long size, long dictionary, long bucketSize, boolean loaded, boolean onError) {
         this.node = node;
         this.schema = schema;
         this.table = table;
         this.type = type;
         this.index = index;
         this.count = count;
         this.size = size;
         this.dictionary = dictionary;
         this.loaded = loaded;
         this.bucketSize = bucketSize;
         this.onError = onError;
      }

      public long getSize(){
         return size;
      }

      public long getBucketSize() {
         return bucketSize;
      }

      /**
       * Always contains the six counter and status keys. The four VTable flags are added only when
       * Schemas resolves the schema and table to a VTable.
       */
      public Map<String, Object> values() {
         Map<String, Object> values = new HashMap<>();
         AbstractTable t = Schemas.getTable(schema, table);
         values.put("count", count);
         values.put("size", size);
         values.put("dictionary", dictionary);
         values.put("bucketsize", bucketSize);
         values.put("loaded", loaded);
         values.put("isOnError", onError);

         if (t != null && t.isVTable()) {
            VTable vTable = (VTable) t;
            values.put("isDimension", vTable.isDimensionTable());
            values.put("isExternal", vTable.isExternal());
            values.put("isTemporary", vTable.isTemporaryTable());
            values.put("isLimited", vTable.isLimited());
         }
         return values;
      }

      /**
       * Expects at least 11 columns in fixed order. Numeric columns that do not parse throw
       * NumberFormatException, and a boolean column is true only for the text "true" in any case,
       * so any other value becomes false.
       */
      public static Model fromLine(Object[] line) {
         String node = String.valueOf(line[0]);
         String schema = String.valueOf(line[1]);
         String table = String.valueOf(line[2]);
         String type = String.valueOf(line[3]);
         String index = String.valueOf(line[4]);
         long   count = Long.parseLong(String.valueOf(line[5]));
         long   size = Long.parseLong(String.valueOf(line[6]));
         long   dictionary = Long.parseLong(String.valueOf(line[7]));
         long   bucketSize = Long.parseLong(String.valueOf(line[8]));
         boolean loaded =  Boolean.parseBoolean(String.valueOf(line[9]));
         boolean onError =  Boolean.parseBoolean(String.valueOf(line[10]));

         return new Model(node, schema, table, type, index, count, size, dictionary, bucketSize, loaded, onError);
      }
   }
}
