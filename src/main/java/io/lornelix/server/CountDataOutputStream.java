/*
 * A DataOutputStream that discards everything written and only counts bytes, so serializing into
 * it gives the size that data would take. The counter is an int.
 */
package io.lornelix.server;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountDataOutputStream extends DataOutputStream {

  public CountDataOutputStream() {
    super(new NopOutputStream());
  }

  /**
   * out is the stream given to the constructor, so the cast always succeeds.
   */
  public int getBytesWritten() {
    return ((NopOutputStream) out).total;
  }

  static class NopOutputStream extends OutputStream {

    protected int total;

    public NopOutputStream() {
    }

    @Override
    public void write(byte[] b) throws IOException {
      this.total += b.length;
    }

    @Override
    public void write(int b) throws IOException {
      this.total++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      this.total += len;
    }

  }

}
