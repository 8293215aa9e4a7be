/*
 * Passes the payload of each received PingResponse to PingService; this is the value the
 * PingRequest handler echoes back unchanged.
 */
package io.lornelix.server.net.handler;

import io.lornelix.server.net.annotation.NetMessageHandler;
import io.lornelix.server.net.message.PingResponse;
import io.lornelix.server.net.ping.PingService;

public class PingResponseMessageHandler {

    @NetMessageHandler
    public static void handleTypedMessage(int nodeId, PingResponse pingResponse) {
        PingService.instance().pingResponseReceived(pingResponse.getPayload());
    }
}
