/*
 * An IOException that can wrap a cause and collects the client channels found in error;
 * addChannelInError appends to a list that getChannels returns directly, not as a copy.
 */
package io.lornelix.server.exception;

import io.lornelix.server.ClientChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ClientChannelException extends IOException {

  private final List<ClientChannel> channels = new ArrayList<>();

  public ClientChannelException() {
  }

  public ClientChannelException(IOException e) {
    super(e);
  }

  public void addChannelInError(ClientChannel channel) {
    this.channels.add(channel);
  }

  public List<ClientChannel> getChannels() {
    return channels;
  }
}
