/*
 * Holds a request with twelve required fields: an id, a user, schema and vTableName names, limit
 * and skip counts, a noCheck flag, and a JDBC statement, URL, user, password and driver version.
 * It converts the request to and from the protobuf wire format. Bytes come in through PARSER,
 * which runs the parsing constructor. Other messages are made with a Builder, whose setters record
 * values and presence bits and whose build or buildPartial copies them into a message that has no
 * setters of its own. Each field's presence is one bit in bitField0_, read by the has methods,
 * isInitialized, writeTo and getSerializedSize; string fields switch lazily between String and
 * ByteString form in their getters.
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
 * Protobuf type {@code io.lornelix.server.net.message.LoadJdbcRequest}
 */
public final class LoadJdbcRequest extends
    GeneratedMessageV3 implements
    LoadJdbcRequestOrBuilder {
private static final long serialVersionUID = 0L;
  // Use LoadJdbcRequest.newBuilder() to construct.
  private LoadJdbcRequest(GeneratedMessageV3.Builder<?> builder) {
    // Message fields keep their Java defaults here, so string references start as null and numbers
    // as 0; buildPartial assigns every string field and each set scalar after this constructor
    // returns.
    super(builder);
  }
  /**
   * Sets every field to its protobuf default with no presence bits. This is the state of
   * DEFAULT_INSTANCE and of newInstance results. The parsing constructor also starts from here, so
   * fields missing from the input keep these values.
   */
  private LoadJdbcRequest() {
    requestUniqueId_ = 0;
    user_ = "";
    schemaName_ = "";
    vTableName_ = "";
    limit_ = 0L;
    skip_ = 0L;
    noCheck_ = false;
    jdbcStatement_ = "";
    jdbcUrl_ = "";
    jdbcUser_ = "";
    jdbcPassword_ = "";
    jdbcDriverVersion_ = "";
  }

  /**
   * Returns a fresh instance with no fields set, for the base message machinery to fill in.
   */
  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    return new LoadJdbcRequest();
  }

  /**
   * Fields whose numbers this type does not define, kept from parsing so that writeTo,
   * getSerializedSize and equals can include them.
   */
  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  /**
   * Reads tags until the input ends or an end-group tag appears, storing each known field and
   * setting its presence bit. A tag packs the field number and wire type as number * 8 + type. A
   * field that appears twice keeps its last value, because each case simply overwrites. A missing
   * required field is not an error here; parseFrom checks isInitialized afterwards, and
   * parsePartialFrom callers such as Builder.mergeFrom accept incomplete messages.
   */
  private LoadJdbcRequest(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // A null registry is refused before any bytes are read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 once the input is exhausted, which case 0 turns into the end of the
        // loop.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 8 is field 1 with wire type 0 (1 * 8 + 0), a varint read as a signed 32-bit value.
          case 8: {
            bitField0_ |= 0x00000001;
            requestUniqueId_ = input.readInt32();
            break;
          }
          // Tag 18 is field 2 with wire type 2 (2 * 8 + 2), length-delimited; tags 26 and 34 are
          // fields 3 and 4 in the same way.
          case 18: {
            // String fields are stored as raw bytes without a UTF-8 check, so malformed text does
            // not fail the parse; decoding happens later in the getter.
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000002;
            user_ = bs;
            break;
          }
          case 26: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000004;
            schemaName_ = bs;
            break;
          }
          case 34: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000008;
            vTableName_ = bs;
            break;
          }
          // Tag 40 is field 5 with wire type 0 (5 * 8 + 0), a varint read as a signed 64-bit
          // value; tag 48 for skip works the same way.
          case 40: {
            bitField0_ |= 0x00000010;
            limit_ = input.readInt64();
            break;
          }
          case 48: {
            bitField0_ |= 0x00000020;
            skip_ = input.readInt64();
            break;
          }
          // Tag 56 is field 7 as a varint; readBool treats any nonzero varint as true.
          case 56: {
            bitField0_ |= 0x00000040;
            noCheck_ = input.readBool();
            break;
          }
          // Tag 66 is field 8 length-delimited (8 * 8 + 2); fields 9 to 12 follow with tags 74,
          // 82, 90 and 98.
          case 66: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000080;
            jdbcStatement_ = bs;
            break;
          }
          case 74: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000100;
            jdbcUrl_ = bs;
            break;
          }
          case 82: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000200;
            jdbcUser_ = bs;
            break;
          }
          case 90: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000400;
            jdbcPassword_ = bs;
            break;
          }
          case 98: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000800;
            jdbcDriverVersion_ = bs;
            break;
          }
          // Any other tag goes to unknownFields, including a known field number sent with an
          // unexpected wire type, such as field 1 as tag 10. parseUnknownField returns false for
          // an end-group tag, which ends this message.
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
      // Attaches this partly filled instance to the exception so a caller such as
      // Builder.mergeFrom can keep the fields read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Other I/O failures are wrapped, so this constructor only throws
      // InvalidProtocolBufferException, which also carries the partial message.
      throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so even an unfinished message holds the unknown fields
      // read up to the error.
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  /**
   * Schema descriptor held by LornelixProto. hashCode mixes its hash in, and the field accessor
   * table for reflective access is keyed on it.
   */
  public static final Descriptors.Descriptor
      getDescriptor() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_LoadJdbcRequest_descriptor;
  }

  /**
   * Binds reflective field access for this descriptor to this class and Builder on first use.
   * Reflective calls such as Builder.setField and clearField go through this table.
   */
  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_LoadJdbcRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            LoadJdbcRequest.class, Builder.class);
  }

  /**
   * One presence bit per field: field n uses bit 1 << (n - 1), so 0x1 is requestUniqueId and 0x800
   * is jdbcDriverVersion. A message with all twelve fields set has 0xFFF.
   */
  private int bitField0_;
  public static final int REQUESTUNIQUEID_FIELD_NUMBER = 1;
  private int requestUniqueId_;
  /**
   * <code>required int32 requestUniqueId = 1;</code>
   * @return Whether the requestUniqueId field is set.
   */
  @Override
  public boolean hasRequestUniqueId() {
    // Presence comes from the bit, not the value, so an explicitly set 0 counts as present while
    // the default 0 does not.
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

  public static final int USER_FIELD_NUMBER = 2;
  /**
   * Holds either a String or the ByteString read off the wire. The getters below replace one form
   * with the other so that later calls skip the conversion; either form represents the same field
   * value.
   */
  private volatile Object user_;
  /**
   * <code>required string user = 2;</code>
   * @return Whether the user field is set.
   */
  @Override
  public boolean hasUser() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>required string user = 2;</code>
   * @return The user.
   */
  @Override
  public String getUser() {
    // Decodes the bytes as UTF-8 but caches the String only when the bytes are valid UTF-8.
    // Invalid input is therefore decoded again on each call, and its original bytes stay available
    // to getUserBytes and writeTo.
    Object ref = user_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        user_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string user = 2;</code>
   * @return The bytes for user.
   */
  @Override
  public ByteString
      getUserBytes() {
    // Encodes a cached String to UTF-8 and caches the bytes in its place; a later getUser decodes
    // them again.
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

  public static final int SCHEMANAME_FIELD_NUMBER = 3;
  /**
   * Same String-or-ByteString storage and lazy conversion as user_, with presence bit 0x4.
   */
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
    // Returns the cached String directly; otherwise it decodes and caches as getUser does.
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

  public static final int VTABLENAME_FIELD_NUMBER = 4;
  /**
   * Same storage as user_, with presence bit 0x8.
   */
  private volatile Object vTableName_;
  /**
   * <code>required string vTableName = 4;</code>
   * @return Whether the vTableName field is set.
   */
  @Override
  public boolean hasVTableName() {
    return ((bitField0_ & 0x00000008) != 0);
  }
  /**
   * <code>required string vTableName = 4;</code>
   * @return The vTableName.
   */
  @Override
  public String getVTableName() {
    Object ref = vTableName_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        vTableName_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string vTableName = 4;</code>
   * @return The bytes for vTableName.
   */
  @Override
  public ByteString
      getVTableNameBytes() {
    Object ref = vTableName_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      vTableName_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int LIMIT_FIELD_NUMBER = 5;
  /**
   * Signed 64-bit value. No range is enforced here, so a negative limit is stored and sent exactly
   * as given.
   */
  private long limit_;
  /**
   * <code>required int64 limit = 5;</code>
   * @return Whether the limit field is set.
   */
  @Override
  public boolean hasLimit() {
    return ((bitField0_ & 0x00000010) != 0);
  }
  /**
   * <code>required int64 limit = 5;</code>
   * @return The limit.
   */
  @Override
  public long getLimit() {
    return limit_;
  }

  public static final int SKIP_FIELD_NUMBER = 6;
  /**
   * Signed 64-bit value, unchecked like limit_; the message only carries it.
   */
  private long skip_;
  /**
   * <code>required int64 skip = 6;</code>
   * @return Whether the skip field is set.
   */
  @Override
  public boolean hasSkip() {
    return ((bitField0_ & 0x00000020) != 0);
  }
  /**
   * <code>required int64 skip = 6;</code>
   * @return The skip.
   */
  @Override
  public long getSkip() {
    return skip_;
  }

  public static final int NOCHECK_FIELD_NUMBER = 7;
  /**
   * Presence is tracked separately from the value, so hasNoCheck can tell an explicit false from
   * an absent field.
   */
  private boolean noCheck_;
  /**
   * <code>required bool noCheck = 7;</code>
   * @return Whether the noCheck field is set.
   */
  @Override
  public boolean hasNoCheck() {
    return ((bitField0_ & 0x00000040) != 0);
  }
  /**
   * <code>required bool noCheck = 7;</code>
   * @return The noCheck.
   */
  @Override
  public boolean getNoCheck() {
    return noCheck_;
  }

  public static final int JDBCSTATEMENT_FIELD_NUMBER = 8;
  /**
   * Same storage as user_, with presence bit 0x80.
   */
  private volatile Object jdbcStatement_;
  /**
   * <code>required string jdbcStatement = 8;</code>
   * @return Whether the jdbcStatement field is set.
   */
  @Override
  public boolean hasJdbcStatement() {
    return ((bitField0_ & 0x00000080) != 0);
  }
  /**
   * <code>required string jdbcStatement = 8;</code>
   * @return The jdbcStatement.
   */
  @Override
  public String getJdbcStatement() {
    Object ref = jdbcStatement_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        jdbcStatement_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string jdbcStatement = 8;</code>
   * @return The bytes for jdbcStatement.
   */
  @Override
  public ByteString
      getJdbcStatementBytes() {
    Object ref = jdbcStatement_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      jdbcStatement_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int JDBCURL_FIELD_NUMBER = 9;
  /**
   * Same storage as user_, with presence bit 0x100.
   */
  private volatile Object jdbcUrl_;
  /**
   * <code>required string jdbcUrl = 9;</code>
   * @return Whether the jdbcUrl field is set.
   */
  @Override
  public boolean hasJdbcUrl() {
    return ((bitField0_ & 0x00000100) != 0);
  }
  /**
   * <code>required string jdbcUrl = 9;</code>
   * @return The jdbcUrl.
   */
  @Override
  public String getJdbcUrl() {
    Object ref = jdbcUrl_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        jdbcUrl_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string jdbcUrl = 9;</code>
   * @return The bytes for jdbcUrl.
   */
  @Override
  public ByteString
      getJdbcUrlBytes() {
    Object ref = jdbcUrl_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      jdbcUrl_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int JDBCUSER_FIELD_NUMBER = 10;
  /**
   * Same storage as user_, with presence bit 0x200.
   */
  private volatile Object jdbcUser_;
  /**
   * <code>required string jdbcUser = 10;</code>
   * @return Whether the jdbcUser field is set.
   */
  @Override
  public boolean hasJdbcUser() {
    return ((bitField0_ & 0x00000200) != 0);
  }
  /**
   * <code>required string jdbcUser = 10;</code>
   * @return The jdbcUser.
   */
  @Override
  public String getJdbcUser() {
    Object ref = jdbcUser_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        jdbcUser_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string jdbcUser = 10;</code>
   * @return The bytes for jdbcUser.
   */
  @Override
  public ByteString
      getJdbcUserBytes() {
    Object ref = jdbcUser_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      jdbcUser_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int JDBCPASSWORD_FIELD_NUMBER = 11;
  /**
   * Held, decoded and written like the other string fields, with presence bit 0x400.
   */
  private volatile Object jdbcPassword_;
  /**
   * <code>required string jdbcPassword = 11;</code>
   * @return Whether the jdbcPassword field is set.
   */
  @Override
  public boolean hasJdbcPassword() {
    return ((bitField0_ & 0x00000400) != 0);
  }
  /**
   * <code>required string jdbcPassword = 11;</code>
   * @return The jdbcPassword.
   */
  @Override
  public String getJdbcPassword() {
    Object ref = jdbcPassword_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        jdbcPassword_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string jdbcPassword = 11;</code>
   * @return The bytes for jdbcPassword.
   */
  @Override
  public ByteString
      getJdbcPasswordBytes() {
    Object ref = jdbcPassword_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      jdbcPassword_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int JDBCDRIVERVERSION_FIELD_NUMBER = 12;
  /**
   * Same storage as user_, with presence bit 0x800, the highest bit in use.
   */
  private volatile Object jdbcDriverVersion_;
  /**
   * <code>required string jdbcDriverVersion = 12;</code>
   * @return Whether the jdbcDriverVersion field is set.
   */
  @Override
  public boolean hasJdbcDriverVersion() {
    return ((bitField0_ & 0x00000800) != 0);
  }
  /**
   * <code>required string jdbcDriverVersion = 12;</code>
   * @return The jdbcDriverVersion.
   */
  @Override
  public String getJdbcDriverVersion() {
    Object ref = jdbcDriverVersion_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        jdbcDriverVersion_ = s;
      }
      return s;
    }
  }
  /**
   * <code>required string jdbcDriverVersion = 12;</code>
   * @return The bytes for jdbcDriverVersion.
   */
  @Override
  public ByteString
      getJdbcDriverVersionBytes() {
    Object ref = jdbcDriverVersion_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      jdbcDriverVersion_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * -1 means not yet checked, 0 means a required field is missing, and 1 means complete. Caching
   * is sound because nothing changes a message's presence bits after buildPartial or the parsing
   * constructor returns.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    // Reads the memo once into a local so the two checks below see the same value.
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) {
      return true;
    }
    if (isInitialized == 0) {
      return false;
    }

    // Required fields are checked in field-number order, and the first missing one stores 0, so
    // later calls return false without rechecking.
    if (!hasRequestUniqueId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasUser()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasSchemaName()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasVTableName()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasLimit()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasSkip()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasNoCheck()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasJdbcStatement()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasJdbcUrl()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasJdbcUser()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasJdbcPassword()) {
      memoizedIsInitialized = 0;
      return false;
    }
    if (!hasJdbcDriverVersion()) {
      memoizedIsInitialized = 0;
      return false;
    }
    // Reached only when all twelve presence bits are set.
    memoizedIsInitialized = 1;
    return true;
  }

  /**
   * Writes the set fields in ascending field number and then the unknown fields kept from parsing;
   * unset fields produce no bytes. writeString accepts either stored form, writing cached bytes
   * directly and encoding a String otherwise.
   */
  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeInt32(1, requestUniqueId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      GeneratedMessageV3.writeString(output, 2, user_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      GeneratedMessageV3.writeString(output, 3, schemaName_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      GeneratedMessageV3.writeString(output, 4, vTableName_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      output.writeInt64(5, limit_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      output.writeInt64(6, skip_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      output.writeBool(7, noCheck_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      GeneratedMessageV3.writeString(output, 8, jdbcStatement_);
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      GeneratedMessageV3.writeString(output, 9, jdbcUrl_);
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      GeneratedMessageV3.writeString(output, 10, jdbcUser_);
    }
    if (((bitField0_ & 0x00000400) != 0)) {
      GeneratedMessageV3.writeString(output, 11, jdbcPassword_);
    }
    if (((bitField0_ & 0x00000800) != 0)) {
      GeneratedMessageV3.writeString(output, 12, jdbcDriverVersion_);
    }
    // Appended after the known fields, so unknown data from parsing is re-emitted.
    unknownFields.writeTo(output);
  }

  /**
   * Each set field adds its tag plus payload. For example, requestUniqueId 5 costs 2 bytes (tag 8
   * and varint 5), while a negative requestUniqueId costs 11 because it is sign-extended to a
   * 10-byte varint. noCheck always costs 2, and a three-character ASCII user costs 1 + 1 + 3 = 5.
   */
  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // -1 means not yet computed; otherwise the cached value is returned.
    if (size != -1) {
      return size;
    }

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeInt32Size(1, requestUniqueId_);
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += GeneratedMessageV3.computeStringSize(2, user_);
    }
    if (((bitField0_ & 0x00000004) != 0)) {
      size += GeneratedMessageV3.computeStringSize(3, schemaName_);
    }
    if (((bitField0_ & 0x00000008) != 0)) {
      size += GeneratedMessageV3.computeStringSize(4, vTableName_);
    }
    if (((bitField0_ & 0x00000010) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(5, limit_);
    }
    if (((bitField0_ & 0x00000020) != 0)) {
      size += CodedOutputStream
        .computeInt64Size(6, skip_);
    }
    if (((bitField0_ & 0x00000040) != 0)) {
      size += CodedOutputStream
        .computeBoolSize(7, noCheck_);
    }
    if (((bitField0_ & 0x00000080) != 0)) {
      size += GeneratedMessageV3.computeStringSize(8, jdbcStatement_);
    }
    if (((bitField0_ & 0x00000100) != 0)) {
      size += GeneratedMessageV3.computeStringSize(9, jdbcUrl_);
    }
    if (((bitField0_ & 0x00000200) != 0)) {
      size += GeneratedMessageV3.computeStringSize(10, jdbcUser_);
    }
    if (((bitField0_ & 0x00000400) != 0)) {
      size += GeneratedMessageV3.computeStringSize(11, jdbcPassword_);
    }
    if (((bitField0_ & 0x00000800) != 0)) {
      size += GeneratedMessageV3.computeStringSize(12, jdbcDriverVersion_);
    }
    // Unknown fields are counted too, matching what writeTo emits.
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  /**
   * Two requests are equal when each field has the same presence on both sides, each present field
   * has the same value, and the unknown fields match; values of absent fields are not compared.
   * Strings are compared after decoding, so a String and an equivalent ByteString compare equal.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof LoadJdbcRequest)) {
      // Objects of other types go to the base class comparison instead of returning false here.
      return super.equals(obj);
    }
    LoadJdbcRequest other = (LoadJdbcRequest) obj;

    if (hasRequestUniqueId() != other.hasRequestUniqueId()) return false;
    if (hasRequestUniqueId()) {
      if (getRequestUniqueId()
          != other.getRequestUniqueId()) return false;
    }
    if (hasUser() != other.hasUser()) return false;
    if (hasUser()) {
      if (!getUser()
          .equals(other.getUser())) return false;
    }
    if (hasSchemaName() != other.hasSchemaName()) return false;
    if (hasSchemaName()) {
      if (!getSchemaName()
          .equals(other.getSchemaName())) return false;
    }
    if (hasVTableName() != other.hasVTableName()) return false;
    if (hasVTableName()) {
      if (!getVTableName()
          .equals(other.getVTableName())) return false;
    }
    if (hasLimit() != other.hasLimit()) return false;
    if (hasLimit()) {
      if (getLimit()
          != other.getLimit()) return false;
    }
    if (hasSkip() != other.hasSkip()) return false;
    if (hasSkip()) {
      if (getSkip()
          != other.getSkip()) return false;
    }
    if (hasNoCheck() != other.hasNoCheck()) return false;
    if (hasNoCheck()) {
      if (getNoCheck()
          != other.getNoCheck()) return false;
    }
    if (hasJdbcStatement() != other.hasJdbcStatement()) return false;
    if (hasJdbcStatement()) {
      if (!getJdbcStatement()
          .equals(other.getJdbcStatement())) return false;
    }
    if (hasJdbcUrl() != other.hasJdbcUrl()) return false;
    if (hasJdbcUrl()) {
      if (!getJdbcUrl()
          .equals(other.getJdbcUrl())) return false;
    }
    if (hasJdbcUser() != other.hasJdbcUser()) return false;
    if (hasJdbcUser()) {
      if (!getJdbcUser()
          .equals(other.getJdbcUser())) return false;
    }
    if (hasJdbcPassword() != other.hasJdbcPassword()) return false;
    if (hasJdbcPassword()) {
      if (!getJdbcPassword()
          .equals(other.getJdbcPassword())) return false;
    }
    if (hasJdbcDriverVersion() != other.hasJdbcDriverVersion()) return false;
    if (hasJdbcDriverVersion()) {
      if (!getJdbcDriverVersion()
          .equals(other.getJdbcDriverVersion())) return false;
    }
    // Compared last, after every known field has matched.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  /**
   * Starts at 41 and mixes in the descriptor hash with 19. Each present field then adds 37 * hash
   * + field number and 53 * hash + the value's hash, and the unknown fields finish with 29. Int
   * arithmetic wraps on overflow, and absent fields add nothing, which keeps this consistent with
   * equals.
   */
  @Override
  public int hashCode() {
    // 0 means not yet computed, so a hash that actually comes out as 0 is recomputed on every
    // call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasRequestUniqueId()) {
      hash = (37 * hash) + REQUESTUNIQUEID_FIELD_NUMBER;
      hash = (53 * hash) + getRequestUniqueId();
    }
    if (hasUser()) {
      hash = (37 * hash) + USER_FIELD_NUMBER;
      hash = (53 * hash) + getUser().hashCode();
    }
    if (hasSchemaName()) {
      hash = (37 * hash) + SCHEMANAME_FIELD_NUMBER;
      hash = (53 * hash) + getSchemaName().hashCode();
    }
    if (hasVTableName()) {
      hash = (37 * hash) + VTABLENAME_FIELD_NUMBER;
      hash = (53 * hash) + getVTableName().hashCode();
    }
    if (hasLimit()) {
      hash = (37 * hash) + LIMIT_FIELD_NUMBER;
      // Internal.hashLong folds the 64-bit value into an int the way Long.hashCode does.
      hash = (53 * hash) + Internal.hashLong(
          getLimit());
    }
    if (hasSkip()) {
      hash = (37 * hash) + SKIP_FIELD_NUMBER;
      hash = (53 * hash) + Internal.hashLong(
          getSkip());
    }
    if (hasNoCheck()) {
      hash = (37 * hash) + NOCHECK_FIELD_NUMBER;
      // Internal.hashBoolean maps true to 1231 and false to 1237, as Boolean.hashCode does.
      hash = (53 * hash) + Internal.hashBoolean(
          getNoCheck());
    }
    if (hasJdbcStatement()) {
      hash = (37 * hash) + JDBCSTATEMENT_FIELD_NUMBER;
      hash = (53 * hash) + getJdbcStatement().hashCode();
    }
    if (hasJdbcUrl()) {
      hash = (37 * hash) + JDBCURL_FIELD_NUMBER;
      hash = (53 * hash) + getJdbcUrl().hashCode();
    }
    if (hasJdbcUser()) {
      hash = (37 * hash) + JDBCUSER_FIELD_NUMBER;
      hash = (53 * hash) + getJdbcUser().hashCode();
    }
    if (hasJdbcPassword()) {
      hash = (37 * hash) + JDBCPASSWORD_FIELD_NUMBER;
      hash = (53 * hash) + getJdbcPassword().hashCode();
    }
    if (hasJdbcDriverVersion()) {
      hash = (37 * hash) + JDBCDRIVERVERSION_FIELD_NUMBER;
      hash = (53 * hash) + getJdbcDriverVersion().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Each parseFrom overload parses its whole input through PARSER. It throws
   * InvalidProtocolBufferException when the bytes are malformed or a required field is missing,
   * because the parser checks isInitialized on the result.
   */
  public static LoadJdbcRequest parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static LoadJdbcRequest parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static LoadJdbcRequest parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static LoadJdbcRequest parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static LoadJdbcRequest parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static LoadJdbcRequest parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * The InputStream and CodedInputStream variants let plain I/O failures surface as IOException
   * rather than wrapped.
   */
  public static LoadJdbcRequest parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static LoadJdbcRequest parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can share
   * one stream. It returns null when the stream is already at its end.
   */
  public static LoadJdbcRequest parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static LoadJdbcRequest parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static LoadJdbcRequest parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static LoadJdbcRequest parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Takes the identity branch in toBuilder, so it returns an empty Builder without a merge.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  /**
   * Starts a builder holding copies of prototype's set fields and its unknown fields.
   */
  public static Builder newBuilder(LoadJdbcRequest prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  /**
   * Compared by identity: only the shared default instance skips the merge, which would copy
   * nothing anyway.
   */
  @Override
  public Builder toBuilder() {
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * Creates a builder attached to a parent builder; its onChanged calls notify that parent.
   */
  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code io.lornelix.server.net.message.LoadJdbcRequest}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      LoadJdbcRequestOrBuilder {
    /**
     * Same descriptor as the message's getDescriptor.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_LoadJdbcRequest_descriptor;
    }

    /**
     * Shares the message's accessor table, so reflective setField and clearField on this builder
     * reach the typed fields below.
     */
    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_LoadJdbcRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              LoadJdbcRequest.class, Builder.class);
    }

    // Construct using io.lornelix.server.net.message.LoadJdbcRequest.newBuilder()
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
    /**
     * Resets every field to its default and clears every presence bit, so isInitialized is false
     * until all twelve are set again. super.clear also empties the unknown fields.
     */
    @Override
    public Builder clear() {
      super.clear();
      requestUniqueId_ = 0;
      bitField0_ = (bitField0_ & ~0x00000001);
      user_ = "";
      bitField0_ = (bitField0_ & ~0x00000002);
      schemaName_ = "";
      bitField0_ = (bitField0_ & ~0x00000004);
      vTableName_ = "";
      bitField0_ = (bitField0_ & ~0x00000008);
      limit_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000010);
      skip_ = 0L;
      bitField0_ = (bitField0_ & ~0x00000020);
      noCheck_ = false;
      bitField0_ = (bitField0_ & ~0x00000040);
      jdbcStatement_ = "";
      bitField0_ = (bitField0_ & ~0x00000080);
      jdbcUrl_ = "";
      bitField0_ = (bitField0_ & ~0x00000100);
      jdbcUser_ = "";
      bitField0_ = (bitField0_ & ~0x00000200);
      jdbcPassword_ = "";
      bitField0_ = (bitField0_ & ~0x00000400);
      jdbcDriverVersion_ = "";
      bitField0_ = (bitField0_ & ~0x00000800);
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_LoadJdbcRequest_descriptor;
    }

    @Override
    public LoadJdbcRequest getDefaultInstanceForType() {
      // The shared empty message, whose values the clear methods copy for string fields.
      return LoadJdbcRequest.getDefaultInstance();
    }

    /**
     * Requires all twelve fields. A missing one throws UninitializedMessageException, which names
     * the missing fields; buildPartial returns the incomplete message instead.
     */
    @Override
    public LoadJdbcRequest build() {
      LoadJdbcRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Numeric and boolean fields are copied only when set, because the new message already holds 0
     * or false, the same as their defaults. String fields are copied whether or not they are set,
     * since the new message starts with null references and its getters cast them without a null
     * check. Presence is rebuilt from the builder's bits: with only user and limit set,
     * to_bitField0_ becomes 0x2 | 0x10 = 0x12.
     */
    @Override
    public LoadJdbcRequest buildPartial() {
      LoadJdbcRequest result = new LoadJdbcRequest(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.requestUniqueId_ = requestUniqueId_;
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        to_bitField0_ |= 0x00000002;
      }
      // The reference itself is shared, String or ByteString, with no conversion.
      result.user_ = user_;
      if (((from_bitField0_ & 0x00000004) != 0)) {
        to_bitField0_ |= 0x00000004;
      }
      result.schemaName_ = schemaName_;
      if (((from_bitField0_ & 0x00000008) != 0)) {
        to_bitField0_ |= 0x00000008;
      }
      result.vTableName_ = vTableName_;
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.limit_ = limit_;
        to_bitField0_ |= 0x00000010;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.skip_ = skip_;
        to_bitField0_ |= 0x00000020;
      }
      if (((from_bitField0_ & 0x00000040) != 0)) {
        result.noCheck_ = noCheck_;
        to_bitField0_ |= 0x00000040;
      }
      if (((from_bitField0_ & 0x00000080) != 0)) {
        to_bitField0_ |= 0x00000080;
      }
      result.jdbcStatement_ = jdbcStatement_;
      if (((from_bitField0_ & 0x00000100) != 0)) {
        to_bitField0_ |= 0x00000100;
      }
      result.jdbcUrl_ = jdbcUrl_;
      if (((from_bitField0_ & 0x00000200) != 0)) {
        to_bitField0_ |= 0x00000200;
      }
      result.jdbcUser_ = jdbcUser_;
      if (((from_bitField0_ & 0x00000400) != 0)) {
        to_bitField0_ |= 0x00000400;
      }
      result.jdbcPassword_ = jdbcPassword_;
      if (((from_bitField0_ & 0x00000800) != 0)) {
        to_bitField0_ |= 0x00000800;
      }
      result.jdbcDriverVersion_ = jdbcDriverVersion_;
      // Written once, after every field, so the result's presence bits match exactly what was
      // copied.
      result.bitField0_ = to_bitField0_;
      // Lets the base class record that a message has been built from this builder's current
      // state.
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
    /**
     * A message of the same type uses the field-by-field merge below; any other message goes to
     * the reflective merge in the base class.
     */
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof LoadJdbcRequest) {
        return mergeFrom((LoadJdbcRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Each field set in other overwrites the value here and sets its bit, while fields not set in
     * other are left as they are. Strings are copied in whatever form other holds, String or
     * ByteString. Unknown fields are merged with, not replacing, those already held. The default
     * instance is skipped by identity because it has no fields set.
     */
    public Builder mergeFrom(LoadJdbcRequest other) {
      if (other == LoadJdbcRequest.getDefaultInstance()) return this;
      if (other.hasRequestUniqueId()) {
        // Scalar fields go through their setters, which also set the bit and call onChanged.
        setRequestUniqueId(other.getRequestUniqueId());
      }
      if (other.hasUser()) {
        bitField0_ |= 0x00000002;
        // Reads other's raw field rather than getUser, so bytes are carried over without decoding.
        user_ = other.user_;
        onChanged();
      }
      if (other.hasSchemaName()) {
        bitField0_ |= 0x00000004;
        schemaName_ = other.schemaName_;
        onChanged();
      }
      if (other.hasVTableName()) {
        bitField0_ |= 0x00000008;
        vTableName_ = other.vTableName_;
        onChanged();
      }
      if (other.hasLimit()) {
        setLimit(other.getLimit());
      }
      if (other.hasSkip()) {
        setSkip(other.getSkip());
      }
      if (other.hasNoCheck()) {
        setNoCheck(other.getNoCheck());
      }
      if (other.hasJdbcStatement()) {
        bitField0_ |= 0x00000080;
        jdbcStatement_ = other.jdbcStatement_;
        onChanged();
      }
      if (other.hasJdbcUrl()) {
        bitField0_ |= 0x00000100;
        jdbcUrl_ = other.jdbcUrl_;
        onChanged();
      }
      if (other.hasJdbcUser()) {
        bitField0_ |= 0x00000200;
        jdbcUser_ = other.jdbcUser_;
        onChanged();
      }
      if (other.hasJdbcPassword()) {
        bitField0_ |= 0x00000400;
        jdbcPassword_ = other.jdbcPassword_;
        onChanged();
      }
      if (other.hasJdbcDriverVersion()) {
        bitField0_ |= 0x00000800;
        jdbcDriverVersion_ = other.jdbcDriverVersion_;
        onChanged();
      }
      // Combines other's unknown fields with this builder's own.
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    /**
     * Performs the same required-field check as the message, but without memoizing, since builder
     * fields keep changing.
     */
    @Override
    public final boolean isInitialized() {
      if (!hasRequestUniqueId()) {
        return false;
      }
      if (!hasUser()) {
        return false;
      }
      if (!hasSchemaName()) {
        return false;
      }
      if (!hasVTableName()) {
        return false;
      }
      if (!hasLimit()) {
        return false;
      }
      if (!hasSkip()) {
        return false;
      }
      if (!hasNoCheck()) {
        return false;
      }
      if (!hasJdbcStatement()) {
        return false;
      }
      if (!hasJdbcUrl()) {
        return false;
      }
      if (!hasJdbcUser()) {
        return false;
      }
      if (!hasJdbcPassword()) {
        return false;
      }
      if (!hasJdbcDriverVersion()) {
        return false;
      }
      return true;
    }

    /**
     * Parses with parsePartialFrom, so missing required fields are accepted here and only build()
     * rejects them. If parsing fails, the finally block still merges whatever fields were read
     * before the error. It then rethrows the underlying IOException when that was the cause, and
     * otherwise the parse exception.
     */
    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      LoadJdbcRequest parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (LoadJdbcRequest) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        // parsedMessage stays null only when parsing failed without a partial message to attach.
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Builder-side presence bits, with the same layout as the message's; buildPartial translates
     * them into the result.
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
      // Any int, including 0, marks the field present; onChanged notifies a parent builder if
      // there is one.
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
      // Clearing the bit and restoring 0 makes hasRequestUniqueId false, so the field is not
      // written and build() rejects the builder.
      bitField0_ = (bitField0_ & ~0x00000001);
      requestUniqueId_ = 0;
      onChanged();
      return this;
    }

    /**
     * Starts as the empty String default and may later hold a ByteString from setUserBytes or a
     * merge.
     */
    private Object user_ = "";
    /**
     * <code>required string user = 2;</code>
     * @return Whether the user field is set.
     */
    @Override
    public boolean hasUser() {
      return ((bitField0_ & 0x00000002) != 0);
    }
    /**
     * <code>required string user = 2;</code>
     * @return The user.
     */
    @Override
    public String getUser() {
      // Uses the same lazy decoding as the message getter: valid UTF-8 is cached as a String, and
      // invalid bytes are decoded again on each call.
      Object ref = user_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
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
     * <code>required string user = 2;</code>
     * @return The bytes for user.
     */
    @Override
    public ByteString
        getUserBytes() {
      // Caches the UTF-8 encoding in place of the String, so a following buildPartial hands bytes
      // to the message.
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
     * <code>required string user = 2;</code>
     * @param value The user to set.
     * @return This builder for chaining.
     */
    public Builder setUser(
        String value) {
      // null is rejected. An empty string is allowed and still marks the field present, which
      // satisfies isInitialized.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
      user_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string user = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearUser() {
      bitField0_ = (bitField0_ & ~0x00000002);
      // Restores the default instance's value, the empty string, and clears the bit.
      user_ = getDefaultInstance().getUser();
      onChanged();
      return this;
    }
    /**
     * <code>required string user = 2;</code>
     * @param value The bytes for user to set.
     * @return This builder for chaining.
     */
    public Builder setUserBytes(
        ByteString value) {
      // Bytes are stored as given without a UTF-8 check; getUser decodes them later and writeTo
      // sends them unchanged.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
      user_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder copy of schemaName, starting as the empty String.
     */
    private Object schemaName_ = "";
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
     * <code>required string schemaName = 3;</code>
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
     * <code>required string schemaName = 3;</code>
     * @param value The schemaName to set.
     * @return This builder for chaining.
     */
    public Builder setSchemaName(
        String value) {
      // Same null rule as setUser; an empty name still counts as set.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
      schemaName_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string schemaName = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearSchemaName() {
      bitField0_ = (bitField0_ & ~0x00000004);
      schemaName_ = getDefaultInstance().getSchemaName();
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
      // Unchecked bytes, as with setUserBytes.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
      schemaName_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder copy of vTableName, starting as the empty String.
     */
    private Object vTableName_ = "";
    /**
     * <code>required string vTableName = 4;</code>
     * @return Whether the vTableName field is set.
     */
    @Override
    public boolean hasVTableName() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>required string vTableName = 4;</code>
     * @return The vTableName.
     */
    @Override
    public String getVTableName() {
      Object ref = vTableName_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          vTableName_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string vTableName = 4;</code>
     * @return The bytes for vTableName.
     */
    @Override
    public ByteString
        getVTableNameBytes() {
      Object ref = vTableName_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        vTableName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string vTableName = 4;</code>
     * @param value The vTableName to set.
     * @return This builder for chaining.
     */
    public Builder setVTableName(
        String value) {
      // Same null rule as setUser.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
      vTableName_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string vTableName = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearVTableName() {
      bitField0_ = (bitField0_ & ~0x00000008);
      vTableName_ = getDefaultInstance().getVTableName();
      onChanged();
      return this;
    }
    /**
     * <code>required string vTableName = 4;</code>
     * @param value The bytes for vTableName to set.
     * @return This builder for chaining.
     */
    public Builder setVTableNameBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
      vTableName_ = value;
      onChanged();
      return this;
    }

    /**
     * Holds 0 until setLimit; buildPartial copies it only when its bit is set.
     */
    private long limit_ ;
    /**
     * <code>required int64 limit = 5;</code>
     * @return Whether the limit field is set.
     */
    @Override
    public boolean hasLimit() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>required int64 limit = 5;</code>
     * @return The limit.
     */
    @Override
    public long getLimit() {
      return limit_;
    }
    /**
     * <code>required int64 limit = 5;</code>
     * @param value The limit to set.
     * @return This builder for chaining.
     */
    public Builder setLimit(long value) {
      // Any long is accepted, including a negative one; nothing here relates limit to skip.
      bitField0_ |= 0x00000010;
      limit_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 limit = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearLimit() {
      bitField0_ = (bitField0_ & ~0x00000010);
      limit_ = 0L;
      onChanged();
      return this;
    }

    /**
     * Holds 0 until setSkip, copied by buildPartial only when its bit is set.
     */
    private long skip_ ;
    /**
     * <code>required int64 skip = 6;</code>
     * @return Whether the skip field is set.
     */
    @Override
    public boolean hasSkip() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    /**
     * <code>required int64 skip = 6;</code>
     * @return The skip.
     */
    @Override
    public long getSkip() {
      return skip_;
    }
    /**
     * <code>required int64 skip = 6;</code>
     * @param value The skip to set.
     * @return This builder for chaining.
     */
    public Builder setSkip(long value) {
      // Any long is accepted, including a negative one, with no check against limit.
      bitField0_ |= 0x00000020;
      skip_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required int64 skip = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearSkip() {
      bitField0_ = (bitField0_ & ~0x00000020);
      skip_ = 0L;
      onChanged();
      return this;
    }

    private boolean noCheck_ ;
    /**
     * <code>required bool noCheck = 7;</code>
     * @return Whether the noCheck field is set.
     */
    @Override
    public boolean hasNoCheck() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    /**
     * <code>required bool noCheck = 7;</code>
     * @return The noCheck.
     */
    @Override
    public boolean getNoCheck() {
      return noCheck_;
    }
    /**
     * <code>required bool noCheck = 7;</code>
     * @param value The noCheck to set.
     * @return This builder for chaining.
     */
    public Builder setNoCheck(boolean value) {
      // Setting false still marks the field present; only clearNoCheck or clear removes it.
      bitField0_ |= 0x00000040;
      noCheck_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required bool noCheck = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearNoCheck() {
      bitField0_ = (bitField0_ & ~0x00000040);
      noCheck_ = false;
      onChanged();
      return this;
    }

    /**
     * Builder copy of jdbcStatement, starting as the empty String.
     */
    private Object jdbcStatement_ = "";
    /**
     * <code>required string jdbcStatement = 8;</code>
     * @return Whether the jdbcStatement field is set.
     */
    @Override
    public boolean hasJdbcStatement() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    /**
     * <code>required string jdbcStatement = 8;</code>
     * @return The jdbcStatement.
     */
    @Override
    public String getJdbcStatement() {
      Object ref = jdbcStatement_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          jdbcStatement_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string jdbcStatement = 8;</code>
     * @return The bytes for jdbcStatement.
     */
    @Override
    public ByteString
        getJdbcStatementBytes() {
      Object ref = jdbcStatement_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        jdbcStatement_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string jdbcStatement = 8;</code>
     * @param value The jdbcStatement to set.
     * @return This builder for chaining.
     */
    public Builder setJdbcStatement(
        String value) {
      // null is rejected; the statement text is stored without any parsing or checking.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
      jdbcStatement_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string jdbcStatement = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearJdbcStatement() {
      bitField0_ = (bitField0_ & ~0x00000080);
      jdbcStatement_ = getDefaultInstance().getJdbcStatement();
      onChanged();
      return this;
    }
    /**
     * <code>required string jdbcStatement = 8;</code>
     * @param value The bytes for jdbcStatement to set.
     * @return This builder for chaining.
     */
    public Builder setJdbcStatementBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
      jdbcStatement_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder copy of jdbcUrl, starting as the empty String.
     */
    private Object jdbcUrl_ = "";
    /**
     * <code>required string jdbcUrl = 9;</code>
     * @return Whether the jdbcUrl field is set.
     */
    @Override
    public boolean hasJdbcUrl() {
      return ((bitField0_ & 0x00000100) != 0);
    }
    /**
     * <code>required string jdbcUrl = 9;</code>
     * @return The jdbcUrl.
     */
    @Override
    public String getJdbcUrl() {
      Object ref = jdbcUrl_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          jdbcUrl_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string jdbcUrl = 9;</code>
     * @return The bytes for jdbcUrl.
     */
    @Override
    public ByteString
        getJdbcUrlBytes() {
      Object ref = jdbcUrl_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        jdbcUrl_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string jdbcUrl = 9;</code>
     * @param value The jdbcUrl to set.
     * @return This builder for chaining.
     */
    public Builder setJdbcUrl(
        String value) {
      // null is rejected; the URL text is stored without any format check.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000100;
      jdbcUrl_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string jdbcUrl = 9;</code>
     * @return This builder for chaining.
     */
    public Builder clearJdbcUrl() {
      bitField0_ = (bitField0_ & ~0x00000100);
      jdbcUrl_ = getDefaultInstance().getJdbcUrl();
      onChanged();
      return this;
    }
    /**
     * <code>required string jdbcUrl = 9;</code>
     * @param value The bytes for jdbcUrl to set.
     * @return This builder for chaining.
     */
    public Builder setJdbcUrlBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000100;
      jdbcUrl_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder copy of jdbcUser, starting as the empty String.
     */
    private Object jdbcUser_ = "";
    /**
     * <code>required string jdbcUser = 10;</code>
     * @return Whether the jdbcUser field is set.
     */
    @Override
    public boolean hasJdbcUser() {
      return ((bitField0_ & 0x00000200) != 0);
    }
    /**
     * <code>required string jdbcUser = 10;</code>
     * @return The jdbcUser.
     */
    @Override
    public String getJdbcUser() {
      Object ref = jdbcUser_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          jdbcUser_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string jdbcUser = 10;</code>
     * @return The bytes for jdbcUser.
     */
    @Override
    public ByteString
        getJdbcUserBytes() {
      Object ref = jdbcUser_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        jdbcUser_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string jdbcUser = 10;</code>
     * @param value The jdbcUser to set.
     * @return This builder for chaining.
     */
    public Builder setJdbcUser(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000200;
      jdbcUser_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string jdbcUser = 10;</code>
     * @return This builder for chaining.
     */
    public Builder clearJdbcUser() {
      bitField0_ = (bitField0_ & ~0x00000200);
      jdbcUser_ = getDefaultInstance().getJdbcUser();
      onChanged();
      return this;
    }
    /**
     * <code>required string jdbcUser = 10;</code>
     * @param value The bytes for jdbcUser to set.
     * @return This builder for chaining.
     */
    public Builder setJdbcUserBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000200;
      jdbcUser_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder copy of jdbcPassword, starting as the empty String.
     */
    private Object jdbcPassword_ = "";
    /**
     * <code>required string jdbcPassword = 11;</code>
     * @return Whether the jdbcPassword field is set.
     */
    @Override
    public boolean hasJdbcPassword() {
      return ((bitField0_ & 0x00000400) != 0);
    }
    /**
     * <code>required string jdbcPassword = 11;</code>
     * @return The jdbcPassword.
     */
    @Override
    public String getJdbcPassword() {
      Object ref = jdbcPassword_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          jdbcPassword_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string jdbcPassword = 11;</code>
     * @return The bytes for jdbcPassword.
     */
    @Override
    public ByteString
        getJdbcPasswordBytes() {
      Object ref = jdbcPassword_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        jdbcPassword_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string jdbcPassword = 11;</code>
     * @param value The jdbcPassword to set.
     * @return This builder for chaining.
     */
    public Builder setJdbcPassword(
        String value) {
      // null is rejected; an empty password is allowed and marks the field present.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000400;
      jdbcPassword_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string jdbcPassword = 11;</code>
     * @return This builder for chaining.
     */
    public Builder clearJdbcPassword() {
      bitField0_ = (bitField0_ & ~0x00000400);
      jdbcPassword_ = getDefaultInstance().getJdbcPassword();
      onChanged();
      return this;
    }
    /**
     * <code>required string jdbcPassword = 11;</code>
     * @param value The bytes for jdbcPassword to set.
     * @return This builder for chaining.
     */
    public Builder setJdbcPasswordBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000400;
      jdbcPassword_ = value;
      onChanged();
      return this;
    }

    /**
     * Builder copy of jdbcDriverVersion, starting as the empty String.
     */
    private Object jdbcDriverVersion_ = "";
    /**
     * <code>required string jdbcDriverVersion = 12;</code>
     * @return Whether the jdbcDriverVersion field is set.
     */
    @Override
    public boolean hasJdbcDriverVersion() {
      return ((bitField0_ & 0x00000800) != 0);
    }
    /**
     * <code>required string jdbcDriverVersion = 12;</code>
     * @return The jdbcDriverVersion.
     */
    @Override
    public String getJdbcDriverVersion() {
      Object ref = jdbcDriverVersion_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          jdbcDriverVersion_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>required string jdbcDriverVersion = 12;</code>
     * @return The bytes for jdbcDriverVersion.
     */
    @Override
    public ByteString
        getJdbcDriverVersionBytes() {
      Object ref = jdbcDriverVersion_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8(
                (String) ref);
        jdbcDriverVersion_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>required string jdbcDriverVersion = 12;</code>
     * @param value The jdbcDriverVersion to set.
     * @return This builder for chaining.
     */
    public Builder setJdbcDriverVersion(
        String value) {
      // null is rejected; the version text is stored as given.
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000800;
      jdbcDriverVersion_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>required string jdbcDriverVersion = 12;</code>
     * @return This builder for chaining.
     */
    public Builder clearJdbcDriverVersion() {
      bitField0_ = (bitField0_ & ~0x00000800);
      jdbcDriverVersion_ = getDefaultInstance().getJdbcDriverVersion();
      onChanged();
      return this;
    }
    /**
     * <code>required string jdbcDriverVersion = 12;</code>
     * @param value The bytes for jdbcDriverVersion to set.
     * @return This builder for chaining.
     */
    public Builder setJdbcDriverVersionBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000800;
      jdbcDriverVersion_ = value;
      onChanged();
      return this;
    }
    /**
     * Replaces the builder's unknown fields wholesale, whereas mergeUnknownFields below combines
     * them with those already held.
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
  }

  /**
   * Shared empty message with no presence bits, so its isInitialized is false. newBuilder, the
   * string clear methods and getDefaultInstanceForType all use it.
   */
  private static final LoadJdbcRequest DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new LoadJdbcRequest();
  }

  public static LoadJdbcRequest getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Each parse creates a new message through the parsing constructor. The base parser's parseFrom
   * methods then check isInitialized, while parsePartialFrom returns incomplete messages as they
   * are.
   */
  @Deprecated public static final Parser<LoadJdbcRequest>
      PARSER = new AbstractParser<LoadJdbcRequest>() {
    @Override
    public LoadJdbcRequest parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return new LoadJdbcRequest(input, extensionRegistry);
    }
  };

  /**
   * Returns the same parser as the PARSER field.
   */
  public static Parser<LoadJdbcRequest> parser() {
    return PARSER;
  }

  @Override
  public Parser<LoadJdbcRequest> getParserForType() {
    return PARSER;
  }

  @Override
  public LoadJdbcRequest getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
