/*
 * Lists common questions from CustomerServiceViewModel in a CustomerServiceAdapter and opens live
 * chat from the jump_chat button. The adapter starts empty and gets the server list on success. A
 * null result shows an error toast and leaves the list unchanged.
 */
package cc.dordenix.chirp.use.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProvider;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.use.adapter.CustomerServiceAdapter;
import cc.dordenix.chirp.use.entity.CustomerServiceInfo;
import cc.dordenix.chirp.use.model.CustomerServiceViewModel;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.util.SpUtil;

import java.util.ArrayList;

/**
 * 客服: common questions, a tap shows or hides the answer
 */
public class CustomerServiceActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.act_customer_service;
    }

    @Override
    public void initData() {
        findViewById(R.id.back).setOnClickListener(v -> finish());
        ListView listView = findViewById(R.id.list_view);
        CustomerServiceAdapter adapter = new CustomerServiceAdapter(this, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The open state lives on the item object, so it resets when a newly loaded list
            // replaces the data.
            CustomerServiceInfo info = adapter.getData().get(position);
            info.setOpen(!info.isOpen());
            adapter.notifyDataSetChanged();
        });

        findViewById(R.id.jump_chat).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // An empty stored token means no signed-in user, so the button opens login instead
                // of chat.
                if (TextUtils.isEmpty(SpUtil.getInstance().getString("token", ""))) {
                    startActivity(new Intent(CustomerServiceActivity.this, LoginActivity.class));
                } else {
                    startActivity(new Intent(CustomerServiceActivity.this, ChatActivity.class));
                }
            }
        });

        CustomerServiceViewModel customerServiceViewModel = new ViewModelProvider(this).get(CustomerServiceViewModel.class);
        customerServiceViewModel.getAskListData().observe(this, result -> {
            hideLoading();
            if (result == null) {
                showToast(R.string.service_error_occurred);
                return;
            }
            adapter.setData(result);
        });
        // The observer hides the dialog whatever the result.
        showLoading();
        customerServiceViewModel.getAskList();
    }
}
