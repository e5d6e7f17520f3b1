package cc.dordenix.chirp.use.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.use.adapter.MessageAdapter;
import cc.dordenix.chirp.use.model.MessageViewModel;
import cc.dordenix.chirp.util.FastClick;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lists messages of two kinds. Type 0 is system and type 1 is action. The loading indicator stays
 * up until the LiveData delivers.
 */
public class MessageActivity extends BaseActivity {

    private MessageViewModel messageViewModel;
    private MessageAdapter messageAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.act_message;
    }

    @Override
    public void initData() {
        findViewById(R.id.back).setOnClickListener(v -> finish());

        GradientDrawable gradientDrawable1 = new GradientDrawable();
        gradientDrawable1.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable1.setStroke(0, Color.TRANSPARENT);
        gradientDrawable1.setCornerRadius(getResources().getDimension(R.dimen._18dp));
        gradientDrawable1.setColor(getResources().getColor(R.color.color_292A3F));
        findViewById(R.id.system_action_parent).setBackground(gradientDrawable1);

        LinearLayout systemLayout = findViewById(R.id.system_layout);
        LinearLayout actionLayout = findViewById(R.id.action_layout);

        systemLayout.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                getListData(0);
            }
        });

        actionLayout.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                getListData(1);
            }
        });

        ListView listView = findViewById(R.id.list_view);
        GradientDrawable itemDrawable = new GradientDrawable();
        itemDrawable.setShape(GradientDrawable.RECTANGLE);
        itemDrawable.setStroke(0, Color.TRANSPARENT);
        float imgRadius = getResources().getDimension(R.dimen._18dp);
        // Holds four (x, y) pairs in the order top-left, top-right, bottom-right, bottom-left.
        // Only the top corners take the 18dp radius, so the list has a square bottom.
        itemDrawable.setCornerRadii(new float[]{imgRadius, imgRadius, imgRadius, imgRadius, 0, 0, 0, 0});
        itemDrawable.setColor(ContextCompat.getColor(this, R.color.color_292A3F));
        listView.setBackground(itemDrawable);


        messageViewModel = new ViewModelProvider(this).get(MessageViewModel.class);

        messageAdapter = new MessageAdapter(this, new ArrayList<>());
        listView.setAdapter(messageAdapter);


        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Each item's extras is a JSON string whose "content" object holds the url and title.
            // Malformed JSON or a missing "content" ends in the catch, and the tap does nothing.
            String extras = messageAdapter.getData().get(position).getExtras();
            try {
                JSONObject jsonObject = new JSONObject(extras).optJSONObject("content");
                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", jsonObject.optString("url"));
                intent.putExtra("title", jsonObject.optString("title"));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
        // Every result hides the loader. A null or empty result sets an empty list, so rows from
        // the other type don't linger.
        messageViewModel.getMessageLiveData().observe(this, result -> {
            hideLoading();
            if (result != null && !result.isEmpty()) {
                messageAdapter.setData(result);
            } else {
                messageAdapter.setData(new ArrayList<>());
            }
        });
        // System messages load first.
        getListData(0);
    }

    private void getListData(int type) {
        // Hidden again only in the LiveData observer above.
        showLoading();
        messageViewModel.getMessageData(type);
    }
}
