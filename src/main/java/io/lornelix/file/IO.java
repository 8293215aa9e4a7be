package io.lornelix.file;

import io.airlift.compress.lzo.LzopCodec;

import io.lornelix.Compression;
import io.lornelix.collection.ArrayInt;
import io.lornelix.collection.ArrayLong;
import io.lornelix.collection.BigArrayByte;
import io.lornelix.collection.Str;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.server.ClientChannel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import it.unimi.dsi.fastutil.bytes.ByteBigArrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.SnappyCodec;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static file facade. A path goes to the storage of its scheme: hdfs:, maprfs:, adl: and abfs:
 * paths to HDFS, gs:// paths and S3 paths (see WarehouseConfiguration.isS3) to the cloud storage,
 * anything else to the local file system. Also holds the binary and text encodings used to save
 * and load metadata, and small byte helpers.
 */
public final class IO {

  private static final Logger LOGGER = LogManager.getLogger(IO.class);

  private static final int TRANSFER_BUFFER_SIZE = 64 * 1024;

  private IO() {
  }

  /**
   * What a listing returns.
   */
  public enum Listing {
    FILES, DIRECTORIES, FILES_AND_DIRECTORIES
  }

  /**
   * One listed entry. A storage listing gives the bare name; IO.listAllFiles gives the path.
   * Directories may carry no size or time (0).
   */
  public static class FileSpec {

    private String name;
    private long size;
    private long lastModification;
    private boolean directory;

