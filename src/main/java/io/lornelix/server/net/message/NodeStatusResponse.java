/*
 * Holds a reply made of a request identifier string and a list of per-node status records, and
 * converts it to and from the protobuf wire format. Each NodeStatus record carries an address, an
 * integer identifier, a state name, current and total progress counts, an initialization id, an
 * optional error message and a 64-bit update time. Parsing goes through each type's static PARSER
 * into a private stream-reading constructor, which fills fields and presence bits; writeTo and
 * getSerializedSize read those same bits back. Built messages are not changed afterwards; edits go
 * through a Builder, whose build() rejects a message with unset required fields while
 * buildPartial() does not.
 */
package io.lornelix.server.net.message;

import com.google.protobuf.AbstractMessageLite;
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
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Protobuf type {@code io.lornelix.server.net.message.NodeStatusResponse}
 */
public  final class NodeStatusResponse extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:io.lornelix.server.net.message.NodeStatusResponse)
    NodeStatusResponseOrBuilder {
private static final long serialVersionUID = 0L;
  // Use NodeStatusResponse.newBuilder() to construct.
  private NodeStatusResponse(GeneratedMessageV3.Builder<?> builder) {
    // Only the base state is set here; Builder.buildPartial assigns every field and the presence
    // bits right after this call.
    super(builder);
  }
  /**
   * Starts with an empty string and the shared empty list, so getters on DEFAULT_INSTANCE and on
   * unset fields return non-null values; the parsing constructor also starts from here.
   */
  private NodeStatusResponse() {
    nodeStatusRequestId_ = "";
    nodesStatus_ = java.util.Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // The runtime calls this to make a fresh empty instance; the argument only selects this
    // overload.
    return new NodeStatusResponse();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  private NodeStatusResponse(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Running the no-argument constructor first means a field absent from the input keeps its
    // empty default.
    this();
    // A null registry is refused before any input is read.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Local flag word for this parse only: bit 0x2 records that nodesStatus_ was swapped for a
    // fresh ArrayList, so later entries append to it and the finally block knows to seal it.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        // readTag returns (field number << 3) | wire type, and 0 once the input is used up, which
        // ends the loop through case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          // Tag 10 is field 1 with wire type 2, (1 << 3) | 2: the request id, kept as raw bytes;
          // UTF-8 decoding waits until getNodeStatusRequestId is called.
          case 10: {
            ByteString bs = input.readBytes();
            bitField0_ |= 0x00000001;
            nodeStatusRequestId_ = bs;
            break;
          }
          // Tag 18 is field 2, length-delimited, (2 << 3) | 2: one NodeStatus per occurrence, so
          // three occurrences give a three-entry list in input order. The ArrayList is allocated
          // only on the first entry, so a reply with no records keeps the shared empty list.
          case 18: {
            if (!((mutable_bitField0_ & 0x00000002) != 0)) {
              nodesStatus_ = new java.util.ArrayList<NodeStatus>();
              mutable_bitField0_ |= 0x00000002;
            }
            nodesStatus_.add(
                input.readMessage(NodeStatus.PARSER, extensionRegistry));
            break;
          }
          // Any other tag is kept in unknownFields so writeTo can emit it again; parseUnknownField
          // returns false on an end-group tag, which stops the loop.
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
      // The partly filled message rides on the exception, so callers such as Builder.mergeFrom can
      // still merge what was read before the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O errors are wrapped into the protobuf exception type the constructor declares,
      // again carrying the partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike: the list is sealed and unknown fields frozen, so even
      // an unfinished message handed out with an exception has a read-only list.
      if (((mutable_bitField0_ & 0x00000002) != 0)) {
        nodesStatus_ = java.util.Collections.unmodifiableList(nodesStatus_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return LornelixProto.internal_static_io_lornelix_server_net_message_NodeStatusResponse_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // Reflection accessors are set up on first use, binding the descriptor to this class and its
    // Builder.
    return LornelixProto.internal_static_io_lornelix_server_net_message_NodeStatusResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            NodeStatusResponse.class, Builder.class);
  }

  /**
   * Protobuf type {@code io.lornelix.server.net.message.NodeStatusResponse.NodeStatus}
   */
  public  static final class NodeStatus extends
      GeneratedMessageV3 implements
      // @@protoc_insertion_point(message_implements:io.lornelix.server.net.message.NodeStatusResponse.NodeStatus)
      NodeStatusOrBuilder {
  /**
   * NodeStatus is one node's record inside the response; presence of its eight fields is tracked
   * by one bit each in bitField0_, from 0x01 for field 1 up to 0x80 for field 8.
   */
  private static final long serialVersionUID = 0L;
    // Use NodeStatus.newBuilder() to construct.
    private NodeStatus(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }
    private NodeStatus() {
      // Only the four string fields need explicit defaults; the int and long fields start at zero
      // by Java rules.
      nodeAddress_ = "";
      nodeStateName_ = "";
      initializationId_ = "";
      criticalErrorMessage_ = "";
    }

    @Override
    @SuppressWarnings({"unused"})
    protected Object newInstance(
        UnusedPrivateParameter unused) {
      return new NodeStatus();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
      return this.unknownFields;
    }
    private NodeStatus(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Like the outer parser, starts from the defaults so fields missing from the input keep
      // empty strings and zeros.
      this();
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          // Each case key is (field number << 3) | wire type: 10, 26, 50 and 58 are fields 1, 3, 6
          // and 7 as length-delimited strings; 16, 32, 40 and 64 are fields 2, 4, 5 and 8 as
          // varints. A field seen twice keeps its last value, since each case overwrites.
          switch (tag) {
            case 0:
              done = true;
              break;
            case 10: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000001;
              nodeAddress_ = bs;
              break;
            }
            case 16: {
              bitField0_ |= 0x00000002;
              // readInt32 decodes a varint and keeps the low 32 bits, so a negative identifier
              // arrives from its 10-byte sign-extended form.
              nodeIdentifier_ = input.readInt32();
              break;
            }
            case 26: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000004;
              nodeStateName_ = bs;
              break;
            }
            case 32: {
              bitField0_ |= 0x00000008;
              currentProgression_ = input.readInt32();
              break;
            }
            case 40: {
              bitField0_ |= 0x00000010;
              totalProgression_ = input.readInt32();
              break;
            }
            case 50: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000020;
              initializationId_ = bs;
              break;
            }
            case 58: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000040;
              criticalErrorMessage_ = bs;
              break;
            }
            case 64: {
              bitField0_ |= 0x00000080;
              // readInt64 keeps the full 64-bit varint; lastUpdateTime is the only long field in
              // the record.
              lastUpdateTime_ = input.readInt64();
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
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e).setUnfinishedMessage(this);
      } finally {
        // Unknown fields are frozen even when parsing fails, so the unfinished message attached to
        // the exception is consistent.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_NodeStatusResponse_NodeStatus_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_NodeStatusResponse_NodeStatus_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              NodeStatus.class, Builder.class);
    }

    /**
     * Presence bits in field-number order: 0x01 nodeAddress, 0x02 nodeIdentifier, 0x04
     * nodeStateName, 0x08 currentProgression, 0x10 totalProgression, 0x20 initializationId, 0x40
     * criticalErrorMessage, 0x80 lastUpdateTime. A bit is set only when the field was parsed or
     * set, so a zero value with its bit set still counts as present.
     */
    private int bitField0_;
    public static final int NODEADDRESS_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString; the two getters convert between them on demand and
     * cache the result here, which is why the field is volatile and typed Object.
     */
    private volatile Object nodeAddress_;
    @Override
    public boolean hasNodeAddress() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    @Override
    public String getNodeAddress() {
      // Decodes the bytes on each call until a valid decode is cached; the String replaces the
      // bytes only when they are valid UTF-8, so invalid input keeps its original bytes for
      // getNodeAddressBytes and writeTo.
      Object ref = nodeAddress_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          nodeAddress_ = s;
        }
        return s;
      }
    }
    @Override
    public ByteString
        getNodeAddressBytes() {
      // A cached String is encoded to UTF-8 once and the bytes stored back, so later calls and
      // serialization reuse the same ByteString.
      Object ref = nodeAddress_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        nodeAddress_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int NODEIDENTIFIER_FIELD_NUMBER = 2;
    private int nodeIdentifier_;
    @Override
    public boolean hasNodeIdentifier() {
      // Presence comes from the bit, not the value, so an explicit identifier of 0 still reports
      // true.
      return ((bitField0_ & 0x00000002) != 0);
    }
    @Override
    public int getNodeIdentifier() {
      return nodeIdentifier_;
    }

    public static final int NODESTATENAME_FIELD_NUMBER = 3;
    private volatile Object nodeStateName_;
    @Override
    public boolean hasNodeStateName() {
      return ((bitField0_ & 0x00000004) != 0);
    }
    @Override
    public String getNodeStateName() {
      // Same decode-and-cache rule as getNodeAddress, applied to the state name.
      Object ref = nodeStateName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          nodeStateName_ = s;
        }
        return s;
      }
    }
    @Override
    public ByteString
        getNodeStateNameBytes() {
      Object ref = nodeStateName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        nodeStateName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int CURRENTPROGRESSION_FIELD_NUMBER = 4;
    private int currentProgression_;
    @Override
    public boolean hasCurrentProgression() {
      // Nothing here ties currentProgression to totalProgression; each has its own bit and any int
      // value.
      return ((bitField0_ & 0x00000008) != 0);
    }
    @Override
    public int getCurrentProgression() {
      return currentProgression_;
    }

    public static final int TOTALPROGRESSION_FIELD_NUMBER = 5;
    private int totalProgression_;
    @Override
    public boolean hasTotalProgression() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    @Override
    public int getTotalProgression() {
      return totalProgression_;
    }

    public static final int INITIALIZATIONID_FIELD_NUMBER = 6;
    private volatile Object initializationId_;
    @Override
    public boolean hasInitializationId() {
      return ((bitField0_ & 0x00000020) != 0);
    }
    @Override
    public String getInitializationId() {
      Object ref = initializationId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          initializationId_ = s;
        }
        return s;
      }
    }
    @Override
    public ByteString
        getInitializationIdBytes() {
      Object ref = initializationId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        initializationId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int CRITICALERRORMESSAGE_FIELD_NUMBER = 7;
    /**
     * criticalErrorMessage is the only field isInitialized does not require, so a record without
     * an error message still builds.
     */
    private volatile Object criticalErrorMessage_;
    @Override
    public boolean hasCriticalErrorMessage() {
      return ((bitField0_ & 0x00000040) != 0);
    }
    @Override
    public String getCriticalErrorMessage() {
      Object ref = criticalErrorMessage_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          criticalErrorMessage_ = s;
        }
        return s;
      }
    }
    @Override
    public ByteString
        getCriticalErrorMessageBytes() {
      Object ref = criticalErrorMessage_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        criticalErrorMessage_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int LASTUPDATETIME_FIELD_NUMBER = 8;
    private long lastUpdateTime_;
    @Override
    public boolean hasLastUpdateTime() {
      return ((bitField0_ & 0x00000080) != 0);
    }
    @Override
    public long getLastUpdateTime() {
      return lastUpdateTime_;
    }

    /**
     * Caches the isInitialized result: -1 not yet computed, 0 false, 1 true. Caching holds because
     * fields do not change after construction.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      // Checks the seven required presence bits in field order and stops at the first missing one;
      // bit 0x40, criticalErrorMessage, is skipped.
      if (!hasNodeAddress()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasNodeIdentifier()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasNodeStateName()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasCurrentProgression()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasTotalProgression()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasInitializationId()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasLastUpdateTime()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Fields are written in field-number order and only when their bit is set, so an unset field
      // costs no bytes while a set field holding 0 or an empty string is still written.
      if (((bitField0_ & 0x00000001) != 0)) {
        // writeString accepts the Object field, writing a cached ByteString directly or encoding a
        // String.
        GeneratedMessageV3.writeString(output, 1, nodeAddress_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        output.writeInt32(2, nodeIdentifier_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        GeneratedMessageV3.writeString(output, 3, nodeStateName_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        output.writeInt32(4, currentProgression_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        output.writeInt32(5, totalProgression_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        GeneratedMessageV3.writeString(output, 6, initializationId_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        GeneratedMessageV3.writeString(output, 7, criticalErrorMessage_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        output.writeInt64(8, lastUpdateTime_);
      }
      // Unknown fields captured during parsing go last, so a record passed through keeps fields
      // this schema does not define.
      unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
      // memoizedSize starts at -1; the first call computes and stores the total, later calls
      // return it.
      int size = memoizedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += GeneratedMessageV3.computeStringSize(1, nodeAddress_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        // For example nodeIdentifier 150 costs 1 tag byte plus 2 varint bytes, 3 in all; a
        // negative int32 is sign-extended to a 10-byte varint, so it costs 11.
        size += CodedOutputStream
          .computeInt32Size(2, nodeIdentifier_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += GeneratedMessageV3.computeStringSize(3, nodeStateName_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += CodedOutputStream
          .computeInt32Size(4, currentProgression_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += CodedOutputStream
          .computeInt32Size(5, totalProgression_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        size += GeneratedMessageV3.computeStringSize(6, initializationId_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        size += GeneratedMessageV3.computeStringSize(7, criticalErrorMessage_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        // Also a varint: lastUpdateTime 1000 needs 1 tag byte plus 2 value bytes, while a negative
        // time needs 10 value bytes.
        size += CodedOutputStream
          .computeInt64Size(8, lastUpdateTime_);
      }
      size += unknownFields.getSerializedSize();
      memoizedSize = size;
      return size;
    }

    @Override
    public boolean equals(final Object obj) {
      // Records are equal only when every field has the same presence and, where present, the same
      // value, plus equal unknown fields; a set field holding 0 differs from an unset one.
      if (obj == this) {
       return true;
      }
      // Objects of another class go to the base class comparison.
      if (!(obj instanceof NodeStatus)) {
        return super.equals(obj);
      }
      NodeStatus other = (NodeStatus) obj;

      if (hasNodeAddress() != other.hasNodeAddress()) return false;
      if (hasNodeAddress()) {
        // Strings are compared after decoding, so a side holding bytes and a side holding a String
        // match when the text is the same.
        if (!getNodeAddress()
            .equals(other.getNodeAddress())) return false;
      }
      if (hasNodeIdentifier() != other.hasNodeIdentifier()) return false;
      if (hasNodeIdentifier()) {
        if (getNodeIdentifier()
            != other.getNodeIdentifier()) return false;
      }
      if (hasNodeStateName() != other.hasNodeStateName()) return false;
      if (hasNodeStateName()) {
        if (!getNodeStateName()
            .equals(other.getNodeStateName())) return false;
      }
      if (hasCurrentProgression() != other.hasCurrentProgression()) return false;
      if (hasCurrentProgression()) {
        if (getCurrentProgression()
            != other.getCurrentProgression()) return false;
      }
      if (hasTotalProgression() != other.hasTotalProgression()) return false;
      if (hasTotalProgression()) {
        if (getTotalProgression()
            != other.getTotalProgression()) return false;
      }
      if (hasInitializationId() != other.hasInitializationId()) return false;
      if (hasInitializationId()) {
        if (!getInitializationId()
            .equals(other.getInitializationId())) return false;
      }
      if (hasCriticalErrorMessage() != other.hasCriticalErrorMessage()) return false;
      if (hasCriticalErrorMessage()) {
        if (!getCriticalErrorMessage()
            .equals(other.getCriticalErrorMessage())) return false;
      }
      if (hasLastUpdateTime() != other.hasLastUpdateTime()) return false;
      if (hasLastUpdateTime()) {
        if (getLastUpdateTime()
            != other.getLastUpdateTime()) return false;
      }
      if (!unknownFields.equals(other.unknownFields)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // A stored hash of 0 is read as not yet computed.
      if (memoizedHashCode != 0) {
        return memoizedHashCode;
      }
      // Mixes the descriptor, then for each present field its number times 37 and its value times
      // 53, then unknown fields times 29; absent fields add nothing, which keeps the hash in step
      // with equals.
      int hash = 41;
      hash = (19 * hash) + getDescriptor().hashCode();
      if (hasNodeAddress()) {
        hash = (37 * hash) + NODEADDRESS_FIELD_NUMBER;
        hash = (53 * hash) + getNodeAddress().hashCode();
      }
      if (hasNodeIdentifier()) {
        hash = (37 * hash) + NODEIDENTIFIER_FIELD_NUMBER;
        hash = (53 * hash) + getNodeIdentifier();
      }
      if (hasNodeStateName()) {
        hash = (37 * hash) + NODESTATENAME_FIELD_NUMBER;
        hash = (53 * hash) + getNodeStateName().hashCode();
      }
      if (hasCurrentProgression()) {
        hash = (37 * hash) + CURRENTPROGRESSION_FIELD_NUMBER;
        hash = (53 * hash) + getCurrentProgression();
      }
      if (hasTotalProgression()) {
        hash = (37 * hash) + TOTALPROGRESSION_FIELD_NUMBER;
        hash = (53 * hash) + getTotalProgression();
      }
      if (hasInitializationId()) {
        hash = (37 * hash) + INITIALIZATIONID_FIELD_NUMBER;
        hash = (53 * hash) + getInitializationId().hashCode();
      }
      if (hasCriticalErrorMessage()) {
        hash = (37 * hash) + CRITICALERRORMESSAGE_FIELD_NUMBER;
        hash = (53 * hash) + getCriticalErrorMessage().hashCode();
      }
      if (hasLastUpdateTime()) {
        hash = (37 * hash) + LASTUPDATETIME_FIELD_NUMBER;
        // Internal.hashLong folds the 64-bit time into an int by XORing its high and low halves.
        hash = (53 * hash) + Internal.hashLong(
            getLastUpdateTime());
      }
      hash = (29 * hash) + unknownFields.hashCode();
      memoizedHashCode = hash;
      return hash;
    }

    /**
     * Each parseFrom overload hands off to PARSER, which runs the private stream constructor and
     * then checks isInitialized, throwing when a required field is missing.
     */
    public static NodeStatus parseFrom(
        ByteBuffer data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static NodeStatus parseFrom(
        ByteBuffer data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static NodeStatus parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static NodeStatus parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static NodeStatus parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static NodeStatus parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static NodeStatus parseFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static NodeStatus parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }
    /**
     * The delimited forms first read a varint length prefix, so several records can follow one
     * another on a single stream; they return null at a clean end of stream.
     */
    public static NodeStatus parseDelimitedFrom(InputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input);
    }
    public static NodeStatus parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }
    public static NodeStatus parseFrom(
        CodedInputStream input)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input);
    }
    public static NodeStatus parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return GeneratedMessageV3
          .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
      // Every new builder starts from the default instance, which toBuilder turns into an empty
      // Builder.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(NodeStatus prototype) {
      // Copies every present field of prototype into a fresh builder; absent fields stay at their
      // defaults.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
      // The default instance has nothing to copy, so the merge is skipped for it.
      return this == DEFAULT_INSTANCE
          ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      // The builder made here is linked to a parent builder, which it informs of changes through
      // onChanged.
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code io.lornelix.server.net.message.NodeStatusResponse.NodeStatus}
     */
    public  static final class Builder extends
        GeneratedMessageV3.Builder<Builder> implements
        // @@protoc_insertion_point(builder_implements:io.lornelix.server.net.message.NodeStatusResponse.NodeStatus)
        NodeStatusOrBuilder {
      /**
       * NodeStatus.Builder keeps its own copies of the eight fields and its own presence bits,
       * using the same bit values as the message; buildPartial copies both across.
       */
      public static final Descriptors.Descriptor
          getDescriptor() {
        return LornelixProto.internal_static_io_lornelix_server_net_message_NodeStatusResponse_NodeStatus_descriptor;
      }

      @Override
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return LornelixProto.internal_static_io_lornelix_server_net_message_NodeStatusResponse_NodeStatus_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                NodeStatus.class, Builder.class);
      }

      // Construct using io.lornelix.server.net.message.NodeStatusResponse.NodeStatus.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        if (NodeStatus.alwaysUseFieldBuilders) {
        }
      }
      @Override
      public Builder clear() {
        // Resets every field to its default and clears its bit; super.clear() also drops unknown
        // fields, so a cleared builder builds a record equal to the default instance.
        super.clear();
        nodeAddress_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        nodeIdentifier_ = 0;
        bitField0_ = (bitField0_ & ~0x00000002);
        nodeStateName_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        currentProgression_ = 0;
        bitField0_ = (bitField0_ & ~0x00000008);
        totalProgression_ = 0;
        bitField0_ = (bitField0_ & ~0x00000010);
        initializationId_ = "";
        bitField0_ = (bitField0_ & ~0x00000020);
        criticalErrorMessage_ = "";
        bitField0_ = (bitField0_ & ~0x00000040);
        lastUpdateTime_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000080);
        return this;
      }

      @Override
      public Descriptors.Descriptor
          getDescriptorForType() {
        return LornelixProto.internal_static_io_lornelix_server_net_message_NodeStatusResponse_NodeStatus_descriptor;
      }

      @Override
      public NodeStatus getDefaultInstanceForType() {
        return NodeStatus.getDefaultInstance();
      }

      @Override
      public NodeStatus build() {
        // build() differs from buildPartial() only in rejecting a result whose isInitialized is
        // false, throwing an exception that names the missing fields.
        NodeStatus result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      @Override
      public NodeStatus buildPartial() {
        NodeStatus result = new NodeStatus(this);
        // The message bits are rebuilt from the builder bits one by one at the same positions, so
        // builder bits 0x05 give message bits 0x05, address and state name present.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          to_bitField0_ |= 0x00000001;
        }
        // String fields are copied whatever their bit says, while int and long fields are copied
        // only when set; either way an unset field reaches the record as its default. Sharing the
        // String or ByteString works because both are immutable.
        result.nodeAddress_ = nodeAddress_;
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.nodeIdentifier_ = nodeIdentifier_;
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          to_bitField0_ |= 0x00000004;
        }
        result.nodeStateName_ = nodeStateName_;
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.currentProgression_ = currentProgression_;
          to_bitField0_ |= 0x00000008;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          result.totalProgression_ = totalProgression_;
          to_bitField0_ |= 0x00000010;
        }
        if (((from_bitField0_ & 0x00000020) != 0)) {
          to_bitField0_ |= 0x00000020;
        }
        result.initializationId_ = initializationId_;
        if (((from_bitField0_ & 0x00000040) != 0)) {
          to_bitField0_ |= 0x00000040;
        }
        result.criticalErrorMessage_ = criticalErrorMessage_;
        if (((from_bitField0_ & 0x00000080) != 0)) {
          result.lastUpdateTime_ = lastUpdateTime_;
          to_bitField0_ |= 0x00000080;
        }
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      @Override
      public Builder clone() {
        return super.clone();
      }
      /**
       * These overrides only narrow the return type to Builder so chained calls keep the concrete
       * type.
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
        // Only another NodeStatus takes the typed path; other messages go through the reflective
        // merge in the base class.
        if (other instanceof NodeStatus) {
          return mergeFrom((NodeStatus)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(NodeStatus other) {
        // Merging the default instance changes nothing, so it returns at once without firing
        // onChanged.
        if (other == NodeStatus.getDefaultInstance()) return this;
        // Only fields present in other overwrite this builder; absent ones leave values untouched.
        // For example, merging a record holding only totalProgression 7 into a builder holding
        // currentProgression 3 gives both 3 and 7 set. String fields copy the raw object, skipping
        // decoding.
        if (other.hasNodeAddress()) {
          bitField0_ |= 0x00000001;
          nodeAddress_ = other.nodeAddress_;
          onChanged();
        }
        if (other.hasNodeIdentifier()) {
          setNodeIdentifier(other.getNodeIdentifier());
        }
        if (other.hasNodeStateName()) {
          bitField0_ |= 0x00000004;
          nodeStateName_ = other.nodeStateName_;
          onChanged();
        }
        if (other.hasCurrentProgression()) {
          setCurrentProgression(other.getCurrentProgression());
        }
        if (other.hasTotalProgression()) {
          setTotalProgression(other.getTotalProgression());
        }
        if (other.hasInitializationId()) {
          bitField0_ |= 0x00000020;
          initializationId_ = other.initializationId_;
          onChanged();
        }
        if (other.hasCriticalErrorMessage()) {
          bitField0_ |= 0x00000040;
          criticalErrorMessage_ = other.criticalErrorMessage_;
          onChanged();
        }
        if (other.hasLastUpdateTime()) {
          setLastUpdateTime(other.getLastUpdateTime());
        }
        // Unknown fields are merged rather than replaced, so both sides' unknown entries are kept.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
      }

      @Override
      public final boolean isInitialized() {
        // Same seven required checks as the message, but not cached, since builder fields can
        // still change.
        if (!hasNodeAddress()) {
          return false;
        }
        if (!hasNodeIdentifier()) {
          return false;
        }
        if (!hasNodeStateName()) {
          return false;
        }
        if (!hasCurrentProgression()) {
          return false;
        }
        if (!hasTotalProgression()) {
          return false;
        }
        if (!hasInitializationId()) {
          return false;
        }
        if (!hasLastUpdateTime()) {
          return false;
        }
        return true;
      }

      @Override
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        NodeStatus parsedMessage = null;
        try {
          // parsePartialFrom skips the required-field check, so a record with missing fields still
          // merges; the check is left to build().
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // On a parse error the partly read record is still merged in the finally block before
          // the underlying IOException is rethrown, so the builder keeps whatever fields were
          // read.
          parsedMessage = (NodeStatus) e.getUnfinishedMessage();
          throw e.unwrapIOException();
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      private int bitField0_;

      /**
       * Same String-or-ByteString representation as in the message; starts as an empty String.
       */
      private Object nodeAddress_ = "";
      public boolean hasNodeAddress() {
        return ((bitField0_ & 0x00000001) != 0);
      }
      public String getNodeAddress() {
        Object ref = nodeAddress_;
        if (!(ref instanceof String)) {
          ByteString bs =
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            nodeAddress_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getNodeAddressBytes() {
        Object ref = nodeAddress_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          nodeAddress_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      public Builder setNodeAddress(
          String value) {
        // Null is refused so the field never holds null; an empty string is accepted and still
        // sets the presence bit.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        nodeAddress_ = value;
        // onChanged lets a parent builder know this nested builder changed.
        onChanged();
        return this;
      }
      public Builder clearNodeAddress() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // Restores the default instance's value, an empty String, and drops the bit, so
        // hasNodeAddress turns false.
        nodeAddress_ = getDefaultInstance().getNodeAddress();
        onChanged();
        return this;
      }
      public Builder setNodeAddressBytes(
          ByteString value) {
        // The bytes are stored without a UTF-8 check; getNodeAddress later decodes them and caches
        // the String only when they are valid.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        nodeAddress_ = value;
        onChanged();
        return this;
      }

      private int nodeIdentifier_ ;
      public boolean hasNodeIdentifier() {
        return ((bitField0_ & 0x00000002) != 0);
      }
      public int getNodeIdentifier() {
        return nodeIdentifier_;
      }
      public Builder setNodeIdentifier(int value) {
        // Any int is accepted, including 0 and negatives, and the presence bit is set even for 0.
        bitField0_ |= 0x00000002;
        nodeIdentifier_ = value;
        onChanged();
        return this;
      }
      public Builder clearNodeIdentifier() {
        bitField0_ = (bitField0_ & ~0x00000002);
        nodeIdentifier_ = 0;
        onChanged();
        return this;
      }

      private Object nodeStateName_ = "";
      public boolean hasNodeStateName() {
        return ((bitField0_ & 0x00000004) != 0);
      }
      public String getNodeStateName() {
        Object ref = nodeStateName_;
        if (!(ref instanceof String)) {
          ByteString bs =
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            nodeStateName_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getNodeStateNameBytes() {
        Object ref = nodeStateName_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          nodeStateName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      public Builder setNodeStateName(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        nodeStateName_ = value;
        onChanged();
        return this;
      }
      public Builder clearNodeStateName() {
        bitField0_ = (bitField0_ & ~0x00000004);
        // Like clearNodeAddress, this restores the empty-string default and drops bit 0x04, so
        // build() fails until the state name is set again.
        nodeStateName_ = getDefaultInstance().getNodeStateName();
        onChanged();
        return this;
      }
      public Builder setNodeStateNameBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        nodeStateName_ = value;
        onChanged();
        return this;
      }

      private int currentProgression_ ;
      public boolean hasCurrentProgression() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      public int getCurrentProgression() {
        return currentProgression_;
      }
      public Builder setCurrentProgression(int value) {
        // No check relates this to totalProgression; any pair of ints is accepted.
        bitField0_ |= 0x00000008;
        currentProgression_ = value;
        onChanged();
        return this;
      }
      public Builder clearCurrentProgression() {
        bitField0_ = (bitField0_ & ~0x00000008);
        currentProgression_ = 0;
        onChanged();
        return this;
      }

      private int totalProgression_ ;
      public boolean hasTotalProgression() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      public int getTotalProgression() {
        return totalProgression_;
      }
      public Builder setTotalProgression(int value) {
        bitField0_ |= 0x00000010;
        totalProgression_ = value;
        onChanged();
        return this;
      }
      public Builder clearTotalProgression() {
        bitField0_ = (bitField0_ & ~0x00000010);
        totalProgression_ = 0;
        onChanged();
        return this;
      }

      private Object initializationId_ = "";
      public boolean hasInitializationId() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      public String getInitializationId() {
        Object ref = initializationId_;
        if (!(ref instanceof String)) {
          ByteString bs =
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            initializationId_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getInitializationIdBytes() {
        Object ref = initializationId_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          initializationId_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      public Builder setInitializationId(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000020;
        initializationId_ = value;
        onChanged();
        return this;
      }
      public Builder clearInitializationId() {
        bitField0_ = (bitField0_ & ~0x00000020);
        // Dropping bit 0x20 makes build() fail, since initializationId is required by
        // isInitialized.
        initializationId_ = getDefaultInstance().getInitializationId();
        onChanged();
        return this;
      }
      public Builder setInitializationIdBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000020;
        initializationId_ = value;
        onChanged();
        return this;
      }

      private Object criticalErrorMessage_ = "";
      public boolean hasCriticalErrorMessage() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      public String getCriticalErrorMessage() {
        Object ref = criticalErrorMessage_;
        if (!(ref instanceof String)) {
          ByteString bs =
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            criticalErrorMessage_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      public ByteString
          getCriticalErrorMessageBytes() {
        Object ref = criticalErrorMessage_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          criticalErrorMessage_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      public Builder setCriticalErrorMessage(
          String value) {
        // criticalErrorMessage can stay unset without breaking build(), unlike the other string
        // fields.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        criticalErrorMessage_ = value;
        onChanged();
        return this;
      }
      public Builder clearCriticalErrorMessage() {
        bitField0_ = (bitField0_ & ~0x00000040);
        criticalErrorMessage_ = getDefaultInstance().getCriticalErrorMessage();
        onChanged();
        return this;
      }
      public Builder setCriticalErrorMessageBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        criticalErrorMessage_ = value;
        onChanged();
        return this;
      }

      private long lastUpdateTime_ ;
      public boolean hasLastUpdateTime() {
        return ((bitField0_ & 0x00000080) != 0);
      }
      public long getLastUpdateTime() {
        return lastUpdateTime_;
      }
      public Builder setLastUpdateTime(long value) {
        // Any long is accepted; a negative time takes ten varint bytes when written.
        bitField0_ |= 0x00000080;
        lastUpdateTime_ = value;
        onChanged();
        return this;
      }
      public Builder clearLastUpdateTime() {
        bitField0_ = (bitField0_ & ~0x00000080);
        lastUpdateTime_ = 0L;
        onChanged();
        return this;
      }
      @Override
      public final Builder setUnknownFields(
          final UnknownFieldSet unknownFields) {
        // Replaces the unknown fields wholesale, unlike mergeUnknownFields which combines them.
        return super.setUnknownFields(unknownFields);
      }

      @Override
      public final Builder mergeUnknownFields(
          final UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }


      // @@protoc_insertion_point(builder_scope:io.lornelix.server.net.message.NodeStatusResponse.NodeStatus)
    }

    // @@protoc_insertion_point(class_scope:io.lornelix.server.net.message.NodeStatusResponse.NodeStatus)
    private static final NodeStatus DEFAULT_INSTANCE;
    static {
      // The default record is built once with every field unset; builders and merges compare
      // against it by identity.
      DEFAULT_INSTANCE = new NodeStatus();
    }

    public static NodeStatus getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    @Deprecated public static final Parser<NodeStatus>
        PARSER = new AbstractParser<NodeStatus>() {
      @Override
      public NodeStatus parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // parsePartialFrom builds without the required-field check; the parseFrom paths add that
        // check on top.
        return new NodeStatus(input, extensionRegistry);
      }
    };

    public static Parser<NodeStatus> parser() {
      return PARSER;
    }

    @Override
    public Parser<NodeStatus> getParserForType() {
      return PARSER;
    }

    @Override
    public NodeStatus getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

  }

  /**
   * Outer presence bits use only 0x1, for nodeStatusRequestId; the repeated list has no presence
   * bit, an empty list standing for none.
   */
  private int bitField0_;
  public static final int NODESTATUSREQUESTID_FIELD_NUMBER = 1;
  /**
   * Holds a String or a ByteString and is converted and cached by its getters, as with the
   * NodeStatus string fields.
   */
  private volatile Object nodeStatusRequestId_;
  @Override
  public boolean hasNodeStatusRequestId() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  @Override
  public String getNodeStatusRequestId() {
    Object ref = nodeStatusRequestId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        nodeStatusRequestId_ = s;
      }
      return s;
    }
  }
  @Override
  public ByteString
      getNodeStatusRequestIdBytes() {
    Object ref = nodeStatusRequestId_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      nodeStatusRequestId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int NODESSTATUS_FIELD_NUMBER = 2;
  /**
   * Set by the parsing constructor or by Builder.buildPartial; in both paths it is either the
   * shared empty list or a list wrapped unmodifiable.
   */
  private List<NodeStatus> nodesStatus_;
  /**
   * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
   */
  @Override
  public List<NodeStatus> getNodesStatusList() {
    // Returns the stored list itself rather than a copy.
    return nodesStatus_;
  }
  /**
   * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
   */
  @Override
  public List<? extends NodeStatusOrBuilder>
      getNodesStatusOrBuilderList() {
    // The same list serves as the OrBuilder view, since each NodeStatus is its own OrBuilder.
    return nodesStatus_;
  }
  /**
   * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
   */
  @Override
  public int getNodesStatusCount() {
    return nodesStatus_.size();
  }
  /**
   * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
   */
  @Override
  public NodeStatus getNodesStatus(int index) {
    // An index outside 0 to count - 1 throws IndexOutOfBoundsException from List.get.
    return nodesStatus_.get(index);
  }
  /**
   * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
   */
  @Override
  public NodeStatusOrBuilder getNodesStatusOrBuilder(
      int index) {
    return nodesStatus_.get(index);
  }

  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The request id must be present and then every record must be initialized; one record
    // missing, say, its lastUpdateTime makes the whole reply uninitialized. An empty list passes.
    if (!hasNodeStatusRequestId()) {
      memoizedIsInitialized = 0;
      return false;
    }
    for (int i = 0; i < getNodesStatusCount(); i++) {
      if (!getNodesStatus(i).isInitialized()) {
        memoizedIsInitialized = 0;
        return false;
      }
    }
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    if (((bitField0_ & 0x00000001) != 0)) {
      GeneratedMessageV3.writeString(output, 1, nodeStatusRequestId_);
    }
    // Each record is written as its own field-2 entry in list order, so the parser's
    // append-per-entry loop rebuilds the same order.
    for (int i = 0; i < nodesStatus_.size(); i++) {
      output.writeMessage(2, nodesStatus_.get(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (((bitField0_ & 0x00000001) != 0)) {
      size += GeneratedMessageV3.computeStringSize(1, nodeStatusRequestId_);
    }
    for (int i = 0; i < nodesStatus_.size(); i++) {
      // computeMessageSize counts tag, length prefix and nested size; a 40-byte record costs 1 + 1
      // + 40 = 42.
      size += CodedOutputStream
        .computeMessageSize(2, nodesStatus_.get(i));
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
    if (!(obj instanceof NodeStatusResponse)) {
      return super.equals(obj);
    }
    NodeStatusResponse other = (NodeStatusResponse) obj;

    if (hasNodeStatusRequestId() != other.hasNodeStatusRequestId()) return false;
    if (hasNodeStatusRequestId()) {
      if (!getNodeStatusRequestId()
          .equals(other.getNodeStatusRequestId())) return false;
    }
    // Lists are compared element by element, so the same records in a different order make the
    // replies unequal.
    if (!getNodesStatusList()
        .equals(other.getNodesStatusList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasNodeStatusRequestId()) {
      hash = (37 * hash) + NODESTATUSREQUESTID_FIELD_NUMBER;
      hash = (53 * hash) + getNodeStatusRequestId().hashCode();
    }
    // An empty list adds nothing, matching equals, which treats two empty lists as equal.
    if (getNodesStatusCount() > 0) {
      hash = (37 * hash) + NODESSTATUS_FIELD_NUMBER;
      hash = (53 * hash) + getNodesStatusList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * Same delegation as NodeStatus.parseFrom; nested records are read inside the outer constructor
   * through NodeStatus.PARSER.
   */
  public static NodeStatusResponse parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static NodeStatusResponse parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static NodeStatusResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static NodeStatusResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static NodeStatusResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static NodeStatusResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static NodeStatusResponse parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static NodeStatusResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static NodeStatusResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static NodeStatusResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static NodeStatusResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static NodeStatusResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(NodeStatusResponse prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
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
   * Protobuf type {@code io.lornelix.server.net.message.NodeStatusResponse}
   */
  public  static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:io.lornelix.server.net.message.NodeStatusResponse)
      NodeStatusResponseOrBuilder {
    /**
     * The outer Builder holds the request id plus the records in one of two forms: a plain List
     * while nodesStatusBuilder_ is null, or a RepeatedFieldBuilderV3 once nested builders are
     * requested; every list method branches on which form is active.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_NodeStatusResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_NodeStatusResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              NodeStatusResponse.class, Builder.class);
    }

    // Construct using io.lornelix.server.net.message.NodeStatusResponse.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the base-class flag forces field builders, the list switches to the builder form at
      // once.
      if (NodeStatusResponse.alwaysUseFieldBuilders) {
        getNodesStatusFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      nodeStatusRequestId_ = "";
      bitField0_ = (bitField0_ & ~0x00000001);
      // Clearing resets whichever list form is active; in the builder form the field builder stays
      // in place and is emptied.
      if (nodesStatusBuilder_ == null) {
        nodesStatus_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
      } else {
        nodesStatusBuilder_.clear();
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return LornelixProto.internal_static_io_lornelix_server_net_message_NodeStatusResponse_descriptor;
    }

    @Override
    public NodeStatusResponse getDefaultInstanceForType() {
      return NodeStatusResponse.getDefaultInstance();
    }

    @Override
    public NodeStatusResponse build() {
      NodeStatusResponse result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public NodeStatusResponse buildPartial() {
      NodeStatusResponse result = new NodeStatusResponse(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        to_bitField0_ |= 0x00000001;
      }
      result.nodeStatusRequestId_ = nodeStatusRequestId_;
      // Bit 0x2 in the builder means it owns a mutable ArrayList. Before hand-over the list is
      // wrapped unmodifiable and the bit dropped, so message and builder share one read-only list
      // and a later edit through the builder copies it first in ensureNodesStatusIsMutable.
      if (nodesStatusBuilder_ == null) {
        if (((bitField0_ & 0x00000002) != 0)) {
          nodesStatus_ = java.util.Collections.unmodifiableList(nodesStatus_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.nodesStatus_ = nodesStatus_;
      } else {
        result.nodesStatus_ = nodesStatusBuilder_.build();
      }
      // Only bit 0x1 reaches the message; the builder's 0x2 ownership bit has no counterpart
      // there.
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
      if (other instanceof NodeStatusResponse) {
        return mergeFrom((NodeStatusResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(NodeStatusResponse other) {
      if (other == NodeStatusResponse.getDefaultInstance()) return this;
      if (other.hasNodeStatusRequestId()) {
        bitField0_ |= 0x00000001;
        nodeStatusRequestId_ = other.nodeStatusRequestId_;
        onChanged();
      }
      // In the plain form an empty local list simply adopts other's list and drops the ownership
      // bit, avoiding a copy; otherwise the local list is made owned and other's records appended,
      // so merging [A, B] into [C] gives [C, A, B].
      if (nodesStatusBuilder_ == null) {
        if (!other.nodesStatus_.isEmpty()) {
          if (nodesStatus_.isEmpty()) {
            nodesStatus_ = other.nodesStatus_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureNodesStatusIsMutable();
            nodesStatus_.addAll(other.nodesStatus_);
          }
          onChanged();
        }
      } else {
        if (!other.nodesStatus_.isEmpty()) {
          // An empty field builder is discarded and replaced by other's list the same way, with a
          // field builder re-created only when the base-class flag forces it.
          if (nodesStatusBuilder_.isEmpty()) {
            nodesStatusBuilder_.dispose();
            nodesStatusBuilder_ = null;
            nodesStatus_ = other.nodesStatus_;
            bitField0_ = (bitField0_ & ~0x00000002);
            nodesStatusBuilder_ = 
              NodeStatusResponse.alwaysUseFieldBuilders ?
                 getNodesStatusFieldBuilder() : null;
          } else {
            nodesStatusBuilder_.addAllMessages(other.nodesStatus_);
          }
        }
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      if (!hasNodeStatusRequestId()) {
        return false;
      }
      for (int i = 0; i < getNodesStatusCount(); i++) {
        if (!getNodesStatus(i).isInitialized()) {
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
      NodeStatusResponse parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // As in NodeStatus.Builder, the partly read reply is merged in the finally block before
        // the IOException is rethrown.
        parsedMessage = (NodeStatusResponse) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    private int bitField0_;

    private Object nodeStatusRequestId_ = "";
    public boolean hasNodeStatusRequestId() {
      return ((bitField0_ & 0x00000001) != 0);
    }
    public String getNodeStatusRequestId() {
      Object ref = nodeStatusRequestId_;
      if (!(ref instanceof String)) {
        ByteString bs =
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          nodeStatusRequestId_ = s;
        }
        return s;
      } else {
        return (String) ref;
      }
    }
    public ByteString
        getNodeStatusRequestIdBytes() {
      Object ref = nodeStatusRequestId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        nodeStatusRequestId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public Builder setNodeStatusRequestId(
        String value) {
      if (value == null) {
  throw new NullPointerException();
}
bitField0_ |= 0x00000001;
      nodeStatusRequestId_ = value;
      onChanged();
      return this;
    }
    public Builder clearNodeStatusRequestId() {
      bitField0_ = (bitField0_ & ~0x00000001);
      nodeStatusRequestId_ = getDefaultInstance().getNodeStatusRequestId();
      onChanged();
      return this;
    }
    public Builder setNodeStatusRequestIdBytes(
        ByteString value) {
      if (value == null) {
  throw new NullPointerException();
}
bitField0_ |= 0x00000001;
      nodeStatusRequestId_ = value;
      onChanged();
      return this;
    }

    /**
     * Starts as the shared empty list, which cannot be changed; ensureNodesStatusIsMutable must
     * run before any in-place edit.
     */
    private List<NodeStatus> nodesStatus_ =
      java.util.Collections.emptyList();
    private void ensureNodesStatusIsMutable() {
      // Copy-on-write: while bit 0x2 is clear the list may be shared with a built message or be
      // immutable, so it is copied into a new ArrayList and the bit set; later calls reuse that
      // copy.
      if (!((bitField0_ & 0x00000002) != 0)) {
        nodesStatus_ = new java.util.ArrayList<NodeStatus>(nodesStatus_);
        bitField0_ |= 0x00000002;
      }
    }

    /**
     * Null until a nested builder is requested; once created it holds the records and nodesStatus_
     * is set to null.
     */
    private RepeatedFieldBuilderV3<
        NodeStatus, NodeStatus.Builder, NodeStatusOrBuilder> nodesStatusBuilder_;

    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public List<NodeStatus> getNodesStatusList() {
      if (nodesStatusBuilder_ == null) {
        // The plain list is wrapped unmodifiable so callers cannot edit a list that a built
        // message may share, bypassing ensureNodesStatusIsMutable.
        return java.util.Collections.unmodifiableList(nodesStatus_);
      } else {
        return nodesStatusBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public int getNodesStatusCount() {
      if (nodesStatusBuilder_ == null) {
        return nodesStatus_.size();
      } else {
        return nodesStatusBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public NodeStatus getNodesStatus(int index) {
      if (nodesStatusBuilder_ == null) {
        return nodesStatus_.get(index);
      } else {
        return nodesStatusBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public Builder setNodesStatus(
        int index, NodeStatus value) {
      if (nodesStatusBuilder_ == null) {
        // In the plain form a null record is refused here, before the copy-on-write step.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureNodesStatusIsMutable();
        nodesStatus_.set(index, value);
        onChanged();
      } else {
        nodesStatusBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public Builder setNodesStatus(
        int index, NodeStatus.Builder builderForValue) {
      if (nodesStatusBuilder_ == null) {
        ensureNodesStatusIsMutable();
        // builderForValue.build() runs first, so a record missing a required field throws before
        // the list changes.
        nodesStatus_.set(index, builderForValue.build());
        onChanged();
      } else {
        nodesStatusBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public Builder addNodesStatus(NodeStatus value) {
      if (nodesStatusBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureNodesStatusIsMutable();
        nodesStatus_.add(value);
        onChanged();
      } else {
        nodesStatusBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public Builder addNodesStatus(
        int index, NodeStatus value) {
      if (nodesStatusBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureNodesStatusIsMutable();
        // Inserts at index and shifts later records right; an index equal to the current count
        // appends.
        nodesStatus_.add(index, value);
        onChanged();
      } else {
        nodesStatusBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public Builder addNodesStatus(
        NodeStatus.Builder builderForValue) {
      if (nodesStatusBuilder_ == null) {
        ensureNodesStatusIsMutable();
        nodesStatus_.add(builderForValue.build());
        onChanged();
      } else {
        nodesStatusBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public Builder addNodesStatus(
        int index, NodeStatus.Builder builderForValue) {
      if (nodesStatusBuilder_ == null) {
        ensureNodesStatusIsMutable();
        nodesStatus_.add(index, builderForValue.build());
        onChanged();
      } else {
        nodesStatusBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public Builder addAllNodesStatus(
        Iterable<? extends NodeStatus> values) {
      if (nodesStatusBuilder_ == null) {
        ensureNodesStatusIsMutable();
        // Appends the values in iteration order after the list has been made owned.
        AbstractMessageLite.Builder.addAll(
            values, nodesStatus_);
        onChanged();
      } else {
        nodesStatusBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public Builder clearNodesStatus() {
      if (nodesStatusBuilder_ == null) {
        // The plain form falls back to the shared empty list and drops the ownership bit instead
        // of clearing in place, since the old list may be shared with a built message.
        nodesStatus_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
      } else {
        nodesStatusBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public Builder removeNodesStatus(int index) {
      if (nodesStatusBuilder_ == null) {
        ensureNodesStatusIsMutable();
        // The copy is made before removing, so a reply built earlier keeps its record.
        nodesStatus_.remove(index);
        onChanged();
      } else {
        nodesStatusBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public NodeStatus.Builder getNodesStatusBuilder(
        int index) {
      // Requesting a nested builder switches the list to the field-builder form for the rest of
      // this builder's life.
      return getNodesStatusFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public NodeStatusOrBuilder getNodesStatusOrBuilder(
        int index) {
      if (nodesStatusBuilder_ == null) {
        return nodesStatus_.get(index);  } else {
        // In the builder form this may return a live nested builder rather than a built record, so
        // its values can still change.
        return nodesStatusBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public List<? extends NodeStatusOrBuilder>
         getNodesStatusOrBuilderList() {
      if (nodesStatusBuilder_ != null) {
        return nodesStatusBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(nodesStatus_);
      }
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public NodeStatus.Builder addNodesStatusBuilder() {
      // Appends a record builder starting from NodeStatus's default instance; its required fields
      // must be set before the outer build() succeeds.
      return getNodesStatusFieldBuilder().addBuilder(
          NodeStatus.getDefaultInstance());
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public NodeStatus.Builder addNodesStatusBuilder(
        int index) {
      return getNodesStatusFieldBuilder().addBuilder(
          index, NodeStatus.getDefaultInstance());
    }
    /**
     * <code>repeated .io.lornelix.server.net.message.NodeStatusResponse.NodeStatus nodesStatus = 2;</code>
     */
    public List<NodeStatus.Builder>
         getNodesStatusBuilderList() {
      // Forces the field-builder form and returns the list of nested builders.
      return getNodesStatusFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        NodeStatus, NodeStatus.Builder, NodeStatusOrBuilder>
        getNodesStatusFieldBuilder() {
      if (nodesStatusBuilder_ == null) {
        // Hands the current list, its ownership bit, the parent link and the clean state to a new
        // field builder; nodesStatus_ is then nulled so no path reads the stale plain list.
        nodesStatusBuilder_ = new RepeatedFieldBuilderV3<
            NodeStatus, NodeStatus.Builder, NodeStatusOrBuilder>(
                nodesStatus_,
                ((bitField0_ & 0x00000002) != 0),
                getParentForChildren(),
                isClean());
        nodesStatus_ = null;
      }
      return nodesStatusBuilder_;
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


    // @@protoc_insertion_point(builder_scope:io.lornelix.server.net.message.NodeStatusResponse)
  }

  // @@protoc_insertion_point(class_scope:io.lornelix.server.net.message.NodeStatusResponse)
  private static final NodeStatusResponse DEFAULT_INSTANCE;
  static {
    // Default reply: empty request id, empty record list, no presence bits.
    DEFAULT_INSTANCE = new NodeStatusResponse();
  }

  public static NodeStatusResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Deprecated public static final Parser<NodeStatusResponse>
      PARSER = new AbstractParser<NodeStatusResponse>() {
    @Override
    public NodeStatusResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Each parse runs the private stream constructor, which reads nested records through
      // NodeStatus.PARSER.
      return new NodeStatusResponse(input, extensionRegistry);
    }
  };

  public static Parser<NodeStatusResponse> parser() {
    return PARSER;
  }

  @Override
  public Parser<NodeStatusResponse> getParserForType() {
    return PARSER;
  }

  @Override
  public NodeStatusResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Read-only view shared by NodeStatus and its Builder, so code can read a record without knowing
   * whether it is built; each string field has both a String getter and a raw ByteString getter.
   */
  public interface NodeStatusOrBuilder extends
      MessageOrBuilder {

    boolean hasNodeAddress();
    String getNodeAddress();
    ByteString
        getNodeAddressBytes();

    boolean hasNodeIdentifier();
    int getNodeIdentifier();

    boolean hasNodeStateName();
    String getNodeStateName();
    ByteString
        getNodeStateNameBytes();

    boolean hasCurrentProgression();
    int getCurrentProgression();

    boolean hasTotalProgression();
    int getTotalProgression();

    boolean hasInitializationId();
    String getInitializationId();
    ByteString
        getInitializationIdBytes();

    boolean hasCriticalErrorMessage();
    String getCriticalErrorMessage();
    ByteString
        getCriticalErrorMessageBytes();

    boolean hasLastUpdateTime();
    long getLastUpdateTime();
  }

}
