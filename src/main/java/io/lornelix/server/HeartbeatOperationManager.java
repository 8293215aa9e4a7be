/*
 * Limits heartbeat work to one submission per 10-second window. Each accepted tick runs on one
 * named background thread that saves all journals and the schemas' last access.
 */
package io.lornelix.server;

import io.lornelix.Schemas;
import io.lornelix.server.events.JournalList;
import io.lornelix.util.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HeartbeatOperationManager {

  private static final ExecutorService POOL = Executors.newSingleThreadExecutor(
      new NamedThreadFactory("Heartbeat processor"));

  private static long LAST_SUBMITTED_EVENT_TIME = 0;
  private static final long DISCARD_EVENT_WINDOW = 10000;

  private static long LAST_SAVE_EVENT_TIME = 0;


  public static void execute() {
    final long now = System.currentTimeMillis();
    // E.g. last at 100000 ms: a tick at 105000 is dropped (5000 < 10000), and one at 110000 is
    // submitted.
    if (now - LAST_SUBMITTED_EVENT_TIME < DISCARD_EVENT_WINDOW) {
      return;
    }
    LAST_SUBMITTED_EVENT_TIME = now;
    POOL.execute(() -> doExecute(now));
  }

  private static void doExecute(final long time) {
    // Skips a task whose timestamp has already been saved.
    if (LAST_SAVE_EVENT_TIME == time) {
      return;
    }
    LAST_SAVE_EVENT_TIME = time;
    JournalList.saveAllJournals(true);
    Schemas.saveLastAccess();
  }
}