    public FileSpec(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public long getSize() {
      return size;
    }

    public void setSize(long size) {
      this.size = size;
    }

    /**
     * Epoch milliseconds.
     */
    public long getLastModification() {
      return lastModification;
    }

    public void setLastModification(long lastModification) {
      this.lastModification = lastModification;
    }

    public boolean isDirectory() {
      return directory;
    }

    public void setDirectory(boolean directory) {
      this.directory = directory;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Collects the files of IO.listAllFiles. The walk stops as soon as the stop condition holds,
   * and result() then holds the files found so far.
   */
  public static class ListFilesContext {

    private final List<FileSpec> files = new ArrayList<>();
    private final BooleanSupplier stop;

    ListFilesContext(BooleanSupplier stop) {
      this.stop = stop;
    }

    boolean isStopped() {
      return stop.getAsBoolean();
    }

    void add(FileSpec file) {
      files.add(file);
    }

    public List<FileSpec> result() {
      return files;
    }
  }

  /**
   * A context whose walk runs to the end.
   */
  public static ListFilesContext eternalListFilesContext() {
    return new ListFilesContext(() -> false);
  }

  /**
   * A context whose walk stops once killed returns true, e.g. when the request is killed.
   */
  public static ListFilesContext killableListFilesContext(BooleanSupplier killed) {
    return new ListFilesContext(killed);
  }

  // ---------------------------------------------------------------- path kinds

  public static boolean isS3(String path) {
    return WarehouseConfiguration.getInstance().isS3(path);
  }

  public static boolean isGS(String path) {
    return WarehouseConfiguration.getInstance().isGS(path);
  }

  /**
   * Azure Data Lake and MapR paths count as HDFS too.
   */
  public static boolean isHdfs(String path) {
    return WarehouseConfiguration.getInstance().isHDFS(path);
  }

  public static boolean isAzureDataLake(String path) {
    return WarehouseConfiguration.getInstance().isAzureDataLake(path);
  }

  /**
   * Whether the warehouse is on the local file system.
   */
  public static boolean isLocalFS() {
    return WarehouseConfiguration.getInstance().isLocalFS();
  }

  private static boolean isLocal(String path) {
    return !isHdfs(path) && !isGS(path) && !isS3(path);
  }

  /**
   * On Windows, drops the "/" before a drive letter: "/C:/data" gives "C:/data". Other paths, and
   * every path on other systems, are returned unchanged.
   */
  public static String win(String path) {
    if (SystemUtils.IS_OS_WINDOWS && path != null && path.length() > 2 && path.charAt(0) == '/'
        && Character.isLetter(path.charAt(1)) && path.charAt(2) == ':') {
      return path.substring(1);
    }
    return path;
  }

  /**
   * The path as the prefix of the names that listAllFiles gives for it: local paths pass through
   * win(), and a "/" is added when missing. "/data" gives "/data/".
   */
  public static String getFilePath(String path) {
    String filePath = isLocal(path) ? win(path) : path;
    return filePath.endsWith("/") ? filePath : filePath + "/";
  }

  /**
   * The first "/"-separated segment of path that starts with name, or null: ("a/core-2/b",
   * "core") gives "core-2".
   */
  public static String findFolderName(String path, String name) {
    for (String folder : path.split("/")) {
      if (folder.startsWith(name)) {
        return folder;
      }
    }
    return null;
  }

  /**
   * The non-empty segments of path, split on "/" and "\": "/a//b/" gives [a, b].
   */
  public static String[] splitPath(String path) {
    return Arrays.stream(path.split("[/\\\\]")).filter(s -> !s.isEmpty()).toArray(String[]::new);
  }

  /**
   * Replaces tabs and line breaks by spaces, so the text fits in one column of a tab-separated
   * line. Null stays null.
   */
  public static String noTab(String text) {
    if (text == null) {
      return null;
    }
    return text.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
  }

  // ---------------------------------------------------------------- storage operations

  /**
   * The storage of path's scheme.
   */
  static IOStorage getStorage(String path) {
    if (isHdfs(path)) {
      return new IOHdfsStorage(path);
    }
    if (isGS(path)) {
      return new IOCloudStorage(path, IOCloudStorage.Type.GS);
    }
    if (isS3(path)) {
      return new IOCloudStorage(path, IOCloudStorage.Type.S3);
    }
    // A file: URL is stored at its path: "file:///data/a.csv" and "file:/data/a.csv" give "/data/a.csv".
    return new IOLocalFileStorage(path.replaceFirst("^file:(//[^/]*)?", ""));
  }

  public static InputStream getInputStream(String path) throws IOException {
    return getStorage(path).getInputStream();
  }

  /**
   * Missing parent directories are created (the cloud storages need none).
   */
  public static OutputStream getOutputStream(String path, boolean append) throws IOException {
    return getStorage(path).getOutputStream(append);
  }

  /**
   * Buffered data input over the file.
   */
  public static DataInputStream open(String path) throws IOException {
    return new DataInputStream(new BufferedInputStream(getInputStream(path)));
  }

  /**
   * Data input over the decompressed content of the file. For ZIP this is the content of the
   * first entry (nothing if there is none).
   */
  public static DataInputStream open(String path, Compression compression) throws IOException {
    InputStream in = new BufferedInputStream(getInputStream(path));
    try {
      return new DataInputStream(decompress(in, compression));
    } catch (IOException | RuntimeException e) {
      in.close();
      throw e;
    }
  }

  /**
   * Input decompressed after the file name: ".gz" (gzip), ".snappy" (Hadoop snappy codec),
   * ".lzo" (lzop, read with aircompressor). Other names, ".zip" included, are read as they are; a zip is left to the
   * caller, which reads its entries.
   */
  public static InputStream getInputStreamCompressed(String path) throws IOException {
    Compression compression = Compression.fromName(path);
    if (compression == Compression.ZIP) {
      return getInputStream(path);
    }
    return open(path, compression);
  }

  private static InputStream decompress(InputStream in, Compression compression) throws IOException {
    switch (compression) {
      case GZIP:
        return new GZIPInputStream(in);
      case SNAPPY: {
        SnappyCodec codec = new SnappyCodec();
        codec.setConf(new Configuration());
        return codec.createInputStream(in);
      }
      case LZO:
        return new LzopCodec().createInputStream(in);
      case ZIP: {
        ZipInputStream zip = new ZipInputStream(in);
        zip.getNextEntry();
        return zip;
      }
      default:
        return in;
    }
  }

  /**
   * A new file (replacing an existing one) written through a buffered channel; closing the
   * channel completes the file.
   */
  public static ClientChannel create(String path) throws IOException {
    return new ClientChannel(path, new DataOutputStream(new BufferedOutputStream(getOutputStream(path, false))));
  }

  public static boolean fileExists(String path) throws IOException {
    return getStorage(path).fileExists();
  }

  /**
   * Like fileExists, but any failure is logged and gives false.
   */
  public static boolean fileExistsSafe(String path) {
    try {
      return fileExists(path);
    } catch (Exception e) {
      LOGGER.warn("Cannot check whether " + path + " exists", e);
      return false;
    }
  }

  /**
   * Deletes a file. A missing file is not an error.
   */
  public static void delete(String path) throws IOException {
    getStorage(path).delete();
  }

  public static void deleteDirectory(String path) throws IOException {
    deleteDirectory(path, false);
  }

  /**
   * Deletes a directory and its content. With retry, a local directory that cannot be deleted
   * yet is retried a few times.
   */
  public static void deleteDirectory(String path, boolean retry) throws IOException {
    getStorage(path).deleteDirectory(retry);
  }

  /**
   * Returns true when path exists or could be created, with its missing parents.
   */
  public static boolean mkdirIfNotExists(String path) throws IOException {
    IOStorage storage = getStorage(path);
    if (storage.fileExists()) {
      return true;
    }
    // Another process may create it at the same time, which makes mkdir report a failure.
    return storage.mkdir() || storage.fileExists();
  }

  public static void rename(String src, String dst) throws IOException {
    getStorage(src).rename(dst);
  }

  /**
   * Creates an empty file when path does not exist. An existing local file gets the current time
   * as modification time; other existing files are left as they are.
   */
  public static void touch(String path) throws IOException {
    IOStorage storage = getStorage(path);
    if (!storage.fileExists()) {
      storage.getOutputStream(false).close();
    } else if (storage instanceof IOLocalFileStorage) {
      new File(win(path.replaceFirst("^file:(//[^/]*)?", ""))).setLastModified(System.currentTimeMillis());
    }
  }

  public static String readFully(String path, Charset charset) throws IOException {
    try (InputStream in = getInputStream(path)) {
      return IOUtils.toString(in, charset);
    }
  }

  // ---------------------------------------------------------------- listings

  /**
   * The entries of the directory path (bare names), hidden ones (names starting with "." or "_")
   * left out. A local path that is a file lists itself.
   */
  public static List<FileSpec> listFiles(String path, Listing type) throws IOException {
    return listFiles(path, type, new ArrayList<>(), false);
  }

  /**
   * Like listFiles(path, type), adding to files; returns files.
   */
  public static List<FileSpec> listFiles(String path, Listing type, List<FileSpec> files) throws IOException {
    return listFiles(path, type, files, false);
  }

  public static List<FileSpec> listFiles(String path, Listing type, List<FileSpec> files, boolean includeHiddenFiles)
      throws IOException {
    getStorage(path).listFiles(type, files, includeHiddenFiles);
    return files;
  }

  public static List<FileSpec> listFilesWithHiddenFiles(String path, Listing type) throws IOException {
    return listFiles(path, type, new ArrayList<>(), true);
  }

  /**
   * Adds to the context every file below path, at any depth, named by its path (getFilePath(path)
   * followed by the names below it). Hidden entries are skipped, and so are the directories that
   * the storage filters out (Hive transaction deltas on HDFS). A path that is a file adds itself;
   * a missing path adds nothing.
   */
  public static void listAllFiles(String path, ListFilesContext context) throws IOException {
    IOStorage storage = getStorage(path);
    if (context.isStopped() || !storage.fileExists()) {
      return;
    }
    if (storage.isDirectory()) {
      listDirectory(getFilePath(path), storage, context);
      return;
    }
    List<FileSpec> self = new ArrayList<>();
    storage.listFiles(Listing.FILES, self, true);
    FileSpec file = self.size() == 1 ? self.get(0) : new FileSpec(path);
    file.setName(isLocal(path) ? win(path) : path);
    context.add(file);
  }

  /**
   * dir ends with "/".
   */
  private static void listDirectory(String dir, IOStorage storage, ListFilesContext context) throws IOException {
    List<FileSpec> entries = new ArrayList<>();
    storage.listFiles(Listing.FILES_AND_DIRECTORIES, entries, false);
    for (FileSpec entry : entries) {
      if (context.isStopped()) {
        return;
      }
      if (entry.isDirectory()) {
        if (!storage.filter(entry.getName())) {
          String subDir = dir + entry.getName() + "/";
          listDirectory(subDir, getStorage(subDir), context);
        }
      } else {
        entry.setName(dir + entry.getName());
        context.add(entry);
      }
    }
  }

  // ---------------------------------------------------------------- misc

  /**
   * Runs action as a proxy of user when impersonation is on (and a user is given), otherwise as
   * the process user.
   */
  public static <T> T impersonate(String user, PrivilegedExceptionAction<T> action) throws Exception {
    if ((user == null) || (!ConfSecurityOptions.IMPERSONATION.getBoolean())) {
      return action.run();
    }
    UserGroupInformation ugi = UserGroupInformation.createProxyUser(user, UserGroupInformation.getLoginUser());
    return ugi.doAs(action);
  }

  /**
   * Closes quietly: null is ignored and a failure is only logged.
   */
  public static void close(AutoCloseable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (Exception e) {
      LOGGER.warn("Close failed", e);
    }
  }

  /**
   * Copies in to its end into out, then closes in and flushes out (out stays open). buffer is
   * the copy buffer (null: a new one); transferred, if not null, is increased by each chunk
   * copied. Returns the number of bytes copied.
   */
  public static long transfer(byte[] buffer, AtomicLong transferred, InputStream in, OutputStream out) throws IOException {
    byte[] buf = buffer != null ? buffer : new byte[TRANSFER_BUFFER_SIZE];
    long total = 0;
    try {
      int n;
      while ((n = in.read(buf)) != -1) {
        out.write(buf, 0, n);
        total += n;
        if (transferred != null) {
          transferred.addAndGet(n);
        }
      }
      out.flush();
    } finally {
      in.close();
    }
    return total;
  }

  /**
   * Bit bit of flags: toBool(0b10, 1) is true.
   */
  public static boolean toBool(int flags, int bit) {
    return ((flags >>> bit) & 1) != 0;
  }

  /**
   * The flags value with only bit set when value is true: toInt(true, 3) is 8.
   */
  public static int toInt(boolean value, int bit) {
    return value ? (1 << bit) : 0;
  }

  /**
   * Writes value big-endian into 4 bytes of buf from offset.
   */
  public static void writeInt(int value, byte[] buf, int offset) {
    for (int n = 3; n >= 0; n--) {
      buf[offset + n] = (byte) value;
      value >>>= 8;
    }
  }

  /**
   * Writes value big-endian into 8 bytes of buf from offset.
   */
  public static void writeLong(long value, byte[] buf, int offset) {
    for (int n = 7; n >= 0; n--) {
      buf[offset + n] = (byte) value;
      value >>>= 8;
    }
  }

  // ---------------------------------------------------------------- text records

  // Journal records are lines of tab-separated columns: each save writes one value followed by a
  // tab, and the caller ends the line.

  /**
   * Null is written as an empty column. The text is written as it is (see noTab).
   */
  public static void save(PrintWriter out, String value) {
    if (value != null) {
      out.print(value);
    }
    out.print('\t');
  }

  public static void save(PrintWriter out, long value) {
    out.print(value);
    out.print('\t');
  }

  public static void save(PrintWriter out, double value) {
    out.print(value);
    out.print('\t');
  }

  /**
   * Written as true or false.
   */
  public static void save(PrintWriter out, boolean value) {
    out.print(value);
    out.print('\t');
  }

  // ---------------------------------------------------------------- binary records

  // Strings: the UTF-8 bytes then a 0 byte, as the select and send-row streams carry them
  // (SelectStreamHelper reads a value up to its 0 byte), read back by loadString.

  public static void save(ClientChannel out, String value) throws IOException {
    writeString(out, value);
  }

  public static void save(DataOutputStream out, String value) throws IOException {
    writeString(out, value);
  }

  /**
   * out is not buffered or closed here: the caller flushes it.
   */
  public static void save(OutputStream out, String value) throws IOException {
    writeString(new DataOutputStream(out), value);
  }

  private static void writeString(DataOutput out, String value) throws IOException {
    out.write(value.getBytes(StandardCharsets.UTF_8));
    out.write(0);
  }

  /**
   * Reads a string up to its 0 byte; a stream that ends before it is truncated.
   */
  public static String loadString(DataInputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int c = in.read(); c != 0; c = in.read()) {
      if (c < 0) {
        throw new EOFException("String not terminated");
      }
      bytes.write(c);
    }
    return bytes.toString(StandardCharsets.UTF_8);
  }

  /**
   * An int count, then that many strings as loadString reads them.
   */
  public static String[] loadStrings(DataInputStream in) throws IOException {
    String[] strings = new String[checkLength(in.readInt())];
    for (int n = 0; n < strings.length; n++) {
      strings[n] = loadString(in);
    }
    return strings;
  }

  /**
   * The byte count as an int, then the bytes. loadStr reads them back.
   */
  public static void save(DataOutput out, Str value) throws IOException {
    out.writeInt(value.length());
    out.write(value.buf, value.start, value.length());
  }

  public static byte[] loadStr(DataInput in) throws IOException {
    byte[] data = new byte[checkLength(in.readInt())];
    in.readFully(data);
    return data;
  }

  // Arrays: the element count as an int, then the elements. A null array is written as an empty
  // one, so the count alone reads as 0.

  public static void save(DataOutput out, byte[] buf, int length) throws IOException {
    if (buf == null) {
      out.writeInt(0);
      return;
    }
    out.writeInt(length);
    out.write(buf, 0, length);
  }

  /**
   * buf is reused when its length is the stored count, otherwise a new array is returned.
   */
  public static byte[] load(DataInput in, byte[] buf) throws IOException {
    int length = checkLength(in.readInt());
    byte[] data = (buf != null && buf.length == length) ? buf : new byte[length];
    in.readFully(data);
    return data;
  }

  public static void save(DataOutput out, ArrayLong array) throws IOException {
    save(out, array, array == null ? 0 : array.size);
  }

  /**
   * Writes only the first size values.
   */
  public static void save(DataOutput out, ArrayLong array, int size) throws IOException {
    if (array == null) {
      out.writeInt(0);
      return;
    }
    out.writeInt(size);
    for (int n = 0; n < size; n++) {
      out.writeLong(array.get[n]);
    }
  }

  public static ArrayLong load(DataInput in, ArrayLong array) throws IOException {
    return load(in, array, 0);
  }

  /**
   * Reads into array (a new one if null) and leaves extra zero slots after the values, counted in
   * size: 3 stored values with extra 1 give size 4.
   */
  public static ArrayLong load(DataInput in, ArrayLong array, int extra) throws IOException {
    int count = checkLength(in.readInt());
    ArrayLong result = array != null ? array : new ArrayLong();
    result.get = new long[count + extra];
    for (int n = 0; n < count; n++) {
      result.get[n] = in.readLong();
    }
    result.size = count + extra;
    return result;
  }

  public static void save(DataOutput out, ArrayInt array) throws IOException {
    if (array == null) {
      out.writeInt(0);
      return;
    }
    out.writeInt(array.size);
    for (int n = 0; n < array.size; n++) {
      out.writeInt(array.get[n]);
    }
  }

  /**
   * Reads into array, or a new one if null.
   */
  public static ArrayInt load(DataInput in, ArrayInt array) throws IOException {
    int count = checkLength(in.readInt());
    ArrayInt result = array != null ? array : new ArrayInt();
    result.get = new int[count];
    for (int n = 0; n < count; n++) {
      result.get[n] = in.readInt();
    }
    result.size = count;
    return result;
  }

  /**
   * The byte count as a long, then the bytes in use.
   */
  public static void save(DataOutput out, BigArrayByte array) throws IOException {
    out.writeLong(array.size);
    long remaining = array.size;
    for (byte[] segment : array.get) {
      if (remaining == 0) {
        break;
      }
      int length = (int) Math.min(segment.length, remaining);
      out.write(segment, 0, length);
      remaining -= length;
    }
  }

  public static BigArrayByte load(DataInput in) throws IOException {
    long size = in.readLong();
    if (size < 0) {
      throw new IOException("Invalid length: " + size);
    }
    byte[][] data = ByteBigArrays.newBigArray(size);
    for (byte[] segment : data) {
      in.readFully(segment);
    }
    return new BigArrayByte(size, data);
  }

  private static int checkLength(int length) throws IOException {
    if (length < 0) {
      throw new IOException("Invalid length: " + length);
    }
    return length;
  }
}
