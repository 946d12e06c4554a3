/*
 * A Trip subtype with no fields of its own that can copy a Trip.
 */
package com.gallevo.sdk.data;

public class PartialTrip extends Trip {

	public PartialTrip() {
	}

    public PartialTrip(Trip trip) {
        super(trip);
    }
}
