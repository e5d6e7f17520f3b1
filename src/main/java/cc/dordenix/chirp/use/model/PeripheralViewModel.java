/*
 * Fetches one device's details by id for display. getDeviceInfo runs a synchronous Request.get on
 * the io scheduler and maps the data object of a reply whose code is 200 into a DeviceInfo. It
 * delivers that object on the main thread to liveData; any other reply, or a thrown exception,
 * posts null instead. onCleared disposes the latest request.
 */
package cc.dordenix.chirp.use.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.info.DeviceInfo;
import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.util.Request;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

public class PeripheralViewModel extends ViewModel {
    private MutableLiveData<DeviceInfo> liveData = new MutableLiveData<>();
    private Disposable disposable;

    public MutableLiveData<DeviceInfo> getLiveData() {
        return liveData;
    }

    @SuppressLint("CheckResult")
    public void getDeviceInfo(int id) {
        Observable<DeviceInfo> observable = Observable.<DeviceInfo>create(e -> {
            // Built from App.country and the caller's id, both appended as they stand.
            String url = "/kraton/device/getAppDeviceData?country=" + App.country + "&id=" + id;
            String response = Request.get(url);
            if (!TextUtils.isEmpty(response)) {
                JSONObject obj = new JSONObject(response);
                String code = obj.optString("code");
                if ("200".equals(code)) {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    JSONObject data = obj.optJSONObject("data");
                    // optInt yields 0 and optString yields an empty string for any absent field,
                    // so a partial reply still produces a DeviceInfo. A missing data object throws
                    // and ends in the error callback.
                    deviceInfo.setId(data.optInt("id"));
                    deviceInfo.setOtaUrl(data.optString("otaUrl"));
                    deviceInfo.setModel(data.optString("model"));
                    deviceInfo.setConnectionMethod(data.optString("connectionMethod"));
                    deviceInfo.setFileUrl(data.optString("fileUrl"));
                    deviceInfo.setVersion(data.optString("version"));
                    deviceInfo.setName(data.optString("name"));
                    deviceInfo.setType(data.optInt("type"));
                    if (!e.isDisposed()) {
                        e.onNext(deviceInfo);
                        e.onComplete();
                    }
                }
            }
            // Runs after a success too, but the emitter is disposed by then and the error is
            // dropped. Only an empty or non-200 reply reaches the error callback this way.
            e.tryOnError(new Exception("failed reply: " + response));
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        disposable = observable.subscribe(value -> {
            liveData.setValue(value);
        }, err -> {
            liveData.setValue(null);
            err.printStackTrace();
        }, () -> {
            Logger.print("get device info Completed!");
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
