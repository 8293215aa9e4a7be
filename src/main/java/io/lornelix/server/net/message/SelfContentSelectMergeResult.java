/*
 * Carries a stream id, two request ids and a byte payload as one immutable protobuf message, and
 * converts it to and from wire bytes. Every parseFrom overload hands off to PARSER, which runs the
 * private stream constructor; that constructor reads tag by tag and sets one presence bit in
 * bitField0_ for each field it sees. Builder keeps values under the same bit scheme, buildPartial
 * copies them into a new message, and build also demands all four fields. writeTo,
 * getSerializedSize, equals and hashCode check those bits, so only set fields are written, sized,
 * compared or hashed.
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
 * Protobuf type {@code io.lornelix.server.net.message.SelfContentSelectMergeResult}
 */
public final class SelfContentSelectMergeResult extends
        GeneratedMessageV3 implements
        SelfContentSelectMergeResultOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use SelfContentSelectMergeResult.newBuilder() to construct.
    private SelfContentSelectMergeResult(GeneratedMessageV3.Builder<?> builder) {
        // buildPartial fills in the field values and presence bits after this constructor returns.
        super(builder);
    }

    /**
     * Serves both the default instance and the start of parsing. rawData_ starts as the empty
     * ByteString rather than null, so getRawData has a value even when the field is unset, and
     * every presence bit starts at zero.
     */
    private SelfContentSelectMergeResult() {
        rawData_ = com.google.protobuf.ByteString.EMPTY;
    }

    @Override
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        // Lets the protobuf runtime create a blank instance without a public constructor.
        return new SelfContentSelectMergeResult();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Reads fields until tag 0 (end of input) or until parseUnknownField declines a tag. A field
     * that appears twice overwrites the earlier value, so the last one wins.
     */
    private SelfContentSelectMergeResult(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // A null registry is rejected up front, although in this loop only unknown fields would
        // use it.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        int mutable_bitField0_ = 0;
        // Fields with unrecognised tags are collected here and kept, so re-serialising the message
        // writes them back out.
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
                    // A tag is the field number times 8 plus the wire type. So 8, 16 and 24 are
                    // varint fields 1 to 3, and 34 is length-delimited field 4 (4*8+2).
                    case 8: {
                        bitField0_ |= 0x00000001;
                        streamId_ = input.readInt64();
                        break;
                    }
                    case 16: {
                        bitField0_ |= 0x00000002;
                        requestUniqueId_ = input.readInt32();
                        break;
                    }
                    case 24: {
                        bitField0_ |= 0x00000004;
                        subRequestId_ = input.readInt32();
                        break;
                    }
                    case 34: {
                        bitField0_ |= 0x00000008;
                        rawData_ = input.readBytes();
                        break;
                    }
                    // parseUnknownField returns false for an end-group tag, which ends this
                    // message.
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
            // Attaches the partly read message, so Builder.mergeFrom can still merge the fields
            // read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O failures are wrapped so callers see one exception type that still carries
            // the partial message.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on both success and failure, so even a partial message gets its unknown fields
            // set.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        return LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSelectMergeResult_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds the reflection accessors to this class and Builder on first use; later calls reuse
        // the same table.
        return LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSelectMergeResult_fieldAccessorTable.ensureFieldAccessorsInitialized(
                SelfContentSelectMergeResult.class,
                Builder.class);
    }

    // Presence bits: 1 = streamId, 2 = requestUniqueId, 4 = subRequestId, 8 = rawData
    private int bitField0_;
    /**
     * The field numbers match the tag values in the parsing constructor: field 1 with wire type 0
     * gives tag 8.
     */
    public static final int STREAMID_FIELD_NUMBER = 1;
    private long streamId_;

    /**
     * Presence is tracked apart from the value. A stream id explicitly set to 0 reports true here,
     * while an unset one reports false, yet getStreamId returns 0 in both cases.
     */
    public boolean hasStreamId() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    public long getStreamId() {
        return streamId_;
    }

    public static final int REQUESTUNIQUEID_FIELD_NUMBER = 2;
    private int requestUniqueId_;

    public boolean hasRequestUniqueId() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    public int getRequestUniqueId() {
        return requestUniqueId_;
    }

    public static final int SUBREQUESTID_FIELD_NUMBER = 3;
    private int subRequestId_;

    public boolean hasSubRequestId() {
        return ((bitField0_ & 0x00000004) != 0);
    }

    public int getSubRequestId() {
        return subRequestId_;
    }

    public static final int RAWDATA_FIELD_NUMBER = 4;
    private com.google.protobuf.ByteString rawData_;

    public boolean hasRawData() {
        return ((bitField0_ & 0x00000008) != 0);
    }

    /**
     * Returns the empty ByteString when unset. Every path that assigns rawData_ supplies a
     * non-null value, so this never returns null.
     */
    public com.google.protobuf.ByteString getRawData() {
        return rawData_;
    }

    /**
     * Caches the isInitialized result: -1 means not yet computed, 0 means a field is missing, 1
     * means all four are present. Caching works because a built message's fields do not change.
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

        // All four fields are required. A message lacking any of them reports false, and
        // Builder.build rejects it.
        if (!hasStreamId()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasRequestUniqueId()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasSubRequestId()) {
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
     * Writes the set fields in field-number order, skipping any whose presence bit is clear, then
     * appends the kept unknown fields unchanged.
     */
    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if (((bitField0_ & 0x00000001) != 0)) {
            output.writeInt64(1, streamId_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            output.writeInt32(2, requestUniqueId_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            output.writeInt32(3, subRequestId_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            output.writeBytes(4, rawData_);
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize starts at -1 in the protobuf base class. Once computed, the size is reused
        // because the fields cannot change.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (((bitField0_ & 0x00000001) != 0)) {
            // Each term is the tag size plus the value size. For example, streamId 1 costs 2
            // bytes. A negative request id costs 11 bytes, because an int32 negative is
            // sign-extended to ten varint bytes.
            size += CodedOutputStream
                    .computeInt64Size(1, streamId_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            size += CodedOutputStream
                    .computeInt32Size(2, requestUniqueId_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            size += CodedOutputStream
                    .computeInt32Size(3, subRequestId_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            size += CodedOutputStream
                    .computeBytesSize(4, rawData_);
        }
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Two messages match only when each field has the same presence and, where present, the
        // same value, and their unknown fields are equal. An unset field and a field set to its
        // default value therefore differ.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SelfContentSelectMergeResult)) {
            return super.equals(obj);
        }
        SelfContentSelectMergeResult other =
                (SelfContentSelectMergeResult) obj;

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
        if (hasSubRequestId() != other.hasSubRequestId()) {
            return false;
        }
        if (hasSubRequestId()) {
            if (getSubRequestId()
                    != other.getSubRequestId()) {
                return false;
            }
        }
        if (hasRawData() != other.hasRawData()) {
            return false;
        }
        if (hasRawData()) {
            if (!getRawData()
                    .equals(other.getRawData())) {
                return false;
            }
        }
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Zero marks the hash as not yet computed, so a hash that happens to come out as 0 is
        // recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Mixes in the descriptor, then each present field's number and value using distinct
        // multipliers, so the same value in different fields hashes differently. hashLong folds
        // the 64-bit id into an int.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasStreamId()) {
            hash = (37 * hash) + STREAMID_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getStreamId());
        }
        if (hasRequestUniqueId()) {
            hash = (37 * hash) + REQUESTUNIQUEID_FIELD_NUMBER;
            hash = (53 * hash) + getRequestUniqueId();
        }
        if (hasSubRequestId()) {
            hash = (37 * hash) + SUBREQUESTID_FIELD_NUMBER;
            hash = (53 * hash) + getSubRequestId();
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
     * Each parseFrom overload routes through PARSER. The protobuf parser checks isInitialized on
     * the result, so input lacking any of the four fields is rejected. Byte forms throw
     * InvalidProtocolBufferException; stream forms declare IOException.
     */
    public static SelfContentSelectMergeResult parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static SelfContentSelectMergeResult parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static SelfContentSelectMergeResult parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static SelfContentSelectMergeResult parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static SelfContentSelectMergeResult parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static SelfContentSelectMergeResult parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static SelfContentSelectMergeResult parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static SelfContentSelectMergeResult parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can
     * follow one another on one stream.
     */
    public static SelfContentSelectMergeResult parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static SelfContentSelectMergeResult parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static SelfContentSelectMergeResult parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static SelfContentSelectMergeResult parseFrom(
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
        // Starting from the default instance yields an empty Builder, because toBuilder
        // special-cases it.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(SelfContentSelectMergeResult prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The default instance holds no set fields, so the merge is skipped for it.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // A builder with a parent reports its edits to that parent through onChanged.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code io.lornelix.server.net.message.SelfContentSelectMergeResult}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            SelfContentSelectMergeResultOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSelectMergeResult_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSelectMergeResult_fieldAccessorTable.ensureFieldAccessorsInitialized(
                    SelfContentSelectMergeResult.class,
                    SelfContentSelectMergeResult.Builder.class);
        }

        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            if (SelfContentSelectMergeResult.alwaysUseFieldBuilders) {
            }
        }

        @Override
        public Builder clear() {
            // Resets every field to its default and drops its presence bit. After clear, build
            // throws until all four fields are set again.
            super.clear();
            streamId_ = 0L;
            bitField0_ = (bitField0_ & ~0x00000001);
            requestUniqueId_ = 0;
            bitField0_ = (bitField0_ & ~0x00000002);
            subRequestId_ = 0;
            bitField0_ = (bitField0_ & ~0x00000004);
            rawData_ = com.google.protobuf.ByteString.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000008);
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_SelfContentSelectMergeResult_descriptor;
        }

        @Override
        public SelfContentSelectMergeResult getDefaultInstanceForType() {
            return SelfContentSelectMergeResult.getDefaultInstance();
        }

        @Override
        public SelfContentSelectMergeResult build() {
            // Throws an UninitializedMessageException when any of the four fields is unset;
            // buildPartial returns an incomplete message without this check.
            SelfContentSelectMergeResult result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public SelfContentSelectMergeResult buildPartial() {
            // Copies only the fields whose presence bit is set and rebuilds the bit mask from
            // them. rawData_ is copied in every case, since an unset one still holds the empty
            // ByteString.
            SelfContentSelectMergeResult result = new SelfContentSelectMergeResult(this);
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
                result.subRequestId_ = subRequestId_;
                to_bitField0_ |= 0x00000004;
            }
            if (((from_bitField0_ & 0x00000008) != 0)) {
                to_bitField0_ |= 0x00000008;
            }
            result.rawData_ = rawData_;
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
            // A message of this exact type takes the typed merge below; any other message goes
            // through the superclass's reflective merge.
            if (other instanceof SelfContentSelectMergeResult) {
                return mergeFrom((SelfContentSelectMergeResult)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(SelfContentSelectMergeResult other) {
            // Merging the default instance changes nothing, so it returns early without marking
            // the builder changed.
            if (other == SelfContentSelectMergeResult.getDefaultInstance()) {
                return this;
            }
            // Each field present in other overwrites this builder's value, and fields unset in
            // other leave this builder alone. For example, merging {streamId 5} into {streamId 3,
            // subRequestId 9} gives {streamId 5, subRequestId 9}.
            if (other.hasStreamId()) {
                setStreamId(other.getStreamId());
            }
            if (other.hasRequestUniqueId()) {
                setRequestUniqueId(other.getRequestUniqueId());
            }
            if (other.hasSubRequestId()) {
                setSubRequestId(other.getSubRequestId());
            }
            if (other.hasRawData()) {
                setRawData(other.getRawData());
            }
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // Applies the same rule as the message but without caching, because a builder's fields
            // keep changing.
            if (!hasStreamId()) {
                return false;
            }
            if (!hasRequestUniqueId()) {
                return false;
            }
            if (!hasSubRequestId()) {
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
            // Parses into a temporary message and merges it. On a parse error, the fields read
            // before the failure are still merged in finally, then the underlying IOException is
            // rethrown if there was one.
            SelfContentSelectMergeResult parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (SelfContentSelectMergeResult) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        private int bitField0_;

        private long streamId_;

        public boolean hasStreamId() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        public long getStreamId() {
            return streamId_;
        }

        public Builder setStreamId(long value) {
            // Setting a value also sets its presence bit, so even 0 counts as present for
            // isInitialized and is written to the wire.
            bitField0_ |= 0x00000001;
            streamId_ = value;
            onChanged();
            return this;
        }

        public Builder clearStreamId() {
            // Clears both the bit and the value, returning the field to a fresh builder's state.
            bitField0_ = (bitField0_ & ~0x00000001);
            streamId_ = 0L;
            onChanged();
            return this;
        }

        private int requestUniqueId_;

        public boolean hasRequestUniqueId() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        public int getRequestUniqueId() {
            return requestUniqueId_;
        }

        public Builder setRequestUniqueId(int value) {
            bitField0_ |= 0x00000002;
            requestUniqueId_ = value;
            onChanged();
            return this;
        }

        public Builder clearRequestUniqueId() {
            bitField0_ = (bitField0_ & ~0x00000002);
            requestUniqueId_ = 0;
            onChanged();
            return this;
        }

        private int subRequestId_;

        public boolean hasSubRequestId() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        public int getSubRequestId() {
            return subRequestId_;
        }

        public Builder setSubRequestId(int value) {
            bitField0_ |= 0x00000004;
            subRequestId_ = value;
            onChanged();
            return this;
        }

        public Builder clearSubRequestId() {
            bitField0_ = (bitField0_ & ~0x00000004);
            subRequestId_ = 0;
            onChanged();
            return this;
        }

        private com.google.protobuf.ByteString rawData_ = com.google.protobuf.ByteString.EMPTY;

        public boolean hasRawData() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        public com.google.protobuf.ByteString getRawData() {
            return rawData_;
        }

        public Builder setRawData(com.google.protobuf.ByteString value) {
            // Null is refused, which keeps rawData_ non-null for getRawData, buildPartial and the
            // serializers.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            rawData_ = value;
            onChanged();
            return this;
        }

        public Builder clearRawData() {
            bitField0_ = (bitField0_ & ~0x00000008);
            // Restores the default instance's value, the empty ByteString.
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

    }

    /**
     * A single shared empty message, created once in the static block. newBuilder, toBuilder and
     * mergeFrom compare against it by identity.
     */
    private static final SelfContentSelectMergeResult DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new SelfContentSelectMergeResult();
    }

    public static SelfContentSelectMergeResult getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * One stateless parser is shared for all parsing. Each call builds a new message through the
     * stream constructor; parsePartialFrom itself does no required-field check.
     */
    @Deprecated public static final Parser<SelfContentSelectMergeResult>
            PARSER = new AbstractParser<SelfContentSelectMergeResult>() {
        @Override
        public SelfContentSelectMergeResult parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new SelfContentSelectMergeResult(input, extensionRegistry);
        }
    };

    public static Parser<SelfContentSelectMergeResult> parser() {
        return PARSER;
    }

    @Override
    public Parser<SelfContentSelectMergeResult> getParserForType() {
        return PARSER;
    }

    @Override
    public SelfContentSelectMergeResult getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
