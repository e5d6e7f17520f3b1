/*
 * Loads a device's firmware-upgrade data in the background and hands it to the UI as a JSON string
 * through one LiveData. A GET runs on an io thread, and a reply with code "200" emits the data
 * object's text on the main thread. Anything else ends in an error that posts null. The last
 * subscription is disposed in onCleared.
 */
package cc.dordenix.chirp.p735.model;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.util.Request;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

/**
 * 手动固件升级viewModel
 */
public class HandUpgradeViewModel extends ViewModel {
    private MutableLiveData<String> liveData = new MutableLiveData<>();
    private Disposable disposable;

    public MutableLiveData<String> getLiveData() {
        return liveData;
    }

    /***
     * 获取升级信息
     * @param deviceId
     * @param pid 产品id
     */
    public void getDeviceUpgradeData(int deviceId,String pid) {
        disposable = Observable.create((ObservableOnSubscribe<String>) emitter -> {
            String res = Request.get("/kraton/deviceUpgrade/getDeviceUpgradeData?deviceId=" + deviceId + "&pid=" + pid);
            if (!TextUtils.isEmpty(res)) {
                // A reply that is not valid JSON throws here, and create passes the exception to
                // the error callback, which posts null.
                JSONObject jsonObject = new JSONObject(res);
                String code = jsonObject.optString("code");
                if ("200".equals(code) && !emitter.isDisposed()) {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    emitter.onNext(dataObject.toString());
                    emitter.onComplete();
                }
            }
            // Runs after the success branch too, but tryOnError does nothing once onComplete has
            // terminated the sequence, so only failed replies reach the error path.
            emitter.tryOnError(new Exception("failed reply: " + res));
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
        if (disposable != null) disposable.dispose();
    }
}
