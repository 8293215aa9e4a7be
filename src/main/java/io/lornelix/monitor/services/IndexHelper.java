/*
 * Builds ALTER TABLE ADD/DROP INDEX statements for one virtual table and runs them in the
 * background through the Master. Statements for other tables go to createDependencies, those for
 * the target table go to creates, and drops go to their own list. runAsync executes the
 * dependencies first, one after another, then the target creates asynchronously, and after a
 * one-second pause the drops. When the table is limited, one create is chosen by sort and executed
 * synchronously before the rest.
 */
package io.lornelix.monitor.services;

import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.tree.SQL;
import io.lornelix.util.NamedThreadFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.commons.lang3.StringUtils;

// Automatically apply indexes to a virtual table
public class IndexHelper {

  /**
   * One cached pool with named threads is shared by every instance. Each runIndexes call submits
   * one task.
   */
  private static final ExecutorService RUNNER_THREAD_POOL
      = Executors.newCachedThreadPool(new NamedThreadFactory("IndexRunner"));

  public static final String FIELDS_KEY = "fields";
  public static final String JOINS_KEY = "joins";
  public static final String MAIN_KEY = "main";
  public static final String TABLE_KEY = "table";

  // Target table (on which we will apply the index)
  public final VTable vtable;
  // User that executes the request
  private final String user;
  // Ip of the user
  private final String ip;
  // Is authentication on ?
  private final boolean securityOn;
  // List of indexes to add to insert before
  // inserting the table
  private final List<String> createDependencies;
  // List of indexes to add to insert after
  // inserting the table
  private final List<String> creates;
  // List of indexes to drop (obselete one)
  private final List<String> drops;

  public IndexHelper(VTable vtable, String user, String ip, boolean securityOn){
    this.vtable = vtable;
    this.user = user;
    this.ip = ip;
    this.securityOn = securityOn;
    this.createDependencies = new ArrayList<>();
    this.creates = new ArrayList<>();
    this.drops = new ArrayList<>();

  }

  // Get number of index to create
  public int getCreateCount(){
    // Counts creates on the target table and on dependency tables together.
    return creates.size() + createDependencies.size();
  }

  // Get number of index to drop
  public int getDropCount(){
    return drops.size();
  }

  /**
   * These getters return the live lists, so any change a caller makes alters what runAsync
   * executes.
   */
  public List<String> getCreateDependencies(){
    return createDependencies;
  }

  public List<String> getCreates(){
    return creates;
  }

  public List<String> getDrops(){
    return drops;
  }

  /**
   * MAIN is added only when mainIndex is set and joins is empty. For example, ("s", "t", "a,b",
   * "", true) gives "ALTER TABLE s.t ADD MAIN INDEX (a,b) ".
   */
  public String createIndex(String schema, String table, String key, String joins, boolean mainIndex){
    StringBuilder builder = new StringBuilder();
    builder
      .append("ALTER TABLE ")
      .append(schema)
      .append(".")
      .append(table)
      .append(" ADD")
      .append(mainIndex && joins.isEmpty() ? " MAIN" : "")
      .append(" INDEX (").append(key).append(") ")
      .append(joins);

    return builder.toString();
  }

  /**
   * Joins the keys with ", " and follows each join clause with a space; this form never emits
   * MAIN. For example, keys [a, b] give "... ADD INDEX (a, b) ".
   */
  public String createIndex(String schema, String table, List<String> keys, List<String> joins){
    StringBuilder builder = new StringBuilder();
    builder
      .append("ALTER TABLE ")
      .append(schema)
      .append(".")
      .append(table)
      .append(" ADD")
      .append(" INDEX (").append(String.join(", ",keys)).append(") ");

    for(String s : joins){
      builder.append(s).append(" ");
    }

    return builder.toString();
  }

  /**
   * For example, ("s", "t", "i1") gives "ALTER TABLE s.t DROP INDEX i1".
   */
  public String dropIndex(String schema, String table, String name){
    StringBuilder builder = new StringBuilder();
    builder
      .append("ALTER TABLE ")
      .append(schema)
      .append(".")
      .append(table)
      .append(" DROP")
      .append(" INDEX ")
      .append(name);

    return builder.toString();
  }

  public void addCreate(String schema, String table, String key, String joins, boolean mainIndex){
    // Only the table name is compared, not the schema, to decide whether a statement is a
    // dependency.
    boolean isDependency = !table.equals(vtable.getName());
    String sql = createIndex(schema,table,key,joins, mainIndex);
    if(isDependency) {
      createDependencies.add(sql);
    }
    else{
      creates.add(sql);
    }
  }

  public void addCreate(String schema, String table, List<String> keys, List<String> joins){
    boolean isDependency = !table.equals(vtable.getName());
    String sql = createIndex(schema,table,keys, joins);
    if(isDependency) {
      createDependencies.add(sql);
    }
    else{
      creates.add(sql);
    }
  }

