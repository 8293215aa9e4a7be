package io.lornelix;

import io.lornelix.validation.FailureReason;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads the views at start, once every table is known.
 */
public class Views {

  private static final Logger LOGGER = LogManager.getLogger(Views.class);

  private Views() {
  }

  /**
   * Reads back and registers the views listed for each schema. A view may read another view, so
   * views whose query does not parse yet are retried as long as a round registers some view; the
   * views left are registered with the failure reason VIEW_TABLE_NOT_LOADED, so that they can be
   * seen and dropped.
   *
   * @param viewsBySchema the metadata file names of the views, by lower-cased schema name
   */
  public static void init(Map<String, List<String>> viewsBySchema) {
    List<Pending> pending = new ArrayList<>();
    for (Map.Entry<String, List<String>> entry : viewsBySchema.entrySet()) {
      Schema schema = Schemas.get(entry.getKey());
      if (schema == null) {
        continue;
      }
      for (String fileName : entry.getValue()) {
        pending.add(new Pending(schema, fileName));
      }
    }

    boolean progress = true;
    while (progress && !pending.isEmpty()) {
      progress = false;
      for (Iterator<Pending> it = pending.iterator(); it.hasNext();) {
        Pending p = it.next();
        try {
          View view = View.load(p.schema, p.fileName);
          p.last = view;
          if (!view.hasParseError()) {
            view.register();
            it.remove();
            progress = true;
          }
        } catch (Exception e) {
          LOGGER.error("Unable to read view " + p.fileName + " of schema " + p.schema.getName(), e);
          it.remove();
        }
      }
    }

    for (Pending p : pending) {
      View view = p.last;
      LOGGER.error("View {} is not loaded: {}", view.getFullName(), view.getSQL().error);
      view.setFailureReason(FailureReason.VIEW_TABLE_NOT_LOADED);
      view.register();
    }
  }

  private static final class Pending {
    private final Schema schema;
    private final String fileName;
    private View last;

    private Pending(Schema schema, String fileName) {
      this.schema = schema;
      this.fileName = fileName;
    }
  }
}
