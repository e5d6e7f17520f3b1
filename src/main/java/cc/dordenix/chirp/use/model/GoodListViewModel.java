/*
 * Fetches the signed-in user's devices grouped by category and publishes them as LiveData.
 * getGoodList reads the userId that LoginViewModel's login methods store in SpUtil and requests
 * page 1 with pageSize 50. It builds one GoodInfo per category that holds only the devices whose
 * platform is 1. The request runs on an RxJava I/O thread, the result is delivered on the main
 * thread, failures post an empty list, and onCleared disposes the request.
 */
package cc.dordenix.chirp.use.model;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.use.entity.GoodInfo;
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

public class GoodListViewModel extends ViewModel {
    private MutableLiveData<List<GoodInfo>> goodListLiveData = new MutableLiveData<>();
    private Disposable disposable;

    public MutableLiveData<List<GoodInfo>> getGoodListLiveData() {
        return goodListLiveData;
    }

    public void getGoodList() {
        Observable<List<GoodInfo>> observable = Observable.create(emitter -> {
            // The id is read when the request runs; if no login has stored one yet, the default
            // empty string goes into the query.
            String userId = SpUtil.getInstance().getString("userId", "");
            // The country value is sent under the parameter name language, and none of the values
            // are URL-encoded.
            String res = Request.get("/kraton/tUserDevice/getUserDeviceList?language=" + App.country + "&pageNum=1&pageSize=50&userId=" + userId);
            if (!TextUtils.isEmpty(res)) {
                JSONObject resJsonObj = new JSONObject(res);
                if ("200".equals(resJsonObj.optString("code"))) {
                    List<GoodInfo> list = new ArrayList<>();
                    JSONArray data = resJsonObj.optJSONArray("data");
                    int len = data.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject item = data.optJSONObject(i);
                        GoodInfo info = new GoodInfo();
                        info.setCategoryId(item.optInt("categoryId"));
                        info.setName(item.optString("name"));
                        List<GoodInfo.GoodDetailInfo> detailInfos = new ArrayList<>();
                        // Every category needs a deviceList. If it is absent, optJSONArray returns
                        // null and the exception fails the whole request, so an empty list is
                        // posted.
                        JSONArray detailList = item.optJSONArray("deviceList");
                        int dataLen = detailList.length();
                        for (int p = 0; p < dataLen; p++) {
                            JSONObject detailItem = detailList.optJSONObject(p);
                            // optInt returns 0 when platform is missing, so such entries are
                            // dropped. For example, entries with platform 1, 2 and none keep only
                            // the first.
                            if (detailItem.optInt("platform") == 1) {
                                GoodInfo.GoodDetailInfo detailInfo = new GoodInfo.GoodDetailInfo();
                                detailInfo.setId(detailItem.optInt("id"));
                                detailInfo.setInternalModel(detailItem.optString("internalModel"));
                                detailInfo.setName(detailItem.optString("name"));
                                detailInfo.setPicture(detailItem.optString("picture"));
                                detailInfo.setManual(detailItem.optString("manual"));
                                detailInfos.add(detailInfo);
                            }
                        }
                        // A category whose devices all fail the filter is still added, with an
                        // empty device list.
                        info.setDeviceList(detailInfos);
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

        disposable = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(goodListLiveData::setValue, error -> {
                    // A new empty list is posted on failure, so observers never receive null from
                    // this method.
                    goodListLiveData.setValue(new ArrayList<>());
                    error.printStackTrace();
                }, () -> Logger.print("get user info goods list Completed!"));
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        if (disposable != null) {
            disposable.dispose();
        }
    }
}
