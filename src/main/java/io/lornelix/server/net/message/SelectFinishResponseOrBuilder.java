/*
 * Read access shared by SelectFinishResponse and its builder: request and sub-request ids, a long
 * sent-line count, an error message and a nested MetricsInfo, each with a has* presence check.
 */
package io.lornelix.server.net.message;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface SelectFinishResponseOrBuilder extends
    MessageOrBuilder {

  boolean hasRequestUniqueId();
  int getRequestUniqueId();

  boolean hasSubRequestId();
  int getSubRequestId();

  boolean hasSentLineCount();
  long getSentLineCount();

  boolean hasErrorMessage();
  String getErrorMessage();
  /**
   * The raw UTF-8 bytes of the same error message that getErrorMessage returns as a String.
   */
  ByteString
      getErrorMessageBytes();

  boolean hasMetricInfo();
  SelectFinishResponse.MetricsInfo getMetricInfo();
  SelectFinishResponse.MetricsInfoOrBuilder getMetricInfoOrBuilder();
}
