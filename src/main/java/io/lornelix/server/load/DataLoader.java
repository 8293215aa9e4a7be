/*
 * Abstract loader contract used by DataLoaders: request id, load context, master node, error
 * reporting with an optional reason, and liveness.
 */
package io.lornelix.server.load;

import io.lornelix.exec.UserExecutor;

public abstract class DataLoader extends UserExecutor {

  public abstract int getUniqueId();

  public abstract LoadContext getContext();

  public abstract int getMasterNodeId();

  public abstract void doError(Throwable e);

  public abstract void doError(Throwable e, FileLoadStatus.Reason exceptionReason);

  public abstract boolean isAlive();

}
