/*
 * Holds one Thrift struct of seven numbered fields and moves it to and from a Thrift protocol.
 * Four fields are required (versionId, dataType, driverId, payload) and three are optional. The
 * two short fields record presence in a bitfield, while the object fields count as present when
 * non-null. read and write look up a scheme in SCHEMES by the protocol's scheme class; the static
 * block registers a field-tagged standard scheme and a compact tuple scheme. DataField maps wire
 * ids and names to fields for the generic TBase accessors that the schemes, equals, compareTo and
 * toString build on.
 */
package com.gallevo.sdk.thrift;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.EnumMetaData;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;

public class Data implements Serializable, Cloneable, Comparable<Data>, TBase<Data, Data.DataField> {
  /**
   * Struct name passed to writeStructBegin by the standard scheme.
   */
  private static final TStruct STRUCT_DESC = new TStruct("Data");

  /**
   * Each descriptor holds the field name, wire type code and field id; the ids must match the case
   * labels in DataStandardScheme.read and the ids in DataField, or written fields would be skipped
   * on read.
   */
  private static final TField VERSION_ID_FIELD_DESC = new TField("versionId", (byte)6, (short)1);
  private static final TField DATA_TYPE_FIELD_DESC = new TField("dataType", (byte)8, (short)2);
  private static final TField DRIVER_ID_FIELD_DESC = new TField("driverId", (byte)11, (short)3);
  private static final TField PAYLOAD_FIELD_DESC = new TField("payload", (byte)11, (short)4);
  private static final TField DATA_VERSION_ID_FIELD_DESC = new TField("dataVersionId", (byte)6, (short)5);
  private static final TField CLIENT_TYPE_FIELD_DESC = new TField("clientType", (byte)8, (short)6);
  private static final TField APPLICATION_ID_FIELD_DESC = new TField("applicationId", (byte)11, (short)7);

  /**
   * Keyed by scheme class so read and write can pick a scheme from iprot.getScheme() or
   * oprot.getScheme(); filled once in the static block below.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> SCHEMES = new HashMap();

/**
 * Required, but a short has no null, so presence lives in bit 0 of __isset_bitfield rather than in
 * the value.
 */
public short versionId;

public ZDRDataType dataType;

public String driverId;

/**
 * Required; the public constructor and setPayload store it through TBaseHelper.copyBinary, while
 * the standard and tuple reads assign the protocol's buffer directly.
 */
public ByteBuffer payload;

public short dataVersionId;

public ZDRClientType clientType;

public String applicationId;
  // Bit 0 marks versionId as set, bit 1 marks dataVersionId as set.
  private byte __isset_bitfield = 0;
  /**
   * Per-field name, requirement and type metadata, built in the static block and registered with
   * FieldMetaData.
   */
  private static Map<DataField, FieldMetaData> metaDataMap;

  /**
   * Leaves every field unset, so validate and the standard write throw until dataType, driverId
   * and payload are filled.
   */
  public Data() {
  }

/**
 * Fills the three required object fields and sets versionId to 3, marking it set so the standard
 * read's versionId check and equals-by-presence treat it as present; the optional fields stay
 * unset.
 */
public Data(ZDRDataType dataType, String driverId, ByteBuffer payload)
  {
    this();
    this.versionId = 3;

    setVersionIdIsSet(true);
    this.dataType = dataType;
    this.driverId = driverId;
    this.payload = TBaseHelper.copyBinary(payload);
}
/**
 * Copies the bitfield first so the isset flags of versionId and dataVersionId carry over with
 * their values; object fields are copied only when present, and payload goes through copyBinary.
 */
private Data(Data other) {
  this.__isset_bitfield = other.__isset_bitfield;
  this.versionId = other.versionId;
  if (other.isSetDataType())
  {
    this.dataType = other.dataType;
  }
  if (other.isSetDriverId())
  {
    this.driverId = other.driverId;
  }
  if (other.isSetPayload())
  {
    this.payload = TBaseHelper.copyBinary(other.payload);
  }
  this.dataVersionId = other.dataVersionId;
  if (other.isSetClientType())
  {
    this.clientType = other.clientType;
  }
  if (other.isSetApplicationId())
  {
    this.applicationId = other.applicationId;
  }
}

/**
 * Returns an independent instance built by the private copy constructor.
 */
public TBase<Data, DataField> deepCopy()
  {
    return new Data(this);
  }

/**
 * Resets every field to unset: bits cleared and shorts zeroed, object fields nulled.
 */
public void clear()
  {
    setVersionIdIsSet(false);
    this.versionId = 0;
    this.dataType = null;
    this.driverId = null;
    this.payload = null;
    setDataVersionIdIsSet(false);
    this.dataVersionId = 0;
    this.clientType = null;
    this.applicationId = null;
  }

public final boolean isSetVersionId()
  {
    return EncodingUtils.testBit(this.__isset_bitfield, 0);
  }

public final void setVersionIdIsSet(boolean value)
  {
    this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 0, value);
  }

