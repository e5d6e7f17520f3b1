/*
 * Loads the signed-in user's push messages of one type and publishes them as LiveData.
 * getMessageData reads the userId saved at login from SpUtil and requests page 1 with pageSize 100
 * for that user, country and type. It maps each entry to a MessageInfo with id, title, alert,
 * creation time and extras. The call runs on an RxJava I/O thread and delivers on the main thread,
 * failures post null, and onCleared disposes the request.
 */
package cc.dordenix.chirp.use.model;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.use.entity.MessageInfo;
import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.util.Request;
import cc.dordenix.chirp.util.SpUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageViewModel extends ViewModel {
    private MutableLiveData<List<MessageInfo>> liveData = new MutableLiveData<>();
    private Disposable disposable;

    public MutableLiveData<List<MessageInfo>> getMessageLiveData() {
        return liveData;
    }

    public void getMessageData(int type) {
        Observable<List<MessageInfo>> observable = Observable.create(emitter -> {
            // If no login has stored a user id, the default empty string is sent.
            String userId = SpUtil.getInstance().getString("userId", "");
            // For user id 7 and type 2 the query ends in
            // userId=7&country=…&type=2&pageNum=1&pageSize=100. The values are concatenated
            // without URL encoding.
            String res = Request.get("/kraton/messagePush/getMessagePushListByUserId?userId=" + userId + "&country=" + App.country + "&type=" + type + "&pageNum=1&pageSize=100");
            if (!TextUtils.isEmpty(res)) {
                JSONObject object = new JSONObject(res);
                if ("200".equals(object.optString("code"))) {
                    JSONArray data = object.optJSONObject("data").optJSONArray("list");
                    int len = data.length();
                    List<MessageInfo> list = new ArrayList<>();
                    for (int k = 0; k < len; k++) {
                        MessageInfo info = new MessageInfo();
                        // A missing id becomes 0 through optInt, and a missing string field
                        // becomes the empty string through optString.
                        info.setId(data.optJSONObject(k).optInt("id"));
                        info.setTitle(data.optJSONObject(k).optString("title"));
                        info.setAlert(data.optJSONObject(k).optString("alert"));
                        info.setCreateTime(data.optJSONObject(k).optString("createTime"));
                        // extras is kept as text. If the reply holds a JSON object there,
                        // optString returns that object's JSON string.
                        info.setExtras(data.optJSONObject(k).optString("extras"));
                        list.add(info);
                    }

                    if (!emitter.isDisposed()) {
                        emitter.onNext(list);
                        emitter.onComplete();
                    }
                }
            }
            // Only signals an error when nothing was emitted, because tryOnError does nothing
            // after onComplete or disposal.
            emitter.tryOnError(new Exception("failed reply: " + res));
        });

        disposable = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(liveData::setValue, error -> {
                    // Null marks failure here, while an empty list means the server returned no
                    // messages.
                    liveData.setValue(null);
                    error.printStackTrace();
                }, () -> Logger.print("get message data list Completed!"));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
