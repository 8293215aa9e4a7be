/*
 * Exercises the IO layer on a temporary local directory. It writes files, with parent directories
 * created on write, reads plain and gzip files back, and lists files and directories with and
 * without hidden names. It also covers recursive listing through eternal and killable contexts,
 * binary records written with create and save and read with open and load, and renames and
 * deletes. Other tests check that file: URLs reach the same local files and that missing paths, a
 * directory below a file, and a negative stored count behave as expected.
 */
package io.lornelix.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.collection.ArrayLong;
import io.lornelix.server.ClientChannel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOTest {

  @TempDir
  Path tmp;

  /**
   * Names are sorted so that the assertions do not depend on listing order.
   */
  private static List<String> names(List<IO.FileSpec> files) {
    return files.stream().map(IO.FileSpec::getName).sorted().collect(Collectors.toList());
  }

  @Test
  void localFilesWriteListRenameDelete() throws IOException {
    // Forward slashes match the paths that IO returns, which the assertions compare as strings.
    String root = tmp.toString().replace('\\', '/');
    // parents are created on write
    try (OutputStream out = IO.getOutputStream(root + "/a/b/x.txt", false)) {
      out.write("hello".getBytes(StandardCharsets.UTF_8));
    }
    try (OutputStream out = new GZIPOutputStream(IO.getOutputStream(root + "/a/y.gz", false))) {
      out.write("zipped".getBytes(StandardCharsets.UTF_8));
    }
    // An empty file whose name starts with an underscore; plain listings leave it out.
    IO.getOutputStream(root + "/a/_hidden", false).close();
    assertTrue(IO.fileExists(root + "/a/b/x.txt"));
    assertEquals("hello", IO.readFully(root + "/a/b/x.txt", StandardCharsets.UTF_8));
    assertEquals("zipped", new String(IO.getInputStreamCompressed(root + "/a/y.gz").readAllBytes(), StandardCharsets.UTF_8));

    // FILES gives only files and skips _hidden, DIRECTORIES gives only b, and
    // listFilesWithHiddenFiles includes _hidden.
    assertEquals(List.of("y.gz"), names(IO.listFiles(root + "/a", IO.Listing.FILES)));
    assertEquals(List.of("b"), names(IO.listFiles(root + "/a", IO.Listing.DIRECTORIES)));
    assertEquals(List.of("_hidden", "y.gz"), names(IO.listFilesWithHiddenFiles(root + "/a", IO.Listing.FILES)));
    // The recursive walk returns full paths rather than bare names, and it leaves _hidden out too.
    IO.ListFilesContext context = IO.eternalListFilesContext();
    IO.listAllFiles(root, context);
    assertEquals(List.of(root + "/a/b/x.txt", root + "/a/y.gz"), names(context.result()));
    // A context whose kill check returns true stops the walk, so nothing is collected.
    IO.ListFilesContext killed = IO.killableListFilesContext(() -> true);
    IO.listAllFiles(root, killed);
    assertTrue(killed.result().isEmpty());

    // binary records written through create() read back through open()
    ArrayLong longs = new ArrayLong();
    longs.add(7);
    longs.add(-1);
    // Records are read back in the order they were written: the string, then the long array saved
    // with 1, which loads back as two values starting with 7, then the byte array saved with 2,
    // which loads back as its first two bytes.
    try (ClientChannel out = IO.create(root + "/a/b/rec")) {
      IO.save(out, "text");
      IO.save(out, longs, 1);
      IO.save(out, new byte[] { 1, 2, 3 }, 2);
    }
    try (DataInputStream in = IO.open(root + "/a/b/rec")) {
      assertEquals("text", IO.loadString(in));
      ArrayLong read = IO.load(in, (ArrayLong) null, 1);
      assertEquals(2, read.size);
      assertEquals(7, read.get[0]);
      assertArrayEquals(new byte[] { 1, 2 }, IO.load(in, (byte[]) null));
    }

    IO.rename(root + "/a/b/x.txt", root + "/a/b/z.txt");
    assertFalse(IO.fileExists(root + "/a/b/x.txt"));
    IO.delete(root + "/a/b/z.txt");
    assertFalse(IO.fileExists(root + "/a/b/z.txt"));
    // Nested directories are created, and the call returns true.
    assertTrue(IO.mkdirIfNotExists(root + "/c/d"));
    // The whole tree, including its files, is removed.
    IO.deleteDirectory(root + "/a");
    assertFalse(IO.fileExists(root + "/a"));
  }

  @Test
  void fileUrlsAreLocalPaths() throws IOException {
    String root = tmp.toString().replace('\\', '/');
    try (OutputStream out = IO.getOutputStream("file://" + root + "/u/x.txt", false)) {
      out.write("url".getBytes(StandardCharsets.UTF_8));
    }
    assertEquals("url", IO.readFully(root + "/u/x.txt", StandardCharsets.UTF_8));
    // The form with file: and no slashes is also accepted.
    assertTrue(IO.fileExists("file:" + root + "/u/x.txt"));
    IO.ListFilesContext context = IO.eternalListFilesContext();
    IO.listAllFiles("file://" + root, context);
    // The recursive listing keeps the root's URL prefix in the paths it returns.
    assertEquals(List.of("file://" + root + "/u/x.txt"), names(context.result()));
  }

  @Test
  void localErrorPaths() throws IOException {
    String root = tmp.toString().replace('\\', '/');
    assertThrows(IOException.class, () -> IO.getInputStream(root + "/missing"));
    assertThrows(IOException.class, () -> IO.readFully(root + "/missing", StandardCharsets.UTF_8));
    // fileExistsSafe returns false for a missing path.
    assertFalse(IO.fileExistsSafe(root + "/missing"));
    // a missing path lists nothing
    IO.ListFilesContext context = IO.eternalListFilesContext();
    IO.listAllFiles(root + "/missing", context);
    assertTrue(context.result().isEmpty());
    // a directory cannot be made below a file
    IO.getOutputStream(root + "/file", false).close();
    // No directory can be created below a regular file, so the call returns false.
    assertFalse(IO.mkdirIfNotExists(root + "/file/sub"));
    // a negative count is refused instead of allocating
    try (ClientChannel out = IO.create(root + "/neg")) {
      // The int written first is read by loadStrings as its count.
      out.writeInt(-5);
    }
    try (DataInputStream in = IO.open(root + "/neg")) {
      assertThrows(IOException.class, () -> IO.loadStrings(in));
    }
  }
}
