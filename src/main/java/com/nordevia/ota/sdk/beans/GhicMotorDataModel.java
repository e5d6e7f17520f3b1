/*
 * Carries four motor strength values and a shutdown time as ints that can only be written through
 * setters, for JSON output.
 */
package com.nordevia.ota.sdk.beans;

/**
 * Motor strengths and shutdown time (reply d0 38), as JSON for the app.
 */
public class GhicMotorDataModel {

    private int motor1;
    private int motor2;
    private int motor3;
    private int motor4;
    /**
     * No unit or range is enforced here; whatever value the caller passes is stored as is.
     */
    private int shutDownTime;

    public void setMotor1(int motor1) {
        this.motor1 = motor1;
    }

    public void setMotor2(int motor2) {
        this.motor2 = motor2;
    }

    public void setMotor3(int motor3) {
        this.motor3 = motor3;
    }

    public void setMotor4(int motor4) {
        this.motor4 = motor4;
    }

    public void setShutDownTime(int shutDownTime) {
        this.shutDownTime = shutDownTime;
    }
}
