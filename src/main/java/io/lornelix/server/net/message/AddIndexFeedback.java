/*
 * Holds one add-index result as a protocol buffer message: a required request id, an optional
 * error text, required total and inserted line counts, and an optional nested ExternalInfo that
 * records table name, dialect, three required long values and its own error text. Wire bytes come
 * in through PARSER, which runs a private tag-reading constructor, and values set by hand come in
 * through Builder, whose buildPartial copies them into a new message. Messages go out through
 * writeTo, and getSerializedSize sizes the same fields. At each level a bitField0_ records which
 * fields are present, and the has-methods, writeTo, equals, hashCode and isInitialized all read
 * it.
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
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * <pre>
 * 添加索引反馈信息
 * </pre>
 *
 * Protobuf type {@code io.lornelix.server.net.message.AddIndexFeedback}
 */
public final class AddIndexFeedback extends
        GeneratedMessageV3 implements
        AddIndexFeedbackOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use AddIndexFeedback.newBuilder() to construct.
    private AddIndexFeedback(GeneratedMessageV3.Builder<?> builder) {
        // Called only from Builder.buildPartial. The no-argument constructor is not run here, so
        // errorMessage_ starts as null, and buildPartial must assign it on every path.
        super(builder);
    }

    /**
     * Backs DEFAULT_INSTANCE, newInstance and the parsing constructor (through this()). The string
     * is set so getters never see null. requestUniqueId_, totalLines_ and insertedLines_ stay at
     * Java's 0, and externalInfo_ stays null, which getExternalInfo turns into the nested default
     * instance.
     */
    private AddIndexFeedback() {
        errorMessage_ = "";
    }

    /**
     * Lets the protobuf runtime create an empty instance reflectively. The parameter only marks
     * the signature and is never read.
     */
    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
            UnusedPrivateParameter unused) {
        return new AddIndexFeedback();
    }

    /**
     * Returns fields whose tags this class does not recognise, kept so that writeTo can emit them
     * again and a message passed through unchanged keeps them.
     */
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Decodes one message from a coded stream. It loops over tags until end of input or an
     * end-group tag, stores each known field and sets its presence bit. A field number that
     * appears twice keeps the last scalar value, while the nested message is merged.
     */
    private AddIndexFeedback(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // A null registry is rejected at once with NullPointerException, before any bytes are
        // read.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        int mutable_bitField0_ = 0;
        // Unknown fields are gathered in a builder and frozen in the finally block, so a failed
        // parse still leaves a usable set on the partial message.
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // Each tag is field number shifted left by three, ORed with the wire type. readTag
                // returns 0 at end of input, which the case 0 below turns into loop exit.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // Unrecognised tags are stored in unknownFields. parseUnknownField returns
                        // false only for an end-group tag, which also ends this message.
                        if (!parseUnknownField(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 8 is field 1 with wire type 0 (1 << 3 | 0), a varint read as int32.
                    case 8: {
                        bitField0_ |= 0x00000001;
                        requestUniqueId_ = input.readInt32();
                        break;
                    }
                    // Tag 18 is field 2 with wire type 2 (2 << 3 | 2), length-delimited. The bytes
                    // are stored raw, with no UTF-8 check here; getErrorMessage decodes them
                    // later.
                    case 18: {
                        com.google.protobuf.ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000002;
                        errorMessage_ = bs;
                        break;
                    }
                    // Tag 24 is field 3 as a varint (3 << 3 | 0), read as int64 into totalLines_.
                    case 24: {
                        bitField0_ |= 0x00000004;
                        totalLines_ = input.readInt64();
                        break;
                    }
                    // Tag 32 is field 4 as a varint (4 << 3 | 0), read as int64 into
                    // insertedLines_.
                    case 32: {
                        bitField0_ |= 0x00000008;
                        insertedLines_ = input.readInt64();
                        break;
                    }
                    // Tag 42 is field 5 with wire type 2 (5 << 3 | 2), the length-prefixed nested
                    // ExternalInfo.
                    case 42: {
                        ExternalInfo.Builder subBuilder = null;
                        // When field 5 has already been seen, the earlier value is saved in a
                        // builder so the new occurrence can be merged into it instead of replacing
                        // it. Example: a first copy with duration 10 and a second copy with only
                        // dialect gives a message with both.
                        if (((bitField0_ & 0x00000010) != 0)) {
                            subBuilder = externalInfo_.toBuilder();
                        }
                        externalInfo_ =
                                input.readMessage(ExternalInfo.PARSER, extensionRegistry);
                        // Values in the later occurrence override the earlier ones field by field.
                        // buildPartial is used so a nested message with missing required fields
                        // does not throw here.
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(externalInfo_);
                            externalInfo_ = subBuilder.buildPartial();
                        }
                        bitField0_ |= 0x00000010;
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches this half-filled message to the exception so Builder.mergeFrom can still
            // merge the fields read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O failures are wrapped so the method throws only
            // InvalidProtocolBufferException, again carrying the partial message.
            throw new InvalidProtocolBufferException(e)
                    .setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure, so unknownFields is never left null on the returned
            // or attached message.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    /**
     * The schema comes from LornelixProto. Its field numbers and types must agree with the tag
     * cases in the parsing constructor and the numbers used in writeTo.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexFeedback_descriptor;
    }

    /**
     * Binds the reflective field accessors for this message and its Builder on first call.
     * Descriptor-keyed calls such as setField, clearField and setRepeatedField on Builder go
     * through this table.
     */
    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexFeedback_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        AddIndexFeedback.class, Builder.class);
    }

    /**
     * Read-only view of ExternalInfo shared by the message and its Builder, so
     * getExternalInfoOrBuilder in the outer message and builder can return either one without
     * copying.
     */
    public interface ExternalInfoOrBuilder extends
            MessageOrBuilder {

        /**
         * <pre>
         * JDBC 表名
         * </pre>
         *
         * <code>optional string jdbcTableName = 1;</code>
         *
         * @return Whether the jdbcTableName field is set.
         */
        boolean hasJdbcTableName();

        /**
         * <pre>
         * JDBC 表名
         * </pre>
         *
         * <code>optional string jdbcTableName = 1;</code>
         *
         * @return The jdbcTableName.
         */
        String getJdbcTableName();

        /**
         * <pre>
         * JDBC 表名
         * </pre>
         *
         * <code>optional string jdbcTableName = 1;</code>
         *
         * @return The bytes for jdbcTableName.
         */
        ByteString
        getJdbcTableNameBytes();

        /**
         * <pre>
         * 方言 如：MySQL MsSQL Oracle 等等
         * </pre>
         *
         * <code>optional string dialect = 2;</code>
         *
         * @return Whether the dialect field is set.
         */
        boolean hasDialect();

        /**
         * <pre>
         * 方言 如：MySQL MsSQL Oracle 等等
         * </pre>
         *
         * <code>optional string dialect = 2;</code>
         *
         * @return The dialect.
         */
        String getDialect();

        /**
         * <pre>
         * 方言 如：MySQL MsSQL Oracle 等等
         * </pre>
         *
         * <code>optional string dialect = 2;</code>
         *
         * @return The bytes for dialect.
         */
        ByteString
        getDialectBytes();

        /**
         * <pre>
         * 耗时
         * </pre>
         *
         * <code>required int64 duration = 3;</code>
         *
         * @return Whether the duration field is set.
         */
        boolean hasDuration();

        /**
         * <pre>
         * 耗时
         * </pre>
         *
         * <code>required int64 duration = 3;</code>
         *
         * @return The duration.
         */
        long getDuration();

        /**
         * <pre>
         * 抽取的行数
         * </pre>
         *
         * <code>required int64 rowsFetchedCount = 4;</code>
         *
         * @return Whether the rowsFetchedCount field is set.
         */
        boolean hasRowsFetchedCount();

        /**
         * <pre>
         * 抽取的行数
         * </pre>
         *
         * <code>required int64 rowsFetchedCount = 4;</code>
         *
         * @return The rowsFetchedCount.
         */
        long getRowsFetchedCount();

        /**
         * <pre>
         * 耗时
         * </pre>
         *
         * <code>required int64 queryExecutionDuration = 5;</code>
         *
         * @return Whether the queryExecutionDuration field is set.
         */
        boolean hasQueryExecutionDuration();

        /**
         * <pre>
         * 耗时
         * </pre>
         *
         * <code>required int64 queryExecutionDuration = 5;</code>
         *
         * @return The queryExecutionDuration.
         */
        long getQueryExecutionDuration();

        /**
         * <pre>
         * 错误信息
         * </pre>
         *
         * <code>optional string errorMessage = 6;</code>
         *
         * @return Whether the errorMessage field is set.
         */
        boolean hasErrorMessage();

        /**
         * <pre>
         * 错误信息
         * </pre>
         *
         * <code>optional string errorMessage = 6;</code>
         *
         * @return The errorMessage.
         */
        String getErrorMessage();

        /**
         * <pre>
         * 错误信息
         * </pre>
         *
         * <code>optional string errorMessage = 6;</code>
         *
         * @return The bytes for errorMessage.
         */
        ByteString
        getErrorMessageBytes();
    }

    /**
     * Protobuf type {@code io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo}
     */
    public static final class ExternalInfo extends
            GeneratedMessageV3 implements
            ExternalInfoOrBuilder {
        private static final long serialVersionUID = 0L;

        // Use ExternalInfo.newBuilder() to construct.
        private ExternalInfo(GeneratedMessageV3.Builder<?> builder) {
            // Used only by ExternalInfo.Builder.buildPartial. The three string fields start as
            // null here, so buildPartial assigns all three unconditionally.
            super(builder);
        }

        /**
         * Gives the default instance and freshly parsed messages non-null strings. The three longs
         * stay 0 and all presence bits stay clear.
         */
        private ExternalInfo() {
            jdbcTableName_ = "";
            dialect_ = "";
            errorMessage_ = "";
        }

        /**
         * Reflective creation hook for the runtime. It returns an empty ExternalInfo with no
         * presence bits set.
         */
        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new ExternalInfo();
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            // Holds any fields with unrecognised tags seen while parsing, written back out by
            // writeTo after the known fields.
            return this.unknownFields;
        }

        /**
         * Decodes one ExternalInfo. It follows the same loop as the outer parser: read a tag,
         * dispatch on it, set the presence bit, and stop on tag 0 or an end-group tag.
         */
        private ExternalInfo(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                // Fails fast on a null registry before reading any input.
                throw new NullPointerException();
            }
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // Tag equals field number times eight plus wire type, for example field 6
                    // length-delimited gives 6 * 8 + 2 = 50. A value of 0 marks end of input.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            // Unknown tags are kept. A false return means an end-group tag, which
                            // closes this message.
                            if (!parseUnknownField(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // Tag 10 is field 1 length-delimited (1 << 3 | 2). The raw ByteString is
                        // stored, and getJdbcTableName converts it on first read.
                        case 10: {
                            com.google.protobuf.ByteString bs = input.readBytes();
                            bitField0_ |= 0x00000001;
                            jdbcTableName_ = bs;
                            break;
                        }
                        // Tag 18 is field 2 length-delimited, stored raw in dialect_.
                        case 18: {
                            com.google.protobuf.ByteString bs = input.readBytes();
                            bitField0_ |= 0x00000002;
                            dialect_ = bs;
                            break;
                        }
                        // Tag 24 is field 3 as a varint into duration_. A repeated occurrence
                        // overwrites the earlier value.
                        case 24: {
                            bitField0_ |= 0x00000004;
                            duration_ = input.readInt64();
                            break;
                        }
                        // Tag 32 is field 4 as a varint into rowsFetchedCount_.
                        case 32: {
                            bitField0_ |= 0x00000008;
                            rowsFetchedCount_ = input.readInt64();
                            break;
                        }
                        // Tag 40 is field 5 as a varint (5 << 3 | 0) into queryExecutionDuration_.
                        case 40: {
                            bitField0_ |= 0x00000010;
                            queryExecutionDuration_ = input.readInt64();
                            break;
                        }
                        // Tag 50 is field 6 length-delimited, the nested record's own error text,
                        // separate from the outer errorMessage_.
                        case 50: {
                            com.google.protobuf.ByteString bs = input.readBytes();
                            bitField0_ |= 0x00000020;
                            errorMessage_ = bs;
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The partial ExternalInfo rides on the exception so
                // ExternalInfo.Builder.mergeFrom can keep what was decoded.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Non-protocol I/O errors are rethrown as InvalidProtocolBufferException with the
                // partial message attached.
                throw new InvalidProtocolBufferException(e)
                        .setUnfinishedMessage(this);
            } finally {
                // Executed whether or not decoding finished, so the message always carries a built
                // unknown-field set.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        /**
         * Descriptor of the nested type, read from LornelixProto. Its field numbers must match the
         * tag cases above and the numbers passed in writeTo.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexFeedback_ExternalInfo_descriptor;
        }

        /**
         * Lazily ties reflective accessors to ExternalInfo and its Builder, for the
         * descriptor-keyed methods on ExternalInfo.Builder.
         */
        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexFeedback_ExternalInfo_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ExternalInfo.class, Builder.class);
        }

        /**
         * Presence bits: 0x01 jdbcTableName, 0x02 dialect, 0x04 duration, 0x08 rowsFetchedCount,
         * 0x10 queryExecutionDuration, 0x20 errorMessage. Example: 0x1C sets exactly the three
         * bits isInitialized requires.
         */
        private int bitField0_;
        /**
         * Field-number constants are mixed into hashCode and equal the numbers used on the wire.
         */
        public static final int JDBCTABLENAME_FIELD_NUMBER = 1;
        /**
         * Holds either a String or a raw ByteString. volatile makes a cached conversion written by
         * one thread visible to others reading the same message.
         */
        private volatile Object jdbcTableName_;

        /**
         * <pre>
         * JDBC 表名
         * </pre>
         *
         * <code>optional string jdbcTableName = 1;</code>
         *
         * @return Whether the jdbcTableName field is set.
         */
        @Override
        public boolean hasJdbcTableName() {
            // Presence is tracked apart from the value, so a table name explicitly set to an empty
            // string still reports true, while the default instance reports false.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <pre>
         * JDBC 表名
         * </pre>
         *
         * <code>optional string jdbcTableName = 1;</code>
         *
         * @return The jdbcTableName.
         */
        @Override
        public String getJdbcTableName() {
            // Returns the cached String, or decodes the stored bytes as UTF-8.
            Object ref = jdbcTableName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                // The decoded String is cached only when the bytes are valid UTF-8. Otherwise the
                // raw bytes stay stored, so writeTo re-emits them unchanged, and each call decodes
                // again with replacement characters.
                if (bs.isValidUtf8()) {
                    jdbcTableName_ = s;
                }
                return s;
            }
        }

        /**
         * <pre>
         * JDBC 表名
         * </pre>
         *
         * <code>optional string jdbcTableName = 1;</code>
         *
         * @return The bytes for jdbcTableName.
         */
        @Override
        public ByteString
        getJdbcTableNameBytes() {
            // Converts a stored String to UTF-8 bytes and caches the ByteString in its place, so
            // later serialisation needs no re-encoding. A stored ByteString is returned as is.
            Object ref = jdbcTableName_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                jdbcTableName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int DIALECT_FIELD_NUMBER = 2;
        /**
         * Same String-or-ByteString storage as jdbcTableName_, with presence under bit 0x02.
         */
        private volatile Object dialect_;

        /**
         * <pre>
         * 方言 如：MySQL MsSQL Oracle 等等
         * </pre>
         *
         * <code>optional string dialect = 2;</code>
         *
         * @return Whether the dialect field is set.
         */
        @Override
        public boolean hasDialect() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <pre>
         * 方言 如：MySQL MsSQL Oracle 等等
         * </pre>
         *
         * <code>optional string dialect = 2;</code>
         *
         * @return The dialect.
         */
        @Override
        public String getDialect() {
            // Lazy UTF-8 decode with caching only for valid input, as in getJdbcTableName.
            Object ref = dialect_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    dialect_ = s;
                }
                return s;
            }
        }

        /**
         * <pre>
         * 方言 如：MySQL MsSQL Oracle 等等
         * </pre>
         *
         * <code>optional string dialect = 2;</code>
         *
         * @return The bytes for dialect.
         */
        @Override
        public ByteString
        getDialectBytes() {
            // Swaps a cached String for its UTF-8 bytes, or returns the stored bytes directly.
            Object ref = dialect_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                dialect_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int DURATION_FIELD_NUMBER = 3;
        /**
         * Required value. It reads as 0 when absent, so hasDuration is the only way to tell unset
         * from zero.
         */
        private long duration_;

        /**
         * <pre>
         * 耗时
         * </pre>
         *
         * <code>required int64 duration = 3;</code>
         *
         * @return Whether the duration field is set.
         */
        @Override
        public boolean hasDuration() {
            // Bit 0x04 is set by the parser on tag 24 or copied by buildPartial when the builder
            // had it.
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <pre>
         * 耗时
         * </pre>
         *
         * <code>required int64 duration = 3;</code>
         *
         * @return The duration.
         */
        @Override
        public long getDuration() {
            // Returns 0 for an unset field, because the value is only copied in when the builder's
            // bit is set.
            return duration_;
        }

        public static final int ROWSFETCHEDCOUNT_FIELD_NUMBER = 4;
        /**
         * Required value under bit 0x08. It is encoded as a plain varint, so negative values take
         * ten bytes on the wire.
         */
        private long rowsFetchedCount_;

        /**
         * <pre>
         * 抽取的行数
         * </pre>
         *
         * <code>required int64 rowsFetchedCount = 4;</code>
         *
         * @return Whether the rowsFetchedCount field is set.
         */
        @Override
        public boolean hasRowsFetchedCount() {
            // Reflects bit 0x08, one of the three bits checked by isInitialized.
            return ((bitField0_ & 0x00000008) != 0);
        }

        /**
         * <pre>
         * 抽取的行数
         * </pre>
         *
         * <code>required int64 rowsFetchedCount = 4;</code>
         *
         * @return The rowsFetchedCount.
         */
        @Override
        public long getRowsFetchedCount() {
            return rowsFetchedCount_;
        }

        public static final int QUERYEXECUTIONDURATION_FIELD_NUMBER = 5;
        /**
         * Required value under bit 0x10, separate from duration_ although both carry the same
         * description.
         */
        private long queryExecutionDuration_;

        /**
         * <pre>
         * 耗时
         * </pre>
         *
         * <code>required int64 queryExecutionDuration = 5;</code>
         *
         * @return Whether the queryExecutionDuration field is set.
         */
        @Override
        public boolean hasQueryExecutionDuration() {
            // Checks bit 0x10. Without it the nested message fails isInitialized, and so does any
            // outer message that holds it.
            return ((bitField0_ & 0x00000010) != 0);
        }

        /**
         * <pre>
         * 耗时
         * </pre>
         *
         * <code>required int64 queryExecutionDuration = 5;</code>
         *
         * @return The queryExecutionDuration.
         */
        @Override
        public long getQueryExecutionDuration() {
            return queryExecutionDuration_;
        }

        public static final int ERRORMESSAGE_FIELD_NUMBER = 6;
        /**
         * The nested error text under bit 0x20, stored as String or ByteString like the other
         * strings.
         */
        private volatile Object errorMessage_;

        /**
         * <pre>
         * 错误信息
         * </pre>
         *
         * <code>optional string errorMessage = 6;</code>
         *
         * @return Whether the errorMessage field is set.
         */
        @Override
        public boolean hasErrorMessage() {
            // Optional field, so its absence never affects isInitialized.
            return ((bitField0_ & 0x00000020) != 0);
        }

        /**
         * <pre>
         * 错误信息
         * </pre>
         *
         * <code>optional string errorMessage = 6;</code>
         *
         * @return The errorMessage.
         */
        @Override
        public String getErrorMessage() {
            // Decodes stored bytes and caches the String only when they are valid UTF-8.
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
         * <pre>
         * 错误信息
         * </pre>
         *
         * <code>optional string errorMessage = 6;</code>
         *
         * @return The bytes for errorMessage.
         */
        @Override
        public ByteString
        getErrorMessageBytes() {
            // Returns the UTF-8 bytes, replacing a stored String with its encoded form for reuse.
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
         * Tri-state cache: -1 not yet computed, 0 known incomplete, 1 known complete. It is safe
         * to keep because the message does not change after construction.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized() {
            // A cached answer returns at once, so later calls cost one byte read.
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }

            // Checks the three required fields in field-number order and records 0 at the first
            // one missing.
            if (!hasDuration()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasRowsFetchedCount()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasQueryExecutionDuration()) {
                memoizedIsInitialized = 0;
                return false;
            }
            // Reached only when duration, rowsFetchedCount and queryExecutionDuration are all
            // present.
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes present fields in ascending field number, then the kept unknown fields. The order
         * matches the tag cases in the parsing constructor.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (((bitField0_ & 0x00000001) != 0)) {
                // writeString accepts the field whether it currently holds a String or a
                // ByteString.
                GeneratedMessageV3.writeString(output, 1, jdbcTableName_);
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                GeneratedMessageV3.writeString(output, 2, dialect_);
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                // Each long goes out as a varint with its field number. Example: duration 300
                // becomes tag byte 24 then the two varint bytes for 300.
                output.writeInt64(3, duration_);
            }
            if (((bitField0_ & 0x00000008) != 0)) {
                output.writeInt64(4, rowsFetchedCount_);
            }
            if (((bitField0_ & 0x00000010) != 0)) {
                output.writeInt64(5, queryExecutionDuration_);
            }
            if (((bitField0_ & 0x00000020) != 0)) {
                GeneratedMessageV3.writeString(output, 6, errorMessage_);
            }
            // Unknown fields are appended last, so data from unrecognised fields survives a
            // parse-and-write round trip.
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            // memoizedSize starts at -1, meaning not computed. Any value of 0 or more is a cached
            // size, which holds because the message is fixed once built.
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            // Adds the encoded size of each present field, tag included. Example: only duration
            // 300 set gives 1 tag byte plus 2 varint bytes, so size 3 before unknown fields.
            if (((bitField0_ & 0x00000001) != 0)) {
                size += GeneratedMessageV3.computeStringSize(1, jdbcTableName_);
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += GeneratedMessageV3.computeStringSize(2, dialect_);
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                size += CodedOutputStream
                        .computeInt64Size(3, duration_);
            }
            if (((bitField0_ & 0x00000008) != 0)) {
                size += CodedOutputStream
                        .computeInt64Size(4, rowsFetchedCount_);
            }
            if (((bitField0_ & 0x00000010) != 0)) {
                size += CodedOutputStream
                        .computeInt64Size(5, queryExecutionDuration_);
            }
            if (((bitField0_ & 0x00000020) != 0)) {
                size += GeneratedMessageV3.computeStringSize(6, errorMessage_);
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
            // Other types go to the library's descriptor-based comparison, which handles dynamic
            // messages of the same type.
            if (!(obj instanceof ExternalInfo)) {
                return super.equals(obj);
            }
            ExternalInfo other =
                    (ExternalInfo) obj;

            // Presence is compared before value, so an unset field and one explicitly set to its
            // default (0 or an empty string) are unequal.
            if (hasJdbcTableName() != other.hasJdbcTableName()) {
                return false;
            }
            if (hasJdbcTableName()) {
                if (!getJdbcTableName()
                        .equals(other.getJdbcTableName())) {
                    return false;
                }
            }
            if (hasDialect() != other.hasDialect()) {
                return false;
            }
            if (hasDialect()) {
                if (!getDialect()
                        .equals(other.getDialect())) {
                    return false;
                }
            }
            if (hasDuration() != other.hasDuration()) {
                return false;
            }
            if (hasDuration()) {
                if (getDuration()
                        != other.getDuration()) {
                    return false;
                }
            }
            if (hasRowsFetchedCount() != other.hasRowsFetchedCount()) {
                return false;
            }
            if (hasRowsFetchedCount()) {
                if (getRowsFetchedCount()
                        != other.getRowsFetchedCount()) {
                    return false;
                }
            }
            if (hasQueryExecutionDuration() != other.hasQueryExecutionDuration()) {
                return false;
            }
            if (hasQueryExecutionDuration()) {
                if (getQueryExecutionDuration()
                        != other.getQueryExecutionDuration()) {
                    return false;
                }
            }
            if (hasErrorMessage() != other.hasErrorMessage()) {
                return false;
            }
            if (hasErrorMessage()) {
                if (!getErrorMessage()
                        .equals(other.getErrorMessage())) {
                    return false;
                }
            }
            // Unknown fields take part in equality, so two messages with the same known values but
            // different unrecognised data differ.
            if (!unknownFields.equals(other.unknownFields)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // memoizedHashCode holds 0 until first computed, so a hash that works out to exactly 0
            // is recomputed on each call.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            // Starts from fixed constants and the descriptor's hash. For each present field it
            // folds in the field number, then the value, so the same value in two different fields
            // hashes differently.
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasJdbcTableName()) {
                // Example: with only jdbcTableName set and running value h, the result is 53 * (37
                // * h + 1) + the String's hash.
                hash = (37 * hash) + JDBCTABLENAME_FIELD_NUMBER;
                hash = (53 * hash) + getJdbcTableName().hashCode();
            }
            if (hasDialect()) {
                hash = (37 * hash) + DIALECT_FIELD_NUMBER;
                hash = (53 * hash) + getDialect().hashCode();
            }
            if (hasDuration()) {
                hash = (37 * hash) + DURATION_FIELD_NUMBER;
                // Internal.hashLong folds the 64-bit value into an int, so long fields that differ
                // only in their upper bits still change the hash.
                hash = (53 * hash) + Internal.hashLong(
                        getDuration());
            }
            if (hasRowsFetchedCount()) {
                hash = (37 * hash) + ROWSFETCHEDCOUNT_FIELD_NUMBER;
                hash = (53 * hash) + Internal.hashLong(
                        getRowsFetchedCount());
            }
            if (hasQueryExecutionDuration()) {
                hash = (37 * hash) + QUERYEXECUTIONDURATION_FIELD_NUMBER;
                hash = (53 * hash) + Internal.hashLong(
                        getQueryExecutionDuration());
            }
            if (hasErrorMessage()) {
                hash = (37 * hash) + ERRORMESSAGE_FIELD_NUMBER;
                hash = (53 * hash) + getErrorMessage().hashCode();
            }
            // Unknown fields are included, matching equals, so equal messages give equal hashes.
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Every parseFrom overload delegates to PARSER. Beyond partial parsing, the parser's
         * parseFrom throws InvalidProtocolBufferException when any of the three required fields is
         * missing.
         */
        public static ExternalInfo parseFrom(
                java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        /**
         * Same as above, with a caller-supplied extension registry. A null registry reaches the
         * parsing constructor and throws NullPointerException.
         */
        public static ExternalInfo parseFrom(
                java.nio.ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Parses from an immutable ByteString, checking required fields after decoding.
         */
        public static ExternalInfo parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExternalInfo parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Parses a whole byte array as exactly one message, with the required fields checked.
         */
        public static ExternalInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ExternalInfo parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Stream variants go through parseWithIOException, which rethrows an I/O failure from the
         * stream as IOException instead of a protocol exception.
         */
        public static ExternalInfo parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static ExternalInfo parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix first and then exactly that many bytes, so several messages
         * can follow each other on one stream.
         */
        public static ExternalInfo parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static ExternalInfo parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads from an existing CodedInputStream, consuming fields until its end or an end-group
         * tag.
         */
        public static ExternalInfo parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static ExternalInfo parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Returns a fresh empty builder through newBuilder.
         */
        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            // DEFAULT_INSTANCE.toBuilder takes the branch with no merge, so the builder starts
            // empty.
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(ExternalInfo prototype) {
            // Copies every present field and the unknown fields of prototype into a fresh builder.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // Merging the default instance would add nothing, so that case skips mergeFrom. Any
            // other message is copied field by field into the new builder.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // Builder attached to a parent builder, which is notified when this one changes.
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                ExternalInfoOrBuilder {
            /**
             * Mutable companion of ExternalInfo. Setters flip the same presence bits the message
             * uses, buildPartial copies them over, and build adds the check for the three required
             * fields.
             */
            public static final Descriptors.Descriptor
            getDescriptor() {
                return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexFeedback_ExternalInfo_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Reflective accessors for the descriptor-keyed setField and clearField calls on
                // this builder.
                return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexFeedback_ExternalInfo_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                ExternalInfo.class, Builder.class);
            }

            // Construct using io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo.newBuilder()
            private Builder() {
                // The hook below does nothing for this type, since it has no nested message fields
                // needing a field builder.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                // The parent link lets onChanged propagate edits to an enclosing builder, such as
                // the outer Builder's field builder.
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                // The body is empty because ExternalInfo has only scalar and string fields.
                if (GeneratedMessageV3
                        .alwaysUseFieldBuilders) {
                }
            }

            @Override
            public Builder clear() {
                // Resets every field to its default and clears all six presence bits, after the
                // base class clears unknown fields.
                super.clear();
                jdbcTableName_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                dialect_ = "";
                bitField0_ = (bitField0_ & ~0x00000002);
                duration_ = 0L;
                bitField0_ = (bitField0_ & ~0x00000004);
                rowsFetchedCount_ = 0L;
                bitField0_ = (bitField0_ & ~0x00000008);
                queryExecutionDuration_ = 0L;
                bitField0_ = (bitField0_ & ~0x00000010);
                errorMessage_ = "";
                bitField0_ = (bitField0_ & ~0x00000020);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexFeedback_ExternalInfo_descriptor;
            }

            @Override
            public ExternalInfo getDefaultInstanceForType() {
                // Returns the shared empty ExternalInfo, used by the library as the type's
                // prototype.
                return ExternalInfo.getDefaultInstance();
            }

            @Override
            public ExternalInfo build() {
                // build throws UninitializedMessageException when duration, rowsFetchedCount or
                // queryExecutionDuration is unset. buildPartial skips that check.
                ExternalInfo result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public ExternalInfo buildPartial() {
                // Copies the builder's state into a new message. It translates the presence bits
                // one by one so the result carries exactly the builder's set fields.
                ExternalInfo result = new ExternalInfo(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    to_bitField0_ |= 0x00000001;
                }
                // String fields are copied whatever their bit, because the message constructor
                // leaves them null. The value is either the builder's default empty string or the
                // set value.
                result.jdbcTableName_ = jdbcTableName_;
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.dialect_ = dialect_;
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    // Longs are copied only when present. The message field otherwise stays 0,
                    // which equals the builder's cleared value.
                    result.duration_ = duration_;
                    to_bitField0_ |= 0x00000004;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    result.rowsFetchedCount_ = rowsFetchedCount_;
                    to_bitField0_ |= 0x00000008;
                }
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.queryExecutionDuration_ = queryExecutionDuration_;
                    to_bitField0_ |= 0x00000010;
                }
                if (((from_bitField0_ & 0x00000020) != 0)) {
                    to_bitField0_ |= 0x00000020;
                }
                result.errorMessage_ = errorMessage_;
                // The translated bits are installed last, after all values are in place.
                result.bitField0_ = to_bitField0_;
                // Marks the builder as clean, so later edits notify the parent again.
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                // Gives a copy of this builder whose later changes do not affect the original.
                return super.clone();
            }

            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                // These overrides narrow the return type to Builder and pass descriptor-keyed
                // edits to the base class, which uses the field accessor table.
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
                // A message of this exact type takes the typed field-by-field merge. Other Message
                // types fall back to the library's reflective merge.
                if (other instanceof ExternalInfo) {
                    return mergeFrom((ExternalInfo) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(ExternalInfo other) {
                // Merging the shared empty instance returns at once, since it has no set fields
                // and no unknown fields.
                if (other == ExternalInfo.getDefaultInstance()) {
                    return this;
                }
                if (other.hasJdbcTableName()) {
                    bitField0_ |= 0x00000001;
                    // The stored object, String or ByteString, is shared by reference. Both are
                    // immutable, so no copy is needed.
                    jdbcTableName_ = other.jdbcTableName_;
                    onChanged();
                }
                if (other.hasDialect()) {
                    bitField0_ |= 0x00000002;
                    dialect_ = other.dialect_;
                    onChanged();
                }
                if (other.hasDuration()) {
                    // Long fields go through their setters, which set the bit and call onChanged.
                    setDuration(other.getDuration());
                }
                if (other.hasRowsFetchedCount()) {
                    setRowsFetchedCount(other.getRowsFetchedCount());
                }
                if (other.hasQueryExecutionDuration()) {
                    setQueryExecutionDuration(other.getQueryExecutionDuration());
                }
                if (other.hasErrorMessage()) {
                    bitField0_ |= 0x00000020;
                    errorMessage_ = other.errorMessage_;
                    onChanged();
                }
                // Unknown fields from other are added to this builder's set. onChanged then runs
                // once more for the merge as a whole.
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                if (!hasDuration()) {
                    return false;
                }
                if (!hasRowsFetchedCount()) {
                    return false;
                }
                if (!hasQueryExecutionDuration()) {
                    return false;
                }
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ExternalInfo parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // On failure the partly decoded message is taken from the exception and merged
                    // in finally before the exception is rethrown, so fields read before the error
                    // are not lost.
                    parsedMessage = (ExternalInfo) e.getUnfinishedMessage();
                    // unwrapIOException returns the underlying IOException if one caused the
                    // failure, so callers see the original stream error.
                    throw e.unwrapIOException();
                } finally {
                    // parsedMessage stays null only when no message at all was recovered, in which
                    // case nothing is merged.
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Same bit layout as ExternalInfo.bitField0_, which buildPartial copies across bit by
             * bit.
             */
            private int bitField0_;

            /**
             * Starts as an empty String, so the getters work before any setter or merge.
             */
            private Object jdbcTableName_ = "";

            /**
             * <pre>
             * JDBC 表名
             * </pre>
             *
             * <code>optional string jdbcTableName = 1;</code>
             *
             * @return Whether the jdbcTableName field is set.
             */
            public boolean hasJdbcTableName() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * <pre>
             * JDBC 表名
             * </pre>
             *
             * <code>optional string jdbcTableName = 1;</code>
             *
             * @return The jdbcTableName.
             */
            public String getJdbcTableName() {
                // Decodes bytes left by setJdbcTableNameBytes or mergeFrom, caching the String
                // only for valid UTF-8.
                Object ref = jdbcTableName_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        jdbcTableName_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <pre>
             * JDBC 表名
             * </pre>
             *
             * <code>optional string jdbcTableName = 1;</code>
             *
             * @return The bytes for jdbcTableName.
             */
            public ByteString
            getJdbcTableNameBytes() {
                // Encodes a stored String once and keeps the bytes for reuse.
                Object ref = jdbcTableName_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    jdbcTableName_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <pre>
             * JDBC 表名
             * </pre>
             *
             * <code>optional string jdbcTableName = 1;</code>
             *
             * @param value The jdbcTableName to set.
             * @return This builder for chaining.
             */
            public Builder setJdbcTableName(
                    String value) {
                // Null is rejected with NullPointerException. Clearing the field takes
                // clearJdbcTableName instead.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                jdbcTableName_ = value;
                onChanged();
                return this;
            }

            /**
             * <pre>
             * JDBC 表名
             * </pre>
             *
             * <code>optional string jdbcTableName = 1;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearJdbcTableName() {
                // Drops the presence bit and restores the default instance's value, which the
                // no-argument constructor set to an empty string.
                bitField0_ = (bitField0_ & ~0x00000001);
                jdbcTableName_ = getDefaultInstance().getJdbcTableName();
                onChanged();
                return this;
            }

            /**
             * <pre>
             * JDBC 表名
             * </pre>
             *
             * <code>optional string jdbcTableName = 1;</code>
             *
             * @param value The bytes for jdbcTableName to set.
             * @return This builder for chaining.
             */
            public Builder setJdbcTableNameBytes(
                    ByteString value) {
                // Stores raw bytes with no UTF-8 check. getJdbcTableName replaces invalid
                // sequences when decoding but does not cache the result.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                jdbcTableName_ = value;
                onChanged();
                return this;
            }

            /**
             * Builder copy of dialect, stored as String or ByteString under bit 0x02.
             */
            private Object dialect_ = "";

            /**
             * <pre>
             * 方言 如：MySQL MsSQL Oracle 等等
             * </pre>
             *
             * <code>optional string dialect = 2;</code>
             *
             * @return Whether the dialect field is set.
             */
            public boolean hasDialect() {
                return ((bitField0_ & 0x00000002) != 0);
            }

            /**
             * <pre>
             * 方言 如：MySQL MsSQL Oracle 等等
             * </pre>
             *
             * <code>optional string dialect = 2;</code>
             *
             * @return The dialect.
             */
            public String getDialect() {
                // Decodes stored bytes lazily, caching only a valid UTF-8 result.
                Object ref = dialect_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        dialect_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <pre>
             * 方言 如：MySQL MsSQL Oracle 等等
             * </pre>
             *
             * <code>optional string dialect = 2;</code>
             *
             * @return The bytes for dialect.
             */
            public ByteString
            getDialectBytes() {
                // Caches the UTF-8 encoding of a String value.
                Object ref = dialect_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    dialect_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <pre>
             * 方言 如：MySQL MsSQL Oracle 等等
             * </pre>
             *
             * <code>optional string dialect = 2;</code>
             *
             * @param value The dialect to set.
             * @return This builder for chaining.
             */
            public Builder setDialect(
                    String value) {
                // Rejects null. Any other value, even an empty string, marks the field present.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                dialect_ = value;
                onChanged();
                return this;
            }

            /**
             * <pre>
             * 方言 如：MySQL MsSQL Oracle 等等
             * </pre>
             *
             * <code>optional string dialect = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearDialect() {
                // Clears bit 0x02 and resets the value to the default instance's dialect.
                bitField0_ = (bitField0_ & ~0x00000002);
                dialect_ = getDefaultInstance().getDialect();
                onChanged();
                return this;
            }

            /**
             * <pre>
             * 方言 如：MySQL MsSQL Oracle 等等
             * </pre>
             *
             * <code>optional string dialect = 2;</code>
             *
             * @param value The bytes for dialect to set.
             * @return This builder for chaining.
             */
            public Builder setDialectBytes(
                    ByteString value) {
                // Accepts raw bytes without validation, marking the field present.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                dialect_ = value;
                onChanged();
                return this;
            }

            /**
             * Builder copy of the required duration. It is 0 until set, and hasDuration tells
             * unset from zero.
             */
            private long duration_;

            /**
             * <pre>
             * 耗时
             * </pre>
             *
             * <code>required int64 duration = 3;</code>
             *
             * @return Whether the duration field is set.
             */
            public boolean hasDuration() {
                return ((bitField0_ & 0x00000004) != 0);
            }

            /**
             * <pre>
             * 耗时
             * </pre>
             *
             * <code>required int64 duration = 3;</code>
             *
             * @return The duration.
             */
            public long getDuration() {
                return duration_;
            }

            /**
             * <pre>
             * 耗时
             * </pre>
             *
             * <code>required int64 duration = 3;</code>
             *
             * @param value The duration to set.
             * @return This builder for chaining.
             */
            public Builder setDuration(long value) {
                // Any value, including 0 or a negative number, sets bit 0x04 and so satisfies one
                // of build's required checks.
                bitField0_ |= 0x00000004;
                duration_ = value;
                onChanged();
                return this;
            }

            /**
             * <pre>
             * 耗时
             * </pre>
             *
             * <code>required int64 duration = 3;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearDuration() {
                // Clearing makes build throw until the field is set again.
                bitField0_ = (bitField0_ & ~0x00000004);
                duration_ = 0L;
                onChanged();
                return this;
            }

            /**
             * Builder copy of rowsFetchedCount under bit 0x08.
             */
            private long rowsFetchedCount_;

            /**
             * <pre>
             * 抽取的行数
             * </pre>
             *
             * <code>required int64 rowsFetchedCount = 4;</code>
             *
             * @return Whether the rowsFetchedCount field is set.
             */
            public boolean hasRowsFetchedCount() {
                return ((bitField0_ & 0x00000008) != 0);
            }

            /**
             * <pre>
             * 抽取的行数
             * </pre>
             *
             * <code>required int64 rowsFetchedCount = 4;</code>
             *
             * @return The rowsFetchedCount.
             */
            public long getRowsFetchedCount() {
                return rowsFetchedCount_;
            }

            /**
             * <pre>
             * 抽取的行数
             * </pre>
             *
             * <code>required int64 rowsFetchedCount = 4;</code>
             *
             * @param value The rowsFetchedCount to set.
             * @return This builder for chaining.
             */
            public Builder setRowsFetchedCount(long value) {
                // Sets the value and marks it present, satisfying one of build's three required
                // checks.
                bitField0_ |= 0x00000008;
                rowsFetchedCount_ = value;
                onChanged();
                return this;
            }

            /**
             * <pre>
             * 抽取的行数
             * </pre>
             *
             * <code>required int64 rowsFetchedCount = 4;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearRowsFetchedCount() {
                // Clears presence and value. A later build throws unless the field is set again.
                bitField0_ = (bitField0_ & ~0x00000008);
                rowsFetchedCount_ = 0L;
                onChanged();
                return this;
            }

            /**
             * Builder copy of queryExecutionDuration under bit 0x10.
             */
            private long queryExecutionDuration_;

            /**
             * <pre>
             * 耗时
             * </pre>
             *
             * <code>required int64 queryExecutionDuration = 5;</code>
             *
             * @return Whether the queryExecutionDuration field is set.
             */
            public boolean hasQueryExecutionDuration() {
                return ((bitField0_ & 0x00000010) != 0);
            }

            /**
             * <pre>
             * 耗时
             * </pre>
             *
             * <code>required int64 queryExecutionDuration = 5;</code>
             *
             * @return The queryExecutionDuration.
             */
            public long getQueryExecutionDuration() {
                return queryExecutionDuration_;
            }

            /**
             * <pre>
             * 耗时
             * </pre>
             *
             * <code>required int64 queryExecutionDuration = 5;</code>
             *
             * @param value The queryExecutionDuration to set.
             * @return This builder for chaining.
             */
            public Builder setQueryExecutionDuration(long value) {
                // Marks the third required field present.
                bitField0_ |= 0x00000010;
                queryExecutionDuration_ = value;
                onChanged();
                return this;
            }

            /**
             * <pre>
             * 耗时
             * </pre>
             *
             * <code>required int64 queryExecutionDuration = 5;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearQueryExecutionDuration() {
                // Resets to 0 and unmarks presence, making the builder incomplete again.
                bitField0_ = (bitField0_ & ~0x00000010);
                queryExecutionDuration_ = 0L;
                onChanged();
                return this;
            }

            /**
             * Builder copy of the nested error text under bit 0x20.
             */
            private Object errorMessage_ = "";

            /**
             * <pre>
             * 错误信息
             * </pre>
             *
             * <code>optional string errorMessage = 6;</code>
             *
             * @return Whether the errorMessage field is set.
             */
            public boolean hasErrorMessage() {
                return ((bitField0_ & 0x00000020) != 0);
            }

            /**
             * <pre>
             * 错误信息
             * </pre>
             *
             * <code>optional string errorMessage = 6;</code>
             *
             * @return The errorMessage.
             */
            public String getErrorMessage() {
                // Decodes raw bytes when needed, keeping them when they are not valid UTF-8.
                Object ref = errorMessage_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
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
             * <pre>
             * 错误信息
             * </pre>
             *
             * <code>optional string errorMessage = 6;</code>
             *
             * @return The bytes for errorMessage.
             */
            public ByteString
            getErrorMessageBytes() {
                // Encodes and caches the String form as bytes.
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
             * <pre>
             * 错误信息
             * </pre>
             *
             * <code>optional string errorMessage = 6;</code>
             *
             * @param value The errorMessage to set.
             * @return This builder for chaining.
             */
            public Builder setErrorMessage(
                    String value) {
                // Null is refused. Any string, even an empty one, marks the field present.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                errorMessage_ = value;
                onChanged();
                return this;
            }

            /**
             * <pre>
             * 错误信息
             * </pre>
             *
             * <code>optional string errorMessage = 6;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearErrorMessage() {
                // Restores the default instance's empty value and drops bit 0x20.
                bitField0_ = (bitField0_ & ~0x00000020);
                errorMessage_ = getDefaultInstance().getErrorMessage();
                onChanged();
                return this;
            }

            /**
             * <pre>
             * 错误信息
             * </pre>
             *
             * <code>optional string errorMessage = 6;</code>
             *
             * @param value The bytes for errorMessage to set.
             * @return This builder for chaining.
             */
            public Builder setErrorMessageBytes(
                    ByteString value) {
                // Stores bytes as given. Decoding happens on read.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000020;
                errorMessage_ = value;
                onChanged();
                return this;
            }

            /**
             * Both overrides pass through to the base class and are final, so subclasses cannot
             * change how unknown fields are replaced or merged.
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
         * Shared empty ExternalInfo, returned by getExternalInfo when the outer message has no
         * nested value and used to test for the short-cut in mergeFrom.
         */
        private static final ExternalInfo DEFAULT_INSTANCE;

        static {
            // Created through the no-argument constructor, so its strings are non-null and all
            // presence bits are clear.
            DEFAULT_INSTANCE = new ExternalInfo();
        }

        public static ExternalInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * The parser behind every static parseFrom. parsePartialFrom builds the message without
         * checking required fields, and the parser's parseFrom overloads add that check.
         */
        @Deprecated
        public static final Parser<ExternalInfo>
                PARSER = new AbstractParser<ExternalInfo>() {
            @Override
            public ExternalInfo parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                // Each call decodes into a brand-new instance through the private parsing
                // constructor.
                return new ExternalInfo(input, extensionRegistry);
            }
        };

        /**
         * Returns the same object as PARSER and getParserForType.
         */
        public static Parser<ExternalInfo> parser() {
            return PARSER;
        }

        @Override
        public Parser<ExternalInfo> getParserForType() {
            // Lets generic code reach this type's parser from any instance.
            return PARSER;
        }

        @Override
        public ExternalInfo getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Presence bits: 0x01 requestUniqueId, 0x02 errorMessage, 0x04 totalLines, 0x08 insertedLines,
     * 0x10 externalInfo. Example: a message with only an id and a total has 0x05.
     */
    private int bitField0_;
    /**
     * Wire field number, also mixed into hashCode.
     */
    public static final int REQUESTUNIQUEID_FIELD_NUMBER = 1;
    /**
     * Required id. It reads 0 when absent, so hasRequestUniqueId tells missing from zero.
     */
    private int requestUniqueId_;

    /**
     * <code>required int32 requestUniqueId = 1;</code>
     *
     * @return Whether the requestUniqueId field is set.
     */
    @Override
    public boolean hasRequestUniqueId() {
        // Set by tag 8 during parsing or copied from a builder that had it.
        return ((bitField0_ & 0x00000001) != 0);
    }

    /**
     * <code>required int32 requestUniqueId = 1;</code>
     *
     * @return The requestUniqueId.
     */
    @Override
    public int getRequestUniqueId() {
        // Returns 0 when unset, since buildPartial copies the value only when its bit is set.
        return requestUniqueId_;
    }

    public static final int ERRORMESSAGE_FIELD_NUMBER = 2;
    /**
     * The top-level error text, stored as String or raw ByteString. volatile publishes the cached
     * conversion made by either getter to other threads.
     */
    private volatile Object errorMessage_;

    /**
     * <pre>
     * 错误信息
     * </pre>
     *
     * <code>optional string errorMessage = 2;</code>
     *
     * @return Whether the errorMessage field is set.
     */
    @Override
    public boolean hasErrorMessage() {
        // Optional field, so its absence does not affect isInitialized.
        return ((bitField0_ & 0x00000002) != 0);
    }

    /**
     * <pre>
     * 错误信息
     * </pre>
     *
     * <code>optional string errorMessage = 2;</code>
     *
     * @return The errorMessage.
     */
    @Override
    public String getErrorMessage() {
        // Returns the String directly, or decodes stored bytes, caching the String only when they
        // are valid UTF-8.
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
     * <pre>
     * 错误信息
     * </pre>
     *
     * <code>optional string errorMessage = 2;</code>
     *
     * @return The bytes for errorMessage.
     */
    @Override
    public ByteString
    getErrorMessageBytes() {
        // Replaces a stored String with its UTF-8 encoding so writeTo and later calls reuse the
        // bytes.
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

    public static final int TOTALLINES_FIELD_NUMBER = 3;
    /**
     * Required count, written as a varint. It reads 0 when unset.
     */
    private long totalLines_;

    /**
     * <pre>
     * 一共多少行
     * </pre>
     *
     * <code>required int64 totalLines = 3;</code>
     *
     * @return Whether the totalLines field is set.
     */
    @Override
    public boolean hasTotalLines() {
        // Presence under bit 0x04, checked by isInitialized.
        return ((bitField0_ & 0x00000004) != 0);
    }

    /**
     * <pre>
     * 一共多少行
     * </pre>
     *
     * <code>required int64 totalLines = 3;</code>
     *
     * @return The totalLines.
     */
    @Override
    public long getTotalLines() {
        // Unset reads 0, just as an explicit 0 does.
        return totalLines_;
    }

    public static final int INSERTEDLINES_FIELD_NUMBER = 4;
    /**
     * Required count under bit 0x08. Nothing here compares it with totalLines_, so any pair of
     * longs is accepted.
     */
    private long insertedLines_;

    /**
     * <pre>
     * 已经插入进去多少行
     * </pre>
     *
     * <code>required int64 insertedLines = 4;</code>
     *
     * @return Whether the insertedLines field is set.
     */
    @Override
    public boolean hasInsertedLines() {
        // Third of the required checks in isInitialized.
        return ((bitField0_ & 0x00000008) != 0);
    }

    /**
     * <pre>
     * 已经插入进去多少行
     * </pre>
     *
     * <code>required int64 insertedLines = 4;</code>
     *
     * @return The insertedLines.
     */
    @Override
    public long getInsertedLines() {
        // Returns 0 when unset.
        return insertedLines_;
    }

    public static final int EXTERNALINFO_FIELD_NUMBER = 5;
    /**
     * Stays null until a nested value is parsed or built in. The getters below turn null into the
     * shared empty ExternalInfo.
     */
    private ExternalInfo externalInfo_;

    /**
     * <code>optional .io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo externalInfo = 5;</code>
     *
     * @return Whether the externalInfo field is set.
     */
    @Override
    public boolean hasExternalInfo() {
        // Optional. Presence comes from bit 0x10, not from whether externalInfo_ is null.
        return ((bitField0_ & 0x00000010) != 0);
    }

    /**
     * <code>optional .io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo externalInfo = 5;</code>
     *
     * @return The externalInfo.
     */
    @Override
    public ExternalInfo getExternalInfo() {
        // Never returns null. With no nested value it gives the empty ExternalInfo, whose
        // has-methods all report false.
        return externalInfo_ == null ? ExternalInfo.getDefaultInstance() : externalInfo_;
    }

    /**
     * <code>optional .io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo externalInfo = 5;</code>
     */
    @Override
    public ExternalInfoOrBuilder getExternalInfoOrBuilder() {
        // Same value as getExternalInfo, typed as the read-only interface.
        return externalInfo_ == null ? ExternalInfo.getDefaultInstance() : externalInfo_;
    }

    /**
     * -1 unknown, 0 incomplete, 1 complete. It is cached because the message's fields are fixed
     * once built.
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

        // Missing required fields are recorded as 0 so later calls return false without
        // rechecking.
        if (!hasRequestUniqueId()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasTotalLines()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!hasInsertedLines()) {
            memoizedIsInitialized = 0;
            return false;
        }
        // The nested check runs only when field 5 is present. An absent externalInfo never makes
        // the outer message incomplete.
        if (hasExternalInfo()) {
            if (!getExternalInfo().isInitialized()) {
                memoizedIsInitialized = 0;
                return false;
            }
        }
        // All checks passed, so the result is cached as 1.
        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Emits present fields in field-number order 1 to 5, then unknown fields. The parsing
     * constructor reads them back in any order.
     */
    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        if (((bitField0_ & 0x00000001) != 0)) {
            // int32 values go out as varints. A negative id is sign-extended to ten bytes.
            output.writeInt32(1, requestUniqueId_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            // Accepts either storage form of the string, writing its bytes with tag 18.
            GeneratedMessageV3.writeString(output, 2, errorMessage_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            output.writeInt64(3, totalLines_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            output.writeInt64(4, insertedLines_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            // The nested message is written with a length prefix computed from its own
            // getSerializedSize, so that size must be right before writing starts.
            output.writeMessage(5, getExternalInfo());
        }
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // -1 means not yet computed. Other values come from an earlier call on this unchanging
        // message.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        // Example: requestUniqueId 5 costs 1 tag byte plus 1 varint byte, so 2 bytes, while a
        // negative id costs 1 + 10 = 11 bytes.
        if (((bitField0_ & 0x00000001) != 0)) {
            size += CodedOutputStream
                    .computeInt32Size(1, requestUniqueId_);
        }
        if (((bitField0_ & 0x00000002) != 0)) {
            // Tag byte, length varint and the UTF-8 bytes. A stored String is measured by its
            // UTF-8 length.
            size += GeneratedMessageV3.computeStringSize(2, errorMessage_);
        }
        if (((bitField0_ & 0x00000004) != 0)) {
            // Example: totalLines 300 costs 1 tag byte plus 2 varint bytes, so 3 bytes.
            size += CodedOutputStream
                    .computeInt64Size(3, totalLines_);
        }
        if (((bitField0_ & 0x00000008) != 0)) {
            size += CodedOutputStream
                    .computeInt64Size(4, insertedLines_);
        }
        if (((bitField0_ & 0x00000010) != 0)) {
            // Counts the tag, the length varint and the nested size, which the nested message
            // caches in its own memoizedSize.
            size += CodedOutputStream
                    .computeMessageSize(5, getExternalInfo());
        }
        // Adds the unknown fields so the result equals the byte count writeTo produces.
        size += unknownFields.getSerializedSize();
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // Objects of any other class go to the base class's descriptor-based comparison.
        if (!(obj instanceof AddIndexFeedback)) {
            return super.equals(obj);
        }
        AddIndexFeedback other =
                (AddIndexFeedback) obj;

        // Presence counts on its own: a missing id and an id of 0 are unequal.
        if (hasRequestUniqueId() != other.hasRequestUniqueId()) {
            return false;
        }
        if (hasRequestUniqueId()) {
            if (getRequestUniqueId()
                    != other.getRequestUniqueId()) {
                return false;
            }
        }
        if (hasErrorMessage() != other.hasErrorMessage()) {
            return false;
        }
        if (hasErrorMessage()) {
            if (!getErrorMessage()
                    .equals(other.getErrorMessage())) {
                return false;
            }
        }
        if (hasTotalLines() != other.hasTotalLines()) {
            return false;
        }
        if (hasTotalLines()) {
            if (getTotalLines()
                    != other.getTotalLines()) {
                return false;
            }
        }
        if (hasInsertedLines() != other.hasInsertedLines()) {
            return false;
        }
        if (hasInsertedLines()) {
            if (getInsertedLines()
                    != other.getInsertedLines()) {
                return false;
            }
        }
        if (hasExternalInfo() != other.hasExternalInfo()) {
            return false;
        }
        // Delegates to ExternalInfo.equals, which compares all six nested fields and their
        // presence.
        if (hasExternalInfo()) {
            if (!getExternalInfo()
                    .equals(other.getExternalInfo())) {
                return false;
            }
        }
        // Messages with the same known fields but different unrecognised data are not equal.
        if (!unknownFields.equals(other.unknownFields)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Cached after the first call. A computed hash of exactly 0 is recomputed each time, since
        // 0 marks "not yet cached".
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Folds in the descriptor, then each present field's number and value, then the unknown
        // fields, matching the fields equals compares.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        if (hasRequestUniqueId()) {
            hash = (37 * hash) + REQUESTUNIQUEID_FIELD_NUMBER;
            // The int id is added directly. Example: from running value h with id 7, the hash
            // becomes 53 * (37 * h + 1) + 7.
            hash = (53 * hash) + getRequestUniqueId();
        }
        if (hasErrorMessage()) {
            hash = (37 * hash) + ERRORMESSAGE_FIELD_NUMBER;
            hash = (53 * hash) + getErrorMessage().hashCode();
        }
        if (hasTotalLines()) {
            hash = (37 * hash) + TOTALLINES_FIELD_NUMBER;
            // hashLong folds both halves of the 64-bit count into the int hash.
            hash = (53 * hash) + Internal.hashLong(
                    getTotalLines());
        }
        if (hasInsertedLines()) {
            hash = (37 * hash) + INSERTEDLINES_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getInsertedLines());
        }
        if (hasExternalInfo()) {
            hash = (37 * hash) + EXTERNALINFO_FIELD_NUMBER;
            // Uses the nested message's memoized hashCode, so repeated hashing of the outer
            // message stays cheap.
            hash = (53 * hash) + getExternalInfo().hashCode();
        }
        // Unknown fields are included so equal messages keep equal hashes.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every static parse method delegates to PARSER. Its parseFrom throws
     * InvalidProtocolBufferException when requestUniqueId, totalLines or insertedLines is missing,
     * or when a nested externalInfo is incomplete.
     */
    public static AddIndexFeedback parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    /**
     * Same as above with an explicit extension registry, which must not be null.
     */
    public static AddIndexFeedback parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Decodes a whole ByteString as one message and checks required fields.
     */
    public static AddIndexFeedback parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static AddIndexFeedback parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Treats the whole array as exactly one message. Trailing bytes would be read as more fields,
     * not as a second message.
     */
    public static AddIndexFeedback parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static AddIndexFeedback parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    /**
     * Reads the stream to its end. An I/O failure in the stream is rethrown as IOException.
     */
    public static AddIndexFeedback parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static AddIndexFeedback parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length first and stops after that many bytes, for streams that carry several
     * messages in a row.
     */
    public static AddIndexFeedback parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static AddIndexFeedback parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads from an existing coded stream until its end or an end-group tag.
     */
    public static AddIndexFeedback parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static AddIndexFeedback parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        // Equivalent to newBuilder(): an empty builder with no fields set.
        return newBuilder();
    }

    public static Builder newBuilder() {
        // Goes through toBuilder on the default instance, which skips merging and returns a blank
        // builder.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(AddIndexFeedback prototype) {
        // Copies prototype's set fields, merging its nested ExternalInfo, into a new builder.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The default instance has nothing to merge, so it gets a fresh Builder directly. Other
        // messages are copied through mergeFrom(AddIndexFeedback).
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // Builder nested under a parent builder, which onChanged notifies when this builder
        // changes.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * <pre>
     * 添加索引反馈信息
     * </pre>
     *
     * Protobuf type {@code io.lornelix.server.net.message.AddIndexFeedback}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            AddIndexFeedbackOrBuilder {
        /**
         * Mutable companion of AddIndexFeedback. It keeps its own presence bits and holds the
         * nested ExternalInfo either as a finished message or, once a nested builder is asked for,
         * inside a SingleFieldBuilderV3.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexFeedback_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds reflective accessors used by the descriptor-keyed overrides further down.
            return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexFeedback_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            AddIndexFeedback.class, Builder.class);
        }

        // Construct using io.lornelix.server.net.message.AddIndexFeedback.newBuilder()
        private Builder() {
            // May create the nested field builder at once. Otherwise it is created lazily by
            // getExternalInfoFieldBuilder.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            // The parent receives change notices from onChanged.
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            // With the library-wide flag set, the externalInfo field builder is created at once
            // instead of on first use.
            if (GeneratedMessageV3
                    .alwaysUseFieldBuilders) {
                getExternalInfoFieldBuilder();
            }
        }

        @Override
        public Builder clear() {
            // Resets all five fields and their bits after the base class drops unknown fields.
            super.clear();
            requestUniqueId_ = 0;
            bitField0_ = (bitField0_ & ~0x00000001);
            errorMessage_ = "";
            bitField0_ = (bitField0_ & ~0x00000002);
            totalLines_ = 0L;
            bitField0_ = (bitField0_ & ~0x00000004);
            insertedLines_ = 0L;
            bitField0_ = (bitField0_ & ~0x00000008);
            // If a field builder exists, its content is cleared in place so the link to it stays
            // valid. Otherwise the plain reference is nulled.
            if (externalInfoBuilder_ == null) {
                externalInfo_ = null;
            } else {
                externalInfoBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000010);
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return LornelixProto.internal_static_io_lornelix_server_net_message_AddIndexFeedback_descriptor;
        }

        @Override
        public AddIndexFeedback getDefaultInstanceForType() {
            return AddIndexFeedback.getDefaultInstance();
        }

        @Override
        public AddIndexFeedback build() {
            // Throws UninitializedMessageException when a required field is unset or a present
            // nested ExternalInfo is incomplete. buildPartial does not check.
            AddIndexFeedback result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public AddIndexFeedback buildPartial() {
            // Copies builder state into a new message, rebuilding the presence bits one by one.
            AddIndexFeedback result = new AddIndexFeedback(this);
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) != 0)) {
                // Numeric fields are copied only when set. Otherwise the message keeps Java's 0,
                // the same as the builder's cleared value.
                result.requestUniqueId_ = requestUniqueId_;
                to_bitField0_ |= 0x00000001;
            }
            if (((from_bitField0_ & 0x00000002) != 0)) {
                to_bitField0_ |= 0x00000002;
            }
            // Copied even when unset, because the builder-based constructor leaves the message's
            // errorMessage_ null. The builder's value is the empty default in that case.
            result.errorMessage_ = errorMessage_;
            if (((from_bitField0_ & 0x00000004) != 0)) {
                result.totalLines_ = totalLines_;
                to_bitField0_ |= 0x00000004;
            }
            if (((from_bitField0_ & 0x00000008) != 0)) {
                result.insertedLines_ = insertedLines_;
                to_bitField0_ |= 0x00000008;
            }
            if (((from_bitField0_ & 0x00000010) != 0)) {
                // Takes the plain nested message when no field builder exists. Otherwise it takes
                // the field builder's current message.
                if (externalInfoBuilder_ == null) {
                    result.externalInfo_ = externalInfo_;
                } else {
                    result.externalInfo_ = externalInfoBuilder_.build();
                }
                to_bitField0_ |= 0x00000010;
            }
            // Bits are set on the result after all values, so they describe exactly what was
            // copied.
            result.bitField0_ = to_bitField0_;
            // Marks this builder clean so later edits notify the parent again.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // Gives an independent copy of this builder's state.
            return super.clone();
        }

        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            // Descriptor-keyed edits go to the base class and return this Builder for chaining.
            // They read and write through the field accessor table.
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
            // Messages of this exact type take the typed merge. Any other Message goes through the
            // library's reflective merge.
            if (other instanceof AddIndexFeedback) {
                return mergeFrom((AddIndexFeedback) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(AddIndexFeedback other) {
            // Returns at once for the shared empty instance, which has no fields to merge.
            if (other == AddIndexFeedback.getDefaultInstance()) {
                return this;
            }
            // Each field set in other overrides this builder's value. Fields unset in other leave
            // this builder unchanged.
            if (other.hasRequestUniqueId()) {
                setRequestUniqueId(other.getRequestUniqueId());
            }
            if (other.hasErrorMessage()) {
                // Shares other's stored String or ByteString directly, since both types are
                // immutable.
                bitField0_ |= 0x00000002;
                errorMessage_ = other.errorMessage_;
                onChanged();
            }
            if (other.hasTotalLines()) {
                setTotalLines(other.getTotalLines());
            }
            if (other.hasInsertedLines()) {
                setInsertedLines(other.getInsertedLines());
            }
            if (other.hasExternalInfo()) {
                // The nested record is merged, not replaced: fields already set in this builder's
                // ExternalInfo survive unless other's copy sets them too.
                mergeExternalInfo(other.getExternalInfo());
            }
            // Appends other's unrecognised fields, then notifies the parent once more.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            if (!hasRequestUniqueId()) {
                return false;
            }
            if (!hasTotalLines()) {
                return false;
            }
            if (!hasInsertedLines()) {
                return false;
            }
            if (hasExternalInfo()) {
                if (!getExternalInfo().isInitialized()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            AddIndexFeedback parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse error the partial message from the exception is still merged in
                // finally, so earlier fields are kept before the error is rethrown.
                parsedMessage = (AddIndexFeedback) e.getUnfinishedMessage();
                // Rethrows the underlying IOException when one caused the failure, so stream
                // errors keep their original type.
                throw e.unwrapIOException();
            } finally {
                // Merges whatever was decoded, full or partial. Only a null result, with no
                // message recovered at all, is skipped.
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Presence bits in the same layout as AddIndexFeedback.bitField0_, mapped across in
         * buildPartial.
         */
        private int bitField0_;

        /**
         * Starts at 0. Its bit alone tells whether build's required check is met.
         */
        private int requestUniqueId_;

        /**
         * <code>required int32 requestUniqueId = 1;</code>
         *
         * @return Whether the requestUniqueId field is set.
         */
        @Override
        public boolean hasRequestUniqueId() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>required int32 requestUniqueId = 1;</code>
         *
         * @return The requestUniqueId.
         */
        @Override
        public int getRequestUniqueId() {
            return requestUniqueId_;
        }

        /**
         * <code>required int32 requestUniqueId = 1;</code>
         *
         * @param value The requestUniqueId to set.
         * @return This builder for chaining.
         */
        public Builder setRequestUniqueId(int value) {
            // Any int, including 0, marks the id present.
            bitField0_ |= 0x00000001;
            requestUniqueId_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>required int32 requestUniqueId = 1;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearRequestUniqueId() {
            // Clears the bit and the value, so build fails until the id is set again.
            bitField0_ = (bitField0_ & ~0x00000001);
            requestUniqueId_ = 0;
            onChanged();
            return this;
        }

        /**
         * Starts as an empty String so both getters work before anything is set.
         */
        private Object errorMessage_ = "";

        /**
         * <pre>
         * 错误信息
         * </pre>
         *
         * <code>optional string errorMessage = 2;</code>
         *
         * @return Whether the errorMessage field is set.
         */
        public boolean hasErrorMessage() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <pre>
         * 错误信息
         * </pre>
         *
         * <code>optional string errorMessage = 2;</code>
         *
         * @return The errorMessage.
         */
        public String getErrorMessage() {
            // Decodes bytes stored by setErrorMessageBytes or a merge, caching the String only for
            // valid UTF-8.
            Object ref = errorMessage_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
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
         * <pre>
         * 错误信息
         * </pre>
         *
         * <code>optional string errorMessage = 2;</code>
         *
         * @return The bytes for errorMessage.
         */
        public ByteString
        getErrorMessageBytes() {
            // Keeps the UTF-8 encoding of a stored String for later reuse.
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
         * <pre>
         * 错误信息
         * </pre>
         *
         * <code>optional string errorMessage = 2;</code>
         *
         * @param value The errorMessage to set.
         * @return This builder for chaining.
         */
        public Builder setErrorMessage(
                String value) {
            // Null throws NullPointerException. clearErrorMessage removes the value instead.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            errorMessage_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * 错误信息
         * </pre>
         *
         * <code>optional string errorMessage = 2;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearErrorMessage() {
            // Drops bit 0x02 and reverts to the default instance's empty value.
            bitField0_ = (bitField0_ & ~0x00000002);
            errorMessage_ = getDefaultInstance().getErrorMessage();
            onChanged();
            return this;
        }

        /**
         * <pre>
         * 错误信息
         * </pre>
         *
         * <code>optional string errorMessage = 2;</code>
         *
         * @param value The bytes for errorMessage to set.
         * @return This builder for chaining.
         */
        public Builder setErrorMessageBytes(
                ByteString value) {
            // Stores bytes without validation. Decoding happens on read.
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            errorMessage_ = value;
            onChanged();
            return this;
        }

        /**
         * Required count, 0 until set.
         */
        private long totalLines_;

        /**
         * <pre>
         * 一共多少行
         * </pre>
         *
         * <code>required int64 totalLines = 3;</code>
         *
         * @return Whether the totalLines field is set.
         */
        @Override
        public boolean hasTotalLines() {
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <pre>
         * 一共多少行
         * </pre>
         *
         * <code>required int64 totalLines = 3;</code>
         *
         * @return The totalLines.
         */
        @Override
        public long getTotalLines() {
            return totalLines_;
        }

        /**
         * <pre>
         * 一共多少行
         * </pre>
         *
         * <code>required int64 totalLines = 3;</code>
         *
         * @param value The totalLines to set.
         * @return This builder for chaining.
         */
        public Builder setTotalLines(long value) {
            // Any long, negative included, marks totalLines present.
            bitField0_ |= 0x00000004;
            totalLines_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * 一共多少行
         * </pre>
         *
         * <code>required int64 totalLines = 3;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearTotalLines() {
            // Unsets the field, so build throws until it is set again.
            bitField0_ = (bitField0_ & ~0x00000004);
            totalLines_ = 0L;
            onChanged();
            return this;
        }

        /**
         * Required count, 0 until set.
         */
        private long insertedLines_;

        /**
         * <pre>
         * 已经插入进去多少行
         * </pre>
         *
         * <code>required int64 insertedLines = 4;</code>
         *
         * @return Whether the insertedLines field is set.
         */
        @Override
        public boolean hasInsertedLines() {
            return ((bitField0_ & 0x00000008) != 0);
        }

        /**
         * <pre>
         * 已经插入进去多少行
         * </pre>
         *
         * <code>required int64 insertedLines = 4;</code>
         *
         * @return The insertedLines.
         */
        @Override
        public long getInsertedLines() {
            return insertedLines_;
        }

        /**
         * <pre>
         * 已经插入进去多少行
         * </pre>
         *
         * <code>required int64 insertedLines = 4;</code>
         *
         * @param value The insertedLines to set.
         * @return This builder for chaining.
         */
        public Builder setInsertedLines(long value) {
            // Stored as given. No relation to totalLines_ is checked.
            bitField0_ |= 0x00000008;
            insertedLines_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         * 已经插入进去多少行
         * </pre>
         *
         * <code>required int64 insertedLines = 4;</code>
         *
         * @return This builder for chaining.
         */
        public Builder clearInsertedLines() {
            // Removes presence and value, making build fail again.
            bitField0_ = (bitField0_ & ~0x00000008);
            insertedLines_ = 0L;
            onChanged();
            return this;
        }

        /**
         * Nested value held as a plain message while externalInfoBuilder_ is null. Once the field
         * builder exists, it owns the value and this reference is kept null.
         */
        private ExternalInfo externalInfo_;
        private SingleFieldBuilderV3<
                ExternalInfo, ExternalInfo.Builder, ExternalInfoOrBuilder> externalInfoBuilder_;

        /**
         * <code>optional .io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo externalInfo = 5;</code>
         *
         * @return Whether the externalInfo field is set.
         */
        public boolean hasExternalInfo() {
            // Bit 0x10 marks presence even when getExternalInfoBuilder has handed out an untouched
            // nested builder.
            return ((bitField0_ & 0x00000010) != 0);
        }

        /**
         * <code>optional .io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo externalInfo = 5;</code>
         *
         * @return The externalInfo.
         */
        public ExternalInfo getExternalInfo() {
            // Reads from whichever holder is active, turning a null plain reference into the
            // shared empty ExternalInfo.
            if (externalInfoBuilder_ == null) {
                return externalInfo_ == null ? ExternalInfo.getDefaultInstance() : externalInfo_;
            } else {
                return externalInfoBuilder_.getMessage();
            }
        }

        /**
         * <code>optional .io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo externalInfo = 5;</code>
         */
        public Builder setExternalInfo(ExternalInfo value) {
            // Replaces any earlier nested value outright. A null value throws NullPointerException
            // when no field builder exists.
            if (externalInfoBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                externalInfo_ = value;
                onChanged();
            } else {
                // With an active field builder the new message goes into it, so nested builders
                // already handed out see the change.
                externalInfoBuilder_.setMessage(value);
            }
            bitField0_ |= 0x00000010;
            return this;
        }

        /**
         * <code>optional .io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo externalInfo = 5;</code>
         */
        public Builder setExternalInfo(
                ExternalInfo.Builder builderForValue) {
            if (externalInfoBuilder_ == null) {
                // Calls build on the given nested builder, which throws when duration,
                // rowsFetchedCount or queryExecutionDuration is unset.
                externalInfo_ = builderForValue.build();
                onChanged();
            } else {
                externalInfoBuilder_.setMessage(builderForValue.build());
            }
            bitField0_ |= 0x00000010;
            return this;
        }

        /**
         * <code>optional .io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo externalInfo = 5;</code>
         */
        public Builder mergeExternalInfo(ExternalInfo value) {
            // Merges value into the current nested record instead of replacing it.
            if (externalInfoBuilder_ == null) {
                // Field-wise merging is needed only when a real, non-default nested value is
                // already present. Otherwise value is simply stored. Example: existing duration 10
                // merged with a value holding only dialect keeps both.
                if (((bitField0_ & 0x00000010) != 0) &&
                        externalInfo_ != null &&
                        externalInfo_ != ExternalInfo.getDefaultInstance()) {
                    externalInfo_ =
                            ExternalInfo.newBuilder(externalInfo_).mergeFrom(value).buildPartial();
                } else {
                    externalInfo_ = value;
                }
                onChanged();
            } else {
                // With an active field builder the merge happens inside it, keeping outstanding
                // nested builders in sync.
                externalInfoBuilder_.mergeFrom(value);
            }
            bitField0_ |= 0x00000010;
            return this;
        }

        /**
         * <code>optional .io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo externalInfo = 5;</code>
         */
        public Builder clearExternalInfo() {
            // Empties whichever holder is active and clears bit 0x10. getExternalInfo then returns
            // the empty instance.
            if (externalInfoBuilder_ == null) {
                externalInfo_ = null;
                onChanged();
            } else {
                externalInfoBuilder_.clear();
            }
            bitField0_ = (bitField0_ & ~0x00000010);
            return this;
        }

        /**
         * <code>optional .io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo externalInfo = 5;</code>
         */
        public ExternalInfo.Builder getExternalInfoBuilder() {
            // Asking for the nested builder marks the field present at once, so an untouched
            // nested builder still produces an ExternalInfo on build, and build then fails on its
            // required fields.
            bitField0_ |= 0x00000010;
            onChanged();
            return getExternalInfoFieldBuilder().getBuilder();
        }

        /**
         * <code>optional .io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo externalInfo = 5;</code>
         */
        public ExternalInfoOrBuilder getExternalInfoOrBuilder() {
            // Returns the live nested builder's view when one exists, avoiding a build. Otherwise
            // it returns the stored message or the empty instance.
            if (externalInfoBuilder_ != null) {
                return externalInfoBuilder_.getMessageOrBuilder();
            } else {
                return externalInfo_ == null ?
                        ExternalInfo.getDefaultInstance() : externalInfo_;
            }
        }

        /**
         * <code>optional .io.lornelix.server.net.message.AddIndexFeedback.ExternalInfo externalInfo = 5;</code>
         */
        private SingleFieldBuilderV3<
                ExternalInfo, ExternalInfo.Builder, ExternalInfoOrBuilder>
        getExternalInfoFieldBuilder() {
            // Created on first need and then kept, so later nested edits flow through it.
            if (externalInfoBuilder_ == null) {
                // Seeded with the current nested value and linked to this builder as parent, so
                // edits to the nested builder mark this builder changed.
                externalInfoBuilder_ = new SingleFieldBuilderV3<ExternalInfo, ExternalInfo.Builder, ExternalInfoOrBuilder>(getExternalInfo(), getParentForChildren(), isClean());
                // The field builder now owns the value. Nulling the plain reference keeps a single
                // source of truth for every method above.
                externalInfo_ = null;
            }
            return externalInfoBuilder_;
        }

        /**
         * Final pass-throughs to the base class for replacing or merging unknown fields, narrowed
         * to return this Builder.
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
     * Shared empty message: the template for newBuilder and the value mergeFrom skips.
     */
    private static final AddIndexFeedback DEFAULT_INSTANCE;

    static {
        // Built with the no-argument constructor, so errorMessage_ is non-null and every presence
        // bit is clear.
        DEFAULT_INSTANCE = new AddIndexFeedback();
    }

    /**
     * Gives the shared empty instance, which fails isInitialized since its required fields are
     * unset.
     */
    public static AddIndexFeedback getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Backs all static parse methods. parsePartialFrom skips the required-field check, and the
     * parser's parseFrom methods add it.
     */
    @Deprecated
    public static final Parser<AddIndexFeedback>
            PARSER = new AbstractParser<AddIndexFeedback>() {
        @Override
        public AddIndexFeedback parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each call builds a fresh message through the tag-reading constructor, passing on its
            // exceptions with the partial message attached.
            return new AddIndexFeedback(input, extensionRegistry);
        }
    };

    /**
     * Returns the same object as PARSER.
     */
    public static Parser<AddIndexFeedback> parser() {
        return PARSER;
    }

    @Override
    public Parser<AddIndexFeedback> getParserForType() {
        // Lets generic code that holds any instance reach this type's parser.
        return PARSER;
    }

    @Override
    public AddIndexFeedback getDefaultInstanceForType() {
        // Same shared empty instance as getDefaultInstance.
        return DEFAULT_INSTANCE;
    }

}
