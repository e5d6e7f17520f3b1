/*
 * Carries a pad's lamp settings for JSON: lamp mode, breath switch and speed, brightness, and red,
 * green and blue values, all ints that can only be written through setters.
 */
package com.nordevia.ota.sdk.beans;

/**
 * Lamp settings (reply d0 3a), as JSON for the app.
 */
public class GhicDevLamplightDataModel {

    private int lampLightModel;
    private int breathSwitch;
    private int breathSpeed;
    private int brightness;
    /**
     * Capitalised as R, G and B, so any mapper that uses field names writes them under those keys.
     */
    private int R;
    private int G;
    private int B;

    public void setLampLightModel(int lampLightModel) {
        this.lampLightModel = lampLightModel;
    }

    public void setBreathSwitch(int breathSwitch) {
        this.breathSwitch = breathSwitch;
    }

    public void setBreathSpeed(int breathSpeed) {
        this.breathSpeed = breathSpeed;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setR(int r) {
        this.R = r;
    }

    public void setG(int g) {
        this.G = g;
    }

    public void setB(int b) {
        this.B = b;
    }
}
