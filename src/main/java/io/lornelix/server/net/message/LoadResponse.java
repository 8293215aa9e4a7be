/*
 * Holds one protobuf message with a required request id, a required path and three required 64-bit
 * counts, three optional texts and an int32-to-int64 map, and converts it to and from the protobuf
 * wire format. Bytes come in through PARSER, whose parsePartialFrom runs the private stream
 * constructor. That loop fills the fields and sets one presence bit per non-map field in
 * bitField0_. Messages are assembled in the nested Builder, which keeps its own copies of the same
 * fields and bits; build checks the five required fields through isInitialized. writeTo writes,
 * and getSerializedSize counts, only fields whose bit is set, then the map entries, then unknown
 * fields.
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
 * Protobuf type {@code io.lornelix.server.net.message.LoadResponse}
 */
public  final class LoadResponse extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:io.lornelix.server.net.message.LoadResponse)
    LoadResponseOrBuilder {
private static final long serialVersionUID = 0L;
  // Use LoadResponse.newBuilder() to construct.
  private LoadResponse(GeneratedMessageV3.Builder<?> builder) {
    // Used by Builder.buildPartial, which fills in every field and the presence bits on the new
    // object after this constructor returns.
    super(builder);
  }
  /**
   * Text fields start as empty strings so their getters never return null; numbers stay 0, no
   * presence bit is set and the map stays null until something supplies one. DEFAULT_INSTANCE and
   * newInstance both rely on this state.
   */
  private LoadResponse() {
    path_ = "";
    reason_ = "";
    errorMessage_ = "";
    warningMessage_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Hands the library a fresh message in the same empty state as the default instance, with no
    // field present.
    return new LoadResponse();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Returns the fields read from the wire under numbers the parser switch does not handle, so
    // writeTo can write them back out unchanged.
    return this.unknownFields;
  }
  /**
   * Reads one message from the stream until the end of input or an end-group tag. Each tag is the
   * field number shifted left three bits plus the wire type, so 18 is field 2 with type 2
   * (length-delimited) and 40 is field 5 with type 0 (varint). A field repeated in the stream
   * keeps its last value.
   */
  private LoadResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry fails here, before any byte of the stream is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Flag word for this parse only: bit 0x100 records that the map was already created, so later
    // entries of field 9 go into the same map instead of a new one.
    int mutable_bitField0_ = 0;
    // Collects unrecognised fields; it is built in the finally block, so a parse that fails still
    // leaves the fields gathered so far on the message.
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of the input, which ends the loop through case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 8: {
            // Tag 8 is field 1 as a varint; bit 0x01 marks requestUniqueId present for
            // hasRequestUniqueId, writeTo and isInitialized.
            bitField0_ |= 0x00000001;
            requestUniqueId_ = input.readInt32();
            break;
          }
          case 18: {
            // Text fields keep the raw ByteString with no UTF-8 check; getPath decodes and caches
            // later, so even invalid bytes go back out unchanged on a read-write round trip.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            path_ = bs;
            break;
          }
          // Tags 24, 32 and 40 are fields 3, 4 and 5 as varints, read as signed 64-bit values into
          // the three counters under bits 0x04, 0x08 and 0x10.
          case 24: {
            bitField0_ |= 0x00000004;
            insertCount_ = input.readInt64();
            break;
          }
          case 32: {
            bitField0_ |= 0x00000008;
            errorCount_ = input.readInt64();
            break;
          }
          case 40: {
            bitField0_ |= 0x00000010;
            warningCount_ = input.readInt64();
            break;
          }
          // Tags 50, 58 and 66 are fields 6, 7 and 8, length-delimited and stored raw like path,
          // under bits 0x20, 0x40 and 0x80.
          case 50: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000020;
            reason_ = bs;
            break;
          }
          case 58: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000040;
            errorMessage_ = bs;
            break;
          }
          case 66: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000080;
            warningMessage_ = bs;
            break;
          }
          case 74: {
            // The map is created only when the first entry of field 9 arrives, so a message
            // without entries keeps submittedInsertCounters_ null.
            if (!((mutable_bitField0_ & 0x00000100) != 0)) {
              submittedInsertCounters_ = MapField.newMapField(
                  SubmittedInsertCountersDefaultEntryHolder.defaultEntry);
              mutable_bitField0_ |= 0x00000100;
            }
            // Each entry arrives as a nested message with the key as field 1 and the value as
            // field 2; a missing key or value reads as the entry defaults 0 and 0L. A key sent
            // twice keeps the later value, since put overwrites.
            MapEntry<Integer, Long>
            submittedInsertCounters__ = input.readMessage(
                SubmittedInsertCountersDefaultEntryHolder.defaultEntry.getParserForType(), extensionRegistry);
            submittedInsertCounters_.getMutableMap().put(
                submittedInsertCounters__.getKey(), submittedInsertCounters__.getValue());
            break;
          }
          default: {
            // Unknown tags are stored in unknownFields; parseUnknownField returns false for an
            // end-group tag, which ends this message.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching the partial message lets callers such as Builder.mergeFrom recover the fields
      // read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other read failure is wrapped, so this constructor only throws
      // InvalidProtocolBufferException, again carrying the partial message.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so the unknown fields are set both on a returned
      // message and on an unfinished one attached to an exception.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor is a static field of LornelixProto and is shared with Builder.getDescriptor
    // for reflection.
    return LornelixProto.internal_static_io_lornelix_server_net_message_LoadResponse_descriptor;
  }

  @SuppressWarnings({"rawtypes"})
  @Override
  protected MapField internalGetMapField(
      int number) {
    // Reflection-based map access goes through this switch; field 9 is the only map, so any other
    // number throws.
    switch (number) {
      case 9:
        return internalGetSubmittedInsertCounters();
      default:
        throw new RuntimeException(
            "Invalid map field number: " + number);
    }
  }
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflection accessors to this class and Builder on
    // first use and returns the same table afterwards.
    return LornelixProto.internal_static_io_lornelix_server_net_message_LoadResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            LoadResponse.class, Builder.class);
  }

  /**
   * Presence bits, one per non-map field: 0x01 requestUniqueId, 0x02 path, 0x04 insertCount, 0x08
   * errorCount, 0x10 warningCount, 0x20 reason, 0x40 errorMessage, 0x80 warningMessage. The map
   * has no bit; an empty map is its absent state.
   */
  private int bitField0_;
  public static final int REQUESTUNIQUEID_FIELD_NUMBER = 1;
  private int requestUniqueId_;
  /**
   * <code>required int32 requestUniqueId = 1;</code>
   */
  public boolean hasRequestUniqueId() {
    // Presence comes from bit 0x01, not from the value, so an explicitly set 0 still counts as
    // present.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>required int32 requestUniqueId = 1;</code>
   */
  public int getRequestUniqueId() {
    // Returns 0 when absent, so only hasRequestUniqueId tells an unset field from an explicit 0.
    return requestUniqueId_;
  }

  public static final int PATH_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a ByteString; it is volatile because getPath and getPathBytes swap
   * the stored form after construction, and other threads reading the same message must see a
   * complete object.
   */
  private volatile Object path_;
  /**
   * <code>required string path = 2;</code>
   */
  public boolean hasPath() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>required string path = 2;</code>
   */
  public String getPath() {
    Object ref = path_;
    // A String is returned directly, which is the case after the first successful decode or when
    // set as a String in the builder.
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      // Invalid UTF-8 decodes with replacement characters, and only valid bytes are replaced by
      // the decoded String, so the exact original bytes remain for serialization.
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        path_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string path = 2;</code>
   */
  public ByteString
      getPathBytes() {
    // Reverse of getPath: a String is encoded once and the ByteString cached; the two getters can
    // alternate the stored form without changing its content.
    Object ref = path_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      path_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Field numbers match the tags in the parser: number 3 with the varint type gives 3 << 3 = 24.
   */
  public static final int INSERTCOUNT_FIELD_NUMBER = 3;
  /**
   * Signed 64-bit; under varint encoding a negative count takes ten bytes on the wire.
   */
  private long insertCount_;
  /**
   * <code>required int64 insertCount = 3;</code>
   */
  public boolean hasInsertCount() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <code>required int64 insertCount = 3;</code>
   */
  public long getInsertCount() {
    return insertCount_;
  }

  public static final int ERRORCOUNT_FIELD_NUMBER = 4;
  private long errorCount_;
  /**
   * <code>required int64 errorCount = 4;</code>
   */
  public boolean hasErrorCount() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>required int64 errorCount = 4;</code>
   */
  public long getErrorCount() {
    return errorCount_;
  }

  public static final int WARNINGCOUNT_FIELD_NUMBER = 5;
  private long warningCount_;
  /**
   * <code>required int64 warningCount = 5;</code>
   */
  public boolean hasWarningCount() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>required int64 warningCount = 5;</code>
   */
  public long getWarningCount() {
    return warningCount_;
  }

  public static final int REASON_FIELD_NUMBER = 6;
  /**
   * Same String-or-ByteString storage as path_, but optional: isInitialized does not look at it.
   */
  private volatile Object reason_;
  /**
   * <code>optional string reason = 6;</code>
   */
  public boolean hasReason() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>optional string reason = 6;</code>
   */
  public String getReason() {
    Object ref = reason_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      // Caches the decoded String only for valid UTF-8, as getPath does.
      if (bs.isValidUtf8()) {
        reason_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string reason = 6;</code>
   */
  public ByteString
      getReasonBytes() {
    Object ref = reason_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      reason_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ERRORMESSAGE_FIELD_NUMBER = 7;
  /**
   * Stored and converted like reason_; bit 0x40 tells an empty message that was set from one never
   * set.
   */
  private volatile Object errorMessage_;
  /**
   * <code>optional string errorMessage = 7;</code>
   */
  public boolean hasErrorMessage() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * <code>optional string errorMessage = 7;</code>
   */
  public String getErrorMessage() {
    Object ref = errorMessage_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        errorMessage_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string errorMessage = 7;</code>
   */
  public ByteString
      getErrorMessageBytes() {
    Object ref = errorMessage_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      errorMessage_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int WARNINGMESSAGE_FIELD_NUMBER = 8;
  /**
   * Stored and converted like reason_, under bit 0x80.
   */
  private volatile Object warningMessage_;
  /**
   * <code>optional string warningMessage = 8;</code>
   */
  public boolean hasWarningMessage() {
    return ((bitField0_ & 0x00000080) != 0);
  }
  /**
   * <code>optional string warningMessage = 8;</code>
   */
  public String getWarningMessage() {
    Object ref = warningMessage_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        warningMessage_ = s;
      }
      return s;
    }
  }
  /**
   * <code>optional string warningMessage = 8;</code>
   */
  public ByteString
      getWarningMessageBytes() {
    Object ref = warningMessage_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      warningMessage_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int SUBMITTEDINSERTCOUNTERS_FIELD_NUMBER = 9;
  /**
   * Template entry for field 9 with int32 key default 0 and int64 value default 0L. The JVM
   * initializes this nested class on first access, so the entry descriptor is read from
   * LornelixProto only when the map is first used; parsing, sizing and writing all take entries
   * from it.
   */
  private static final class SubmittedInsertCountersDefaultEntryHolder {
    static final MapEntry<
        Integer, Long> defaultEntry =
            MapEntry
            .<Integer, Long>newDefaultInstance(
                LornelixProto.internal_static_io_lornelix_server_net_message_LoadResponse_SubmittedInsertCountersEntry_descriptor, 
                WireFormat.FieldType.INT32,
                0,
                WireFormat.FieldType.INT64,
                0L);
  }
  /**
   * Null until the parser or buildPartial supplies a map; reads go through
   * internalGetSubmittedInsertCounters instead of this field.
   */
  @SuppressWarnings("serial")
  private MapField<
      Integer, Long> submittedInsertCounters_;
  private MapField<Integer, Long>
  internalGetSubmittedInsertCounters() {
    // An absent map reads as a new empty MapField that is not stored, so callers never see null.
    if (submittedInsertCounters_ == null) {
      return MapField.emptyMapField(
          SubmittedInsertCountersDefaultEntryHolder.defaultEntry);
    }
    return submittedInsertCounters_;
  }

  public int getSubmittedInsertCountersCount() {
    // Counts distinct keys, 0 for an absent map; a key repeated on the wire counts once.
    return internalGetSubmittedInsertCounters().getMap().size();
  }
  /**
   * <code>map&lt;int32, int64&gt; submittedInsertCounters = 9;</code>
   */

  public boolean containsSubmittedInsertCounters(
      int key) {

    return internalGetSubmittedInsertCounters().getMap().containsKey(key);
  }
  /**
   * Use {@link #getSubmittedInsertCountersMap()} instead.
   */
  @Deprecated
  public Map<Integer, Long> getSubmittedInsertCounters() {
    // Returns the same map as getSubmittedInsertCountersMap under the older name.
    return getSubmittedInsertCountersMap();
  }
  /**
   * <code>map&lt;int32, int64&gt; submittedInsertCounters = 9;</code>
   */

  public Map<Integer, Long> getSubmittedInsertCountersMap() {
    // Reading never creates the stored map; an absent field yields an empty map.
    return internalGetSubmittedInsertCounters().getMap();
  }
  /**
   * <code>map&lt;int32, int64&gt; submittedInsertCounters = 9;</code>
   */

  public long getSubmittedInsertCountersOrDefault(
      int key,
      long defaultValue) {

    Map<Integer, Long> map =
        internalGetSubmittedInsertCounters().getMap();
    // The boxed Long is unboxed on return. Example: with entries {7=120}, key 7 gives 120, while
    // key 8 with default -1 gives -1.
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }
  /**
   * <code>map&lt;int32, int64&gt; submittedInsertCounters = 9;</code>
   */

  public long getSubmittedInsertCountersOrThrow(
      int key) {

    Map<Integer, Long> map =
        internalGetSubmittedInsertCounters().getMap();
    // A missing key throws IllegalArgumentException with no message, where the OrDefault variant
    // returns its fallback.
    if (!map.containsKey(key)) {
      throw new IllegalArgumentException();
    }
    return map.get(key);
  }

  /**
   * Cache for isInitialized: -1 not checked yet, 0 missing a required field, 1 complete. It stays
   * valid because no method here changes fields after construction.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The five required fields are checked in field order and the first missing one stores 0; the
    // optional texts and the map are never checked.
    if (!hasRequestUniqueId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasPath()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasInsertCount()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasErrorCount()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasWarningCount()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in field-number order and only when their bit is set, so a present 0 or
    // empty string is written while an absent field is skipped.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt32(1, requestUniqueId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      // writeString accepts either stored form, writing a cached ByteString as is and encoding a
      // String.
      GeneratedMessageV3.writeString(output, 2, path_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      output.writeInt64(3, insertCount_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      output.writeInt64(4, errorCount_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeInt64(5, warningCount_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      GeneratedMessageV3.writeString(output, 6, reason_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      GeneratedMessageV3.writeString(output, 7, errorMessage_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      GeneratedMessageV3.writeString(output, 8, warningMessage_);
    }
    // Each map entry is written as a field 9 sub-message holding key and value; an empty or absent
    // map writes nothing.
    GeneratedMessageV3
      .serializeIntegerMapTo(
        output,
        internalGetSubmittedInsertCounters(),
        SubmittedInsertCountersDefaultEntryHolder.defaultEntry,
        9);
    // Unknown fields go last, so data under numbers this class does not handle passes through.
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until computed; the cached value stays valid since the message does not
    // change after construction.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // Counts a one-byte tag plus the varint; example: requestUniqueId 300 takes 1 + 2 = 3 bytes.
      size += CodedOutputStream
        .computeInt32Size(1, requestUniqueId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(2, path_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(3, insertCount_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(4, errorCount_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(5, warningCount_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += GeneratedMessageV3.computeStringSize(6, reason_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      size += GeneratedMessageV3.computeStringSize(7, errorMessage_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      size += GeneratedMessageV3.computeStringSize(8, warningMessage_);
    }
    // Each entry is rebuilt as a MapEntry to size it as tag 9, length prefix and body. Example:
    // key 1 and value 5 give a 4-byte body (two tags and two one-byte varints), so the entry adds
    // 1 + 1 + 4 = 6 bytes.
    for (Map.Entry<Integer, Long> entry
         : internalGetSubmittedInsertCounters().getMap().entrySet()) {
      MapEntry<Integer, Long>
      submittedInsertCounters__ = SubmittedInsertCountersDefaultEntryHolder.defaultEntry.newBuilderForType()
          .setKey(entry.getKey())
          .setValue(entry.getValue())
          .build();
      size += CodedOutputStream.computeMessageSize(9, submittedInsertCounters__);
    }
    size += unknownFields.getSerializedSize();
    // Stored so that a length prefix computed before writeTo is not recomputed.
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    // Identity short-cut first; an object of another type falls back to the superclass comparison.
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof LoadResponse)) {
      return super.equals(obj);
    }
    LoadResponse other = (LoadResponse) obj;

    // Presence must match before values are compared, so an absent field differs from a present
    // field holding 0 or an empty string.
    if (hasRequestUniqueId() != other.hasRequestUniqueId()) return false;
    if (hasRequestUniqueId()) {
      if (getRequestUniqueId()
          != other.getRequestUniqueId()) return false;
    }
    if (hasPath() != other.hasPath()) return false;
    if (hasPath()) {
      // Texts are compared after decoding, so a ByteString form and a String form with the same
      // text are equal.
      if (!getPath()
          .equals(other.getPath())) return false;
    }
    if (hasInsertCount() != other.hasInsertCount()) return false;
    if (hasInsertCount()) {
      if (getInsertCount()
          != other.getInsertCount()) return false;
    }
    if (hasErrorCount() != other.hasErrorCount()) return false;
    if (hasErrorCount()) {
      if (getErrorCount()
          != other.getErrorCount()) return false;
    }
    if (hasWarningCount() != other.hasWarningCount()) return false;
    if (hasWarningCount()) {
      if (getWarningCount()
          != other.getWarningCount()) return false;
    }
    if (hasReason() != other.hasReason()) return false;
    if (hasReason()) {
      if (!getReason()
          .equals(other.getReason())) return false;
    }
    if (hasErrorMessage() != other.hasErrorMessage()) return false;
    if (hasErrorMessage()) {
      if (!getErrorMessage()
          .equals(other.getErrorMessage())) return false;
    }
    if (hasWarningMessage() != other.hasWarningMessage()) return false;
    if (hasWarningMessage()) {
      if (!getWarningMessage()
          .equals(other.getWarningMessage())) return false;
    }
    // An absent map and an empty one compare equal, since both read as an empty map.
    if (!internalGetSubmittedInsertCounters().equals(
        other.internalGetSubmittedInsertCounters())) return false;
    // Unknown fields count too: the same known fields with different unknown data are not equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // memoizedHashCode of 0 means not computed yet; the first result is cached.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Starts from 41 mixed with the descriptor hash; each present field then adds 37 times the
    // running value plus its number and 53 times that plus its value hash. Example: after the
    // descriptor step gives h, only requestUniqueId 5 present yields 53 * (37 * h + 1) + 5, in
    // wrapping int arithmetic.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasRequestUniqueId()) {
      hash = (37 * hash) + REQUESTUNIQUEID_FIELD_NUMBER;
      hash = (53 * hash) + getRequestUniqueId();
    }
    if (hasPath()) {
      hash = (37 * hash) + PATH_FIELD_NUMBER;
      hash = (53 * hash) + getPath().hashCode();
    }
    if (hasInsertCount()) {
      hash = (37 * hash) + INSERTCOUNT_FIELD_NUMBER;
      // hashLong folds the 64-bit count into an int by XOR of its high and low halves.
      hash = (53 * hash) + Internal.hashLong(
          getInsertCount());
    }
    if (hasErrorCount()) {
      hash = (37 * hash) + ERRORCOUNT_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getErrorCount());
    }
    if (hasWarningCount()) {
      hash = (37 * hash) + WARNINGCOUNT_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getWarningCount());
    }
    if (hasReason()) {
      hash = (37 * hash) + REASON_FIELD_NUMBER;
      hash = (53 * hash) + getReason().hashCode();
    }
    if (hasErrorMessage()) {
      hash = (37 * hash) + ERRORMESSAGE_FIELD_NUMBER;
      hash = (53 * hash) + getErrorMessage().hashCode();
    }
    if (hasWarningMessage()) {
      hash = (37 * hash) + WARNINGMESSAGE_FIELD_NUMBER;
      hash = (53 * hash) + getWarningMessage().hashCode();
    }
    // The map is mixed in only when non-empty, matching equals, which treats absent and empty
    // alike.
    if (!internalGetSubmittedInsertCounters().getMap().isEmpty()) {
      hash = (37 * hash) + SUBMITTEDINSERTCOUNTERS_FIELD_NUMBER;
      hash = (53 * hash) + internalGetSubmittedInsertCounters().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * All parseFrom variants go through PARSER; the library's parseFrom also runs isInitialized and
   * throws when a required field is missing, which parsePartialFrom does not.
   */
  public static LoadResponse parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static LoadResponse parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static LoadResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static LoadResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static LoadResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static LoadResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream variants let I/O failures surface as IOException instead of wrapping them.
   */
  public static LoadResponse parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static LoadResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and parses only that many bytes, so several messages can
   * share one stream; at end of stream it returns null.
   */
  public static LoadResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static LoadResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static LoadResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static LoadResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starts from the default instance, which toBuilder turns into an empty Builder without
    // merging.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(LoadResponse prototype) {
    // Copies only the prototype's present fields, its map entries and its unknown fields into a
    // fresh Builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Only the default instance skips the merge; any other message is merged into a new Builder,
    // which then holds its own presence bits.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder with a parent reports changes to it through onChanged, used when this builder sits
    // inside another builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code io.lornelix.server.net.message.LoadResponse}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:io.lornelix.server.net.message.LoadResponse)
      LoadResponseOrBuilder {
    /**
     * Builder keeps mutable copies of every message field and its own presence bits; buildPartial
     * hands them to a new LoadResponse.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_LoadResponse_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    protected MapField internalGetMapField(
        int number) {
      switch (number) {
        case 9:
          return internalGetSubmittedInsertCounters();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @SuppressWarnings({"rawtypes"})
    @Override
    protected MapField internalGetMutableMapField(
        int number) {
      // Unlike the read variant, reflection writes use the mutable map, which copies a map still
      // shared with a built message.
      switch (number) {
        case 9:
          return internalGetMutableSubmittedInsertCounters();
        default:
          throw new RuntimeException(
              "Invalid map field number: " + number);
      }
    }
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_LoadResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              LoadResponse.class, Builder.class);
    }

    // Construct using io.lornelix.server.net.message.LoadResponse.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // The branch has no body, so construction only sets up the superclass and the field
      // defaults.
      if (LoadResponse.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // Resets each value to its default and clears its bit; the map is emptied through the
      // mutable accessor, which first creates or copies it, so a map already given to a built
      // message keeps its entries.
      super.clear();
      requestUniqueId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000001);
      path_ = "";
      bitField0_ = (bitField0_ & ~0x00000002);
      insertCount_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000004);
      errorCount_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000008);
      warningCount_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000010);
      reason_ = "";
      bitField0_ = (bitField0_ & ~0x00000020);
      errorMessage_ = "";
      bitField0_ = (bitField0_ & ~0x00000040);
      warningMessage_ = "";
      bitField0_ = (bitField0_ & ~0x00000080);
      internalGetMutableSubmittedInsertCounters().clear();
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_LoadResponse_descriptor;
    }

    @Override
    public LoadResponse getDefaultInstanceForType() {
      return LoadResponse.getDefaultInstance();
    }

    @Override
    public LoadResponse build() {
      // Throws when any of the five required fields lacks its bit; buildPartial on its own accepts
      // incomplete messages.
      LoadResponse result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public LoadResponse buildPartial() {
      LoadResponse result = new LoadResponse(this);
      // Bits are copied one by one into to_bitField0_, and numbers only when present, so absent
      // numbers keep the new message's 0.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.requestUniqueId_ = requestUniqueId_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        to_bitField0_ |= 0x00000002;
      }
      // Texts are copied in whatever form they hold, present or not; getters on the result return
      // that value even when has-methods say absent.
      result.path_ = path_;
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.insertCount_ = insertCount_;
        to_bitField0_ |= 0x00000004;
      }
      if (((from_bitField0_ & 0x00000008) != 0)) {
        result.errorCount_ = errorCount_;
        to_bitField0_ |= 0x00000008;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.warningCount_ = warningCount_;
        to_bitField0_ |= 0x00000010;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        to_bitField0_ |= 0x00000020;
      }
      result.reason_ = reason_;
      if (((from_bitField0_ & 0x00000040) != 0)) {
        to_bitField0_ |= 0x00000040;
      }
      result.errorMessage_ = errorMessage_;
      if (((from_bitField0_ & 0x00000080) != 0)) {
        to_bitField0_ |= 0x00000080;
      }
      result.warningMessage_ = warningMessage_;
      // The builder's MapField object itself moves to the message and is made immutable; the
      // builder keeps the reference, and its next mutation copies it, so the built message's map
      // does not change afterwards.
      result.submittedInsertCounters_ = internalGetSubmittedInsertCounters();
      result.submittedInsertCounters_.makeImmutable();
      // The bit word is assigned after all values, so the result's has-methods match the builder's
      // bits at this point.
      result.bitField0_ = to_bitField0_;
      // onBuilt marks the builder clean for a parent that listens through onChanged.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    /**
     * These overrides only forward to the superclass, returning Builder so calls can be chained.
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
      // A LoadResponse takes the typed merge below; other messages go through the superclass's
      // reflection-based merge.
      if (other instanceof LoadResponse) {
        return mergeFrom((LoadResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(LoadResponse other) {
      // Merging the default instance changes nothing, so it returns before onChanged.
      if (other == LoadResponse.getDefaultInstance()) return this;
      if (other.hasRequestUniqueId()) {
        setRequestUniqueId(other.getRequestUniqueId());
      }
      if (other.hasPath()) {
        // Texts are copied in their raw stored form without decoding; an existing value is
        // replaced, not appended to.
        bitField0_ |= 0x00000002;
        path_ = other.path_;
        onChanged();
      }
      if (other.hasInsertCount()) {
        setInsertCount(other.getInsertCount());
      }
      if (other.hasErrorCount()) {
        setErrorCount(other.getErrorCount());
      }
      if (other.hasWarningCount()) {
        setWarningCount(other.getWarningCount());
      }
      if (other.hasReason()) {
        bitField0_ |= 0x00000020;
        reason_ = other.reason_;
        onChanged();
      }
      if (other.hasErrorMessage()) {
        bitField0_ |= 0x00000040;
        errorMessage_ = other.errorMessage_;
        onChanged();
      }
      if (other.hasWarningMessage()) {
        bitField0_ |= 0x00000080;
        warningMessage_ = other.warningMessage_;
        onChanged();
      }
      // Entries from other are put into this map after it is created or copied, so a key in both
      // ends with other's value.
      internalGetMutableSubmittedInsertCounters().mergeFrom(
          other.internalGetSubmittedInsertCounters());
      // Combines other's unknown fields with those already in the builder.
      this.mergeUnknownFields(other.unknownFields);
      // Runs even when other had no present field, as long as other is not the default instance.
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // No cache here, unlike the message, because builder fields can change between calls.
      if (!hasRequestUniqueId()) {
        return false;
      }
      if (!hasPath()) {
        return false;
      }
      if (!hasInsertCount()) {
        return false;
      }
      if (!hasErrorCount()) {
        return false;
      }
      if (!hasWarningCount()) {
        return false;
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // parsePartialFrom skips the required-field check, so a message missing some still merges;
      // build reports them later.
      LoadResponse parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error the fields read so far come from the exception and are merged in the
        // finally block before the error is rethrown, so the builder keeps partial data.
        parsedMessage = (LoadResponse) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Builder presence bits, using the same masks as the message's bitField0_.
     */
    private int bitField0_;

    private int requestUniqueId_ ;
    /**
     * <code>required int32 requestUniqueId = 1;</code>
     */
    public boolean hasRequestUniqueId() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <code>required int32 requestUniqueId = 1;</code>
     */
    public int getRequestUniqueId() {
      return requestUniqueId_;
    }
    /**
     * <code>required int32 requestUniqueId = 1;</code>
     */
    public Builder setRequestUniqueId(int value) {
      // Sets the bit along with the value, so build counts the field present even for 0.
      bitField0_ |= 0x00000001;
      requestUniqueId_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int32 requestUniqueId = 1;</code>
     */
    public Builder clearRequestUniqueId() {
      bitField0_ = (bitField0_ & ~0x00000001);
      requestUniqueId_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as an empty String; setPathBytes or a merge can later store a ByteString here.
     */
    private Object path_ = "";
    /**
     * <code>required string path = 2;</code>
     */
    public boolean hasPath() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>required string path = 2;</code>
     */
    public String getPath() {
      Object ref = path_;
      // Same decode and cache-if-valid step as the message's getPath, on a field that is not
      // volatile here.
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          path_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string path = 2;</code>
     */
    public ByteString
        getPathBytes() {
      Object ref = path_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        path_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string path = 2;</code>
     */
    public Builder setPath(
        String value) {
      // Null is rejected before the bit is set, so a failed call leaves the builder unchanged.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
      path_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string path = 2;</code>
     */
    public Builder clearPath() {
      bitField0_ = (bitField0_ & ~0x00000002);
      // Restores the default instance's value, the empty string set in the private constructor.
      path_ = getDefaultInstance().getPath();
      onChanged();
      return this;
    }
    /**
     * <code>required string path = 2;</code>
     */
    public Builder setPathBytes(
        ByteString value) {
      // The bytes are stored without a UTF-8 check; getPath later decodes them, replacing invalid
      // sequences.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
      path_ = value;
      onChanged();
      return this;
    }

    private long insertCount_ ;
    /**
     * <code>required int64 insertCount = 3;</code>
     */
    public boolean hasInsertCount() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <code>required int64 insertCount = 3;</code>
     */
    public long getInsertCount() {
      return insertCount_;
    }
    /**
     * <code>required int64 insertCount = 3;</code>
     */
    public Builder setInsertCount(long value) {
      // Any long is accepted, including negative values, which take ten bytes on the wire.
      bitField0_ |= 0x00000004;
      insertCount_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 insertCount = 3;</code>
     */
    public Builder clearInsertCount() {
      bitField0_ = (bitField0_ & ~0x00000004);
      insertCount_ = 0L;
      onChanged();
      return this;
    }

    private long errorCount_ ;
    /**
     * <code>required int64 errorCount = 4;</code>
     */
    public boolean hasErrorCount() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>required int64 errorCount = 4;</code>
     */
    public long getErrorCount() {
      return errorCount_;
    }
    /**
     * <code>required int64 errorCount = 4;</code>
     */
    public Builder setErrorCount(long value) {
      bitField0_ |= 0x00000008;
      errorCount_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 errorCount = 4;</code>
     */
    public Builder clearErrorCount() {
      bitField0_ = (bitField0_ & ~0x00000008);
      errorCount_ = 0L;
      onChanged();
      return this;
    }

    private long warningCount_ ;
    /**
     * <code>required int64 warningCount = 5;</code>
     */
    public boolean hasWarningCount() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>required int64 warningCount = 5;</code>
     */
    public long getWarningCount() {
      return warningCount_;
    }
    /**
     * <code>required int64 warningCount = 5;</code>
     */
    public Builder setWarningCount(long value) {
      bitField0_ |= 0x00000010;
      warningCount_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 warningCount = 5;</code>
     */
    public Builder clearWarningCount() {
      bitField0_ = (bitField0_ & ~0x00000010);
      warningCount_ = 0L;
      onChanged();
      return this;
    }

    private Object reason_ = "";
    /**
     * <code>optional string reason = 6;</code>
     */
    public boolean hasReason() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>optional string reason = 6;</code>
     */
    public String getReason() {
      Object ref = reason_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          reason_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string reason = 6;</code>
     */
    public ByteString
        getReasonBytes() {
      Object ref = reason_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        reason_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string reason = 6;</code>
     */
    public Builder setReason(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Marks reason present; hasReason and writeTo then include it even when it is empty.
  bitField0_ |= 0x00000020;
      reason_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string reason = 6;</code>
     */
    public Builder clearReason() {
      bitField0_ = (bitField0_ & ~0x00000020);
      reason_ = getDefaultInstance().getReason();
      onChanged();
      return this;
    }
    /**
     * <code>optional string reason = 6;</code>
     */
    public Builder setReasonBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000020;
      reason_ = value;
      onChanged();
      return this;
    }

    private Object errorMessage_ = "";
    /**
     * <code>optional string errorMessage = 7;</code>
     */
    public boolean hasErrorMessage() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>optional string errorMessage = 7;</code>
     */
    public String getErrorMessage() {
      Object ref = errorMessage_;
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
     * <code>optional string errorMessage = 7;</code>
     */
    public ByteString
        getErrorMessageBytes() {
      Object ref = errorMessage_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        errorMessage_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string errorMessage = 7;</code>
     */
    public Builder setErrorMessage(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
      errorMessage_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string errorMessage = 7;</code>
     */
    public Builder clearErrorMessage() {
      bitField0_ = (bitField0_ & ~0x00000040);
      errorMessage_ = getDefaultInstance().getErrorMessage();
      onChanged();
      return this;
    }
    /**
     * <code>optional string errorMessage = 7;</code>
     */
    public Builder setErrorMessageBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
      errorMessage_ = value;
      onChanged();
      return this;
    }

    private Object warningMessage_ = "";
    /**
     * <code>optional string warningMessage = 8;</code>
     */
    public boolean hasWarningMessage() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * <code>optional string warningMessage = 8;</code>
     */
    public String getWarningMessage() {
      Object ref = warningMessage_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          warningMessage_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>optional string warningMessage = 8;</code>
     */
    public ByteString
        getWarningMessageBytes() {
      Object ref = warningMessage_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        warningMessage_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>optional string warningMessage = 8;</code>
     */
    public Builder setWarningMessage(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
      warningMessage_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>optional string warningMessage = 8;</code>
     */
    public Builder clearWarningMessage() {
      bitField0_ = (bitField0_ & ~0x00000080);
      warningMessage_ = getDefaultInstance().getWarningMessage();
      onChanged();
      return this;
    }
    /**
     * <code>optional string warningMessage = 8;</code>
     */
    public Builder setWarningMessageBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
      warningMessage_ = value;
      onChanged();
      return this;
    }

    /**
     * Null until first mutation; after buildPartial the same MapField is shared with the built
     * message in immutable form.
     */
    private MapField<
        Integer, Long> submittedInsertCounters_;
    private MapField<Integer, Long>
        internalGetSubmittedInsertCounters() {
      if (submittedInsertCounters_ == null) {
        return MapField.emptyMapField(
            SubmittedInsertCountersDefaultEntryHolder.defaultEntry);
      }
      return submittedInsertCounters_;
    }
    private MapField<Integer, Long>
        internalGetMutableSubmittedInsertCounters() {
      // onChanged runs before any edit, so every mutating call notifies a parent, even one that
      // leaves the map unchanged.
      onChanged();;
      if (submittedInsertCounters_ == null) {
        submittedInsertCounters_ = MapField.newMapField(
            SubmittedInsertCountersDefaultEntryHolder.defaultEntry);
      }
      // Copy-on-write: a MapField made immutable by buildPartial is replaced by a mutable copy
      // before edits, leaving the built message's map as it was.
      if (!submittedInsertCounters_.isMutable()) {
        submittedInsertCounters_ = submittedInsertCounters_.copy();
      }
      return submittedInsertCounters_;
    }

    public int getSubmittedInsertCountersCount() {
      return internalGetSubmittedInsertCounters().getMap().size();
    }
    /**
     * <code>map&lt;int32, int64&gt; submittedInsertCounters = 9;</code>
     */

    public boolean containsSubmittedInsertCounters(
        int key) {

      return internalGetSubmittedInsertCounters().getMap().containsKey(key);
    }
    /**
     * Use {@link #getSubmittedInsertCountersMap()} instead.
     */
    @Deprecated
    public Map<Integer, Long> getSubmittedInsertCounters() {
      return getSubmittedInsertCountersMap();
    }
    /**
     * <code>map&lt;int32, int64&gt; submittedInsertCounters = 9;</code>
     */

    public Map<Integer, Long> getSubmittedInsertCountersMap() {
      return internalGetSubmittedInsertCounters().getMap();
    }
    /**
     * <code>map&lt;int32, int64&gt; submittedInsertCounters = 9;</code>
     */

    public long getSubmittedInsertCountersOrDefault(
        int key,
        long defaultValue) {

      Map<Integer, Long> map =
          internalGetSubmittedInsertCounters().getMap();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <code>map&lt;int32, int64&gt; submittedInsertCounters = 9;</code>
     */

    public long getSubmittedInsertCountersOrThrow(
        int key) {

      Map<Integer, Long> map =
          internalGetSubmittedInsertCounters().getMap();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return map.get(key);
    }

    /**
     * Clearing first creates or copies the map, so an earlier built message keeps its entries.
     */
    public Builder clearSubmittedInsertCounters() {
      internalGetMutableSubmittedInsertCounters().getMutableMap()
          .clear();
      return this;
    }
    /**
     * <code>map&lt;int32, int64&gt; submittedInsertCounters = 9;</code>
     */

    public Builder removeSubmittedInsertCounters(
        int key) {

      // Removing an absent key leaves the map unchanged.
      internalGetMutableSubmittedInsertCounters().getMutableMap()
          .remove(key);
      return this;
    }
    /**
     * Use alternate mutation accessors instead.
     */
    @Deprecated
    public Map<Integer, Long>
        getMutableSubmittedInsertCounters() {
      // Returns the builder's mutable map itself, so changes made through it land in the builder
      // without the put and remove methods.
      return internalGetMutableSubmittedInsertCounters().getMutableMap();
    }
    /**
     * <code>map&lt;int32, int64&gt; submittedInsertCounters = 9;</code>
     */
    public Builder putSubmittedInsertCounters(
        int key,
        long value) {


      // An existing key is overwritten; example: put(3, 10) then put(3, 12) leaves {3=12}.
      internalGetMutableSubmittedInsertCounters().getMutableMap()
          .put(key, value);
      return this;
    }
    /**
     * <code>map&lt;int32, int64&gt; submittedInsertCounters = 9;</code>
     */

    public Builder putAllSubmittedInsertCounters(
        Map<Integer, Long> values) {
      // Adds every pair of values, overwriting keys that already exist.
      internalGetMutableSubmittedInsertCounters().getMutableMap()
          .putAll(values);
      return this;
    }
    /**
     * setUnknownFields replaces the whole set, while mergeUnknownFields below combines it with the
     * existing one.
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


    // @@protoc_insertion_point(builder_scope:io.lornelix.server.net.message.LoadResponse)
  }

  // @@protoc_insertion_point(class_scope:io.lornelix.server.net.message.LoadResponse)
  private static final LoadResponse DEFAULT_INSTANCE;
  static {
    // Built with the private constructor, so every field is absent with values 0 or empty and no
    // map; newBuilder and the clear methods read defaults from it.
    DEFAULT_INSTANCE = new LoadResponse();
  }

  public static LoadResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Deprecated public static final Parser<LoadResponse>
      PARSER = new AbstractParser<LoadResponse>() {
    @Override
    public LoadResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Every parse path ends in the stream constructor, which does not check required fields;
      // parseFrom adds that check.
      return new LoadResponse(input, extensionRegistry);
    }
  };

  /**
   * Returns the same object as the deprecated PARSER field.
   */
  public static Parser<LoadResponse> parser() {
    return PARSER;
  }

  @Override
  public Parser<LoadResponse> getParserForType() {
    // Lets library code parse this type from an instance without naming the class.
    return PARSER;
  }

  @Override
  public LoadResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
