/*
 * Collects what a pad supports: five public integer lists, for lamp, rocker, macro, trigger and
 * motor entries, that each start empty, and five int flags set through setters.
 */
package com.nordevia.ota.sdk.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Features of a pad (reply d0 25), as JSON for the app.
 */
public class GhicFeatureModel {

    /**
     * Initialised here so callers can add entries without null checks; being public, the lists are
     * filled directly rather than through setters.
     */
    public List<Integer> lamplightArray = new ArrayList<>();
    public List<Integer> rockArray = new ArrayList<>();
    public List<Integer> macroArray = new ArrayList<>();
    public List<Integer> tiggerArray = new ArrayList<>();
    public List<Integer> motorArray = new ArrayList<>();
    /**
     * The flags are ints, not booleans, and no getter exposes them in this class.
     */
    private int isHasOta;
    private int isHasChangeKey;
    private int isHasSensor;
    private int isHasTurbo;
    private int isSupportMacroStepExpansion;

    public void setIsHasOta(int isHasOta) {
        this.isHasOta = isHasOta;
    }

    public void setIsHasChangeKey(int isHasChangeKey) {
        this.isHasChangeKey = isHasChangeKey;
    }

    public void setIsHasSensor(int isHasSensor) {
        this.isHasSensor = isHasSensor;
    }

    public void setIsHasTurbo(int isHasTurbo) {
        this.isHasTurbo = isHasTurbo;
    }

    public void setIsSupportMacroStepExpansion(int isSupportMacroStepExpansion) {
        this.isSupportMacroStepExpansion = isSupportMacroStepExpansion;
    }
}
