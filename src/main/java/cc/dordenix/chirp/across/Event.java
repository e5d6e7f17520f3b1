/*
 * A value carried with a named bus message. Each constructor fills only its own fields, so the
 * rest stay 0 or null, and a reader must know which constructor the sender used.
 */
package cc.dordenix.chirp.across;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * 事件内容
 */
public class Event {

    private int type;
    private String text;
    private ArrayList<Integer> intArray;
    private ArrayList<Integer> autoList;
    private BluetoothDevice bluetoothDevice;

    /**
     * Used for a plain number such as an unread count or a result code; getText then returns null.
     */
    public Event(int type) {
        this.type = type;
    }

    public Event(String text) {
        this.text = text;
    }

    public Event(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public Event(ArrayList<Integer> intArray) {
        this.intArray = intArray;
    }

    public Event(ArrayList<Integer> intArray, ArrayList<Integer> autoList) {
        this.intArray = intArray;
        this.autoList = autoList;
    }

    /**
     * The only constructor that sets both lists and a type together.
     */
    public Event(ArrayList<Integer> intArray, ArrayList<Integer> autoList, int type) {
        this.intArray = intArray;
        this.autoList = autoList;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public ArrayList<Integer> getIntArray() {
        return intArray;
    }

    public ArrayList<Integer> getAutoList() {
        return autoList;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
