/*
 * Defines a protocol buffers message with one required int32 field, requestUniqueId (field number
 * 1), whose presence is tracked by bit 0x1 of bitField0_. A message comes from one of two sources.
 * Builder.buildPartial copies the value and presence bit into a new instance, and PARSER runs the
 * private stream constructor, which reads tags until end of input. After construction the fields
 * never change, so isInitialized, getSerializedSize and hashCode cache their results on the
 * instance. build rejects a message without the field, while buildPartial and parsePartialFrom
 * accept one; DEFAULT_INSTANCE has no field set and is where newBuilder starts.
 */
package io.lornelix.server.net.message;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class SavePartitionsSuccessfulResponse extends
    GeneratedMessageV3 implements
    SavePartitionsSuccessfulResponseOrBuilder {
  private static final long serialVersionUID = 0L;
  // Use SavePartitionsSuccessfulResponse.newBuilder() to construct.
  private SavePartitionsSuccessfulResponse(
      GeneratedMessageV3.Builder<?> builder) {
    // Only hands the builder to the base class; the field value and presence bit are copied
    // afterwards by buildPartial, not here.
    super(builder);
  }
  /**
   * Leaves bitField0_ and requestUniqueId_ at 0, meaning field unset; used for DEFAULT_INSTANCE,
   * newInstance and as the first step of parsing.
   */
  private SavePartitionsSuccessfulResponse() {
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns a fresh empty message for the base class, with the field unset.
    return new SavePartitionsSuccessfulResponse();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  private SavePartitionsSuccessfulResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs first so parsing starts from an unset field and an empty bit set.
    this();
    // A null registry is rejected before any input is consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at end of input; any other tag packs the field number shifted left by
        // 3 with the wire type in the low 3 bits.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 8 is field 1 with wire type 0 (varint): 1 << 3 | 0 = 8; if the field appears
          // twice, the later value overwrites the earlier one.
          case 8: {
            bitField0_ |= 0x00000001;
            requestUniqueId_ = input.readInt32();
            break;
          }
          // Any other tag, including field 1 sent with the wrong wire type, is kept in
          // unknownFields; parseUnknownField returns false on an end-group tag, which ends the
          // loop.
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
      // Attaches the partly read message so Builder.mergeFrom can still merge the fields read
      // before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O failures are wrapped so callers of this constructor only see
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so the unfinished message attached to an exception also
      // has its unknown fields in place.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
  getDescriptor() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_SavePartitionsSuccessfulResponse_descriptor;
  }

  @Override
  protected FieldAccessorTable
  internalGetFieldAccessorTable() {
    // Binds the reflection accessors for message and builder on first use; later calls return the
    // already prepared table.
    return LornelixProto.internal_static_io_lornelix_server_net_message_SavePartitionsSuccessfulResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            SavePartitionsSuccessfulResponse.class, SavePartitionsSuccessfulResponse.Builder.class);
  }

  /**
   * Bit 0x1 set means requestUniqueId was present; no other bits are used.
   */
  private int bitField0_;
  /**
   * Used as the tag number in writeTo and mixed into hashCode.
   */
  public static final int REQUESTUNIQUEID_FIELD_NUMBER = 1;
  /**
   * Stays 0 when unset, so getRequestUniqueId alone can't tell an unset field from an explicit 0;
   * hasRequestUniqueId can.
   */
  private int requestUniqueId_;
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
   * -1 means not yet checked, 0 means missing the required field, 1 means complete; caching holds
   * because the fields never change after construction.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    // The only requirement is presence of requestUniqueId; its value, even 0 or negative, is not
    // checked.
    if (!hasRequestUniqueId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
      throws IOException {
    // An unset field writes nothing at all, while an explicitly set 0 is written.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt32(1, requestUniqueId_);
    }
    // Unknown fields go out after the known one, so fields this class does not recognise survive a
    // parse and re-serialize.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until computed. Example: requestUniqueId 5 costs 1 tag byte plus 1 varint
    // byte = 2, while a negative value is sign-extended to a 10-byte varint, 11 bytes in all.
    int size = memoizedSize;
    if (size != -1) {
      return size;
    }

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeInt32Size(1, requestUniqueId_);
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
    // Objects of other types fall back to the base class comparison.
    if (!(obj instanceof SavePartitionsSuccessfulResponse)) {
      return super.equals(obj);
    }
    SavePartitionsSuccessfulResponse other = (SavePartitionsSuccessfulResponse) obj;

    // Presence is compared before value, so an unset field and an explicit 0 are not equal.
    if (hasRequestUniqueId() != other.hasRequestUniqueId()) {
      return false;
    }
    if (hasRequestUniqueId()) {
      if (getRequestUniqueId()
          != other.getRequestUniqueId()) {
        return false;
      }
    }
    // Unknown fields count too, so two messages with the same requestUniqueId but different extra
    // fields differ.
    if (!unknownFields.equals(other.unknownFields)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed; a hash that really is 0 is simply recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixing in the descriptor hash keeps different message types with equal field values from
    // sharing hashes.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasRequestUniqueId()) {
      hash = (37 * hash) + REQUESTUNIQUEID_FIELD_NUMBER;
      hash = (53 * hash) + getRequestUniqueId();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER, which checks the required field and throws if it
   * is missing.
   */
  public static SavePartitionsSuccessfulResponse parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static SavePartitionsSuccessfulResponse parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static SavePartitionsSuccessfulResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static SavePartitionsSuccessfulResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static SavePartitionsSuccessfulResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static SavePartitionsSuccessfulResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads go through parseWithIOException, so an underlying IOException reaches the
   * caller unwrapped rather than as InvalidProtocolBufferException.
   */
  public static SavePartitionsSuccessfulResponse parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static SavePartitionsSuccessfulResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then exactly that many bytes, which lets several
   * messages share one stream; returns null if the stream is already at its end.
   */
  public static SavePartitionsSuccessfulResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static SavePartitionsSuccessfulResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static SavePartitionsSuccessfulResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static SavePartitionsSuccessfulResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // DEFAULT_INSTANCE.toBuilder takes the plain new Builder branch, so the result starts with the
    // field unset.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(SavePartitionsSuccessfulResponse prototype) {
    // Copies the prototype's field only if it is set, along with its unknown fields.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Merging the default instance would copy nothing, so that case skips the merge.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent receives change notifications when this builder sits inside another message's
    // builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code io.lornelix.server.net.message.SavePartitionsSuccessfulResponse}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      SavePartitionsSuccessfulResponseOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_SavePartitionsSuccessfulResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_SavePartitionsSuccessfulResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              SavePartitionsSuccessfulResponse.class, SavePartitionsSuccessfulResponse.Builder.class);
    }

    // Construct using io.lornelix.server.net.message.SavePartitionsSuccessfulResponse.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * The check has an empty body because this message has no nested message fields that would
     * need sub-builders.
     */
    private void maybeForceBuilderInitialization() {
      if (SavePartitionsSuccessfulResponse.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // The base clear resets unknown fields; the field and its presence bit are reset here.
      super.clear();
      requestUniqueId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000001);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_SavePartitionsSuccessfulResponse_descriptor;
    }

    @Override
    public SavePartitionsSuccessfulResponse getDefaultInstanceForType() {
      return SavePartitionsSuccessfulResponse.getDefaultInstance();
    }

    @Override
    public SavePartitionsSuccessfulResponse build() {
      // Same as buildPartial plus the required-field check, which throws
      // UninitializedMessageException when requestUniqueId was never set.
      SavePartitionsSuccessfulResponse result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public SavePartitionsSuccessfulResponse buildPartial() {
      SavePartitionsSuccessfulResponse result = new SavePartitionsSuccessfulResponse(this);
      // The value is copied only when its bit is set; otherwise the new message keeps 0 and an
      // unset bit.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.requestUniqueId_ = requestUniqueId_;
        to_bitField0_ |= 0x00000001;
      }
      result.bitField0_ = to_bitField0_;
      // Tells the base builder a message was produced, so later edits again report changes to a
      // parent.
      onBuilt();
      return result;
    }

    /**
     * These overrides only delegate to the base class; they return Builder so calls chain without
     * casts.
     */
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
      // Same-type messages merge field by field; any other message goes through the base class's
      // descriptor-driven merge.
      if (other instanceof SavePartitionsSuccessfulResponse) {
        return mergeFrom((SavePartitionsSuccessfulResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(SavePartitionsSuccessfulResponse other) {
      // The default instance has nothing set, so merging it changes nothing.
      if (other == SavePartitionsSuccessfulResponse.getDefaultInstance()) return this;
      // Only a set field overwrites. Example: this builder holds 7; merging a message with the
      // field unset keeps 7, merging one holding 3 gives 3.
      if (other.hasRequestUniqueId()) {
        setRequestUniqueId(other.getRequestUniqueId());
      }
      // Unknown fields from the other message are merged into this builder's own.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // Same rule as the message's check but not cached, since builder fields can still change.
      if (!hasRequestUniqueId()) {
        return false;
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      SavePartitionsSuccessfulResponse parsedMessage = null;
      try {
        // parsePartialFrom skips the required-field check; build checks it later.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error the partly read message is recovered and merged by the finally block,
        // then the original IOException is rethrown if one was wrapped.
        parsedMessage = (SavePartitionsSuccessfulResponse) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        // Null when the parse failed without an unfinished message attached.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * The builder's own presence bits, separate from those of any message it builds.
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
      // Sets the presence bit along with the value, so even 0 counts as set and satisfies
      // isInitialized.
      bitField0_ |= 0x00000001;
      requestUniqueId_ = value;
      // Notifies a parent builder, if any, that this one changed.
      onChanged();
      return this;
    }
    /**
     * <code>required int32 requestUniqueId = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearRequestUniqueId() {
      // Clears only bit 0x1 and resets the value to 0, making the field unset again.
      bitField0_ = (bitField0_ & ~0x00000001);
      requestUniqueId_ = 0;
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

  }

  /**
   * Has the field unset, so isInitialized is false for it and build from a fresh builder fails
   * until setRequestUniqueId is called.
   */
  private static final SavePartitionsSuccessfulResponse DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new SavePartitionsSuccessfulResponse();
  }

  public static SavePartitionsSuccessfulResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Each parse builds a new message through the stream constructor; parser() and getParserForType
   * return this same object.
   */
  @Deprecated public static final Parser<SavePartitionsSuccessfulResponse>
      PARSER = new AbstractParser<SavePartitionsSuccessfulResponse>() {
    @Override
    public SavePartitionsSuccessfulResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new SavePartitionsSuccessfulResponse(input, extensionRegistry);
    }
  };

  public static Parser<SavePartitionsSuccessfulResponse> parser() {
    return PARSER;
  }

  @Override
  public Parser<SavePartitionsSuccessfulResponse> getParserForType() {
    return PARSER;
  }

  @Override
  public SavePartitionsSuccessfulResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
