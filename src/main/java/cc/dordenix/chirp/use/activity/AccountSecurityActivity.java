/*
 * Loads the user's profile when opened, then lets the user pick an avatar, save a nickname or
 * delete the account through UserInfoViewModel. Each request shows the loading dialog, and each
 * LiveData observer hides it and treats a null value as a server error. A picked image is copied
 * to the cache directory and uploaded, and the returned URL is kept in fileUrl and sent with the
 * nickname on save. Deleting clears the stored login values and restarts at LoginActivity in a new
 * task.
 */
package cc.dordenix.chirp.use.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.across.Event;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.ble.Constant;
import cc.dordenix.chirp.use.model.UserInfoViewModel;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.util.SpUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 账号与安全: avatar, nickname, deleting the account
 */
public class AccountSecurityActivity extends BaseActivity {
    private UserInfoViewModel userInfoViewModel;
    private ImageView headImage;
    private String fileUrl;// the avatar uploaded here, saved with the nickname
    /**
     * Registered in a field initializer, before onCreate, as the Activity Result API requires. The
     * chosen Uri, or null on cancel, goes to uploadHead.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::uploadHead);

    @Override
    public int getLayoutId() {
        return R.layout.act_account_security;
    }

    @Override
    public void initData() {
        findViewById(R.id.back).setOnClickListener(v -> finish());
        headImage = findViewById(R.id.user_head_image);
        EditText nicknameEdit = findViewById(R.id.user_nickname_edit);
        userInfoViewModel = new ViewModelProvider(this).get(UserInfoViewModel.class);

        userInfoViewModel.getUserInfoLiveData().observe(this, userInfo -> {
            hideLoading();
            if (userInfo == null) {
                showToast(R.string.service_error_occurred);
                return;
            }
            nicknameEdit.setText(userInfo.getName());
            // Fills the nickname and avatar from the server but leaves fileUrl unset, so saving
            // without picking an image sends null as the file URL.
            showHead(userInfo.getFileUrl());
        });
        userInfoViewModel.getUploadFileLiveData().observe(this, url -> {
            hideLoading();
            if (url == null) {
                showToast(R.string.service_error_occurred);
                return;
            }
            // Kept so the next save sends this URL with the nickname.
            fileUrl = url;
            showHead(url);
        });
        userInfoViewModel.getUpdateUserInfoLiveData().observe(this, result -> {
            hideLoading();
            if (result == null) {
                showToast(R.string.service_error_occurred);
                return;
            }
            // Other screens hear about the new profile on the bus under
            // UPDATE_USER_INFO_RESULT_ACTION.
            Across.get().post(Constant.UPDATE_USER_INFO_RESULT_ACTION, new Event(result));
            showToast(R.string.successfully_saved);
        });
        userInfoViewModel.getDeleteUserLiveData().observe(this, result -> {
            hideLoading();
            if (result == null) {
                showToast(R.string.service_error_occurred);
                return;
            }
            // Removes the token, profile, user id and alias number held by SpUtil before leaving.
            SpUtil.getInstance().remove("token");
            SpUtil.getInstance().remove("userInfo");
            SpUtil.getInstance().remove("userId");
            SpUtil.getInstance().remove("randomNumByAlias");
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK ends every activity in the task, including this one, so
            // Back cannot return to signed-in screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });

        headImage.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                pickImage.launch("image/*");
            }
        });
        findViewById(R.id.sure).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Trimmed, so a name of only spaces counts as empty and is rejected.
                String name = nicknameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    showToast(R.string.please_enter_user_nickname);
                    return;
                }
                showLoading();
                userInfoViewModel.updateUserInfo(fileUrl, name);
            }
        });
        findViewById(R.id.delete_account).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                new AlertDialog.Builder(AccountSecurityActivity.this)
                        .setTitle(R.string.delete_user_account)
                        .setMessage(R.string.delete_user_tip)
                        .setPositiveButton(R.string.define, (dialog, which) -> {
                            // Runs only after the user confirms; the result arrives in the
                            // deleteUser observer.
                            showLoading();
                            userInfoViewModel.deleteUser();
                        })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                        .show();
            }
        });

        showLoading();
        userInfoViewModel.getUserInfo();
    }

    private void showHead(String url) {
        // A null or empty URL keeps the current image. Otherwise Glide shows image_no_data while
        // loading and crops the result to a circle.
        if (!TextUtils.isEmpty(url)) {
            Glide.with(this).load(url).placeholder(R.mipmap.image_no_data).apply(RequestOptions.circleCropTransform()).into(headImage);
        }
    }

    // copies the picked image to the cache and uploads it
    private void uploadHead(Uri uri) {
        // Null when the picker is cancelled.
        if (uri == null) {
            return;
        }
        // Extension comes from the content's MIME type, for example image/png gives png; jpg is
        // used when none is found.
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        // Fixed cache name, so a new pick with the same extension overwrites the last copy.
        File file = new File(getCacheDir(), "head_image." + (ext == null ? "jpg" : ext));
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8192-byte chunks; a read result of 0 or -1 ends the loop.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            // On any failure to open or copy, nothing is uploaded and no message is shown.
            e.printStackTrace();
            return;
        }
        showLoading();
        userInfoViewModel.uploadFile(file.getAbsolutePath());
    }
}
