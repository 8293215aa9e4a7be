/*
 * Holds a protobuf message with seven required scalar fields (an int32 request id, four int64
 * totals and two booleans) and the mutable Builder that produces it, along with parsing and
 * serialization. The message and the Builder each keep a private bitField0_ whose bits 0x01
 * through 0x40 record which of fields 1 to 7 is set, so a field explicitly set to zero or false is
 * told apart from an absent one. Messages come either from PARSER, which runs the stream-reading
 * constructor, or from Builder setters followed by build or buildPartial, which copy only the set
 * fields and their bits into a new message. On output, writeTo and getSerializedSize emit only the
 * set fields, followed by any preserved unknown fields. The message memoizes its isInitialized,
 * size and hash results.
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
 * Protobuf type {@code io.lornelix.server.net.message.ShowMemorySummaryResponse}
 */
public final class ShowMemorySummaryResponse extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:io.lornelix.server.net.message.ShowMemorySummaryResponse)
        ShowMemorySummaryResponseOrBuilder {
private static final long serialVersionUID = 0L;
  // Use ShowMemorySummaryResponse.newBuilder() to construct.
  private ShowMemorySummaryResponse(GeneratedMessageV3.Builder<?> builder) {
    // Called only from Builder.buildPartial. The superclass takes the builder's unknown fields,
    // and buildPartial copies the field values and presence bits in afterwards.
    super(builder);
  }
  /**
   * Leaves every field at its Java default and bitField0_ at zero, so an instance made here
   * reports no field as set. DEFAULT_INSTANCE and the parsing constructor both start from this
   * state.
   */
  private ShowMemorySummaryResponse() {
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns a fresh message in the same all-unset state as DEFAULT_INSTANCE.
    return new ShowMemorySummaryResponse();
  }

  /**
   * Returns the fields read from the wire whose tags none of the cases 8 through 56 handled. They
   * are kept so writeTo can emit them again unchanged.
   */
  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  private ShowMemorySummaryResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starts from the empty state, so any field not found in the input keeps its default and its
    // presence bit stays clear.
    this();
    // A null registry is rejected before any byte is read, even when the input holds no unknown
    // fields.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    // Collects the tags the switch below does not handle, so they survive a parse and re-serialize
    // round trip.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      // Reads one tag per pass until the input ends or parseUnknownField asks to stop. A field
      // that appears twice simply overwrites its earlier value, so the last occurrence wins.
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 at the end of input, which ends the loop without error.
          case 0:
            done = true;
            break;
          // A tag packs the field number and wire type as number << 3 | type. For example, 8 is
          // field 1 as a varint (1 << 3 | 0), and 16 through 56 follow the same rule for fields 2
          // to 7. The bit is set before the read, so if the read throws, the partial message still
          // reports this field as present with value 0.
          case 8: {
            bitField0_ |= 0x00000001;
            requestUniqueId_ = input.readInt32();
            break;
          }
          case 16: {
            bitField0_ |= 0x00000002;
            totalCount_ = input.readInt64();
            break;
          }
          case 24: {
            bitField0_ |= 0x00000004;
            totalMemorySize_ = input.readInt64();
            break;
          }
          case 32: {
            bitField0_ |= 0x00000008;
            totalDictionarySize_ = input.readInt64();
            break;
          }
          case 40: {
            bitField0_ |= 0x00000010;
            totalBucketSize_ = input.readInt64();
            break;
          }
          case 48: {
            bitField0_ |= 0x00000020;
            // readBool treats any nonzero varint as true.
            allIndexesLoaded_ = input.readBool();
            break;
          }
          case 56: {
            bitField0_ |= 0x00000040;
            atLeastOneIndexOnError_ = input.readBool();
            break;
          }
          // Reached by a field number outside 1 to 7, or by a known number sent with a different
          // wire type. parseUnknownField stores the field and returns false only for an end-group
          // tag, which ends the loop.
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
      // Attaches the partly filled message to the exception, so a caller such as Builder.mergeFrom
      // can still recover the fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Wraps any other I/O failure so the constructor throws only InvalidProtocolBufferException,
      // again carrying the partial message.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so even a partial message handed out through the
      // exception has its unknown fields built.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * Returns the schema descriptor held in LornelixProto. hashCode mixes its hash in, and
   * reflective field access goes through it.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_ShowMemorySummaryResponse_descriptor;
  }

  /**
   * Binds the reflective accessor table to this class and its Builder on the first call. Later
   * calls find it already initialized and return the same table.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_ShowMemorySummaryResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ShowMemorySummaryResponse.class, Builder.class);
  }

  /**
   * Presence mask for the message. Bit 0x01 is requestUniqueId, and each following field takes the
   * next bit, up to 0x40 for atLeastOneIndexOnError. Only the parsing constructor and buildPartial
   * write it, so the presence of a message's fields does not change after it is returned.
   */
  private int bitField0_;
  /**
   * Wire field numbers. They match the numbers passed to writeTo and the tags in the parsing
   * constructor (tag = number << 3), and hashCode mixes them in.
   */
  public static final int REQUESTUNIQUEID_FIELD_NUMBER = 1;
  private int requestUniqueId_;
  /**
   * <code>required int32 requestUniqueId = 1;</code>
   * @return Whether the requestUniqueId field is set.
   */
  @Override
  public boolean hasRequestUniqueId() {
    // Reports presence, not value. A message that carries requestUniqueId = 0 returns true here
    // and one without the field returns false, although getRequestUniqueId returns 0 for both.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>required int32 requestUniqueId = 1;</code>
   * @return The requestUniqueId.
   */
  @Override
  public int getRequestUniqueId() {
    // Returns 0 when the field is absent, so check hasRequestUniqueId to tell an explicit 0 from a
    // missing value.
    return requestUniqueId_;
  }

  public static final int TOTALCOUNT_FIELD_NUMBER = 2;
  private long totalCount_;
  /**
   * <code>required int64 totalCount = 2;</code>
   * @return Whether the totalCount field is set.
   */
  @Override
  public boolean hasTotalCount() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>required int64 totalCount = 2;</code>
   * @return The totalCount.
   */
  @Override
  public long getTotalCount() {
    return totalCount_;
  }

  public static final int TOTALMEMORYSIZE_FIELD_NUMBER = 3;
  private long totalMemorySize_;
  /**
   * <code>required int64 totalMemorySize = 3;</code>
   * @return Whether the totalMemorySize field is set.
   */
  @Override
  public boolean hasTotalMemorySize() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>required int64 totalMemorySize = 3;</code>
   * @return The totalMemorySize.
   */
  @Override
  public long getTotalMemorySize() {
    return totalMemorySize_;
  }

  public static final int TOTALDICTIONARYSIZE_FIELD_NUMBER = 4;
  private long totalDictionarySize_;
  /**
   * <code>required int64 totalDictionarySize = 4;</code>
   * @return Whether the totalDictionarySize field is set.
   */
  @Override
  public boolean hasTotalDictionarySize() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>required int64 totalDictionarySize = 4;</code>
   * @return The totalDictionarySize.
   */
  @Override
  public long getTotalDictionarySize() {
    return totalDictionarySize_;
  }

  public static final int TOTALBUCKETSIZE_FIELD_NUMBER = 5;
  private long totalBucketSize_;
  /**
   * <code>required int64 totalBucketSize = 5;</code>
   * @return Whether the totalBucketSize field is set.
   */
  @Override
  public boolean hasTotalBucketSize() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>required int64 totalBucketSize = 5;</code>
   * @return The totalBucketSize.
   */
  @Override
  public long getTotalBucketSize() {
    return totalBucketSize_;
  }

  public static final int ALLINDEXESLOADED_FIELD_NUMBER = 6;
  private boolean allIndexesLoaded_;
  /**
   * <code>required bool allIndexesLoaded = 6;</code>
   * @return Whether the allIndexesLoaded field is set.
   */
  @Override
  public boolean hasAllIndexesLoaded() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>required bool allIndexesLoaded = 6;</code>
   * @return The allIndexesLoaded.
   */
  @Override
  public boolean getAllIndexesLoaded() {
    // Returns false when the field is absent, which cannot be told apart from an explicit false
    // without hasAllIndexesLoaded.
    return allIndexesLoaded_;
  }

  public static final int ATLEASTONEINDEXONERROR_FIELD_NUMBER = 7;
  private boolean atLeastOneIndexOnError_;
  /**
   * <code>required bool atLeastOneIndexOnError = 7;</code>
   * @return Whether the atLeastOneIndexOnError field is set.
   */
  @Override
  public boolean hasAtLeastOneIndexOnError() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * <code>required bool atLeastOneIndexOnError = 7;</code>
   * @return The atLeastOneIndexOnError.
   */
  @Override
  public boolean getAtLeastOneIndexOnError() {
    return atLeastOneIndexOnError_;
  }

  /**
   * Cache for isInitialized: -1 means not yet checked, 0 means a required field is missing, and 1
   * means all seven fields are present.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    // A cached answer is returned directly. It stays valid because a returned message's presence
    // bits are not rewritten.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Checks the required fields in field-number order and stops at the first absent one. For
    // example, a message with only fields 1 and 2 set fails at totalMemorySize and caches 0.
    if (!hasRequestUniqueId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasTotalCount()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasTotalMemorySize()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasTotalDictionarySize()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasTotalBucketSize()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasAllIndexesLoaded()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasAtLeastOneIndexOnError()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Writes only the set fields, in ascending field-number order, and does not consult
    // isInitialized. A buildPartial result that lacks required fields therefore still serializes.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt32(1, requestUniqueId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt64(2, totalCount_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt64(3, totalMemorySize_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeInt64(4, totalDictionarySize_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeInt64(5, totalBucketSize_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      output.writeBool(6, allIndexesLoaded_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      output.writeBool(7, atLeastOneIndexOnError_);
    }
    // Unknown fields are appended after the known ones. A parsed-then-rewritten message keeps
    // every field but may place unknown fields in a different position than in its input.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first computation. After that, the cached total is returned
    // without re-walking the fields.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // Each set field costs a one-byte tag plus its varint value. For example, requestUniqueId =
      // 300 costs 1 + 2 = 3 bytes, while a negative int32 is sign-extended to the 10-byte varint
      // form.
      size += CodedOutputStream
        .computeInt32Size(1, requestUniqueId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(2, totalCount_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(3, totalMemorySize_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(4, totalDictionarySize_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(5, totalBucketSize_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      // A bool always takes one tag byte plus one value byte, so each set flag adds exactly 2.
      size += CodedOutputStream
        .computeBoolSize(6, allIndexesLoaded_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      size += CodedOutputStream
        .computeBoolSize(7, atLeastOneIndexOnError_);
    }
    // Includes the preserved unknown fields, so the total matches what writeTo emits.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Any other type, including other Message implementations, goes to the superclass comparison
    // instead of returning false outright.
    if (!(obj instanceof ShowMemorySummaryResponse)) {
      return super.equals(obj);
    }
    ShowMemorySummaryResponse other = (ShowMemorySummaryResponse) obj;

    // Presence must match before values are compared, so an explicit requestUniqueId = 0 is
    // unequal to an absent one, even though both getters return 0.
    if (hasRequestUniqueId() != other.hasRequestUniqueId()) return false;
    if (hasRequestUniqueId()) {
      if (getRequestUniqueId()
          != other.getRequestUniqueId()) return false;
    }
    if (hasTotalCount() != other.hasTotalCount()) return false;
    if (hasTotalCount()) {
      if (getTotalCount()
          != other.getTotalCount()) return false;
    }
    if (hasTotalMemorySize() != other.hasTotalMemorySize()) return false;
    if (hasTotalMemorySize()) {
      if (getTotalMemorySize()
          != other.getTotalMemorySize()) return false;
    }
    if (hasTotalDictionarySize() != other.hasTotalDictionarySize()) return false;
    if (hasTotalDictionarySize()) {
      if (getTotalDictionarySize()
          != other.getTotalDictionarySize()) return false;
    }
    if (hasTotalBucketSize() != other.hasTotalBucketSize()) return false;
    if (hasTotalBucketSize()) {
      if (getTotalBucketSize()
          != other.getTotalBucketSize()) return false;
    }
    if (hasAllIndexesLoaded() != other.hasAllIndexesLoaded()) return false;
    if (hasAllIndexesLoaded()) {
      if (getAllIndexesLoaded()
          != other.getAllIndexesLoaded()) return false;
    }
    if (hasAtLeastOneIndexOnError() != other.hasAtLeastOneIndexOnError()) return false;
    if (hasAtLeastOneIndexOnError()) {
      if (getAtLeastOneIndexOnError()
          != other.getAtLeastOneIndexOnError()) return false;
    }
    // Two messages with identical known fields still differ if their preserved unknown fields
    // differ.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // A memoizedHashCode of 0 means the hash is not yet computed, so a hash that happens to come
    // out as 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Seeds the hash with 41 and mixes in the descriptor hash using 19. For each set field, it
    // multiplies by 37 and adds the field number, then multiplies by 53 and adds the value's hash.
    // Presence therefore changes the result, as it does in equals, and int overflow simply wraps.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasRequestUniqueId()) {
      hash = (37 * hash) + REQUESTUNIQUEID_FIELD_NUMBER;
      hash = (53 * hash) + getRequestUniqueId();
    }
    if (hasTotalCount()) {
      hash = (37 * hash) + TOTALCOUNT_FIELD_NUMBER;
      // Internal.hashLong folds the 64-bit value to an int by XOR-ing its high and low 32-bit
      // halves, as Long.hashCode does.
      hash = (53 * hash) + Internal.hashLong(
          getTotalCount());
    }
    if (hasTotalMemorySize()) {
      hash = (37 * hash) + TOTALMEMORYSIZE_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getTotalMemorySize());
    }
    if (hasTotalDictionarySize()) {
      hash = (37 * hash) + TOTALDICTIONARYSIZE_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getTotalDictionarySize());
    }
    if (hasTotalBucketSize()) {
      hash = (37 * hash) + TOTALBUCKETSIZE_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getTotalBucketSize());
    }
    if (hasAllIndexesLoaded()) {
      hash = (37 * hash) + ALLINDEXESLOADED_FIELD_NUMBER;
      // Internal.hashBoolean yields 1231 for true and 1237 for false, matching Boolean.hashCode.
      hash = (53 * hash) + Internal.hashBoolean(
          getAllIndexesLoaded());
    }
    if (hasAtLeastOneIndexOnError()) {
      hash = (37 * hash) + ATLEASTONEINDEXONERROR_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getAtLeastOneIndexOnError());
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The byte-source overloads go through PARSER. Its parseFrom throws
   * InvalidProtocolBufferException both for malformed bytes and for input that lacks any required
   * field.
   */
  public static ShowMemorySummaryResponse parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ShowMemorySummaryResponse parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ShowMemorySummaryResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ShowMemorySummaryResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ShowMemorySummaryResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ShowMemorySummaryResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads use parseWithIOException, so a read failure surfaces as the underlying
   * IOException rather than wrapped in InvalidProtocolBufferException.
   */
  public static ShowMemorySummaryResponse parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static ShowMemorySummaryResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can follow
   * one another on one stream. It returns null if the stream is already at its end.
   */
  public static ShowMemorySummaryResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static ShowMemorySummaryResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ShowMemorySummaryResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static ShowMemorySummaryResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * toBuilder on DEFAULT_INSTANCE takes its first branch, so this returns an empty Builder with no
   * merge step.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Copies only the prototype's set fields and its unknown fields into a fresh builder.
   */
  public static Builder newBuilder(ShowMemorySummaryResponse prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Copies any other message field by field into a new Builder, so edits to the builder never
    // reach this message.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent builder is notified through onChanged whenever this nested builder's contents
    // change.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code io.lornelix.server.net.message.ShowMemorySummaryResponse}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:io.lornelix.server.net.message.ShowMemorySummaryResponse)
      ShowMemorySummaryResponseOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_ShowMemorySummaryResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_ShowMemorySummaryResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ShowMemorySummaryResponse.class, Builder.class);
    }

    // Construct using io.lornelix.server.net.message.ShowMemorySummaryResponse.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (ShowMemorySummaryResponse.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // Resets each field to its default and clears its bit, while super.clear drops the unknown
      // fields. Afterwards nothing is set, and isInitialized returns false.
      super.clear();
      requestUniqueId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000001);
      totalCount_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000002);
      totalMemorySize_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000004);
      totalDictionarySize_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000008);
      totalBucketSize_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000010);
      allIndexesLoaded_ = false;
      bitField0_ = (bitField0_ & ~0x00000020);
      atLeastOneIndexOnError_ = false;
      bitField0_ = (bitField0_ & ~0x00000040);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_ShowMemorySummaryResponse_descriptor;
    }

    @Override
    public ShowMemorySummaryResponse getDefaultInstanceForType() {
      return ShowMemorySummaryResponse.getDefaultInstance();
    }

    @Override
    public ShowMemorySummaryResponse build() {
      // Builds first and checks afterwards, so a missing required field throws
      // UninitializedMessageException instead of returning the incomplete message. Call
      // buildPartial to get the incomplete message anyway.
      ShowMemorySummaryResponse result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ShowMemorySummaryResponse buildPartial() {
      // The new message receives only the fields whose builder bit is set. Unset fields keep 0 or
      // false from construction. For example, builder bits 0x05 copy requestUniqueId and
      // totalMemorySize and give result.bitField0_ = 0x05.
      ShowMemorySummaryResponse result = new ShowMemorySummaryResponse(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.requestUniqueId_ = requestUniqueId_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.totalCount_ = totalCount_;
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.totalMemorySize_ = totalMemorySize_;
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.totalDictionarySize_ = totalDictionarySize_;
        to_bitField0_ |= 0x00000008;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.totalBucketSize_ = totalBucketSize_;
        to_bitField0_ |= 0x00000010;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.allIndexesLoaded_ = allIndexesLoaded_;
        to_bitField0_ |= 0x00000020;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.atLeastOneIndexOnError_ = atLeastOneIndexOnError_;
        to_bitField0_ |= 0x00000040;
      }
      result.bitField0_ = to_bitField0_;
      // Marks the builder as built from, so the next change notifies a parent builder again.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    /**
     * These overrides only narrow the return type to Builder for chaining. The work itself happens
     * in the superclass's reflective path.
     */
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
      // A message of this exact type takes the typed merge below. Any other Message is merged
      // reflectively by the superclass, one field descriptor at a time.
      if (other instanceof ShowMemorySummaryResponse) {
        return mergeFrom((ShowMemorySummaryResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ShowMemorySummaryResponse other) {
      // The default instance has no set fields and no unknown fields, so merging it returns early
      // and skips onChanged.
      if (other == ShowMemorySummaryResponse.getDefaultInstance()) return this;
      // Each field set in other overwrites this builder's value and sets its bit, while fields
      // absent in other leave this builder's value untouched. For example, if this builder holds
      // totalCount 5 and other has totalCount 9 but no requestUniqueId, the result has totalCount
      // 9 and keeps its own requestUniqueId.
      if (other.hasRequestUniqueId()) {
        setRequestUniqueId(other.getRequestUniqueId());
      }
      if (other.hasTotalCount()) {
        setTotalCount(other.getTotalCount());
      }
      if (other.hasTotalMemorySize()) {
        setTotalMemorySize(other.getTotalMemorySize());
      }
      if (other.hasTotalDictionarySize()) {
        setTotalDictionarySize(other.getTotalDictionarySize());
      }
      if (other.hasTotalBucketSize()) {
        setTotalBucketSize(other.getTotalBucketSize());
      }
      if (other.hasAllIndexesLoaded()) {
        setAllIndexesLoaded(other.getAllIndexesLoaded());
      }
      if (other.hasAtLeastOneIndexOnError()) {
        setAtLeastOneIndexOnError(other.getAtLeastOneIndexOnError());
      }
      // Unknown fields from other are combined with this builder's own rather than replacing them.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // Not memoized, unlike the message's version, because setters and clear calls change
      // presence between calls.
      if (!hasRequestUniqueId()) {
        return false;
      }
      if (!hasTotalCount()) {
        return false;
      }
      if (!hasTotalMemorySize()) {
        return false;
      }
      if (!hasTotalDictionarySize()) {
        return false;
      }
      if (!hasTotalBucketSize()) {
        return false;
      }
      if (!hasAllIndexesLoaded()) {
        return false;
      }
      if (!hasAtLeastOneIndexOnError()) {
        return false;
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // Uses parsePartialFrom, which skips the required-field check, so input lacking required
      // fields merges without error and only a later build rejects it.
      ShowMemorySummaryResponse parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error, the finally block still merges the fields read before the failure. The
        // exception is then rethrown, unwrapped to its IOException cause when it has one.
        parsedMessage = (ShowMemorySummaryResponse) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * The builder's own presence mask, with the same bit layout as the message's. buildPartial
     * copies it bit by bit.
     */
    private int bitField0_;

    private int requestUniqueId_ ;
    /**
     * <code>required int32 requestUniqueId = 1;</code>
     * @return Whether the requestUniqueId field is set.
     */
    @Override
    public boolean hasRequestUniqueId() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required int32 requestUniqueId = 1;</code>
     * @return The requestUniqueId.
     */
    @Override
    public int getRequestUniqueId() {
      return requestUniqueId_;
    }
    /**
     * <code>required int32 requestUniqueId = 1;</code>
     * @param value The requestUniqueId to set.
     * @return This builder for chaining.
     */
    public Builder setRequestUniqueId(int value) {
      // Setting the bit marks the field present even when the value is 0. onChanged then notifies
      // a parent builder, if there is one.
      bitField0_ |= 0x00000001;
      requestUniqueId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 requestUniqueId = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearRequestUniqueId() {
      // Drops the presence bit and restores 0, so build fails until the field is set again.
      bitField0_ = (bitField0_ & ~0x00000001);
      requestUniqueId_ = 0;
      onChanged();
      return this;
    }

    private long totalCount_ ;
    /**
     * <code>required int64 totalCount = 2;</code>
     * @return Whether the totalCount field is set.
     */
    @Override
    public boolean hasTotalCount() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>required int64 totalCount = 2;</code>
     * @return The totalCount.
     */
    @Override
    public long getTotalCount() {
      return totalCount_;
    }
    /**
     * <code>required int64 totalCount = 2;</code>
     * @param value The totalCount to set.
     * @return This builder for chaining.
     */
    public Builder setTotalCount(long value) {
      // An explicit 0 counts as set here, so it satisfies isInitialized and is written to the
      // wire.
      bitField0_ |= 0x00000002;
      totalCount_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 totalCount = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearTotalCount() {
      bitField0_ = (bitField0_ & ~0x00000002);
      totalCount_ = 0L;
      onChanged();
      return this;
    }

    private long totalMemorySize_ ;
    /**
     * <code>required int64 totalMemorySize = 3;</code>
     * @return Whether the totalMemorySize field is set.
     */
    @Override
    public boolean hasTotalMemorySize() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>required int64 totalMemorySize = 3;</code>
     * @return The totalMemorySize.
     */
    @Override
    public long getTotalMemorySize() {
      return totalMemorySize_;
    }
    /**
     * <code>required int64 totalMemorySize = 3;</code>
     * @param value The totalMemorySize to set.
     * @return This builder for chaining.
     */
    public Builder setTotalMemorySize(long value) {
      bitField0_ |= 0x00000004;
      totalMemorySize_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 totalMemorySize = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearTotalMemorySize() {
      bitField0_ = (bitField0_ & ~0x00000004);
      totalMemorySize_ = 0L;
      onChanged();
      return this;
    }

    private long totalDictionarySize_ ;
    /**
     * <code>required int64 totalDictionarySize = 4;</code>
     * @return Whether the totalDictionarySize field is set.
     */
    @Override
    public boolean hasTotalDictionarySize() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>required int64 totalDictionarySize = 4;</code>
     * @return The totalDictionarySize.
     */
    @Override
    public long getTotalDictionarySize() {
      return totalDictionarySize_;
    }
    /**
     * <code>required int64 totalDictionarySize = 4;</code>
     * @param value The totalDictionarySize to set.
     * @return This builder for chaining.
     */
    public Builder setTotalDictionarySize(long value) {
      bitField0_ |= 0x00000008;
      totalDictionarySize_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 totalDictionarySize = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearTotalDictionarySize() {
      bitField0_ = (bitField0_ & ~0x00000008);
      totalDictionarySize_ = 0L;
      onChanged();
      return this;
    }

    private long totalBucketSize_ ;
    /**
     * <code>required int64 totalBucketSize = 5;</code>
     * @return Whether the totalBucketSize field is set.
     */
    @Override
    public boolean hasTotalBucketSize() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>required int64 totalBucketSize = 5;</code>
     * @return The totalBucketSize.
     */
    @Override
    public long getTotalBucketSize() {
      return totalBucketSize_;
    }
    /**
     * <code>required int64 totalBucketSize = 5;</code>
     * @param value The totalBucketSize to set.
     * @return This builder for chaining.
     */
    public Builder setTotalBucketSize(long value) {
      bitField0_ |= 0x00000010;
      totalBucketSize_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 totalBucketSize = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearTotalBucketSize() {
      bitField0_ = (bitField0_ & ~0x00000010);
      totalBucketSize_ = 0L;
      onChanged();
      return this;
    }

    private boolean allIndexesLoaded_ ;
    /**
     * <code>required bool allIndexesLoaded = 6;</code>
     * @return Whether the allIndexesLoaded field is set.
     */
    @Override
    public boolean hasAllIndexesLoaded() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>required bool allIndexesLoaded = 6;</code>
     * @return The allIndexesLoaded.
     */
    @Override
    public boolean getAllIndexesLoaded() {
      return allIndexesLoaded_;
    }
    /**
     * <code>required bool allIndexesLoaded = 6;</code>
     * @param value The allIndexesLoaded to set.
     * @return This builder for chaining.
     */
    public Builder setAllIndexesLoaded(boolean value) {
      // Both true and false are recorded as present; only clearAllIndexesLoaded removes presence.
      bitField0_ |= 0x00000020;
      allIndexesLoaded_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required bool allIndexesLoaded = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearAllIndexesLoaded() {
      bitField0_ = (bitField0_ & ~0x00000020);
      allIndexesLoaded_ = false;
      onChanged();
      return this;
    }

    private boolean atLeastOneIndexOnError_ ;
    /**
     * <code>required bool atLeastOneIndexOnError = 7;</code>
     * @return Whether the atLeastOneIndexOnError field is set.
     */
    @Override
    public boolean hasAtLeastOneIndexOnError() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>required bool atLeastOneIndexOnError = 7;</code>
     * @return The atLeastOneIndexOnError.
     */
    @Override
    public boolean getAtLeastOneIndexOnError() {
      return atLeastOneIndexOnError_;
    }
    /**
     * <code>required bool atLeastOneIndexOnError = 7;</code>
     * @param value The atLeastOneIndexOnError to set.
     * @return This builder for chaining.
     */
    public Builder setAtLeastOneIndexOnError(boolean value) {
      // Setting false still sets bit 0x40, so writeTo emits the field as two bytes carrying the
      // value 0.
      bitField0_ |= 0x00000040;
      atLeastOneIndexOnError_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required bool atLeastOneIndexOnError = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearAtLeastOneIndexOnError() {
      // Clearing this field makes both isInitialized and build fail until it is set again.
      bitField0_ = (bitField0_ & ~0x00000040);
      atLeastOneIndexOnError_ = false;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Replaces the builder's unknown fields outright; mergeUnknownFields below combines them
      // with the existing ones instead.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }
    
    // @@protoc_insertion_point(builder_scope:io.lornelix.server.net.message.ShowMemorySummaryResponse)
  }

  // @@protoc_insertion_point(class_scope:io.lornelix.server.net.message.ShowMemorySummaryResponse)
  private static final ShowMemorySummaryResponse DEFAULT_INSTANCE;
  static {
    // Created with no fields set, so it fails isInitialized. It serves as the empty prototype for
    // newBuilder and as the early-return case in mergeFrom.
    DEFAULT_INSTANCE = new ShowMemorySummaryResponse();
  }

  public static ShowMemorySummaryResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * A single shared parser whose parsePartialFrom runs the stream-reading constructor. The
   * inherited parseFrom methods add the required-field check on top of it.
   */
  @Deprecated public static final Parser<ShowMemorySummaryResponse>
      PARSER = new AbstractParser<ShowMemorySummaryResponse>() {
    @Override
    public ShowMemorySummaryResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each call builds a new message from the stream, and any failure carries the partially read
      // message in its exception.
      return new ShowMemorySummaryResponse(input, extensionRegistry);
    }
  };

  /**
   * Returns the same instance as PARSER and getParserForType.
   */
  public static Parser<ShowMemorySummaryResponse> parser() {
    return PARSER;
  }

  @Override
  public Parser<ShowMemorySummaryResponse> getParserForType() {
    return PARSER;
  }

  @Override
  public ShowMemorySummaryResponse getDefaultInstanceForType() {
    // Returns the all-unset instance, which is also what newBuilder starts from.
    return DEFAULT_INSTANCE;
  }

}
