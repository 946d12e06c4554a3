/*
 * Holds a four-string Thrift record made of a required applicationId and three optional AWS
 * credential strings, and converts it to and from Thrift protocols. The read and write methods
 * look up a scheme factory by the protocol's scheme class. The standard scheme then walks tagged
 * fields, and the tuple scheme writes a compact positional layout guarded by a bit set. Presence
 * of a field means only that its public field is non-null, so the equals, hashCode, compareTo,
 * toString and both schemes all agree on which fields exist. The standard scheme calls validate
 * after reading and before writing, which enforces that applicationId is present.
 */
package com.gallevo.sdk.thrift;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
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

public class SdkKey implements Serializable, Cloneable, Comparable<SdkKey>, TBase<SdkKey, SdkKey.Fields> {
    /**
     * Struct descriptor whose name, SDKKey, is what the standard scheme passes to
     * writeStructBegin.
     */
    private static final TStruct STRUCT_DESC;
    private static final TField APPLICATION_ID_FIELD_DESC;
    private static final TField AWS_ACCESS_KEY_FIELD_DESC;
    private static final TField AWS_SECRET_KEY_FIELD_DESC;
    private static final TField AWS_HANDLE_FIELD_DESC;
    /**
     * Keyed by StandardScheme.class and TupleScheme.class, the two values a TProtocol reports from
     * getScheme, so read and write can select the matching serializer.
     */
    private static final Map<Class<? extends IScheme>, SchemeFactory> SCHEME_FACTORIES;
    /**
     * Per-field metadata, registered globally with FieldMetaData in the static block so reflective
     * Thrift code can look up this struct's field names, requirement levels and types.
     */
    private static Map<Fields, FieldMetaData> metadataMap;

    /**
     * Public and mutable; assigning null is the same as unsetting the field for every presence
     * check in this class.
     */
    public String applicationId;
    public String awsAccessKey;
    public String awsSecretKey;
    public String awsHandle;

    static {
        STRUCT_DESC = new TStruct("SDKKey");
        // Type byte 11 is Thrift's STRING type, and ids 1 to 4 must match the case labels in the
        // standard scheme's read switch and in Fields.findByThriftId.
        APPLICATION_ID_FIELD_DESC = new TField("applicationId",
                (byte) 11, (short) 1);
        AWS_ACCESS_KEY_FIELD_DESC = new TField("awsAccessKey",
                (byte) 11, (short) 2);
        AWS_SECRET_KEY_FIELD_DESC = new TField("awsSecretKey",
                (byte) 11, (short) 3);
        AWS_HANDLE_FIELD_DESC = new TField("awsHandle",
                (byte) 11, (short) 4);
        SCHEME_FACTORIES = new HashMap<Class<? extends IScheme>, SchemeFactory>();
        SCHEME_FACTORIES.put(StandardScheme.class, new StandardSchemeFactory());
        SCHEME_FACTORIES.put(TupleScheme.class, new TupleSchemeFactory());
        Fields[] optionals = { Fields.AWS_ACCESS_KEY, Fields.AWS_SECRET_KEY, Fields.AWS_HANDLE };
        Map<Fields, FieldMetaData> tmpMap = new EnumMap<Fields, FieldMetaData>(Fields.class);
        // Requirement byte 1 marks applicationId as REQUIRED and byte 2 marks the other three as
        // OPTIONAL, mirroring what validate and the tuple bit set enforce.
        tmpMap.put(Fields.APPLICATION_ID, new FieldMetaData("applicationId", (byte) 1, new FieldValueMetaData((byte) 11)));
        tmpMap.put(Fields.AWS_ACCESS_KEY, new FieldMetaData("awsAccessKey", (byte) 2, new FieldValueMetaData((byte) 11)));
        tmpMap.put(Fields.AWS_SECRET_KEY, new FieldMetaData("awsSecretKey", (byte) 2, new FieldValueMetaData((byte) 11)));
        tmpMap.put(Fields.AWS_HANDLE, new FieldMetaData("awsHandle", (byte) 2, new FieldValueMetaData((byte) 11)));
        // Wrapped unmodifiable so the registered map cannot be changed by callers after class
        // initialisation.
        metadataMap = Collections.unmodifiableMap(tmpMap);
        FieldMetaData.addStructMetaDataMap(SdkKey.class, metadataMap);
    }

