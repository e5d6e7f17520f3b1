/*
 * Holds the trigger settings for both sides as ints that can only be written through setters. Each
 * side has a minimum and a maximum dead band and two coordinate pairs (X1, Y1) and (X2, Y2). A
 * single exchange value sits between the two sides and applies to both.
 */
package com.nordevia.ota.sdk.beans;

/**
 * Trigger settings (reply d0 36), as JSON for the app.
 */
public class GhicTiggerDataModel {

    /**
     * Field names are kept as spelled, Tigger and DeadBead, because any mapper that works by field
     * name uses them as keys.
     */
    private int leftTiggerMinDeadBead;
    private int leftTiggerMaxDeadBead;
    private int leftTiggerX1;
    private int leftTiggerY1;
    private int leftTiggerX2;
    private int leftTiggerY2;
    /**
     * One value for the pair, not one per side, placed between the left and right groups.
     */
    private int tiggerExchange;
    /**
     * The right-side fields mirror the left-side fields one for one.
     */
    private int rightTiggerMinDeadBead;
    private int rightTiggerMaxDeadBead;
    private int rightTiggerX1;
    private int rightTiggerY1;
    private int rightTiggerX2;
    private int rightTiggerY2;

    public void setLeftTiggerMinDeadBead(int leftTiggerMinDeadBead) {
        this.leftTiggerMinDeadBead = leftTiggerMinDeadBead;
    }

    public void setLeftTiggerMaxDeadBead(int leftTiggerMaxDeadBead) {
        this.leftTiggerMaxDeadBead = leftTiggerMaxDeadBead;
    }

    public void setLeftTiggerX1(int leftTiggerX1) {
        this.leftTiggerX1 = leftTiggerX1;
    }

    public void setLeftTiggerY1(int leftTiggerY1) {
        this.leftTiggerY1 = leftTiggerY1;
    }

    public void setLeftTiggerX2(int leftTiggerX2) {
        this.leftTiggerX2 = leftTiggerX2;
    }

    public void setLeftTiggerY2(int leftTiggerY2) {
        this.leftTiggerY2 = leftTiggerY2;
    }

    public void setTiggerExchange(int tiggerExchange) {
        this.tiggerExchange = tiggerExchange;
    }

    public void setRightTiggerMinDeadBead(int rightTiggerMinDeadBead) {
        this.rightTiggerMinDeadBead = rightTiggerMinDeadBead;
    }

    public void setRightTiggerMaxDeadBead(int rightTiggerMaxDeadBead) {
        this.rightTiggerMaxDeadBead = rightTiggerMaxDeadBead;
    }

    public void setRightTiggerX1(int rightTiggerX1) {
        this.rightTiggerX1 = rightTiggerX1;
    }

    public void setRightTiggerY1(int rightTiggerY1) {
        this.rightTiggerY1 = rightTiggerY1;
    }

    public void setRightTiggerX2(int rightTiggerX2) {
        this.rightTiggerX2 = rightTiggerX2;
    }

    public void setRightTiggerY2(int rightTiggerY2) {
        this.rightTiggerY2 = rightTiggerY2;
    }
}
