/*
 * Defines an immutable protocol-buffers message and its mutable Builder. The message carries a
 * stream id, a request id, a master node id, a schema name, a table name, an int-to-string map of
 * index names and a block of raw bytes. Bytes come in through the static parseFrom methods, which
 * pass through PARSER to the private stream constructor, and go out through getSerializedSize and
 * writeTo. A Builder records values and which fields were set, and buildPartial copies them into a
 * new message, translating the presence bits. Six fields are checked by isInitialized, so build
 * rejects a message lacking any of them, while the map may stay empty.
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
import com.google.protobuf.MapEntry;
import com.google.protobuf.MapField;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Presence of each scalar field is kept in bitField0_. Size, hash and initialized state are cached
 * after first use, which works because the message itself has no setters and does not change once
 * constructed.
 */
public final class SelfContentSynchronize
    extends GeneratedMessageV3
    implements
    // @@protoc_insertion_point(message_implements:io.lornelix.server.net.message.SelfContentSynchronize)
    SelfContentSynchronizeOrBuilder {
  private static final long serialVersionUID = 0L;

  // Use SelfContentSynchronize.newBuilder() to construct.
  private SelfContentSynchronize(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  /**
   * String and bytes fields start empty rather than null, so getters on the default instance and
   * on partly parsed messages return empty values. Numeric fields keep Java's zero and every
   * presence bit stays clear.
   */
  private SelfContentSynchronize() {
    schemaName_ = "";
    tableName_ = "";
    rawData_ = ByteString.EMPTY;
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(UnusedPrivateParameter unused) {
    return new SelfContentSynchronize();
  }

  /**
   * Holds fields whose tags this class does not handle, kept from parsing so writeTo can emit them
   * again.
   */
  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }

  /**
   * Reads tags until the end of input (tag 0) or until parseUnknownField refuses one, such as an
   * end-group tag. Each tag packs field number and wire type as number*8+type. A field seen twice
   * keeps its last value. Tags not listed in the switch are stored in unknownFields rather than
   * dropped.
   */
  private SelfContentSynchronize(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // The registry is passed on to the map-entry parser, so a null is rejected before any bytes
    // are read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Separate from bitField0_: it only records whether indexNames_ was allocated during this
    // parse, so the map is created on the first entry and reused for later ones.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 8 is field 1 with wire type 0 (varint): 1*8+0.
          case 8: {
            bitField0_ |= 0x00000001;
            streamId_ = input.readInt64();
            break;
          }
          // Tag 16 is field 2, varint: 2*8+0.
          case 16: {
            bitField0_ |= 0x00000002;
            requestUniqueId_ = input.readInt32();
            break;
          }
          // Tag 24 is field 3, varint: 3*8+0.
          case 24: {
            bitField0_ |= 0x00000004;
            masterNodeId_ = input.readInt32();
            break;
          }
          // Tag 34 is field 4, length-delimited: 4*8+2. The bytes are stored undecoded;
          // getSchemaName turns them into a String only when it is called.
          case 34: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000008;
            schemaName_ = bs;
            break;
          }
          // Tag 42 is field 5, length-delimited: 5*8+2; stored as raw bytes like the schema name.
          case 42: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000010;
            tableName_ = bs;
            break;
          }
          // Tag 50 is field 6, length-delimited: 6*8+2. Each map pair arrives as its own small
          // sub-message with a key and a value, and a repeated key replaces the earlier value
          // through put.
          case 50: {
            if ((mutable_bitField0_ & 0x00000020) == 0) {
              indexNames_ = MapField.newMapField(
                  IndexNamesDefaultEntryHolder.defaultEntry);
              mutable_bitField0_ |= 0x00000020;
            }
            MapEntry<Integer, String>
            indexNames__ = input.readMessage(
                IndexNamesDefaultEntryHolder.defaultEntry.getParserForType(), extensionRegistry);
            indexNames_.getMutableMap().put(
                indexNames__.getKey(), indexNames__.getValue());
            break;
          }
          // Tag 66 is field 8, length-delimited: 8*8+2. The message records rawData presence in
          // bit 0x20 of bitField0_; the 0x20 in the map branch above belongs to the local flag
          // instead.
          case 66: {
            bitField0_ |= 0x00000020;
            rawData_ = input.readBytes();
            break;
          }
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
      // Attaching this partly filled instance lets callers such as Builder.mergeFrom recover the
      // fields read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O errors are wrapped, so the constructor only throws
      // InvalidProtocolBufferException, still carrying the partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on both success and failure, so even a partial message has a built unknown-field set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * Returns the schema descriptor held by LornelixProto; reflection and hashCode both depend on
   * it.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSynchronize_descriptor;
  }

  /**
   * Reflection hook: field 6 is the only map field here, and any other number throws.
   */
  @SuppressWarnings({"rawtypes"})
  @Override
  protected MapField internalGetMapField(
      int number) {
    switch (number) {
      case 6:
        return internalGetIndexNames();
      default:
        throw new RuntimeException(
            "Invalid map field number: " + number);
    }
  }
  /**
   * Binds the accessor table to this class and Builder on first use, so reflective get and set
   * calls reach the methods below.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSynchronize_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            SelfContentSynchronize.class, Builder.class);
  }

  /**
   * Message presence bits: 0x01 streamId, 0x02 requestUniqueId, 0x04 masterNodeId, 0x08
   * schemaName, 0x10 tableName, 0x20 rawData. The map has no bit; it takes part in equals,
   * hashCode and writeTo by its contents alone.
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
    // Returns 0 when the field is unset; only hasStreamId tells an explicit zero apart from
    // absence.
    return streamId_;
  }

  public static final int REQUESTUNIQUEID_FIELD_NUMBER = 2;
  private int requestUniqueId_;
  /**
   * <code>required int32 requestUniqueId = 2;</code>
   * @return Whether the requestUniqueId field is set.
   */
  @Override
  public boolean hasRequestUniqueId() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>required int32 requestUniqueId = 2;</code>
   * @return The requestUniqueId.
   */
  @Override
  public int getRequestUniqueId() {
    // Returns 0 when unset; check hasRequestUniqueId to tell the cases apart.
    return requestUniqueId_;
  }

  public static final int MASTERNODEID_FIELD_NUMBER = 3;
  private int masterNodeId_;
  /**
   * <code>required int32 masterNodeId = 3;</code>
   * @return Whether the masterNodeId field is set.
   */
  @Override
  public boolean hasMasterNodeId() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>required int32 masterNodeId = 3;</code>
   * @return The masterNodeId.
   */
  @Override
  public int getMasterNodeId() {
    // Returns 0 when unset; check hasMasterNodeId to tell the cases apart.
    return masterNodeId_;
  }

  public static final int SCHEMANAME_FIELD_NUMBER = 4;
  /**
   * Holds either a String or a ByteString, and the getters swap one form for the other and cache
   * it. volatile makes that lazy swap visible to other threads reading the same message.
   */
  private volatile Object schemaName_;
  /**
   * <code>required string schemaName = 4;</code>
   * @return Whether the schemaName field is set.
   */
  @Override
  public boolean hasSchemaName() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>required string schemaName = 4;</code>
   * @return The schemaName.
   */
  @Override
  public String getSchemaName() {
    // Decodes the bytes on first call. Only valid UTF-8 is cached as a String; invalid bytes are
    // decoded again on every call, and the original bytes stay in place for serialization.
    Object ref = schemaName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        schemaName_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string schemaName = 4;</code>
   * @return The bytes for schemaName.
   */
  @Override
  public ByteString
      getSchemaNameBytes() {
    // Encodes the String to UTF-8 and caches the bytes in place of the String. A later
    // getSchemaName call then decodes once more.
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

  public static final int TABLENAME_FIELD_NUMBER = 5;
  /**
   * Uses the same String-or-ByteString scheme as schemaName_.
   */
  private volatile Object tableName_;
  /**
   * <code>required string tableName = 5;</code>
   * @return Whether the tableName field is set.
   */
  @Override
  public boolean hasTableName() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>required string tableName = 5;</code>
   * @return The tableName.
   */
  @Override
  public String getTableName() {
    // Uses the same lazy decode as getSchemaName: only valid UTF-8 is cached as a String.
    Object ref = tableName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        tableName_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string tableName = 5;</code>
   * @return The bytes for tableName.
   */
  @Override
  public ByteString
      getTableNameBytes() {
    // Caches the encoded bytes in place of the String, as getSchemaNameBytes does.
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

  public static final int INDEXNAMES_FIELD_NUMBER = 6;
  /**
   * This nested holder is initialised only when the map is first touched, so the entry prototype
   * is built lazily. The prototype fixes an int32 key defaulting to 0 and a string value
   * defaulting to empty. It serves as the entry parser, as the writer's template and as the size
   * template.
   */
  private static final class IndexNamesDefaultEntryHolder {
    static final MapEntry<
        Integer, String> defaultEntry =
            MapEntry
            .<Integer, String>newDefaultInstance(
                LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSynchronize_IndexNamesEntry_descriptor, 
                WireFormat.FieldType.INT32,
                0,
                WireFormat.FieldType.STRING,
                "");
  }
  /**
   * Stays null until parsing sees the first entry; readers go through internalGetIndexNames rather
   * than this field.
   */
  private MapField<
      Integer, String> indexNames_;
  /**
   * Substitutes a shared empty map for null, so counting, lookups, equals and writeTo need no null
   * check.
   */
  private MapField<Integer, String>
  internalGetIndexNames() {
    if (indexNames_ == null) {
      return MapField.emptyMapField(
          IndexNamesDefaultEntryHolder.defaultEntry);
    }
    return indexNames_;
  }

  public int getIndexNamesCount() {
    return internalGetIndexNames().getMap().size();
  }
  /**
   * <code>map&lt;int32, string&gt; indexNames = 6;</code>
   */
  @Override

  public boolean containsIndexNames(
      int key) {
    
    return internalGetIndexNames().getMap().containsKey(key);
  }
  /**
   * Use {@link #getIndexNamesMap()} instead.
   */
  @Override
  @Deprecated
  public Map<Integer, String> getIndexNames() {
    return getIndexNamesMap();
  }
  /**
   * <code>map&lt;int32, string&gt; indexNames = 6;</code>
   */
  @Override

  public Map<Integer, String> getIndexNamesMap() {
    return internalGetIndexNames().getMap();
  }
  /**
   * <code>map&lt;int32, string&gt; indexNames = 6;</code>
   */
  @Override

  public String getIndexNamesOrDefault(
      int key,
      String defaultValue) {
    
    Map<Integer, String> map = internalGetIndexNames().getMap();
    // Returns defaultValue only when the key is absent. For the map {1: "a"}, key 1 gives "a" and
    // key 2 gives defaultValue.
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }
  /**
   * <code>map&lt;int32, string&gt; indexNames = 6;</code>
   */
  @Override

  public String getIndexNamesOrThrow(
      int key) {
    
    Map<Integer, String> map = internalGetIndexNames().getMap();
    // An absent key throws IllegalArgumentException with no message instead of returning null.
    if (!map.containsKey(key)) {
      throw new IllegalArgumentException();
    }
    return map.get(key);
  }

  public static final int RAWDATA_FIELD_NUMBER = 8;
  private ByteString rawData_;
  /**
   * <code>required bytes rawData = 8;</code>
   * @return Whether the rawData field is set.
   */
  @Override
  public boolean hasRawData() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>required bytes rawData = 8;</code>
   * @return The rawData.
   */
  @Override
  public ByteString getRawData() {
    // Returns ByteString.EMPTY from the constructor when the field was never set.
    return rawData_;
  }

  /**
   * -1 means not yet checked, 0 means false and 1 means true. The answer can be cached because the
   * message does not change after construction.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Checks the six fields in declaration order and stops at the first one that is absent; the
    // map is not part of this check.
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
    if (!hasRawData()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes fields in ascending field-number order and skips any whose presence bit is clear, so an
   * unset field is simply omitted here. Map entries follow their own rule, and unknown fields from
   * parsing go last.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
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
      // writeString accepts either the String or the ByteString form, so writing does not force a
      // decode.
      GeneratedMessageV3.writeString(output, 4, schemaName_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      GeneratedMessageV3.writeString(output, 5, tableName_);
    }
    // Writes each map pair as its own field-6 sub-message; an empty map writes nothing.
    GeneratedMessageV3
      .serializeIntegerMapTo(
        output,
        internalGetIndexNames(),
        IndexNamesDefaultEntryHolder.defaultEntry,
        6);
    if (((bitField0_ & 0x00000020) != 0)) {
      output.writeBytes(8, rawData_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize comes from the base class, and -1 means the size has not been computed yet.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // For streamId = 5 this adds 2 bytes: one for the tag and one for the varint. A negative
      // value needs a 10-byte varint.
      size += CodedOutputStream
        .computeInt64Size(1, streamId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      // A negative int32 is sign-extended, so it also costs 10 varint bytes, for example
      // requestUniqueId = -1.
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
    // Each entry's size is found by building a temporary MapEntry framed the same way writeTo
    // writes it, so this sum matches the bytes writeTo emits.
    for (Map.Entry<Integer, String> entry
         : internalGetIndexNames().getMap().entrySet()) {
      MapEntry<Integer, String>
      indexNames__ = IndexNamesDefaultEntryHolder.defaultEntry.newBuilderForType()
          .setKey(entry.getKey())
          .setValue(entry.getValue())
          .build();
      size += CodedOutputStream.computeMessageSize(6, indexNames__);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += CodedOutputStream
        .computeBytesSize(8, rawData_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Compares presence first and then the value, so an unset field never equals one explicitly set
   * to its default. The maps are compared by content, and unknown fields must match too. Any other
   * kind of object is handed to the superclass comparison.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof SelfContentSynchronize)) {
      return super.equals(obj);
    }
    SelfContentSynchronize other = (SelfContentSynchronize) obj;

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
      if (!getSchemaName()
          .equals(other.getSchemaName())) return false;
    }
    if (hasTableName() != other.hasTableName()) return false;
    if (hasTableName()) {
      if (!getTableName()
          .equals(other.getTableName())) return false;
    }
    if (!internalGetIndexNames().equals(
        other.internalGetIndexNames())) return false;
    if (hasRawData() != other.hasRawData()) return false;
    if (hasRawData()) {
      if (!getRawData()
          .equals(other.getRawData())) return false;
    }
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed. A hash that really comes out as 0 is recomputed on each call and
    // still gives the same value.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Each present field mixes in its field number before its value, so equal values in different
    // fields hash differently. Absent fields and an empty map add nothing, in line with equals.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasStreamId()) {
      hash = (37 * hash) + STREAMID_FIELD_NUMBER;
      // Internal.hashLong folds the 64-bit value into an int.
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
    if (!internalGetIndexNames().getMap().isEmpty()) {
      hash = (37 * hash) + INDEXNAMES_FIELD_NUMBER;
      hash = (53 * hash) + internalGetIndexNames().hashCode();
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
   * Every parseFrom overload goes through PARSER, which runs the stream constructor. The parseFrom
   * methods of AbstractParser then check isInitialized, so input missing any of the six fields is
   * rejected.
   */
  public static SelfContentSynchronize parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static SelfContentSynchronize parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static SelfContentSynchronize parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static SelfContentSynchronize parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static SelfContentSynchronize parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static SelfContentSynchronize parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * parseWithIOException unwraps a parse error caused by an I/O failure, so callers get the
   * original IOException back.
   */
  public static SelfContentSynchronize parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static SelfContentSynchronize parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can be read
   * one after another from the same stream. It returns null when the stream is already at its end.
   */
  public static SelfContentSynchronize parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }

  public static SelfContentSynchronize parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static SelfContentSynchronize parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static SelfContentSynchronize parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance, which toBuilder turns into a fresh empty Builder.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(SelfContentSynchronize prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance gets an empty builder directly, skipping a merge that would change
    // nothing; any other message is copied in through mergeFrom.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Used when this message sits inside another builder; the child reports its changes to that
   * parent through onChanged.
   */
  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code io.lornelix.server.net.message.SelfContentSynchronize}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:io.lornelix.server.net.message.SelfContentSynchronize)
      SelfContentSynchronizeOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSynchronize_descriptor;
    }

    /**
     * The read-only map hook: it returns the shared empty map when none has been created.
     */
    @SuppressWarnings({"rawtypes"})
    protected MapField internalGetMapField(
        int number) {
      switch (number) {
        case 6:
          return internalGetIndexNames();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    /**
     * The writable variant creates the map, or copies a frozen one, before returning it.
     * Reflective writes therefore never reach a map already held by a built message.
     */
    @SuppressWarnings({"rawtypes"})
    protected MapField internalGetMutableMapField(
        int number) {
      switch (number) {
        case 6:
          return internalGetMutableIndexNames();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSynchronize_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              SelfContentSynchronize.class, Builder.class);
    }

    // Construct using SelfContentSynchronize.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * The body is empty: this message has no message-typed fields, so there are no sub-builders to
     * create.
     */
    private void maybeForceBuilderInitialization() {
      if (SelfContentSynchronize.alwaysUseFieldBuilders) {
      }
    }
    /**
     * Resets each field to its default and clears its presence bit, with rawData using builder bit
     * 0x40. The map is emptied through internalGetMutableIndexNames, which first copies it if a
     * built message shares it.
     */
    @Override
    public Builder clear() {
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
      internalGetMutableIndexNames().clear();
      rawData_ = ByteString.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000040);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSynchronize_descriptor;
    }

    @Override
    public SelfContentSynchronize getDefaultInstanceForType() {
      return SelfContentSynchronize.getDefaultInstance();
    }

    /**
     * Throws UninitializedMessageException when any of the six checked fields is unset;
     * buildPartial returns the incomplete message instead.
     */
    @Override
    public SelfContentSynchronize build() {
      SelfContentSynchronize result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public SelfContentSynchronize buildPartial() {
      // Copies the values and rebuilds the presence bits. String and bytes fields are copied
      // whatever their bit, so a cleared field carries its empty default. For example, builder
      // bits 0x41 (streamId and rawData) become message bits 0x21.
      SelfContentSynchronize result = new SelfContentSynchronize(this);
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
      result.schemaName_ = schemaName_;
      if (((from_bitField0_ & 0x00000010) != 0)) {
        to_bitField0_ |= 0x00000010;
      }
      result.tableName_ = tableName_;
      // The map object itself is handed to the result. makeImmutable then freezes it, and the
      // isMutable check in internalGetMutableIndexNames makes later builder edits work on a copy.
      result.indexNames_ = internalGetIndexNames();
      result.indexNames_.makeImmutable();
      // the builder tracks rawData in bit 0x40, the message in bit 0x20
      if (((from_bitField0_ & 0x00000040) != 0)) {
        to_bitField0_ |= 0x00000020;
      }
      result.rawData_ = rawData_;
      result.bitField0_ = to_bitField0_;
      // Marks the builder clean, so its next change notifies a parent builder again.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    /**
     * This override and the ones around it only narrow the return type to Builder for chaining;
     * the work is done by the base class.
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
      if (other instanceof SelfContentSynchronize) {
        return mergeFrom((SelfContentSynchronize)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Overwrites each field that other has set and leaves the rest untouched. Map pairs are added,
     * with other's value winning on a shared key. For example, {streamId 1, map {1:a}} merged with
     * {streamId 2, map {1:b, 2:c}} gives streamId 2 and the map {1:b, 2:c}.
     */
    public Builder mergeFrom(SelfContentSynchronize other) {
      // Merging the default instance would change nothing, so the method returns at once.
      if (other == SelfContentSynchronize.getDefaultInstance()) return this;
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
        // Copies the stored String-or-ByteString form as it is, so no decode is forced.
        schemaName_ = other.schemaName_;
        onChanged();
      }
      if (other.hasTableName()) {
        bitField0_ |= 0x00000010;
        tableName_ = other.tableName_;
        onChanged();
      }
      internalGetMutableIndexNames().mergeFrom(
          other.internalGetIndexNames());
      if (other.hasRawData()) {
        // Reads the message's presence bit 0x20 through hasRawData, and setRawData then sets the
        // builder's bit 0x40.
        setRawData(other.getRawData());
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    /**
     * Not cached like the message's version, because the builder can change between calls.
     */
    @Override
    public final boolean isInitialized() {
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
      if (!hasRawData()) {
        return false;
      }
      return true;
    }

    /**
     * Parses a whole message and then merges it. On a parse error, the finally block still merges
     * the fields read so far before the error is rethrown, so the builder can be left holding a
     * partial result.
     */
    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      SelfContentSynchronize parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (SelfContentSynchronize) e.getUnfinishedMessage();
        // Rethrows the underlying IOException when the parse error was caused by one; otherwise
        // the parse error itself is thrown.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Builder presence bits. 0x01 to 0x10 match the message's bits, and rawData's bit is
     * translated in buildPartial.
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
      // Any value, including 0, sets the presence bit, so setting 0 is different from clearing the
      // field.
      bitField0_ |= 0x00000001;
      streamId_ = value;
      // Notifies a parent builder, if there is one, that this builder changed.
      onChanged();
      return this;
    }
    /**
     * <code>required int64 streamId = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearStreamId() {
      // Clears the bit as well as the value, so hasStreamId reports false afterwards and build
      // will reject the builder.
      bitField0_ = (bitField0_ & ~0x00000001);
      streamId_ = 0L;
      onChanged();
      return this;
    }

    private int requestUniqueId_ ;
    /**
     * <code>required int32 requestUniqueId = 2;</code>
     * @return Whether the requestUniqueId field is set.
     */
    @Override
    public boolean hasRequestUniqueId() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>required int32 requestUniqueId = 2;</code>
     * @return The requestUniqueId.
     */
    @Override
    public int getRequestUniqueId() {
      return requestUniqueId_;
    }
    /**
     * <code>required int32 requestUniqueId = 2;</code>
     * @param value The requestUniqueId to set.
     * @return This builder for chaining.
     */
    public Builder setRequestUniqueId(int value) {
      // Sets the presence bit for every value, zero included.
      bitField0_ |= 0x00000002;
      requestUniqueId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 requestUniqueId = 2;</code>
     * @return This builder for chaining.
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
     * @return Whether the masterNodeId field is set.
     */
    @Override
    public boolean hasMasterNodeId() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>required int32 masterNodeId = 3;</code>
     * @return The masterNodeId.
     */
    @Override
    public int getMasterNodeId() {
      return masterNodeId_;
    }
    /**
     * <code>required int32 masterNodeId = 3;</code>
     * @param value The masterNodeId to set.
     * @return This builder for chaining.
     */
    public Builder setMasterNodeId(int value) {
      // Sets the presence bit for every value, zero included.
      bitField0_ |= 0x00000004;
      masterNodeId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 masterNodeId = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearMasterNodeId() {
      bitField0_ = (bitField0_ & ~0x00000004);
      masterNodeId_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as the empty String with its bit clear; later it may hold a String or a ByteString,
     * like the message field.
     */
    private Object schemaName_ = "";
    /**
     * <code>required string schemaName = 4;</code>
     * @return Whether the schemaName field is set.
     */
    public boolean hasSchemaName() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>required string schemaName = 4;</code>
     * @return The schemaName.
     */
    @Override
    public String getSchemaName() {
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
     * @return The bytes for schemaName.
     */
    @Override
    public ByteString
        getSchemaNameBytes() {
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
    /**
     * <code>required string schemaName = 4;</code>
     * @param value The schemaName to set.
     * @return This builder for chaining.
     */
    public Builder setSchemaName(
        String value) {
      // Null is rejected; clearSchemaName is the way to unset the field.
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
     * @return This builder for chaining.
     */
    public Builder clearSchemaName() {
      bitField0_ = (bitField0_ & ~0x00000008);
      // Takes the default instance's value, which its constructor sets to the empty string.
      schemaName_ = getDefaultInstance().getSchemaName();
      onChanged();
      return this;
    }
    /**
     * <code>required string schemaName = 4;</code>
     * @param value The bytes for schemaName to set.
     * @return This builder for chaining.
     */
    public Builder setSchemaNameBytes(
        ByteString value) {
      // Stores the bytes without checking their UTF-8; invalid bytes only turn into replacement
      // characters when getSchemaName decodes them.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
      schemaName_ = value;
      onChanged();
      return this;
    }

    /**
     * Follows the same scheme and starting state as the builder's schemaName_.
     */
    private Object tableName_ = "";
    /**
     * <code>required string tableName = 5;</code>
     * @return Whether the tableName field is set.
     */
    public boolean hasTableName() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>required string tableName = 5;</code>
     * @return The tableName.
     */
    @Override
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
     * @return The bytes for tableName.
     */
    @Override
    public ByteString
        getTableNameBytes() {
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
    /**
     * <code>required string tableName = 5;</code>
     * @param value The tableName to set.
     * @return This builder for chaining.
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
     * @return This builder for chaining.
     */
    public Builder clearTableName() {
      bitField0_ = (bitField0_ & ~0x00000010);
      // Takes the default instance's empty string and clears bit 0x10.
      tableName_ = getDefaultInstance().getTableName();
      onChanged();
      return this;
    }
    /**
     * <code>required string tableName = 5;</code>
     * @param value The bytes for tableName to set.
     * @return This builder for chaining.
     */
    public Builder setTableNameBytes(
        ByteString value) {
      // Stores the bytes unchecked, as setSchemaNameBytes does.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
      tableName_ = value;
      onChanged();
      return this;
    }

    /**
     * Null until first written. After buildPartial it is shared with the built message and frozen,
     * so the next write copies it first.
     */
    private MapField<
        Integer, String> indexNames_;
    private MapField<Integer, String>
        internalGetIndexNames() {
      if (indexNames_ == null) {
        return MapField.emptyMapField(
            IndexNamesDefaultEntryHolder.defaultEntry);
      }
      return indexNames_;
    }
    /**
     * Calls onChanged up front, even when the caller only reads through the returned map. It
     * creates the map on first use and copies it when it is frozen, so messages already built keep
     * their own entries.
     */
    private MapField<Integer, String>
        internalGetMutableIndexNames() {
      onChanged();
      if (indexNames_ == null) {
        indexNames_ = MapField.newMapField(
            IndexNamesDefaultEntryHolder.defaultEntry);
      }
      if (!indexNames_.isMutable()) {
        indexNames_ = indexNames_.copy();
      }
      return indexNames_;
    }
    public int getIndexNamesCount() {
      return internalGetIndexNames().getMap().size();
    }
    /**
     * <code>map&lt;int32, string&gt; indexNames = 6;</code>
     */
    @Override

    public boolean containsIndexNames(
        int key) {
      
      return internalGetIndexNames().getMap().containsKey(key);
    }
    /**
     * Use {@link #getIndexNamesMap()} instead.
     */
    @Override
    @Deprecated
    public Map<Integer, String> getIndexNames() {
      return getIndexNamesMap();
    }
    /**
     * <code>map&lt;int32, string&gt; indexNames = 6;</code>
     */
    @Override

    public Map<Integer, String> getIndexNamesMap() {
      return internalGetIndexNames().getMap();
    }
    /**
     * <code>map&lt;int32, string&gt; indexNames = 6;</code>
     */
    @Override

    public String getIndexNamesOrDefault(
        int key,
        String defaultValue) {
      
      Map<Integer, String> map = internalGetIndexNames().getMap();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <code>map&lt;int32, string&gt; indexNames = 6;</code>
     */
    @Override

    public String getIndexNamesOrThrow(
        int key) {
      
      Map<Integer, String> map = internalGetIndexNames().getMap();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return map.get(key);
    }

    public Builder clearIndexNames() {
      // Empties the map through the copy-on-write path, so a previously built message keeps its
      // pairs.
      internalGetMutableIndexNames().getMutableMap()
          .clear();
      return this;
    }
    /**
     * <code>map&lt;int32, string&gt; indexNames = 6;</code>
     */

    public Builder removeIndexNames(
        int key) {
      
      // Removing an absent key changes nothing, but it still goes through the mutable path, so a
      // frozen map is copied anyway.
      internalGetMutableIndexNames().getMutableMap()
          .remove(key);
      return this;
    }
    /**
     * Use alternate mutation accessors instead.
     */
    @Deprecated
    public Map<Integer, String>
    getMutableIndexNames() {
      // Returns the live map, so writes through it change this builder directly.
      return internalGetMutableIndexNames().getMutableMap();
    }
    /**
     * <code>map&lt;int32, string&gt; indexNames = 6;</code>
     */
    public Builder putIndexNames(
        int key,
        String value) {
      // A null value is rejected before the map is copied or touched; a repeated key replaces the
      // old value.
      if (value == null) { throw new NullPointerException("map value"); }
      
      internalGetMutableIndexNames().getMutableMap()
          .put(key, value);
      return this;
    }
    /**
     * <code>map&lt;int32, string&gt; indexNames = 6;</code>
     */

    public Builder putAllIndexNames(
        Map<Integer, String> values) {
      // Adds every entry of values, replacing existing keys, through the same copy-on-write path
      // as putIndexNames.
      internalGetMutableIndexNames().getMutableMap()
          .putAll(values);
      return this;
    }

    /**
     * Starts empty with builder bit 0x40 clear.
     */
    private ByteString rawData_ = ByteString.EMPTY;
    /**
     * <code>required bytes rawData = 8;</code>
     * @return Whether the rawData field is set.
     */
    @Override
    public boolean hasRawData() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>required bytes rawData = 8;</code>
     * @return The rawData.
     */
    @Override
    public ByteString getRawData() {
      return rawData_;
    }
    /**
     * <code>required bytes rawData = 8;</code>
     * @param value The rawData to set.
     * @return This builder for chaining.
     */
    public Builder setRawData(ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Bit 0x40 is the builder's rawData bit, and buildPartial maps it onto the message's bit.
  bitField0_ |= 0x00000040;
      rawData_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required bytes rawData = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearRawData() {
      bitField0_ = (bitField0_ & ~0x00000040);
      // Restores ByteString.EMPTY, the default instance's value, and clears bit 0x40.
      rawData_ = getDefaultInstance().getRawData();
      onChanged();
      return this;
    }
    /**
     * This override and mergeUnknownFields below only narrow the return type; the base class does
     * the work.
     */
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


    // @@protoc_insertion_point(builder_scope:io.lornelix.server.net.message.SelfContentSynchronize)
  }

  // @@protoc_insertion_point(class_scope:io.lornelix.server.net.message.SelfContentSynchronize)
  private static final SelfContentSynchronize DEFAULT_INSTANCE;
  static {
    // Built once when the class loads, with all fields empty and no presence bits. newBuilder,
    // toBuilder, mergeFrom's early return and getDefaultInstanceForType all rely on it.
    DEFAULT_INSTANCE = new SelfContentSynchronize();
  }

  public static SelfContentSynchronize getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * parsePartialFrom runs the stream constructor without checking the six fields; that check comes
   * from AbstractParser's parseFrom methods. parser() and getParserForType return this same
   * object.
   */
  @Deprecated public static final Parser<SelfContentSynchronize>
      PARSER = new AbstractParser<SelfContentSynchronize>() {
    @Override
    public SelfContentSynchronize parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new SelfContentSynchronize(input, extensionRegistry);
    }
  };

  /**
   * Returns the shared PARSER, so every parse goes through the same path.
   */
  public static Parser<SelfContentSynchronize> parser() {
    return PARSER;
  }

  @Override
  public Parser<SelfContentSynchronize> getParserForType() {
    return PARSER;
  }

  /**
   * Returns the shared empty instance that toBuilder and mergeFrom compare against by reference.
   */
  @Override
  public SelfContentSynchronize getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
