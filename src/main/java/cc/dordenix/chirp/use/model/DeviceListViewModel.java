package cc.dordenix.chirp.use.model;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.use.entity.DevicePilotInfo;
import cc.dordenix.chirp.use.entity.DeviceRealInfo;
import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.util.Request;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceListViewModel extends ViewModel {

    /**
     * Device types from getPilotData, or an empty list after a failure.
     */
    private MutableLiveData<List<DevicePilotInfo>> pilotLiveData = new MutableLiveData<>();
    /**
     * Devices of the type last passed to getRealData, or an empty list after a failure.
     */
    private MutableLiveData<List<DeviceRealInfo>> realLiveData = new MutableLiveData<>();
    private Disposable pilotDisposable;
    private Disposable realDisposable;

    public MutableLiveData<List<DevicePilotInfo>> getPilotLiveData() {
        return pilotLiveData;
    }

    public MutableLiveData<List<DeviceRealInfo>> getRealLiveData() {
        return realLiveData;
    }

    /**
     * 获取设备类型
     */
    public void getPilotData() {
        Observable<List<DevicePilotInfo>> observable = Observable.create(emitter -> {
            // App.country is appended to the query as is, without URL encoding.
            String res = Request.get("/kraton/device/selectDeviceType?country=" + App.country);
            if (!TextUtils.isEmpty(res)) {
                JSONObject resJsonObj = new JSONObject(res);
                if ("200".equals(resJsonObj.optString("code"))) {
                    // Here data is the array itself, unlike getRealData, where the array sits
                    // under data.list.
                    JSONArray data = resJsonObj.optJSONArray("data");
                    int len = data.length();
                    List<DevicePilotInfo> list = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        DevicePilotInfo info = new DevicePilotInfo();
                        JSONObject item = data.optJSONObject(i);
                        info.setName(item.optString("name"));
                        // optInt yields 0 when id is missing or not numeric.
                        info.setId(item.optInt("id"));
                        list.add(info);
                    }

                    if (!emitter.isDisposed()) {
                        emitter.onNext(list);
                        emitter.onComplete();
                    }
                }
            }
            // Only takes effect when nothing was emitted, because tryOnError does nothing after
            // onComplete or disposal.
            emitter.tryOnError(new Exception("failed reply: " + res));
        });

        pilotDisposable = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pilotLiveData::setValue, error -> {
                    // A new empty list is posted on failure, so this LiveData never receives null
                    // from this method.
                    pilotLiveData.setValue(new ArrayList<>());
                    error.printStackTrace();
                }, () -> Logger.print("get device pilot data Completed!"));
    }

    /**
     * 获取某类型的设备列表
     */
    public void getRealData(int type) {
        Observable<List<DeviceRealInfo>> observable = Observable.create(emitter -> {
            Map<String, Object> reqData = new HashMap<>();
            reqData.put("size", "200");
            reqData.put("status", "1");
            reqData.put("country", App.country);
            // For type 3 the body has size "200", status "1", country, type 3 and page 1. Size and
            // status go as strings, while type and page go as numbers.
            reqData.put("type", type);
            reqData.put("page", 1);
            JSONObject jsonObject = new JSONObject(reqData);
            String res = Request.post("/kraton/device/appFindByPageList", jsonObject.toString());
            if (!TextUtils.isEmpty(res)) {
                JSONObject resJsonObj = new JSONObject(res);
                if ("200".equals(resJsonObj.optString("code"))) {
                    // A reply without data or list makes this throw; the exception reaches the
                    // error handler, which posts an empty list.
                    JSONArray data = resJsonObj.optJSONObject("data").optJSONArray("list");
                    List<DeviceRealInfo> list = new ArrayList<>();
                    int len = data.length();
                    for (int i = 0; i < len; i++) {
                        DeviceRealInfo info = new DeviceRealInfo();
                        JSONObject object = data.optJSONObject(i);
                        info.setName(object.optString("name"));
                        info.setId(object.optInt("id"));
                        info.setFileUrl(object.optString("fileUrl"));
                        list.add(info);
                    }
                    if (!emitter.isDisposed()) {
                        emitter.onNext(list);
                        emitter.onComplete();
                    }
                }
            }
            emitter.tryOnError(new Exception("failed reply: " + res));
        });

        realDisposable = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(realLiveData::setValue, error -> {
                    realLiveData.setValue(new ArrayList<>());
                    error.printStackTrace();
                }, () -> Logger.print("get device real data Completed!"));
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // The isDisposed checks skip subscriptions that have already ended. A null field means
        // that request was never started.
        if (pilotDisposable != null && !pilotDisposable.isDisposed()) {
            pilotDisposable.dispose();
        }

        if (realDisposable != null && !realDisposable.isDisposed()) {
            realDisposable.dispose();
        }
    }
}
