/*
 * Pairs two image resource ids with a key's original value and the value chosen for it; all four
 * are set in the constructor and can be changed through plain setters without checks.
 */
package cc.dordenix.chirp.l735.entity;

/**
 * 说明: 可修改的按键及功能
 */
public class ModifyKeysEntity {


    private int leftResId;
    private int rightResId;

    /**
     * 按键原始键值
     */
    private int typicalValue;


    /**
     * 按键的功能  选中后的值
     */
    private int updateValue;

    /**
     * Arguments map to fields in declaration order; swapping typicalValue and updateValue still
     * compiles since both are ints, so argument order must be kept by hand.
     */
    public ModifyKeysEntity(int leftResId, int rightResId, int typicalValue, int updateValue) {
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