private boolean isSetDataType() {
  return this.dataType != null;
}

private boolean isSetDriverId() {
  return this.driverId != null;
}

/**
 * Private; used by setFieldValue and by getFieldValue after right-sizing the buffer.
 */
private Data setPayload(ByteBuffer buffer) {
  this.payload = TBaseHelper.copyBinary(buffer);
  return this;
}

private boolean isSetPayload() {
  return this.payload != null;
}

/**
 * Setting the value also sets bit 1, so a dataVersionId of 0 still counts as present and is
 * written.
 */
public final Data setDataVersionId(short dataVersionId)
  {
    this.dataVersionId = dataVersionId;

    setDataVersionIdIsSet(true);
    return this;
  }

public final boolean isSetDataVersionId()
  {
    return EncodingUtils.testBit(this.__isset_bitfield, 1);
  }

public final void setDataVersionIdIsSet(boolean value)
  {
    this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 1, value);
  }

public final boolean isSetClientType()
  {
    return this.clientType != null;
  }

public final boolean isSetApplicationId()
  {
    return this.applicationId != null;
  }

/**
 * Only another Data can be equal; anything else, including null, gives false.
 */
@Override
  public boolean equals(Object that){
    if (that == null)
      return false;
    if (that instanceof Data)
      return this.equals((Data)that);
    return false;
  }

  /**
   * versionId is compared by value alone; every other field must be either absent on both sides or
   * present on both with equal values.
   */
  boolean equals(Data that)
  {
    if (that == null)
      return false;
    if (this.versionId != that.versionId)
      return false;

    boolean this_present_dataType = isSetDataType();
    boolean that_present_dataType = that.isSetDataType();
    if ((this_present_dataType) ||
        (that_present_dataType)) {
      if (!this_present_dataType)
        return false;
      if (!that_present_dataType)
        return false;
      if (!this.dataType.equals(that.dataType))
        return false;
    }

    boolean this_present_driverId = isSetDriverId();
    boolean that_present_driverId = that.isSetDriverId();
    if ((this_present_driverId) ||
        (that_present_driverId)) {
      if (!this_present_driverId)
        return false;
      if (!that_present_driverId)
        return false;
      if (!this.driverId.equals(that.driverId))
        return false;
    }

    boolean this_present_payload = isSetPayload();
    boolean that_present_payload = that.isSetPayload();
    if ((this_present_payload) ||
        (that_present_payload)) {
      if (!this_present_payload)
        return false;
      if (!that_present_payload)
        return false;
      // ByteBuffer.equals compares the remaining bytes, so two buffers with the same content but
      // different capacities are equal.
      if (!this.payload.equals(that.payload))
        return false;
    }

    boolean this_present_dataVersionId = isSetDataVersionId();
    boolean that_present_dataVersionId = that.isSetDataVersionId();
    if ((this_present_dataVersionId) ||
        (that_present_dataVersionId)) {
      if (!this_present_dataVersionId)
        return false;
      if (!that_present_dataVersionId)
        return false;
      if (this.dataVersionId != that.dataVersionId)
        return false;
    }

    boolean this_present_clientType = isSetClientType();
    boolean that_present_clientType = that.isSetClientType();
    if ((this_present_clientType) ||
        (that_present_clientType)) {
      if (!this_present_clientType)
        return false;
      if (!that_present_clientType)
        return false;
      if (!this.clientType.equals(that.clientType))
        return false;
    }

    boolean this_present_applicationId = isSetApplicationId();
    boolean that_present_applicationId = that.isSetApplicationId();
    if ((this_present_applicationId) ||
        (that_present_applicationId)) {
      if (!this_present_applicationId)
        return false;
      if (!that_present_applicationId)
        return false;
      if (!this.applicationId.equals(that.applicationId))
        return false;
    }
    return true;
  }

  /**
   * Builds a list of a presence flag plus, when present, the value for each field in field order,
   * and hashes that list, so fields that equals treats as absent add only false.
   */
  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    // versionId always counts as present here, matching equals, which compares it without checking
    // its bit.
    boolean present_versionId = true;
    list.add(Boolean.valueOf(present_versionId));
    if (present_versionId) {
      list.add(Short.valueOf(this.versionId));
    }

    boolean present_dataType = isSetDataType();
    list.add(Boolean.valueOf(present_dataType));
    if (present_dataType) {
      // Enums contribute their getValue() integer, so the hash does not depend on identity hash
      // codes of enum constants.
      list.add(Integer.valueOf(this.dataType.getValue()));
    }

    boolean present_driverId = isSetDriverId();
    list.add(Boolean.valueOf(present_driverId));
    if (present_driverId) {
      list.add(this.driverId);
    }

    boolean present_payload = isSetPayload();
    list.add(Boolean.valueOf(present_payload));
    if (present_payload) {
      list.add(this.payload);
    }

    boolean present_dataVersionId = isSetDataVersionId();
    list.add(Boolean.valueOf(present_dataVersionId));
    if (present_dataVersionId) {
      list.add(Short.valueOf(this.dataVersionId));
    }

    boolean present_clientType = isSetClientType();
    list.add(Boolean.valueOf(present_clientType));
    if (present_clientType) {
      list.add(Integer.valueOf(this.clientType.getValue()));
    }

    boolean present_applicationId = isSetApplicationId();
    list.add(Boolean.valueOf(present_applicationId));
    if (present_applicationId) {
      list.add(this.applicationId);
    }

    return list.hashCode();
  }

  /**
   * Orders field by field in id order: presence first, then value when both sides have it.
   */
  @Override
  public int compareTo(Data other) {
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean false sorts before true, so a struct missing a field sorts first; for example, one
    // without dataVersionId precedes an otherwise equal one that has it set.
    lastComparison = Boolean.valueOf(isSetVersionId()).compareTo(Boolean.valueOf(other.isSetVersionId()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetVersionId())
    {
      lastComparison = TBaseHelper.compareTo(this.versionId, other.versionId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDataType()).compareTo(Boolean.valueOf(other.isSetDataType()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDataType())
    {
      lastComparison = TBaseHelper.compareTo(this.dataType, other.dataType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDriverId()).compareTo(Boolean.valueOf(other.isSetDriverId()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDriverId())
    {
      lastComparison = TBaseHelper.compareTo(this.driverId, other.driverId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPayload()).compareTo(Boolean.valueOf(other.isSetPayload()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPayload())
    {
      lastComparison = TBaseHelper.compareTo(this.payload, other.payload);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDataVersionId()).compareTo(Boolean.valueOf(other.isSetDataVersionId()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetDataVersionId())
    {
      lastComparison = TBaseHelper.compareTo(this.dataVersionId, other.dataVersionId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetClientType()).compareTo(Boolean.valueOf(other.isSetClientType()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClientType())
    {
      lastComparison = TBaseHelper.compareTo(this.clientType, other.clientType);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetApplicationId()).compareTo(Boolean.valueOf(other.isSetApplicationId()));
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetApplicationId())
    {
      lastComparison = TBaseHelper.compareTo(this.applicationId, other.applicationId);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Delegates to whichever scheme matches the protocol's scheme class; a fresh scheme object is
   * made per call by the factory.
   */
  public void read(TProtocol iprot) throws TException {
    ((SchemeFactory)SCHEMES.get(iprot.getScheme())).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot)
    throws TException
  {
    ((SchemeFactory)SCHEMES.get(oprot.getScheme())).getScheme().write(oprot, this);
  }

  /**
   * The first four fields are always printed, even when null or unset; the three optional fields
   * appear only when set.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Data(");
    boolean first = true;

    sb.append("versionId:");
    sb.append(this.versionId);
    first = false;
    if (!first) sb.append(", ");
    sb.append("dataType:");
    if (this.dataType == null) {
      sb.append("null");
    } else {
      sb.append(this.dataType);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("driverId:");
    if (this.driverId == null) {
      sb.append("null");
    } else {
      sb.append(this.driverId);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("payload:");
    if (this.payload == null) {
      sb.append("null");
    } else {
      TBaseHelper.toString(this.payload, sb);
    }
    first = false;
    // From here the separator is needed because first was set false after payload, so each
    // optional field is preceded by ", ".
    if (isSetDataVersionId())
    {
      if (!first) sb.append(", ");
      sb.append("dataVersionId:");
      sb.append(this.dataVersionId);
      first = false;
    }
    if (isSetClientType())
    {
      if (!first) sb.append(", ");
      sb.append("clientType:");
      if (this.clientType == null) {
        sb.append("null");
      } else {
        sb.append(this.clientType);
      }
      first = false;
    }
    if (isSetApplicationId())
    {
      if (!first) sb.append(", ");
      sb.append("applicationId:");
      if (this.applicationId == null) {
        sb.append("null");
      } else {
        sb.append(this.applicationId);
      }
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * Checks the three required object fields; versionId is not checked here because the standard
   * read checks its bit separately and a short is never null.
   */
  public final void validate()
    throws TException
  {
    if (this.dataType == null) {
      throw new TProtocolException("Required field 'dataType' was not present! Struct: " + toString());
    }
    if (this.driverId == null) {
      throw new TProtocolException("Required field 'driverId' was not present! Struct: " + toString());
    }
    if (this.payload == null)
      throw new TProtocolException("Required field 'payload' was not present! Struct: " + toString());
  }

  /**
   * Returns null for an id outside 1 to 7, as findByThriftId does.
   */
  public DataField fieldForId(int fieldId) {
    return DataField.findByThriftId(fieldId);
  }

  /**
   * A null value unsets the field: object fields are nulled, and the short fields only lose their
   * isset bit while keeping their old value.
   */
  public void setFieldValue(DataField field, Object value) {
    switch (field) {
    case VERSION_ID:
      if (value == null) {
        this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 0);
      } else {
        this.versionId = (Short)value;
        setVersionIdIsSet(true);
      }
      break;
    case DATA_TYPE:
      if (value == null)
        this.dataType = null;
      else {
        this.dataType = (ZDRDataType)value;
      }
      break;
    case DRIVER_ID:
      if (value == null)
        this.driverId = null;
      else {
        this.driverId = (String)value;
      }
      break;
    case PAYLOAD:
      if (value == null)
        this.payload = null;
      else {
        // Routed through setPayload so the stored buffer is a copy rather than the caller's
        // buffer.
        setPayload((ByteBuffer)value);
      }
      break;
    case DATA_VERSION_ID:
      if (value == null)
        this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 1);
      else {
        // Goes through setDataVersionId so bit 1 is set along with the value.
        setDataVersionId(((Short)value).shortValue());
      }
      break;
    case CLIENT_TYPE:
      if (value == null)
        this.clientType = null;
      else {
        this.clientType = (ZDRClientType)value;
      }
      break;
    case APPLICATION_ID:
      if (value == null)
        this.applicationId = null;
      else
        this.applicationId = (String)value;
      break;
    default:
      break;
    }
  }

  /**
   * Shorts come back boxed; payload comes back as a byte array rather than a ByteBuffer.
   */
  public Object getFieldValue(DataField field)
  {
    switch (field) {
    case VERSION_ID:
      return this.versionId;
    case DATA_TYPE:
      return this.dataType;
    case DRIVER_ID:
      return this.driverId;
    case PAYLOAD:
      // The buffer is first replaced by a right-sized version so array() returns exactly the
      // payload's bytes; this mutates the stored payload as a side effect.
      setPayload(TBaseHelper.rightSize(this.payload));
      if (this.payload == null) {
        return null;
      }
      return this.payload.array();
    case DATA_VERSION_ID:
      return this.dataVersionId;
    case CLIENT_TYPE:
      return this.clientType;
    case APPLICATION_ID:
      return this.applicationId;
    default:
      throw new IllegalStateException();
    }
  }

  /**
   * A null field throws IllegalArgumentException; otherwise it answers with the same presence rule
   * each typed isSet method uses.
   */
  public boolean isSet(DataField field)
  {
    if (field == null) {
      throw new IllegalArgumentException();
    }
    switch (field) {
    case VERSION_ID:
      return isSetVersionId();
    case DATA_TYPE:
      return isSetDataType();
    case DRIVER_ID:
      return isSetDriverId();
    case PAYLOAD:
      return isSetPayload();
    case DATA_VERSION_ID:
      return isSetDataVersionId();
    case CLIENT_TYPE:
      return isSetClientType();
    case APPLICATION_ID:
      return isSetApplicationId();
    default:
      throw new IllegalStateException();
    }
  }

/**
 * Runs once on class load: registers both scheme factories so read and write can find them, then
 * builds and publishes the field metadata.
 */
static
  {
    SCHEMES.put(StandardScheme.class, new DataStandardSchemeFactory());
    SCHEMES.put(TupleScheme.class, new DataTupleSchemeFactory());

    DataField[] optionals = {DataField.DATA_VERSION_ID, DataField.CLIENT_TYPE, DataField.APPLICATION_ID};
    Map tmpMap = new EnumMap(DataField.class);
    // The second argument is the requirement code: 1 for the four fields that validate and the
    // versionId check enforce, 2 for the three optional fields.
    tmpMap.put(DataField.VERSION_ID, new FieldMetaData("versionId", (byte)1, new FieldValueMetaData((byte)6)));

    tmpMap.put(DataField.DATA_TYPE, new FieldMetaData("dataType", (byte)1, new EnumMetaData((byte)16, ZDRDataType.class)));

    tmpMap.put(DataField.DRIVER_ID, new FieldMetaData("driverId", (byte)1, new FieldValueMetaData((byte)11)));

    // The true flag marks payload as binary, although it shares the string wire type with
    // driverId.
    tmpMap.put(DataField.PAYLOAD, new FieldMetaData("payload", (byte)1, new FieldValueMetaData((byte)11, true)));

    tmpMap.put(DataField.DATA_VERSION_ID, new FieldMetaData("dataVersionId", (byte)2, new FieldValueMetaData((byte)6)));

    tmpMap.put(DataField.CLIENT_TYPE, new FieldMetaData("clientType", (byte)2, new EnumMetaData((byte)16, ZDRClientType.class)));

    tmpMap.put(DataField.APPLICATION_ID, new FieldMetaData("applicationId", (byte)2, new FieldValueMetaData((byte)11)));

    // Wrapped unmodifiable before being registered globally for Data.class, so callers cannot
    // alter the shared metadata.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(Data.class, metaDataMap);
  }

  /**
   * Hands out a new DataStandardScheme on every call, so no scheme state is shared between reads
   * or writes.
   */
  static final class DataStandardSchemeFactory
    implements SchemeFactory
  {
    @Override
    public final IScheme getScheme()
    {
      return new DataStandardScheme();
    }
  }

  /**
   * Field-tagged encoding: each field carries its id and type, so fields may arrive in any order
   * and unknown ones can be skipped.
   */
  static final class DataStandardScheme extends StandardScheme<Data>
  {
    @Override
    public final void read(TProtocol iprot, Data struct)
      throws TException
    {
      // Reads field headers until the stop marker, dispatching on the field id and checking the
      // wire type before reading the value.
      iprot.readStructBegin();
      while (true) {
        TField schemeField = iprot.readFieldBegin();
        if (schemeField.type == 0) break;
        // A known id with the wrong wire type, or an unknown id, is skipped rather than rejected,
        // so data written with extra fields still reads.
        switch (schemeField.id) {
        case 1:
          if (schemeField.type == 6) {
            struct.versionId = iprot.readI16();
            // The isset bit must be set here, because the versionId check after the loop relies on
            // it rather than on the value.
            struct.setVersionIdIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type); } break;
        case 2:
          if (schemeField.type == 8) {
            struct.dataType = ZDRDataType.findByValue(iprot.readI32());
          }
          else TProtocolUtil.skip(iprot, schemeField.type);

          break;
        case 3:
          if (schemeField.type == 11) {
            struct.driverId = iprot.readString();
          }
          else TProtocolUtil.skip(iprot, schemeField.type);

          break;
        case 4:
          if (schemeField.type == 11) {
            struct.payload = iprot.readBinary();
          }
          else TProtocolUtil.skip(iprot, schemeField.type);

          break;
        case 5:
          if (schemeField.type == 6) {
            struct.dataVersionId = iprot.readI16();
            struct.setDataVersionIdIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, schemeField.type); } break;
        case 6:
          if (schemeField.type == 8) {
            struct.clientType = ZDRClientType.findByValue(iprot.readI32());
          }
          else TProtocolUtil.skip(iprot, schemeField.type);

          break;
        case 7:
          if (schemeField.type == 11) {
            struct.applicationId = iprot.readString();
          }
          else TProtocolUtil.skip(iprot, schemeField.type);

          break;
        default:
          TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // versionId is checked separately because validate cannot tell an unset short from one
      // holding 0; the remaining required fields are then checked by validate.
      if (!struct.isSetVersionId()) {
        throw new TProtocolException("Required field 'versionId' was not found in serialized data! Struct: " + struct.toString());
      }

      struct.validate();
    }

    @Override
    public final void write(TProtocol oprot, Data struct) throws TException {
      // Validation runs before writeStructBegin, so a struct missing a required field throws
      // without writing any bytes.
      struct.validate();

      oprot.writeStructBegin(Data.STRUCT_DESC);
      // versionId is written unconditionally, even when its isset bit is clear.
      oprot.writeFieldBegin(Data.VERSION_ID_FIELD_DESC);
      oprot.writeI16(struct.versionId);
      oprot.writeFieldEnd();
      if (struct.dataType != null) {
        oprot.writeFieldBegin(Data.DATA_TYPE_FIELD_DESC);
        oprot.writeI32(struct.dataType.getValue());
        oprot.writeFieldEnd();
      }
      if (struct.driverId != null) {
        oprot.writeFieldBegin(Data.DRIVER_ID_FIELD_DESC);
        oprot.writeString(struct.driverId);
        oprot.writeFieldEnd();
      }
      if (struct.payload != null) {
        oprot.writeFieldBegin(Data.PAYLOAD_FIELD_DESC);
        oprot.writeBinary(struct.payload);
        oprot.writeFieldEnd();
      }
      // Optional fields are written only when present, so absent ones cost no bytes and read back
      // as unset.
      if (struct.isSetDataVersionId()) {
        oprot.writeFieldBegin(Data.DATA_VERSION_ID_FIELD_DESC);
        oprot.writeI16(struct.dataVersionId);
        oprot.writeFieldEnd();
      }
      if ((struct.clientType != null) && (struct.isSetClientType())) {
        oprot.writeFieldBegin(Data.CLIENT_TYPE_FIELD_DESC);
        oprot.writeI32(struct.clientType.getValue());
        oprot.writeFieldEnd();
      }
      if ((struct.applicationId != null) && (struct.isSetApplicationId())) {
        oprot.writeFieldBegin(Data.APPLICATION_ID_FIELD_DESC);
        oprot.writeString(struct.applicationId);
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  /**
   * Hands out a new DataTupleScheme on every call.
   */
  static final class DataTupleSchemeFactory implements SchemeFactory
  {
    @Override
    public final IScheme getScheme()
    {
      return new DataTupleScheme();
    }
  }

  /**
   * Compact encoding with no field headers: the four required fields in fixed order, then a 3-bit
   * set saying which optional fields follow. Write and read must keep exactly the same order.
   */
  static final class DataTupleScheme extends TupleScheme<Data> {
    @Override
    public final void write(TProtocol prot, Data struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol)prot;
      oprot.writeI16(struct.versionId);
      // dataType must be non-null here, since getValue() is called on it directly and this write
      // runs no validate.
      oprot.writeI32(struct.dataType.getValue());
      oprot.writeString(struct.driverId);
      oprot.writeBinary(struct.payload);
      // Bit 0 is dataVersionId, bit 1 clientType, bit 2 applicationId; for example, with only
      // applicationId set the set is {2} and only that string follows.
      BitSet optionals = new BitSet();
      if (struct.isSetDataVersionId()) {
        optionals.set(0);
      }
      if (struct.isSetClientType()) {
        optionals.set(1);
      }
      if (struct.isSetApplicationId()) {
        optionals.set(2);
      }
      // Writes the three flag bits before any optional value so the reader knows which values to
      // expect.
      oprot.writeBitSet(optionals, 3);
      if (struct.isSetDataVersionId()) {
        oprot.writeI16(struct.dataVersionId);
      }
      if (struct.isSetClientType()) {
        oprot.writeI32(struct.clientType.getValue());
      }
      if (struct.isSetApplicationId())
        oprot.writeString(struct.applicationId);
    }

    /**
     * Mirrors write step for step; it does not run validate or the versionId check that the
     * standard read performs.
     */
    @Override
    public final void read(TProtocol prot, Data struct)
      throws TException
    {
      TTupleProtocol iprot = (TTupleProtocol)prot;
      struct.versionId = iprot.readI16();
      // versionId is always present in tuple form, so its bit is set unconditionally.
      struct.setVersionIdIsSet(true);
      struct.dataType = ZDRDataType.findByValue(iprot.readI32());
      struct.driverId = iprot.readString();
      struct.payload = iprot.readBinary();
      // Must request the same width of 3 that write used, or the optional values would be misread.
      BitSet incoming = iprot.readBitSet(3);
      if (incoming.get(0)) {
        struct.dataVersionId = iprot.readI16();
        struct.setDataVersionIdIsSet(true);
      }
      if (incoming.get(1)) {
        struct.clientType = ZDRClientType.findByValue(iprot.readI32());
      }
      if (incoming.get(2))
        struct.applicationId = iprot.readString();
    }
  }

  /**
   * Links each field's Thrift id and name to a constant; the ids must match the field descriptors
   * and the scheme case labels.
   */
  public static enum DataField implements TFieldIdEnum {
    VERSION_ID((short)1, "versionId"), 
    DATA_TYPE((short)2, "dataType"), 
    DRIVER_ID((short)3, "driverId"), 
    PAYLOAD((short)4, "payload"), 
    DATA_VERSION_ID((short)5, "dataVersionId"), 
    CLIENT_TYPE((short)6, "clientType"), 
    APPLICATION_ID((short)7, "applicationId");

    /**
     * Filled with every constant by name in the enum's static block below.
     */
    private static final Map<String, DataField> byName = new HashMap();
    private final short _thriftId;
    private final String _fieldName;

    /**
     * Maps a wire id to its constant; any id other than 1 to 7 gives null, for example 8 returns
     * null.
     */
    public static DataField findByThriftId(int fieldId)
    {
      switch (fieldId) {
      case 1:
        return VERSION_ID;
      case 2:
        return DATA_TYPE;
      case 3:
        return DRIVER_ID;
      case 4:
        return PAYLOAD;
      case 5:
        return DATA_VERSION_ID;
      case 6:
        return CLIENT_TYPE;
      case 7:
        return APPLICATION_ID;
      }
      return null;
    }

    private DataField(short thriftId, String fieldName) {
      this._thriftId = thriftId;
      this._fieldName = fieldName;
    }

    public final short getThriftFieldId() {
      return this._thriftId;
    }

    public final String getFieldName() {
      return this._fieldName;
    }

    /**
     * Runs once when the enum loads, after all constants exist, so every field name ends up in
     * byName.
     */
    static
    {
      for (DataField field : EnumSet.allOf(DataField.class))
        byName.put(field.getFieldName(), field);
    }
  }
}
