/*
 * Round-trips protobuf messages through the custom codec. CustomProtobufEncoder turns a message
 * into a frame, and MultiDecoder followed by CustomProtobufDecoder turns the frame back into a
 * NodeMessage holding the message and a node id. A second test feeds in a hand-built frame that
 * decoding must reject with CorruptedFrameException.
 */
package io.lornelix.server.net.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.GeneratedMessageV3;

import io.lornelix.server.Client;
import io.lornelix.server.net.NodeMessage;
import io.lornelix.server.net.message.LoadResponse;
import io.lornelix.server.net.message.UpdateQueryPropertiesNotification;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.CorruptedFrameException;

import org.junit.jupiter.api.Test;

class CustomProtobufCodecTest {

  @Test
  void decoderFindsTheMessageClassOfTheEncodedDescriptorIndex() {
    // LoadResponse is a first-commit generated class, the notification one generated from the
    // schema (nested messages and a oneof).
    LoadResponse loadResponse = LoadResponse.newBuilder()
        .setRequestUniqueId(7).setPath("/data/part-0.csv")
        .setInsertCount(10L).setErrorCount(1L).setWarningCount(0L)
        .setReason("PARSE").putSubmittedInsertCounters(2, 10L)
        .build();
    UpdateQueryPropertiesNotification notification = UpdateQueryPropertiesNotification.newBuilder()
        .setRequestUniqueId(7).setSubRequestId(1)
        .addUpdateQueryProperties(UpdateQueryPropertiesNotification.UpdateQueryProperty.newBuilder()
            .setPropertyId(3)
            .setLoadStatusValue(UpdateQueryPropertiesNotification.LoadStatusValue.newBuilder()
                .setTotalInsert(10L).setTotalError(1L)))
        .addUpdateQueryProperties(UpdateQueryPropertiesNotification.UpdateQueryProperty.newBuilder()
            .setPropertyId(4).setStringValue("running"))
        .build();

    for (GeneratedMessageV3 message : new GeneratedMessageV3[] {loadResponse, notification}) {
      // Fresh channels for each message keep any codec state from one message out of the next.
      EmbeddedChannel out = new EmbeddedChannel(new CustomProtobufEncoder());
      out.writeOutbound(message);
      // The encoder's output buffer is passed whole to the inbound side, as one frame.
      ByteBuf frame = out.readOutbound();

      EmbeddedChannel in = new EmbeddedChannel(new MultiDecoder(), new CustomProtobufDecoder());
      in.writeInbound(frame);
      NodeMessage decoded = in.readInbound();
      // Generated messages compare field by field, so the map entry, the nested values and the
      // chosen oneof case are all checked.
      assertEquals(message, decoded.message());
      // The node id comes out as the local identifier from Client, not as a value set on either
      // message.
      assertEquals(Client.get().getNodeIdentifier(), decoded.nodeId());
    }
  }

  @Test
  void unknownDescriptorIndexFailsTheFrame() {
    // The frame holds three ints: the protobuf message constant, then 1, then Integer.MAX_VALUE.
    ByteBuf frame = Unpooled.buffer()
        .writeInt(CodecConstants.PROTOBUF_MESSAGE).writeInt(1).writeInt(Integer.MAX_VALUE);
    EmbeddedChannel in = new EmbeddedChannel(new MultiDecoder(), new CustomProtobufDecoder());
    // EmbeddedChannel.writeInbound rethrows an exception raised in its pipeline, so the
    // CorruptedFrameException surfaces here.
    assertThrows(CorruptedFrameException.class, () -> in.writeInbound(frame));
  }
}
