/*
 * Loads device catalog data for the UI and records a connected device with the backend. Each
 * public action builds an RxJava Observable that runs a synchronous Request call on the io
 * scheduler, parses the JSON reply, and switches to the main thread, where the subscriber writes
 * the result into one of three LiveData fields that callers obtain through the getters. A reply
 * counts as success only when it is non-empty and its code field is the string 200. Every other
 * outcome, including a thrown parse exception, ends in the error callback, which posts null.
 * onCleared disposes the last subscription stored for each action.
 */
package cc.dordenix.chirp.use.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.info.NewDeviceInfo;
import cc.dordenix.chirp.use.entity.DeviceCategoryInfo;
import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.util.Request;
import cc.dordenix.chirp.util.SpUtil;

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

public class NewDeviceViewModel extends ViewModel {
    /**
     * Each disposable holds the most recent subscription of one action (save, goods list,
     * categories) so that onCleared can cancel it.
     */
    private Disposable disposableSave;
    private Disposable disposableGood;
    private Disposable disposable;
    /**
     * Receives an empty string after a successful save and null after any failure, so observers
     * must test for null rather than for content.
     */
    private MutableLiveData<String> saveConnect = new MutableLiveData<>();
    /**
     * Both list LiveData fields follow the same rule: null signals a failed load, while an empty
     * list means the server answered 200 with no entries.
     */
    private MutableLiveData<List<NewDeviceInfo>> goodByCategoryLiveData = new MutableLiveData<>();
    private MutableLiveData<List<DeviceCategoryInfo>> categoryLiveData = new MutableLiveData<>();

    public MutableLiveData<String> getSaveConnect() {
        return saveConnect;
    }

