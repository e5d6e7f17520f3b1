/*
 * Builds the settings screen: it draws the panel and logout button backgrounds in code, then wires
 * the back arrow, three rows and the logout button. Login state comes from the "token" value in
 * SpUtil. It is read once at setup, which fixes whether the logout button is shown, and again on
 * each tap of the account row, which decides where that row leads. The privacy and agreement rows
 * pass a localized title and an asset file URL to WebActivity as the "title" and "url" extras.
 * Logout clears the stored session keys and restarts the task at LoginActivity.
 */
package cc.dordenix.chirp.use.activity;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.util.SpUtil;

public class SettingsActivity extends BaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.act_settings;
    }

    /**
     * Does all view setup without storing anything in fields, so each click listener reads its
     * state (the token, App.country) at the moment of the tap.
     */
    @Override
    public void initData() {
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // Background for the settings panel: a filled rectangle with no border, since a stroke
        // width of 0 draws nothing.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(0, 0);
        // getDimension returns pixels already scaled for the screen density, which is the unit
        // GradientDrawable radii expect.
        float radius = getResources().getDimension(R.dimen._18dp);
        // setCornerRadii takes eight values, an x and a y radius per corner in the order top-left,
        // top-right, bottom-right, bottom-left. Filling only the first four rounds just the top
        // two corners: with an 18dp dimension both top corners curve by 18dp and the bottom edge
        // stays square.
        gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});//四个角的顶点半径
        gradientDrawable.setColor(ContextCompat.getColor(this, R.color.color_292A3F));
        findViewById(R.id.settings_layout).setBackground(gradientDrawable);
        // An empty or absent token counts as logged out, and the button is then set to GONE, so it
        // takes no space in the layout. This check runs only during setup.
        if (TextUtils.isEmpty(SpUtil.getInstance().getString("token", ""))) {
            findViewById(R.id.exit_login).setVisibility(View.GONE);
        } else {
            // Logged-in case: one 20dp radius is applied to all four corners, giving a uniformly
            // rounded button.
            GradientDrawable gradientDrawable2 = new GradientDrawable();
            gradientDrawable2.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable2.setStroke(0, 0);
            gradientDrawable2.setCornerRadius(getResources().getDimension(R.dimen._20dp));
            gradientDrawable2.setColor(ContextCompat.getColor(this, R.color.color_747482));
            findViewById(R.id.exit_login).setBackground(gradientDrawable2);
        }


        // The token is read again on every tap, so this row follows the current login state rather
        // than the state at setup.
        findViewById(R.id.account_and_security_layout).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                if (TextUtils.isEmpty(SpUtil.getInstance().getString("token", ""))) {
                    startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
                } else {
                    startActivity(new Intent(SettingsActivity.this, AccountSecurityActivity.class));
                }

            }
        });

        // 用户隐私协议
        findViewById(R.id.user_privacy_layout).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Each branch sets the two extras WebActivity reads: "title" for its header and
                // "url" for the page. Matching is exact and case-sensitive, so a value such as
                // "EN" or "en-US" falls to the final else and gets the English text.
                Intent intent = new Intent(SettingsActivity.this, WebActivity.class);
                if (App.country.equals("ja")) {
                    intent.putExtra("title", "プライバシーポリシー");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_privacy_ja.txt");
                }else if (App.country.equals("pt")) {
                    intent.putExtra("title", "Política de Privacidade");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_privacy_pt.txt");
                }else if (App.country.equals("vi")) {
                    intent.putExtra("title", "Chính sách bảo mật");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_privacy_vi.txt");
                }else if (App.country.equals("it")) {
                    intent.putExtra("title", "politica sulla riservatezza");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_privacy_it.txt");
                }else if (App.country.equals("in")) {
                    intent.putExtra("title", "Kebijakan Privasi");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_privacy_in.txt");
                }else if (App.country.equals("fr")) {
                    intent.putExtra("title", "politique de confidentialité");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_privacy_fr.txt");
                }else if (App.country.equals("es")) {
                    intent.putExtra("title", "política de privacidad");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_privacy_es.txt");
                }else if (App.country.equals("de")) {
                    intent.putExtra("title", "Datenschutzrichtlinie");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_privacy_de.txt");
                }else if (App.country.equals("zh")) {
                    // The "zh" branch is the only one whose asset file name has no language
                    // suffix.
                    intent.putExtra("title", "狼鸣隐私政策");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_privacy.txt");
                }else if (App.country.equals("en")) {
                    intent.putExtra("title", "Privacy Policy");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_privacy_en.txt");
                }else if (App.country.equals("ko")) {
                    intent.putExtra("title", "개인정보처리방침");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_privacy_ko.txt");
                } else {
                    intent.putExtra("title", "Privacy Policy");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_privacy_en.txt");
                }
                startActivity(intent);
            }
        });

        //用户协议
        findViewById(R.id.user_agreement_layout).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Uses the same language mapping as the privacy row but with chirp_agreement
                // files. Supporting a new language means adding a branch to both chains, and each
                // file must exist under privacy/ in the assets.
                Intent intent = new Intent(SettingsActivity.this, WebActivity.class);
                if (App.country.equals("ja")) {
                    intent.putExtra("title", "ユーザーサービス契約");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_agreement_ja.txt");
                }else if (App.country.equals("pt")) {
                    intent.putExtra("title", "Contrato de Serviço ao Usuário");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_agreement_pt.txt");
                }else if (App.country.equals("vi")) {
                    intent.putExtra("title", "Thỏa thuận dịch vụ người dùng");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_agreement_vi.txt");
                }else if (App.country.equals("it")) {
                    intent.putExtra("title", "Contratto di servizio utente");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_agreement_it.txt");
                }else if (App.country.equals("in")) {
                    intent.putExtra("title", "Perjanjian Layanan Pengguna");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_agreement_in.txt");
                }else if (App.country.equals("fr")) {
                    intent.putExtra("title", "Contrat de service utilisateur");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_agreement_fr.txt");
                }else if (App.country.equals("es")) {
                    intent.putExtra("title", "Acuerdo de servicio al usuario");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_agreement_es.txt");
                }else if (App.country.equals("de")) {
                    intent.putExtra("title", "Benutzer-Servicevereinbarung");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_agreement_de.txt");
                }else if (App.country.equals("zh")) {
                    intent.putExtra("title", "狼鸣用户协议");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_agreement.txt");
                }else if (App.country.equals("en")) {
                    intent.putExtra("title", "User Service Agreement");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_agreement_en.txt");
                }else if (App.country.equals("ko")) {
                    intent.putExtra("title", "이용약관");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_agreement_ko.txt");
                } else {
                    intent.putExtra("title", "User Service Agreement");
                    intent.putExtra("url", "file:///android_asset/privacy/chirp_agreement_en.txt");
                }
                startActivity(intent);
            }
        });

        // 退出当前账号
        findViewById(R.id.exit_login).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Asks for confirmation before logging out. Nothing is cleared unless the positive
                // button is pressed, and the negative button only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(getResources().getString(R.string.calibration_tips));
                builder.setMessage(getResources().getString(R.string.sure_exit_app_login));
                builder.setPositiveButton(getResources().getText(R.string.define), (dialog, which) -> {
                    dialog.dismiss();
                    // Removes the four stored account keys. Because the rest of this screen treats
                    // an empty token as logged out, removing "token" is what changes the login
                    // state. The other keys drop stored values tied to the account.
                    SpUtil.getInstance().remove("token");
                    SpUtil.getInstance().remove("userInfo");
                    SpUtil.getInstance().remove("userId");
                    SpUtil.getInstance().remove("randomNumByAlias");

                    Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
                    // CLEAR_TASK only takes effect together with NEW_TASK. Together they finish
                    // every activity in the current task, this one included, so Back from the
                    // login screen cannot return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                });
                builder.setNegativeButton(getResources().getText(R.string.cancel), (dialog, which) -> dialog.dismiss());

                // AlertDialog.getButton returns null until the dialog has been shown, which is why
                // the button colors are set after show().
                AlertDialog dialog = builder.create();
                dialog.show();
                // 设置按钮文字颜色
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                // These colors override the theme's button colors for this dialog only.
                positiveButton.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.color_555bff));
                negativeButton.setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.color_999999));
            }
        });

    }
}
