/*
 * Defines an immutable wire message that carries a stream id, a request id, a master node id, a
 * schema name, a table name and an optional index name, along with a mutable Builder that produces
 * it. A message is made in one of two ways: the static parseFrom overloads send their input
 * through PARSER into the private stream-reading constructor, or a Builder is filled in and built,
 * and build() refuses to return a message that lacks any of the first five fields. The message and
 * the Builder each keep their own bitField0_, with one presence bit per field number. writeTo,
 * getSerializedSize, equals and hashCode all consult those bits, so unset fields are neither
 * written nor compared. String fields hold either a String or a UTF-8 ByteString, and the getters
 * switch between the two forms lazily.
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

/**
 * Protobuf type {@code io.lornelix.server.net.message.StartPartitionSynchronizeDataStream}
 */
public  final class StartPartitionSynchronizeDataStream extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:io.lornelix.server.net.message.StartPartitionSynchronizeDataStream)
    StartPartitionSynchronizeDataStreamOrBuilder {
private static final long serialVersionUID = 0L;
  // Use StartPartitionSynchronizeDataStream.newBuilder() to construct.
  private StartPartitionSynchronizeDataStream(GeneratedMessageV3.Builder<?> builder) {
    // Only field values and presence bits are left unset here; buildPartial, the only caller
    // shown, assigns them right after this constructor returns.
    super(builder);
  }
  /**
   * Leaves every presence bit at zero and the three strings empty; DEFAULT_INSTANCE, newInstance
   * and the parsing constructor all start from this state.
   */
  private StartPartitionSynchronizeDataStream() {
    schemaName_ = "";
    tableName_ = "";
    indexName_ = "";
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // The base class calls this when it needs a blank instance of this type; the result has
    // nothing set, like DEFAULT_INSTANCE.
    return new StartPartitionSynchronizeDataStream();
  }

  @java.lang.Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  private StartPartitionSynchronizeDataStream(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Running the no-arg constructor first means any string field absent from the input reads as
    // "" and not null.
    this();
    // The registry is checked before any byte is read, so a null registry fails even on empty
    // input.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    // Fields this class does not recognise accumulate here, and the finally block attaches them to
    // the message.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of input (or at the end of the current length limit), which
        // is how the loop ends on well-formed data.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Each tag is the field number shifted left three bits, ORed with the wire type. For
          // example, 8 = 1<<3 | 0 is field 1 as a varint, and 16 and 24 are fields 2 and 3 in the
          // same way. A field that repeats on the wire overwrites the earlier value, and its
          // presence bit stays set.
          case 8: {
            bitField0_ |= 0x00000001;
            streamId_ = input.readInt64();
            break;
          }
          case 16: {
            bitField0_ |= 0x00000002;
            requestUniqueId_ = input.readInt32();
            break;
          }
          case 24: {
            bitField0_ |= 0x00000004;
            masterNodeId_ = input.readInt32();
            break;
          }
          // 34 = 4<<3 | 2 is field 4 as a length-delimited value, and 42 and 50 are fields 5 and
          // 6. The raw bytes are stored without a UTF-8 check, and decoding is deferred to the
          // getter.
          case 34: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000008;
            schemaName_ = bs;
            break;
          }
          case 42: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000010;
            tableName_ = bs;
            break;
          }
          case 50: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000020;
            indexName_ = bs;
            break;
          }
          // A tag with an unknown field number, or a known number with an unexpected wire type, is
          // stored in unknownFields so re-serializing keeps it. parseUnknownField returns false
          // for an end-group tag, which ends the loop.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partially filled message is attached so a caller such as Builder.mergeFrom can keep
      // the fields read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other I/O failure is wrapped so the constructor only ever throws
      // InvalidProtocolBufferException, with the partial message attached.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // This runs on success and on failure, so an unfinished message handed out through the
      // exception also carries the unknown fields seen so far.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * The message and the Builder both return this same descriptor, which is held in a static field
   * of LornelixProto.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_StartPartitionSynchronizeDataStream_descriptor;
  }

  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors to this class and Builder the
    // first time they are requested; later calls reuse the table.
    return LornelixProto.internal_static_io_lornelix_server_net_message_StartPartitionSynchronizeDataStream_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            StartPartitionSynchronizeDataStream.class, Builder.class);
  }

  /**
   * Presence bits for field number n sit at bit n-1, so 0x01 is streamId and 0x20 is indexName. A
   * cleared bit means the getter returns the zero or empty default.
   */
  private int bitField0_;
  public static final int STREAMID_FIELD_NUMBER = 1;
  private long streamId_;
  /**
   * <code>required int64 streamId = 1;</code>
   */
  @java.lang.Override
  public boolean hasStreamId() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>required int64 streamId = 1;</code>
   */
  @java.lang.Override
  public long getStreamId() {
    return streamId_;
  }

  public static final int REQUESTUNIQUEID_FIELD_NUMBER = 2;
  private int requestUniqueId_;
  /**
   * <code>required int32 requestUniqueId = 2;</code>
   */
  @java.lang.Override
  public boolean hasRequestUniqueId() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>required int32 requestUniqueId = 2;</code>
   */
  @java.lang.Override
  public int getRequestUniqueId() {
    return requestUniqueId_;
  }

  public static final int MASTERNODEID_FIELD_NUMBER = 3;
  private int masterNodeId_;
  /**
   * <code>required int32 masterNodeId = 3;</code>
   */
  @java.lang.Override
  public boolean hasMasterNodeId() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>required int32 masterNodeId = 3;</code>
   */
  @java.lang.Override
  public int getMasterNodeId() {
    return masterNodeId_;
  }

  public static final int SCHEMANAME_FIELD_NUMBER = 4;
  /**
   * Holds either a String or a ByteString. It is volatile so that when a getter swaps one form for
   * the other, other threads reading the same message see the cached form.
   */
  private volatile Object schemaName_;
  /**
   * <code>required string schemaName = 4;</code>
   */
  @java.lang.Override
  public boolean hasSchemaName() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>required string schemaName = 4;</code>
   */
  @java.lang.Override
  public String getSchemaName() {
    // For example, after parsing, the field holds a ByteString. If those bytes are valid UTF-8,
    // the decoded String replaces them and later calls return it directly. If they are not valid,
    // each call decodes again (invalid sequences become replacement characters) and the original
    // bytes are kept, so writeTo still emits them unchanged.
    Object ref = schemaName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        schemaName_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string schemaName = 4;</code>
   */
  @java.lang.Override
  public ByteString
      getSchemaNameBytes() {
    // This is the reverse conversion: a String is encoded once and the ByteString is cached, so
    // the next getSchemaName call decodes it again.
    Object ref = schemaName_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8((String) ref);
      schemaName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int TABLENAME_FIELD_NUMBER = 5;
  private volatile Object tableName_;
  /**
   * <code>required string tableName = 5;</code>
   */
  @java.lang.Override
  public boolean hasTableName() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>required string tableName = 5;</code>
   */
  @java.lang.Override
  public String getTableName() {
    Object ref = tableName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        tableName_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string tableName = 5;</code>
   */
  @java.lang.Override
  public ByteString
      getTableNameBytes() {
    Object ref = tableName_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8((String) ref);
      tableName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int INDEXNAME_FIELD_NUMBER = 6;
  private volatile Object indexName_;
  /**
   * <code>optional string indexName = 6;</code>
   */
  @java.lang.Override
  public boolean hasIndexName() {
    // indexName is the only field that isInitialized does not require. When it is absent,
    // getIndexName returns "".
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>optional string indexName = 6;</code>
   */
  @java.lang.Override
  public String getIndexName() {
    Object ref = indexName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        indexName_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string indexName = 6;</code>
   */
  @java.lang.Override
  public ByteString
      getIndexNameBytes() {
    Object ref = indexName_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8((String) ref);
      indexName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Caches the result of isInitialized: -1 means not yet checked, 0 means a required field is
   * missing, and 1 means all are present.
   */
  private byte memoizedIsInitialized = -1;
  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Fields 1 through 5 are checked in number order, and the first missing one stops the scan. A
    // message lacking only indexName still counts as initialized.
    if (!hasStreamId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasRequestUniqueId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasMasterNodeId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasSchemaName()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasTableName()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Set fields are written in ascending field-number order, and unknown fields are appended
    // last. For example, a message with only streamId = 7 set writes the two bytes 0x08 0x07.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt64(1, streamId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt32(2, requestUniqueId_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt32(3, masterNodeId_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      // writeString accepts either a String or a ByteString, so this call does not force a
      // conversion of the stored form.
      GeneratedMessageV3.writeString(output, 4, schemaName_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      GeneratedMessageV3.writeString(output, 5, tableName_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      GeneratedMessageV3.writeString(output, 6, indexName_);
    }
    unknownFields.writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize starts at -1, so the first call computes the size and later calls return the
    // cached figure.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // For streamId = 7 this adds one tag byte and one varint byte, for a total of 2. A negative
      // int64 or int32 always takes ten varint bytes, because the value is sign-extended to 64
      // bits.
      size += CodedOutputStream
        .computeInt64Size(1, streamId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeInt32Size(2, requestUniqueId_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeInt32Size(3, masterNodeId_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += GeneratedMessageV3.computeStringSize(4, schemaName_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += GeneratedMessageV3.computeStringSize(5, tableName_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += GeneratedMessageV3.computeStringSize(6, indexName_);
    }
    // This total must match what writeTo emits, because callers that size a buffer from this
    // method rely on it.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // An object that is not this message type falls back to the base class comparison.
    if (!(obj instanceof StartPartitionSynchronizeDataStream)) {
      return super.equals(obj);
    }
    StartPartitionSynchronizeDataStream other = (StartPartitionSynchronizeDataStream) obj;

    // Presence is compared before values. A streamId explicitly set to 0 is therefore not equal to
    // an unset streamId, even though both getters return 0.
    if (hasStreamId() != other.hasStreamId()) return false;
    if (hasStreamId()) {
      if (getStreamId()
          != other.getStreamId()) return false;
    }
    if (hasRequestUniqueId() != other.hasRequestUniqueId()) return false;
    if (hasRequestUniqueId()) {
      if (getRequestUniqueId()
          != other.getRequestUniqueId()) return false;
    }
    if (hasMasterNodeId() != other.hasMasterNodeId()) return false;
    if (hasMasterNodeId()) {
      if (getMasterNodeId()
          != other.getMasterNodeId()) return false;
    }
    if (hasSchemaName() != other.hasSchemaName()) return false;
    if (hasSchemaName()) {
      // Strings are compared in decoded form, so a message holding a String equals one holding the
      // same text as UTF-8 bytes.
      if (!getSchemaName()
          .equals(other.getSchemaName())) return false;
    }
    if (hasTableName() != other.hasTableName()) return false;
    if (hasTableName()) {
      if (!getTableName()
          .equals(other.getTableName())) return false;
    }
    if (hasIndexName() != other.hasIndexName()) return false;
    if (hasIndexName()) {
      if (!getIndexName()
          .equals(other.getIndexName())) return false;
    }
    // Two messages that agree on every known field still differ if their unknown fields differ.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // A value of 0 means the hash has not been computed. A message whose hash happens to be
    // exactly 0 recomputes it on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // The hash is built as follows: start at 41 and mix in the descriptor with 19. Each set field
    // then adds 37 times the running hash plus its number, followed by 53 times that plus the
    // value's hash, and unknown fields come last with 29. For example, if only requestUniqueId = 5
    // is set and h is the value after the descriptor step, the result before unknown fields is 53
    // * (37 * h + 2) + 5.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasStreamId()) {
      hash = (37 * hash) + STREAMID_FIELD_NUMBER;
      // hashLong folds the 64-bit value into an int by XORing its high and low halves.
      hash = (53 * hash) + Internal.hashLong(
          getStreamId());
    }
    if (hasRequestUniqueId()) {
      hash = (37 * hash) + REQUESTUNIQUEID_FIELD_NUMBER;
      hash = (53 * hash) + getRequestUniqueId();
    }
    if (hasMasterNodeId()) {
      hash = (37 * hash) + MASTERNODEID_FIELD_NUMBER;
      hash = (53 * hash) + getMasterNodeId();
    }
    if (hasSchemaName()) {
      hash = (37 * hash) + SCHEMANAME_FIELD_NUMBER;
      hash = (53 * hash) + getSchemaName().hashCode();
    }
    if (hasTableName()) {
      hash = (37 * hash) + TABLENAME_FIELD_NUMBER;
      hash = (53 * hash) + getTableName().hashCode();
    }
    if (hasIndexName()) {
      hash = (37 * hash) + INDEXNAME_FIELD_NUMBER;
      hash = (53 * hash) + getIndexName().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER. Through the parser's parseFrom path, a message
   * lacking a required field is rejected with InvalidProtocolBufferException instead of being
   * returned.
   */
  public static StartPartitionSynchronizeDataStream parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static StartPartitionSynchronizeDataStream parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StartPartitionSynchronizeDataStream parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static StartPartitionSynchronizeDataStream parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StartPartitionSynchronizeDataStream parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static StartPartitionSynchronizeDataStream parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StartPartitionSynchronizeDataStream parseFrom(InputStream input)
      throws IOException {
    // The stream variants let the underlying IOException through unwrapped, instead of converting
    // it to InvalidProtocolBufferException.
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static StartPartitionSynchronizeDataStream parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static StartPartitionSynchronizeDataStream parseDelimitedFrom(InputStream input)
      throws IOException {
    // The delimited form first reads a varint length and then parses only that many bytes. If the
    // stream is already at its end, it returns null.
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static StartPartitionSynchronizeDataStream parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static StartPartitionSynchronizeDataStream parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static StartPartitionSynchronizeDataStream parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // toBuilder on the default instance yields an empty Builder, so this builder starts with no
    // fields set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(StartPartitionSynchronizeDataStream prototype) {
    // The prototype's set fields are copied onto a fresh builder, and its unset fields stay unset.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @java.lang.Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so merging from it is skipped.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent reports its changes to that parent through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code io.lornelix.server.net.message.StartPartitionSynchronizeDataStream}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:io.lornelix.server.net.message.StartPartitionSynchronizeDataStream)
      StartPartitionSynchronizeDataStreamOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_StartPartitionSynchronizeDataStream_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_StartPartitionSynchronizeDataStream_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              StartPartitionSynchronizeDataStream.class, Builder.class);
    }

    // Construct using io.lornelix.server.net.message.StartPartitionSynchronizeDataStream.newBuilder()
    private Builder() {
      // Both constructors leave every presence bit clear and the strings at "", which matches
      // DEFAULT_INSTANCE.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (StartPartitionSynchronizeDataStream.alwaysUseFieldBuilders) {
      }
    }
    @java.lang.Override
    public Builder clear() {
      // super.clear also drops any unknown fields. Clearing each bit makes every hasX method
      // return false afterwards.
      super.clear();
      streamId_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000001);
      requestUniqueId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000002);
      masterNodeId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000004);
      schemaName_ = "";
      bitField0_ = (bitField0_ & ~0x00000008);
      tableName_ = "";
      bitField0_ = (bitField0_ & ~0x00000010);
      indexName_ = "";
      bitField0_ = (bitField0_ & ~0x00000020);
      return this;
    }

    @java.lang.Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_StartPartitionSynchronizeDataStream_descriptor;
    }

    @java.lang.Override
    public StartPartitionSynchronizeDataStream getDefaultInstanceForType() {
      return StartPartitionSynchronizeDataStream.getDefaultInstance();
    }

    @java.lang.Override
    public StartPartitionSynchronizeDataStream build() {
      // build rejects the result if any of fields 1 through 5 is missing; buildPartial is the
      // variant that returns an incomplete message.
      StartPartitionSynchronizeDataStream result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public StartPartitionSynchronizeDataStream buildPartial() {
      StartPartitionSynchronizeDataStream result = new StartPartitionSynchronizeDataStream(this);
      // Numeric fields are copied only when their bit is set. The result does not pass through the
      // no-arg constructor, so an unset numeric field keeps Java's default of 0.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.streamId_ = streamId_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.requestUniqueId_ = requestUniqueId_;
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.masterNodeId_ = masterNodeId_;
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        to_bitField0_ |= 0x00000008;
      }
      // The strings are assigned whether or not their bits are set. Without this assignment they
      // would stay null on the result, because the builder-based constructor does not set them; an
      // unset field carries the builder's "".
      result.schemaName_ = schemaName_;
      if (((from_bitField0_ & 0x00000010) != 0)) {
        to_bitField0_ |= 0x00000010;
      }
      result.tableName_ = tableName_;
      if (((from_bitField0_ & 0x00000020) != 0)) {
        to_bitField0_ |= 0x00000020;
      }
      result.indexName_ = indexName_;
      // The result's presence bits are assigned in one step, after all values have been copied.
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    @java.lang.Override
    public Builder clone() {
      return (Builder) super.clone();
    }
    @java.lang.Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.setField(field, value);
    }
    @java.lang.Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return (Builder) super.clearField(field);
    }
    @java.lang.Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return (Builder) super.clearOneof(oneof);
    }
    @java.lang.Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return (Builder) super.setRepeatedField(field, index, value);
    }
    @java.lang.Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.addRepeatedField(field, value);
    }
    @java.lang.Override
    public Builder mergeFrom(Message other) {
      // A message of this same type takes the typed merge below; any other message is merged field
      // by field through the base class's descriptor-based merge.
      if (other instanceof StartPartitionSynchronizeDataStream) {
        return mergeFrom((StartPartitionSynchronizeDataStream)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(StartPartitionSynchronizeDataStream other) {
      // The default instance has no fields set, so merging it would change nothing. This is an
      // identity check, so an empty message that is a different object still goes through the
      // steps below.
      if (other == StartPartitionSynchronizeDataStream.getDefaultInstance()) return this;
      // Only fields set in the other message overwrite this builder. For example, if this builder
      // has tableName "a" and the other message sets only streamId, tableName stays "a".
      if (other.hasStreamId()) {
        setStreamId(other.getStreamId());
      }
      if (other.hasRequestUniqueId()) {
        setRequestUniqueId(other.getRequestUniqueId());
      }
      if (other.hasMasterNodeId()) {
        setMasterNodeId(other.getMasterNodeId());
      }
      if (other.hasSchemaName()) {
        bitField0_ |= 0x00000008;
        // The other message's stored form is copied as-is, whether String or ByteString, so no
        // decoding happens during a merge.
        schemaName_ = other.schemaName_;
        onChanged();
      }
      if (other.hasTableName()) {
        bitField0_ |= 0x00000010;
        tableName_ = other.tableName_;
        onChanged();
      }
      if (other.hasIndexName()) {
        bitField0_ |= 0x00000020;
        indexName_ = other.indexName_;
        onChanged();
      }
      // Unknown fields from the other message are added to this builder's own unknown fields.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // Unlike the message, this check is not cached, because the builder can change between
      // calls.
      if (!hasStreamId()) {
        return false;
      }
      if (!hasRequestUniqueId()) {
        return false;
      }
      if (!hasMasterNodeId()) {
        return false;
      }
      if (!hasSchemaName()) {
        return false;
      }
      if (!hasTableName()) {
        return false;
      }
      return true;
    }

    @java.lang.Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      StartPartitionSynchronizeDataStream parsedMessage = null;
      try {
        // parsePartialFrom does not enforce required fields. On error, the unfinished message is
        // merged in the finally block before the exception leaves, so this builder keeps every
        // field read before the failure. unwrapIOException rethrows the underlying IOException
        // when there was one.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (StartPartitionSynchronizeDataStream) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Uses the same bit layout as the message's bitField0_; buildPartial copies these bits across.
     */
    private int bitField0_;

    private long streamId_ ;
    /**
     * <code>required int64 streamId = 1;</code>
     */
    @java.lang.Override
    public boolean hasStreamId() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required int64 streamId = 1;</code>
     */
    @java.lang.Override
    public long getStreamId() {
      return streamId_;
    }
    /**
     * <code>required int64 streamId = 1;</code>
     */
    public Builder setStreamId(long value) {
      // The presence bit is set together with the value. onChanged then tells any parent builder
      // that this one has changed.
      bitField0_ |= 0x00000001;
      streamId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 streamId = 1;</code>
     */
    public Builder clearStreamId() {
      // Clears the bit and restores 0, so after a build this field reads as absent.
      bitField0_ = (bitField0_ & ~0x00000001);
      streamId_ = 0L;
      onChanged();
      return this;
    }

    private int requestUniqueId_ ;
    /**
     * <code>required int32 requestUniqueId = 2;</code>
     */
    @java.lang.Override
    public boolean hasRequestUniqueId() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>required int32 requestUniqueId = 2;</code>
     */
    @java.lang.Override
    public int getRequestUniqueId() {
      return requestUniqueId_;
    }
    /**
     * <code>required int32 requestUniqueId = 2;</code>
     */
    public Builder setRequestUniqueId(int value) {
      bitField0_ |= 0x00000002;
      requestUniqueId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 requestUniqueId = 2;</code>
     */
    public Builder clearRequestUniqueId() {
      bitField0_ = (bitField0_ & ~0x00000002);
      requestUniqueId_ = 0;
      onChanged();
      return this;
    }

    private int masterNodeId_ ;
    /**
     * <code>required int32 masterNodeId = 3;</code>
     */
    @java.lang.Override
    public boolean hasMasterNodeId() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>required int32 masterNodeId = 3;</code>
     */
    @java.lang.Override
    public int getMasterNodeId() {
      return masterNodeId_;
    }
    /**
     * <code>required int32 masterNodeId = 3;</code>
     */
    public Builder setMasterNodeId(int value) {
      bitField0_ |= 0x00000004;
      masterNodeId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 masterNodeId = 3;</code>
     */
    public Builder clearMasterNodeId() {
      bitField0_ = (bitField0_ & ~0x00000004);
      masterNodeId_ = 0;
      onChanged();
      return this;
    }

    private Object schemaName_ = "";
    /**
     * <code>required string schemaName = 4;</code>
     */
    public boolean hasSchemaName() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>required string schemaName = 4;</code>
     */
    public String getSchemaName() {
      // The same lazy decoding as the message getter, except that this field is not volatile.
      Object ref = schemaName_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          schemaName_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string schemaName = 4;</code>
     */
    public ByteString
        getSchemaNameBytes() {
      Object ref = schemaName_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8((String) ref);
        schemaName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string schemaName = 4;</code>
     */
    public Builder setSchemaName(
        String value) {
      // Null is rejected here; to unset this field, call clearSchemaName.
      if (value == null) {
  throw new NullPointerException();
}
bitField0_ |= 0x00000008;
      schemaName_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string schemaName = 4;</code>
     */
    public Builder clearSchemaName() {
      bitField0_ = (bitField0_ & ~0x00000008);
      // The default instance was made with empty strings, so this restores "".
      schemaName_ = getDefaultInstance().getSchemaName();
      onChanged();
      return this;
    }
    /**
     * <code>required string schemaName = 4;</code>
     */
    public Builder setSchemaNameBytes(
        ByteString value) {
      // The bytes are stored without a UTF-8 check. A later getSchemaName decodes them, and
      // invalid sequences come out as replacement characters.
      if (value == null) {
  throw new NullPointerException();
}
bitField0_ |= 0x00000008;
      schemaName_ = value;
      onChanged();
      return this;
    }

    private Object tableName_ = "";
    /**
     * <code>required string tableName = 5;</code>
     */
    public boolean hasTableName() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>required string tableName = 5;</code>
     */
    public String getTableName() {
      Object ref = tableName_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          tableName_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string tableName = 5;</code>
     */
    public ByteString
        getTableNameBytes() {
      Object ref = tableName_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8((String) ref);
        tableName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string tableName = 5;</code>
     */
    public Builder setTableName(
        String value) {
      if (value == null) {
  throw new NullPointerException();
}
bitField0_ |= 0x00000010;
      tableName_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string tableName = 5;</code>
     */
    public Builder clearTableName() {
      bitField0_ = (bitField0_ & ~0x00000010);
      // Restores "" taken from the default instance, just as clearSchemaName does for field 4.
      tableName_ = getDefaultInstance().getTableName();
      onChanged();
      return this;
    }
    /**
     * <code>required string tableName = 5;</code>
     */
    public Builder setTableNameBytes(
        ByteString value) {
      if (value == null) {
  throw new NullPointerException();
}
bitField0_ |= 0x00000010;
      tableName_ = value;
      onChanged();
      return this;
    }

    private Object indexName_ = "";
    /**
     * <code>optional string indexName = 6;</code>
     */
    public boolean hasIndexName() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>optional string indexName = 6;</code>
     */
    public String getIndexName() {
      Object ref = indexName_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          indexName_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string indexName = 6;</code>
     */
    public ByteString
        getIndexNameBytes() {
      Object ref = indexName_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8((String) ref);
        indexName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string indexName = 6;</code>
     */
    public Builder setIndexName(
        String value) {
      if (value == null) {
  throw new NullPointerException();
}
// Setting this optional field, even to "", makes hasIndexName true, so the field is written and it
// takes part in equals and hashCode.
bitField0_ |= 0x00000020;
      indexName_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string indexName = 6;</code>
     */
    public Builder clearIndexName() {
      bitField0_ = (bitField0_ & ~0x00000020);
      indexName_ = getDefaultInstance().getIndexName();
      onChanged();
      return this;
    }
    /**
     * <code>optional string indexName = 6;</code>
     */
    public Builder setIndexNameBytes(
        ByteString value) {
      if (value == null) {
  throw new NullPointerException();
}
bitField0_ |= 0x00000020;
      indexName_ = value;
      onChanged();
      return this;
    }
    @java.lang.Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:io.lornelix.server.net.message.StartPartitionSynchronizeDataStream)
  }

  // @@protoc_insertion_point(class_scope:io.lornelix.server.net.message.StartPartitionSynchronizeDataStream)
  private static final StartPartitionSynchronizeDataStream DEFAULT_INSTANCE;
  static {
    // The shared empty message has no presence bits set and empty strings. newBuilder,
    // getDefaultInstance and the Builder's identity checks all refer to this one object.
    DEFAULT_INSTANCE = new StartPartitionSynchronizeDataStream();
  }

  public static StartPartitionSynchronizeDataStream getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Deprecated public static final Parser<StartPartitionSynchronizeDataStream>
      PARSER = new AbstractParser<StartPartitionSynchronizeDataStream>() {
    @java.lang.Override
    public StartPartitionSynchronizeDataStream parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse creates a new message through the stream-reading constructor. The
      // required-field check is left to the base parser's parseFrom methods, not done here.
      return new StartPartitionSynchronizeDataStream(input, extensionRegistry);
    }
  };

  public static Parser<StartPartitionSynchronizeDataStream> parser() {
    // This is the same parser object that every static parseFrom overload uses.
    return PARSER;
  }

  @java.lang.Override
  public Parser<StartPartitionSynchronizeDataStream> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public StartPartitionSynchronizeDataStream getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
