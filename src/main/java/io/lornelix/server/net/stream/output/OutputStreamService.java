/*
 * Opens flow-controlled output streams for each kind of bulk transfer and routes recipient
 * feedback back to them. Each open method draws a random stream id, builds the matching start
 * message, stacks a FlowControlOutputStream over a NettyOutputStream, and registers the outer
 * stream under that id until its close removes it. Written bytes pass the window check, collect in
 * the Netty buffer and go out as a start message plus chunks once the buffer fills; if the stream
 * closes first, the paired build method merges start fields and buffered bytes into one
 * self-contained message. The two handle methods look up the id on incoming status and closed
 * messages and forward them to the registered stream.
 */
package io.lornelix.server.net.stream.output;

import com.google.protobuf.ByteString;

import io.lornelix.conf.ConfNetworkOptions;
import io.lornelix.server.Cluster;
import io.lornelix.server.net.message.DataFlowRecipientClosed;
import io.lornelix.server.net.message.DataFlowRecipientStatus;
import io.lornelix.server.net.message.SelfContentAddIndex;
import io.lornelix.server.net.message.SelfContentDictionaryIdsRequest;
import io.lornelix.server.net.message.SelfContentLoad;
import io.lornelix.server.net.message.SelfContentLoadSelect;
import io.lornelix.server.net.message.SelfContentPartitionSynchronize;
import io.lornelix.server.net.message.SelfContentSelectMergeResult;
import io.lornelix.server.net.message.SelfContentSelectResult;
import io.lornelix.server.net.message.SelfContentSendRow;
import io.lornelix.server.net.message.SelfContentSynchronize;
import io.lornelix.server.net.message.StartAddIndexDataStream;
import io.lornelix.server.net.message.StartDictionaryIdsRequestStream;
import io.lornelix.server.net.message.StartLoadDataStream;
import io.lornelix.server.net.message.StartLoadSelectStream;
import io.lornelix.server.net.message.StartPartitionSynchronizeDataStream;
import io.lornelix.server.net.message.StartSelectMergeResultStream;
import io.lornelix.server.net.message.StartSelectResultStream;
import io.lornelix.server.net.message.StartSendRowDataStream;
import io.lornelix.server.net.message.StartSynchronizeStream;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.io.OutputStream;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class OutputStreamService {

  /**
   * Source of stream ids: one fresh long per open, used both inside the start message and as the
   * registry key, which ties outgoing messages to the status messages coming back.
   */
  private static final Random RANDOM = new Random();

  /**
   * Created eagerly; the private constructor leaves instance() as the only way to reach the
   * registry.
   */
  private static final OutputStreamService INSTANCE = new OutputStreamService();

  /**
   * Live streams by stream id. It is concurrent because opening and closing may happen on
   * different threads from the handlers that deliver status and closed messages; entries leave
   * only through the onClose hook built below.
   */
  private final Map<Long, FlowControlOutputStream> flowControlOutputStreams =
      new ConcurrentHashMap<>();

  private OutputStreamService() {}

  public static OutputStreamService instance() {
    return INSTANCE;
  }

  /**
   * The master field is this node's identifier, read from the cluster host rather than passed in.
   */
  public OutputStream openSendRowStream(Channel channel, int node, int requestId, int subId) {
    long streamId = RANDOM.nextLong();
    StartSendRowDataStream startSendRowDataStream =
        StartSendRowDataStream.newBuilder()
            .setStreamId(streamId)
            .setMaster(Cluster.getInstance().getHost().getNodeIdentifier())
            .setNode(node)
            .setRequestId(requestId)
            .setSubId(subId)
            .build();

    // Nothing is sent yet, since the start message only goes out once the first buffer fills or at
    // close, so registering after creation still precedes any message the recipient could answer.
    FlowControlOutputStream flowControlOutputStream =
        createFlowControlOutputStream(
            channel, streamId, startSendRowDataStream, OutputStreamService::buildSelfContentSendRow);
    flowControlOutputStreams.put(streamId, flowControlOutputStream);
    return flowControlOutputStream;
  }

  /**
   * Called at most once per stream, when it closes before any chunk was sent, with the buffered
   * bytes or an empty buffer. It owns rawData and releases it in finally even if conversion
   * throws. It copies master, node, request and sub ids but sets no stream id.
   */
  private static SelfContentSendRow buildSelfContentSendRow(
      StartSendRowDataStream partialMessage, ByteBuf rawData) {
    try {
      ByteString byteString = toByteString(rawData);
      return SelfContentSendRow.newBuilder()
          .setMaster(partialMessage.getMaster())
          .setNode(partialMessage.getNode())
          .setRequestId(partialMessage.getRequestId())
          .setSubId(partialMessage.getSubId())
          .setRawData(byteString)
          .build();
    } finally {
      // Safe to release here because toByteString copied the bytes out, so the built message keeps
      // no reference to the buffer.
      rawData.release();
    }
  }

  /**
   * Here the caller supplies masterNodeId, unlike openSendRowStream which reads it from the
   * cluster.
   */
  public OutputStream openAddIndexStream(
      Channel channel,
      int requestUniqueId,
      int masterNodeId,
      String schemaName,
      String tableName,
      String indexName) {
    long streamId = RANDOM.nextLong();
    StartAddIndexDataStream startAddIndexDataStream =
        StartAddIndexDataStream.newBuilder()
            .setStreamId(streamId)
            .setRequestUniqueId(requestUniqueId)
            .setMasterNodeId(masterNodeId)
            .setSchemaName(schemaName)
            .setTableName(tableName)
            .setIndexName(indexName)
            .build();

    FlowControlOutputStream flowControlOutputStream =
        createFlowControlOutputStream(
            channel,
            streamId,
            startAddIndexDataStream,
            OutputStreamService::buildSelfContentAddIndex);
    flowControlOutputStreams.put(streamId, flowControlOutputStream);
    return flowControlOutputStream;
  }

  /**
   * Copies every start field, stream id included, then appends the bytes; same release rule as
   * buildSelfContentSendRow.
   */
  private static SelfContentAddIndex buildSelfContentAddIndex(
      StartAddIndexDataStream partialMessage, ByteBuf rawData) {
    try {
      ByteString byteString = toByteString(rawData);
      return SelfContentAddIndex.newBuilder()
          .setStreamId(partialMessage.getStreamId())
          .setRequestUniqueId(partialMessage.getRequestUniqueId())
          .setMasterNodeId(partialMessage.getMasterNodeId())
          .setSchemaName(partialMessage.getSchemaName())
          .setTableName(partialMessage.getTableName())
          .setIndexName(partialMessage.getIndexName())
          .setRawData(byteString)
          .build();
    } finally {
      rawData.release();
    }
  }

  public OutputStream openLoadStream(
      Channel channel,
      int requestUniqueId,
      String path,
      int masterNodeId,
      String schemaName,
      String tableName,
      Map<Integer, String> indexNames) {
    long streamId = RANDOM.nextLong();
    StartLoadDataStream startLoadDataStream =
        StartLoadDataStream.newBuilder()
            .setStreamId(streamId)
            .setRequestUniqueId(requestUniqueId)
            .setPath(path)
            .setMasterNodeId(masterNodeId)
            .setSchemaName(schemaName)
            .setTableName(tableName)
            .putAllIndexNames(indexNames)
            .build();

    // Example with a configured buffer size of 8192: writing 5000 bytes and closing never fills
    // the buffer, so only one SelfContentLoad goes out; a single 10000-byte write instead sends
    // StartLoadDataStream and one 10000-byte chunk, then EndDataStream at close.
    FlowControlOutputStream flowControlOutputStream =
        createFlowControlOutputStream(
            channel,
            streamId,
            startLoadDataStream,
            OutputStreamService::buildSelfContentLoad);
    flowControlOutputStreams.put(streamId, flowControlOutputStream);
    return flowControlOutputStream;
  }

  /**
   * Rebuilds the index name map from the start message's map, so the self-contained form carries
   * the same entries given at open.
   */
  private static SelfContentLoad buildSelfContentLoad(
      StartLoadDataStream partialMessage, ByteBuf rawData) {
    try {
      ByteString byteString = toByteString(rawData);
      return SelfContentLoad.newBuilder()
          .setStreamId(partialMessage.getStreamId())
          .setRequestUniqueId(partialMessage.getRequestUniqueId())
          .setPath(partialMessage.getPath())
          .setMasterNodeId(partialMessage.getMasterNodeId())
          .setSchemaName(partialMessage.getSchemaName())
          .setTableName(partialMessage.getTableName())
          .putAllIndexNames(partialMessage.getIndexNamesMap())
          .setRawData(byteString)
          .build();
    } finally {
      rawData.release();
    }
  }

  /**
   * Same flow as the other open methods; this start message carries user, schema name and
   * vTableName.
   */
  public OutputStream openLoadSelectStream(
      Channel channel, int requestUniqueId, String user, String schemaName, String vTableName) {
    long streamId = RANDOM.nextLong();
    StartLoadSelectStream startLoadSelectStream =
        StartLoadSelectStream.newBuilder()
            .setStreamId(streamId)
            .setRequestUniqueId(requestUniqueId)
            .setUser(user)
            .setSchemaName(schemaName)
            .setVTableName(vTableName)
            .build();

    FlowControlOutputStream flowControlOutputStream =
        createFlowControlOutputStream(
            channel,
            streamId,
            startLoadSelectStream,
            OutputStreamService::buildSelfContentLoadSelect);

    flowControlOutputStreams.put(streamId, flowControlOutputStream);
    return flowControlOutputStream;
  }

  /**
   * Copies the five start fields and the bytes, releasing rawData whether or not the build
   * succeeds.
   */
  private static SelfContentLoadSelect buildSelfContentLoadSelect(
      StartLoadSelectStream startLoadSelectStream, ByteBuf rawData) {
    try {
      ByteString byteString = toByteString(rawData);
      return SelfContentLoadSelect.newBuilder()
          .setStreamId(startLoadSelectStream.getStreamId())
          .setRequestUniqueId(startLoadSelectStream.getRequestUniqueId())
          .setUser(startLoadSelectStream.getUser())
          .setSchemaName(startLoadSelectStream.getSchemaName())
          .setVTableName(startLoadSelectStream.getVTableName())
          .setRawData(byteString)
          .build();
    } finally {
      rawData.release();
    }
  }

  /**
   * Result and merge-result streams carry the same three ids and differ only in their start and
   * self-contained message types.
   */
  public OutputStream openSelectResultStream(Channel channel, int requestUniqueId, int subRequestId) {
    long streamId = RANDOM.nextLong();
    StartSelectResultStream startSelectResultStream =
        StartSelectResultStream.newBuilder()
            .setStreamId(streamId)
            .setRequestUniqueId(requestUniqueId)
            .setSubRequestId(subRequestId)
            .build();

    FlowControlOutputStream flowControlOutputStream =
        createFlowControlOutputStream(
            channel,
            streamId,
            startSelectResultStream,
            OutputStreamService::buildSelfContentSelectResult);
    flowControlOutputStreams.put(streamId, flowControlOutputStream);
    return flowControlOutputStream;
  }

  private static SelfContentSelectResult buildSelfContentSelectResult(
      StartSelectResultStream startSelectResultStream, ByteBuf rawData) {
    try {
      ByteString byteString = toByteString(rawData);
      return SelfContentSelectResult.newBuilder()
          .setStreamId(startSelectResultStream.getStreamId())
          .setRequestUniqueId(startSelectResultStream.getRequestUniqueId())
          .setSubRequestId(startSelectResultStream.getSubRequestId())
          .setRawData(byteString)
          .build();
    } finally {
      rawData.release();
    }
  }

  /**
   * Same fields as openSelectResultStream, sent as StartSelectMergeResultStream or
   * SelfContentSelectMergeResult.
   */
  public OutputStream openSelectResultMergeStream(Channel channel, int requestUniqueId, int subRequestId) {
    long streamId = RANDOM.nextLong();
    StartSelectMergeResultStream startSelectMergeResultStream =
        StartSelectMergeResultStream.newBuilder()
            .setStreamId(streamId)
            .setRequestUniqueId(requestUniqueId)
            .setSubRequestId(subRequestId)
            .build();

    FlowControlOutputStream flowControlOutputStream =
        createFlowControlOutputStream(
            channel,
            streamId,
            startSelectMergeResultStream,
            OutputStreamService::buildSelfContentSelectResultMerge);
    flowControlOutputStreams.put(streamId, flowControlOutputStream);
    return flowControlOutputStream;
  }

  private static SelfContentSelectMergeResult buildSelfContentSelectResultMerge(
          StartSelectMergeResultStream startSelectMergeResultStream, ByteBuf rawData) {
    try {
      ByteString byteString = toByteString(rawData);
      return SelfContentSelectMergeResult.newBuilder()
              .setStreamId(startSelectMergeResultStream.getStreamId())
              .setRequestUniqueId(startSelectMergeResultStream.getRequestUniqueId())
              .setSubRequestId(startSelectMergeResultStream.getSubRequestId())
              .setRawData(byteString)
              .build();
    } finally {
      rawData.release();
    }
  }

  /**
   * Same fields as the add-index stream, sent under the partition synchronize message types.
   */
  public OutputStream openPartitionSynchronizeStream(
      Channel channel,
      int requestUniqueId,
      int masterNodeId,
      String schemaName,
      String tableName,
      String indexName) {
    long streamId = RANDOM.nextLong();
    StartPartitionSynchronizeDataStream startPartitionSynchronizeDataStream =
        StartPartitionSynchronizeDataStream.newBuilder()
            .setStreamId(streamId)
            .setRequestUniqueId(requestUniqueId)
            .setMasterNodeId(masterNodeId)
            .setSchemaName(schemaName)
            .setTableName(tableName)
            .setIndexName(indexName)
            .build();

    FlowControlOutputStream flowControlOutputStream =
        createFlowControlOutputStream(
            channel,
            streamId,
            startPartitionSynchronizeDataStream,
            OutputStreamService::buildSelfContentPartitionSynchronize);
    flowControlOutputStreams.put(streamId, flowControlOutputStream);
    return flowControlOutputStream;
  }

  private static SelfContentPartitionSynchronize buildSelfContentPartitionSynchronize(
      StartPartitionSynchronizeDataStream partialMessage, ByteBuf rawData) {
    try {
      ByteString byteString = toByteString(rawData);
      return SelfContentPartitionSynchronize.newBuilder()
          .setStreamId(partialMessage.getStreamId())
          .setRequestUniqueId(partialMessage.getRequestUniqueId())
          .setMasterNodeId(partialMessage.getMasterNodeId())
          .setSchemaName(partialMessage.getSchemaName())
          .setTableName(partialMessage.getTableName())
          .setIndexName(partialMessage.getIndexName())
          .setRawData(byteString)
          .build();
    } finally {
      rawData.release();
    }
  }

  /**
   * Same fields as the load stream minus the path, including the full index name map.
   */
  public OutputStream openSynchronizeStream(
      Channel channel,
      int requestUniqueId,
      int masterNodeId,
      String schemaName,
      String tableName,
      Map<Integer, String> indexNames) {
    long streamId = RANDOM.nextLong();
    StartSynchronizeStream startSynchronizeStream =
        StartSynchronizeStream.newBuilder()
            .setStreamId(streamId)
            .setRequestUniqueId(requestUniqueId)
            .setMasterNodeId(masterNodeId)
            .setSchemaName(schemaName)
            .setTableName(tableName)
            .putAllIndexNames(indexNames)
            .build();

    FlowControlOutputStream flowControlOutputStream =
        createFlowControlOutputStream(
            channel,
            streamId,
            startSynchronizeStream,
            OutputStreamService::buildSelfContentSynchronize);
    flowControlOutputStreams.put(streamId, flowControlOutputStream);
    return flowControlOutputStream;
  }

  private static SelfContentSynchronize buildSelfContentSynchronize(
      StartSynchronizeStream partialMessage, ByteBuf rawData) {
    try {
      ByteString byteString = toByteString(rawData);
      return SelfContentSynchronize.newBuilder()
          .setStreamId(partialMessage.getStreamId())
          .setRequestUniqueId(partialMessage.getRequestUniqueId())
          .setMasterNodeId(partialMessage.getMasterNodeId())
          .setSchemaName(partialMessage.getSchemaName())
          .setTableName(partialMessage.getTableName())
          .putAllIndexNames(partialMessage.getIndexNamesMap())
          .setRawData(byteString)
          .build();
    } finally {
      rawData.release();
    }
  }

  /**
   * Uses a long request id, unlike the int ids of the other streams, and puts wordCount in the
   * start message.
   */
  public OutputStream openDictionaryIdsRequestStream(Channel channel,
                                                     long dictionaryIdsRequestId,
                                                     String schemaName,
                                                     String tableName,
                                                     String fieldName,
                                                     int wordCount) {
    long streamId = RANDOM.nextLong();
    StartDictionaryIdsRequestStream startDictionaryIdsRequestStream = StartDictionaryIdsRequestStream.newBuilder()
        .setStreamId(streamId)
        .setDictionaryIdsRequestId(dictionaryIdsRequestId)
        .setSchemaName(schemaName)
        .setTableName(tableName)
        .setFieldName(fieldName)
        .setWordCount(wordCount)
        .build();

    FlowControlOutputStream flowControlOutputStream =
            createFlowControlOutputStream(
                    channel,
                    streamId,
                    startDictionaryIdsRequestStream,
                    OutputStreamService::buildSelfContentDictionaryIdsRequest);
    flowControlOutputStreams.put(streamId, flowControlOutputStream);
    return flowControlOutputStream;
  }

  private static SelfContentDictionaryIdsRequest buildSelfContentDictionaryIdsRequest(
          StartDictionaryIdsRequestStream partialMessage, ByteBuf rawData) {
    try {
      ByteString byteString = toByteString(rawData);
      return SelfContentDictionaryIdsRequest.newBuilder()
          .setStreamId(partialMessage.getStreamId())
          .setDictionaryIdsRequestId(partialMessage.getDictionaryIdsRequestId())
          .setSchemaName(partialMessage.getSchemaName())
          .setTableName(partialMessage.getTableName())
          .setFieldName(partialMessage.getFieldName())
          .setWordCount(partialMessage.getWordCount())
          .setRawData(byteString)
          .build();
    } finally {
      rawData.release();
    }
  }

  /**
   * Status for an id not in the registry, because its stream already closed or was never opened
   * here, is dropped without error.
   */
  public void handleDataFlowRecipientStatus(DataFlowRecipientStatus dataFlowRecipientStatus) {
    FlowControlOutputStream flowControlOutputStream =
        flowControlOutputStreams.get(dataFlowRecipientStatus.getStreamId());

    if (null != flowControlOutputStream) {
      // Forwards the values as received; FlowControlOutputStream overwrites its counters with them
      // and wakes any blocked writer.
      flowControlOutputStream.updateConsumerStatus(
          dataFlowRecipientStatus.getConsumedBytes(),
          dataFlowRecipientStatus.getExpectedWindowSize());
    }
  }

  public void handleDataFlowRecipientClosed(DataFlowRecipientClosed dataFlowRecipientClosed) {
    FlowControlOutputStream flowControlOutputStream =
        flowControlOutputStreams.get(dataFlowRecipientClosed.getStreamId());

    if (null != flowControlOutputStream) {
      // An unset error field becomes null, which makes later writes fail with the default "Remote
      // peer is closed" message instead.
      String errorMessage =
          dataFlowRecipientClosed.hasErrorMessage() ? dataFlowRecipientClosed.getErrorMessage() : null;
      // After this, every write on that stream throws, including a writer already blocked waiting
      // for window.
      flowControlOutputStream.recipientClosed(errorMessage);
    }
  }

  private <T> FlowControlOutputStream createFlowControlOutputStream(
      Channel channel,
      long streamId,
      T startMessage,
      SelfContentMessageGenerator<T> messageGenerator) {
    // A buffer size of zero or less makes the NettyOutputStream constructor throw
    // IllegalArgumentException, so nothing gets registered for that id.
    int bufferSize = ConfNetworkOptions.OUTPUT_STREAM_BUFFER_SIZE.getInt();
    OutputStream nettyOutputStream =
        new NettyOutputStream<>(channel, streamId, startMessage, messageGenerator, bufferSize);
    // Removing the entry on close means status or closed messages that arrive later find nothing
    // and are ignored; FlowControlOutputStream runs this even when the inner close throws.
    Runnable onClose =
        () -> {
          flowControlOutputStreams.remove(streamId);
        };

    long timeoutMillis = ConfNetworkOptions.OUTPUT_STREAM_TIMEOUT_MS.getLong();
    // Initial credit only; the first status message replaces it with the recipient's expected
    // window.
    long windowSize = ConfNetworkOptions.STREAM_WINDOW_SIZE.getLong();

    return new FlowControlOutputStream(timeoutMillis, windowSize, nettyOutputStream, onClose);
  }

  /**
   * Reads all readable bytes into a fresh array, advancing the reader index, so the result owns
   * its data and the buffer can be released right after.
   */
  private static ByteString toByteString(ByteBuf byteBuf) {
    int readableBytes = byteBuf.readableBytes();
    // Empty input, such as the zero-capacity buffer used when nothing was written before close,
    // returns the shared empty ByteString without allocating.
    if (0 == readableBytes) {
      return ByteString.EMPTY;
    }

    byte[] bytes = new byte[readableBytes];
    byteBuf.readBytes(bytes);
    return ByteString.copyFrom(bytes);
  }
}
