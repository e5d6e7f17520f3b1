package com.dorravo.sdk.config;

/**
 * Each constant is a JSON key. Only the string value appears in the data, so a constant can be
 * renamed freely, but editing a value changes the key that is read or written.
 */
public interface JsonKeyConfig {
    /** 支持的特性键名 */
    String FEATURE_IS_HAS_CHANGE_KEY = "isHasChangeKey";         // 是否支持换键
    String FEATURE_MOTOR_ARRAY = "motorArray";                   // 是否支持马达
    String FEATURE_LAMPLIGHT_ARRAY = "lamplightArray";           // 是否支持灯光
    String FEATURE_IS_HAS_SENSOR = "isHasSensor";                // 是否支持陀螺仪
    /**
     * The constant name says ROCK, but the key is "rockerArray". Search the data by the string
     * value, not by the constant name.
     */
    String FEATURE_ROCK_ARRAY = "rockerArray";                   // 是否支持摇杆
    String FEATURE_TRIGGER_ARRAY = "triggerArray";               // 是否支持扳机
    String FEATURE_IS_HAS_TURBO = "isHasTurbo";                  // 是否支持连发
    String FEATURE_MACRO_ARRAY = "macroArray";                   // 是否支持宏
    String FEATURE_IS_HAS_OTA = "isHasOta";

    /** 基本摇杆的键名 */
    String ROCKER_LEFT_X1 = "leftRockerX1";                      // 左边摇杆x1
    String ROCKER_LEFT_Y1 = "leftRockerY1";                      // 左边摇杆y1
    String ROCKER_LEFT_X2 = "leftRockerX2";                      // 左边摇杆x2
    String ROCKER_LEFT_Y2 = "leftRockerY2";                      // 左边摇杆y2
    String ROCKER_RIGHT_X1 = "rightRockerX1";                    // 右边摇杆x1
    String ROCKER_RIGHT_Y1 = "rightRockerY1";                    // 右边摇杆y1
    String ROCKER_RIGHT_X2 = "rightRockerX2";                    // 右边摇杆x2
    String ROCKER_RIGHT_Y2 = "rightRockerY2";                    // 右边摇杆y2

    /** 扩展摇杆的键名 */
    String ROCKER_LEFT_MIDPOINT_DEAD_ZONE = "leftRockerMidpointDeadZone";   // 一类摇杆死区 (左)
    /**
     * Rocker dead zones are named midpoint and edge, while trigger dead zones further down are
     * named min and max. The key strings must be matched exactly as written.
     */
    String ROCKER_LEFT_EDGE_DEAD_ZONE = "leftRockerEdgeDeadZone";           // 二类摇杆死区 (左)
    String ROCKER_RIGHT_MIDPOINT_DEAD_ZONE = "rightRockerMidpointDeadZone"; // 一类摇杆死区 (右)
    String ROCKER_RIGHT_EDGE_DEAD_ZONE = "rightRockerEdgeDeadZone";         // 二类摇杆死区 (右)

    /** 摇杆反向的键名 */
    String ROCKER_EXCHANGE = "rockerExchange";                   // 摇杆转向 (true, false)
    String ROCKER_LEFT_X_REVERSE = "leftRockerXReverse";         // X轴转向 (左) (true, false)
    String ROCKER_LEFT_Y_REVERSE = "leftRockerYReverse";         // Y轴转向 (左)
    String ROCKER_RIGHT_X_REVERSE = "rightRockerXReverse";       // X轴转向 (右)
    String ROCKER_RIGHT_Y_REVERSE = "rightRockerYReverse";       // Y轴转向 (右)

    /** 基本扳机的键名 */
    String TRIGGER_LEFT_X1 = "leftTriggerX1";                    // 左边扳机x1
    String TRIGGER_LEFT_Y1 = "leftTriggerY1";                    // 左边扳机y1
    String TRIGGER_RIGHT_X1 = "rightTriggerX1";                  // 右边扳机x1
    String TRIGGER_RIGHT_Y1 = "rightTriggerY1";                  // 右边扳机y1
    String TRIGGER_LEFT_X2 = "leftTriggerX2";                    // 左边扳机x2
    String TRIGGER_LEFT_Y2 = "leftTriggerY2";                    // 左边扳机y2
    String TRIGGER_RIGHT_X2 = "rightTriggerX2";                  // 右边扳机x2
    String TRIGGER_RIGHT_Y2 = "rightTriggerY2";                  // 右边扳机y2

    /** 扩展扳机的键名 */
    String TRIGGER_LEFT_MAX_DEAD_ZONE = "leftTriggerMaxDeadZone"; // 二类扳机键死区 (左)
    String TRIGGER_LEFT_MIN_DEAD_ZONE = "leftTriggerMinDeadZone"; // 一类扳机键死区 (左)
    String TRIGGER_RIGHT_MAX_DEAD_ZONE = "rightTriggerMaxDeadZone"; // 二类扳机键死区 (右)
    String TRIGGER_RIGHT_MIN_DEAD_ZONE = "rightTriggerMinDeadZone"; // 一类扳机键死区 (右)

    /** 扳机反向的键名 */
    String TRIGGER_EXCHANGE = "triggerExchange";                 // 扳机转向 (转向, 不转向)

    /** 马达的键名 */
    String MOTOR_1 = "motor1";                                   // 马达1
    String MOTOR_2 = "motor2";                                   // 马达2
    String MOTOR_3 = "motor3";                                     // 马达3 (只支持左边)
    String MOTOR_4 = "motor4";                                     // 马达4 (只支持右边)

    /** 灯光的键名 */
    String LAMP_LIGHT = "lamplight";
    /**
     * R, G and B are bare single-letter keys. JSON keys are case-sensitive, so lower-case "r", "g"
     * or "b" would not match them.
     */
    String LAMP_LIGHT_R = "R";
    String LAMP_LIGHT_G = "G";
    String LAMP_LIGHT_B = "B";
    String LAMP_LIGHT_BREATH_SWITCH = "breathSwitch";
    String LAMP_LIGHT_BREATH_SPEED = "breathSpeed";
    String LAMP_LIGHT_BRIGHTNESS = "brightness";

    /** 设备睡眠的键名 */
    String SHUTDOWN_DURATION = "autoShutdownTime";

    /** 宏的键名 */
    String MACRO_DATA = "macroData";                       // 宏数据
    /**
     * The key string is "cycleTime" even though the comment describes a loop count. Match the data
     * on the string as written.
     */
    String MACRO_CYCLE_TIME = "cycleTime";                 // 循环次数
    String MACRO_BURST_MODE = "burstMode";                 // 爆发模式
    String MACRO_STEP_NUMBER = "stepNumber";               // 步骤总数
    String MACRO_STEP_STATE_LIST = "stepStateList";        // 步骤状态列表
    String MACRO_STEP_TIME = "stepTime";                   // 单步动作时长
    /**
     * The index of the macro is carried under this key, separate from the macro payload stored
     * under "macroData".
     */
    String MACRO_INDEX = "macroIndex";                     // 宏索引

}
