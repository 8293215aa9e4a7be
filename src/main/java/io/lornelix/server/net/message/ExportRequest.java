/*
 * Holds one export request as a protocol buffers message with nine fields: a request number,
 * schema, table and optional index names, a destination folder, an export format, an optional
 * field separator, a metadata-only flag and a user. Bytes come in through the static parseFrom
 * methods and PARSER, which run the tag-reading constructor, and go out through writeTo, sized in
 * advance by getSerializedSize. Whether each field is present is kept as one bit in bitField0_,
 * and that bit drives the has-methods, serialization, equals, hashCode and the required-field
 * check in isInitialized. Values are set only through the nested Builder, whose build refuses a
 * message that lacks any of the seven required fields.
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
 * Message class. Its string fields hold either a String or a ByteString and switch between the two
 * on first access, so the only internal state that changes after construction is that cached form
 * and the memoized size, hash and initialization results.
 */
public final class ExportRequest extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:io.lornelix.server.net.message.ExportRequest)
    ExportRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use ExportRequest.newBuilder() to construct.
  private ExportRequest(GeneratedMessageV3.Builder<?> builder) {
    // Leaves every field at its Java default (0, false or null) and sets no presence bits; only
    // buildPartial calls this, and it fills every string field and the bit word right afterwards.
    super(builder);
  }
  /**
   * Sets all seven string fields to the empty string so a getter never casts or decodes a null
   * reference. Presence bits stay clear, so every has-method returns false on an instance made
   * here.
   */
  private ExportRequest() {
    schemaName_ = "";
    tableName_ = "";
    indexName_ = "";
    destinationFolder_ = "";
    exportType_ = "";
    customSeparator_ = "";
    user_ = "";
  }

  /**
   * Hands the base class an empty instance built by the no-argument constructor, so all strings
   * start as "" and no field counts as present.
   */
  @Override
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new ExportRequest();
  }

  /**
   * Returns the tags the parsing constructor did not recognise, or those carried over from a
   * builder; writeTo appends them after the known fields, so unrecognised data survives a
   * parse-and-write round trip.
   */
  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return unknownFields;
  }
  /**
   * Decodes one message from the stream by reading tags until end of input or an end-group tag. A
   * field that appears more than once keeps its last value, because each case simply overwrites
   * the field and sets its bit again.
   */
  private ExportRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-argument constructor first so string fields absent from the input still read as
    // "" rather than null.
    this();
    // A null registry is rejected before any bytes are read, even though no known field uses
    // extensions.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at the end of the input, which the first case turns into loop exit.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // A tag is the field number shifted left three bits OR the wire type: field 1 as a
          // varint gives 1<<3|0 = 8.
          case 8: {
            bitField0_ |= 0x00000001;
            requestUniqueId_ = input.readInt32();
            break;
          }
          // Field 2, length-delimited: 2<<3|2 = 18. The raw bytes are stored without UTF-8
          // checking; the check happens later, when getSchemaName first decodes them.
          case 18: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            schemaName_ = bs;
            break;
          }
          // Field 3 follows the same rule, 3<<3|2 = 26, and likewise keeps its bytes undecoded
          // until the getter runs; fields 4 to 7 use 34, 42, 50 and 58.
          case 26: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000004;
            tableName_ = bs;
            break;
          }
          case 34: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000008;
            indexName_ = bs;
            break;
          }
          case 42: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000010;
            destinationFolder_ = bs;
            break;
          }
          case 50: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000020;
            exportType_ = bs;
            break;
          }
          case 58: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000040;
            customSeparator_ = bs;
            break;
          }
          // Field 8 as a varint: 8<<3|0 = 64. Any nonzero varint reads as true.
          case 64: {
            bitField0_ |= 0x00000080;
            onlyMetadata_ = input.readBool();
            break;
          }
          // Field 9, length-delimited: 9<<3|2 = 74, again stored as raw bytes.
          case 74: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000100;
            user_ = bs;
            break;
          }
          // Any other tag lands here, including a known field number sent with the wrong wire
          // type: field 1 sent length-delimited arrives as 1<<3|2 = 10, is not matched by case 8
          // and is kept as an unknown field instead of setting requestUniqueId_.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              // parseUnknownField returns false on an end-group tag, which ends this message's
              // fields.
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message to the exception so a caller such as Builder.mergeFrom
      // can still merge whatever was decoded before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O failures are wrapped into the same exception type so callers handle one kind of
      // error and still get the partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and on failure alike, so the partial message handed out by the exception
      // also carries a built, unmodifiable unknown-field set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * The message's schema description comes from a static field of LornelixProto;
   * Builder.getDescriptor and getDescriptorForType return the same object, and hashCode mixes its
   * hash in.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_ExportRequest_descriptor;
  }

  /**
   * Binds the reflection accessors in the shared table to this class and its Builder before
   * returning it, which the base class needs for descriptor-driven get and set calls.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_ExportRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ExportRequest.class, Builder.class);
  }

  /**
   * Presence bits, one per field in field-number order: 0x001 requestUniqueId up to 0x100 user.
   * For example, a message with only fields 1 and 8 set holds 0x081.
   */
  private int bitField0_;
  public static final int REQUESTUNIQUEID_FIELD_NUMBER = 1;
  /**
   * Holds 0 when unset, so only hasRequestUniqueId tells an explicit 0 apart from an absent value.
   */
  private int requestUniqueId_;
  /**
   * <pre>
   * 该请求顺序号
   * </pre>
   *
   * <code>required int32 requestUniqueId = 1;</code>
   */
  public boolean hasRequestUniqueId() {
    // True only when the value came from parsing or a builder setter or merge, even if that value
    // was 0.
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * 该请求顺序号
   * </pre>
   *
   * <code>required int32 requestUniqueId = 1;</code>
   */
  public int getRequestUniqueId() {
    // Returns 0 for an absent field; check hasRequestUniqueId first when absence matters.
    return requestUniqueId_;
  }

  public static final int SCHEMANAME_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a ByteString; volatile so another thread sees the cached conversion
   * written by a getter.
   */
  private volatile Object schemaName_;
  /**
   * <pre>
   * schema名称
   * </pre>
   *
   * <code>required string schemaName = 2;</code>
   */
  public boolean hasSchemaName() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <pre>
   * schema名称
   * </pre>
   *
   * <code>required string schemaName = 2;</code>
   */
  public String getSchemaName() {
    // If the stored value is still bytes, decodes them as UTF-8 and returns the result; the
    // decoded String replaces the bytes only when they are valid UTF-8.
    Object ref = schemaName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      // Invalid bytes are left in place so getSchemaNameBytes and writeTo keep emitting the exact
      // bytes received, rather than a re-encoding of the decoded text with replacement characters.
      if (bs.isValidUtf8()) {
        schemaName_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * schema名称
   * </pre>
   *
   * <code>required string schemaName = 2;</code>
   */
  public ByteString
      getSchemaNameBytes() {
    // The reverse of getSchemaName: a stored String is encoded to UTF-8 once and the ByteString is
    // cached in its place, so later byte reads and serialization skip the encoding.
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

  public static final int TABLENAME_FIELD_NUMBER = 3;
  /**
   * Same String-or-ByteString storage and lazy caching as schemaName_; getTableName and
   * getTableNameBytes convert and cache in the same way.
   */
  private volatile Object tableName_;
  /**
   * <pre>
   * 表名
   * </pre>
   *
   * <code>required string tableName = 3;</code>
   */
  public boolean hasTableName() {
    // Required field: isInitialized returns false while this bit is clear.
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <pre>
   * 表名
   * </pre>
   *
   * <code>required string tableName = 3;</code>
   */
  public String getTableName() {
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
   * <pre>
   * 表名
   * </pre>
   *
   * <code>required string tableName = 3;</code>
   */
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

  public static final int INDEXNAME_FIELD_NUMBER = 4;
  /**
   * Same lazy storage as schemaName_, but optional: isInitialized never checks hasIndexName, so a
   * request with no index is still complete.
   */
  private volatile Object indexName_;
  /**
   * <pre>
   * 索引名称
   * </pre>
   *
   * <code>optional string indexName = 4;</code>
   */
  public boolean hasIndexName() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <pre>
   * 索引名称
   * </pre>
   *
   * <code>optional string indexName = 4;</code>
   */
  public String getIndexName() {
    Object ref = indexName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        indexName_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * 索引名称
   * </pre>
   *
   * <code>optional string indexName = 4;</code>
   */
  public ByteString
      getIndexNameBytes() {
    Object ref = indexName_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      indexName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int DESTINATIONFOLDER_FIELD_NUMBER = 5;
  /**
   * Same lazy String-or-ByteString storage as the other string fields; required.
   */
  private volatile Object destinationFolder_;
  /**
   * <pre>
   * 导出的目标文件
   * </pre>
   *
   * <code>required string destinationFolder = 5;</code>
   */
  public boolean hasDestinationFolder() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <pre>
   * 导出的目标文件
   * </pre>
   *
   * <code>required string destinationFolder = 5;</code>
   */
  public String getDestinationFolder() {
    Object ref = destinationFolder_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        destinationFolder_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * 导出的目标文件
   * </pre>
   *
   * <code>required string destinationFolder = 5;</code>
   */
  public ByteString
      getDestinationFolderBytes() {
    Object ref = destinationFolder_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      destinationFolder_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int EXPORTTYPE_FIELD_NUMBER = 6;
  /**
   * Same lazy storage; required, so build fails when no export type was set.
   */
  private volatile Object exportType_;
  /**
   * <pre>
   * 导出数据格式
   * </pre>
   *
   * <code>required string exportType = 6;</code>
   */
  public boolean hasExportType() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <pre>
   * 导出数据格式
   * </pre>
   *
   * <code>required string exportType = 6;</code>
   */
  public String getExportType() {
    Object ref = exportType_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        exportType_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * 导出数据格式
   * </pre>
   *
   * <code>required string exportType = 6;</code>
   */
  public ByteString
      getExportTypeBytes() {
    Object ref = exportType_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      exportType_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int CUSTOMSEPARATOR_FIELD_NUMBER = 7;
  /**
   * Same lazy storage; optional, so an unset separator reads as "" and does not block build.
   */
  private volatile Object customSeparator_;
  /**
   * <pre>
   * 导出文件的自定义字段分割符
   * </pre>
   *
   * <code>optional string customSeparator = 7;</code>
   */
  public boolean hasCustomSeparator() {
    // Bit 0x40; its absence neither blocks isInitialized nor writes anything in writeTo.
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * <pre>
   * 导出文件的自定义字段分割符
   * </pre>
   *
   * <code>optional string customSeparator = 7;</code>
   */
  public String getCustomSeparator() {
    Object ref = customSeparator_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        customSeparator_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * 导出文件的自定义字段分割符
   * </pre>
   *
   * <code>optional string customSeparator = 7;</code>
   */
  public ByteString
      getCustomSeparatorBytes() {
    Object ref = customSeparator_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      customSeparator_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ONLYMETADATA_FIELD_NUMBER = 8;
  /**
   * Holds false when unset; hasOnlyMetadata separates an explicit false from absence.
   */
  private boolean onlyMetadata_;
  /**
   * <pre>
   * 是否仅导出schema
   * </pre>
   *
   * <code>required bool onlyMetadata = 8;</code>
   */
  public boolean hasOnlyMetadata() {
    // Required: a request that never set this flag fails isInitialized even though getOnlyMetadata
    // would return false.
    return ((bitField0_ & 0x00000080) != 0);
  }
  /**
   * <pre>
   * 是否仅导出schema
   * </pre>
   *
   * <code>required bool onlyMetadata = 8;</code>
   */
  public boolean getOnlyMetadata() {
    return onlyMetadata_;
  }

  public static final int USER_FIELD_NUMBER = 9;
  /**
   * Same lazy String-or-ByteString storage as schemaName_; required.
   */
  private volatile Object user_;
  /**
   * <code>required string user = 9;</code>
   */
  public boolean hasUser() {
    return ((bitField0_ & 0x00000100) != 0);
  }
  /**
   * <code>required string user = 9;</code>
   */
  public String getUser() {
    Object ref = user_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        user_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string user = 9;</code>
   */
  public ByteString
      getUserBytes() {
    Object ref = user_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      user_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Cache of the required-field check: -1 not yet computed, 0 incomplete, 1 complete. The fields
   * it depends on cannot change after construction through this class's methods, so the answer is
   * stored once.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    // Returns a cached answer at once; only the first call walks the checks below.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Checks the seven required fields in field order and stops at the first missing one;
    // indexName and customSeparator are not checked.
    if (!hasRequestUniqueId()) {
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
    if (!hasDestinationFolder()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasExportType()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasOnlyMetadata()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasUser()) {
      memoizedIsInitialized = 0;
      return false;
    }
    // Reached only when all seven required bits are set.
    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes only fields whose presence bit is set, in ascending field number, and then appends the
   * unknown fields; an unset optional field costs no bytes.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Example: requestUniqueId 5 becomes the two bytes 0x08 0x05, the tag for field 1 followed by
    // the varint value.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt32(1, requestUniqueId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      // Accepts either stored form: a String is UTF-8 encoded while writing, a ByteString is
      // written as is.
      GeneratedMessageV3.writeString(output, 2, schemaName_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      GeneratedMessageV3.writeString(output, 3, tableName_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      GeneratedMessageV3.writeString(output, 4, indexName_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      GeneratedMessageV3.writeString(output, 5, destinationFolder_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      GeneratedMessageV3.writeString(output, 6, exportType_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      GeneratedMessageV3.writeString(output, 7, customSeparator_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      output.writeBool(8, onlyMetadata_);
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      GeneratedMessageV3.writeString(output, 9, user_);
    }
    // Unknown fields go last, so their bytes follow all known fields regardless of where they
    // appeared in the input.
    unknownFields.writeTo(output);
  }

  /**
   * Computes the exact byte count writeTo will produce, adding the same fields under the same
   * presence checks.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // memoizedSize starts at -1 in the base class; any other value is a finished result from an
    // earlier call.
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // Tag plus varint: value 5 takes 1 + 1 = 2 bytes, while a negative value such as -1 is
      // sign-extended to a ten-byte varint, giving 11.
      size += CodedOutputStream
        .computeInt32Size(1, requestUniqueId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      // Tag, length varint and UTF-8 bytes: schemaName "abc" takes 1 + 1 + 3 = 5 bytes.
      size += GeneratedMessageV3.computeStringSize(2, schemaName_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += GeneratedMessageV3.computeStringSize(3, tableName_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += GeneratedMessageV3.computeStringSize(4, indexName_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += GeneratedMessageV3.computeStringSize(5, destinationFolder_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += GeneratedMessageV3.computeStringSize(6, exportType_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      size += GeneratedMessageV3.computeStringSize(7, customSeparator_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      // Always 2 bytes when present: one for the tag 64 and one for the 0 or 1.
      size += CodedOutputStream
        .computeBoolSize(8, onlyMetadata_);
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      size += GeneratedMessageV3.computeStringSize(9, user_);
    }
    // Unknown fields add their own encoded size so the total matches what writeTo emits.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof ExportRequest)) {
      // Objects of other types fall back to the base-class comparison instead of returning false
      // directly.
      return super.equals(obj);
    }
    ExportRequest other = (ExportRequest) obj;

    // Presence is compared first, so one request with requestUniqueId explicitly 0 and one without
    // it are unequal.
    if (hasRequestUniqueId() != other.hasRequestUniqueId()) return false;
    if (hasRequestUniqueId()) {
      if (getRequestUniqueId()
          != other.getRequestUniqueId()) return false;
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
    if (hasIndexName() != other.hasIndexName()) return false;
    if (hasIndexName()) {
      if (!getIndexName()
          .equals(other.getIndexName())) return false;
    }
    if (hasDestinationFolder() != other.hasDestinationFolder()) return false;
    if (hasDestinationFolder()) {
      if (!getDestinationFolder()
          .equals(other.getDestinationFolder())) return false;
    }
    if (hasExportType() != other.hasExportType()) return false;
    if (hasExportType()) {
      if (!getExportType()
          .equals(other.getExportType())) return false;
    }
    if (hasCustomSeparator() != other.hasCustomSeparator()) return false;
    if (hasCustomSeparator()) {
      if (!getCustomSeparator()
          .equals(other.getCustomSeparator())) return false;
    }
    if (hasOnlyMetadata() != other.hasOnlyMetadata()) return false;
    if (hasOnlyMetadata()) {
      if (getOnlyMetadata()
          != other.getOnlyMetadata()) return false;
    }
    if (hasUser() != other.hasUser()) return false;
    if (hasUser()) {
      if (!getUser()
          .equals(other.getUser())) return false;
    }
    // Unknown fields count too: two requests with identical known fields but different extra tags
    // are unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // 0 marks "not computed"; a hash that happens to come out as 0 is simply recomputed on each
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Mixes in the descriptor's hash so messages of different types with the same field values are
    // unlikely to collide.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasRequestUniqueId()) {
      // Each present field adds its field number, then its value, with different multipliers, so
      // the same value in two different fields changes the hash differently; absent fields add
      // nothing, matching equals.
      hash = (37 * hash) + REQUESTUNIQUEID_FIELD_NUMBER;
      hash = (53 * hash) + getRequestUniqueId();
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
    if (hasDestinationFolder()) {
      hash = (37 * hash) + DESTINATIONFOLDER_FIELD_NUMBER;
      hash = (53 * hash) + getDestinationFolder().hashCode();
    }
    if (hasExportType()) {
      hash = (37 * hash) + EXPORTTYPE_FIELD_NUMBER;
      hash = (53 * hash) + getExportType().hashCode();
    }
    if (hasCustomSeparator()) {
      hash = (37 * hash) + CUSTOMSEPARATOR_FIELD_NUMBER;
      hash = (53 * hash) + getCustomSeparator().hashCode();
    }
    if (hasOnlyMetadata()) {
      hash = (37 * hash) + ONLYMETADATA_FIELD_NUMBER;
      // Booleans go through Internal.hashBoolean, which maps true and false to fixed distinct
      // integers.
      hash = (53 * hash) + Internal.hashBoolean(
          getOnlyMetadata());
    }
    if (hasUser()) {
      hash = (37 * hash) + USER_FIELD_NUMBER;
      hash = (53 * hash) + getUser().hashCode();
    }
    // Unknown fields are folded in last, consistent with equals comparing them.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The byte-source overloads below hand off to PARSER and report malformed input, including
   * missing required fields, as InvalidProtocolBufferException.
   */
  public static ExportRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ExportRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ExportRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ExportRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ExportRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ExportRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * Stream overloads go through parseWithIOException so an I/O failure reaches the caller as the
   * original IOException rather than wrapped.
   */
  public static ExportRequest parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static ExportRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix first and then exactly that many bytes, so several requests can
   * follow one another on one stream; returns null if the stream is already at its end.
   */
  public static ExportRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static ExportRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Parses directly from a stream the caller already wraps, again letting I/O errors through
   * unwrapped.
   */
  public static ExportRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static ExportRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Starts from the default instance, so the builder begins with every field unset and strings set
   * to "".
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * A fresh builder with every present field of the prototype copied in; absent prototype fields
   * stay unset.
   */
  public static Builder newBuilder(ExportRequest prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * The default instance has nothing to copy, so it gets a bare builder; any other message is
   * merged into a new builder, which can then be changed without touching this message.
   */
  @Override
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Builds a builder tied to a parent, so changes here are reported to that parent through
   * onChanged.
   */
  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code io.lornelix.server.net.message.ExportRequest}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:io.lornelix.server.net.message.ExportRequest)
      ExportRequestOrBuilder {
    /**
     * Returns the same descriptor object as the message class, so builder and message reflect over
     * one schema.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_ExportRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_ExportRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ExportRequest.class, Builder.class);
    }

    // Construct using io.lornelix.server.net.message.ExportRequest.newBuilder()
    private Builder() {
      // A stand-alone builder with no parent; field initialisers have already set strings to ""
      // and all bits clear.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      // The parent passed to the base class is notified each time a setter calls onChanged.
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (GeneratedMessageV3
              .alwaysUseFieldBuilders) {
      }
    }
    /**
     * Resets every field to its default and clears its presence bit, returning the builder to the
     * state of newBuilder().
     */
    @Override
    public Builder clear() {
      // The base-class clear also drops any unknown fields held by the builder.
      super.clear();
      requestUniqueId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000001);
      schemaName_ = "";
      bitField0_ = (bitField0_ & ~0x00000002);
      tableName_ = "";
      bitField0_ = (bitField0_ & ~0x00000004);
      indexName_ = "";
      bitField0_ = (bitField0_ & ~0x00000008);
      destinationFolder_ = "";
      bitField0_ = (bitField0_ & ~0x00000010);
      exportType_ = "";
      bitField0_ = (bitField0_ & ~0x00000020);
      customSeparator_ = "";
      bitField0_ = (bitField0_ & ~0x00000040);
      onlyMetadata_ = false;
      bitField0_ = (bitField0_ & ~0x00000080);
      user_ = "";
      bitField0_ = (bitField0_ & ~0x00000100);
      return this;
    }

    /**
     * Same descriptor as ExportRequest.getDescriptor, used by reflection-based calls on the
     * builder.
     */
    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_ExportRequest_descriptor;
    }

    /**
     * The default instance is shared and never modified, so returning it needs no copy.
     */
    @Override
    public ExportRequest getDefaultInstanceForType() {
      return ExportRequest.getDefaultInstance();
    }

    /**
     * Builds the message and throws if any of the seven required fields is missing; use
     * buildPartial to keep an incomplete request, for example one that will be merged further.
     */
    @Override
    public ExportRequest build() {
      ExportRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Copies the builder's values into a new message without checking required fields; the builder
     * stays usable and can keep changing without affecting the returned message.
     */
    @Override
    public ExportRequest buildPartial() {
      ExportRequest result = new ExportRequest(this);
      // Presence bits are rebuilt one by one from the builder's bits into to_bitField0_, which
      // becomes the message's bit word at the end.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      // Scalars are copied only when set; otherwise the message keeps the Java default 0 or false
      // that the builder constructor leaves.
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.requestUniqueId_ = requestUniqueId_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        to_bitField0_ |= 0x00000002;
      }
      // String fields are copied whether or not their bit is set: the message constructor leaves
      // them null, and an unconditional copy of the builder's non-null value ("" when unset) keeps
      // the message getters from failing on null.
      result.schemaName_ = schemaName_;
      if (((from_bitField0_ & 0x00000004) != 0)) {
        to_bitField0_ |= 0x00000004;
      }
      result.tableName_ = tableName_;
      if (((from_bitField0_ & 0x00000008) != 0)) {
        to_bitField0_ |= 0x00000008;
      }
      result.indexName_ = indexName_;
      if (((from_bitField0_ & 0x00000010) != 0)) {
        to_bitField0_ |= 0x00000010;
      }
      result.destinationFolder_ = destinationFolder_;
      if (((from_bitField0_ & 0x00000020) != 0)) {
        to_bitField0_ |= 0x00000020;
      }
      result.exportType_ = exportType_;
      if (((from_bitField0_ & 0x00000040) != 0)) {
        to_bitField0_ |= 0x00000040;
      }
      result.customSeparator_ = customSeparator_;
      if (((from_bitField0_ & 0x00000080) != 0)) {
        result.onlyMetadata_ = onlyMetadata_;
        to_bitField0_ |= 0x00000080;
      }
      if (((from_bitField0_ & 0x00000100) != 0)) {
        to_bitField0_ |= 0x00000100;
      }
      result.user_ = user_;
      // Presence is assigned in one step after all values are copied.
      result.bitField0_ = to_bitField0_;
      // Lets the base class record that a message was built, so later changes are reported to a
      // parent again.
      onBuilt();
      return result;
    }

    /**
     * Shallow copy through the base class; string fields are shared references, which is harmless
     * because neither String nor ByteString can be changed.
     */
    @Override
    public Builder clone() {
      return (Builder) super.clone();
    }
    /**
     * These overrides only narrow the return type to Builder so reflective setters can be chained
     * with the typed ones.
     */
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return (Builder) super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return (Builder) super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return (Builder) super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.addRepeatedField(field, value);
    }
    /**
     * An ExportRequest takes the typed field-by-field path below; any other Message goes to the
     * base-class merge driven by descriptors.
     */
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof ExportRequest) {
        return mergeFrom((ExportRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Copies every field that is present in other, overwriting this builder's value and setting
     * its bit; fields absent in other leave the builder unchanged, so merging {schemaName="a"}
     * into a builder holding tableName="t" yields both.
     */
    public Builder mergeFrom(ExportRequest other) {
      // The default instance has no fields set, so merging it would change nothing and is skipped.
      if (other == ExportRequest.getDefaultInstance()) return this;
      if (other.hasRequestUniqueId()) {
        // Scalars go through their setters, which set the bit and call onChanged.
        setRequestUniqueId(other.getRequestUniqueId());
      }
      if (other.hasSchemaName()) {
        bitField0_ |= 0x00000002;
        // The stored String or ByteString is shared as is, with no decoding or encoding, and the
        // bit is set directly.
        schemaName_ = other.schemaName_;
        onChanged();
      }
      if (other.hasTableName()) {
        bitField0_ |= 0x00000004;
        tableName_ = other.tableName_;
        onChanged();
      }
      if (other.hasIndexName()) {
        bitField0_ |= 0x00000008;
        indexName_ = other.indexName_;
        onChanged();
      }
      if (other.hasDestinationFolder()) {
        bitField0_ |= 0x00000010;
        destinationFolder_ = other.destinationFolder_;
        onChanged();
      }
      if (other.hasExportType()) {
        bitField0_ |= 0x00000020;
        exportType_ = other.exportType_;
        onChanged();
      }
      if (other.hasCustomSeparator()) {
        bitField0_ |= 0x00000040;
        customSeparator_ = other.customSeparator_;
        onChanged();
      }
      if (other.hasOnlyMetadata()) {
        setOnlyMetadata(other.getOnlyMetadata());
      }
      if (other.hasUser()) {
        bitField0_ |= 0x00000100;
        user_ = other.user_;
        onChanged();
      }
      // Unknown fields from other are added to the builder's own rather than replacing them.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    /**
     * Same seven checks as the message's isInitialized but not memoized, because a builder's
     * fields can change between calls.
     */
    @Override
    public final boolean isInitialized() {
      if (!hasRequestUniqueId()) {
        return false;
      }
      if (!hasSchemaName()) {
        return false;
      }
      if (!hasTableName()) {
        return false;
      }
      if (!hasDestinationFolder()) {
        return false;
      }
      if (!hasExportType()) {
        return false;
      }
      if (!hasOnlyMetadata()) {
        return false;
      }
      if (!hasUser()) {
        return false;
      }
      return true;
    }

    /**
     * Parses a message from the stream and merges it into this builder; the finally block merges
     * even when parsing fails part-way.
     */
    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      ExportRequest parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Takes the partial message the parsing constructor attached to the exception, so fields
        // decoded before the error still reach the builder; unwrapIOException rethrows the
        // underlying I/O error if there was one.
        parsedMessage = (ExportRequest) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        // Null only when parsing failed before a partial message existed, in which case nothing is
        // merged.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Same bit layout as the message's bitField0_: 0x001 for requestUniqueId through 0x100 for
     * user.
     */
    private int bitField0_;

    /**
     * Holds 0 until set; buildPartial copies it only when bit 0x001 is set.
     */
    private int requestUniqueId_ ;
    /**
     * <pre>
     * 该请求顺序号
     * </pre>
     *
     * <code>required int32 requestUniqueId = 1;</code>
     */
    public boolean hasRequestUniqueId() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * 该请求顺序号
     * </pre>
     *
     * <code>required int32 requestUniqueId = 1;</code>
     */
    public int getRequestUniqueId() {
      return requestUniqueId_;
    }
    /**
     * <pre>
     * 该请求顺序号
     * </pre>
     *
     * <code>required int32 requestUniqueId = 1;</code>
     */
    public Builder setRequestUniqueId(int value) {
      // Setting any value, 0 included, marks the field present, so build then counts it as
      // supplied.
      bitField0_ |= 0x00000001;
      requestUniqueId_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * 该请求顺序号
     * </pre>
     *
     * <code>required int32 requestUniqueId = 1;</code>
     */
    public Builder clearRequestUniqueId() {
      // Clears presence as well as the value, so a later build fails until it is set again.
      bitField0_ = (bitField0_ & ~0x00000001);
      requestUniqueId_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as "" so buildPartial never copies null; not volatile, as a builder is not shared
     * between threads by this code.
     */
    private Object schemaName_ = "";
    /**
     * <pre>
     * schema名称
     * </pre>
     *
     * <code>required string schemaName = 2;</code>
     */
    public boolean hasSchemaName() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <pre>
     * schema名称
     * </pre>
     *
     * <code>required string schemaName = 2;</code>
     */
    public String getSchemaName() {
      // Same lazy conversion as the message getter: bytes are decoded on read and replaced by the
      // String only when valid UTF-8.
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
     * <pre>
     * schema名称
     * </pre>
     *
     * <code>required string schemaName = 2;</code>
     */
    public ByteString
        getSchemaNameBytes() {
      // Encodes a stored String once and caches the ByteString in its place.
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
     * <pre>
     * schema名称
     * </pre>
     *
     * <code>required string schemaName = 2;</code>
     */
    public Builder setSchemaName(
        String value) {
      // A null value is rejected with NullPointerException, so the field always holds a String or
      // a ByteString.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000002;
      schemaName_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * schema名称
     * </pre>
     *
     * <code>required string schemaName = 2;</code>
     */
    public Builder clearSchemaName() {
      bitField0_ = (bitField0_ & ~0x00000002);
      // Resets to the default instance's value, "", along with clearing the bit.
      schemaName_ = getDefaultInstance().getSchemaName();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * schema名称
     * </pre>
     *
     * <code>required string schemaName = 2;</code>
     */
    public Builder setSchemaNameBytes(
        ByteString value) {
      // Stores the bytes without UTF-8 validation; if they are invalid, getSchemaName returns a
      // decoded copy while writeTo still sends the original bytes.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000002;
      schemaName_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder copy of tableName; same storage, null checks and lazy conversion as schemaName_
     * above.
     */
    private Object tableName_ = "";
    /**
     * <pre>
     * 表名
     * </pre>
     *
     * <code>required string tableName = 3;</code>
     */
    public boolean hasTableName() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <pre>
     * 表名
     * </pre>
     *
     * <code>required string tableName = 3;</code>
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
     * <pre>
     * 表名
     * </pre>
     *
     * <code>required string tableName = 3;</code>
     */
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
     * <pre>
     * 表名
     * </pre>
     *
     * <code>required string tableName = 3;</code>
     */
    public Builder setTableName(
        String value) {
      // Null is rejected here too; a required field set this way counts as present for build.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000004;
      tableName_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * 表名
     * </pre>
     *
     * <code>required string tableName = 3;</code>
     */
    public Builder clearTableName() {
      bitField0_ = (bitField0_ & ~0x00000004);
      tableName_ = getDefaultInstance().getTableName();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * 表名
     * </pre>
     *
     * <code>required string tableName = 3;</code>
     */
    public Builder setTableNameBytes(
        ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000004;
      tableName_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder copy of the optional indexName; clearing it leaves build unaffected.
     */
    private Object indexName_ = "";
    /**
     * <pre>
     * 索引名称
     * </pre>
     *
     * <code>optional string indexName = 4;</code>
     */
    public boolean hasIndexName() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <pre>
     * 索引名称
     * </pre>
     *
     * <code>optional string indexName = 4;</code>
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
     * <pre>
     * 索引名称
     * </pre>
     *
     * <code>optional string indexName = 4;</code>
     */
    public ByteString
        getIndexNameBytes() {
      Object ref = indexName_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        indexName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * 索引名称
     * </pre>
     *
     * <code>optional string indexName = 4;</code>
     */
    public Builder setIndexName(
        String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000008;
      indexName_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * 索引名称
     * </pre>
     *
     * <code>optional string indexName = 4;</code>
     */
    public Builder clearIndexName() {
      bitField0_ = (bitField0_ & ~0x00000008);
      indexName_ = getDefaultInstance().getIndexName();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * 索引名称
     * </pre>
     *
     * <code>optional string indexName = 4;</code>
     */
    public Builder setIndexNameBytes(
        ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000008;
      indexName_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder copy of destinationFolder; same storage rules as schemaName_.
     */
    private Object destinationFolder_ = "";
    /**
     * <pre>
     * 导出的目标文件
     * </pre>
     *
     * <code>required string destinationFolder = 5;</code>
     */
    public boolean hasDestinationFolder() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <pre>
     * 导出的目标文件
     * </pre>
     *
     * <code>required string destinationFolder = 5;</code>
     */
    public String getDestinationFolder() {
      Object ref = destinationFolder_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          destinationFolder_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * 导出的目标文件
     * </pre>
     *
     * <code>required string destinationFolder = 5;</code>
     */
    public ByteString
        getDestinationFolderBytes() {
      Object ref = destinationFolder_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        destinationFolder_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * 导出的目标文件
     * </pre>
     *
     * <code>required string destinationFolder = 5;</code>
     */
    public Builder setDestinationFolder(
        String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000010;
      destinationFolder_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * 导出的目标文件
     * </pre>
     *
     * <code>required string destinationFolder = 5;</code>
     */
    public Builder clearDestinationFolder() {
      bitField0_ = (bitField0_ & ~0x00000010);
      destinationFolder_ = getDefaultInstance().getDestinationFolder();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * 导出的目标文件
     * </pre>
     *
     * <code>required string destinationFolder = 5;</code>
     */
    public Builder setDestinationFolderBytes(
        ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000010;
      destinationFolder_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder copy of exportType; same storage rules as schemaName_.
     */
    private Object exportType_ = "";
    /**
     * <pre>
     * 导出数据格式
     * </pre>
     *
     * <code>required string exportType = 6;</code>
     */
    public boolean hasExportType() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <pre>
     * 导出数据格式
     * </pre>
     *
     * <code>required string exportType = 6;</code>
     */
    public String getExportType() {
      Object ref = exportType_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          exportType_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * 导出数据格式
     * </pre>
     *
     * <code>required string exportType = 6;</code>
     */
    public ByteString
        getExportTypeBytes() {
      Object ref = exportType_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        exportType_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * 导出数据格式
     * </pre>
     *
     * <code>required string exportType = 6;</code>
     */
    public Builder setExportType(
        String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000020;
      exportType_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * 导出数据格式
     * </pre>
     *
     * <code>required string exportType = 6;</code>
     */
    public Builder clearExportType() {
      bitField0_ = (bitField0_ & ~0x00000020);
      exportType_ = getDefaultInstance().getExportType();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * 导出数据格式
     * </pre>
     *
     * <code>required string exportType = 6;</code>
     */
    public Builder setExportTypeBytes(
        ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000020;
      exportType_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder copy of the optional customSeparator; an unset value is neither checked by build nor
     * written out.
     */
    private Object customSeparator_ = "";
    /**
     * <pre>
     * 导出文件的自定义字段分割符
     * </pre>
     *
     * <code>optional string customSeparator = 7;</code>
     */
    public boolean hasCustomSeparator() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <pre>
     * 导出文件的自定义字段分割符
     * </pre>
     *
     * <code>optional string customSeparator = 7;</code>
     */
    public String getCustomSeparator() {
      Object ref = customSeparator_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          customSeparator_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * 导出文件的自定义字段分割符
     * </pre>
     *
     * <code>optional string customSeparator = 7;</code>
     */
    public ByteString
        getCustomSeparatorBytes() {
      Object ref = customSeparator_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        customSeparator_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * 导出文件的自定义字段分割符
     * </pre>
     *
     * <code>optional string customSeparator = 7;</code>
     */
    public Builder setCustomSeparator(
        String value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000040;
      customSeparator_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * 导出文件的自定义字段分割符
     * </pre>
     *
     * <code>optional string customSeparator = 7;</code>
     */
    public Builder clearCustomSeparator() {
      bitField0_ = (bitField0_ & ~0x00000040);
      customSeparator_ = getDefaultInstance().getCustomSeparator();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * 导出文件的自定义字段分割符
     * </pre>
     *
     * <code>optional string customSeparator = 7;</code>
     */
    public Builder setCustomSeparatorBytes(
        ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000040;
      customSeparator_ = value;
      onChanged();
      return this;
    }

    /**
     * Holds false until set; buildPartial copies it only when bit 0x080 is set.
     */
    private boolean onlyMetadata_ ;
    /**
     * <pre>
     * 是否仅导出schema
     * </pre>
     *
     * <code>required bool onlyMetadata = 8;</code>
     */
    public boolean hasOnlyMetadata() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * <pre>
     * 是否仅导出schema
     * </pre>
     *
     * <code>required bool onlyMetadata = 8;</code>
     */
    public boolean getOnlyMetadata() {
      return onlyMetadata_;
    }
    /**
     * <pre>
     * 是否仅导出schema
     * </pre>
     *
     * <code>required bool onlyMetadata = 8;</code>
     */
    public Builder setOnlyMetadata(boolean value) {
      // Setting false still marks the flag present, which build requires.
      bitField0_ |= 0x00000080;
      onlyMetadata_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * 是否仅导出schema
     * </pre>
     *
     * <code>required bool onlyMetadata = 8;</code>
     */
    public Builder clearOnlyMetadata() {
      bitField0_ = (bitField0_ & ~0x00000080);
      // Clears both the value and its bit, so build then fails until the flag is set again.
      onlyMetadata_ = false;
      onChanged();
      return this;
    }

    /**
     * Builder copy of user; same storage rules as schemaName_.
     */
    private Object user_ = "";
    /**
     * <code>required string user = 9;</code>
     */
    public boolean hasUser() {
      return ((bitField0_ & 0x00000100) != 0);
    }
    /**
     * <code>required string user = 9;</code>
     */
    public String getUser() {
      Object ref = user_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          user_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string user = 9;</code>
     */
    public ByteString
        getUserBytes() {
      Object ref = user_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        user_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string user = 9;</code>
     */
    public Builder setUser(
        String value) {
      // Null is rejected so the stored value stays a String or ByteString.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000100;
      user_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string user = 9;</code>
     */
    public Builder clearUser() {
      bitField0_ = (bitField0_ & ~0x00000100);
      user_ = getDefaultInstance().getUser();
      onChanged();
      return this;
    }
    /**
     * <code>required string user = 9;</code>
     */
    public Builder setUserBytes(
        ByteString value) {
      // Raw bytes are stored unchecked, as with setSchemaNameBytes.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000100;
      user_ = value;
      onChanged();
      return this;
    }
    /**
     * Replaces, rather than merges, the builder's unknown fields; both overrides only delegate to
     * the base class.
     */
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    /**
     * Adds to the builder's existing unknown fields, the same call mergeFrom(ExportRequest) uses.
     */
    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:io.lornelix.server.net.message.ExportRequest)
  }

  // @@protoc_insertion_point(class_scope:io.lornelix.server.net.message.ExportRequest)
  private static final ExportRequest DEFAULT_INSTANCE;
  static {
    // Built with the no-argument constructor: every bit clear and strings "", which is what
    // newBuilder starts from and what getDefaultInstanceForType returns.
    DEFAULT_INSTANCE = new ExportRequest();
  }

  /**
   * One shared instance; comparing against it by reference lets toBuilder and mergeFrom skip
   * needless copying.
   */
  public static ExportRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Parser shared by every parseFrom overload and by Builder.mergeFrom; its partial parse simply
   * runs the tag-reading constructor, and the library's parseFrom then rejects a result that fails
   * isInitialized.
   */
  @Deprecated public static final Parser<ExportRequest>
      PARSER = new AbstractParser<ExportRequest>() {
    @Override
    public ExportRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        // Each call makes a new message; nothing is reused between parses.
        return new ExportRequest(input, extensionRegistry);
    }
  };

  /**
   * Preferred accessor for the same parser object as PARSER.
   */
  public static Parser<ExportRequest> parser() {
    return PARSER;
  }

  /**
   * Instance-side access to the same shared parser, used when only a message value is at hand.
   */
  @Override
  public Parser<ExportRequest> getParserForType() {
    return PARSER;
  }

  /**
   * Same shared empty instance as getDefaultInstance, reached from an existing message.
   */
  @Override
  public ExportRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
