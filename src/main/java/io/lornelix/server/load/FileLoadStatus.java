/*
 * Holds the mutable tally of one load: counts of inserted rows, errors, warnings and column
 * errors, the latest error and warning text, a fatal reason and an additive flag. setException
 * maps an exception to a fatal reason, and toKillReason turns a reason into a KillQueryManager
 * kill reason. save and load move part of this state in one fixed order, which both methods must
 * keep in step. The counters are plain fields with no synchronisation.
 */
package io.lornelix.server.load;

import io.lornelix.KillQueryManager;
import io.lornelix.exception.IndexTooBigException;
import io.lornelix.file.IO;
import io.lornelix.server.ClientChannel;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class FileLoadStatus {
  public enum Reason {
    INDEX_TOO_BIG,
    TOO_MANY_LOAD_ERROR,
    LOAD_EXCEPTION,
    JDBC_SOURCE_DISCONNECTED;
  }

  private long nbInsert;
  private long nbError;
  private long nbWarning;
  private long nbLoadColumnError;
  private Reason fatal;
  private String error;
  private String warning;
  private boolean additive;

  /**
   * INDEX_TOO_BIG and TOO_MANY_LOAD_ERROR map to their namesakes, and both LOAD_EXCEPTION and
   * JDBC_SOURCE_DISCONNECTED become FATAL_ERROR.
   */
  static public KillQueryManager.KillReason toKillReason(Reason reason) {
    switch (reason) {
      case INDEX_TOO_BIG:
        return KillQueryManager.KillReason.INDEX_TOO_BIG;
      case TOO_MANY_LOAD_ERROR:
        return KillQueryManager.KillReason.TOO_MANY_LOAD_ERROR;
      default:
        return KillQueryManager.KillReason.FATAL_ERROR;
    }
  }


  public Reason getFatal() {
    return fatal;
  }

  /**
   * IndexTooBigException is tested first, and IOException or SQLException give LOAD_EXCEPTION. Any
   * other throwable leaves the current fatal reason as it was, including null.
   */
  public void setException(Throwable e) {
    if (e instanceof IndexTooBigException) {
      fatal = FileLoadStatus.Reason.INDEX_TOO_BIG;
    } else if (e instanceof IOException || e instanceof SQLException) {
      fatal = FileLoadStatus.Reason.LOAD_EXCEPTION;
    }
  }

  public void setFatal(Reason fatal) {
    this.fatal = fatal;
  }

  public long getNbInsert() {
    return nbInsert;
  }

  public void setNbInsert(long nbInsert) {
    this.nbInsert = nbInsert;
  }

  public void incInsert() {
    this.nbInsert++;
  }

  public void decInsert() {
    this.nbInsert--;
  }


  public long getNbError() {
    return nbError;
  }

  public void setNbError(long nbError) {
    this.nbError = nbError;
  }

  public void incError() {
    this.nbError++;
  }


  public long getNbWarning() {
    return nbWarning;
  }

  public void setNbWarning(long nbWarning) {
    this.nbWarning = nbWarning;
  }

  public void incWarning() {
    this.nbWarning++;
  }

  public long getNbLoadColumnError() {
    return nbLoadColumnError;
  }

  public void setNbLoadColumnError(long nbLoadColumnError) {
    this.nbLoadColumnError = nbLoadColumnError;
  }

  public void incLoadColumnError() {
    this.nbLoadColumnError++;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public String getWarning() {
    return warning;
  }

  public void setWarning(String warning) {
    this.warning = warning;
  }

  public boolean isAdditive() {
    return additive;
  }

  public void setAdditive(boolean additive) {
    this.additive = additive;
  }

  /**
   * The order is nbInsert, nbError, fatal name, error, nbWarning, then warning. A null fatal,
   * error or warning is written as an empty string, and nbLoadColumnError and additive are not
   * written.
   */
  public void save(ClientChannel channel) throws IOException {
    channel.writeLong(nbInsert);
    channel.writeLong(nbError);
    IO.save(channel, fatal != null ? fatal.name() : "");
    IO.save(channel, error != null ? error : "");
    channel.writeLong(nbWarning);
    IO.save(channel, warning != null ? warning : "");

  }

  /**
   * Reads fields in exactly the order save writes them. An empty fatal name restores null, and a
   * name outside Reason makes valueOf throw IllegalArgumentException. nbLoadColumnError and
   * additive keep their current values.
   */
  public void load(DataInputStream in) throws IOException {
    nbInsert = in.readLong();
    nbError = in.readLong();
    String sFatal = IO.loadString(in);
    fatal = StringUtils.isEmpty(sFatal) ? null : Reason.valueOf(sFatal);
    error = IO.loadString(in);
    nbWarning = in.readLong();
    warning = IO.loadString(in);
  }
}