    /**
     * A field counts as set exactly when it is non-null; there is no separate isset bit for object
     * fields.
     */
    public final boolean isAwsAccessKeySet() {
        return awsAccessKey != null;
    }

    public final boolean isAwsSecretKeySet() {
        return awsSecretKey != null;
    }

    public final boolean isAwsHandleSet() {
        return awsHandle != null;
    }

    public SdkKey() {
    }

    private boolean isApplicationIdSet() {
        return applicationId != null;
    }

    /**
     * Copies the four references; since Strings are immutable, sharing them gives an independent
     * copy for deepCopy.
     */
    private SdkKey(SdkKey copy) {
        if (copy.isApplicationIdSet()) {
            applicationId = copy.applicationId;
        }

        if (copy.isAwsAccessKeySet()) {
            awsAccessKey = copy.awsAccessKey;
        }

        if (copy.isAwsSecretKeySet()) {
            awsSecretKey = copy.awsSecretKey;
        }

        if (copy.isAwsHandleSet()) {
            awsHandle = copy.awsHandle;
        }
    }

    public TBase deepCopy() {
        return new SdkKey(this);
    }

    /**
     * Nulls every field, which makes all four isSet checks false and leaves the struct failing
     * validate until applicationId is assigned again.
     */
    public void clear() {
        applicationId = null;
        awsAccessKey = null;
        awsSecretKey = null;
        awsHandle = null;
    }

