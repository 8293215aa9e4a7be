/*
 * Holds an immutable protocol buffer message made of a stream id, a request id, a master node id,
 * schema and table names and an optional index name, with a Builder to assemble it and a PARSER to
 * read it. Bytes enter through the static parseFrom overloads, which hand them to PARSER and on
 * into the private parsing constructor; that constructor sets a presence bit for each field it
 * reads and keeps fields it does not recognise. A Builder collects values with matching presence
 * bits, and build() refuses to finish unless all five required fields are present. writeTo and
 * getSerializedSize emit only fields whose presence bit is set, and isInitialized,
 * getSerializedSize and hashCode cache their results on the instance.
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
 * Protobuf type {@code io.lornelix.server.net.message.StartAddIndexDataStream}
 */
public final class StartAddIndexDataStream extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:io.lornelix.server.net.message.StartAddIndexDataStream)
        StartAddIndexDataStreamOrBuilder {
    private static final long serialVersionUID = 0L;
    // Use StartAddIndexDataStream.newBuilder() to construct.
    private StartAddIndexDataStream(GeneratedMessageV3.Builder<?> builder) {
        // Takes over the builder's unknown fields through the base class; the field values
        // themselves are copied in afterwards by Builder.buildPartial.
        super(builder);
    }

    /**
     * Starts each string slot at the empty String, so the string getters on an unset field return
     * that String rather than null; all presence bits stay zero, which is the state
     * DEFAULT_INSTANCE keeps.
     */
    private StartAddIndexDataStream() {
        schemaName_ = "";
        tableName_ = "";
        indexName_ = "";
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(UnusedPrivateParameter unused) {
        // Lets the base class create a blank instance through the no-argument constructor.
        return new StartAddIndexDataStream();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        // Returns the set filled by the parsing constructor or taken over from a builder; writeTo,
        // getSerializedSize, equals and hashCode all include it, so unrecognised fields survive a
        // parse-and-write round trip.
        return this.unknownFields;
    }

    private StartAddIndexDataStream(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        // Runs the no-argument constructor first so every string slot starts as an empty String
        // and fields missing from the input keep their defaults.
        this();
        // The parseFrom overloads without a registry supply the library's empty registry, so only
        // a direct null argument reaches this throw.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        int mutable_bitField0_ = 0;
        // Collects fields whose tag matches none of the cases below; it is built into
        // this.unknownFields in the finally block even when parsing fails.
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            // Reads one tag per pass until the input ends or an end-group tag stops it; a field
            // that appears twice is simply overwritten, so the last occurrence wins.
            while (!done) {
                // A tag is the field number shifted left by three bits, OR'ed with the wire type,
                // and readTag returns 0 at end of input.
                int tag = input.readTag();
                switch (tag) {
                    // Tag 0 marks the end of the input and ends the loop normally.
                    case 0:
                        done = true;
                        break;
                    // Tag 8 is field 1 with wire type 0 (1 << 3 | 0 = 8), a varint read as a
                    // signed 64-bit streamId; the presence bit is set alongside the value.
                    case 8: {
                        bitField0_ |= 0x00000001;
                        streamId_ = input.readInt64();
                        break;
                    }
                    // Tag 16 is field 2 as a varint (2 << 3 = 16); a negative requestUniqueId
                    // arrives as a ten-byte sign-extended varint, and readInt32 keeps its low 32
                    // bits.
                    case 16: {
                        bitField0_ |= 0x00000002;
                        requestUniqueId_ = input.readInt32();
                        break;
                    }
                    // Tag 24 is field 3 as a varint (3 << 3 = 24), read into masterNodeId the same
                    // way.
                    case 24: {
                        bitField0_ |= 0x00000004;
                        masterNodeId_ = input.readInt32();
                        break;
                    }
                    // Tag 34 is field 4 with wire type 2 (4 << 3 | 2 = 34), a length-prefixed
                    // block kept as raw bytes; it is decoded to a String only when getSchemaName
                    // is first called, so invalid UTF-8 does not fail the parse here.
                    case 34: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000008;
                        schemaName_ = bs;
                        break;
                    }
                    // Tag 42 is field 5 (5 << 3 | 2 = 42), stored undecoded in tableName_ like the
                    // schema name.
                    case 42: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000010;
                        tableName_ = bs;
                        break;
                    }
                    // Tag 50 is field 6 (6 << 3 | 2 = 50), the optional index name, also kept as
                    // bytes until read.
                    case 50: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000020;
                        indexName_ = bs;
                        break;
                    }
                    // Any other tag, including a known field number sent with an unexpected wire
                    // type such as 9 for field 1, goes to parseUnknownField, which stores it in
                    // the unknown-field builder; it returns false for an end-group tag, and that
                    // ends the loop.
                    default: {
                        if (!parseUnknownField(input, unknownFields,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled instance so callers such as Builder.mergeFrom can recover
            // the fields read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Wraps plain I/O failures in the protocol exception type the parser declares, again
            // with the partial message attached.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so the instance handed out through
            // setUnfinishedMessage still has a usable unknown-field set.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    /**
     * Returns the schema description held by LornelixProto; hashCode mixes it in, and reflective
     * access through the field accessor table relies on it.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return LornelixProto.internal_static_io_lornelix_server_net_message_StartAddIndexDataStream_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds the reflective accessors to this class and its Builder on first use; the base
        // class uses the table for descriptor-driven calls such as Builder.setField.
        return LornelixProto.internal_static_io_lornelix_server_net_message_StartAddIndexDataStream_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        StartAddIndexDataStream.class, StartAddIndexDataStream.Builder.class);
    }

    /**
     * Presence bits for the six fields: 0x01 streamId, 0x02 requestUniqueId, 0x04 masterNodeId,
     * 0x08 schemaName, 0x10 tableName, 0x20 indexName. A message read with only fields 1 and 4
     * holds 0x09.
     */
    private int bitField0_;
    /**
     * Field numbers form the upper part of each wire tag and also act as salts in hashCode.
     */
    public static final int STREAMID_FIELD_NUMBER = 1;
    private long streamId_;

    /**
     * <code>required int64 streamId = 1;</code>
     * @return Whether the streamId field is set.
     */
    @Override
    public boolean hasStreamId() {
        // True only when the parser or a builder recorded field 1; a streamId explicitly set to 0
        // still reports true, which checking the value alone could not show.
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>required int64 streamId = 1;</code>
     * @return The streamId.
     */
    @Override
    public long getStreamId() {
        // Returns 0 when the field is absent, so callers that must tell absence from a real 0
        // check hasStreamId first.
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
        return requestUniqueId_;
    }

    public static final int MASTERNODEID_FIELD_NUMBER = 3;
    private int masterNodeId_;

    /**
     * <pre>
     * 主节点
     * </pre>
     *
     * <code>required int32 masterNodeId = 3;</code>
     * @return Whether the masterNodeId field is set.
     */
    @Override
    public boolean hasMasterNodeId() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    /**
     * <pre>
     * 主节点
     * </pre>
     *
     * <code>required int32 masterNodeId = 3;</code>
     * @return The masterNodeId.
     */
    @Override
    public int getMasterNodeId() {
        return masterNodeId_;
    }

    public static final int SCHEMANAME_FIELD_NUMBER = 4;
    /**
     * Holds either a String or the raw ByteString read from the wire; volatile so a form cached by
     * one thread is seen whole by others, and each getter below swaps in whichever form it
     * produced.
     */
    private volatile Object schemaName_;

    /**
     * <pre>
     * 数据库
     * </pre>
     *
     * <code>required string schemaName = 4;</code>
     * @return Whether the schemaName field is set.
     */
    @Override
    public boolean hasSchemaName() {
        return ((bitField0_ & 0x00000008) != 0);
    }

    /**
     * <pre>
     * 数据库
     * </pre>
     *
     * <code>required string schemaName = 4;</code>
     * @return The schemaName.
     */
    @Override
    public String getSchemaName() {
        // Reads the slot once into a local so a concurrent swap between String and ByteString
        // cannot change the type between the check and the cast.
        Object ref = schemaName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            // Invalid UTF-8 sequences decode to replacement characters, so the text returned may
            // not match the bytes exactly.
            String s = bs.toStringUtf8();
            // Caches the String only when the bytes were valid UTF-8; otherwise the bytes stay in
            // place so writeTo still emits the original input unchanged, at the cost of decoding
            // again on every call.
            if (bs.isValidUtf8()) {
                schemaName_ = s;
            }
            return s;
        }
    }

    /**
     * <pre>
     * 数据库
     * </pre>
     *
     * <code>required string schemaName = 4;</code>
     * @return The bytes for schemaName.
     */
    @Override
    public ByteString
    getSchemaNameBytes() {
        // Encodes a cached String to UTF-8 and caches the bytes in its place, so a later
        // getSchemaName decodes again; alternating the two getters flips the slot between forms
        // without changing its value.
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

    public static final int TABLENAME_FIELD_NUMBER = 5;
    /**
     * Same String-or-bytes slot and caching rules as schemaName_, for field 5.
     */
    private volatile Object tableName_;

    /**
     * <pre>
     * 数据表
     * </pre>
     *
     * <code>required string tableName = 5;</code>
     * @return Whether the tableName field is set.
     */
    @Override
    public boolean hasTableName() {
        return ((bitField0_ & 0x00000010) != 0);
    }

    /**
     * <pre>
     * 数据表
     * </pre>
     *
     * <code>required string tableName = 5;</code>
     * @return The tableName.
     */
    @Override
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
     * 数据表
     * </pre>
     *
     * <code>required string tableName = 5;</code>
     * @return The bytes for tableName.
     */
    @Override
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

    public static final int INDEXNAME_FIELD_NUMBER = 6;
    /**
     * Same dual-form slot for field 6; unlike the other two strings, its absence does not make the
     * message uninitialized.
     */
    private volatile Object indexName_;

    /**
     * <pre>
     * 索引
     * </pre>
     *
     * <code>optional string indexName = 6;</code>
     * @return Whether the indexName field is set.
     */
    @Override
    public boolean hasIndexName() {
        // Needed to tell an absent index name from a present one, since getIndexName returns the
        // same default text for an unset field.
        return ((bitField0_ & 0x00000020) != 0);
    }

    /**
     * <pre>
     * 索引
     * </pre>
     *
     * <code>optional string indexName = 6;</code>
     * @return The indexName.
     */
    @Override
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
     * 索引
     * </pre>
     *
     * <code>optional string indexName = 6;</code>
     * @return The bytes for indexName.
     */
    @Override
    public ByteString
    getIndexNameBytes() {
        Object ref = indexName_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            indexName_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Caches isInitialized: -1 means not yet checked, 0 means a required field is missing, 1 means
     * all are present. It is never reset, and no method shown changes the presence bits of a
     * finished message.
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

        // Checks the five required fields in field-number order and stops at the first missing
        // one; indexName, being optional, is not checked. A message lacking only tableName returns
        // false and stores 0.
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
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Writes fields in ascending field-number order, each only if its presence bit is set.
        // With streamId 150 and nothing else set, the output is the three bytes 0x08 0x96 0x01.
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
            // writeString accepts the slot in either form: a ByteString is written as is, a String
            // is encoded as UTF-8 first.
            GeneratedMessageV3.writeString(output, 4, schemaName_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            GeneratedMessageV3.writeString(output, 5, tableName_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
            GeneratedMessageV3.writeString(output, 6, indexName_);
        }
        // Unknown fields go last, after the known ones, replaying whatever was received for fields
        // this class does not read.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize is -1 until the first call; later calls return the cached total, which the
        // lazy String/bytes swaps in the getters cannot change because both forms encode to the
        // same length.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        // Each term is tag size plus payload: streamId 150 costs 1 + 2 = 3 bytes, while a
        // requestUniqueId of -1 costs 1 + 10 = 11 because negative int32 values are sign-extended
        // to ten varint bytes.
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream
                    .computeInt64Size(1, streamId_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream
                    .computeInt32Size(2, requestUniqueId_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            size += CodedOutputStream
                    .computeInt32Size(3, masterNodeId_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            // computeStringSize accepts either form and counts the length prefix: a four-character
            // ASCII name in field 4 costs 1 tag byte, 1 length byte and 4 data bytes, 6 in all.
            size += GeneratedMessageV3.computeStringSize(4, schemaName_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            size += GeneratedMessageV3.computeStringSize(5, tableName_);
        }
        if (((bitField0_ & 0x00000020) != 0)) {
            size += GeneratedMessageV3.computeStringSize(6, indexName_);
        }
        // Unknown fields add their own encoded size, mirroring the last step of writeTo so the
        // total matches what writeTo emits.
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Identical references short-circuit; an object of another type falls back to the base
        // class comparison.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof StartAddIndexDataStream)) {
            return super.equals(obj);
        }
        StartAddIndexDataStream other = (StartAddIndexDataStream) obj;

        // For each field, presence must match first and the value is compared only when both sides
        // have it, so an unset field and one set to 0 are unequal even though both getters return
        // 0.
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
            // Strings are compared as decoded text through the getters, so one side holding bytes
            // and the other a String can still be equal.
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
        // Unknown fields take part too: two messages with identical known fields but different
        // unrecognised data are not equal.
        if (!unknownFields.equals(other.unknownFields)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed; the first computed value is stored and returned by later
        // calls.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Mixing in the descriptor's hash separates messages of different types that carry
        // identical field values.
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasStreamId()) {
            // Each present field adds its number and then its value with multipliers 37 and 53, so
            // equal values in different fields hash differently; absent fields add nothing, in
            // step with equals treating presence as part of identity.
            hash = (37 * hash) + STREAMID_FIELD_NUMBER;
            // hashLong folds the 64-bit streamId into an int by XOR of its upper and lower halves.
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
        if (hasIndexName()) {
            hash = (37 * hash) + INDEXNAME_FIELD_NUMBER;
            hash = (53 * hash) + getIndexName().hashCode();
        }
        // Unknown fields enter last, consistent with their role in equals.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Each parseFrom overload hands its input to PARSER, whose inherited parseFrom checks the five
     * required fields after parsing and throws InvalidProtocolBufferException if any is missing.
     */
    public static StartAddIndexDataStream parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static StartAddIndexDataStream parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static StartAddIndexDataStream parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static StartAddIndexDataStream parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static StartAddIndexDataStream parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static StartAddIndexDataStream parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * The stream variants go through parseWithIOException so a plain IOException from the stream
     * reaches the caller as itself rather than wrapped in the protocol exception.
     */
    public static StartAddIndexDataStream parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static StartAddIndexDataStream parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can sit
     * back to back on one stream; at end of stream before any prefix it returns null.
     */
    public static StartAddIndexDataStream parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static StartAddIndexDataStream parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static StartAddIndexDataStream parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static StartAddIndexDataStream parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // Starting from DEFAULT_INSTANCE.toBuilder() gives an empty builder with no presence bits
        // set.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(StartAddIndexDataStream prototype) {
        // Copies only the fields present in prototype, plus its unknown fields, into a fresh
        // builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The default instance has nothing to copy, so it skips mergeFrom and returns a blank
        // builder directly.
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
     * Protobuf type {@code io.lornelix.server.net.message.StartAddIndexDataStream}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:io.lornelix.server.net.message.StartAddIndexDataStream)
            StartAddIndexDataStreamOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_StartAddIndexDataStream_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_StartAddIndexDataStream_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            StartAddIndexDataStream.class, Builder.class);
        }

        // Construct using io.lornelix.server.net.message.StartAddIndexDataStream.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            // No field of this message has a nested builder, so the check forces nothing.
            if (StartAddIndexDataStream.alwaysUseFieldBuilders) {
            }
        }

        @Override
        public Builder clear() {
            // Resets the base state, including unknown fields, then restores every value and
            // clears every presence bit, leaving the builder like a fresh one.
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
            indexName_ = "";
            bitField0_ = (bitField0_ & ~0x00000020);
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_StartAddIndexDataStream_descriptor;
        }

        @Override
        public StartAddIndexDataStream getDefaultInstanceForType() {
            return StartAddIndexDataStream.getDefaultInstance();
        }

        @Override
        public StartAddIndexDataStream build() {
            // Builds through buildPartial, then rejects the result when a required field is
            // missing; a builder with everything but tableName throws an
            // UninitializedMessageException here.
            StartAddIndexDataStream result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public StartAddIndexDataStream buildPartial() {
            // Hands the new message this builder's unknown fields, then copies values over field
            // by field.
            StartAddIndexDataStream result = new StartAddIndexDataStream(this);
            // Presence bits are rebuilt into a fresh mask rather than copying bitField0_ directly,
            // so only the six known bits reach the message.
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            // A number is copied only when its bit is set, so an unset one stays 0 in the result.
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
            // String slots are copied whether set or not; a cleared field carries the default
            // instance's value, and only the missing bit makes hasSchemaName report it as absent.
            result.schemaName_ = schemaName_;
            if (((from_bitField0_ & 0x00000010) != 0)) {
                to_bitField0_ |= 0x00000010;
            }
            result.tableName_ = tableName_;
            if (((from_bitField0_ & 0x00000020) != 0)) {
                to_bitField0_ |= 0x00000020;
            }
            result.indexName_ = indexName_;
            // The rebuilt mask is applied last, after all values are in place.
            result.bitField0_ = to_bitField0_;
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // Produces a second builder holding the same current values, so later changes to one
            // do not show in the other.
            return (Builder) super.clone();
        }

        /**
         * The reflective mutators only narrow the return type to Builder; they act through the
         * field accessor table bound in internalGetFieldAccessorTable.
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

        @Override
        public Builder mergeFrom(Message other) {
            // A message of this exact type takes the typed path below; any other Message is merged
            // reflectively by the base class, matching fields by descriptor.
            if (other instanceof StartAddIndexDataStream) {
                return mergeFrom((StartAddIndexDataStream) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(StartAddIndexDataStream other) {
            // Merging the shared default instance is a no-op, skipping both the work and the
            // change notification.
            if (other == StartAddIndexDataStream.getDefaultInstance()) return this;
            // Only fields present in other overwrite this builder; fields other lacks keep their
            // current values here, so the order of merges decides which value wins.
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
                // String slots are copied in whatever form other holds, String or bytes, without
                // decoding.
                bitField0_ |= 0x00000008;
                schemaName_ = other.schemaName_;
                onChanged();
            }
            if (other.hasTableName()) {
                bitField0_ |= 0x00000010;
                tableName_ = other.tableName_;
                onChanged();
            }
            if (other.hasIndexName()) {
                bitField0_ |= 0x00000020;
                indexName_ = other.indexName_;
                onChanged();
            }
            // Unknown fields are merged into the existing set rather than replacing it, so both
            // sides' unrecognised data is kept.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // Unlike the message's version this is recomputed on every call, since a builder's
            // fields keep changing.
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
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // Parses into a temporary message and merges it; on a parse error the partly read
            // message is still merged in the finally block before the exception propagates, so
            // fields read before the failure land in this builder.
            StartAddIndexDataStream parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // This is the partial instance attached by the parsing constructor's catch blocks.
                parsedMessage = (StartAddIndexDataStream) e.getUnfinishedMessage();
                // unwrapIOException rethrows the original IOException when the protocol exception
                // only wrapped one, and otherwise the protocol exception itself.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Same bit layout as the message's bitField0_, from 0x01 for streamId to 0x20 for
         * indexName.
         */
        private int bitField0_;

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
            return streamId_;
        }

        /**
         * <code>required int64 streamId = 1;</code>
         * @param value The streamId to set.
         * @return This builder for chaining.
         */
        public Builder setStreamId(long value) {
            // The bit is set even for 0, so setStreamId(0) makes hasStreamId true and the field
            // gets written.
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
            // Clears the bit and zeroes the value, so build fails again until streamId is set
            // anew.
            bitField0_ = (bitField0_ & ~0x00000001);
            streamId_ = 0L;
            onChanged();
            return this;
        }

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
            return requestUniqueId_;
        }

        /**
         * <code>required int32 requestUniqueId = 2;</code>
         * @param value The requestUniqueId to set.
         * @return This builder for chaining.
         */
        public Builder setRequestUniqueId(int value) {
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

        private int masterNodeId_;

        /**
         * <pre>
         * 主节点
         * </pre>
         *
         * <code>required int32 masterNodeId = 3;</code>
         * @return Whether the masterNodeId field is set.
         */
        @Override
        public boolean hasMasterNodeId() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <pre>
         * 主节点
         * </pre>
         *
         * <code>required int32 masterNodeId = 3;</code>
         * @return The masterNodeId.
         */
        @Override
        public int getMasterNodeId() {
            return masterNodeId_;
        }

        /**
         * <pre>
         * 主节点
         * </pre>
         *
         * <code>required int32 masterNodeId = 3;</code>
         * @param value The masterNodeId to set.
         * @return This builder for chaining.
         */
        public Builder setMasterNodeId(int value) {
            bitField0_ |= 0x00000004;
            masterNodeId_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * 主节点
         * </pre>
         *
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
         * Starts as an empty String; like the message's slot it may later hold a ByteString after
         * getSchemaNameBytes or setSchemaNameBytes.
         */
        private Object schemaName_ = "";

        /**
         * <pre>
         * 数据库
         * </pre>
         *
         * <code>required string schemaName = 4;</code>
         * @return Whether the schemaName field is set.
         */
        @Override
        public boolean hasSchemaName() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        /**
         * <pre>
         * 数据库
         * </pre>
         *
         * <code>required string schemaName = 4;</code>
         * @return The schemaName.
         */
        @Override
        public String getSchemaName() {
            // Same decode-and-cache rule as the message getter: the String replaces the bytes only
            // when they are valid UTF-8.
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
         * 数据库
         * </pre>
         *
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
         * <pre>
         * 数据库
         * </pre>
         *
         * <code>required string schemaName = 4;</code>
         * @param value The schemaName to set.
         * @return This builder for chaining.
         */
        public Builder setSchemaName(
                String value) {
            // Null is rejected here and in the other string setters, so the builder's string slots
            // only ever receive real values from these setters.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            schemaName_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * 数据库
         * </pre>
         *
         * <code>required string schemaName = 4;</code>
         * @return This builder for chaining.
         */
        public Builder clearSchemaName() {
            bitField0_ = (bitField0_ & ~0x00000008);
            // Restores the default instance's value rather than a literal, keeping a cleared field
            // and a fresh builder in agreement.
            schemaName_ = getDefaultInstance().getSchemaName();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * 数据库
         * </pre>
         *
         * <code>required string schemaName = 4;</code>
         * @param value The bytes for schemaName to set.
         * @return This builder for chaining.
         */
        public Builder setSchemaNameBytes(
                ByteString value) {
            // Stores the bytes without checking UTF-8; an invalid sequence is kept and written
            // back unchanged, while getSchemaName returns it with replacement characters.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            schemaName_ = value;
            onChanged();
            return this;
        }

        /**
         * Same dual-form slot as schemaName_, for the required field 5.
         */
        private Object tableName_ = "";

        /**
         * <pre>
         * 数据表
         * </pre>
         *
         * <code>required string tableName = 5;</code>
         * @return Whether the tableName field is set.
         */
        @Override
        public boolean hasTableName() {
            return ((bitField0_ & 0x00000010) != 0);
        }

        /**
         * <pre>
         * 数据表
         * </pre>
         *
         * <code>required string tableName = 5;</code>
         * @return The tableName.
         */
        @Override
        public String getTableName() {
            Object ref = tableName_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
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
         * 数据表
         * </pre>
         *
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
         * <pre>
         * 数据表
         * </pre>
         *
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
         * <pre>
         * 数据表
         * </pre>
         *
         * <code>required string tableName = 5;</code>
         * @return This builder for chaining.
         */
        public Builder clearTableName() {
            bitField0_ = (bitField0_ & ~0x00000010);
            tableName_ = getDefaultInstance().getTableName();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * 数据表
         * </pre>
         *
         * <code>required string tableName = 5;</code>
         * @param value The bytes for tableName to set.
         * @return This builder for chaining.
         */
        public Builder setTableNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000010;
            tableName_ = value;
            onChanged();
            return this;
        }

        /**
         * Same dual-form slot for field 6, which build does not require.
         */
        private Object indexName_ = "";

        /**
         * <pre>
         * 索引
         * </pre>
         *
         * <code>optional string indexName = 6;</code>
         * @return Whether the indexName field is set.
         */
        @Override
        public boolean hasIndexName() {
            return ((bitField0_ & 0x00000020) != 0);
        }

        /**
         * <pre>
         * 索引
         * </pre>
         *
         * <code>optional string indexName = 6;</code>
         * @return The indexName.
         */
        @Override
        public String getIndexName() {
            Object ref = indexName_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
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
         * 索引
         * </pre>
         *
         * <code>optional string indexName = 6;</code>
         * @return The bytes for indexName.
         */
        @Override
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
         * 索引
         * </pre>
         *
         * <code>optional string indexName = 6;</code>
         * @param value The indexName to set.
         * @return This builder for chaining.
         */
        public Builder setIndexName(
                String value) {
            // Setting the index name is optional: build succeeds without it, and an unset index
            // name is simply not written.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000020;
            indexName_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * 索引
         * </pre>
         *
         * <code>optional string indexName = 6;</code>
         * @return This builder for chaining.
         */
        public Builder clearIndexName() {
            bitField0_ = (bitField0_ & ~0x00000020);
            indexName_ = getDefaultInstance().getIndexName();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * 索引
         * </pre>
         *
         * <code>optional string indexName = 6;</code>
         * @param value The bytes for indexName to set.
         * @return This builder for chaining.
         */
        public Builder setIndexNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000020;
            indexName_ = value;
            onChanged();
            return this;
        }

        /**
         * Overridden only to narrow the return type to Builder; the same holds for
         * mergeUnknownFields below.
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


        // @@protoc_insertion_point(builder_scope:io.lornelix.server.net.message.StartAddIndexDataStream)
    }

    // @@protoc_insertion_point(class_scope:io.lornelix.server.net.message.StartAddIndexDataStream)
    private static final StartAddIndexDataStream DEFAULT_INSTANCE;
    static {
        // The default instance comes from the no-argument constructor, so it has no presence bits,
        // zero numbers and empty names, and its isInitialized returns false.
        DEFAULT_INSTANCE = new StartAddIndexDataStream();
    }

    public static StartAddIndexDataStream getDefaultInstance() {
        // One shared object for the whole class; newBuilder, toBuilder and mergeFrom compare
        // against it with ==.
        return DEFAULT_INSTANCE;
    }

    /**
     * Each parse creates a new message through the parsing constructor; parsePartialFrom itself
     * does not check required fields, which the inherited parseFrom methods do afterwards.
     */
    @Deprecated public static final Parser<StartAddIndexDataStream>
            PARSER = new AbstractParser<StartAddIndexDataStream>() {
        @Override
        public StartAddIndexDataStream parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new StartAddIndexDataStream(input, extensionRegistry);
        }
    };

    public static Parser<StartAddIndexDataStream> parser() {
        return PARSER;
    }

    @Override
    public Parser<StartAddIndexDataStream> getParserForType() {
        return PARSER;
    }

    @Override
    public StartAddIndexDataStream getDefaultInstanceForType() {
        // Lets the base classes start builders from, and compare against, the empty message.
        return DEFAULT_INSTANCE;
    }

}
