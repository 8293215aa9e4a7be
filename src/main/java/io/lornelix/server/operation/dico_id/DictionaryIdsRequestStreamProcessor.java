/*
 * Answers a dictionary ids request on the receiving node. It reads exactly wordCount values from
 * the stream, adds each to the dictionary of the named field and collects the returned ids in read
 * order. It then sends them to the requesting node in one DictionaryIdsResponse tagged with the
 * request id.
 */
package io.lornelix.server.operation.dico_id;

import io.lornelix.Dictionary;
import io.lornelix.Schemas;
import io.lornelix.VTable;
import io.lornelix.ValueConverter;
import io.lornelix.collection.AbstractDico;
import io.lornelix.server.net.NetworkService;
import io.lornelix.server.net.message.DictionaryIdsResponse;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Process a dictionary ids request stream received by this node
 */
public class DictionaryIdsRequestStreamProcessor {

    public static void processStream(final int nodeId,
                                     final long dictionaryIdsRequestId,
                                     final String schemaName,
                                     final String tableName,
                                     final String fieldName,
                                     final int wordCount,
                                     final InputStream inputStream) throws IOException {
        final DictionaryIdsResponse.Builder builder = DictionaryIdsResponse.newBuilder();
        builder.setDictionaryIdsRequestId(dictionaryIdsRequestId);

        try (final DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream))) {
            final VTable vtable = Schemas.getVTable(schemaName, tableName);
            // The field name is lowercased before the dictionary lookup.
            final Dictionary dictionary = vtable.getDico(fieldName.toLowerCase());
            final AbstractDico abstractDico = dictionary != null ? dictionary.getDico() : null;

            Object word;
            int globalId;
            for (int i = 0; i < wordCount; i++) {
                word = ValueConverter.readOne(dataInputStream);
                // When the field has no dictionary, each word still gets an entry of
                // Integer.MIN_VALUE, so the response keeps one id per word.
                globalId = abstractDico == null ? Integer.MIN_VALUE : abstractDico.add(word);
                builder.addGlobalIds(globalId);
            }
        }

        // Sent only after the stream has been closed. An IOException while reading propagates, and
        // no response is sent.
        NetworkService.instance().sendToNode(nodeId, builder.build());
    }

}
