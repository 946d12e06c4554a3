package com.gallevo.sdk.utilities;

import android.util.Log;

import com.gallevo.sdk.data.DataPoint;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

public class ReflectionUtility {

    public static Field[] getDataPointFields(Class<? extends DataPoint> dataPointType) {
        return getDataPointFields(dataPointType, true);
    }

    /**
     * Returns a Field[] with the declared fields of dataPointType and its superclasses
     * up to and including DataPoint. Fields of the given class come first, followed by
     * those of each superclass in turn.
     * @param dataPointType class whose fields are collected
     * @param ignoreTransientField whether transient fields are left out
     * @return the collected fields, or null on a SecurityException
     */
    public static Field[] getDataPointFields(Class<? extends DataPoint> dataPointType,
                                             boolean ignoreTransientField) {
        ArrayList<Field> fieldArray = new ArrayList<>();
        try {
            Class curDataPointType = dataPointType;
            while (null != curDataPointType) {
                if (ignoreTransientField) {
                    Field[] declaredFields = curDataPointType.getDeclaredFields();
                    ArrayList<Field> nonTransientFields = new ArrayList<>();

                    for (int ndx=0; ndx<declaredFields.length; ndx++) {
                        Field field = declaredFields[ndx];
                        // Static fields are still included.
                        boolean isTransient = Modifier.isTransient(field.getModifiers());
                        if (!isTransient) {
                            nonTransientFields.add(field);
                        }
                    }

                    fieldArray.addAll(nonTransientFields);
                } else {
                    fieldArray.addAll(Arrays.asList(curDataPointType.getDeclaredFields()));
                }

                // The names are compared rather than the classes; the walk stops after the fields
                // of DataPoint are added, so Object's fields are never included.
                if (curDataPointType.getName().equals(DataPoint.class.getName())) {
                    break;
                } else {
                    curDataPointType = curDataPointType.getSuperclass();
                }
            }
            return fieldArray.toArray(new Field[fieldArray.size()]);
        } catch (SecurityException e) {
            Log.d("GallevoSDKDebug", "Security Exception in " + dataPointType.getName());
            return null;
        }
    }
}
