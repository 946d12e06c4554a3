/*
 * Parcels a subclass by writing its class name and then each public field in name order. It reads
 * the object back by creating that class through its no-argument constructor and filling the same
 * fields in the same order. Writer and reader must sort and filter fields identically, because the
 * parcel holds no field names.
 */
package com.gallevo.sdk.utilities;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Parcelable that writes and reads its public fields by reflection, in field name order.
 */
public abstract class GallevoParcelable implements Parcelable {

  /**
   * Name order gives the same field sequence on both sides, since getFields returns fields in no
   * fixed order.
   */
  private static Comparator<Field> compareMemberByName = new FieldNameComparator();

  @Override
  public int describeContents() {
    // No file descriptors are written.
    return 0;
  }

  /**
   * One creator serves every subclass; the class to build is chosen from the name stored in the
   * parcel.
   */
  public static final Parcelable.Creator<GallevoParcelable> CREATOR
      = new Parcelable.Creator<GallevoParcelable>() {
    public GallevoParcelable createFromParcel(Parcel in) {
      return parseParcel(in);
    }

    public GallevoParcelable[] newArray(int size) {
      return new GallevoParcelable[size];
    }
  };

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.getClass().getName());
    // getFields also returns inherited and static public fields; fields of types not handled
    // below, such as CREATOR, are skipped on both sides.
    Field[] fields = this.getClass().getFields();
    Arrays.sort(fields, GallevoParcelable.compareMemberByName);
    try {
      for (Field member : fields) {
        Class<?> memberType = member.getType();
        if (String.class.isAssignableFrom(memberType)) {
          dest.writeString((String) member.get(this));
        } else if (memberType == int.class) {
          dest.writeInt(member.getInt(this));
        } else if (memberType == long.class) {
          dest.writeLong(member.getLong(this));
        } else if (memberType == boolean.class) {
          // Booleans go out as one byte, 1 or 0; reading treats only 1 as true.
          dest.writeByte(member.getBoolean(this) ? (byte) 1 : (byte) 0);
        } else if (memberType == double.class) {
          dest.writeDouble(member.getDouble(this));
        } else if (memberType == float.class) {
          dest.writeFloat(member.getFloat(this));
        } else if (memberType.isEnum()) {
          Enum<?> enumInstance = (Enum<?>) member.get(this);
          // Enums travel as their constant name and come back through Enum.valueOf.
          dest.writeString(enumInstance.name());
        }
      }
    } catch (IllegalAccessException e) {
    }
  }

  protected static void hydrate(GallevoParcelable message, Parcel in) {
    try {
      Field[] fields = message.getClass().getFields();
      Arrays.sort(fields, GallevoParcelable.compareMemberByName);
      for (Field field : fields) {
        Class<?> fieldType = field.getType();
        if (String.class.isAssignableFrom(fieldType)) {
          field.set(message, in.readString());
        } else if (fieldType == int.class) {
          field.set(message, in.readInt());
        } else if (fieldType == long.class) {
          field.set(message, in.readLong());
        } else if (fieldType == boolean.class) {
          field.set(message, (in.readByte() == 1));
        } else if (fieldType == double.class) {
          field.set(message, in.readDouble());
        } else if (fieldType == float.class) {
          field.set(message, in.readFloat());
        } else if (fieldType.isEnum()) {
          field.set(message, Enum.valueOf((Class<Enum>) field.getType(), in.readString()));
        }
      }
    } catch (IllegalAccessException e) {
    }
  }

  /**
   * Returns null when the class is missing or abstract, or has no accessible no-argument
   * constructor; a failure inside hydrate returns the partly filled object.
   */
  private static GallevoParcelable parseParcel(Parcel inParcel) {
    GallevoParcelable value = null;
    try {
      String className = inParcel.readString();
      value = (GallevoParcelable) Class.forName(className).newInstance();
      GallevoParcelable.hydrate(value, inParcel);
    } catch (ClassNotFoundException e) {
    } catch (InstantiationException e) {
    } catch (IllegalAccessException e) {
    }
    return value;
  }

  static final class FieldNameComparator implements Comparator<Field> {
    @Override
    public final int compare(Field a, Field b) {
      // The comparison is case-sensitive over UTF-16 values, so "Zeta" sorts before "alpha".
      return a.getName().compareTo(b.getName());
    }
  }
}
