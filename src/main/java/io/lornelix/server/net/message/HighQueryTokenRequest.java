/*
 * Holds a single int32 field, number 1, as an immutable protocol buffers message with a mutable
 * Builder, and treats that field as required. Bytes enter through PARSER, which calls the private
 * stream constructor. That constructor reads tags until input ends and keeps any unrecognised
 * fields so they survive re-serialisation; every static parseFrom variant delegates to PARSER. Bit
 * 0 of bitField0_ records whether field 1 was present, and isInitialized, writeTo,
 * getSerializedSize, equals, hashCode and buildPartial all consult it. Builders start empty from
 * DEFAULT_INSTANCE, and build refuses a message whose field is unset.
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

public final class HighQueryTokenRequest extends GeneratedMessageV3 implements HighQueryTokenRequestOrBuilder {
    private static final long serialVersionUID = 0;

    /**
     * Presence bits: bit 0 (value 1) is set only when field 1 was read from input or copied from a
     * builder that had it, so an explicit 0 can be told apart from an absent value.
     */
    private int bitField0_;
    /**
     * Wire field number; combined with wire type 0 (varint) it gives the tag 1 << 3 | 0 = 8
     * matched in the parsing switch.
     */
    public static final int REQUESTUNIQUEID_FIELD_NUMBER = 1;
    private int requestUniqueId_;

    /**
     * Used by Builder.buildPartial, which copies the field value and presence bit into the result
     * afterwards.
     */
    private HighQueryTokenRequest(GeneratedMessageV3.Builder<?> builder) {
        super(builder);
    }

    /**
     * Leaves the field at 0 with no presence bit; backs DEFAULT_INSTANCE and newInstance.
     */
    private HighQueryTokenRequest() {
    }

    @Override
    protected Object newInstance(UnusedPrivateParameter unused) {
        return new HighQueryTokenRequest();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }

    private HighQueryTokenRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this();
        // A null registry fails before any byte is read.
        if(extensionRegistry == null) {
            throw new NullPointerException();
        } else {
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

            try {
                boolean done = false;

                while(!done) {
                    // readTag returns 0 at end of input, which ends the loop through case 0.
                    int tag = input.readTag();

                    switch(tag) {
                        case 0:
                            done = true;
                            break;
                        // Tag 8 is field 1 as a varint. If the field appears more than once, each
                        // read overwrites the previous one, so the last value wins.
                        case 8:
                            this.bitField0_ |= 1;
                            this.requestUniqueId_ = input.readInt32();
                            break;
                        default:
                            // Fields with any other tag are kept in unknownFields; a false return
                            // stops parsing as though input had ended.
                            if(!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaches the partly filled message so callers such as Builder.mergeFrom can
                // still merge what was read before the error.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Other I/O failures are wrapped so callers see a single exception type that
                // carries the unfinished message.
                throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure, so even an unfinished message has its unknown
                // fields set.
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            }
        }
    }

    public static final Descriptors.Descriptor getDescriptor() {
        return LornelixProto.internal_static_io_lornelix_server_net_message_HighQueryTokenRequest_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        // The reflection accessor table is bound to this class and its Builder on first use; the
        // Builder returns the same table.
        return LornelixProto.internal_static_io_lornelix_server_net_message_HighQueryTokenRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(HighQueryTokenRequest.class, HighQueryTokenRequest.Builder.class);
    }

    public boolean hasRequestUniqueId() {
        // Reports presence only; getRequestUniqueId returns 0 both for an absent field and for an
        // explicit 0.
        return (this.bitField0_ & 1) != 0;
    }

    public int getRequestUniqueId() {
        return this.requestUniqueId_;
    }

    /**
     * Cache for isInitialized: -1 means not yet computed, 0 means false, 1 means true. This is
     * safe because the message never changes after construction.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = this.memoizedIsInitialized;
        if(isInitialized == 1) {
            return true;
        } else if(isInitialized == 0) {
            return false;
        } else if(!this.hasRequestUniqueId()) {
            this.memoizedIsInitialized = 0;
            return false;
        } else {
            this.memoizedIsInitialized = 1;
            return true;
        }
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // An absent field writes nothing. A present 0 still writes two bytes, tag 8 followed by
        // varint 0.
        if((this.bitField0_ & 1) != 0) {
            output.writeInt32(1, this.requestUniqueId_);
        }

        // Unknown fields go out after the known field, so a parse-then-write round trip keeps
        // them.
        this.unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 means not computed. Example: value 150 gives 1 tag byte plus 2 varint bytes, which is
        // 3, plus any unknown-field bytes.
        int size = this.memoizedSize;
        if(size != -1) {
            return size;
        } else {
            size = 0;
            if((this.bitField0_ & 1) != 0) {
                size += CodedOutputStream.computeInt32Size(1, this.requestUniqueId_);
            }

            size += this.unknownFields.getSerializedSize();
            this.memoizedSize = size;
            return size;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if(obj == this) {
            return true;
        } else if(!(obj instanceof HighQueryTokenRequest)) {
            return super.equals(obj);
        } else {
            HighQueryTokenRequest other = (HighQueryTokenRequest)obj;
            // Presence must match, so an unset field never equals a field explicitly set to 0.
            if(this.hasRequestUniqueId() != other.hasRequestUniqueId()) {
                return false;
            } else if(this.hasRequestUniqueId() && this.getRequestUniqueId() != other.getRequestUniqueId()) {
                return false;
            } else {
                // Unknown fields take part in equality, so two messages with the same value but
                // different extra fields are unequal.
                return !this.unknownFields.equals(other.unknownFields) ? false : true;
            }
        }
    }

    @Override
    public int hashCode() {
        // 0 marks "not computed"; a hash that really is 0 is recomputed on every call but gives
        // the same result.
        if(this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        } else {
            int hash = 41;
            hash = 19 * hash + getDescriptor().hashCode();
            if(this.hasRequestUniqueId()) {
                // The field number is mixed in before the value, so a present 0 hashes differently
                // from an absent field.
                hash = 37 * hash + 1;
                hash = 53 * hash + this.getRequestUniqueId();
            }

            hash = 29 * hash + this.unknownFields.hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }
    }

    /**
     * The byte-array, ByteString and ByteBuffer variants throw InvalidProtocolBufferException for
     * malformed input and also for input that lacks field 1, because PARSER.parseFrom checks
     * isInitialized.
     */
    public static HighQueryTokenRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return (HighQueryTokenRequest)PARSER.parseFrom(data);
    }

    public static HighQueryTokenRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (HighQueryTokenRequest)PARSER.parseFrom(data, extensionRegistry);
    }

    public static HighQueryTokenRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (HighQueryTokenRequest)PARSER.parseFrom(data);
    }

    public static HighQueryTokenRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (HighQueryTokenRequest)PARSER.parseFrom(data, extensionRegistry);
    }

    public static HighQueryTokenRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (HighQueryTokenRequest)PARSER.parseFrom(data);
    }

    public static HighQueryTokenRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return (HighQueryTokenRequest)PARSER.parseFrom(data, extensionRegistry);
    }

    public static HighQueryTokenRequest parseFrom(InputStream input) throws IOException {
        // Stream variants report failures as IOException rather than wrapping them.
        return (HighQueryTokenRequest)GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static HighQueryTokenRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (HighQueryTokenRequest)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static HighQueryTokenRequest parseDelimitedFrom(InputStream input) throws IOException {
        // Delimited variants read a varint length prefix first and parse only that many bytes.
        return (HighQueryTokenRequest)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static HighQueryTokenRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (HighQueryTokenRequest)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static HighQueryTokenRequest parseFrom(CodedInputStream input) throws IOException {
        return (HighQueryTokenRequest)GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static HighQueryTokenRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return (HighQueryTokenRequest)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public HighQueryTokenRequest.Builder newBuilderForType() {
        return newBuilder();
    }

    public static HighQueryTokenRequest.Builder newBuilder() {
        // Goes through toBuilder on DEFAULT_INSTANCE, which yields a fresh empty builder with
        // nothing merged.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static HighQueryTokenRequest.Builder newBuilder(HighQueryTokenRequest prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public HighQueryTokenRequest.Builder toBuilder() {
        // The default instance has nothing to copy, so the merge is skipped for it.
        return this == DEFAULT_INSTANCE?new HighQueryTokenRequest.Builder():(new HighQueryTokenRequest.Builder()).mergeFrom(this);
    }

    @Override
    protected HighQueryTokenRequest.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
        HighQueryTokenRequest.Builder builder = new HighQueryTokenRequest.Builder(parent);
        return builder;
    }

    /**
     * A mutable mirror of the message with its own presence bits; buildPartial copies the value
     * into a new message each time, so later edits do not affect messages already built.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<HighQueryTokenRequest.Builder> implements HighQueryTokenRequestOrBuilder {
        private int bitField0_;
        private int requestUniqueId_;

        public static final Descriptors.Descriptor getDescriptor() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_HighQueryTokenRequest_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_HighQueryTokenRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(HighQueryTokenRequest.class, HighQueryTokenRequest.Builder.class);
        }

        private Builder() {
            this.maybeForceBuilderInitialization();
        }

        private Builder(GeneratedMessageV3.BuilderParent parent) {
            super(parent);
            this.maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            if(HighQueryTokenRequest.alwaysUseFieldBuilders) {
                ;
            }

        }

        @Override
        public HighQueryTokenRequest.Builder clear() {
            super.clear();
            this.requestUniqueId_ = 0;
            // -2 has every bit set except bit 0, so only the presence bit is cleared.
            this.bitField0_ &= -2;
            return this;
        }

        public Descriptors.Descriptor getDescriptorForType() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_HighQueryTokenRequest_descriptor;
        }

        @Override
        public HighQueryTokenRequest getDefaultInstanceForType() {
            return HighQueryTokenRequest.getDefaultInstance();
        }

        @Override
        public HighQueryTokenRequest build() {
            HighQueryTokenRequest result = this.buildPartial();
            // Throws when field 1 was never set; buildPartial skips this check.
            if(!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            } else {
                return result;
            }
        }

        @Override
        public HighQueryTokenRequest buildPartial() {
            HighQueryTokenRequest result = new HighQueryTokenRequest(this);
            // Only fields whose presence bit is set are copied, so an unset field stays 0 with no
            // bit in the result.
            int from_bitField0_ = this.bitField0_;
            int to_bitField0_ = 0;
            if((from_bitField0_ & 1) != 0) {
                result.requestUniqueId_ = this.requestUniqueId_;
                to_bitField0_ |= 1;
            }

            result.bitField0_ = to_bitField0_;
            this.onBuilt();
            return result;
        }

        @Override
        public HighQueryTokenRequest.Builder clone() {
            return (HighQueryTokenRequest.Builder)super.clone();
        }

        @Override
        public HighQueryTokenRequest.Builder setField(Descriptors.FieldDescriptor field, Object value) {
            return (HighQueryTokenRequest.Builder)super.setField(field, value);
        }

        @Override
        public HighQueryTokenRequest.Builder clearField(Descriptors.FieldDescriptor field) {
            return (HighQueryTokenRequest.Builder)super.clearField(field);
        }

        @Override
        public HighQueryTokenRequest.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
            return (HighQueryTokenRequest.Builder)super.clearOneof(oneof);
        }

        @Override
        public HighQueryTokenRequest.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
            return (HighQueryTokenRequest.Builder)super.setRepeatedField(field, index, value);
        }

        @Override
        public HighQueryTokenRequest.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
            return (HighQueryTokenRequest.Builder)super.addRepeatedField(field, value);
        }

        @Override
        public HighQueryTokenRequest.Builder mergeFrom(Message other) {
            // Same-type messages take the field-by-field merge below; other Message types fall
            // back to the superclass's reflective merge.
            if(other instanceof HighQueryTokenRequest) {
                return this.mergeFrom((HighQueryTokenRequest)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public HighQueryTokenRequest.Builder mergeFrom(HighQueryTokenRequest other) {
            // The default instance carries no data, so merging it returns early and does not fire
            // onChanged.
            if(other == HighQueryTokenRequest.getDefaultInstance()) {
                return this;
            } else {
                // The value is copied only when the other message has it, so an unset field in the
                // other message never clears a value already set here.
                if(other.hasRequestUniqueId()) {
                    this.setRequestUniqueId(other.getRequestUniqueId());
                }

                this.mergeUnknownFields(other.unknownFields);
                this.onChanged();
                return this;
            }
        }

        public final boolean isInitialized() {
            // Applies the same rule as the message: field 1 must be present.
            return this.hasRequestUniqueId();
        }

        @Override
        public HighQueryTokenRequest.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            HighQueryTokenRequest parsedMessage = null;

            try {
                // parsePartialFrom skips the initialized check, so input that lacks field 1 is
                // merged here without error.
                parsedMessage = (HighQueryTokenRequest)HighQueryTokenRequest.PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error, whatever was read before it is merged in the finally block,
                // and then the original IOException is rethrown if one was wrapped.
                parsedMessage = (HighQueryTokenRequest)e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if(parsedMessage != null) {
                    this.mergeFrom(parsedMessage);
                }

            }

            return this;
        }

        public boolean hasRequestUniqueId() {
            return (this.bitField0_ & 1) != 0;
        }

        public int getRequestUniqueId() {
            return this.requestUniqueId_;
        }

        public HighQueryTokenRequest.Builder setRequestUniqueId(int value) {
            // Setting any value, including 0, marks the field present.
            this.bitField0_ |= 1;
            this.requestUniqueId_ = value;
            this.onChanged();
            return this;
        }

        public HighQueryTokenRequest.Builder clearRequestUniqueId() {
            // Clears presence as well as the value, so hasRequestUniqueId returns false
            // afterwards.
            this.bitField0_ &= -2;
            this.requestUniqueId_ = 0;
            this.onChanged();
            return this;
        }

        @Override
        public final HighQueryTokenRequest.Builder setUnknownFields(UnknownFieldSet unknownFields) {
            return (HighQueryTokenRequest.Builder)super.setUnknownFields(unknownFields);
        }

        @Override
        public final HighQueryTokenRequest.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
            return (HighQueryTokenRequest.Builder)super.mergeUnknownFields(unknownFields);
        }
    }

    /**
     * Shared empty message with field 1 unset; its isInitialized is therefore false.
     */
    private static final HighQueryTokenRequest DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new HighQueryTokenRequest();
    }

    public static HighQueryTokenRequest getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Deprecated
    public static final Parser<HighQueryTokenRequest> PARSER = new AbstractParser<HighQueryTokenRequest>() {
        public HighQueryTokenRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new HighQueryTokenRequest(input, extensionRegistry);
        }
    };

    public static Parser<HighQueryTokenRequest> parser() {
        return PARSER;
    }

    @Override
    public Parser<HighQueryTokenRequest> getParserForType() {
        return PARSER;
    }

    @Override
    public HighQueryTokenRequest getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }
}
