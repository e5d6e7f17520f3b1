/*
 * Signs a user in with a one-time code: by phone number when App.country is "zh", by email
 * otherwise. Tapping the code button validates the address field, asks the view model to send a
 * code, disables the button and runs a 60-second countdown. The code the server returns is kept
 * and later compared with what the user typed. Tapping login repeats the field check and requires
 * the typed code to equal the returned code. It then calls the matching login method and, on a
 * non-empty result, opens the main screen in a fresh task. The same App.country test picks the
 * labels, the validator and the view-model calls, so all three follow one mode.
 */
package cc.dordenix.chirp.use.activity;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.use.model.LoginViewModel;
import cc.dordenix.chirp.util.FastClick;

import cn.jpush.android.api.JPushInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity {

    private EditText  phoneEmailEt;
    private EditText  verificationCodeEt;
    private TextView  verificationCodeTv;
    private TextView  loginActionTv;
    private TextView  accountLabelTv;
    /**
     * Set by verifyPhone or verifyEmail from the input field on every check, so the value sent to
     * the server is the one just validated.
     */
    private String phoneEmailValue;
    /**
     * Requires exactly 11 digits: a 1, then a digit from 3 to 9, then nine more digits.
     * "13812345678" matches; "12812345678" fails on its second digit. matches() needs the whole
     * string to fit.
     */
    private String phoneRegex = "1[3-9]\\d{9}";
    private String emailRegex = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
    private LoginViewModel loginModel;
    private String verificationCode;
    /**
     * Code returned by the view model after a send request. verifyCode compares the typed code
     * with it, so no login attempt passes until a code arrives.
     */
    private String serverVerificationCode;

    @Override
    public int getLayoutId() {
        return R.layout.act_login;
    }

    @Override
    public void initData() {
        phoneEmailEt = findViewById(R.id.phone_number);
        verificationCodeEt = findViewById(R.id.verification_code);
        verificationCodeTv = findViewById(R.id.get_verification_code);
        loginActionTv = findViewById(R.id.login_btn);
        accountLabelTv = findViewById(R.id.text_view1);
        TextView logoNameTv = findViewById(R.id.logo_name);
        GradientDrawable loginBg = new GradientDrawable();
        loginBg.setShape(GradientDrawable.RECTANGLE);
        // 设置边框宽度和颜色
        loginBg.setStroke(0, 0);
        // 设置矩形的圆角弧度
        loginBg.setCornerRadius(getResources().getDimension(R.dimen._44dp));
        loginBg.setColor(ContextCompat.getColor(this, R.color.color_555bff));
        loginActionTv.setBackground(loginBg);

        loginModel = new ViewModelProvider(this).get(LoginViewModel.class);

        // Same country test as in verification(), so the labels always match the validator in use.
        if (App.country.equals("zh")) {
            accountLabelTv.setText(getResources().getString(R.string.phone_num));
            logoNameTv.setText(getResources().getString(R.string.logon_name));
        } else {
            accountLabelTv.setText(getResources().getString(R.string.email_ll));
            logoNameTv.setText(getResources().getString(R.string.dbings2));
        }
        verificationCodeTv.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                if (verification()) {
                    if (App.country.equals("zh")) {
                        // An empty result means sending failed. The countdown is cancelled and
                        // onFinish is called directly, because cancel alone does not run it; this
                        // re-enables the button and restores its text.
                        loginModel.getGetVerificationCodeByPhoneListData().observe(LoginActivity.this, serverVerificationCode -> {
                            if (!TextUtils.isEmpty(serverVerificationCode)) {
                                LoginActivity.this.serverVerificationCode = serverVerificationCode;
                            } else {
                                showToast(R.string.service_error_occurred);
                                countDownTimer.cancel();
                                countDownTimer.onFinish();
                            }
                        });
                        loginModel.getVerificationCodeByPhone(phoneEmailValue);
                    } else {
                        loginModel.getGetVerificationCodeByMailListData().observe(LoginActivity.this, serverVerificationCode -> {
                            if (!TextUtils.isEmpty(serverVerificationCode)) {
                                LoginActivity.this.serverVerificationCode = serverVerificationCode;
                            } else {
                                showToast(R.string.service_error_occurred);
                                countDownTimer.cancel();
                                countDownTimer.onFinish();
                            }
                        });
                        loginModel.getVerificationCodeByEmail(phoneEmailValue);
                    }

                    // The button is disabled as soon as the request is sent, before the result
                    // arrives, and stays disabled until the countdown finishes or an error ends
                    // it.
                    verificationCodeTv.setEnabled(false);
                    countDownTimer.start();
                }
            }
        });
        loginActionTv.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                // The address is checked first, so a bad address shows its own message and the
                // code is not checked.
                if (verification() && verifyCode()) {
                    showLoading();
                    if (App.country.equals("zh")) {

                        loginModel.getLoginByPhoneListData().observe(LoginActivity.this, result -> {
                            hideLoading();
                            if (TextUtils.isEmpty(result)) {
                                showToast(R.string.service_error_occurred);
                            } else {
                                // Removes the push alias, then opens the main screen with NEW_TASK
                                // and CLEAR_TASK so the whole back stack, including this screen,
                                // is dropped.
                                JPushInterface.deleteAlias(App.context, 0);
                                startActivity(new Intent(LoginActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                finish();
                            }
                        });
                        loginModel.loginByPhone(phoneEmailValue, verificationCode);
                    } else {
                        loginModel.getLoginByMailListData().observe(LoginActivity.this, result -> {
                            hideLoading();
                            if (TextUtils.isEmpty(result)) {
                                showToast(R.string.service_error_occurred);
                            } else {
                                JPushInterface.deleteAlias(App.context, 0);
                                startActivity(new Intent(LoginActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                finish();
                            }
                        });
                        loginModel.loginByEmail(phoneEmailValue, verificationCode);
                    }

                }
            }
        });
    }

    /**
     * Picks the validator by App.country; both validators write phoneEmailValue as a side effect.
     */
    private boolean verification() {
        if (App.country.equals("zh")) {
            return verifyPhone();
        } else {
            return verifyEmail();
        }
    }

    private boolean verifyPhone() {
        phoneEmailValue = phoneEmailEt.getText().toString();
        if (TextUtils.isEmpty(phoneEmailValue)) {
            showToast(R.string.please_enter_your_phone_number);
            return false;
        }
        Pattern pattern = Pattern.compile(phoneRegex);
        Matcher matcher = pattern.matcher(phoneEmailValue);
        if (!matcher.matches()) {
            showToast(R.string.wrong_phone_number);
            return false;
        }
        return true;
    }

    private boolean verifyEmail() {
        phoneEmailValue = phoneEmailEt.getText().toString();
        if (TextUtils.isEmpty(phoneEmailValue)) {
            showToast(R.string.please_enter_your_email_address);
            return false;
        }
        Pattern pattern = Pattern.compile(emailRegex);
        Matcher matcher = pattern.matcher(phoneEmailValue);
        if (!matcher.matches()) {
            showToast(R.string.email_format_error);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fails on an empty field or on any mismatch with serverVerificationCode, including when no
     * code has been received yet, since a null field never equals the typed string.
     */
    private boolean verifyCode() {
        verificationCode = verificationCodeEt.getText().toString();
        if (TextUtils.isEmpty(verificationCode)) {
            showToast(R.string.please_enter_the_verification_code);
            return false;
        }
        if (!verificationCode.equals(serverVerificationCode)) {
            showToast(R.string.verification_code_error);
            return false;
        }
        return true;
    }

    /**
     * Counts 60 seconds in 1-second steps; the label shows whole seconds left, e.g. 45500 ms
     * remaining shows "45s".
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            verificationCodeTv.setText(millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {
            verificationCodeTv.setEnabled(true);
            verificationCodeTv.setText(getResources().getString(R.string.get_verification_code));
        }
    };

    /**
     * Cancels the countdown so its callbacks do not touch views after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        countDownTimer.cancel();
    }

}
