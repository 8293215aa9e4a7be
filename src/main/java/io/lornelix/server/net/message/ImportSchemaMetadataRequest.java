/*
 * Holds one import-schema request as an immutable message with an integer request id, three
 * required strings (schema name, source folder, export type) and an optional separator string. It
 * moves to and from the protocol-buffer wire format. Data arrives through the static parseFrom
 * family, which delegates to PARSER and from there to the private stream constructor, or it is
 * assembled in the nested Builder, whose buildPartial copies values and presence bits into a fresh
 * message. Each side tracks which fields were set in its own bitField0_. String fields are held
 * either as String or as raw UTF-8 ByteString and converted lazily. build() and the non-partial
 * parsers refuse a message whose required fields are unset.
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
 * Protobuf type {@code io.lornelix.server.net.message.ImportSchemaMetadataRequest}
 */
public  final class ImportSchemaMetadataRequest extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:io.lornelix.server.net.message.ImportSchemaMetadataRequest)
    ImportSchemaMetadataRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use ImportSchemaMetadataRequest.newBuilder() to construct.
  private ImportSchemaMetadataRequest(GeneratedMessageV3.Builder<?> builder) {
    // Takes over the parent builder's state; the field values and bitField0_ are then written
    // directly by Builder.buildPartial, which creates the message through this constructor.
    super(builder);
  }
  /**
   * Seeds every string field with "" so the getters return an empty string rather than null for
   * any field that was never set; the default instance, newInstance and the stream constructor all
   * start here.
   */
  private ImportSchemaMetadataRequest() {
    schemaName_ = "";
    sourceFolder_ = "";
    exportType_ = "";
    separator_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Hands the runtime a blank message with empty-string defaults and no presence bits set.
    return new ImportSchemaMetadataRequest();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  private ImportSchemaMetadataRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starts from the empty defaults so that fields missing from the input read back as 0 or "".
    this();
    // A null registry is rejected up front, before any input is consumed.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      // Each tag is (fieldNumber << 3) | wireType. For example, 8 is field 1 as a varint and 18 is
      // field 2 length-delimited (2 << 3 | 2). The string cases follow the same pattern: 26, 34
      // and 42 are fields 3, 4 and 5.
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          // readTag returns 0 at end of input, so a zero tag ends the loop normally.
          case 0:
            done = true;
            continue;
          case 8: {
            // The presence bit is set only when the field actually appears on the wire. That lets
            // hasRequestUniqueId tell an explicit 0 apart from an absent value.
            bitField0_ |= 0x00000001;
            requestUniqueId_ = input.readInt32();
            continue;
          }
          case 18: {
            // The bytes are stored as they arrived, without UTF-8 validation. Decoding is
            // postponed until getSchemaName is called, and the original bytes are kept if they
            // turn out not to be valid UTF-8.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            schemaName_ = bs;
            continue;
          }
          case 26: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000004;
            sourceFolder_ = bs;
            continue;
          }
          case 34: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000008;
            exportType_ = bs;
            continue;
          }
          case 42: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000010;
            separator_ = bs;
            continue;
          }
          // Any other tag, including a known field number sent with an unexpected wire type, is
          // kept in the unknown-field set so it survives re-serialization. A false return means an
          // end-group tag was reached, which ends this message.
          default: {
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            continue;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception, so callers such as
      // Builder.mergeFrom can still use the fields that were read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O failures are wrapped so that every parsing failure reaches the caller as
      // InvalidProtocolBufferException carrying the partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on both success and failure so that even a partial message has a built, non-null
      // unknown-field set.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_ImportSchemaMetadataRequest_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_ImportSchemaMetadataRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ImportSchemaMetadataRequest.class, ImportSchemaMetadataRequest.Builder.class);
  }

  /**
   * Presence bits shared by the has-methods, writeTo, getSerializedSize, equals and hashCode. 0x01
   * is requestUniqueId, 0x02 schemaName, 0x04 sourceFolder, 0x08 exportType and 0x10 separator.
   */
  private int bitField0_;
  public static final int REQUESTUNIQUEID_FIELD_NUMBER = 1;
  private int requestUniqueId_;
  /**
   * <pre>
   * Unique request ID
   * </pre>
   *
   * <code>required int32 requestUniqueId = 1;</code>
   */
  public boolean hasRequestUniqueId() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <pre>
   * Unique request ID
   * </pre>
   *
   * <code>required int32 requestUniqueId = 1;</code>
   */
  public int getRequestUniqueId() {
    return requestUniqueId_;
  }

  public static final int SCHEMANAME_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a ByteString. The getters swap one form for the other and cache it,
   * and volatile makes that swapped reference visible to other threads that read the same message.
   */
  private volatile Object schemaName_;
  /**
   * <pre>
   * The schema that is to be imported
   * </pre>
   *
   * <code>required string schemaName = 2;</code>
   */
  public boolean hasSchemaName() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <pre>
   * The schema that is to be imported
   * </pre>
   *
   * <code>required string schemaName = 2;</code>
   */
  public String getSchemaName() {
    Object ref = schemaName_;
    // The common case after the first call, or when the value was set as a String: it is returned
    // with no decoding.
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      // Invalid UTF-8 decodes with replacement characters. That result is returned but not cached,
      // so the raw bytes stay in place for exact re-serialization and are decoded again on each
      // call.
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        schemaName_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * The schema that is to be imported
   * </pre>
   *
   * <code>required string schemaName = 2;</code>
   */
  public ByteString
      getSchemaNameBytes() {
    Object ref = schemaName_;
    if (ref instanceof String) {
      // Encodes the String once and caches the bytes, so repeated serialization or byte access
      // does not encode again.
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      schemaName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int SOURCEFOLDER_FIELD_NUMBER = 3;
  private volatile Object sourceFolder_;
  /**
   * <pre>
   * The folder where the source data is stored
   * </pre>
   *
   * <code>required string sourceFolder = 3;</code>
   */
  public boolean hasSourceFolder() {
    return ((bitField0_ & 0x00000004) != 0);
  }
  /**
   * <pre>
   * The folder where the source data is stored
   * </pre>
   *
   * <code>required string sourceFolder = 3;</code>
   */
  public String getSourceFolder() {
    // Same lazy String/ByteString handling as getSchemaName: cache the decoded text only when the
    // stored bytes are valid UTF-8.
    Object ref = sourceFolder_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        sourceFolder_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * The folder where the source data is stored
   * </pre>
   *
   * <code>required string sourceFolder = 3;</code>
   */
  public ByteString
      getSourceFolderBytes() {
    // Caches the UTF-8 encoding in place of the String on first access.
    Object ref = sourceFolder_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      sourceFolder_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int EXPORTTYPE_FIELD_NUMBER = 4;
  private volatile Object exportType_;
  /**
   * <pre>
   * The type of export
   * </pre>
   *
   * <code>required string exportType = 4;</code>
   */
  public boolean hasExportType() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <pre>
   * The type of export
   * </pre>
   *
   * <code>required string exportType = 4;</code>
   */
  public String getExportType() {
    // Decodes on demand and keeps the String only for valid UTF-8, so malformed bytes are
    // preserved for output.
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
   * The type of export
   * </pre>
   *
   * <code>required string exportType = 4;</code>
   */
  public ByteString
      getExportTypeBytes() {
    // Replaces the String with its encoded bytes after the first call.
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

  public static final int SEPARATOR_FIELD_NUMBER = 5;
  private volatile Object separator_;
  /**
   * <pre>
   * The separator for the separator-separated fields
   * </pre>
   *
   * <code>optional string separator = 5;</code>
   */
  public boolean hasSeparator() {
    // The only string field whose absence still lets isInitialized succeed, since it is optional.
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <pre>
   * The separator for the separator-separated fields
   * </pre>
   *
   * <code>optional string separator = 5;</code>
   */
  public String getSeparator() {
    // Same conversion rule as the other string getters; an unset separator yields "" from the
    // constructor default.
    Object ref = separator_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        separator_ = s;
      }
      return s;
    }
  }
  /**
   * <pre>
   * The separator for the separator-separated fields
   * </pre>
   *
   * <code>optional string separator = 5;</code>
   */
  public ByteString
      getSeparatorBytes() {
    // Caches the byte form, which writeString and computeStringSize can then use directly.
    Object ref = separator_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      separator_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * Tri-state cache: -1 means not yet checked, 0 means a required field is missing, 1 means all
   * required fields are present. Caching is sound because the message never changes after
   * construction.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Checks only the four required fields; separator is optional and is ignored here.
    if (!hasRequestUniqueId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasSchemaName()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasSourceFolder()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasExportType()) {
      memoizedIsInitialized = 0;
      return false;
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in ascending field-number order, and only those whose presence bit is
    // set, so an unset field adds no bytes. Unknown fields are appended last.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt32(1, requestUniqueId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      // writeString accepts the stored object in either String or ByteString form.
      GeneratedMessageV3.writeString(output, 2, schemaName_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      GeneratedMessageV3.writeString(output, 3, sourceFolder_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      GeneratedMessageV3.writeString(output, 4, exportType_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      GeneratedMessageV3.writeString(output, 5, separator_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize is -1 until the first computation; after that the cached value is returned,
    // which is valid because the message is immutable.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      // Tag byte plus varint value. For example, id 5 costs 1 + 1 = 2 bytes, while any negative id
      // is sign-extended to a 10-byte varint and costs 11.
      size += CodedOutputStream
        .computeInt32Size(1, requestUniqueId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(2, schemaName_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += GeneratedMessageV3.computeStringSize(3, sourceFolder_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += GeneratedMessageV3.computeStringSize(4, exportType_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += GeneratedMessageV3.computeStringSize(5, separator_);
    }
    // Unknown fields are counted too, so the total matches exactly what writeTo emits.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Messages of another class are handed to the inherited comparison instead of returning false
    // here.
    if (!(obj instanceof ImportSchemaMetadataRequest)) {
      return super.equals(obj);
    }
    ImportSchemaMetadataRequest other = (ImportSchemaMetadataRequest) obj;

    // Presence must match before values are compared, so an unset id and an id explicitly set to 0
    // are not equal.
    if (hasRequestUniqueId() != other.hasRequestUniqueId()) return false;
    if (hasRequestUniqueId()) {
      if (getRequestUniqueId()
          != other.getRequestUniqueId()) return false;
    }
    if (hasSchemaName() != other.hasSchemaName()) return false;
    if (hasSchemaName()) {
      // Strings are compared after decoding, so one message holding a String and another holding
      // the same text as bytes compare equal.
      if (!getSchemaName()
          .equals(other.getSchemaName())) return false;
    }
    if (hasSourceFolder() != other.hasSourceFolder()) return false;
    if (hasSourceFolder()) {
      if (!getSourceFolder()
          .equals(other.getSourceFolder())) return false;
    }
    if (hasExportType() != other.hasExportType()) return false;
    if (hasExportType()) {
      if (!getExportType()
          .equals(other.getExportType())) return false;
    }
    if (hasSeparator() != other.hasSeparator()) return false;
    if (hasSeparator()) {
      if (!getSeparator()
          .equals(other.getSeparator())) return false;
    }
    // Two messages with the same known fields but different unknown fields are not equal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means "not computed"; a hash that happens to come out as 0 is recomputed on every call,
    // which is still correct.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // The descriptor is mixed in so that messages of different types with the same field values
    // tend to hash differently.
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasRequestUniqueId()) {
      // Field number and value are both folded in, so the same value in a different field changes
      // the hash. Arithmetic overflow simply wraps, as with any int hash.
      hash = (37 * hash) + REQUESTUNIQUEID_FIELD_NUMBER;
      hash = (53 * hash) + getRequestUniqueId();
    }
    if (hasSchemaName()) {
      hash = (37 * hash) + SCHEMANAME_FIELD_NUMBER;
      hash = (53 * hash) + getSchemaName().hashCode();
    }
    if (hasSourceFolder()) {
      hash = (37 * hash) + SOURCEFOLDER_FIELD_NUMBER;
      hash = (53 * hash) + getSourceFolder().hashCode();
    }
    if (hasExportType()) {
      hash = (37 * hash) + EXPORTTYPE_FIELD_NUMBER;
      hash = (53 * hash) + getExportType().hashCode();
    }
    if (hasSeparator()) {
      hash = (37 * hash) + SEPARATOR_FIELD_NUMBER;
      hash = (53 * hash) + getSeparator().hashCode();
    }
    // Unknown fields take part, matching equals so that equal messages give equal hashes.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ImportSchemaMetadataRequest parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    // The in-memory parseFrom variants report malformed input, or a missing required field, as
    // InvalidProtocolBufferException; PARSER checks completeness after parsePartialFrom.
    return PARSER.parseFrom(data);
  }
  public static ImportSchemaMetadataRequest parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ImportSchemaMetadataRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ImportSchemaMetadataRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ImportSchemaMetadataRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ImportSchemaMetadataRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ImportSchemaMetadataRequest parseFrom(InputStream input)
      throws IOException {
    // The stream variants go through parseWithIOException, which lets genuine I/O failures surface
    // as IOException rather than as a protocol error.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ImportSchemaMetadataRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static ImportSchemaMetadataRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then parses exactly that many bytes. This allows
    // several messages to share one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static ImportSchemaMetadataRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ImportSchemaMetadataRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    // Reads from an already positioned CodedInputStream until end of input or an end-group tag.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static ImportSchemaMetadataRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // The default instance's toBuilder returns an empty Builder, so a new builder starts with no
    // fields set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ImportSchemaMetadataRequest prototype) {
    // Starts empty and then copies every present field and the unknown fields from the prototype.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // For the default instance no merge is needed; for any other message the new builder is seeded
    // with this message's present fields and unknown fields.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // Used when this message is built as part of an enclosing builder. The parent is notified
    // through onChanged when this builder changes.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code io.lornelix.server.net.message.ImportSchemaMetadataRequest}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:io.lornelix.server.net.message.ImportSchemaMetadataRequest)
      ImportSchemaMetadataRequestOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_ImportSchemaMetadataRequest_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_ImportSchemaMetadataRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ImportSchemaMetadataRequest.class, ImportSchemaMetadataRequest.Builder.class);
    }

    // Construct using io.lornelix.server.net.message.ImportSchemaMetadataRequest.newBuilder()
    private Builder() {
      // There are no sub-message fields here, so forcing field builders does nothing for this
      // type.
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (ImportSchemaMetadataRequest.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      // Each field returns to its default and loses its presence bit, so has-methods report false
      // afterwards and build() would fail.
      super.clear();
      requestUniqueId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000001);
      schemaName_ = "";
      bitField0_ = (bitField0_ & ~0x00000002);
      sourceFolder_ = "";
      bitField0_ = (bitField0_ & ~0x00000004);
      exportType_ = "";
      bitField0_ = (bitField0_ & ~0x00000008);
      separator_ = "";
      bitField0_ = (bitField0_ & ~0x00000010);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_ImportSchemaMetadataRequest_descriptor;
    }

    @Override
    public ImportSchemaMetadataRequest getDefaultInstanceForType() {
      return ImportSchemaMetadataRequest.getDefaultInstance();
    }

    @Override
    public ImportSchemaMetadataRequest build() {
      // Any required field that is still unset makes build() throw UninitializedMessageException.
      // Callers that accept incomplete data should use buildPartial instead.
      ImportSchemaMetadataRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ImportSchemaMetadataRequest buildPartial() {
      ImportSchemaMetadataRequest result = new ImportSchemaMetadataRequest(this);
      // Only the presence bits are copied into a fresh mask. String references are assigned
      // regardless of their bit, because an unset string is still the "" default.
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        // The id is copied only when set; otherwise the result keeps its constructor default of 0.
        result.requestUniqueId_ = requestUniqueId_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        to_bitField0_ |= 0x00000002;
      }
      result.schemaName_ = schemaName_;
      if (((from_bitField0_ & 0x00000004) != 0)) {
        to_bitField0_ |= 0x00000004;
      }
      result.sourceFolder_ = sourceFolder_;
      if (((from_bitField0_ & 0x00000008) != 0)) {
        to_bitField0_ |= 0x00000008;
      }
      result.exportType_ = exportType_;
      if (((from_bitField0_ & 0x00000010) != 0)) {
        to_bitField0_ |= 0x00000010;
      }
      result.separator_ = separator_;
      result.bitField0_ = to_bitField0_;
      // Marks the builder as built so that later changes are reported to a parent builder, if
      // there is one.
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
      // A same-type argument takes the direct field-by-field path; any other message is merged
      // through the descriptor-based inherited logic.
      if (other instanceof ImportSchemaMetadataRequest) {
        return mergeFrom((ImportSchemaMetadataRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ImportSchemaMetadataRequest other) {
      // Merging the default instance changes nothing, so it returns at once without touching bits
      // or signalling a change.
      if (other == ImportSchemaMetadataRequest.getDefaultInstance()) return this;
      // Only fields present in the other message overwrite this builder; absent ones leave the
      // current values alone. For example, merging a message with only separator set keeps this
      // builder's schema name.
      if (other.hasRequestUniqueId()) {
        setRequestUniqueId(other.getRequestUniqueId());
      }
      if (other.hasSchemaName()) {
        bitField0_ |= 0x00000002;
        // Copies the stored object as is, whether String or ByteString, so no decoding or encoding
        // happens during the merge.
        schemaName_ = other.schemaName_;
        onChanged();
      }
      if (other.hasSourceFolder()) {
        bitField0_ |= 0x00000004;
        sourceFolder_ = other.sourceFolder_;
        onChanged();
      }
      if (other.hasExportType()) {
        bitField0_ |= 0x00000008;
        exportType_ = other.exportType_;
        onChanged();
      }
      if (other.hasSeparator()) {
        bitField0_ |= 0x00000010;
        separator_ = other.separator_;
        onChanged();
      }
      // Unknown fields are combined rather than replaced.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      // Not memoized, because a builder can still change after the check.
      if (!hasRequestUniqueId()) {
        return false;
      }
      if (!hasSchemaName()) {
        return false;
      }
      if (!hasSourceFolder()) {
        return false;
      }
      if (!hasExportType()) {
        return false;
      }
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      ImportSchemaMetadataRequest parsedMessage = null;
      try {
        // Parses without the required-field check, since a merge may supply only some of the
        // fields.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On failure the fields read so far are recovered, so the finally block can still merge
        // them. The original IOException is rethrown when that was the cause.
        parsedMessage = (ImportSchemaMetadataRequest) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        // Runs on success and on failure alike, so partially read data is never lost from the
        // builder.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Builder-side presence mask with the same bit layout as the message's bitField0_;
     * buildPartial translates it bit by bit.
     */
    private int bitField0_;

    private int requestUniqueId_ ;
    /**
     * <pre>
     * Unique request ID
     * </pre>
     *
     * <code>required int32 requestUniqueId = 1;</code>
     */
    public boolean hasRequestUniqueId() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    /**
     * <pre>
     * Unique request ID
     * </pre>
     *
     * <code>required int32 requestUniqueId = 1;</code>
     */
    public int getRequestUniqueId() {
      return requestUniqueId_;
    }
    /**
     * <pre>
     * Unique request ID
     * </pre>
     *
     * <code>required int32 requestUniqueId = 1;</code>
     */
    public Builder setRequestUniqueId(int value) {
      // Setting a value, even 0, marks the field present, which build() requires.
      bitField0_ |= 0x00000001;
      requestUniqueId_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * Unique request ID
     * </pre>
     *
     * <code>required int32 requestUniqueId = 1;</code>
     */
    public Builder clearRequestUniqueId() {
      // Clears presence and resets the value to 0, so a later build() fails until the id is set
      // again.
      bitField0_ = (bitField0_ & ~0x00000001);
      requestUniqueId_ = 0;
      onChanged();
      return this;
    }

    private Object schemaName_ = "";
    /**
     * <pre>
     * The schema that is to be imported
     * </pre>
     *
     * <code>required string schemaName = 2;</code>
     */
    public boolean hasSchemaName() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <pre>
     * The schema that is to be imported
     * </pre>
     *
     * <code>required string schemaName = 2;</code>
     */
    public String getSchemaName() {
      // Same caching rule as the message getter: valid UTF-8 bytes are replaced by the decoded
      // String, invalid bytes are kept.
      Object ref = schemaName_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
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
     * The schema that is to be imported
     * </pre>
     *
     * <code>required string schemaName = 2;</code>
     */
    public ByteString
        getSchemaNameBytes() {
      // Encodes once and keeps the bytes until a String setter replaces them.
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
     * The schema that is to be imported
     * </pre>
     *
     * <code>required string schemaName = 2;</code>
     */
    public Builder setSchemaName(
        String value) {
      // Null is rejected; an unset field is expressed by clearSchemaName, not by null.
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
     * The schema that is to be imported
     * </pre>
     *
     * <code>required string schemaName = 2;</code>
     */
    public Builder clearSchemaName() {
      bitField0_ = (bitField0_ & ~0x00000002);
      // Resets to the default instance's value, which is "".
      schemaName_ = getDefaultInstance().getSchemaName();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The schema that is to be imported
     * </pre>
     *
     * <code>required string schemaName = 2;</code>
     */
    public Builder setSchemaNameBytes(
        ByteString value) {
      // The bytes are stored unchecked; any invalid UTF-8 shows up only as replacement characters
      // when the value is read as a String.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000002;
      schemaName_ = value;
      onChanged();
      return this;
    }

    private Object sourceFolder_ = "";
    /**
     * <pre>
     * The folder where the source data is stored
     * </pre>
     *
     * <code>required string sourceFolder = 3;</code>
     */
    public boolean hasSourceFolder() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    /**
     * <pre>
     * The folder where the source data is stored
     * </pre>
     *
     * <code>required string sourceFolder = 3;</code>
     */
    public String getSourceFolder() {
      // Decodes stored bytes on demand and caches the result only for valid UTF-8.
      Object ref = sourceFolder_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          sourceFolder_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * The folder where the source data is stored
     * </pre>
     *
     * <code>required string sourceFolder = 3;</code>
     */
    public ByteString
        getSourceFolderBytes() {
      // Switches the stored value to its UTF-8 bytes after the first call.
      Object ref = sourceFolder_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        sourceFolder_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * The folder where the source data is stored
     * </pre>
     *
     * <code>required string sourceFolder = 3;</code>
     */
    public Builder setSourceFolder(
        String value) {
      // Null is refused; use clearSourceFolder to remove the value.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000004;
      sourceFolder_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The folder where the source data is stored
     * </pre>
     *
     * <code>required string sourceFolder = 3;</code>
     */
    public Builder clearSourceFolder() {
      bitField0_ = (bitField0_ & ~0x00000004);
      // The default instance supplies the empty-string default, and presence is cleared.
      sourceFolder_ = getDefaultInstance().getSourceFolder();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The folder where the source data is stored
     * </pre>
     *
     * <code>required string sourceFolder = 3;</code>
     */
    public Builder setSourceFolderBytes(
        ByteString value) {
      // Raw bytes are accepted without UTF-8 validation and marked present.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000004;
      sourceFolder_ = value;
      onChanged();
      return this;
    }

    private Object exportType_ = "";
    /**
     * <pre>
     * The type of export
     * </pre>
     *
     * <code>required string exportType = 4;</code>
     */
    public boolean hasExportType() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <pre>
     * The type of export
     * </pre>
     *
     * <code>required string exportType = 4;</code>
     */
    public String getExportType() {
      // Same String/ByteString rule: cache the decoded form only when the bytes are valid UTF-8.
      Object ref = exportType_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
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
     * The type of export
     * </pre>
     *
     * <code>required string exportType = 4;</code>
     */
    public ByteString
        getExportTypeBytes() {
      // Caches the byte form in place of the String.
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
     * The type of export
     * </pre>
     *
     * <code>required string exportType = 4;</code>
     */
    public Builder setExportType(
        String value) {
      // Null throws NullPointerException, and the builder is left unchanged.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000008;
      exportType_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The type of export
     * </pre>
     *
     * <code>required string exportType = 4;</code>
     */
    public Builder clearExportType() {
      bitField0_ = (bitField0_ & ~0x00000008);
      // Clears presence and restores the "" default.
      exportType_ = getDefaultInstance().getExportType();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The type of export
     * </pre>
     *
     * <code>required string exportType = 4;</code>
     */
    public Builder setExportTypeBytes(
        ByteString value) {
      // Stores the bytes as given and marks the field present.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000008;
      exportType_ = value;
      onChanged();
      return this;
    }

    private Object separator_ = "";
    /**
     * <pre>
     * The separator for the separator-separated fields
     * </pre>
     *
     * <code>optional string separator = 5;</code>
     */
    public boolean hasSeparator() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <pre>
     * The separator for the separator-separated fields
     * </pre>
     *
     * <code>optional string separator = 5;</code>
     */
    public String getSeparator() {
      // An unset separator reads as "", the same as one explicitly set to an empty string; only
      // hasSeparator tells them apart.
      Object ref = separator_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          separator_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * The separator for the separator-separated fields
     * </pre>
     *
     * <code>optional string separator = 5;</code>
     */
    public ByteString
        getSeparatorBytes() {
      // Encodes and caches on the first call.
      Object ref = separator_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        separator_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * The separator for the separator-separated fields
     * </pre>
     *
     * <code>optional string separator = 5;</code>
     */
    public Builder setSeparator(
        String value) {
      // Null is rejected; clearSeparator is the way to unset the field.
      if (value == null) {
        throw new NullPointerException();
      }
      bitField0_ |= 0x00000010;
      separator_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The separator for the separator-separated fields
     * </pre>
     *
     * <code>optional string separator = 5;</code>
     */
    public Builder clearSeparator() {
      // Because the field is optional, clearing it does not make the builder fail isInitialized.
      bitField0_ = (bitField0_ & ~0x00000010);
      separator_ = getDefaultInstance().getSeparator();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The separator for the separator-separated fields
     * </pre>
     *
     * <code>optional string separator = 5;</code>
     */
    public Builder setSeparatorBytes(
        ByteString value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Marks the separator present with the bytes as given; decoding waits until a getter is
      // called.
      bitField0_ |= 0x00000010;
      separator_ = value;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Replaces the whole unknown-field set, unlike mergeUnknownFields, which combines the two
      // sets.
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Adds the given unknown fields to those already held.
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:io.lornelix.server.net.message.ImportSchemaMetadataRequest)
  }

  // @@protoc_insertion_point(class_scope:io.lornelix.server.net.message.ImportSchemaMetadataRequest)
  private static final ImportSchemaMetadataRequest DEFAULT_INSTANCE;
  static {
    // Built by the no-argument constructor, so it has no presence bits and empty strings. It
    // serves as the empty prototype for newBuilder and as a reference for the clear-methods.
    DEFAULT_INSTANCE = new ImportSchemaMetadataRequest();
  }

  public static ImportSchemaMetadataRequest getDefaultInstance() {
    // Returns one shared instance whose fields all read as 0 or "".
    return DEFAULT_INSTANCE;
  }

  @Deprecated public static final Parser<ImportSchemaMetadataRequest>
      PARSER = new AbstractParser<ImportSchemaMetadataRequest>() {
    @Override
    public ImportSchemaMetadataRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parsing goes through the stream constructor; the public parse entry points add the
      // required-field check on top of this partial result.
      return new ImportSchemaMetadataRequest(input, extensionRegistry);
    }
  };

  public static Parser<ImportSchemaMetadataRequest> parser() {
    // Returns the same single parser instance that the static parseFrom methods use.
    return PARSER;
  }

  @Override
  public Parser<ImportSchemaMetadataRequest> getParserForType() {
    // Lets code that holds only a message instance parse further messages of the same type.
    return PARSER;
  }

  @Override
  public ImportSchemaMetadataRequest getDefaultInstanceForType() {
    // Same object as getDefaultInstance, reached through the instance method the message interface
    // requires.
    return DEFAULT_INSTANCE;
  }

}
