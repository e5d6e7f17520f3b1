/*
 * Holds the string action names that tag events on the Across bus. RECEIVE_ names mark data
 * reported by the gamepad and WRITE_ names mark confirmed writes. GamepadBle posts most of them:
 * data callbacks post the matching RECEIVE_ name, and writeDeviceFunctionDataSuccess maps each
 * write code to a WRITE_ name. Every value is different from every other, so a posted name points
 * to exactly one constant.
 */
package cc.dordenix.chirp.ble;

public class Constant {

    /**
     * Posted once for each scan result whose device has a non-null name, with the BluetoothDevice
     * as the payload.
     */
    public static final String BLE_SCAN_DEVICE_RESULT_ACTION ="ble_scan_device_result_action";//蓝牙搜索结果
    /**
     * The payload is an int: 0 only after the feature JSON has been read, 1 on failure, 2 on
     * timeout.
     */
    public static final String BLE_CONNECT_STATUS_ACTION="ble_connect_status_action";//蓝牙连接状态

    /**
     * The payload is the list of keys on the gamepad's own body.
     */
    public static final String RECEIVE_DEVICE_BUTTON_KEYS_OWN_ACTION = "receive_device_button_keys_own_action";

    public static final String UPDATE_USER_INFO_RESULT_ACTION="UPDATE_USER_INFO_RESULT_ACTION";

    public static final String RECEIVE_DEVICE_ALL_KEYS_ACTION = "receive_device_all_keys_action";//所有按键


    public static final String RECEIVE_DEVICE_ROCKER_DATA_ACTION = "receive_device_rocker_data_action";//摇杆


    public static final String RECEIVE_DEVICE_TRIGGER_DATA_ACTION="receive_device_trigger_data_action";//扳机



    public static final String RECEIVE_DEVICE_MOTOR_DATA_ACTION="receive_device_motor_data_action";//马达

      
    public static final String RECEIVE_DEVICE_LAMP_LIGHT_DATA_ACTION="receive_device_lamp_light_data_action";//灯光
  
    /**
     * The payload holds two lists, the before and after turbo-capable keys.
     */
    public static final String RECEIVE_DEVICE_SUPPORT_TURBO_DATA_ACTION="RECEIVE_DEVICE_SUPPORT_TURBO_DATA_ACTION";

  
    /**
     * The payload holds the turbo list, the auto list and the interval in milliseconds.
     */
    public static final String RECEIVE_DEVICE_TURBO_DATA_ACTION="RECEIVE_DEVICE_TURBO_DATA_ACTION";//连击

    public static final String RECEIVE_DEVICE_SUPPORT_MACRO_DATA_ACTION="receive_device_support_macro_data_action";

    public static final String RECEIVE_DEVICE_MACRO_DATA_ACTION="receive_device_macro_data_action";//宏

    public static final String RECEIVE_DEVICE_MODIFY_KEYS_AFTER_DATA_ACTION="receive_device_modify_keys_after_data_action";//改键后

    public static final String RECEIVE_DEVICE_MODIFY_KEYS_BEFORE_DATA_ACTION="receive_device_modify_keys_before_data_action";//改键前

    public static final String RECEIVE_DEVICE_ENTER_UPGRADE_MODE_ACTION="receive_device_enter_upgrade_mode_action";

    public static final String RECEIVE_DEVICE_UPGRADE_PROGRESS_ACTION="receive_device_upgrade_progress_action";

    public static final String RECEIVE_DEVICE_UPGRADE_FINISH_ACTION="receive_device_upgrade_finish_action";

    public static final String RECEIVE_DEVICE_RESET_FACTORY_SUCCESS_ACTION="receive_device_reset_factory_success_action";

    public static final String RECEIVE_DEVICE_SENSOR_CALIBRATION_ACTION="receive_device_sensor_calibration_action";//陀螺仪校准




    /**
     * The WRITE_ actions carry the write code as their payload. Code 0x01 maps here.
     */
    public static final String WRITE_DEVICE_MODIFY_KEYS_DATA_ACTION="write_device_modify_keys_data_action";

    public static final String WRITE_DEVICE_TRIGGER_DATA_RESULT_ACTION="write_device_trigger_data_result_action";//扳机

    public static final String WRITE_DEVICE_ROCKER_DATA_RESULT_ACTION="write_device_rocker_data_result_action";//摇杆

    public static final String WRITE_DEVICE_MOTOR_DATA_DATA_RESULT_ACTION="write_device_motor_data_data_result_action";//马达


    public static final String WRITE_DEVICE_LAMP_LIGHT_DATA_RESULT_ACTION = "write_device_lamp_light_data_result_action";

    public static final String WRITE_DEVICE_TURBO_DATA_RESULT_ACTION = "WRITE_DEVICE_TURBO_DATA_RESULT_ACTION";
    public static final String WRITE_DEVICE_MACRO_DATA_RESULT_ACTION = "write_device_macro_data_result_action";

}
