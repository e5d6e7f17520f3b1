/*
 * Fetches a device's user-manual document from the server and publishes it through LiveData.
 * getDeviceDocument(int, String) runs the HTTP request on an RxJava I/O thread and parses the JSON
 * reply. It then switches to the main thread before writing to liveData, which observers reach
 * through the no-argument getDeviceDocument(). A "200" reply delivers the data object's
 * userManuale string, and any other outcome delivers null. onCleared disposes the running request
 * so nothing is posted after the ViewModel is gone.
 */
package cc.dordenix.chirp.l735.model;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.util.Request;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

public class DeviceDetailViewModel extends ViewModel {
    private MutableLiveData<String> liveData = new MutableLiveData<>();
    private Disposable disposable;

    public MutableLiveData<String> getDeviceDocument() {
        return liveData;
    }

    public void getDeviceDocument(int deviceId, String pid) {
        disposable = Observable.<String>create(emitter -> {
                    String json = Request.get("/kraton/device/getNewDeviceFile?" +
                            "country=" + App.country + "&deviceId=" + deviceId
                            + "&pid=" + pid);
                    // An empty reply, or an emitter already disposed by onCleared, skips parsing
                    // and falls through to the error at the end.
                    if (!TextUtils.isEmpty(json) && !emitter.isDisposed()) {
                        JSONObject object = new JSONObject(json);
                        String code = object.optString("code");
                        if ("200".equals(code)) {
                            object = object.optJSONObject("data");
                            if (object != null && !emitter.isDisposed()) {
                                // optString yields an empty string, not null, when the data object
                                // has no userManuale field.
                                emitter.onNext(object.optString("userManuale"));
                                emitter.onComplete();
                            }
                        }
                    }
                    // Reached on every path. After onComplete the emitter is already terminated,
                    // so tryOnError is ignored and only unusable replies become errors.
                    emitter.tryOnError(new Exception("failed reply: " + json));
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(liveData::setValue,
                        throwable -> {
                            liveData.setValue(null);
                            throwable.printStackTrace();
                        },
                        () -> Logger.print("get device document Completed!")
                );
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
