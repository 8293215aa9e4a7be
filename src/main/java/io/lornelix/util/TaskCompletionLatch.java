package io.lornelix.util;

/**
 * Used to track the end of a list of tasks
 */
public class TaskCompletionLatch {

  long counter = 0;

  public synchronized void incrementPendingTask() {
    counter++;
  }

  public synchronized void decrementPendingTask() {
    counter--;
    if (0 == counter) {
      notifyAll();
    }
  }

  /**
   * Waits only once, so a timeout or spurious wakeup returns false. A timeout of 0 waits with no
   * limit.
   */
  public synchronized boolean awaitAllCompleted(long timeoutMilli) throws InterruptedException {
    if (0 == counter) {
      return true;
    }
    wait(timeoutMilli);
    return 0 == counter;
  }
}
