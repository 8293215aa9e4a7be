/*
 * Holds an immutable protocol buffer message that reports an error for a request, with three
 * required fields: an int32 request id (field 1), a string error message (field 2) and an
 * indexTooBig flag (field 3). The private stream constructor decodes bytes, reached through PARSER
 * and the static parseFrom overloads; it records each field it meets as a bit in bitField0_ and
 * keeps unrecognised tags as unknown fields. Values are assembled in the nested Builder, whose
 * setters mark the same presence bits; buildPartial copies them into a new message and build
 * rejects one missing any required field. Presence bits drive writeTo, getSerializedSize, equals
 * and hashCode, so an absent field and a field set to its default value are treated as different.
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

public final class AddIndexInsertsExecutionError extends GeneratedMessageV3 implements
    AddIndexInsertsExecutionErrorOrBuilder {

  private static final long serialVersionUID = 0L;
  // Use AddIndexInsertsExecutionError.newBuilder() to construct.
  private AddIndexInsertsExecutionError(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  /**
   * Used by DEFAULT_INSTANCE and as the starting point of the parsing constructor, so
   * errorMessage_ is never null: it is "" until parsing or a builder replaces it.
   */
  private AddIndexInsertsExecutionError() {
    errorMessage_ = "";
  }

  @java.lang.Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(UnusedPrivateParameter unused) {
    return new AddIndexInsertsExecutionError();
  }

  @java.lang.Override
  public final UnknownFieldSet getUnknownFields() {
    // Holds whatever the parsing constructor kept from tags it did not recognise, so they survive
    // a parse and re-serialise round trip.
    return unknownFields;
  }

  private AddIndexInsertsExecutionError(CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-argument constructor first so errorMessage_ starts as "" even when field 2 never
    // appears in the input.
    this();
    // A null registry is rejected up front with a NullPointerException, before any byte is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // Each tag is (fieldNumber << 3) | wireType, and readTag returns 0 at the end of input,
        // which ends the loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 8 is field 1 with wire type 0 (varint): 1 << 3 | 0 = 8. If the field repeats, the
          // later value overwrites the earlier one.
          case 8: {
            bitField0_ |= 0x00000001;
            requestUniqueId_ = input.readInt32();
            break;
          }
          // Tag 18 is field 2 as length-delimited data: 2 << 3 | 2 = 18. The raw bytes are stored
          // without UTF-8 checking; getErrorMessage decodes them only when first asked.
          case 18: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            errorMessage_ = bs;
            break;
          }
          // Tag 24 is field 3 as a varint: 3 << 3 | 0 = 24.
          case 24: {
            bitField0_ |= 0x00000004;
            indexTooBig_ = input.readBool();
            break;
          }
          default: {
            // Any other tag is kept in the unknown-field set; parseUnknownField returns false on
            // an end-group tag, which also stops the loop.
            if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message to the exception so a caller such as Builder.mergeFrom
      // can still recover the fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Plain I/O failures are wrapped so that callers of the parser only have to handle
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Sits in finally so the unknown fields gathered so far are attached even when parsing
      // throws, keeping the unfinished message consistent.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexInsertsExecutionError_descriptor;
  }

  @java.lang.Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Supplies the reflection accessors that the descriptor-based setField, clearField and
    // getField paths depend on; the table is initialised lazily for both this class and its
    // Builder.
    return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexInsertsExecutionError_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            AddIndexInsertsExecutionError.class, AddIndexInsertsExecutionError.Builder.class);
  }

  /**
   * Presence bits: 0x1 for requestUniqueId, 0x2 for errorMessage, 0x4 for indexTooBig. Set only by
   * the parsing constructor or by buildPartial.
   */
  private int bitField0_;
  public static final int REQUESTUNIQUEID_FIELD_NUMBER = 1;
  private int requestUniqueId_;

  /**
   * <code>required int32 requestUniqueId = 1;</code>
   * @return Whether the requestUniqueId field is set.
   */
  public boolean hasRequestUniqueId() {
    return ((bitField0_ & 0x00000001) != 0);
  }

  /**
   * <code>required int32 requestUniqueId = 1;</code>
   * @return The requestUniqueId.
   */
  public int getRequestUniqueId() {
    return requestUniqueId_;
  }

  public static final int ERRORMESSAGE_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a ByteString; the getters swap between the two lazily, and volatile
   * makes the swapped reference visible to other threads sharing this message.
   */
  private volatile Object errorMessage_;

  /**
   * <code>required string errorMessage = 2;</code>
   * @return Whether the errorMessage field is set.
   */
  public boolean hasErrorMessage() {
    return ((bitField0_ & 0x00000002) != 0);
  }

  /**
   * <code>required string errorMessage = 2;</code>
   * @return The errorMessage.
   */
  public String getErrorMessage() {
    // Returns the cached String when there is one; otherwise decodes the stored bytes.
    Object ref = errorMessage_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      // The decoded String is cached only when the bytes are valid UTF-8. Invalid input is decoded
      // again on each call, because toStringUtf8 substitutes replacement characters and caching
      // that text would lose the original bytes.
      if (bs.isValidUtf8()) {
        errorMessage_ = s;
      }
      return s;
    }
  }

  /**
   * <code>required string errorMessage = 2;</code>
   * @return The bytes for errorMessage.
   */
  public ByteString
  getErrorMessageBytes() {
    Object ref = errorMessage_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      // Caches the UTF-8 encoding so that later calls and serialisation reuse the same ByteString.
      errorMessage_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int INDEXTOOBIG_FIELD_NUMBER = 3;
  private boolean indexTooBig_;

  /**
   * <code>required bool indexTooBig = 3;</code>
   * @return Whether the indexTooBig field is set.
   */
  @Override
  public boolean hasIndexTooBig() {
    return ((bitField0_ & 0x00000004) != 0);
  }

  /**
   * <code>required bool indexTooBig = 3;</code>
   * @return The indexTooBig.
   */
  @Override
  public boolean getIndexTooBig() {
    return indexTooBig_;
  }

  /**
   * Three-state cache: -1 not yet checked, 0 missing a required field, 1 complete. The message
   * cannot change after it is built, so one check is enough.
   */
  private byte memoizedIsInitialized = -1;

  @java.lang.Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    // All three fields are required, so any one absent bit makes the message uninitialised;
    // build() and the public parse methods rely on this result.
    if (!hasRequestUniqueId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasErrorMessage()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasIndexTooBig()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @java.lang.Override
  public void writeTo(CodedOutputStream output)
      throws java.io.IOException {
    // Writes only the fields whose presence bit is set, in field-number order, then appends
    // unknown fields untouched.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt32(1, requestUniqueId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessageV3.writeString(output, 2, errorMessage_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeBool(3, indexTooBig_);
    }
    unknownFields.writeTo(output);
  }

  @java.lang.Override
  public int getSerializedSize() {
    // memoizedSize is -1 until first computed; the cache is valid because the message is
    // immutable.
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    // Worked size: requestUniqueId 7 costs 1 tag byte plus 1 varint byte = 2, errorMessage "abc"
    // costs 1 tag + 1 length + 3 = 5, and indexTooBig costs 2, giving 9. A negative int32 is
    // written as a 10-byte varint, so it costs 11.
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
          .computeInt32Size(1, requestUniqueId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(2, errorMessage_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
          .computeBoolSize(3, indexTooBig_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @java.lang.Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    // Any other type falls back to the base-class comparison, which works through descriptors and
    // field values.
    if (!(obj instanceof AddIndexInsertsExecutionError)) {
      return super.equals(obj);
    }
    AddIndexInsertsExecutionError other = (AddIndexInsertsExecutionError) obj;

    // Presence is compared before values, so a message with requestUniqueId unset differs from one
    // with it explicitly set to 0.
    if (hasRequestUniqueId() != other.hasRequestUniqueId()) {
      return false;
    }
    if (hasRequestUniqueId()) {
      if (getRequestUniqueId()
          != other.getRequestUniqueId()) {
        return false;
      }
    }
    if (hasErrorMessage() != other.hasErrorMessage()) {
      return false;
    }
    if (hasErrorMessage()) {
      // Compares decoded text, so a String-backed and a ByteString-backed error message with the
      // same content are equal.
      if (!getErrorMessage()
          .equals(other.getErrorMessage())) {
        return false;
      }
    }
    if (hasIndexTooBig() != other.hasIndexTooBig()) {
      return false;
    }
    if (hasIndexTooBig()) {
      if (getIndexTooBig()
          != other.getIndexTooBig()) {
        return false;
      }
    }
    // Unknown fields take part in equality, so two messages that agree on all known fields can
    // still differ here.
    if (!unknownFields.equals(other.unknownFields)) {
      return false;
    }
    return true;
  }

  @java.lang.Override
  public int hashCode() {
    // A hash of 0 counts as not yet computed, so a message whose hash really is 0 is recomputed on
    // every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasRequestUniqueId()) {
      // Mixes in the field number before the value so equal values in different fields hash
      // differently: with h so far and requestUniqueId 7, h becomes 53 * (37 * h + 1) + 7.
      hash = (37 * hash) + REQUESTUNIQUEID_FIELD_NUMBER;
      hash = (53 * hash) + getRequestUniqueId();
    }
    if (hasErrorMessage()) {
      hash = (37 * hash) + ERRORMESSAGE_FIELD_NUMBER;
      hash = (53 * hash) + getErrorMessage().hashCode();
    }
    if (hasIndexTooBig()) {
      hash = (37 * hash) + INDEXTOOBIG_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashBoolean(
          getIndexTooBig());
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static AddIndexInsertsExecutionError parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // These overloads go through AbstractParser.parseFrom, which throws
    // InvalidProtocolBufferException when a required field is missing, unlike parsePartialFrom.
    return PARSER.parseFrom(data);
  }
  public static AddIndexInsertsExecutionError parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AddIndexInsertsExecutionError parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AddIndexInsertsExecutionError parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AddIndexInsertsExecutionError parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AddIndexInsertsExecutionError parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AddIndexInsertsExecutionError parseFrom(InputStream input)
      throws java.io.IOException {
    // The InputStream and CodedInputStream overloads let plain IOExceptions from the stream
    // through instead of wrapping them.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static AddIndexInsertsExecutionError parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static AddIndexInsertsExecutionError parseDelimitedFrom(InputStream input)
      throws java.io.IOException {
    // Reads a varint length prefix first and then parses exactly that many bytes, so several
    // messages can be read back to back from one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static AddIndexInsertsExecutionError parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static AddIndexInsertsExecutionError parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static AddIndexInsertsExecutionError parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @java.lang.Override
  public AddIndexInsertsExecutionError.Builder newBuilderForType() {
    return newBuilder();
  }

  public static AddIndexInsertsExecutionError.Builder newBuilder() {
    // Every new builder starts from the default instance, so all fields are unset and errorMessage
    // holds "".
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static AddIndexInsertsExecutionError.Builder newBuilder(AddIndexInsertsExecutionError prototype) {
    // Copies only the fields the prototype has set; its unset fields stay unset in the builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  @java.lang.Override
  public AddIndexInsertsExecutionError.Builder toBuilder() {
    // Skips the merge for the default instance because it has nothing to copy.
    return this == DEFAULT_INSTANCE
        ? new AddIndexInsertsExecutionError.Builder() : new AddIndexInsertsExecutionError.Builder().mergeFrom(this);
  }

  @java.lang.Override
  protected AddIndexInsertsExecutionError.Builder newBuilderForType(
      BuilderParent parent) {
    // A builder tied to a parent passes its changes upward through onChanged, which nested
    // builders need.
    AddIndexInsertsExecutionError.Builder builder = new AddIndexInsertsExecutionError.Builder(parent);
    return builder;
  }

  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      AddIndexInsertsExecutionErrorOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexInsertsExecutionError_descriptor;
    }

    @java.lang.Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexInsertsExecutionError_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AddIndexInsertsExecutionError.class, AddIndexInsertsExecutionError.Builder.class);
    }


    // Construct using io.lornelix.server.net.message.AddIndexInsertsExecutionError.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (GeneratedMessageV3
              .alwaysUseFieldBuilders) {
      }
    }
    @java.lang.Override
    public AddIndexInsertsExecutionError.Builder clear() {
      super.clear();
      // Each field goes back to its default value and its presence bit is cleared, so hasX()
      // returns false afterwards.
      requestUniqueId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000001);
      errorMessage_ = "";
      bitField0_ = (bitField0_ & ~0x00000002);
      indexTooBig_ = false;
      bitField0_ = (bitField0_ & ~0x00000004);
      return this;
    }

    @java.lang.Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexInsertsExecutionError_descriptor;
    }

    @java.lang.Override
    public AddIndexInsertsExecutionError getDefaultInstanceForType() {
      return AddIndexInsertsExecutionError.getDefaultInstance();
    }

    @java.lang.Override
    public AddIndexInsertsExecutionError build() {
      // Throws an UninitializedMessageException naming the missing fields when any required field
      // was never set; buildPartial skips this check.
      AddIndexInsertsExecutionError result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @java.lang.Override
    public AddIndexInsertsExecutionError buildPartial() {
      AddIndexInsertsExecutionError result = new AddIndexInsertsExecutionError(this);
      // Maps the builder's presence bits to the message's; the bit positions are the same on both
      // sides, so each bit is copied across one by one.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.requestUniqueId_ = requestUniqueId_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        to_bitField0_ |= 0x00000002;
      }
      // The value is copied even when its bit is clear; in that case it is the builder's ""
      // default, and hasErrorMessage() on the result still reports false.
      result.errorMessage_ = errorMessage_;
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.indexTooBig_ = indexTooBig_;
        to_bitField0_ |= 0x00000004;
      }
      result.bitField0_ = to_bitField0_;
      // Tells the base builder that a message was built from its current state.
      onBuilt();
      return result;
    }

    @java.lang.Override
    public AddIndexInsertsExecutionError.Builder clone() {
      return super.clone();
    }
    @java.lang.Override
    public AddIndexInsertsExecutionError.Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @java.lang.Override
    public AddIndexInsertsExecutionError.Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @java.lang.Override
    public AddIndexInsertsExecutionError.Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @java.lang.Override
    public AddIndexInsertsExecutionError.Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @java.lang.Override
    public AddIndexInsertsExecutionError.Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @java.lang.Override
    public AddIndexInsertsExecutionError.Builder mergeFrom(Message other) {
      // A message of this exact type takes the field-by-field path below; any other Message is
      // merged by descriptor in the base class.
      if (other instanceof AddIndexInsertsExecutionError) {
        return mergeFrom((AddIndexInsertsExecutionError)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public AddIndexInsertsExecutionError.Builder mergeFrom(AddIndexInsertsExecutionError other) {
      // Merging the default instance would change nothing, so it returns at once without marking
      // the builder changed.
      if (other == AddIndexInsertsExecutionError.getDefaultInstance()) {
        return this;
      }
      // Only fields set in other overwrite this builder; fields absent there keep their current
      // values here.
      if (other.hasRequestUniqueId()) {
        setRequestUniqueId(other.getRequestUniqueId());
      }
      if (other.hasErrorMessage()) {
        bitField0_ |= 0x00000002;
        // Copies the stored reference as is, whether String or ByteString, so no UTF-8 conversion
        // happens during the merge.
        errorMessage_ = other.errorMessage_;
        onChanged();
      }
      if (other.hasIndexTooBig()) {
        setIndexTooBig(other.getIndexTooBig());
      }
      // Unknown fields are merged rather than replaced, so entries already in this builder remain.
      mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @java.lang.Override
    public final boolean isInitialized() {
      // The same required-field rule as the message's isInitialized, but without caching, because
      // a builder keeps changing.
      if (!hasRequestUniqueId()) {
        return false;
      }
      if (!hasErrorMessage()) {
        return false;
      }
      if (!hasIndexTooBig()) {
        return false;
      }
      return true;
    }

    @java.lang.Override
    public AddIndexInsertsExecutionError.Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      AddIndexInsertsExecutionError parsedMessage = null;
      try {
        // Uses parsePartialFrom so missing required fields do not fail here; they are checked
        // later by build().
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Recovers whatever was parsed before the error so the finally block can still merge it,
        // then rethrows the underlying IOException where there is one.
        parsedMessage = (AddIndexInsertsExecutionError) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        // On success this merges the whole parsed message; on failure it merges the partial one;
        // it is skipped only when no message could be recovered.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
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
      // Setting any value, 0 included, marks the field present, which is what isInitialized and
      // writeTo check.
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
      bitField0_ = (bitField0_ & ~0x00000001);
      requestUniqueId_ = 0;
      onChanged();
      return this;
    }

    private Object errorMessage_ = "";

    /**
     * <code>required string errorMessage = 2;</code>
     * @return Whether the errorMessage field is set.
     */
    public boolean hasErrorMessage() {
      return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <code>required string errorMessage = 2;</code>
     * @return The errorMessage.
     */
    public String getErrorMessage() {
      Object ref = errorMessage_;
      // The same lazy decoding as the message getter: a ByteString is decoded and the String is
      // kept only when the bytes are valid UTF-8.
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          errorMessage_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }

    /**
     * <code>required string errorMessage = 2;</code>
     * @return The bytes for errorMessage.
     */
    public ByteString
    getErrorMessageBytes() {
      Object ref = errorMessage_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        // Caches the encoded bytes so that repeated calls and buildPartial reuse the same
        // ByteString.
        errorMessage_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * <code>required string errorMessage = 2;</code>
     * @param value The errorMessage to set.
     * @return This builder for chaining.
     */
    public Builder setErrorMessage(
        String value) {
      // A null value is refused with a NullPointerException before the presence bit or the value
      // is changed.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000002;
      errorMessage_ = value;
      onChanged();
      return this;
    }

    /**
     * <code>required string errorMessage = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearErrorMessage() {
      bitField0_ = (bitField0_ & ~0x00000002);
      // Restores the default instance's value, which is "" from its constructor, and clears the
      // presence bit.
      errorMessage_ = getDefaultInstance().getErrorMessage();
      onChanged();
      return this;
    }

    /**
     * <code>required string errorMessage = 2;</code>
     * @param value The bytes for errorMessage to set.
     * @return This builder for chaining.
     */
    public Builder setErrorMessageBytes(
        ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000002;
      // The bytes are stored without UTF-8 validation; getErrorMessage later decodes them,
      // replacing invalid sequences.
      errorMessage_ = value;
      onChanged();
      return this;
    }

    private boolean indexTooBig_ ;

    /**
     * <code>required bool indexTooBig = 3;</code>
     * @return Whether the indexTooBig field is set.
     */
    @Override
    public boolean hasIndexTooBig() {
      return ((bitField0_ & 0x00000004) != 0);
    }

    /**
     * <code>required bool indexTooBig = 3;</code>
     * @return The indexTooBig.
     */
    @Override
    public boolean getIndexTooBig() {
      return indexTooBig_;
    }

    /**
     * <code>required bool indexTooBig = 3;</code>
     * @param value The indexTooBig to set.
     * @return This builder for chaining.
     */
    public Builder setIndexTooBig(boolean value) {
      // Marks presence even for false, so an explicit false is serialised and satisfies the
      // required-field check.
      bitField0_ |= 0x00000004;
      indexTooBig_ = value;
      onChanged();
      return this;
    }

    /**
     * <code>required bool indexTooBig = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearIndexTooBig() {
      // Clearing both resets the value and drops the presence bit, which makes build() fail until
      // the flag is set again.
      bitField0_ = (bitField0_ & ~0x00000004);
      indexTooBig_ = false;
      onChanged();
      return this;
    }
    @java.lang.Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Replaces all unknown fields held by the builder, unlike mergeUnknownFields, which adds to
      // them.
      return super.setUnknownFields(unknownFields);
    }

    @java.lang.Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }
  }

  private static final AddIndexInsertsExecutionError DEFAULT_INSTANCE;
  static {
    // Shared empty instance: no presence bits are set and errorMessage is "", so it never passes
    // isInitialized.
    DEFAULT_INSTANCE = new AddIndexInsertsExecutionError();
  }

  public static AddIndexInsertsExecutionError getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Deprecated public static final Parser<AddIndexInsertsExecutionError>
      PARSER = new AbstractParser<AddIndexInsertsExecutionError>() {
    @java.lang.Override
    public AddIndexInsertsExecutionError parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Decodes through the private stream constructor, which does not enforce required fields;
      // AbstractParser's parseFrom methods add that check on top.
      return new AddIndexInsertsExecutionError(input, extensionRegistry);
    }
  };

  public static Parser<AddIndexInsertsExecutionError> parser() {
    // Returns the same shared PARSER used by every static parseFrom overload.
    return PARSER;
  }

  @java.lang.Override
  public Parser<AddIndexInsertsExecutionError> getParserForType() {
    return PARSER;
  }

  @java.lang.Override
  public AddIndexInsertsExecutionError getDefaultInstanceForType() {
    // Returns the shared empty instance that newBuilder, clearErrorMessage and the
    // default-instance checks in mergeFrom and toBuilder rely on.
    return DEFAULT_INSTANCE;
  }

}
