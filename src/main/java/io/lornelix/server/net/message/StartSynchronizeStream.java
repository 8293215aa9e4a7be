/*
 * Holds one message with a 64-bit stream id, two 32-bit ids, a schema name, a table name and an
 * int-to-string map of index names, and uses the protobuf runtime to read, write, compare and
 * reflect over it. Bytes come in through the static parseFrom overloads or PARSER, which run the
 * private parsing constructor. Values built in code go through Builder, whose buildPartial moves
 * its fields and presence bits into a new message. Both the message and its builder keep a bit
 * mask recording which of the five non-map fields were set, and writeTo, getSerializedSize, equals
 * and hashCode consult it so unset fields are skipped. All five non-map fields are required: build
 * and the checking parse paths fail when any of them is absent.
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
 * Protobuf type {@code io.lornelix.server.net.message.StartSynchronizeStream}
 */
public final class StartSynchronizeStream extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:io.lornelix.server.net.message.StartSynchronizeStream)
        StartSynchronizeStreamOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use StartSynchronizeStream.newBuilder() to construct.
    private StartSynchronizeStream(GeneratedMessageV3.Builder<?> builder) {
        // Used by Builder.buildPartial, which fills in the field values and presence bits after
        // this call returns; the base class takes the builder's unknown fields.
        super(builder);
    }

    /**
     * Leaves the numeric fields at zero, the presence mask empty and the map null; the two string
     * fields start as empty strings so their getters never return null. DEFAULT_INSTANCE and the
     * parsing constructor both start from this state.
     */
    private StartSynchronizeStream() {
        schemaName_ = "";
        tableName_ = "";
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // Gives the protobuf runtime a new empty message in the same state as DEFAULT_INSTANCE.
        return new StartSynchronizeStream();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    private StartSynchronizeStream(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Starting from the empty state means any field absent from the input keeps its default.
        this();
        // A null registry is rejected before any bytes are read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Local mask whose bit 0x20 records that this parse has already created the map; it is
        // separate from bitField0_, which tracks presence of the scalar and string fields.
        int mutable_bitField0_ = 0;
        // Unknown fields are gathered in a builder and only frozen in the finally block below.
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // A tag is the field number shifted left by three with the wire type in the low
                // three bits; readTag returns 0 at the end of the input, which stops the loop.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Tag 8 is field 1 as a varint (1 << 3 | 0). If the field appears more than
                    // once, the last value read wins.
                    case 8: {
                        bitField0_ |= 0x00000001;
                        streamId_ = input.readInt64();
                        break;
                    }
                    // Tag 16 is field 2 as a varint (2 << 3 | 0).
                    case 16: {
                        bitField0_ |= 0x00000002;
                        requestUniqueId_ = input.readInt32();
                        break;
                    }
                    // Tag 24 is field 3 as a varint (3 << 3 | 0).
                    case 24: {
                        bitField0_ |= 0x00000004;
                        masterNodeId_ = input.readInt32();
                        break;
                    }
                    // Tag 34 is field 4 length-delimited (4 << 3 | 2). The raw bytes are stored as
                    // a ByteString and decoded to text only when getSchemaName is first called.
                    case 34: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000008;
                        schemaName_ = bs;
                        break;
                    }
                    // Tag 42 is field 5 length-delimited (5 << 3 | 2), kept as raw bytes like
                    // field 4.
                    case 42: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000010;
                        tableName_ = bs;
                        break;
                    }
                    // Tag 50 is field 6 (6 << 3 | 2); each map entry arrives as its own nested
                    // message holding the key as field 1 and the value as field 2.
                    case 50: {
                        // The map is created on the first entry only, so a message with no entries
                        // keeps indexNames_ null and reads fall back to the shared empty map.
                        if (!((mutable_bitField0_ & 0x00000020) == 0x00000020)) {
                            indexNames_ = MapField.newMapField(
                                    IndexNamesDefaultEntryHolder.defaultEntry);
                            mutable_bitField0_ |= 0x00000020;
                        }
                        MapEntry<Integer, String> indexNames__ =
                                input.readMessage(
                                        IndexNamesDefaultEntryHolder.defaultEntry.getParserForType(), extensionRegistry);
                        // A key that appears in two entries keeps the value of the later one,
                        // because put overwrites.
                        indexNames_.getMutableMap().put(
                                indexNames__.getKey(), indexNames__.getValue());
                        break;
                    }
                    default: {
                        // Fields with unrecognized numbers are kept in unknownFields so writeTo
                        // emits them again; parseUnknownField returns false on an end-group tag,
                        // which also ends the loop.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaching the partly filled message lets callers such as Builder.mergeFrom recover
            // whatever was read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O failures are wrapped so the constructor throws only
            // InvalidProtocolBufferException, again carrying the partial message.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure, so a partial message attached to an exception also
            // carries the unknown fields read so far.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        // Schema description of this message type, held by LornelixProto; hashCode mixes it in and
        // reflection uses it.
        return LornelixProto.internal_static_io_lornelix_server_net_message_StartSynchronizeStream_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    protected MapField internalGetMapField(
            int number) {
        // Only field 6 is a map, so reflective map access with any other number throws.
        switch (number) {
            case 6:
                return internalGetIndexNames();
            default:
                throw new RuntimeException(
                        "Invalid map field number: " + number);
        }
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds the descriptor's fields to the accessors of this class and Builder;
        // ensureFieldAccessorsInitialized sets the table up on first use.
        return LornelixProto.internal_static_io_lornelix_server_net_message_StartSynchronizeStream_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        StartSynchronizeStream.class, Builder.class);
    }

    /**
     * Presence mask: 0x01 streamId, 0x02 requestUniqueId, 0x04 masterNodeId, 0x08 schemaName, 0x10
     * tableName. A field whose bit is clear counts as absent even when its backing value is zero
     * or empty.
     */
    private int bitField0_;
    public static final int STREAMID_FIELD_NUMBER = 1;
    private long streamId_;

    /**
     * <code>required int64 streamId = 1;</code>
     *
     * @return Whether the streamId field is set.
     */
    @Override
    public boolean hasStreamId() {
        // Presence comes from the mask, so a streamId explicitly set to 0 still reports true here.
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>required int64 streamId = 1;</code>
     *
     * @return The streamId.
     */
    @Override
    public long getStreamId() {
        // Returns 0 when unset; only hasStreamId tells that apart from a real zero.
        return streamId_;
    }

    public static final int REQUESTUNIQUEID_FIELD_NUMBER = 2;
    private int requestUniqueId_;

    /**
     * <code>required int32 requestUniqueId = 2;</code>
     *
     * @return Whether the requestUniqueId field is set.
     */
    @Override
    public boolean hasRequestUniqueId() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <code>required int32 requestUniqueId = 2;</code>
     *
     * @return The requestUniqueId.
     */
    @Override
    public int getRequestUniqueId() {
        return requestUniqueId_;
    }

    public static final int MASTERNODEID_FIELD_NUMBER = 3;
    private int masterNodeId_;

    /**
     * <code>required int32 masterNodeId = 3;</code>
     *
     * @return Whether the masterNodeId field is set.
     */
    @Override
    public boolean hasMasterNodeId() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    /**
     * <code>required int32 masterNodeId = 3;</code>
     *
     * @return The masterNodeId.
     */
    @Override
    public int getMasterNodeId() {
        return masterNodeId_;
    }

    public static final int SCHEMANAME_FIELD_NUMBER = 4;
    /**
     * Holds either a String or a ByteString: parsing stores raw bytes and the getters swap in the
     * other form on demand. volatile makes a swapped-in value visible to other threads reading the
     * same message.
     */
    private volatile Object schemaName_;

    /**
     * <code>required string schemaName = 4;</code>
     *
     * @return Whether the schemaName field is set.
     */
    @Override
    public boolean hasSchemaName() {
        return ((bitField0_ & 0x00000008) != 0);
    }

    /**
     * <code>required string schemaName = 4;</code>
     *
     * @return The schemaName.
     */
    @Override
    public String getSchemaName() {
        // A String is returned directly; bytes are decoded and the text replaces them only when
        // the bytes are valid UTF-8, so invalid bytes are decoded again on every call, with
        // malformed sequences replaced during decoding.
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
     *
     * @return The bytes for schemaName.
     */
    @Override
    public ByteString
    getSchemaNameBytes() {
        // Encodes a stored String to UTF-8 and keeps the bytes, so the next byte read or writeTo
        // reuses them, while the next getSchemaName decodes them again.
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
    private volatile Object tableName_;

    /**
     * <code>required string tableName = 5;</code>
     *
     * @return Whether the tableName field is set.
     */
    @Override
    public boolean hasTableName() {
        return ((bitField0_ & 0x00000010) != 0);
    }

    /**
     * <code>required string tableName = 5;</code>
     *
     * @return The tableName.
     */
    @Override
    public String getTableName() {
        // Same on-demand conversion as getSchemaName: a ByteString holding valid UTF-8 text is
        // decoded once and the field then holds the String.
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
     *
     * @return The bytes for tableName.
     */
    @Override
    public ByteString
    getTableNameBytes() {
        // Counterpart of getSchemaNameBytes for field 5; after it runs the field holds bytes
        // rather than text.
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
     * Template entry for field 6 that fixes the key as int32 with default 0 and the value as
     * string with default empty; its parser and builder are used for every entry read, written or
     * sized. Being in a nested class, it is created only when map code first touches it.
     */
    private static final class IndexNamesDefaultEntryHolder {
        static final MapEntry<Integer, String> defaultEntry =
                MapEntry.newDefaultInstance(
                        LornelixProto.internal_static_io_lornelix_server_net_message_StartSynchronizeStream_IndexNamesEntry_descriptor,
                        WireFormat.FieldType.INT32,
                        0,
                        WireFormat.FieldType.STRING,
                        "");
    }

    /**
     * Stays null until the parsing constructor meets a map entry or buildPartial assigns the
     * builder's map.
     */
    @SuppressWarnings("serial")
    private MapField<Integer, String> indexNames_;

    private MapField<Integer, String>
    internalGetIndexNames() {
        // Returns a shared empty map field instead of allocating one, so read paths need no null
        // check.
        if (indexNames_ == null) {
            return MapField.emptyMapField(
                    IndexNamesDefaultEntryHolder.defaultEntry);
        }
        return indexNames_;
    }

    public int getIndexNamesCount() {
        // Counts entries through the same accessor, so a null map gives 0.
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
    @Deprecated
    @Override
    public Map<Integer, String> getIndexNames() {
        // Kept as an alias that returns exactly what getIndexNamesMap returns.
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

        Map<Integer, String> map =
                internalGetIndexNames().getMap();
        // A present key returns its stored value; defaultValue comes back only when the key is
        // absent.
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    /**
     * <code>map&lt;int32, string&gt; indexNames = 6;</code>
     */

    @Override
    public String getIndexNamesOrThrow(
            int key) {

        Map<Integer, String> map =
                internalGetIndexNames().getMap();
        // A missing key throws IllegalArgumentException with no message instead of returning null.
        if (!map.containsKey(key)) {
            throw new IllegalArgumentException();
        }
        return map.get(key);
    }

    /**
     * Tri-state cache: -1 not yet checked, 0 a required field is missing, 1 every required field
     * is present. The presence bits it reads do not change after construction, so the answer is
     * reused.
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

        // The first absent required field fails the check. The map is not checked, so an empty map
        // still passes.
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
        // Fields are written in field-number order and only when their presence bit is set; a
        // message with only streamId = 5 writes tag byte 8 and then varint 5, two bytes in all.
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
            // writeString accepts the field in either String or ByteString form.
            GeneratedMessageV3.writeString(output, 4, schemaName_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            GeneratedMessageV3.writeString(output, 5, tableName_);
        }
        // Writes one nested entry message under field 6 for each map entry; an empty or null map
        // writes nothing.
        GeneratedMessageV3
                .serializeIntegerMapTo(
                        output,
                        internalGetIndexNames(),
                        IndexNamesDefaultEntryHolder.defaultEntry,
                        6);
        // Unknown fields from parsing go out last, so they survive a parse-and-write round trip.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 means the size has not been computed yet; once computed it is cached because the
        // message's fields do not change.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream
                    .computeInt64Size(1, streamId_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream
                    .computeInt32Size(2, requestUniqueId_);
        }
        // An int32 is sized as the varint of its sign-extended value, so masterNodeId = -1 costs
        // 10 bytes plus 1 tag byte, while 300 costs 2 plus 1.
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
        // Each entry is rebuilt as an entry message to size it; key 3 with value "pk" gives a
        // 6-byte body (2 for the key, 4 for the value), and with its tag and length byte adds 8 to
        // the total.
        for (Map.Entry<Integer, String>
                entry : internalGetIndexNames().getMap().entrySet()) {
            com.google.protobuf.MapEntry<Integer, String>
                    indexNames__ = IndexNamesDefaultEntryHolder.defaultEntry.newBuilderForType()
                    .setKey(entry.getKey())
                    .setValue(entry.getValue())
                    .build();
            size += CodedOutputStream.computeMessageSize(6, indexNames__);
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
        // Any other object, including a different message type, is handed to the base class
        // comparison.
        if (!(obj instanceof StartSynchronizeStream)) {
            return super.equals(obj);
        }
        StartSynchronizeStream other = (StartSynchronizeStream) obj;

        // Presence must match before values are compared, so an unset field and one set to its
        // default value are unequal.
        if (hasStreamId() != other.hasStreamId()) {
            return false;
        }
        if (hasStreamId()) {
            if (getStreamId()
                    != other.getStreamId()) {
                return false;
            }
        }
        if (hasRequestUniqueId() != other.hasRequestUniqueId()) {
            return false;
        }
        if (hasRequestUniqueId()) {
            if (getRequestUniqueId()
                    != other.getRequestUniqueId()) {
                return false;
            }
        }
        if (hasMasterNodeId() != other.hasMasterNodeId()) {
            return false;
        }
        if (hasMasterNodeId()) {
            if (getMasterNodeId()
                    != other.getMasterNodeId()) {
                return false;
            }
        }
        if (hasSchemaName() != other.hasSchemaName()) {
            return false;
        }
        if (hasSchemaName()) {
            // Strings are compared as decoded text, so a message holding raw bytes equals one
            // holding the same text as a String.
            if (!getSchemaName()
                    .equals(other.getSchemaName())) {
                return false;
            }
        }
        if (hasTableName() != other.hasTableName()) {
            return false;
        }
        if (hasTableName()) {
            if (!getTableName()
                    .equals(other.getTableName())) {
                return false;
            }
        }
        // Maps compare by contents, so a null map equals an empty one.
        if (!internalGetIndexNames().equals(
                other.internalGetIndexNames())) {
            return false;
        }
        // Unknown fields also take part, so two messages differing only in unrecognized fields are
        // unequal.
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // 0 means the hash has not been computed; a hash that itself works out to 0 is computed
        // again on every call.
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        }
        // Each set field mixes in its field number with factor 37 and then its value with factor
        // 53, so the same value in different fields hashes differently; unset fields add nothing,
        // matching equals.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasStreamId()) {
            hash = (37 * hash) + STREAMID_FIELD_NUMBER;
            // Folds the 64-bit value into an int hash.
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
        // The map contributes only when it has entries, so a null map and an empty one hash alike,
        // as equals requires.
        if (!internalGetIndexNames().getMap().isEmpty()) {
            hash = (37 * hash) + INDEXNAMES_FIELD_NUMBER;
            hash = (53 * hash) + internalGetIndexNames().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static StartSynchronizeStream parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        // These ByteBuffer, ByteString and byte-array overloads go through
        // AbstractParser.parseFrom, which rejects input lacking any required field with
        // InvalidProtocolBufferException.
        return PARSER.parseFrom(data);
    }

    public static StartSynchronizeStream parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static StartSynchronizeStream parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static StartSynchronizeStream parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static StartSynchronizeStream parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static StartSynchronizeStream parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static StartSynchronizeStream parseFrom(InputStream input)
            throws IOException {
        // Stream variants rethrow the underlying IOException itself rather than the protobuf
        // wrapper.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static StartSynchronizeStream parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static StartSynchronizeStream parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length prefix and then exactly that many bytes, so several messages can
        // share one stream; at the end of the stream it returns null.
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static StartSynchronizeStream parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static StartSynchronizeStream parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static StartSynchronizeStream parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder() {
        // A builder from the default instance; toBuilder skips the merge in that case.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(StartSynchronizeStream prototype) {
        // Copies every field set in prototype into a new builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The identity check avoids merging the empty default instance into a new builder.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code io.lornelix.server.net.message.StartSynchronizeStream}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:io.lornelix.server.net.message.StartSynchronizeStream)
            StartSynchronizeStreamOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_StartSynchronizeStream_descriptor;
        }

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

        @SuppressWarnings({"rawtypes"})
        @Override
        protected MapField internalGetMutableMapField(
                int number) {
            // Reflective writes to field 6 get the builder's own map, copied first when it is
            // shared with a built message.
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
            return LornelixProto.internal_static_io_lornelix_server_net_message_StartSynchronizeStream_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            StartSynchronizeStream.class, Builder.class);
        }

        // Construct using io.lornelix.server.net.message.StartSynchronizeStream.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            if (StartSynchronizeStream.alwaysUseFieldBuilders) {
            }
        }

        @Override
        public Builder clear() {
            // Resets every field to its default and clears all five presence bits.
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
            // Going through the mutable accessor copies a map already handed to a built message,
            // so that message keeps its entries.
            internalGetMutableIndexNames().clear();
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_StartSynchronizeStream_descriptor;
        }

        @Override
        public StartSynchronizeStream getDefaultInstanceForType() {
            return StartSynchronizeStream.getDefaultInstance();
        }

        @Override
        public StartSynchronizeStream build() {
            // Fails with an uninitialized-message exception when any required field is unset;
            // buildPartial skips that check.
            StartSynchronizeStream result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public StartSynchronizeStream buildPartial() {
            StartSynchronizeStream result = new StartSynchronizeStream(this);
            // Scalar values move only when their bit is set; an unset one stays at the Java
            // default 0, since this constructor runs no field setup.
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
            // String fields are copied whether or not they are set: the constructor used here
            // never initialized them, so skipping this would leave null, while the builder holds
            // "" when unset.
            result.schemaName_ = schemaName_;
            if (((from_bitField0_ & 0x00000010) != 0)) {
                to_bitField0_ |= 0x00000010;
            }
            result.tableName_ = tableName_;
            // The result shares the builder's map object; marking it immutable makes later builder
            // edits go to a copy, so the built message keeps its entries.
            result.indexNames_ = internalGetIndexNames();
            result.indexNames_.makeImmutable();
            result.bitField0_ = to_bitField0_;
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
            // A message of this same type takes the typed merge; any other message goes through
            // the base class's reflective merge.
            if (other instanceof StartSynchronizeStream) {
                return mergeFrom((StartSynchronizeStream) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(StartSynchronizeStream other) {
            // Merging the default instance changes nothing, so it returns at once.
            if (other == StartSynchronizeStream.getDefaultInstance()) {
                return this;
            }
            // Only fields set in other are copied, and they overwrite this builder's values;
            // fields unset in other leave the builder's values alone.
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
                // The string is taken in whatever form other holds, String or ByteString, without
                // converting it.
                schemaName_ = other.schemaName_;
                onChanged();
            }
            if (other.hasTableName()) {
                bitField0_ |= 0x00000010;
                tableName_ = other.tableName_;
                onChanged();
            }
            // Entries are added to this builder's map; a key present on both sides takes other's
            // value.
            internalGetMutableIndexNames().mergeFrom(
                    other.internalGetIndexNames());
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // Same required-field rule as the message's isInitialized, but uncached because
            // builder fields can still change.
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
            // parsePartialFrom does not enforce required fields; build checks them later.
            StartSynchronizeStream parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error the fields read before the failure are still merged by the
                // finally block, and the error is rethrown, unwrapped to its IOException cause
                // when it has one.
                parsedMessage = (StartSynchronizeStream) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * The builder's own presence mask, with the same bit layout as the message's bitField0_;
         * buildPartial copies it.
         */
        private int bitField0_;

        private long streamId_;

        /**
         * <code>required int64 streamId = 1;</code>
         *
         * @return Whether the streamId field is set.
         */
        @Override
        public boolean hasStreamId() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>required int64 streamId = 1;</code>
         *
         * @return The streamId.
         */
        @Override
        public long getStreamId() {
            return streamId_;
        }

        /**
         * <code>required int64 streamId = 1;</code>
         *
         * @param value The streamId to set.
         * @return This builder for chaining.
         */
        public Builder setStreamId(long value) {

            // Sets the value and its presence bit together; onChanged tells a parent builder, if
            // any, that this one changed.
            streamId_ = value;
            bitField0_ |= 0x00000001;
            onChanged();
            return this;
        }

        /**
         * <code>required int64 streamId = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearStreamId() {
            // Clears the bit and restores 0, so hasStreamId turns false and build fails until the
            // field is set again.
            bitField0_ = (bitField0_ & ~0x00000001);
            streamId_ = 0L;
            onChanged();
            return this;
        }

        private int requestUniqueId_;

        /**
         * <code>required int32 requestUniqueId = 2;</code>
         *
         * @return Whether the requestUniqueId field is set.
         */
        @Override
        public boolean hasRequestUniqueId() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>required int32 requestUniqueId = 2;</code>
         *
         * @return The requestUniqueId.
         */
        @Override
        public int getRequestUniqueId() {
            return requestUniqueId_;
        }

        /**
         * <code>required int32 requestUniqueId = 2;</code>
         *
         * @param value The requestUniqueId to set.
         * @return This builder for chaining.
         */
        public Builder setRequestUniqueId(int value) {

            // A value of 0 still sets the bit, so the field counts as present.
            requestUniqueId_ = value;
            bitField0_ |= 0x00000002;
            onChanged();
            return this;
        }

        /**
         * <code>required int32 requestUniqueId = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearRequestUniqueId() {
            // After this, build fails until requestUniqueId is set again.
            bitField0_ = (bitField0_ & ~0x00000002);
            requestUniqueId_ = 0;
            onChanged();
            return this;
        }

        private int masterNodeId_;

        /**
         * <code>required int32 masterNodeId = 3;</code>
         *
         * @return Whether the masterNodeId field is set.
         */
        @Override
        public boolean hasMasterNodeId() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <code>required int32 masterNodeId = 3;</code>
         *
         * @return The masterNodeId.
         */
        @Override
        public int getMasterNodeId() {
            return masterNodeId_;
        }

        /**
         * <code>required int32 masterNodeId = 3;</code>
         *
         * @param value The masterNodeId to set.
         * @return This builder for chaining.
         */
        public Builder setMasterNodeId(int value) {

            // Marks the field present even when value is 0.
            masterNodeId_ = value;
            bitField0_ |= 0x00000004;
            onChanged();
            return this;
        }

        /**
         * <code>required int32 masterNodeId = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearMasterNodeId() {
            // After this, build fails until masterNodeId is set again.
            bitField0_ = (bitField0_ & ~0x00000004);
            masterNodeId_ = 0;
            onChanged();
            return this;
        }

        /**
         * Starts as "" so getters return empty text before anything is set; may later hold a
         * ByteString.
         */
        private Object schemaName_ = "";

        /**
         * <code>required string schemaName = 4;</code>
         *
         * @return Whether the schemaName field is set.
         */
        @Override
        public boolean hasSchemaName() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        /**
         * <code>required string schemaName = 4;</code>
         *
         * @return The schemaName.
         */
        @Override
        public String getSchemaName() {
            Object ref = schemaName_;
            // Decoded text replaces the bytes only when they are valid UTF-8, as in the message's
            // getter.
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
         * <code>required string schemaName = 4;</code>
         *
         * @return The bytes for schemaName.
         */
        @Override
        public ByteString
        getSchemaNameBytes() {
            Object ref = schemaName_;
            // Converting here replaces the stored String with its UTF-8 bytes.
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
         *
         * @param value The schemaName to set.
         * @return This builder for chaining.
         */
        public Builder setSchemaName(
                String value) {
            // Null is rejected; clearSchemaName is the way to unset the field.
            if (value == null) {
                throw new NullPointerException();
            }
            schemaName_ = value;
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * <code>required string schemaName = 4;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearSchemaName() {
            bitField0_ = (bitField0_ & ~0x00000008);
            // Restores the default instance's value, the empty string, and clears the bit so build
            // fails until the field is set again.
            schemaName_ = getDefaultInstance().getSchemaName();
            onChanged();
            return this;
        }

        /**
         * <code>required string schemaName = 4;</code>
         *
         * @param value The bytes for schemaName to set.
         * @return This builder for chaining.
         */
        public Builder setSchemaNameBytes(
                ByteString value) {
            // Stores the bytes as given; they are decoded only when getSchemaName is called.
            if (value == null) {
                throw new NullPointerException();
            }
            schemaName_ = value;
            bitField0_ |= 0x00000008;
            onChanged();
            return this;
        }

        /**
         * Starts as "" like schemaName_ and may also come to hold a ByteString.
         */
        private Object tableName_ = "";

        /**
         * <code>required string tableName = 5;</code>
         *
         * @return Whether the tableName field is set.
         */
        @Override
        public boolean hasTableName() {
            return ((bitField0_ & 0x00000010) != 0);
        }

        /**
         * <code>required string tableName = 5;</code>
         *
         * @return The tableName.
         */
        @Override
        public String getTableName() {
            Object ref = tableName_;
            // Same on-demand decoding as getSchemaName.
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
         * <code>required string tableName = 5;</code>
         *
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
         *
         * @param value The tableName to set.
         * @return This builder for chaining.
         */
        public Builder setTableName(
                String value) {
            // Null is rejected; clearTableName unsets the field instead.
            if (value == null) {
                throw new NullPointerException();
            }
            tableName_ = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }

        /**
         * <code>required string tableName = 5;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearTableName() {
            bitField0_ = (bitField0_ & ~0x00000010);
            // Restores the empty string from the default instance.
            tableName_ = getDefaultInstance().getTableName();
            onChanged();
            return this;
        }

        /**
         * <code>required string tableName = 5;</code>
         *
         * @param value The bytes for tableName to set.
         * @return This builder for chaining.
         */
        public Builder setTableNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Stores the bytes as given; decoding waits for getTableName.
            tableName_ = value;
            bitField0_ |= 0x00000010;
            onChanged();
            return this;
        }

        /**
         * Null until the first write; may be the same object a built message holds, in which case
         * it is immutable and is copied before any change.
         */
        private MapField<Integer, String> indexNames_;

        private MapField<Integer, String>
        internalGetIndexNames() {
            // Reads never allocate; a null map is seen as the shared empty one.
            if (indexNames_ == null) {
                return MapField.emptyMapField(
                        IndexNamesDefaultEntryHolder.defaultEntry);
            }
            return indexNames_;
        }

        private MapField<Integer, String>
        internalGetMutableIndexNames() {
            // Calls onChanged before handing the map out, because callers use it to change the
            // map.
            onChanged();
            if (indexNames_ == null) {
                indexNames_ = MapField.newMapField(
                        IndexNamesDefaultEntryHolder.defaultEntry);
            }
            // A map handed to a built message was made immutable; copying it here keeps that
            // message's entries unchanged.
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
        @Deprecated
        @Override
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

            Map<Integer, String> map =
                    internalGetIndexNames().getMap();
            return map.containsKey(key) ? map.get(key) : defaultValue;
        }

        /**
         * <code>map&lt;int32, string&gt; indexNames = 6;</code>
         */

        @Override
        public String getIndexNamesOrThrow(
                int key) {

            Map<Integer, String> map =
                    internalGetIndexNames().getMap();
            if (!map.containsKey(key)) {
                throw new IllegalArgumentException();
            }
            return map.get(key);
        }

        public Builder clearIndexNames() {
            // Clears through the mutable accessor, so a map shared with a built message is copied
            // first and that message keeps its entries.
            internalGetMutableIndexNames().getMutableMap()
                    .clear();
            return this;
        }

        /**
         * <code>map&lt;int32, string&gt; indexNames = 6;</code>
         */

        public Builder removeIndexNames(
                int key) {

            // Removing a key that is absent leaves the map as it was.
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
            // Returns the live map, so changes made through it go straight into this builder.
            return internalGetMutableIndexNames().getMutableMap();
        }

        /**
         * <code>map&lt;int32, string&gt; indexNames = 6;</code>
         */
        public Builder putIndexNames(
                int key,

                String value) {

            // Null values are rejected with the message "map value"; keys are primitive ints and
            // cannot be null.
            if (value == null) {
                throw new NullPointerException("map value");
            }

            internalGetMutableIndexNames().getMutableMap()
                    .put(key, value);
            return this;
        }

        /**
         * <code>map&lt;int32, string&gt; indexNames = 6;</code>
         */

        public Builder putAllIndexNames(
                Map<Integer, String> values) {
            // Adds every entry from values, overwriting keys already present.
            internalGetMutableIndexNames().getMutableMap()
                    .putAll(values);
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


        // @@protoc_insertion_point(builder_scope:io.lornelix.server.net.message.StartSynchronizeStream)
    }

    // @@protoc_insertion_point(class_scope:io.lornelix.server.net.message.StartSynchronizeStream)
    private static final StartSynchronizeStream DEFAULT_INSTANCE;

    static {
        // Shared empty message made by the no-arg constructor: no presence bits, empty strings,
        // null map. newBuilder, toBuilder and mergeFrom compare against it by identity.
        DEFAULT_INSTANCE = new StartSynchronizeStream();
    }

    public static StartSynchronizeStream getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Runs the parsing constructor; parsePartialFrom itself does not check required fields, while
     * the base class's parseFrom methods do.
     */
    @Deprecated
    public static final Parser<StartSynchronizeStream>
            PARSER = new AbstractParser<StartSynchronizeStream>() {
        @Override
        public StartSynchronizeStream parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new StartSynchronizeStream(input, extensionRegistry);
        }
    };

    public static Parser<StartSynchronizeStream> parser() {
        // Returns the same shared PARSER instance.
        return PARSER;
    }

    @Override
    public Parser<StartSynchronizeStream> getParserForType() {
        return PARSER;
    }

    @Override
    public StartSynchronizeStream getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
