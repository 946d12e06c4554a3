/*
 * Base for every uploadable record. It holds a timestamp, defines equality by that timestamp
 * alone, requires each subclass to report an upload size, and turns the object into a
 * name-to-value map by reflection.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.GallevoUtils;
import com.gallevo.sdk.utilities.GallevoParcelable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public abstract class DataPoint extends GallevoParcelable {

    public long timestamp;

    public DataPoint() {
    }

    /**
     * Copies only the timestamp. Subclass copy constructors chain here and then copy their own
     * fields.
     */
    public DataPoint(DataPoint dataPoint) {
        this.timestamp = dataPoint.timestamp;
    }

    public abstract int uploadSizeBytes();

    @Override
    public boolean equals(Object that) {
        // Any two DataPoints with the same timestamp are equal here, even across subclasses.
        // Subclasses narrow this with their own instanceof checks.
        if (that instanceof DataPoint) {
            DataPoint data = (DataPoint)that;
            if (this.timestamp == data.timestamp) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ((Long)timestamp).hashCode();
    }

    public Map<String, Object> asMapForUpload() {
        Map<String, Object> map = new HashMap<String, Object>();
        Class<? extends DataPoint> aClass = this.getClass();
        // Only fields returned by getPersistentFields are mapped. Field types other than String,
        // int, long, boolean, double, float and enums are skipped.
        Field[] fields = GallevoUtils.getPersistentFields(aClass);
        // An IllegalAccessException ends the loop, and the entries put before it are still
        // returned.
        try {
            for (Field field : fields) {
                Class<?> type = field.getType();
                if (String.class.isAssignableFrom(type)) {
                    map.put(field.getName(), field.get(this));
                } else if (type == int.class) {
                    map.put(field.getName(), field.getInt(this));
                } else if (type == long.class) {
                    map.put(field.getName(), field.getLong(this));
                } else if (type == boolean.class) {
                    map.put(field.getName(), field.getBoolean(this));
                } else if (type == double.class) {
                    map.put(field.getName(), field.getDouble(this));
                } else if (type == float.class) {
                    map.put(field.getName(), field.getFloat(this));
                } else if (type.isEnum()) {
                    // A null enum field is mapped as null, as a null String is.
                    Enum value = (Enum)field.get(this);
                    map.put(field.getName(), null == value ? null : value.name());
                }
            }
        } catch (IllegalAccessException e) {
        }
        return map;
    }
}
