/*
 * Holds one protobuf message with four required int32 fields (master, node, requestId, subId) and
 * one required bytes field (rawData), and moves it to and from the protobuf wire format. Reading
 * goes from the static PARSER into the private stream constructor, which fills fields and presence
 * bits. Writing goes through writeTo and getSerializedSize, and both emit only fields whose
 * presence bit is set. Callers build new values through the nested Builder: setters set a presence
 * bit, buildPartial copies the set fields into a new message, and build also rejects any message
 * still missing a required field.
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

/**
 * Protobuf type {@code io.lornelix.server.net.message.SelfContentSendRow}
 */
public  final class SelfContentSendRow extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:io.lornelix.server.net.message.SelfContentSendRow)
        SelfContentSendRowOrBuilder {
private static final long serialVersionUID = 0L;
  // Use SelfContentSendRow.newBuilder() to construct.
  private SelfContentSendRow(GeneratedMessageV3.Builder<?> builder) {
    // Only Builder.buildPartial calls this; afterwards it writes field values and the presence
    // word straight into the new instance.
    super(builder);
  }
  /**
   * Gives an all-unset message: the ints default to 0 and rawData_ to EMPTY, so getRawData never
   * returns null even when the field was never present.
   */
  private SelfContentSendRow() {
    rawData_ = ByteString.EMPTY;
  }

  /**
   * The protobuf runtime calls this when it needs a fresh empty instance without going through a
   * builder.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
          UnusedPrivateParameter unused) {
    return new SelfContentSendRow();
  }

  /**
   * Holds wire fields whose tags matched no case in the parsing constructor; writeTo emits them
   * again, so fields this class does not know survive a parse and reserialize.
   */
  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tag after tag until end of input. Each tag is (field number << 3) | wire type. For
   * example, 16 = 2<<3|0 is field 2 as a varint, and 74 = 9<<3|2 is field 9 as length-delimited
   * bytes. If a field appears twice, the later value overwrites the earlier one.
   */
  private SelfContentSendRow(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    this();
    // A null registry is rejected before any byte is read, even if the input holds no unknown
    // fields.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
            UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at end of input; that is the normal way the loop stops.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Sets the presence bit together with the value; a master of 0 read from the wire still
          // counts as present.
          case 16: {
            bitField0_ |= 0x00000001;
            master_ = input.readInt32();
            break;
          }
          case 24: {
            bitField0_ |= 0x00000002;
            node_ = input.readInt32();
            break;
          }
          case 32: {
            bitField0_ |= 0x00000004;
            requestId_ = input.readInt32();
            break;
          }
          case 48: {
            bitField0_ |= 0x00000008;
            subId_ = input.readInt32();
            break;
          }
          // Tag 74 is field 9 with wire type 2: a varint length followed by that many bytes.
          case 74: {
            bitField0_ |= 0x00000010;
            rawData_ = input.readBytes();
            break;
          }
          // Any other tag goes into unknownFields. parseUnknownField returns false on an end-group
          // tag, and that also ends the loop.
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
      // Attaches the half-built message, so a caller such as Builder.mergeFrom can still recover
      // the fields read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O failures get the same wrapping, so callers only ever see
      // InvalidProtocolBufferException carrying the partial message.
      throw new InvalidProtocolBufferException(e)
              .setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure, so even a partial message handed out through an exception
      // has a non-null unknown-field set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * The descriptor comes from the shared LornelixProto holder; reflection, equals and hashCode all
   * rely on it.
   */
  public static final Descriptors.Descriptor
  getDescriptor() {
    return io.lornelix.server.net.message.LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSendRow_descriptor;
  }

  @Override
  protected FieldAccessorTable
  internalGetFieldAccessorTable() {
    return io.lornelix.server.net.message.LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSendRow_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                    io.lornelix.server.net.message.SelfContentSendRow.class, io.lornelix.server.net.message.SelfContentSendRow.Builder.class);
  }

  /**
   * Presence word: 0x1 master, 0x2 node, 0x4 requestId, 0x8 subId, 0x10 rawData. Presence is kept
   * apart from the values because 0 is a legal value for a set field.
   */
  private int bitField0_;
  public static final int MASTER_FIELD_NUMBER = 2;
  private int master_;
  /**
   * <code>required int32 master = 2;</code>
   * @return Whether the master field is set.
   */
  public boolean hasMaster() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>required int32 master = 2;</code>
   * @return The master.
   */
  public int getMaster() {
    // Returns 0 when unset; only hasMaster tells an unset field from an explicit 0.
    return master_;
  }

  public static final int NODE_FIELD_NUMBER = 3;
  private int node_;
  /**
   * <code>required int32 node = 3;</code>
   * @return Whether the node field is set.
   */
  public boolean hasNode() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>required int32 node = 3;</code>
   * @return The node.
   */
  public int getNode() {
    return node_;
  }

  public static final int REQUESTID_FIELD_NUMBER = 4;
  private int requestId_;
  /**
   * <code>required int32 requestId = 4;</code>
   * @return Whether the requestId field is set.
   */
  public boolean hasRequestId() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>required int32 requestId = 4;</code>
   * @return The requestId.
   */
  public int getRequestId() {
    return requestId_;
  }

  public static final int SUBID_FIELD_NUMBER = 6;
  private int subId_;
  /**
   * <code>required int32 subId = 6;</code>
   * @return Whether the subId field is set.
   */
  public boolean hasSubId() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>required int32 subId = 6;</code>
   * @return The subId.
   */
  public int getSubId() {
    return subId_;
  }

  public static final int RAWDATA_FIELD_NUMBER = 9;
  private ByteString rawData_;
  /**
   * <code>required bytes rawData = 9;</code>
   * @return Whether the rawData field is set.
   */
  public boolean hasRawData() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>required bytes rawData = 9;</code>
   * @return The rawData.
   */
  public ByteString getRawData() {
    // Returns ByteString.EMPTY when unset, because both constructors and the builder default to
    // it.
    return rawData_;
  }

  /**
   * Caches the required-field check: -1 means not yet computed, 0 means a field is missing, 1
   * means all five are present.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The first missing field decides the result and caches 0; later fields are not checked.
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
    if (!hasRawData()) {
      memoizedIsInitialized = 0;
      return false;
    }
    // Caching is enough here because nothing in this class changes field values or presence after
    // construction.
    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes present fields in ascending field-number order and then all unknown fields. An unknown
   * field that arrived between known ones is therefore moved to the end.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (((bitField0_ & 0x00000001) != 0)) {
      // A negative int32 is written as a ten-byte varint, so negative ids cost more on the wire
      // than small positive ones.
      output.writeInt32(2, master_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeInt32(3, node_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt32(4, requestId_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeInt32(6, subId_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeBytes(9, rawData_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first call; after that the cached total is returned unchanged.
    int size = memoizedSize;
    if (size != -1) return size;

    // Example: master=1 adds computeInt32Size(2,1) = 1 tag byte + 1 value byte = 2. A 3-byte
    // rawData adds 1 tag + 1 length + 3 = 5. With only these two fields present, the size is 7.
    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
              .computeInt32Size(2, master_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
              .computeInt32Size(3, node_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
              .computeInt32Size(4, requestId_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream
              .computeInt32Size(6, subId_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += CodedOutputStream
              .computeBytesSize(9, rawData_);
    }
    // Unknown fields count toward the size because writeTo emits them too.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof SelfContentSendRow)) {
      // A different object type is handed to the superclass comparison, not simply treated as
      // unequal.
      return super.equals(obj);
    }
    SelfContentSendRow other = (SelfContentSendRow) obj;

    // Presence must match first, so an unset master and a master explicitly set to 0 make two
    // messages unequal.
    if (hasMaster() != other.hasMaster()) return false;
    if (hasMaster()) {
      if (getMaster()
          != other.getMaster()) return false;
    }
    if (hasNode() != other.hasNode()) return false;
    if (hasNode()) {
      if (getNode()
          != other.getNode()) return false;
    }
    if (hasRequestId() != other.hasRequestId()) return false;
    if (hasRequestId()) {
      if (getRequestId()
          != other.getRequestId()) return false;
    }
    if (hasSubId() != other.hasSubId()) return false;
    if (hasSubId()) {
      if (getSubId()
          != other.getSubId()) return false;
    }
    if (hasRawData() != other.hasRawData()) return false;
    if (hasRawData()) {
      if (!getRawData()
          .equals(other.getRawData())) return false;
    }
    // Two messages that differ only in unknown wire fields are still unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed. A hash that really works out to 0 is recomputed on every call, but
    // the result stays the same.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts at 41, mixes in the descriptor, and then for each present field mixes in the field
    // number and the value. Equal values in different fields therefore hash differently. Any int
    // overflow simply wraps.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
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
    if (hasRawData()) {
      hash = (37 * hash) + RAWDATA_FIELD_NUMBER;
      hash = (53 * hash) + getRawData().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Every parseFrom overload delegates to PARSER. Its library parseFrom checks isInitialized and
   * throws if any of the five required fields is absent.
   */
  public static io.lornelix.server.net.message.SelfContentSendRow parseFrom(
          ByteBuffer data)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static io.lornelix.server.net.message.SelfContentSendRow parseFrom(
          ByteBuffer data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static io.lornelix.server.net.message.SelfContentSendRow parseFrom(
          ByteString data)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static io.lornelix.server.net.message.SelfContentSendRow parseFrom(
          ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static io.lornelix.server.net.message.SelfContentSendRow parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static io.lornelix.server.net.message.SelfContentSendRow parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The stream overloads let plain IOExceptions through without wrapping them in
   * InvalidProtocolBufferException.
   */
  public static io.lornelix.server.net.message.SelfContentSendRow parseFrom(InputStream input)
          throws IOException {
    return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
  }
  public static io.lornelix.server.net.message.SelfContentSendRow parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and parses only that many bytes, so several messages can be
   * read one after another from one stream.
   */
  public static io.lornelix.server.net.message.SelfContentSendRow parseDelimitedFrom(InputStream input)
          throws IOException {
    return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input);
  }
  public static io.lornelix.server.net.message.SelfContentSendRow parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return GeneratedMessageV3
            .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static io.lornelix.server.net.message.SelfContentSendRow parseFrom(
          CodedInputStream input)
          throws IOException {
    return GeneratedMessageV3
            .parseWithIOException(PARSER, input);
  }
  public static io.lornelix.server.net.message.SelfContentSendRow parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
    return GeneratedMessageV3
            .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance's toBuilder gives an empty Builder with no fields present.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(io.lornelix.server.net.message.SelfContentSendRow prototype) {
    // Starts empty and merges the prototype, so the new builder copies only the prototype's
    // present fields and its unknown fields.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Skips the merge for the default instance, since it has nothing to copy.
    return this == DEFAULT_INSTANCE
            ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
          BuilderParent parent) {
    // A builder with a parent reports its changes to that parent through onChanged.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code io.lornelix.server.net.message.SelfContentSendRow}
   */
  public static final class Builder extends
          GeneratedMessageV3.Builder<Builder> implements
          // @@protoc_insertion_point(builder_implements:io.lornelix.server.net.message.SelfContentSendRow)
          io.lornelix.server.net.message.SelfContentSendRowOrBuilder {
    public static final Descriptors.Descriptor
    getDescriptor() {
      return io.lornelix.server.net.message.LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSendRow_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
      return io.lornelix.server.net.message.LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSendRow_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                      io.lornelix.server.net.message.SelfContentSendRow.class, io.lornelix.server.net.message.SelfContentSendRow.Builder.class);
    }

    // Construct using io.lornelix.server.net.message.SelfContentSendRow.newBuilder()
    private Builder() {
      // No extra setup is needed: the ints start at 0, rawData_ at EMPTY, and the presence word at
      // 0.
      maybeForceBuilderInitialization();
    }

    private Builder(
            BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (SelfContentSendRow.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // Resets each field to its default and clears its presence bit, so afterwards build fails
      // until all five are set again.
      super.clear();
      master_ = 0;
      bitField0_ = (bitField0_ & ~0x00000001);
      node_ = 0;
      bitField0_ = (bitField0_ & ~0x00000002);
      requestId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000004);
      subId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000008);
      rawData_ = ByteString.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000010);
      return this;
    }

    @Override
    public Descriptors.Descriptor
    getDescriptorForType() {
      return io.lornelix.server.net.message.LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSendRow_descriptor;
    }

    @Override
    public io.lornelix.server.net.message.SelfContentSendRow getDefaultInstanceForType() {
      return io.lornelix.server.net.message.SelfContentSendRow.getDefaultInstance();
    }

    /**
     * Throws when any required field is missing; buildPartial returns the same incomplete message
     * without the check.
     */
    @Override
    public io.lornelix.server.net.message.SelfContentSendRow build() {
      io.lornelix.server.net.message.SelfContentSendRow result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public io.lornelix.server.net.message.SelfContentSendRow buildPartial() {
      io.lornelix.server.net.message.SelfContentSendRow result = new io.lornelix.server.net.message.SelfContentSendRow(this);
      // Copies each value together with its bit only when the builder has that bit, so unset
      // fields keep the message's defaults.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.master_ = master_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.node_ = node_;
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.requestId_ = requestId_;
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.subId_ = subId_;
        to_bitField0_ |= 0x00000008;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        to_bitField0_ |= 0x00000010;
      }
      // rawData_ is copied whether or not its bit is set. When unset it still holds EMPTY from
      // construction or clear, and that matches the message default.
      result.rawData_ = rawData_;
      result.bitField0_ = to_bitField0_;
      // Tells the runtime that a message was built from this builder.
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
      // A message of this exact type takes the typed merge below; any other message goes to the
      // library's descriptor-driven merge.
      if (other instanceof io.lornelix.server.net.message.SelfContentSendRow) {
        return mergeFrom((io.lornelix.server.net.message.SelfContentSendRow)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(io.lornelix.server.net.message.SelfContentSendRow other) {
      // Merging the default instance changes nothing, so it returns at once without calling
      // onChanged.
      if (other == io.lornelix.server.net.message.SelfContentSendRow.getDefaultInstance()) return this;
      // Only fields present in other overwrite this builder; fields other lacks keep their current
      // values and bits.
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
      if (other.hasRawData()) {
        setRawData(other.getRawData());
      }
      // Unknown fields are merged, not replaced, so unknown data from both sides is kept.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    /**
     * Not cached as in the message, because setters and clears can change presence at any time.
     */
    @Override
    public final boolean isInitialized() {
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
      if (!hasRawData()) {
        return false;
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
      io.lornelix.server.net.message.SelfContentSendRow parsedMessage = null;
      try {
        // Parses without the required-field check, so an input missing fields can still be merged
        // and completed by later setters.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error, the fields read before it are taken from the exception. The finally
        // block merges them before the error is rethrown.
        parsedMessage = (io.lornelix.server.net.message.SelfContentSendRow) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Same bit layout as the message's presence word; buildPartial copies it bit by bit.
     */
    private int bitField0_;

    private int master_ ;
    /**
     * <code>required int32 master = 2;</code>
     * @return Whether the master field is set.
     */
    @Override
    public boolean hasMaster() {
      return ((bitField0_ & 0x00000001) != 0);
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

      // Any int is accepted, including 0 and negatives; setting the bit is what makes the field
      // count as present.
      master_ = value;
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 master = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearMaster() {
      // Clears presence and resets the value to 0, so hasMaster is false and isInitialized fails
      // until master is set again.
      bitField0_ = (bitField0_ & ~0x00000001);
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
      return ((bitField0_ & 0x00000002) != 0);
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

      node_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 node = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearNode() {
      bitField0_ = (bitField0_ & ~0x00000002);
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
      return ((bitField0_ & 0x00000004) != 0);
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

      requestId_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 requestId = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearRequestId() {
      bitField0_ = (bitField0_ & ~0x00000004);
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
      return ((bitField0_ & 0x00000008) != 0);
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

      subId_ = value;
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 subId = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearSubId() {
      bitField0_ = (bitField0_ & ~0x00000008);
      subId_ = 0;
      onChanged();
      return this;
    }

    private ByteString rawData_ = ByteString.EMPTY;
    /**
     * <code>required bytes rawData = 9;</code>
     * @return Whether the rawData field is set.
     */
    @Override
    public boolean hasRawData() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>required bytes rawData = 9;</code>
     * @return The rawData.
     */
    @Override
    public ByteString getRawData() {
      return rawData_;
    }
    /**
     * <code>required bytes rawData = 9;</code>
     * @param value The rawData to set.
     * @return This builder for chaining.
     */
    public Builder setRawData(ByteString value) {
      // Null is rejected before any state changes, so a failed call leaves the builder as it was.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
      rawData_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required bytes rawData = 9;</code>
     * @return This builder for chaining.
     */
    public Builder clearRawData() {
      bitField0_ = (bitField0_ & ~0x00000010);
      // Resets to the default instance's rawData, which is EMPTY.
      rawData_ = getDefaultInstance().getRawData();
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


    // @@protoc_insertion_point(builder_scope:io.lornelix.server.net.message.SelfContentSendRow)
  }

  // @@protoc_insertion_point(class_scope:io.lornelix.server.net.message.SelfContentSendRow)
  private static final io.lornelix.server.net.message.SelfContentSendRow DEFAULT_INSTANCE;
  static {
    // The shared empty instance has no field present, so its isInitialized is false. It serves as
    // the merge no-op marker and as the starting point for newBuilder.
    DEFAULT_INSTANCE = new io.lornelix.server.net.message.SelfContentSendRow();
  }

  public static io.lornelix.server.net.message.SelfContentSendRow getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Each parsePartialFrom call goes straight to the stream constructor; the required-field check
   * happens in the library's parseFrom wrappers, not here.
   */
  @Deprecated
  public static final Parser<SelfContentSendRow>
          PARSER = new AbstractParser<SelfContentSendRow>() {
    @Override
    public SelfContentSendRow parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
      return new SelfContentSendRow(input, extensionRegistry);
    }
  };

  public static Parser<SelfContentSendRow> parser() {
    // Returns the same shared PARSER instance that every static parse method uses.
    return PARSER;
  }

  @Override
  public Parser<SelfContentSendRow> getParserForType() {
    return PARSER;
  }

  @Override
  public io.lornelix.server.net.message.SelfContentSendRow getDefaultInstanceForType() {
    // Returns the shared empty instance, the same object getDefaultInstance gives.
    return DEFAULT_INSTANCE;
  }

}
