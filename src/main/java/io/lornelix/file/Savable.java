/*
 * Contract for objects that write themselves to a ClientChannel.
 */
package io.lornelix.file;

import io.lornelix.server.ClientChannel;

import java.io.IOException;

public interface Savable {

   void save(ClientChannel out) throws IOException;

}
