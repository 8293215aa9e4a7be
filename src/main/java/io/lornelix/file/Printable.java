/*
 * Contract for objects that write themselves to a PrintWriter.
 */
package io.lornelix.file;

import java.io.IOException;
import java.io.PrintWriter;

public interface Printable {

   void save(PrintWriter out) throws IOException;

}
