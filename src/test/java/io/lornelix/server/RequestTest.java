/*
 * Drives a Request through its life: start, resource allocation, a wait on submitted tasks
 * finished from another thread, results appended and read back in batches, then close and cleanup.
 * A second case covers a request refused at creation, the counting of errors and the end of a wait
 * by cancelling.
 */
package io.lornelix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RequestTest {

  @Test
  void requestLife() throws InterruptedException {
    // The trailing arguments are passed as the request needs them; the statement must parse
    // without error.
    Request request = new Request("PAUSE 1", "", "127.0.0.1", 4242, true, true, true);
    assertFalse(request.hasError(), request.getErrorMessage());
    request.startTime();
    request.allocateResources();
    assertTrue(request.getInfos().isRunning());

    // The wait ends once every submitted task is finished.
    request.getInfos().addSubmittedTask(2);
    // Two finish calls from a second thread match the two submitted tasks, so the untimed
    // waitFinished on this thread returns.
    Thread nodes = new Thread(() -> {
      request.finish();
      request.finish();
    });
    nodes.start();
    request.waitFinished();
    nodes.join();
    assertEquals(2, request.getInfos().getFinishedTask());

    request.appendResults(Arrays.asList(new Object[]{"a"}, new Object[]{"b"}, new Object[]{"c"}));
    // A blank message is not recorded as an error.
    request.setError(" ");
    assertFalse(request.hasError());
    request.close();
    // Closed: no more rows, but it runs until its rows are read.
    request.acceptResult(new Object[]{"late"});
    assertTrue(request.getInfos().isRunning());
    assertEquals(3, request.getInfos().getNbResult());

    // getResults takes at most the given count: two rows first, then the one left.
    List<Object[]> first = request.getResults(2);
    List<Object[]> rest = request.getResults(10);
    assertEquals("a", first.get(0)[0]);
    assertEquals(1, rest.size());
    // close(false) ends the running state; after cleanup no row remains.
    request.close(false);
    assertFalse(request.getInfos().isRunning());
    request.cleanup();
    assertTrue(request.getResults(10).isEmpty());
  }

  @Test
  void errorsAndCancel() {
    Request refused = new Request("Access refused");
    // A request built from a message alone carries error code 1 and has no rows.
    assertEquals(1, refused.getErrorCode());
    assertTrue(refused.getResults(10).isEmpty());
    refused.cleanup();

    Request request = new Request("PAUSE 1", "", "127.0.0.1", 4243, true, true, true);
    request.startTime();
    request.allocateResources();
    request.setError("first");
    request.setError("second");
    // Only the first message is kept, while every setError call is counted.
    assertEquals("first", request.getErrorMessage());
    assertEquals(2, request.getNbErrors());

    request.getInfos().addSubmittedTask(1);
    // The 20 ms wait ends with the task unfinished; cancel then lets the untimed wait return.
    request.waitFinished(20L);
    assertEquals(0, request.getInfos().getFinishedTask());
    request.cancel(false, "Cancelled by client");
    request.waitFinished();
    assertTrue(request.isCancelled());
    request.close(true);
    request.cleanup();
  }
}
