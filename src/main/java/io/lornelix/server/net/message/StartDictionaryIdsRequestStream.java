/*
 * Defines a wire message with six required fields: two 64-bit identifiers, the schema, table and
 * field name strings, and a 32-bit word count. Callers fill a Builder, whose build checks that all
 * six are present, and then serialize with writeTo. Incoming bytes go through PARSER into the
 * private parsing constructor, which reads tag by tag. Both the message and its Builder track
 * which fields are set with bitField0_ presence bits. The string fields hold either a String or a
 * ByteString and switch between the two forms when read.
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
 * Protobuf type {@code io.lornelix.server.net.message.StartDictionaryIdsRequestStream}
 */
public final class StartDictionaryIdsRequestStream extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:io.lornelix.server.net.message.StartDictionaryIdsRequestStream)
    StartDictionaryIdsRequestStreamOrBuilder {

  private static final long serialVersionUID = 0L;

  // Use StartDictionaryIdsRequestStream.newBuilder() to construct.
  private StartDictionaryIdsRequestStream(GeneratedMessageV3.Builder<?> builder) {
    // The base constructor takes nothing field-specific from the builder; Builder.buildPartial
    // assigns every field and bitField0_ onto the result after this returns.
    super(builder);
  }

  /**
   * Gives the default instance and every parse its starting state: strings are "" and all presence
   * bits are clear. Getters on an empty message therefore return 0 or "", and every has method
   * returns false.
   */
  private StartDictionaryIdsRequestStream() {
    schemaName_ = "";
    tableName_ = "";
    fieldName_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns a new empty message with no fields set, the same content as DEFAULT_INSTANCE.
    return new StartDictionaryIdsRequestStream();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }

  /**
   * Reads tags until tag 0 (end of input), or until parseUnknownField returns false, which ends
   * the loop. Each known tag sets its presence bit and overwrites the value, so a field sent twice
   * keeps the last value. Required fields are not checked here, so the message may come out
   * partial.
   */
  private StartDictionaryIdsRequestStream(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry fails at once, before any input is consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // A tag packs the field number and wire type as (number << 3) | type; for example, field 3
        // as a length-delimited value is (3 << 3) | 2 = 26.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // 8 = (1 << 3) | 0: field 1, streamId, read as a varint int64.
          case 8: {
            bitField0_ |= 0x00000001;
            streamId_ = input.readInt64();
            break;
          }
          // 16 = (2 << 3) | 0: field 2, read as a varint int64.
          case 16: {
            bitField0_ |= 0x00000002;
            dictionaryIdsRequestId_ = input.readInt64();
            break;
          }
          // 26 = (3 << 3) | 2: field 3 as length-prefixed bytes. The raw ByteString is stored
          // without UTF-8 checking; getSchemaName decodes it later.
          case 26: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000004;
            schemaName_ = bs;
            break;
          }
          // 34 = (4 << 3) | 2 for tableName and 42 = (5 << 3) | 2 for fieldName follow the same
          // raw-bytes path.
          case 34: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000008;
            tableName_ = bs;
            break;
          }
          case 42: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000010;
            fieldName_ = bs;
            break;
          }
          // 48 = (6 << 3) | 0: field 6, wordCount, read as a varint int32.
          case 48: {
            bitField0_ |= 0x00000020;
            wordCount_ = input.readInt32();
            break;
          }
          // Any other tag lands here, including a known field number with an unexpected wire type,
          // such as field 1 arriving as tag 9. parseUnknownField keeps it in unknownFields, and
          // writeTo sends it out again.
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
      // Attaches this partly filled message to the exception, so Builder.mergeFrom can keep the
      // fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O failures are wrapped so that callers see a single exception type, which also
      // carries the partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on both success and failure, so a partial message attached to an exception still has
      // its unknown fields built.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_StartDictionaryIdsRequestStream_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Binds reflective field access to this class and Builder before the table is returned;
    // getDescriptor and this table share the same LornelixProto schema entry.
    return LornelixProto.internal_static_io_lornelix_server_net_message_StartDictionaryIdsRequestStream_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            StartDictionaryIdsRequestStream.class,
            Builder.class);
  }

  /**
   * Presence bits, one per field in field-number order: 0x01 streamId, 0x02
   * dictionaryIdsRequestId, 0x04 schemaName, 0x08 tableName, 0x10 fieldName, 0x20 wordCount. These
   * bits are the only record of whether a field was set, because 0 and "" are also valid values.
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
    // Returns 0 when the field is unset; only hasStreamId tells an unset field from an explicit 0.
    return streamId_;
  }

  public static final int DICTIONARYIDSREQUESTID_FIELD_NUMBER = 2;
  private long dictionaryIdsRequestId_;
  /**
   * <code>required int64 dictionaryIdsRequestId = 2;</code>
   * @return Whether the dictionaryIdsRequestId field is set.
   */
  @Override
  public boolean hasDictionaryIdsRequestId() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>required int64 dictionaryIdsRequestId = 2;</code>
   * @return The dictionaryIdsRequestId.
   */
  @Override
  public long getDictionaryIdsRequestId() {
    // Also returns 0 when unset; check hasDictionaryIdsRequestId to tell the two apart.
    return dictionaryIdsRequestId_;
  }

  public static final int SCHEMANAME_FIELD_NUMBER = 3;
  /**
   * Holds a String or a ByteString. The parsing constructor stores a ByteString, and the two
   * getters below swap the stored form on demand.
   */
  @SuppressWarnings("serial")
  private volatile Object schemaName_;
  /**
   * <code>required string schemaName = 3;</code>
   * @return Whether the schemaName field is set.
   */
  @Override
  public boolean hasSchemaName() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>required string schemaName = 3;</code>
   * @return The schemaName.
   */
  @Override
  public String getSchemaName() {
    // When the field holds bytes, they are decoded as UTF-8. The String is cached only if the
    // bytes are valid UTF-8. Invalid bytes decode with replacement characters and stay as bytes,
    // so each call decodes again and getSchemaNameBytes still returns the original bytes.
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
   * <code>required string schemaName = 3;</code>
   * @return The bytes for schemaName.
   */
  @Override
  public ByteString
      getSchemaNameBytes() {
    // Encodes a cached String as UTF-8 and stores the ByteString in its place. A later
    // getSchemaName decodes it again, so the two getters can alternate the stored form without
    // changing the text.
    Object ref = schemaName_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      schemaName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int TABLENAME_FIELD_NUMBER = 4;
  @SuppressWarnings("serial")
  private volatile Object tableName_;
  /**
   * <code>required string tableName = 4;</code>
   * @return Whether the tableName field is set.
   */
  @Override
  public boolean hasTableName() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>required string tableName = 4;</code>
   * @return The tableName.
   */
  @Override
  public String getTableName() {
    // Uses the same lazy decode-and-cache rule as getSchemaName: the String is cached only when
    // the bytes are valid UTF-8.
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
   * <code>required string tableName = 4;</code>
   * @return The bytes for tableName.
   */
  @Override
  public ByteString
      getTableNameBytes() {
    // Uses the same String-to-bytes swap as getSchemaNameBytes, applied to tableName_.
    Object ref = tableName_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      tableName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int FIELDNAME_FIELD_NUMBER = 5;
  @SuppressWarnings("serial")
  private volatile Object fieldName_;
  /**
   * <code>required string fieldName = 5;</code>
   * @return Whether the fieldName field is set.
   */
  @Override
  public boolean hasFieldName() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>required string fieldName = 5;</code>
   * @return The fieldName.
   */
  @Override
  public String getFieldName() {
    // Uses the same lazy decode-and-cache rule as getSchemaName, applied to fieldName_.
    Object ref = fieldName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        fieldName_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string fieldName = 5;</code>
   * @return The bytes for fieldName.
   */
  @Override
  public ByteString
      getFieldNameBytes() {
    // Uses the same String-to-bytes swap as getSchemaNameBytes, applied to fieldName_.
    Object ref = fieldName_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      fieldName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int WORDCOUNT_FIELD_NUMBER = 6;
  private int wordCount_;
  /**
   * <code>required int32 wordCount = 6;</code>
   * @return Whether the wordCount field is set.
   */
  @Override
  public boolean hasWordCount() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>required int32 wordCount = 6;</code>
   * @return The wordCount.
   */
  @Override
  public int getWordCount() {
    // Returns 0 when unset; hasWordCount is the only way to tell that from an explicit 0.
    return wordCount_;
  }

  /**
   * Caches the result: -1 means not yet computed, 0 means missing a required field, 1 means
   * complete. The presence bits never change after construction, so the cached answer stays
   * correct.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Checks the six required fields in field-number order and stops at the first missing one.
    if (!hasStreamId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasDictionaryIdsRequestId()) {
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
    if (!hasFieldName()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasWordCount()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Writes only fields whose presence bit is set, in field-number order, so an explicit streamId
    // of 0 still goes out as the bytes 0x08 0x00. Required fields are not checked here, so a
    // partial message serializes too.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt64(1, streamId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt64(2, dictionaryIdsRequestId_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      // writeString accepts the field in either its String or its ByteString form.
      GeneratedMessageV3.writeString(output, 3, schemaName_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      GeneratedMessageV3.writeString(output, 4, tableName_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      GeneratedMessageV3.writeString(output, 5, fieldName_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      output.writeInt32(6, wordCount_);
    }
    // Unknown fields are written after all known fields, so they end up at the end of the output.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1 and is filled on the first call. This is safe to cache because the
    // set fields never change after construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // The size is one tag byte plus the varint length. For example, streamId 300 takes 1 + 2 = 3
      // bytes, and any negative value takes 1 + 10 = 11.
      size += CodedOutputStream.computeInt64Size(1, streamId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream.computeInt64Size(2, dictionaryIdsRequestId_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      // computeStringSize counts the tag, a length prefix and the UTF-8 bytes; for example, "abc"
      // takes 1 + 1 + 3 = 5.
      size += GeneratedMessageV3.computeStringSize(3, schemaName_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += GeneratedMessageV3.computeStringSize(4, tableName_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += GeneratedMessageV3.computeStringSize(5, fieldName_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      // A negative int32 is sign-extended to a 10-byte varint, so a wordCount of -1 costs 11
      // bytes, while 5 costs 2.
      size += CodedOutputStream.computeInt32Size(6, wordCount_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of any other type go to super.equals instead of returning false directly.
    if (!(obj instanceof StartDictionaryIdsRequestStream)) {
      return super.equals(obj);
    }
    StartDictionaryIdsRequestStream other = (StartDictionaryIdsRequestStream) obj;

    // Presence is compared before values, so an unset field and an explicit 0 make two messages
    // unequal.
    if (hasStreamId() != other.hasStreamId()) return false;
    if (hasStreamId()) {
      if (getStreamId()
          != other.getStreamId()) return false;
    }
    if (hasDictionaryIdsRequestId() != other.hasDictionaryIdsRequestId()) return false;
    if (hasDictionaryIdsRequestId()) {
      if (getDictionaryIdsRequestId()
          != other.getDictionaryIdsRequestId()) return false;
    }
    if (hasSchemaName() != other.hasSchemaName()) return false;
    if (hasSchemaName()) {
      // Compares the decoded strings, so one message holding bytes and another holding a String
      // with the same text are equal.
      if (!getSchemaName()
          .equals(other.getSchemaName())) return false;
    }
    if (hasTableName() != other.hasTableName()) return false;
    if (hasTableName()) {
      if (!getTableName()
          .equals(other.getTableName())) return false;
    }
    if (hasFieldName() != other.hasFieldName()) return false;
    if (hasFieldName()) {
      if (!getFieldName()
          .equals(other.getFieldName())) return false;
    }
    if (hasWordCount() != other.hasWordCount()) return false;
    if (hasWordCount()) {
      if (getWordCount()
          != other.getWordCount()) return false;
    }
    // Unknown fields must also match, so two messages that differ only in unrecognized data are
    // unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A cached 0 means not yet computed; a hash that really works out to 0 is recomputed on each
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from 41 and mixes in the descriptor. For each set field it then mixes the field
    // number (times 37) and then the value (times 53), and it ends with the unknown fields (times
    // 29). Only set fields contribute, which matches equals.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasStreamId()) {
      hash = (37 * hash) + STREAMID_FIELD_NUMBER;
      // Internal.hashLong folds the 64-bit value into an int by XOR-ing its high and low halves.
      hash = (53 * hash) + Internal.hashLong(
          getStreamId());
    }
    if (hasDictionaryIdsRequestId()) {
      hash = (37 * hash) + DICTIONARYIDSREQUESTID_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getDictionaryIdsRequestId());
    }
    if (hasSchemaName()) {
      hash = (37 * hash) + SCHEMANAME_FIELD_NUMBER;
      hash = (53 * hash) + getSchemaName().hashCode();
    }
    if (hasTableName()) {
      hash = (37 * hash) + TABLENAME_FIELD_NUMBER;
      hash = (53 * hash) + getTableName().hashCode();
    }
    if (hasFieldName()) {
      hash = (37 * hash) + FIELDNAME_FIELD_NUMBER;
      hash = (53 * hash) + getFieldName().hashCode();
    }
    if (hasWordCount()) {
      hash = (37 * hash) + WORDCOUNT_FIELD_NUMBER;
      hash = (53 * hash) + getWordCount();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static StartDictionaryIdsRequestStream parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Each parseFrom overload goes through PARSER, which rejects a message missing any required
    // field with InvalidProtocolBufferException instead of returning it.
    return PARSER.parseFrom(data);
  }
  public static StartDictionaryIdsRequestStream parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StartDictionaryIdsRequestStream parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static StartDictionaryIdsRequestStream parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StartDictionaryIdsRequestStream parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static StartDictionaryIdsRequestStream parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static StartDictionaryIdsRequestStream parseFrom(InputStream input)
      throws IOException {
    // The InputStream and CodedInputStream variants rethrow an underlying IOException as itself
    // rather than wrapped.
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static StartDictionaryIdsRequestStream parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static StartDictionaryIdsRequestStream parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes, which lets several
    // messages share one stream. It returns null when the stream is already at its end.
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static StartDictionaryIdsRequestStream parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static StartDictionaryIdsRequestStream parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static StartDictionaryIdsRequestStream parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from DEFAULT_INSTANCE, so toBuilder takes its no-copy branch and the builder starts
    // empty.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(StartDictionaryIdsRequestStream prototype) {
    // Copies only the fields that are set in the prototype; its unset fields stay unset in the
    // builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so it gets a bare builder; any other message is
    // merged in field by field.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Creates a builder tied to a parent builder, which is told about changes made through this
    // one.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code io.lornelix.server.net.message.StartDictionaryIdsRequestStream}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:io.lornelix.server.net.message.StartDictionaryIdsRequestStream)
      StartDictionaryIdsRequestStreamOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_StartDictionaryIdsRequestStream_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_StartDictionaryIdsRequestStream_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              StartDictionaryIdsRequestStream.class,
              Builder.class);
    }

    // Construct using io.lornelix.server.net.message.StartDictionaryIdsRequestStream.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (StartDictionaryIdsRequestStream.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // super.clear drops the unknown fields. Each field is then reset to 0 or "" and its presence
      // bit cleared, which leaves the builder equal to a new one.
      super.clear();
      streamId_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000001);
      dictionaryIdsRequestId_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000002);
      schemaName_ = "";
      bitField0_ = (bitField0_ & ~0x00000004);
      tableName_ = "";
      bitField0_ = (bitField0_ & ~0x00000008);
      fieldName_ = "";
      bitField0_ = (bitField0_ & ~0x00000010);
      wordCount_ = 0;
      bitField0_ = (bitField0_ & ~0x00000020);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_StartDictionaryIdsRequestStream_descriptor;
    }

    @Override
    public StartDictionaryIdsRequestStream getDefaultInstanceForType() {
      return StartDictionaryIdsRequestStream.getDefaultInstance();
    }

    @Override
    public StartDictionaryIdsRequestStream build() {
      // Builds first and checks afterwards. The exception lists the missing required fields, and
      // the partial result is discarded.
      StartDictionaryIdsRequestStream result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public StartDictionaryIdsRequestStream buildPartial() {
      // Never checks required fields; build adds that check, while parsing and mergeFrom rely on
      // this partial form.
      StartDictionaryIdsRequestStream result = new StartDictionaryIdsRequestStream(this);
      // Presence bits map one to one from the builder to the message.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      // Numeric fields are copied only when set; otherwise the result keeps the 0 it was created
      // with.
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.streamId_ = streamId_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.dictionaryIdsRequestId_ = dictionaryIdsRequestId_;
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        to_bitField0_ |= 0x00000004;
      }
      // The string fields are copied whether or not their bit is set, in whatever form the builder
      // holds. An unset builder string is "" unless it was set and later cleared, which also
      // restores "".
      result.schemaName_ = schemaName_;
      if (((from_bitField0_ & 0x00000008) != 0)) {
        to_bitField0_ |= 0x00000008;
      }
      result.tableName_ = tableName_;
      if (((from_bitField0_ & 0x00000010) != 0)) {
        to_bitField0_ |= 0x00000010;
      }
      result.fieldName_ = fieldName_;
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.wordCount_ = wordCount_;
        to_bitField0_ |= 0x00000020;
      }
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    // Override methods from parent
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
      // Takes the typed field-by-field path for this message type and the reflective path for any
      // other Message.
      if (other instanceof StartDictionaryIdsRequestStream) {
        return mergeFrom((StartDictionaryIdsRequestStream)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(StartDictionaryIdsRequestStream other) {
      // Merging the shared empty instance changes nothing, so it returns at once.
      if (other == StartDictionaryIdsRequestStream.getDefaultInstance()) return this;
      // Set fields in other overwrite the builder's values, and unset ones leave them alone. For
      // example, merging streamId 7 into a builder holding 5 gives 7, while a builder wordCount
      // survives if other has none.
      if (other.hasStreamId()) {
        setStreamId(other.getStreamId());
      }
      if (other.hasDictionaryIdsRequestId()) {
        setDictionaryIdsRequestId(other.getDictionaryIdsRequestId());
      }
      if (other.hasSchemaName()) {
        // Copies the stored form directly, String or ByteString, without decoding it.
        bitField0_ |= 0x00000004;
        schemaName_ = other.schemaName_;
        onChanged();
      }
      if (other.hasTableName()) {
        bitField0_ |= 0x00000008;
        tableName_ = other.tableName_;
        onChanged();
      }
      if (other.hasFieldName()) {
        bitField0_ |= 0x00000010;
        fieldName_ = other.fieldName_;
        onChanged();
      }
      if (other.hasWordCount()) {
        setWordCount(other.getWordCount());
      }
      // Appends other's unknown fields to the builder's own.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // Not cached, unlike the message's isInitialized, because the builder's fields can change
      // between calls.
      if (!hasStreamId()) {
        return false;
      }
      if (!hasDictionaryIdsRequestId()) {
        return false;
      }
      if (!hasSchemaName()) {
        return false;
      }
      if (!hasTableName()) {
        return false;
      }
      if (!hasFieldName()) {
        return false;
      }
      if (!hasWordCount()) {
        return false;
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      StartDictionaryIdsRequestStream parsedMessage = null;
      try {
        // parsePartialFrom does not check required fields, so a stream missing some of them still
        // merges.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // keep whatever was read before the failure
        parsedMessage = (StartDictionaryIdsRequestStream) e.getUnfinishedMessage();
        // Rethrows the underlying IOException if one was wrapped. Before the exception propagates,
        // the finally block merges whatever was parsed.
        throw e.unwrapIOException();
      } finally {
        // If the input held streamId and then broke off, the builder still receives streamId even
        // though the call throws.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Uses the same bit layout as the message's bitField0_. buildPartial copies these bits over
     * unchanged.
     */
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

      // Accepts any long, including 0 and negative values. The bit marks the field as set, so
      // writeTo will emit even an explicit 0.
      streamId_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 streamId = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearStreamId() {
      // Clears the presence bit and resets the value to 0, so a later build reports streamId as
      // missing.
      bitField0_ = (bitField0_ & ~0x00000001);
      streamId_ = 0L;
      onChanged();
      return this;
    }

    private long dictionaryIdsRequestId_ ;
    /**
     * <code>required int64 dictionaryIdsRequestId = 2;</code>
     * @return Whether the dictionaryIdsRequestId field is set.
     */
    @Override
    public boolean hasDictionaryIdsRequestId() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>required int64 dictionaryIdsRequestId = 2;</code>
     * @return The dictionaryIdsRequestId.
     */
    @Override
    public long getDictionaryIdsRequestId() {
      return dictionaryIdsRequestId_;
    }
    /**
     * <code>required int64 dictionaryIdsRequestId = 2;</code>
     * @param value The dictionaryIdsRequestId to set.
     * @return This builder for chaining.
     */
    public Builder setDictionaryIdsRequestId(long value) {

      dictionaryIdsRequestId_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 dictionaryIdsRequestId = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearDictionaryIdsRequestId() {
      bitField0_ = (bitField0_ & ~0x00000002);
      dictionaryIdsRequestId_ = 0L;
      onChanged();
      return this;
    }

    /**
     * Starts as "" and, like the message field, may hold a String or a ByteString.
     */
    private Object schemaName_ = "";
    /**
     * <code>required string schemaName = 3;</code>
     * @return Whether the schemaName field is set.
     */
    public boolean hasSchemaName() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>required string schemaName = 3;</code>
     * @return The schemaName.
     */
    public String getSchemaName() {
      // Uses the same lazy decode-and-cache rule as the message's getSchemaName.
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
     * <code>required string schemaName = 3;</code>
     * @return The bytes for schemaName.
     */
    public ByteString
        getSchemaNameBytes() {
      Object ref = schemaName_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        schemaName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string schemaName = 3;</code>
     * @param value The schemaName to set.
     * @return This builder for chaining.
     */
    public Builder setSchemaName(
        String value) {
      // Rejects null, but an empty string is accepted and counts as set.
      if (value == null) { throw new NullPointerException(); }
      schemaName_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>required string schemaName = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearSchemaName() {
      // Restores "" from the default instance and clears the bit, so the field is unset again.
      schemaName_ = getDefaultInstance().getSchemaName();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <code>required string schemaName = 3;</code>
     * @param value The bytes for schemaName to set.
     * @return This builder for chaining.
     */
    public Builder setSchemaNameBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Stores the bytes without UTF-8 checking. getSchemaName decodes invalid bytes with
      // replacement characters, while writeTo sends the original bytes unchanged.
      schemaName_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    private Object tableName_ = "";
    /**
     * <code>required string tableName = 4;</code>
     * @return Whether the tableName field is set.
     */
    public boolean hasTableName() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>required string tableName = 4;</code>
     * @return The tableName.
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
     * <code>required string tableName = 4;</code>
     * @return The bytes for tableName.
     */
    public ByteString
        getTableNameBytes() {
      Object ref = tableName_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        tableName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string tableName = 4;</code>
     * @param value The tableName to set.
     * @return This builder for chaining.
     */
    public Builder setTableName(
        String value) {
      // Rejects null; "" is allowed and marks tableName as set.
      if (value == null) { throw new NullPointerException(); }
      tableName_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>required string tableName = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearTableName() {
      tableName_ = getDefaultInstance().getTableName();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
      return this;
    }
    /**
     * <code>required string tableName = 4;</code>
     * @param value The bytes for tableName to set.
     * @return This builder for chaining.
     */
    public Builder setTableNameBytes(
        ByteString value) {
      // Stores the bytes unchecked, with the same rules as setSchemaNameBytes.
      if (value == null) { throw new NullPointerException(); }
      tableName_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }

    private Object fieldName_ = "";
    /**
     * <code>required string fieldName = 5;</code>
     * @return Whether the fieldName field is set.
     */
    public boolean hasFieldName() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>required string fieldName = 5;</code>
     * @return The fieldName.
     */
    public String getFieldName() {
      Object ref = fieldName_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          fieldName_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string fieldName = 5;</code>
     * @return The bytes for fieldName.
     */
    public ByteString
        getFieldNameBytes() {
      Object ref = fieldName_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        fieldName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string fieldName = 5;</code>
     * @param value The fieldName to set.
     * @return This builder for chaining.
     */
    public Builder setFieldName(
        String value) {
      // Rejects null; "" is allowed and marks fieldName as set.
      if (value == null) { throw new NullPointerException(); }
      fieldName_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>required string fieldName = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearFieldName() {
      fieldName_ = getDefaultInstance().getFieldName();
      bitField0_ = (bitField0_ & ~0x00000010);
      onChanged();
      return this;
    }
    /**
     * <code>required string fieldName = 5;</code>
     * @param value The bytes for fieldName to set.
     * @return This builder for chaining.
     */
    public Builder setFieldNameBytes(
        ByteString value) {
      // Stores the bytes unchecked, with the same rules as setSchemaNameBytes.
      if (value == null) { throw new NullPointerException(); }
      fieldName_ = value;
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }

    private int wordCount_ ;
    /**
     * <code>required int32 wordCount = 6;</code>
     * @return Whether the wordCount field is set.
     */
    @Override
    public boolean hasWordCount() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>required int32 wordCount = 6;</code>
     * @return The wordCount.
     */
    @Override
    public int getWordCount() {
      return wordCount_;
    }
    /**
     * <code>required int32 wordCount = 6;</code>
     * @param value The wordCount to set.
     * @return This builder for chaining.
     */
    public Builder setWordCount(int value) {

      // Accepts any int. A negative value still serializes, but as an 11-byte field.
      wordCount_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 wordCount = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearWordCount() {
      // Clears the bit and zeroes the value, so build will fail until wordCount is set again.
      bitField0_ = (bitField0_ & ~0x00000020);
      wordCount_ = 0;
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


    // @@protoc_insertion_point(builder_scope:io.lornelix.server.net.message.StartDictionaryIdsRequestStream)
  }

  // @@protoc_insertion_point(class_scope:io.lornelix.server.net.message.StartDictionaryIdsRequestStream)
  private static final StartDictionaryIdsRequestStream DEFAULT_INSTANCE;
  static {
    // Created once when the class loads. Every field is unset, and newBuilder, getDefaultInstance
    // and the merge short-circuit all share this instance.
    DEFAULT_INSTANCE = new StartDictionaryIdsRequestStream();
  }

  /**
   * Shared empty message: every has method returns false and every getter returns 0 or "".
   */
  public static StartDictionaryIdsRequestStream getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Deprecated public static final Parser<StartDictionaryIdsRequestStream>
      PARSER = new AbstractParser<StartDictionaryIdsRequestStream>() {
    @Override
    public StartDictionaryIdsRequestStream parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parses without the required-field check. AbstractParser's parseFrom methods add that check
      // on top, while Builder.mergeFrom calls this directly to accept partial input.
      return new StartDictionaryIdsRequestStream(input, extensionRegistry);
    }
  };

  public static Parser<StartDictionaryIdsRequestStream> parser() {
    // Returns the same PARSER instance as getParserForType.
    return PARSER;
  }

  @Override
  public Parser<StartDictionaryIdsRequestStream> getParserForType() {
    return PARSER;
  }

  @Override
  public StartDictionaryIdsRequestStream getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