  public void addDrop(String schema, String table, String name){
    String sql = dropIndex(schema,table,name);
    drops.add(sql);
  }

  // Add an index creation for each entry of the array
  public void addCreate(JsonArray json){
    for(JsonValue value : json){
      addCreate(value);
    }
  }

  /**
   * An entry without a non-blank "fields" value is silently ignored. "joins" defaults to "" and
   * "main" to false, and "table" points the index at another virtual table resolved by name.
   */
  public void addCreate(JsonValue value){
    JsonObject index = value.asJsonObject();
    String joins = index.containsKey(JOINS_KEY) ? index.getString(JOINS_KEY) : "";

    if(!index.containsKey(FIELDS_KEY))
      return;
    String fields = index.getString(FIELDS_KEY);
    if(StringUtils.isBlank(fields)){
      return;
    }

    VTable target = index.containsKey(TABLE_KEY) ?
      Schemas.getVTable(Schemas.getTableFromName(index.getString(TABLE_KEY))) :
      vtable;

    boolean mainIndex = index.containsKey(MAIN_KEY) ? index.getBoolean(MAIN_KEY) : false;

    addCreate(target.getSchema().getName(), target.getName(), fields, joins, mainIndex);
  }

  // Drop the named indexes of the target table
  public void addDrop(JsonArray json){
    // Every element must be a string index name, and all drops apply to the target table.
    for(int i = 0; i < json.size(); i++){
      String name = json.getString(i);
      addDrop(vtable.getSchema().getName(), vtable.getName(),name);
    }
  }


  // Runner code

  public void runIndexes() throws IOException {
      // The Master is fetched on the calling thread; the task is submitted without keeping its
      // Future, so the call returns before any index runs.
      Master master = Master.get();
      RUNNER_THREAD_POOL.submit(() ->
        runAsync(master)
      );
  }

  public void runAsync(Master master){
    // A limited table needs one create to be chosen and run first. The negated flag is also passed
    // to every createRequest.
    boolean needIndexSort = vtable.isLimited();
    for(String sql : createDependencies){
      // Dependencies that fail to build are skipped, and the rest run one by one in insertion
      // order. The target creates are built only after every dependency has run.
      Request req = master.createRequest(sql,user,"",ip,!securityOn,!needIndexSort,false);
      if(req.hasError())
        continue;
      master.executeRequest(req);
    }

    List<Request> requests = new ArrayList<>();
    for(String sql : creates){
      Request req = master.createRequest(sql,user,"",ip,!securityOn,!needIndexSort,false);
      if(req.hasError())
        continue;
      requests.add(req);
    }

    if(needIndexSort) {
      // Select a prioritary request and execute it
      // Drop others
      Request first = sort(requests);
      // sort removes the chosen request from the list, so it is not executed again below; with no
      // valid creates it returns null.
      if(first != null)
        master.executeRequest(first);
    }

    // Create all indexes
    requests.stream().forEach(r -> master.executeRequestAsynchronously(r));

    // Let the time to indexes to run
    try{
      // A fixed pause before the drops. An interruption only ends the wait early, and the drops
      // still run.
      Thread.sleep(1000l);
    }
    catch (InterruptedException e){

    }

    // Drop all indexes
    for(String sql : drops){
      // Drops are executed asynchronously and are not awaited.
      Request req = master.createRequest(sql,user,"",ip,!securityOn,!needIndexSort,false);
      if(!req.hasError())
        requests.add(req);
      master.executeRequestAsynchronously(req);
    }
  }


  /**
   * Prefers requests whose insert table has no joins, and among those the one with the most plain
   * dimension fields; ties keep the earlier one. Only when every request has joins does the join
   * request with the most such fields win. For example, A (join, 3), B (no join, 1) and C (no
   * join, 2) give C.
   */
  private Request sort(List<Request> reqs){
    long max = 0l;
    Request selected = null;
    boolean selectedJoin = true;
    for(Request r : reqs){
      SQL sql = r.getSql();
      boolean hasJoin = !sql.getTableToInsert().getJoins().isEmpty();
      long count = sql.getTableToInsert().getFields().stream()
        .filter(f -> f.isDimension() && f.isPlainField())
        .count();

      if(hasJoin && !selectedJoin){
        continue;
      }
      else if(selectedJoin && !hasJoin){
        max = count;
        selected = r;
        selectedJoin = false;
      }

      if(selected == null || count > max){
        max = count;
        selected = r;
      }
    }

    // Drop the select request in the
    // other tables
    reqs.stream().forEach(r ->{
      // drop() is called on every request's insert table, including the selected one.
      r.getSql().getTableToInsert().drop();
    });

    reqs.remove(selected);
    // Return the complete request
    return selected;
  }
}
