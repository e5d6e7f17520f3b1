// Stand-in for JPush's cn.jpush.android.service.JCommonService (not served by any registry): a bare Service
// that the app's push.PushService extends.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
