/*
 * Fetches the customer-service question list from the server and publishes it through LiveData for
 * the UI to observe. A caller observes getAskListData and then calls getAskList. The request and
 * JSON parsing run on an RxJava I/O thread, and the main thread receives either a list of
 * title/answer entries or null on any failure. onCleared disposes the pending request.
 */
package cc.dordenix.chirp.use.model;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.use.entity.CustomerServiceInfo;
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

public class CustomerServiceViewModel extends ViewModel {

    /**
     * Holds the latest result: a list, possibly empty, on success, or null after a failed request.
     */
    private MutableLiveData<List<CustomerServiceInfo>> liveData = new MutableLiveData<>();
    private Disposable disposable;

    public MutableLiveData<List<CustomerServiceInfo>> getAskListData() {
        return liveData;
    }

    public void getAskList() {
        Observable<List<CustomerServiceInfo>> observable = Observable.create(emitter -> {
            Map<String, Object> params = new HashMap<>();
            params.put("size", "50");
            params.put("country", App.country);
            // The body is {"size":"50","country":…,"page":1}, in which size is the string "50"
            // while page is the number 1.
            params.put("page", 1);
            JSONObject jsonObject = new JSONObject(params);
            String response = Request.post("/kraton/handleIssue/findByPageList", jsonObject.toString());
            if (!TextUtils.isEmpty(response)) {
                JSONObject responseJson = new JSONObject(response);
                List<CustomerServiceInfo> list = new ArrayList<>();
                // optString turns a numeric code into text, so a reply code of 200 or "200" both
                // pass this check.
                if ("200".equals(responseJson.optString("code"))) {
                    // If data or list is missing, optJSONObject or optJSONArray returns null, and
                    // Observable.create passes the resulting exception to the error handler.
                    JSONArray data = responseJson.optJSONObject("data").optJSONArray("list");
                    int len = data.length();
                    for (int i = 0; i < len; i++) {
                        CustomerServiceInfo info = new CustomerServiceInfo();
                        info.setTitle(data.optJSONObject(i).optString("title"));
                        info.setAnswer(data.optJSONObject(i).optString("answer"));
                        list.add(info);
                    }

                    if (!emitter.isDisposed()) {
                        emitter.onNext(list);
                        emitter.onComplete();
                    }
                }
            }
            // Reached on every path. After onComplete, or once disposed, tryOnError does nothing,
            // so it only signals an error when the reply was empty or its code was not 200.
            emitter.tryOnError(new Exception("failed reply: " + response));
        });

        // Work runs on the I/O scheduler and results switch to the main thread, where
        // MutableLiveData.setValue must be called.
        disposable = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(liveData::setValue, throwable -> {
                    liveData.setValue(null);
                    throwable.printStackTrace();
                }, () -> Logger.print("get ask questions list Completed!"));
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        if (disposable != null) {
            disposable.dispose();
        }
    }
}
