/*
 * A Motion subtype with no extra fields that can copy any Motion.
 */
package com.gallevo.sdk.data;

public class AccidentMotion extends Motion {

    public AccidentMotion() {
        super();
    }

    public AccidentMotion(Motion motion) {
        super(motion);
    }
}
