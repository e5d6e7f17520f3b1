/*
 * Registers the JPush common service, with no behaviour of its own.
 */
package cc.dordenix.chirp.push;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {//极光推送服务
}
