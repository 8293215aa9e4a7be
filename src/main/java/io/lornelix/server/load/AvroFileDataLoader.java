/*
 * Loads an Avro container file, possibly compressed, record by record into the table. The first
 * skip records are read and dropped without being counted. For each later record it checks
 * cannotSendInsert, rejects records whose schema has fewer fields than the pattern expects, builds
 * a row through buildLine using record::get by position, and sends it. An IOException while
 * building or sending ends the loop as interrupted; other errors are reported and the next record
 * is read.
 */
package io.lornelix.server.load;

import io.lornelix.Field;
import io.lornelix.VTable;
import io.lornelix.exception.LoadColumnException;
import io.lornelix.file.IO;
import io.lornelix.server.Client;

import java.io.IOException;
import java.io.InputStream;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;

class AvroFileDataLoader extends AbstractFileDataLoader {

  AvroFileDataLoader(LoadContext context, int masterNodeId, VTable vTable, int uniqueId, long limit, String user, String tableName) {
    super(context, masterNodeId, vTable, uniqueId, limit, user, tableName);
  }

  @Override
  protected boolean processExecuteLoad() throws IOException {
    boolean isInterrupted = false;
    // get ready to parse
    String path = context.getPath();
    long skip = context.getParams().getSkip();
    Client.LineInsertContext ctx = new Client.LineInsertContext(context.getParams().isNoCheck(), this::doError);
    DatumReader<GenericRecord> datumReader = new GenericDatumReader<>();
    LinePattern linePattern = buildLinePattern();
    try (InputStream inputStream = IO.getInputStreamCompressed(path);
         DataFileStream<GenericRecord> dataFileStream = new DataFileStream<>(inputStream, datumReader)) {
      // Passing the previous record lets Avro reuse it for the next read.
      GenericRecord record = null;
      while (dataFileStream.hasNext()) {
        // skip header if required
        if (skip > 0) {
          record = dataFileStream.next(record);
          skip--;
          continue;
        }

        // exit if there is a killed request on this insert
        if (cannotSendInsert()) {
          isInterrupted = true;
          break;
        }

        record = dataFileStream.next(record);
        // Example: a pattern expecting 4 values and a schema with 3 fields gives a column error;
        // the insert already counted by cannotSendInsert is undone there.
        int fieldCount = record.getSchema().getFields().size();
        if (fieldCount < linePattern.expectedReadLength()) {
          IllegalArgumentException exception = new IllegalArgumentException("Incomplete line with Avro file '" + path + "'");
          handleLoadColumnException(new LoadColumnException(vTable.getFullName(), "'No Field'", exception));
          continue;
        }
        try {
          Object[] line = buildLine(linePattern, record::get, fieldCount);

          // send it to the cluster
          sendInsertRow(line, ctx);
        } catch (IOException ioException) {
          isInterrupted = true;
          doError(ioException);
          break;
        } catch (Throwable catchedException) {
          doError(catchedException);
        }
      }
    }
    return isInterrupted;
  }

  @Override
  Object extractValueFromNativeType(Field field, Object value) {
    // Avro values go to convertValue unchanged; for STRING fields it turns them into a String with
    // toString.
    return value;
  }
}
