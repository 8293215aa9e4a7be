/*
 * Holds one protocol-buffer message with five required numeric fields (a 64-bit streamId and
 * 32-bit master, node, requestId and subId) and converts it to and from the protobuf wire format.
 * Incoming bytes reach the private stream constructor through PARSER, which every static parseFrom
 * overload delegates to. That constructor sets one presence bit in bitField0_ for each field it
 * reads and keeps unrecognised tags in unknownFields. The nested Builder keeps its own values and
 * bits; buildPartial copies only the set ones into a new message, and build also rejects a message
 * that lacks any required field. writeTo, getSerializedSize, equals and hashCode all check the
 * same presence bits, so an unset field is left out rather than treated as zero.
 */
package io.lornelix.server.net.message;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final  class StartSendRowDataStream extends
    GeneratedMessageV3 implements
    StartSendRowDataStreamOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use StartSendRowDataStream.newBuilder() to construct.
  private StartSendRowDataStream(GeneratedMessageV3.Builder<?> builder) {
    // The base constructor takes only builder-level state; buildPartial assigns the field values
    // and presence bits after this returns.
    super(builder);
  }
  /**
   * Leaves every value at zero and bitField0_ empty; this is the state of DEFAULT_INSTANCE and the
   * starting point of the parsing constructor.
   */
  private StartSendRowDataStream() {
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new StartSendRowDataStream();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tag and value pairs until the end of input or until parseUnknownField reports an
   * end-group tag, recording each known field's presence bit as it goes.
   */
  private StartSendRowDataStream(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is refused before any input is consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // Each tag is (fieldNumber << 3) | wireType, and all five fields are varints (wire type
        // 0), so field 1 arrives as tag 8 and field 6 as 6 << 3 = 48.
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 at the end of input, which ends the loop normally.
          case 0:
            done = true;
            break;
          // If a field repeats in the input, the later read overwrites the earlier value, so the
          // last occurrence wins.
          case 8: {
            bitField0_ |= 0x00000001;
            streamId_ = input.readInt64();
            break;
          }
          case 16: {
            bitField0_ |= 0x00000002;
            master_ = input.readInt32();
            break;
          }
          case 24: {
            bitField0_ |= 0x00000004;
            node_ = input.readInt32();
            break;
          }
          case 32: {
            bitField0_ |= 0x00000008;
            requestId_ = input.readInt32();
            break;
          }
          // There is no case for field number 5 (tag 40), so such a value falls to the default
          // branch and is kept as an unknown field.
          case 48: {
            bitField0_ |= 0x00000010;
            subId_ = input.readInt32();
            break;
          }
          default: {
            // The unknown field is stored in unknownFields; a false result (an end-group tag)
            // stops parsing of this message.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching the partly filled message lets Builder.mergeFrom keep the fields that were read
      // before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O failures are wrapped so that callers see one exception type, which still carries
      // the partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // This runs on failure too, so the unfinished message attached to the exception also has its
      // unknown fields set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor is held by LornelixProto and backs the reflective field access set up through
    // the accessor table below.
    return LornelixProto.internal_static_io_lornelix_server_net_message_StartSendRowDataStream_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_StartSendRowDataStream_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            StartSendRowDataStream.class, StartSendRowDataStream.Builder.class);
  }

  /**
   * Presence bits: 0x1 streamId, 0x2 master, 0x4 node, 0x8 requestId, 0x10 subId. A clear bit
   * means unset even when the stored value happens to be 0.
   */
  private int bitField0_;
  public static final int STREAMID_FIELD_NUMBER = 1;
  private long streamId_;
  /**
   * <code>required int64 streamId = 1;</code>
   * @return Whether the streamId field is set.
   */
  @Override
  public boolean hasStreamId() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>required int64 streamId = 1;</code>
   * @return The streamId.
   */
  @Override
  public long getStreamId() {
    // Returns 0 when the field is unset; pair it with hasStreamId to tell an unset field from an
    // explicit 0.
    return streamId_;
  }

  public static final int MASTER_FIELD_NUMBER = 2;
  private int master_;
  /**
   * <code>required int32 master = 2;</code>
   * @return Whether the master field is set.
   */
  @Override
  public boolean hasMaster() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>required int32 master = 2;</code>
   * @return The master.
   */
  @Override
  public int getMaster() {
    return master_;
  }

  public static final int NODE_FIELD_NUMBER = 3;
  private int node_;
  /**
   * <code>required int32 node = 3;</code>
   * @return Whether the node field is set.
   */
  @Override
  public boolean hasNode() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>required int32 node = 3;</code>
   * @return The node.
   */
  @Override
  public int getNode() {
    return node_;
  }

  public static final int REQUESTID_FIELD_NUMBER = 4;
  private int requestId_;
  /**
   * <code>required int32 requestId = 4;</code>
   * @return Whether the requestId field is set.
   */
  @Override
  public boolean hasRequestId() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>required int32 requestId = 4;</code>
   * @return The requestId.
   */
  @Override
  public int getRequestId() {
    return requestId_;
  }

  /**
   * This is field number 6, not 5; the wire tag (48), writeTo and hashCode all use this number.
   */
  public static final int SUBID_FIELD_NUMBER = 6;
  private int subId_;
  /**
   * <code>required int32 subId = 6;</code>
   * @return Whether the subId field is set.
   */
  @Override
  public boolean hasSubId() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>required int32 subId = 6;</code>
   * @return The subId.
   */
  @Override
  public int getSubId() {
    return subId_;
  }

  /**
   * -1 means not yet checked, 0 means known incomplete and 1 means known complete; the answer can
   * be cached because the fields never change after construction.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {return true;}
    if (isInitialized == 0) {return false;}

    // All five presence bits must be set; for example bitField0_ = 0x0F (subId missing) passes the
    // first four checks and fails here at the last.
    if (!hasStreamId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasMaster()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasNode()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasRequestId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasSubId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Only fields whose bit is set are written, in field-number order.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt64(1, streamId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt32(2, master_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt32(3, node_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeInt32(4, requestId_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeInt32(6, subId_);
    }
    // Retained unknown fields are written back so that they survive a parse and reserialise round
    // trip.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // A value of -1 means the size has not been computed yet; caching is sound because the message
    // cannot change.
    int size = memoizedSize;
    if (size != -1) {return size;}

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // The size counts the tag plus the varint bytes; for example streamId = 300 on field 1 costs
      // 1 tag byte plus 2 value bytes, which is 3.
      size += CodedOutputStream
        .computeInt64Size(1, streamId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      // A negative int32 is sign-extended to a ten-byte varint, so master = -1 costs 11 bytes in
      // all.
      size += CodedOutputStream
        .computeInt32Size(2, master_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeInt32Size(3, node_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream
        .computeInt32Size(4, requestId_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += CodedOutputStream
        .computeInt32Size(6, subId_);
    }
    // This must match what writeTo emits, so the unknown fields are counted as well.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof StartSendRowDataStream)) {
      // An object of another type is handed to the base-class comparison instead of being rejected
      // outright.
      return super.equals(obj);
    }
    StartSendRowDataStream other = (StartSendRowDataStream) obj;

    // Presence must match before values are compared, so an unset field and an explicit 0 make two
    // messages unequal.
    if (hasStreamId() != other.hasStreamId()) {return false;}
    if (hasStreamId()) {
      if (getStreamId()
          != other.getStreamId()) {return false;}
    }
    if (hasMaster() != other.hasMaster()) {return false;}
    if (hasMaster()) {
      if (getMaster()
          != other.getMaster()) {return false;}
    }
    if (hasNode() != other.hasNode()) {return false;}
    if (hasNode()) {
      if (getNode()
          != other.getNode()) {return false;}
    }
    if (hasRequestId() != other.hasRequestId()) {return false;}
    if (hasRequestId()) {
      if (getRequestId()
          != other.getRequestId()) {return false;}
    }
    if (hasSubId() != other.hasSubId()) {return false;}
    if (hasSubId()) {
      if (getSubId()
          != other.getSubId()) {return false;}
    }
    // Unknown fields take part in equality, so two messages with the same known values but
    // different extra tags are unequal.
    if (!unknownFields.equals(other.unknownFields)) {return false;}
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks the hash as not yet computed; a hash that really is 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes in the descriptor, then for each set field its number (×37) and value (×53), and
    // finally the unknown fields (×29); unset fields add nothing, which keeps this consistent with
    // equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasStreamId()) {
      hash = (37 * hash) + STREAMID_FIELD_NUMBER;
      // Internal.hashLong folds the 64-bit value into an int by XOR-ing its upper and lower
      // halves.
      hash = (53 * hash) + Internal.hashLong(
          getStreamId());
    }
    if (hasMaster()) {
      hash = (37 * hash) + MASTER_FIELD_NUMBER;
      hash = (53 * hash) + getMaster();
    }
    if (hasNode()) {
      hash = (37 * hash) + NODE_FIELD_NUMBER;
      hash = (53 * hash) + getNode();
    }
    if (hasRequestId()) {
      hash = (37 * hash) + REQUESTID_FIELD_NUMBER;
      hash = (53 * hash) + getRequestId();
    }
    if (hasSubId()) {
      hash = (37 * hash) + SUBID_FIELD_NUMBER;
      hash = (53 * hash) + getSubId();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static StartSendRowDataStream parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The byte-based overloads go through AbstractParser, which throws
    // InvalidProtocolBufferException if any required field is missing after parsing.
    return PARSER.parseFrom(data);
  }
  public static StartSendRowDataStream parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StartSendRowDataStream parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static StartSendRowDataStream parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StartSendRowDataStream parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static StartSendRowDataStream parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StartSendRowDataStream parseFrom(InputStream input)
      throws IOException {
    // The InputStream and CodedInputStream variants unwrap the parser's exception, so a real I/O
    // failure surfaces as its underlying IOException.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static StartSendRowDataStream parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static StartSendRowDataStream parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first, so several messages written one after another can be
    // read back from one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static StartSendRowDataStream parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static StartSendRowDataStream parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static StartSendRowDataStream parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() {
 return newBuilder(); 
 }
  public static Builder newBuilder() {
    // toBuilder on DEFAULT_INSTANCE gives an empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(StartSendRowDataStream prototype) {
    // Starts empty, then copies in only the fields set on the prototype.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder created with a parent notifies that parent through onChanged whenever it is
    // modified.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * A mutable counterpart with its own bitField0_ and value fields. Setters set the bit and call
   * onChanged; clear methods reset both the bit and the value to zero.
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      StartSendRowDataStreamOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_StartSendRowDataStream_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_StartSendRowDataStream_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              StartSendRowDataStream.class, StartSendRowDataStream.Builder.class);
    }

    // Construct using io.lornelix.server.net.message.StartSendRowDataStream.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (StartSendRowDataStream.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // Every value goes back to zero and every bit is cleared, so a cleared builder fails build
      // until all five fields are set again.
      super.clear();
      streamId_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000001);
      master_ = 0;
      bitField0_ = (bitField0_ & ~0x00000002);
      node_ = 0;
      bitField0_ = (bitField0_ & ~0x00000004);
      requestId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000008);
      subId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000010);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_StartSendRowDataStream_descriptor;
    }

    @Override
    public StartSendRowDataStream getDefaultInstanceForType() {
      return StartSendRowDataStream.getDefaultInstance();
    }

    @Override
    public StartSendRowDataStream build() {
      // build throws an UninitializedMessageException for a result missing any required field;
      // buildPartial returns such a result as it is.
      StartSendRowDataStream result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public StartSendRowDataStream buildPartial() {
      // Only values whose builder bit is set are copied, so fields of the result with unset bits
      // stay at zero and unset; the builder itself is left unchanged.
      StartSendRowDataStream result = new StartSendRowDataStream(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.streamId_ = streamId_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.master_ = master_;
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.node_ = node_;
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.requestId_ = requestId_;
        to_bitField0_ |= 0x00000008;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.subId_ = subId_;
        to_bitField0_ |= 0x00000010;
      }
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // A message of this exact type takes the typed path below; any other Message is merged
      // reflectively by the base class.
      if (other instanceof StartSendRowDataStream) {
        return mergeFrom((StartSendRowDataStream)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(StartSendRowDataStream other) {
      // Merging the default instance changes nothing, because it has no fields set.
      if (other == StartSendRowDataStream.getDefaultInstance()) {return this;}
      // Only fields set on other overwrite values here; unset ones leave the existing values
      // alone. For example, merging {node=3} into {node=1, master=2} gives {node=3, master=2}.
      if (other.hasStreamId()) {
        setStreamId(other.getStreamId());
      }
      if (other.hasMaster()) {
        setMaster(other.getMaster());
      }
      if (other.hasNode()) {
        setNode(other.getNode());
      }
      if (other.hasRequestId()) {
        setRequestId(other.getRequestId());
      }
      if (other.hasSubId()) {
        setSubId(other.getSubId());
      }
      // Unknown fields from both sides are combined rather than replaced.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // The same five-bit check as the message's, but not cached, because a builder keeps
      // changing.
      if (!hasStreamId()) {
        return false;
      }
      if (!hasMaster()) {
        return false;
      }
      if (!hasNode()) {
        return false;
      }
      if (!hasRequestId()) {
        return false;
      }
      if (!hasSubId()) {
        return false;
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      StartSendRowDataStream parsedMessage = null;
      try {
        // parsePartialFrom skips the required-field check, so incomplete input can still be merged
        // into the builder.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error, the fields read so far are still merged by the finally block before
        // the exception propagates.
        parsedMessage = (StartSendRowDataStream) e.getUnfinishedMessage();
        // Rethrows the underlying IOException when the parse failed on I/O rather than on
        // malformed data.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    private int bitField0_;

    private long streamId_ ;
    /**
     * <code>required int64 streamId = 1;</code>
     * @return Whether the streamId field is set.
     */
    @Override
    public boolean hasStreamId() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required int64 streamId = 1;</code>
     * @return The streamId.
     */
    @Override
    public long getStreamId() {
      return streamId_;
    }
    /**
     * <code>required int64 streamId = 1;</code>
     * @param value The streamId to set.
     * @return This builder for chaining.
     */
    public Builder setStreamId(long value) {
      // Setting the bit makes even a value of 0 count as present and be written out.
      bitField0_ |= 0x00000001;
      streamId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 streamId = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearStreamId() {
      // Clearing both the bit and the value leaves the field exactly as if it had never been set.
      bitField0_ = (bitField0_ & ~0x00000001);
      streamId_ = 0L;
      onChanged();
      return this;
    }

    private int master_ ;
    /**
     * <code>required int32 master = 2;</code>
     * @return Whether the master field is set.
     */
    @Override
    public boolean hasMaster() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>required int32 master = 2;</code>
     * @return The master.
     */
    @Override
    public int getMaster() {
      return master_;
    }
    /**
     * <code>required int32 master = 2;</code>
     * @param value The master to set.
     * @return This builder for chaining.
     */
    public Builder setMaster(int value) {
      bitField0_ |= 0x00000002;
      master_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 master = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearMaster() {
      bitField0_ = (bitField0_ & ~0x00000002);
      master_ = 0;
      onChanged();
      return this;
    }

    private int node_ ;
    /**
     * <code>required int32 node = 3;</code>
     * @return Whether the node field is set.
     */
    @Override
    public boolean hasNode() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>required int32 node = 3;</code>
     * @return The node.
     */
    @Override
    public int getNode() {
      return node_;
    }
    /**
     * <code>required int32 node = 3;</code>
     * @param value The node to set.
     * @return This builder for chaining.
     */
    public Builder setNode(int value) {
      // Like every setter here, this marks the field present and notifies any parent through
      // onChanged.
      bitField0_ |= 0x00000004;
      node_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 node = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearNode() {
      bitField0_ = (bitField0_ & ~0x00000004);
      node_ = 0;
      onChanged();
      return this;
    }

    private int requestId_ ;
    /**
     * <code>required int32 requestId = 4;</code>
     * @return Whether the requestId field is set.
     */
    @Override
    public boolean hasRequestId() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>required int32 requestId = 4;</code>
     * @return The requestId.
     */
    @Override
    public int getRequestId() {
      return requestId_;
    }
    /**
     * <code>required int32 requestId = 4;</code>
     * @param value The requestId to set.
     * @return This builder for chaining.
     */
    public Builder setRequestId(int value) {
      bitField0_ |= 0x00000008;
      requestId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 requestId = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearRequestId() {
      bitField0_ = (bitField0_ & ~0x00000008);
      requestId_ = 0;
      onChanged();
      return this;
    }

    private int subId_ ;
    /**
     * <code>required int32 subId = 6;</code>
     * @return Whether the subId field is set.
     */
    @Override
    public boolean hasSubId() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>required int32 subId = 6;</code>
     * @return The subId.
     */
    @Override
    public int getSubId() {
      return subId_;
    }
    /**
     * <code>required int32 subId = 6;</code>
     * @param value The subId to set.
     * @return This builder for chaining.
     */
    public Builder setSubId(int value) {
      // Field 6's bit is 0x10, the fifth bit, because bits follow declaration order rather than
      // field numbers.
      bitField0_ |= 0x00000010;
      subId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 subId = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearSubId() {
      // After this, isInitialized is false until setSubId is called again.
      bitField0_ = (bitField0_ & ~0x00000010);
      subId_ = 0;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:io.lornelix.server.net.message.StartSendRowDataStream)
  }

  // @@protoc_insertion_point(class_scope:io.lornelix.server.net.message.StartSendRowDataStream)
  private static final StartSendRowDataStream DEFAULT_INSTANCE;
  static {
    // Built once with no fields set; it is the shared empty message that getDefaultInstance
    // returns and the starting point of newBuilder.
    DEFAULT_INSTANCE = new StartSendRowDataStream();
  }

  public static StartSendRowDataStream getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Deprecated public static final Parser<StartSendRowDataStream>
      PARSER = new AbstractParser<StartSendRowDataStream>() {
    @Override
    public StartSendRowDataStream parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Returns the message even when required fields are missing; the AbstractParser parseFrom
      // methods check completeness afterwards.
      return new StartSendRowDataStream(input, extensionRegistry);
    }
  };

  public static Parser<StartSendRowDataStream> parser() {
    return PARSER;
  }

  @Override
  public Parser<StartSendRowDataStream> getParserForType() {
    return PARSER;
  }

  @Override
  public StartSendRowDataStream getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
