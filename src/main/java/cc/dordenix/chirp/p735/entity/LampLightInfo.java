/*
 * Holds one set of lamp settings as plain ints: red, green and blue channels, breath speed, breath
 * switch and brightness. No ranges are enforced, and every field is 0 until set.
 */
package cc.dordenix.chirp.p735.entity;

public class LampLightInfo {
    private int R;
    private int G;
    private int B;
    private int breathSpeed;
    private int breathSwitch;
    private int brightness;


    public int getR() {
        return R;
    }

    public void setR(int r) {
        R = r;
    }

    public int getG() {
        return G;
    }

    public void setG(int g) {
        G = g;
    }

    public int getB() {
        return B;
    }

    public void setB(int b) {
        B = b;
    }

    public int getBreathSpeed() {
        return breathSpeed;
    }

    public void setBreathSpeed(int breathSpeed) {
        this.breathSpeed = breathSpeed;
    }

    public int getBreathSwitch() {
        return breathSwitch;
    }

    public void setBreathSwitch(int breathSwitch) {
        this.breathSwitch = breathSwitch;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }
}
