package com.nordevia.ota.sdk.beans;

import java.util.ArrayList;

/**
 * One macro step: the state of each key (1 pressed) and how long it lasts.
 */
public class GHICmacroDataLiteModel {

    public ArrayList<Integer> stepStateList;
    public int stepTime;

    public ArrayList<Integer> getStepStateList() {
        return stepStateList;
    }
}
