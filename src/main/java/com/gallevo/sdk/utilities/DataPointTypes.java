/*
 * Holds two fixed class lists: every data point type, and the subset that UploadScheduler sends,
 * in the order it sends them. The getters return the lists themselves, so a change made by one
 * caller affects every later user.
 */
package com.gallevo.sdk.utilities;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.Battery;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.DataPoint;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Geofence;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;

public final class DataPointTypes {
  private static ArrayList<Class<? extends DataPoint>> allTypes;

  private static ArrayList<Class<? extends DataPoint>> uploadTypes;

  static {
    allTypes = new ArrayList<Class<? extends DataPoint>>();

    allTypes.add(Battery.class);
    allTypes.add(ClientSnapshot.class);
    allTypes.add(Driver.class);
    allTypes.add(Event.class);
    allTypes.add(Geofence.class);
    allTypes.add(GPS.class);
    allTypes.add(Motion.class);
    allTypes.add(AccidentMotion.class);
    allTypes.add(Trip.class);
    allTypes.add(PartialTrip.class);
    allTypes.add(RecognizedActivity.class);

    // Leaves out PartialTrip and ClientSnapshot; UploadScheduler uploads ClientSnapshot on its own
    // at the end of each pass.
    uploadTypes = new ArrayList<Class<? extends DataPoint>>();

    // Order here is the upload order, so a pass cut short by lost connectivity or failed uploads
    // skips every type after that point.
    uploadTypes.add(Battery.class);
    uploadTypes.add(Driver.class);
    uploadTypes.add(Event.class);
    uploadTypes.add(Geofence.class);
    uploadTypes.add(GPS.class);
    uploadTypes.add(Motion.class);
    uploadTypes.add(AccidentMotion.class);
    uploadTypes.add(Trip.class);
    uploadTypes.add(RecognizedActivity.class);
  }

  public static ArrayList<Class<? extends DataPoint>> getUploadTypes() {
    return uploadTypes;
  }

  public static ArrayList<Class<? extends DataPoint>> getAllTypes() {
    return allTypes;
  }

}
