/*
 * Loads a device's upgrade data from the server and hands it to observers of getLiveData() as the
 * JSON text of the reply's data object. getDeviceUpgradeData performs the request on an RxJava I/O
 * thread. It posts the result on the main thread, where MutableLiveData.setValue must be called,
 * and failures post null instead. onCleared disposes the pending request so no value arrives after
 * the ViewModel is cleared.
 */
package cc.dordenix.chirp.l735.model;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.util.Request;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

public class HandUpgradeViewModel extends ViewModel {
    private MutableLiveData<String> liveData = new MutableLiveData<>();

    public MutableLiveData<String> getLiveData() {
        return liveData;
    }

    private Disposable disposable;

    public void getDeviceUpgradeData(int deviceId, String pid) {
        disposable = Observable.<String>create(emitter -> {
                    String json = Request.get("/kraton/deviceUpgrade/getDeviceUpgradeData?" +
                            "deviceId=1" + "&pid=" + pid);
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject object = new JSONObject(json);
                        String code = object.optString("code");
                        if ("200".equals(code) && !emitter.isDisposed()) {
                            object = object.optJSONObject("data");
                            // The whole data object is forwarded unparsed, as its JSON string.
                            emitter.onNext(object.toString());
                            emitter.onComplete();
                        }
                    }
                    // Runs after success too, but onComplete has already terminated the emitter,
                    // so the error is dropped. For an empty or non-200 reply it becomes the error
                    // that posts null.
                    emitter.tryOnError(new Exception("failed reply: " + json));
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(liveData::setValue, throwable -> {
                    liveData.setValue(null);
                    throwable.printStackTrace();
                }, () -> Logger.print("get device upgrade data Completed!"));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
