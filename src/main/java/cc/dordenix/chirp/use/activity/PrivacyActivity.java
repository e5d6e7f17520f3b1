package cc.dordenix.chirp.use.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;

/**
 * Consent screen: the text carries two tappable links, and two buttons both finish with result
 * code 1475. The caller tells accept from decline only by the "selResult" extra, "success" or
 * "cancel".
 */
public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);

        TextView privacyContent = findViewById(R.id.privacy_content);
        // ClickableSpan gets taps only with LinkMovementMethod set. Without it the links render
        // but do nothing.
        privacyContent.setMovementMethod(LinkMovementMethod.getInstance());
        privacyContent.setClickable(true);
        privacyContent.setFocusable(true);

        SpannableString privacyPolicy = new SpannableString(getResources().getString(R.string.privacy3));
        // The link covers the whole privacy3 string. Its tap opens the policy text from assets in
        // WebActivity, with a title shown beside it.
        privacyPolicy.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent1 = new Intent(PrivacyActivity.this, WebActivity.class);

                // App.country picks both the title and the asset file. Any code not listed falls
                // back to English. "zh" uses the file with no language suffix, and every other
                // language adds _<code>.
                if (App.country.equals("ja")) {// 日语
                    intent1.putExtra("title", "プライバシーポリシー");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_privacy_ja.txt");
                } else if (App.country.equals("pt")) {// 葡萄牙语
                    intent1.putExtra("title", "Política de Privacidade");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_privacy_pt.txt");
                } else if (App.country.equals("vi")) {// 越南语
                    intent1.putExtra("title", "Chính sách bảo mật");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_privacy_vi.txt");
                } else if (App.country.equals("it")) {// 意大利语
                    intent1.putExtra("title", "politica sulla riservatezza");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_privacy_it.txt");
                } else if (App.country.equals("in")) {// 印度尼西亚语
                    intent1.putExtra("title", "Kebijakan Privasi");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_privacy_in.txt");
                } else if (App.country.equals("fr")) {// 法语
                    intent1.putExtra("title", "politique de confidentialité");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_privacy_fr.txt");
                } else if (App.country.equals("es")) {// 西班牙语
                    intent1.putExtra("title", "política de privacidad");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_privacy_es.txt");
                } else if (App.country.equals("de")) {// 德语
                    intent1.putExtra("title", "Datenschutzrichtlinie");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_privacy_de.txt");
                } else if (App.country.equals("ko")) {// 韩语
                    intent1.putExtra("title", "개인정보처리방침");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_privacy_ko.txt");
                } else if (App.country.equals("zh")) {// 中文
                    intent1.putExtra("title", "狼鸣隐私政策");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_privacy.txt");
                } else if (App.country.equals("en")) {// 英语
                    intent1.putExtra("title", "Privacy Policy");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_privacy_en.txt");
                } else {// 兜底是英语
                    intent1.putExtra("title", "Privacy Policy");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_privacy_en.txt");
                }
                startActivity(intent1);
            }

        }, 0, privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Fixes the link text to blue, independent of the theme's link colour.
        privacyPolicy.setSpan(new ForegroundColorSpan(Color.BLUE), 0, privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString service = new SpannableString(getResources().getString(R.string.privacy5));
        // Same pattern as the privacy link, but it opens the chirp_agreement files. The same
        // country codes apply, with the same English fallback and the same unsuffixed "zh" file.
        service.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent1 = new Intent(PrivacyActivity.this, WebActivity.class);
                if (App.country.equals("ja")) {// 日语
                    intent1.putExtra("title", "ユーザーサービス契約");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_agreement_ja.txt");
                } else if (App.country.equals("pt")) {// 葡萄牙语
                    intent1.putExtra("title", "Contrato de Serviço ao Usuário");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_agreement_pt.txt");
                } else if (App.country.equals("vi")) {// 越南语
                    intent1.putExtra("title", "Thỏa thuận dịch vụ người dùng");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_agreement_vi.txt");
                } else if (App.country.equals("it")) {// 意大利语
                    intent1.putExtra("title", "Contratto di servizio utente");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_agreement_it.txt");
                } else if (App.country.equals("in")) {// 印度尼西亚语
                    intent1.putExtra("title", "Perjanjian Layanan Pengguna");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_agreement_in.txt");
                } else if (App.country.equals("fr")) {// 法语
                    intent1.putExtra("title", "Contrat de service utilisateur");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_agreement_fr.txt");
                } else if (App.country.equals("es")) {// 西班牙语
                    intent1.putExtra("title", "Acuerdo de servicio al usuario");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_agreement_es.txt");
                } else if (App.country.equals("de")) {// 德语
                    intent1.putExtra("title", "Benutzer-Servicevereinbarung");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_agreement_de.txt");
                } else if (App.country.equals("ko")) {// 韩语
                    intent1.putExtra("title", "이용약관");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_agreement_ko.txt");
                } else if (App.country.equals("zh")) {// 中文
                    intent1.putExtra("title", "狼鸣用户协议");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_agreement.txt");
                } else if (App.country.equals("en")) {// 英语
                    intent1.putExtra("title", "User Service Agreement");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_agreement_en.txt");
                } else {// 兜底是英语
                    intent1.putExtra("title", "User Service Agreement");
                    intent1.putExtra("url", "file:///android_asset/privacy/chirp_agreement_en.txt");
                }
                startActivity(intent1);
            }
        }, 0, service.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        service.setSpan(new ForegroundColorSpan(Color.BLUE), 0, service.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The sentence is built in order: privacy2, the policy link, privacy4, the service link,
        // privacy6. The plain strings carry the wording around the two links, so they must keep
        // matching that order in every language.
        builder.append(getResources().getString(R.string.privacy2))
                .append(privacyPolicy).append(getResources().getString(R.string.privacy4))
                .append(service).append(getResources().getString(R.string.privacy6));
        privacyContent.setText(builder);

        GradientDrawable ok = new GradientDrawable();
        ok.setShape(GradientDrawable.RECTANGLE);
        ok.setStroke(0, Color.TRANSPARENT);
        ok.setCornerRadius(getResources().getDimension(R.dimen._44dp));
        ok.setColor(ContextCompat.getColor(this, R.color.color_555bff));

        // Decline is outlined with a 1dp border and no fill, while accept is filled with the same
        // colour.
        GradientDrawable no = new GradientDrawable();
        no.setShape(GradientDrawable.RECTANGLE);
        no.setStroke(getResources().getDimensionPixelSize(R.dimen._1dp), ContextCompat.getColor(this, R.color.color_555bff));
        no.setCornerRadius(getResources().getDimension(R.dimen._44dp));

        TextView noTv = findViewById(R.id.cancel);
        noTv.setBackground(no);
        noTv.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("selResult", "cancel");
            // Uses the same code as the accept path. Only the extra differs.
            setResult(1475, intent);
            finish();
        });

        TextView yesTv = findViewById(R.id.sure);
        yesTv.setBackground(ok);
        yesTv.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("selResult", "success");
            setResult(1475, intent);
            finish();
        });
    }
}
