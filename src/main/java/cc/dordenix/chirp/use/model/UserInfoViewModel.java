/*
 * Loads, caches and edits the signed-in user's profile, and can delete the account. Each action
 * runs its synchronous Request call on the io scheduler and checks that the JSON reply's code is
 * the string 200. It then posts its result on the main thread to its own LiveData: the profile,
 * the uploaded file URL, or a success marker for an update or a deletion. Failures post null,
 * except that deleteUser posts nothing for an empty reply. The user id is read from SpUtil under
 * userId, and onCleared disposes the latest subscription of each action.
 */
package cc.dordenix.chirp.use.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.use.entity.UserInfo;
import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.util.Request;
import cc.dordenix.chirp.util.SpUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class UserInfoViewModel extends ViewModel {
    private MutableLiveData<String> updateUserInfoLiveData = new MutableLiveData<>();
    private MutableLiveData<String> uploadFileLiveData = new MutableLiveData<>();
    private MutableLiveData<UserInfo> getUserInfoLiveData = new MutableLiveData<>();
    private MutableLiveData<String> deleteUserLiveData = new MutableLiveData<>();
    /**
     * There is one field per action. A new call replaces the stored subscription, and getUserInfo
     * and getUserInfo2 both write to userInfoDisposable.
     */
    private Disposable userInfoDisposable;
    private Disposable uploadFileDisposable;
    private Disposable updateUserInfoDisposable;
    private Disposable deleteUserDisposable;

    public MutableLiveData<String> getDeleteUserLiveData() {
        return deleteUserLiveData;
    }

    public MutableLiveData<UserInfo> getUserInfoLiveData() {
        return getUserInfoLiveData;
    }

    @SuppressLint("CheckResult")
    public void deleteUser(){
        // Unlike the other actions, this one reports a non-200 code through onNext(null) rather
        // than tryOnError. RxJava 3 refuses a null item and turns it into an error, so it is the
        // error callback that posts null. An empty response emits nothing and leaves the LiveData
        // unchanged.
        Observable<String> observable = Observable.<String>create(e -> {
            String url = "/kraton/login/logOff";
            String response = Request.post(url, null);
            if (!TextUtils.isEmpty(response)) {
                JSONObject obj = new JSONObject(response);
                String code = obj.optString("code");
                if ("200".equals(code)) {
                    if (!e.isDisposed()) {
                        e.onNext("success");
                        e.onComplete();
                    }
                } else {
                    if (!e.isDisposed()) {
                        e.onNext(null);
                        e.onComplete();
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        // deleteUserLiveData receives "success" or null; null covers both a non-200 code and a
        // thrown exception.
        deleteUserDisposable = observable.subscribe(value -> {
            deleteUserLiveData.setValue(value);
        }, err -> {
            deleteUserLiveData.setValue(null);
            err.printStackTrace();
        }, () -> {
            Logger.print("delete user account Completed!");
        });
    }

    @SuppressLint("CheckResult")
    public void getUserInfo() {
        Observable<UserInfo> observable = Observable.<UserInfo>create(e -> {
            // An unsaved userId becomes an empty string, so the id parameter is sent empty rather
            // than left out.
            String userid = SpUtil.getInstance().getString("userId", "");
            String url = "/kraton/user/getUserData?id=" + userid + "&country=" + App.country;
            String response = Request.get(url);
            if (!TextUtils.isEmpty(response)) {
                JSONObject obj = new JSONObject(response);
                String code = obj.optString("code");
                if ("200".equals(code)) {
                    JSONObject data = obj.optJSONObject("data");
                    // Caches the raw data JSON under userInfo before checking disposal, so the
                    // cache updates even when no observer receives the result. requireNonNull
                    // throws when data is absent, which ends in the error callback.
                    SpUtil.getInstance().setString("userInfo", Objects.requireNonNull(data).toString());
                    if (!e.isDisposed()) {
                        // Absent fields map to 0 or an empty string through optInt and optString.
                        UserInfo userInfo = new UserInfo();
                        userInfo.setId(data.optInt("id"));
                        userInfo.setName(data.optString("name"));
                        userInfo.setPhone(data.optString("phone"));
                        userInfo.setScore(data.optInt("score"));
                        userInfo.setFileId(data.optInt("fileId"));
                        userInfo.setFileUrl(data.optString("fileUrl"));
                        userInfo.setMail(data.optString("mail"));
                        e.onNext(userInfo);
                        e.onComplete();
                    }
                }
            }
            // Dropped after a successful onComplete because the emitter is disposed by then. It
            // only reaches the subscriber when the reply was empty or not 200.
            e.tryOnError(new Exception("failed reply: " + response));
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        userInfoDisposable = observable.subscribe(value -> {
            getUserInfoLiveData.setValue(value);
        }, err -> {
            getUserInfoLiveData.setValue(null);
            err.printStackTrace();
        }, () -> {
            Logger.print("get user info Completed!");
        });
    }

    /**
     * Performs the same parsing, caching and result handling as getUserInfo; only the request goes
     * through Request.get2. The result lands in the same getUserInfoLiveData, so observers cannot
     * tell the two calls apart.
     */
    @SuppressLint("CheckResult")
    public void getUserInfo2() {
        Observable<UserInfo> observable = Observable.<UserInfo>create(e -> {
            String userid = SpUtil.getInstance().getString("userId", "");
            String url = "/kraton/user/getUserData?id=" + userid + "&country=" + App.country;
            String response = Request.get2(url);
            if (!TextUtils.isEmpty(response)) {
                JSONObject obj = new JSONObject(response);
                String code = obj.optString("code");
                if ("200".equals(code)) {
                    JSONObject data = obj.optJSONObject("data");
                    SpUtil.getInstance().setString("userInfo", Objects.requireNonNull(data).toString());
                    if (!e.isDisposed()) {
                        UserInfo userInfo = new UserInfo();
                        userInfo.setId(data.optInt("id"));
                        userInfo.setName(data.optString("name"));
                        userInfo.setPhone(data.optString("phone"));
                        userInfo.setScore(data.optInt("score"));
                        userInfo.setFileId(data.optInt("fileId"));
                        userInfo.setFileUrl(data.optString("fileUrl"));
                        userInfo.setMail(data.optString("mail"));
                        e.onNext(userInfo);
                        e.onComplete();
                    }
                }
            }
            e.tryOnError(new Exception("failed reply: " + response));
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        userInfoDisposable = observable.subscribe(value -> {
            getUserInfoLiveData.setValue(value);
        }, err -> {
            getUserInfoLiveData.setValue(null);
            err.printStackTrace();
        }, () -> {
            Logger.print("get user info Completed!");
        });
    }

    public MutableLiveData<String> getUploadFileLiveData() {
        return uploadFileLiveData;
    }

    @SuppressLint("CheckResult")
    public void uploadFile(String path) {
        Observable<String> observable = Observable.<String>create(e -> {
            // path is handed to Request.upload unchanged. A success reply yields data.fileUrl,
            // which is an empty string when that field is absent.
            String response = Request.upload(path);
            if (!TextUtils.isEmpty(response)) {
                JSONObject obj = new JSONObject(response);
                String code = obj.optString("code");
                if ("200".equals(code)) {
                    JSONObject data = obj.optJSONObject("data");
                    if (!e.isDisposed()) {
                        e.onNext(data.optString("fileUrl"));
                        e.onComplete();
                    }
                }
            }
            e.tryOnError(new Exception("failed reply: " + response));
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        // uploadFileLiveData receives the URL, or null on failure. An empty string still arrives
        // through the success callback.
        uploadFileDisposable = observable.subscribe(value -> {
            uploadFileLiveData.setValue(value);
        }, err -> {
            uploadFileLiveData.setValue(null);
            err.printStackTrace();
        }, () -> {
            Logger.print("upload file url Completed!");
        });
    }

    public MutableLiveData<String> getUpdateUserInfoLiveData() {
        return updateUserInfoLiveData;
    }

    @SuppressLint("CheckResult")
    public void updateUserInfo(String fileUrl, String name) {
        Observable<String> observable = Observable.<String>create(e -> {
            Map<String, Object> hashMap = new HashMap<>();
            // fileUrl is left out of the body when it is null or empty, so a name-only update
            // sends just name and id.
            if (!TextUtils.isEmpty(fileUrl)) {
                hashMap.put("fileUrl", fileUrl);
            }
            hashMap.put("name", name);
            // id is the stored userId string, which is empty when none is saved.
            hashMap.put("id", SpUtil.getInstance().getString("userId", ""));

            JSONObject info = new JSONObject(hashMap);
            String response = Request.post("/kraton/user/updateApp", info.toString());
            if (!TextUtils.isEmpty(response)) {
                JSONObject obj = new JSONObject(response);
                String code = obj.optString("code");
                if ("200".equals(code)) {
                    if (!e.isDisposed()) {
                        e.onNext("success");
                        e.onComplete();
                    }
                }
            }
            e.tryOnError(new Exception("failed reply: " + response));
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        updateUserInfoDisposable = observable.subscribe(value -> {
            updateUserInfoLiveData.setValue(value);
        }, err -> {
            updateUserInfoLiveData.setValue(null);
            err.printStackTrace();
        }, () -> {
            Logger.print("update user info Completed!");
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Cancels unfinished requests so that no callback writes LiveData after clearing. Only the
        // latest subscription per field is held, and a field stays null if its action never ran.
        if (userInfoDisposable != null) {
            userInfoDisposable.dispose();
        }
        if (uploadFileDisposable != null) {
            uploadFileDisposable.dispose();
        }
        if (updateUserInfoDisposable != null) {
            updateUserInfoDisposable.dispose();
        }
        if (deleteUserDisposable != null) {
            deleteUserDisposable.dispose();
        }
    }
}