    @SuppressLint("CheckResult")
    public void saveConnectedDevice() {
        // The body combines the stored userId (an empty string when none is saved) with the device
        // identifiers held in App and a fixed platform value of 1. The call is synchronous, which
        // is why it runs on the io scheduler set below.
        Observable<String> observable = Observable
                .<String>create(e -> {
                    String userId = SpUtil.getInstance().getString("userId", "");
                    Map<String, Object> hashMap = new HashMap<>();
                    hashMap.put("userId", userId);
                    hashMap.put("deviceId", App.bId);
                    hashMap.put("pid", App.pId);
                    hashMap.put("uuid", App.bleMac);
                    hashMap.put("platform", 1);
                    JSONObject info = new JSONObject(hashMap);
                    String response = Request.post("/kraton/tUserDevice/saveUserDevice", info.toString());
                    String code;
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject obj = new JSONObject(response);
                        code = obj.optString("code");
                        // Only the string code 200 is accepted. A missing code gives an empty
                        // string from optString and falls through to the error below.
                        if ("200".equals(code)) {
                            if (!e.isDisposed()) {
                                e.onNext("");
                                e.onComplete();
                            }
                        }
                    }
                    // Reached on every path. After onComplete the emitter is already disposed, so
                    // tryOnError drops the error and nothing is delivered twice. The error only
                    // reaches the subscriber when no success was emitted.
                    e.tryOnError(new Exception("failed reply: " + response));
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        // The observeOn(mainThread) above is what lets these callbacks use setValue, which
        // LiveData only permits on the main thread.
        disposableSave = observable.subscribe(value -> {
            saveConnect.setValue(value);
        }, err -> {
            saveConnect.setValue(null);
            err.printStackTrace();
        }, () -> {
            Logger.print("get device connected save Completed!");
        });
    }

    public MutableLiveData<List<NewDeviceInfo>> getGoodByCategoryLiveData() {
        return goodByCategoryLiveData;
    }

    @SuppressLint("CheckResult")
    public void getGoodByCategory(int categoryId) {
        Observable<List<NewDeviceInfo>> observable = Observable
                .<List<NewDeviceInfo>>create(e -> {
                    // Only the first page is requested, with page size 50, filtered by the
                    // caller's categoryId and with App.country sent as the language.
                    String response = Request.get("/kraton/tDevice/getAppDeviceList?language=" + App.country + "&pageNum=1&pageSize=50&categoryId=" + categoryId);
                    String code;
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject obj = new JSONObject(response);
                        code = obj.optString("code");
                        if ("200".equals(code)) {
                            List<NewDeviceInfo> deviceInfoList = new ArrayList<>();
                            // Success replies carry the entries under data.list. A missing data or
                            // list object throws here, and that exception reaches the error
                            // callback, which posts null.
                            JSONArray array = obj.optJSONObject("data").optJSONArray("list");
                            for (int i = 0; i < array.length(); i++) {
                                NewDeviceInfo info = new NewDeviceInfo();
                                JSONObject object = array.optJSONObject(i);
                                info.setId(object.optInt("id"));
                                info.setImgName(object.optString("name"));
                                info.setImgurl(object.optString("picture"));
                                info.setInternalModel(object.optString("internalModel"));
                                JSONArray jsonArray = object.optJSONArray("deviceItemList");
                                // Joins each item's pid with commas, adding the separator after
                                // every element except the last. For example, pids a, b, c give
                                // "a,b,c", a single item gives "a" with no comma, and an empty
                                // deviceItemList gives an empty string.
                                StringBuffer buffer = new StringBuffer();
                                int idLen = jsonArray.length();
                                for (int i1 = 0; i1 < idLen; i1++) {
                                    if (i1 == idLen - 1) {
                                        buffer.append(jsonArray.optJSONObject(i1).optString("pid"));
                                    } else {
                                        buffer.append(jsonArray.optJSONObject(i1).optString("pid")).append(",");
                                    }
                                }
                                info.setPid(buffer.toString());
                                deviceInfoList.add(info);
                            }
                            if (!e.isDisposed()) {
                                e.onNext(deviceInfoList);
                                e.onComplete();
                            }
                        }
                    }
                    e.tryOnError(new Exception("failed reply: " + response));
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        disposableGood = observable.subscribe(value -> {
            goodByCategoryLiveData.setValue(value);
        }, err -> {
            goodByCategoryLiveData.setValue(null);
            err.printStackTrace();
        }, () -> {
            Logger.print("get device goods list Completed!");
        });
    }

    public MutableLiveData<List<DeviceCategoryInfo>> getCategoryLiveData() {
        return categoryLiveData;
    }

    @SuppressLint("CheckResult")
    public void getCategory() {
        Observable<List<DeviceCategoryInfo>> observable = Observable
                .<List<DeviceCategoryInfo>>create(e -> {
                    // Categories arrive as a plain array directly under data, unlike the nested
                    // data.list of the goods request.
                    String response = Request.get("/kraton/tDevice/getAppCategoryList?language=" + App.country);
                    String code;
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject obj = new JSONObject(response);
                        code = obj.optString("code");
                        if ("200".equals(code)) {
                            List<DeviceCategoryInfo> categoryInfoList = new ArrayList<>();
                            JSONArray array = obj.optJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                DeviceCategoryInfo info = new DeviceCategoryInfo();
                                info.setId(array.optJSONObject(i).optInt("id"));
                                info.setName(array.optJSONObject(i).optString("name"));
                                info.setPicture(array.optJSONObject(i).optString("picture"));
                                categoryInfoList.add(info);
                            }
                            if (!e.isDisposed()) {
                                e.onNext(categoryInfoList);
                                e.onComplete();
                            }
                        }
                    }
                    e.tryOnError(new Exception("failed reply: " + response));
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        disposable = observable.subscribe(value -> {
            categoryLiveData.setValue(value);
        }, err -> {
            categoryLiveData.setValue(null);
            err.printStackTrace();
        }, () -> {
            Logger.print("get device category list Completed!");
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Cancels any request still running so its callbacks do not write into LiveData after the
        // ViewModel is cleared. Each field is still null when its action was never started.
        if (disposable != null) {
            disposable.dispose();
        }
        if (disposableGood != null) {
            disposableGood.dispose();
        }
        if (disposableSave != null) {
            disposableSave.dispose();
        }
    }
}