    /**
     * Reflective setter used through the TBase interface; a non-String value fails the cast with
     * ClassCastException, and a null value unsets the field.
     */
    public void setFieldValue(Fields field, Object value) {
        switch (field) {
            case APPLICATION_ID:
                if (value == null) {
                    applicationId = null;
                } else {
                    applicationId = (String) value;
                }
                break;
            case AWS_ACCESS_KEY:
                if (value == null) {
                    awsAccessKey = null;
                } else {
                    awsAccessKey = (String) value;
                }
                break;
            case AWS_SECRET_KEY:
                if (value == null) {
                    awsSecretKey = null;
                } else {
                    awsSecretKey = (String) value;
                }
                break;
            case AWS_HANDLE:
                if (value == null) {
                    awsHandle = null;
                } else {
                    awsHandle = (String) value;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null field argument fails in the switch itself with a NullPointerException, unlike isSet,
     * which checks for null explicitly.
     */
    public Object getFieldValue(Fields field) {
        switch (field) {
            case APPLICATION_ID:
                return applicationId;
            case AWS_ACCESS_KEY:
                return awsAccessKey;
            case AWS_SECRET_KEY:
                return awsSecretKey;
            case AWS_HANDLE:
                return awsHandle;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Rejects a null field up front with IllegalArgumentException, then delegates to the per-field
     * null checks.
     */
    public boolean isSet(Fields field) {
        if (field == null) {
            throw new IllegalArgumentException();
        }
        switch (field) {
            case APPLICATION_ID:
                return isApplicationIdSet();
            case AWS_ACCESS_KEY:
                return isAwsAccessKeySet();
            case AWS_SECRET_KEY:
                return isAwsSecretKeySet();
            case AWS_HANDLE:
                return isAwsHandleSet();
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Returns null for ids other than 1 to 4, which callers must handle for unknown wire fields.
     */
    public Fields fieldForId(int fieldId) {
        return Fields.findByThriftId(fieldId);
    }

    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that instanceof SdkKey) {
            return equals((SdkKey) that);
        }
        return false;
    }

    /**
     * Compares field by field. When exactly one side has a field set, the two are unequal. When
     * both have it set, the strings must be equal. Two unset fields count as a match, so two
     * cleared structs are equal.
     */
    private boolean equals(SdkKey that) {
        if (that == null) {
            return false;
        }

        boolean this_present_applicationId = isApplicationIdSet();
        boolean that_present_applicationId = that.isApplicationIdSet();
        if ((this_present_applicationId || that_present_applicationId)) {
            if (!(this_present_applicationId && that_present_applicationId)) {
                return false;
            }
            if (!applicationId.equals(that.applicationId)) {
                return false;
            }
        }

        boolean this_present_awsAccessKey = isAwsAccessKeySet();
        boolean that_present_awsAccessKey = that.isAwsAccessKeySet();
        if ((this_present_awsAccessKey || that_present_awsAccessKey)) {
            if (!(this_present_awsAccessKey && that_present_awsAccessKey)) {
                return false;
            }
            if (!awsAccessKey.equals(that.awsAccessKey)) {
                return false;
            }
        }

        boolean this_present_awsSecretKey = isAwsSecretKeySet();
        boolean that_present_awsSecretKey = that.isAwsSecretKeySet();
        if ((this_present_awsSecretKey || that_present_awsSecretKey)) {
            if (!(this_present_awsSecretKey && that_present_awsSecretKey)) {
                return false;
            }
            if (!awsSecretKey.equals(that.awsSecretKey)) {
                return false;
            }
        }

        boolean this_present_awsHandle = isAwsHandleSet();
        boolean that_present_awsHandle = that.isAwsHandleSet();
        if ((this_present_awsHandle || that_present_awsHandle)) {
            if (!(this_present_awsHandle && that_present_awsHandle)) {
                return false;
            }
            if (!awsHandle.equals(that.awsHandle)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Hashes a list of presence flags interleaved with present values, so it stays consistent with
     * equals; for example, only applicationId "a" set hashes the list [true, "a", false, false,
     * false].
     */
    public int hashCode() {
        List<Object> list = new ArrayList<Object>();

        boolean present_applicationId = isApplicationIdSet();
        list.add(present_applicationId);
        if (present_applicationId) {
            list.add(applicationId);
        }

        boolean present_awsAccessKey = isAwsAccessKeySet();
        list.add(present_awsAccessKey);
        if (present_awsAccessKey) {
            list.add(awsAccessKey);
        }

        boolean present_awsSecretKey = isAwsSecretKeySet();
        list.add(present_awsSecretKey);
        if (present_awsSecretKey) {
            list.add(awsSecretKey);
        }

        boolean present_awsHandle = isAwsHandleSet();
        list.add(present_awsHandle);
        if (present_awsHandle) {
            list.add(awsHandle);
        }

        return list.hashCode();
    }

    /**
     * Orders by field id. For each field, an unset value sorts before a set one because Boolean
     * false compares below true, and then the set values are compared. For example, if both have
     * equal applicationIds and only the other has awsAccessKey, the result is -1. A null argument
     * throws NullPointerException at getClass.
     */
    public int compareTo(SdkKey other) {
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;

        lastComparison = Boolean.valueOf(isApplicationIdSet())
                .compareTo(Boolean.valueOf(other.isApplicationIdSet()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isApplicationIdSet()) {
            lastComparison = TBaseHelper.compareTo(applicationId, other.applicationId);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isAwsAccessKeySet())
                .compareTo(Boolean.valueOf(other.isAwsAccessKeySet()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isAwsAccessKeySet()) {
            lastComparison = TBaseHelper.compareTo(awsAccessKey, other.awsAccessKey);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isAwsSecretKeySet())
                .compareTo(Boolean.valueOf(other.isAwsSecretKeySet()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isAwsSecretKeySet()) {
            lastComparison = TBaseHelper.compareTo(awsSecretKey, other.awsSecretKey);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.valueOf(isAwsHandleSet())
                .compareTo(Boolean.valueOf(other.isAwsHandleSet()));
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isAwsHandleSet()) {
            lastComparison = TBaseHelper.compareTo(awsHandle, other.awsHandle);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    public void read(TProtocol iprot) throws TException {
        // Dispatches on the protocol's scheme class; a fresh scheme object is created per call by
        // the factory.
        SCHEME_FACTORIES.get(iprot.getScheme()).getScheme().read(iprot, this);
    }

    public void write(TProtocol oprot) throws TException {
        SCHEME_FACTORIES.get(oprot.getScheme()).getScheme().write(oprot, this);
    }

    /**
     * applicationId is always printed, null or not, while each optional field appears only when
     * set. For example, the output is SDKKey(applicationId:app, awsHandle:h) when only the handle
     * is also set.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("SDKKey(");
        boolean first = true;

        sb.append("applicationId:");
        if (applicationId == null) {
            sb.append("null");
        } else {
            sb.append(applicationId);
        }
        // Set to false unconditionally because applicationId is always emitted, so every following
        // optional field is preceded by a comma.
        first = false;
        if (isAwsAccessKeySet()) {
            if (!first) sb.append(", ");
            sb.append("awsAccessKey:");
            if (awsAccessKey == null) {
                sb.append("null");
            } else {
                sb.append(awsAccessKey);
            }
            first = false;
        }
        if (isAwsSecretKeySet()) {
            if (!first) sb.append(", ");
            sb.append("awsSecretKey:");
            if (awsSecretKey == null) {
                sb.append("null");
            } else {
                sb.append(awsSecretKey);
            }
            first = false;
        }
        if (isAwsHandleSet()) {
            if (!first) sb.append(", ");
            sb.append("awsHandle:");
            if (awsHandle == null) {
                sb.append("null");
            } else {
                sb.append(awsHandle);
            }
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Checks only the required applicationId; the optional fields may all be null. The message
     * embeds toString, so it carries every set field's value.
     */
    public final void validate() throws TException {
        if (applicationId == null) {
            throw new TProtocolException(
                    "Required field 'applicationId' was not present! Struct: " + toString());
        }
    }

    static final class StandardSchemeFactory implements SchemeFactory {

        private StandardSchemeFactory() {
        }

        public final IScheme getScheme() {
            return new SdkKeyStandardScheme();
        }
    }

    static final class SdkKeyStandardScheme extends StandardScheme<SdkKey> {

        private SdkKeyStandardScheme() {
        }

        /**
         * Reads tagged fields until a STOP marker and does not clear the struct first, so any
         * field absent from the stream keeps its previous value.
         */
        public final void read(TProtocol iprot, SdkKey struct) throws TException {
            TField schemeField;
            iprot.readStructBegin();
            while (true) {
                schemeField = iprot.readFieldBegin();
                // Type 0 is Thrift's STOP marker, which ends the struct's field list.
                if (schemeField.type == 0) {
                    break;
                }
                switch (schemeField.id) {
                    case 1:
                        // A field with the expected id but not the STRING type is skipped rather
                        // than rejected, leaving the Java field untouched.
                        if (schemeField.type == 11) {
                            struct.applicationId = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 2:
                        if (schemeField.type == 11) {
                            struct.awsAccessKey = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 3:
                        if (schemeField.type == 11) {
                            struct.awsSecretKey = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 4:
                        if (schemeField.type == 11) {
                            struct.awsHandle = iprot.readString();
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    // Unknown field ids are skipped, so peers that send extra fields can still be
                    // parsed.
                    default:
                        TProtocolUtil.skip(iprot, schemeField.type);
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();

            // Runs after the whole struct is consumed, so a stream lacking field 1 is fully read
            // and then rejected with TProtocolException.
            struct.validate();
        }

        public final void write(TProtocol oprot, SdkKey struct) throws TException {
            // Validating first means a struct without applicationId throws before any bytes are
            // written, rather than producing a partial struct.
            struct.validate();

            oprot.writeStructBegin(SdkKey.STRUCT_DESC);
            if (struct.applicationId != null) {
                oprot.writeFieldBegin(APPLICATION_ID_FIELD_DESC);
                oprot.writeString(struct.applicationId);
                oprot.writeFieldEnd();
            }
            // Null optional fields are simply omitted from the output; the inner set check repeats
            // the same null test.
            if (struct.awsAccessKey != null) {
                if (struct.isAwsAccessKeySet()) {
                    oprot.writeFieldBegin(AWS_ACCESS_KEY_FIELD_DESC);
                    oprot.writeString(struct.awsAccessKey);
                    oprot.writeFieldEnd();
                }
            }
            if (struct.awsSecretKey != null) {
                if (struct.isAwsSecretKeySet()) {
                    oprot.writeFieldBegin(AWS_SECRET_KEY_FIELD_DESC);
                    oprot.writeString(struct.awsSecretKey);
                    oprot.writeFieldEnd();
                }
            }
            if (struct.awsHandle != null) {
                if (struct.isAwsHandleSet()) {
                    oprot.writeFieldBegin(AWS_HANDLE_FIELD_DESC);
                    oprot.writeString(struct.awsHandle);
                    oprot.writeFieldEnd();
                }
            }
            // The STOP field tells the reader's loop where the struct ends.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }

    static final class TupleSchemeFactory implements SchemeFactory {

        private TupleSchemeFactory() {
        }

        public final IScheme getScheme() {
            return new SdkKeyTupleScheme();
        }
    }

    /**
     * Positional encoding with no field ids or types. It writes applicationId, then a three-bit
     * presence set, then only the present optional strings in bit order. Reader and writer must
     * use the same bit assignments.
     */
    static final class SdkKeyTupleScheme extends TupleScheme<SdkKey> {

        private SdkKeyTupleScheme() {
        }

        /**
         * Unlike the standard scheme, this path does not call validate, and applicationId is
         * written unconditionally.
         */
        public final void write(TProtocol prot, SdkKey struct) throws TException {
            TTupleProtocol oprot = (TTupleProtocol) prot;
            oprot.writeString(struct.applicationId);
            // Bit 0 is awsAccessKey, bit 1 is awsSecretKey and bit 2 is awsHandle. For example, if
            // only awsHandle is set, bit 2 alone is on and a single optional string follows.
            BitSet optionals = new BitSet();
            if (struct.isAwsAccessKeySet()) {
                optionals.set(0);
            }
            if (struct.isAwsSecretKeySet()) {
                optionals.set(1);
            }
            if (struct.isAwsHandleSet()) {
                optionals.set(2);
            }
            // The width of 3 must match readBitSet(3) on the read side, or the following strings
            // would be misaligned.
            oprot.writeBitSet(optionals, 3);
            // Values are written in the same order as the bit indices, because the reader consumes
            // them positionally.
            if (struct.isAwsAccessKeySet()) {
                oprot.writeString(struct.awsAccessKey);
            }
            if (struct.isAwsSecretKeySet()) {
                oprot.writeString(struct.awsSecretKey);
            }
            if (struct.isAwsHandleSet()) {
                oprot.writeString(struct.awsHandle);
            }
        }

        /**
         * Reads applicationId unconditionally because the writer always puts it first. Optional
         * fields whose bit is off are left unchanged, not cleared.
         */
        public final void read(TProtocol prot, SdkKey struct) throws TException {
            TTupleProtocol iprot = (TTupleProtocol) prot;
            struct.applicationId = iprot.readString();
            BitSet incoming = iprot.readBitSet(3);
            if (incoming.get(0)) {
                struct.awsAccessKey = iprot.readString();
            }
            if (incoming.get(1)) {
                struct.awsSecretKey = iprot.readString();
            }
            if (incoming.get(2)) {
                struct.awsHandle = iprot.readString();
            }
        }
    }

    /**
     * Maps each Thrift field id and wire name to a constant, and the TBase methods switch on these
     * constants.
     */
    public enum Fields implements TFieldIdEnum {
        APPLICATION_ID((short) 1, "applicationId"),
        AWS_ACCESS_KEY((short) 2, "awsAccessKey"),
        AWS_SECRET_KEY((short) 3, "awsSecretKey"),
        AWS_HANDLE((short) 4, "awsHandle");

        /**
         * Filled once in the static block below with each constant keyed by its field name.
         */
        private static final Map<String, Fields> BY_NAME = new HashMap<String, Fields>();

        static {
            for (Fields field : EnumSet.allOf(Fields.class)) {
                BY_NAME.put(field.getFieldName(), field);
            }
        }

        private final short thriftFieldId;
        private final String fieldName;

        private Fields(short thriftFieldId, String fieldName) {
            this.thriftFieldId = thriftFieldId;
            this.fieldName = fieldName;
        }

        /**
         * Uses a switch over the same ids as the field descriptors; any other id, including 0 or
         * negative values, yields null.
         */
        public static Fields findByThriftId(int fieldId) {
            switch (fieldId) {
                case 1:
                    return APPLICATION_ID;
                case 2:
                    return AWS_ACCESS_KEY;
                case 3:
                    return AWS_SECRET_KEY;
                case 4:
                    return AWS_HANDLE;
                default:
                    return null;
            }
        }

        public final short getThriftFieldId() {
            return thriftFieldId;
        }

        public final String getFieldName() {
            return fieldName;
        }
    }
}
