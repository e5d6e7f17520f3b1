/*
 * Requests verification codes by phone or email and signs the user in with a phone number or email
 * address plus a code. Each of the four methods runs its HTTP call on an RxJava I/O thread and
 * posts to its own LiveData on the main thread. The two code requests post the code from the
 * reply, the two logins post the user id, and every failure posts null. The login methods also
 * save the token and user id through SpUtil, where GoodListViewModel and MessageViewModel read
 * userId. Each subscription has its own Disposable, and onCleared disposes all of them.
 */
package cc.dordenix.chirp.use.model;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.util.Request;
import cc.dordenix.chirp.util.SpUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginViewModel extends ViewModel {

    /**
     * Receives data.code from the phone code request, or null when it fails.
     */
    private MutableLiveData<String> getVerificationCodeByPhoneListData = new MutableLiveData<>();
    /**
     * Receives data.code from the email code request, or null when it fails.
     */
    private MutableLiveData<String> getVerificationCodeByMailListData = new MutableLiveData<>();
    /**
     * Receives the user id after a phone login, or null on failure.
     */
    private MutableLiveData<String> loginByPhoneListData = new MutableLiveData<>();
    /**
     * Receives the user id after an email login, or null on failure.
     */
    private MutableLiveData<String> loginByMailListData = new MutableLiveData<>();
    private Disposable disposablePhone;
    private Disposable disposableEmail;
    private Disposable loginByPhoneDisposable;
    private Disposable loginByEmailDisposable;

    public MutableLiveData<String> getGetVerificationCodeByPhoneListData() {
        return getVerificationCodeByPhoneListData;
    }

    public MutableLiveData<String> getGetVerificationCodeByMailListData() {
        return getVerificationCodeByMailListData;
    }

    public MutableLiveData<String> getLoginByPhoneListData() {
        return loginByPhoneListData;
    }

    public MutableLiveData<String> getLoginByMailListData() {
        return loginByMailListData;
    }

    /**
     * 手机号获取验证码
     *
     * @param phoneNum 手机号
     */
    public void getVerificationCodeByPhone(String phoneNum) {
        Observable<String> observable = Observable.create(emitter -> {
            // URLEncoder.encode turns "+86 138" into "%2B86+138", so the plus sign and space
            // survive in the query. App.country is appended without encoding.
            String phoneRes = Request.get("/kraton/user/code?phone=" + URLEncoder.encode(phoneNum, "UTF-8") + "&country=" + App.country);
            if (!TextUtils.isEmpty(phoneRes)) {
                JSONObject phoneObj = new JSONObject(phoneRes);
                if ("200".equals(phoneObj.optString("code"))) {
                    // A reply without data makes optJSONObject return null, and the exception
                    // reaches the error handler, which posts null.
                    String code = phoneObj.optJSONObject("data").optString("code");
                    if (!emitter.isDisposed()) {
                        emitter.onNext(code);
                        emitter.onComplete();
                    }
                }
            }
            // Only takes effect when no value was emitted, because tryOnError does nothing after
            // onComplete or disposal.
            emitter.tryOnError(new Exception("failed reply: " + phoneRes));
        });
        disposablePhone = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getVerificationCodeByPhoneListData::setValue, throwable -> {
                    getVerificationCodeByPhoneListData.setValue(null);
                    throwable.printStackTrace();
                }, () -> Logger.print("get Verification Code by phone Completed!"));
    }

    /**
     * 邮箱获取验证码
     *
     * @param email 邮箱
     */
    public void getVerificationCodeByEmail(String email) {
        Observable<String> observable = Observable.create(emitter -> {
            String emailRes = Request.get("/kraton/user/sendMail?mail=" + URLEncoder.encode(email, "UTF-8") + "&country=" + App.country);
            if (!TextUtils.isEmpty(emailRes)) {
                JSONObject emailObj = new JSONObject(emailRes);
                if ("200".equals(emailObj.optString("code"))) {
                    String code = emailObj.optJSONObject("data").optString("code");
                    if (!emitter.isDisposed()) {
                        emitter.onNext(code);
                        emitter.onComplete();
                    }
                }
            }
            // As with the phone request, this only signals an error when the reply was empty, its
            // code was not 200, or parsing threw.
            emitter.tryOnError(new Exception("failed reply: " + emailRes));
        });
        disposableEmail = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getVerificationCodeByMailListData::setValue, throwable -> {
                    getVerificationCodeByMailListData.setValue(null);
                    throwable.printStackTrace();
                }, () -> Logger.print("get Verification Code by email Completed!"));
    }

    /**
     * 手机号登陆
     *
     * @param phone 手机号
     * @param code  验证码
     */
    public void loginByPhone(String phone, String code) {
        Observable<String> observable = Observable.create(emitter -> {
            Map<String, Object> param = new HashMap<>();
            param.put("phone", phone);
            param.put("code", code);
            param.put("country", App.country);
            // The body is a JSON object with phone, code and country, built from a HashMap, so the
            // field order in the text is not fixed.
            String loginRes = Request.post("/kraton/login/loginPhone", new JSONObject(param).toString());
            if (!TextUtils.isEmpty(loginRes)) {
                JSONObject object = new JSONObject(loginRes);
                if ("200".equals(object.optString("code"))) {
                    JSONObject data = object.optJSONObject("data");
                    String token = data.optString("token");
                    // The user id comes from data.id and is also the value posted on success.
                    String userId = data.optString("id");
                    // Token and user id are saved before the isDisposed check, so they are stored
                    // even if the subscription was disposed while the request ran.
                    SpUtil.getInstance().setString("token", token);
                    SpUtil.getInstance().setString("userId", userId);
                    if (!emitter.isDisposed()) {
                        emitter.onNext(userId);
                        emitter.onComplete();
                    }
                }
            }
            emitter.tryOnError(new Exception("failed reply: " + loginRes));
        });
        loginByPhoneDisposable = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loginByPhoneListData::setValue, throwable -> {
                    // A failed login posts null and leaves any earlier token and userId in SpUtil
                    // untouched.
                    loginByPhoneListData.setValue(null);
                    throwable.printStackTrace();
                }, () -> Logger.print("login by phone Completed!"));
    }

    /**
     * 邮箱登录
     *
     * @param mail 邮箱
     * @param code 验证码
     */
    public void loginByEmail(String mail, String code) {
        Observable<String> observable = Observable.create(emitter -> {
            Map<String, Object> map = new HashMap<>();
            map.put("mail", mail);
            map.put("code", code);
            map.put("country", App.country);
            // Same flow as loginByPhone, with mail in place of phone and a different endpoint,
            // posting to the mail LiveData.
            String loginEmail = Request.post("/kraton/login/loginMail", new JSONObject(map).toString());
            if (!TextUtils.isEmpty(loginEmail)) {
                JSONObject object = new JSONObject(loginEmail);
                if ("200".equals(object.optString("code"))) {
                    JSONObject data = object.optJSONObject("data");
                    String token = data.optString("token");
                    String userId = data.optString("id");
                    // Overwrites the same SpUtil keys as a phone login, so the last successful
                    // login of either kind wins.
                    SpUtil.getInstance().setString("token", token);
                    SpUtil.getInstance().setString("userId", userId);
                    if (!emitter.isDisposed()) {
                        emitter.onNext(userId);
                        emitter.onComplete();
                    }
                }
            }
            emitter.tryOnError(new Exception("failed reply: " + loginEmail));
        });
        loginByEmailDisposable = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loginByMailListData::setValue, throwable -> {
                    loginByMailListData.setValue(null);
                    throwable.printStackTrace();
                }, () -> Logger.print("login by email Completed!"));
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Each of the four subscriptions is disposed on its own. A null field means that request
        // was never started.
        if (loginByPhoneDisposable != null) {
            loginByPhoneDisposable.dispose();
        }

        if (loginByEmailDisposable != null) {
            loginByEmailDisposable.dispose();
        }

        if (disposablePhone != null) {
            disposablePhone.dispose();
        }

        if (disposableEmail != null) {
            disposableEmail.dispose();
        }
    }
}
