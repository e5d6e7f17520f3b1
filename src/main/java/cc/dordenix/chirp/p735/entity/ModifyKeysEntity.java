/*
 * Pairs a key's original value with the value it should be changed to, along with two icon
 * resource ids for display. No field is validated, and every setter overwrites without checks.
 */
package cc.dordenix.chirp.p735.entity;

public class ModifyKeysEntity {
    private int typicalValue;
    private int updateValue;
    private int leftResId;
    private int rightResId;

    /**
     * The argument order differs from the field order: both resource ids come first, then the
     * original value, then the new value.
     */
    public ModifyKeysEntity(int leftResId,int rightResId,int typicalValue, int updateValue) {
        this.leftResId = leftResId;
        this.rightResId = rightResId;
        this.typicalValue = typicalValue;
        this.updateValue = updateValue;
    }

    public int getTypicalValue() {
        return typicalValue;
    }

    public void setTypicalValue(int typicalValue) {
        this.typicalValue = typicalValue;
    }

    public int getUpdateValue() {
        return updateValue;
    }

    public void setUpdateValue(int updateValue) {
        this.updateValue = updateValue;
    }

    public int getLeftResId() {
        return leftResId;
    }

    public void setLeftResId(int leftResId) {
        this.leftResId = leftResId;
    }

    public int getRightResId() {
        return rightResId;
    }

    public void setRightResId(int rightResId) {
        this.rightResId = rightResId;
    }
}
