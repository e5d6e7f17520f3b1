package cc.dordenix.chirp.across;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * 事件内容
 */
public class Event {

    private int type;
    private String s1;
    private ArrayList<Integer> intArray;
    private ArrayList<Integer> intArray2;
    private BluetoothDevice bluetoothDevice;

    public Event(int type) {
        this.type = type;
    }

    public Event(String s1) {
        this.s1 = s1;
    }

    public Event(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public Event(ArrayList<Integer> intArray) {
        this.intArray = intArray;
    }

    public Event(ArrayList<Integer> intArray, ArrayList<Integer> intArray2) {
        this.intArray = intArray;
        this.intArray2 = intArray2;
    }

    public Event(ArrayList<Integer> intArray, ArrayList<Integer> intArray2, int type) {
        this.intArray = intArray;
        this.intArray2 = intArray2;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getS1() {
        return s1;
    }

    public ArrayList<Integer> getIntArray() {
        return intArray;
    }

    public ArrayList<Integer> getIntArray2() {
        return intArray2;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
