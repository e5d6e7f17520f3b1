package com.nordevia.ota.sdk.beans;

import java.util.List;

/**
 * A macro: its key, steps, cycle time and burst mode; JSON both ways with the app.
 */
public class GHICMacroDataModel {

    public int macroIndex;
    public int stepNumber;
    public int cycleTime;
    public int burstModel;
    public List<GHICmacroDataLiteModel> macroData;

    public int getMacroIndex() {
        return macroIndex;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    public int getBurstModel() {
        return burstModel;
    }

    public List<GHICmacroDataLiteModel> getMacroData() {
        return macroData;
    }
}
