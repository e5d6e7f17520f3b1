/*
 * Fetches a device's user-manual text in the background and publishes it through one LiveData for
 * the UI. getDeviceDocument(int, String) runs a GET on an io thread and reads data.userManuale
 * from a reply whose code is "200". It delivers that text on the main thread, and any other
 * outcome posts null instead. The last request's subscription is disposed when the ViewModel is
 * cleared.
 */
package cc.dordenix.chirp.p735.model;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.util.Request;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

/**
 * 获取设备说明书
 */
public class DeviceDetailViewModel extends ViewModel {
    private MutableLiveData<String> liveData = new MutableLiveData<>();
    private Disposable disposable;

    public MutableLiveData<String> getDeviceDocument() {
        return liveData;
    }

    public void getDeviceDocument(int deviceId, String pid) {
        disposable = Observable.create((ObservableOnSubscribe<String>) emitter -> {
            String res = Request.get("/kraton/device/getNewDeviceFile?country=" + App.country + "&deviceId=" + deviceId + "&pid=" + pid);
            if (!TextUtils.isEmpty(res) && !emitter.isDisposed()) {
                // A reply that is not valid JSON throws here, and create passes the exception to
                // the error callback, which posts null.
                JSONObject jsonObject = new JSONObject(res);
                String code = jsonObject.optString("code");
                if ("200".equals(code)) {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null && !emitter.isDisposed()) {
                        // optString yields an empty string when the key is absent, so a reply
                        // without userManuale still counts as success.
                        String userManuale = dataObject.optString("userManuale");
                        emitter.onNext(userManuale);
                        emitter.onComplete();
                    }
                }
            }
            // Reached on every path, but after onComplete the sequence is already terminated, so
            // tryOnError does nothing unless an earlier check failed.
            emitter.tryOnError(new Exception("failed reply: " + res));
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(liveData::setValue, throwable -> {
                    liveData.setValue(null);
                    throwable.printStackTrace();
                }, () -> Logger.print("get Verification Code Completed!"));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stops a request still in flight so it cannot set liveData after the ViewModel is gone.
        if (disposable != null) disposable.dispose();
    }
}
