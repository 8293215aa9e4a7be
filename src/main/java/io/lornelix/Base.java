/*
 * Process entry point plus static logging helpers, with two standalone routines: one writes a
 * sample tab-separated file and the other times bit-set merges. main only hands the arguments to
 * the node server and then exits the JVM.
 */
package io.lornelix;

import io.lornelix.collection.Bits;
import io.lornelix.server.NodeServer;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.roaringbitmap.RoaringBitmap;

public class Base {

  public static final Logger CONSOLE_LOGGER = LogManager.getLogger("INDEXIMA_CONSOLE");

  private static final Logger LOGGER = LogManager.getLogger(Base.class);

  public static long dataSize;
  public static long columnSize;
  public static long compressSize;
  public static long indexSize;
  public static long indexCount;
  public static long nbColumns;

  static void createFile() throws IOException {
    // Writes 4 environments x 10 ids x 10 rows = 400 tab-separated lines, each holding the env,
    // id-poi-<id> and a random digit from 0 to 9.
    FileWriter out = new FileWriter("test.csv");
    String[] envs = {"prod", "pre-prod", "recette", "snap"};

    for (String env : envs) {
      for (int id = 0; id < 10; id++) {
        for (int n = 0; n < 10; n++) {
          out.append(
              env + '\t' +
              "id-poi-" + id + '\t' +
              "" + (int) (Math.random() * 10.0D) + '\n');
        }
      }
    }
    out.close();
  }

  /**
   * Reference instant for logTime. Each logTime call reports the time since the previous call and
   * then moves this instant forward.
   */
  static long time = System.currentTimeMillis();

  static void testBits() {
    final ArrayList<short[]> vbits = new ArrayList<>();

    logTime("Testing bits");
    // Builds 100000 arrays of 1000 random positions below 4000000, so both merges below work on
    // the same large input.
    for (int n = 0; n < 100000; n++) {
      final short[] bits = Bits.create();
      for (int i = 0; i < 1000; i++) {
        Bits.addBit(bits, (int) (Math.random() * 4000000));

      }
      vbits.add(bits);
    }

    logTime("Bits created");

    Bits.or(vbits, new RoaringBitmap());

    logTime("Bits has merged to RoaringBitmap");

    Bits.orToBitset(vbits);

    logTime("Bits has merged to BitSet");
  }

  static void logTime(final String s) {
    final long time2 = System.currentTimeMillis();
    log(s + " in " + (time2 - time) + " ms.");
    time = time2;
  }

  static volatile long scanRes;

  /**
   * Logs at info, the same level as log(String).
   */
  public static void logForce(final String s) {
    LOGGER.info(s);
  }

  public static void logDebug(final String s) {
    LOGGER.debug(s);
  }

  public static void log(final String s) {
    LOGGER.info(s);
  }

  public static void log(final String s, final Throwable e) {
    LOGGER.info(s, e);
  }

  public static void log(final Throwable ex) {
    LOGGER.error("Error :", ex);
  }


  public static void main(final String[] args) throws IOException, InterruptedException {

    NodeServer.startServerBack(args);

    // Exits as soon as startServerBack returns, even if other non-daemon threads are still
    // running.
    System.exit(0);
  }

}
