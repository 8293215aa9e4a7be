package io.lornelix.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory giving readable names to the threads of a pool: "name-1", "name-2"... Threads are
 * non-daemon with normal priority, whatever the creating thread is.
 */
public class NamedThreadFactory implements ThreadFactory {

  private final String prefix;
  private final AtomicInteger threadNumber = new AtomicInteger(1);

  public NamedThreadFactory(String name) {
    this.prefix = name + "-";
  }

  @Override
  public Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable, prefix + threadNumber.getAndIncrement());
    thread.setDaemon(false);
    thread.setPriority(Thread.NORM_PRIORITY);
    return thread;
  }
}
