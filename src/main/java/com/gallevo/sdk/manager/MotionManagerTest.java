/*
 * Checks that computeValuesWithRespectToEarthReferenceFrame multiplies a device-frame vector by a
 * 3x3 rotation matrix stored row by row in a 9-element array. Each test sets a matrix, an input
 * vector and the expected earth-frame vector, then passes all three to one shared checker. Only
 * the pure matrix math runs; sensors are never registered.
 */
package com.gallevo.sdk.manager;

import android.test.InstrumentationTestCase;

import com.gallevo.sdk.database.CentralDataStore;

import junit.framework.Assert;

public class MotionManagerTest extends InstrumentationTestCase {
  private MotionManager motionManager;
  /**
   * Static, so the store is built once and reused by every test instance, since JUnit creates a
   * new instance for each test method.
   */
  private static CentralDataStore dataStore;
  private float[] rotationMatrix;
  private float[] deviceAcc;
  private float[] earthAcc;
  /**
   * Sine and cosine of 45 degrees, used as entries of the tilted matrices below.
   */
  static final float kSin45 = (float)0.7071067811865475;

  @Override
  public void setUp() throws Exception {
    super.setUp();
    if(null == dataStore){
      dataStore = new CentralDataStore(getInstrumentation().getTargetContext(),"driver");
    }
    motionManager = new MotionManager(getInstrumentation().getTargetContext(),dataStore);
  }

  /**
   * Each result component is the dot product of one matrix row with the device vector, compared
   * within 0.001 to absorb float rounding of the kSin45 products.
   */
  private void doTestAccelerationRotation(float[] rotationMatrix, float[] deviceAcc, float[]
      earthAcc){
    float[] result =  motionManager.computeValuesWithRespectToEarthReferenceFrame(deviceAcc,
        rotationMatrix);
    Assert.assertEquals(earthAcc[0],result[0],0.001);
    Assert.assertEquals(earthAcc[1],result[1],0.001);
    Assert.assertEquals(earthAcc[2],result[2],0.001);
  }

  public void testAcceleration1(){
    rotationMatrix = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
    deviceAcc = new float[] { 1, 2, 3};
    earthAcc = new float[] { 1, 2 , 3};
    doTestAccelerationRotation(rotationMatrix, deviceAcc, earthAcc);
  }

  /**
   * Rows (0,-1,0), (1,0,0), (0,0,1) times (1,2,3) give (-2, 1, 3), a quarter turn about z.
   */
  public void testAcceleration2(){
    rotationMatrix = new float[] { 0, -1, 0, 1, 0, 0, 0, 0, 1 };
    deviceAcc = new float[] {1,2,3};
    earthAcc = new float[]{-2,1,3};
    doTestAccelerationRotation(rotationMatrix, deviceAcc, earthAcc);
  }

  public void testAcceleration3(){
    rotationMatrix = new float[] { 1, 0, 0, 0, 0, -1, 0, 1, 0 };
    deviceAcc = new float[] { 1, 2, 3 };
    earthAcc = new float[] { 1, -3, 2 };
    doTestAccelerationRotation(rotationMatrix, deviceAcc, earthAcc);
  }

  public void testAcceleration4(){
    rotationMatrix = new float[] { 0, 0, 1, 0, 1, 0, -1, 0, 0 };
    deviceAcc = new float[] { 1, 2, 3 };
    earthAcc = new float[] { 3, 2, -1 };
    doTestAccelerationRotation(rotationMatrix, deviceAcc, earthAcc);
  }

  /**
   * Row 0 gives -kSin45 + 3·kSin45 = 1.414, row 1 gives -kSin45 - 3·kSin45 = -2.828, and row 2
   * picks y = 2.
   */
  public void testAcceleration5(){
    rotationMatrix = new float[] { kSin45, 0, kSin45, kSin45, 0, -kSin45, 0, 1, 0 };
    deviceAcc = new float[] { -1, 2, 3 };
    earthAcc = new float[] { 1.4142134f, -2.828427f, 2 };
    doTestAccelerationRotation(rotationMatrix, deviceAcc, earthAcc);
  }

  public void testAcceleration6(){
    rotationMatrix = new float[] { 0, kSin45, kSin45, 0, kSin45, -kSin45, -1, 0, 0 };
    deviceAcc = new float[] { 1, -2, -3 };
    earthAcc = new float[] { -3.535534f, 0.7071067f, -1 };
    doTestAccelerationRotation(rotationMatrix, deviceAcc, earthAcc);
  }

  public void testAcceleration7(){
    rotationMatrix = new float[] { 0, kSin45, kSin45, -1, 0, 0, 0, -kSin45, kSin45 };
    deviceAcc = new float[] { 1, 2, 3 };
    earthAcc = new float[] { 3.535534f, -1, 0.7071067f };
    doTestAccelerationRotation(rotationMatrix, deviceAcc, earthAcc);
  }

  /**
   * With device vector (0,1,0) the result is just the matrix's middle column, (kSin45, 0,
   * -kSin45).
   */
  public void testAcceleration8(){
    rotationMatrix = new float[] {
        0.5f, kSin45, 0.5f,
        -kSin45, 0f, -kSin45,
        -0.5f, -kSin45, 0.5f
    };
    deviceAcc = new float[]{0,1,0};
    earthAcc = new float[]{0.70710677f,0,-0.70710677f};
    doTestAccelerationRotation(rotationMatrix, deviceAcc, earthAcc);
  }


}
