package app.device;

import java.io.Serializable;

/**
 * 蓝牙设备实体基础类
 */
public class BeanBase implements Serializable {


}
