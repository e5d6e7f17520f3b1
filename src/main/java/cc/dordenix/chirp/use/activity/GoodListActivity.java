/*
 * Loads the user's goods through GoodListViewModel into a RecyclerView with a vertical
 * LinearLayoutManager. The observer refills the same list object that was passed to the adapter,
 * then notifies the adapter.
 */
package cc.dordenix.chirp.use.activity;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.use.adapter.GoodListAdapter;
import cc.dordenix.chirp.use.entity.GoodInfo;
import cc.dordenix.chirp.use.model.GoodListViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的商品: the user's devices by category
 */
public class GoodListActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.act_good_list;
    }

    @Override
    public void initData() {
        findViewById(R.id.back).setOnClickListener(v -> finish());
        List<GoodInfo> goods = new ArrayList<>();
        GoodListAdapter adapter = new GoodListAdapter(goods, this);
        RecyclerView recyclerView = findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        GoodListViewModel goodListViewModel = new ViewModelProvider(this).get(GoodListViewModel.class);
        goodListViewModel.getGoodListLiveData().observe(this, result -> {
            hideLoading();
            // Cleared first, so each delivery replaces the whole list instead of appending to it.
            goods.clear();
            goods.addAll(result);
            adapter.notifyDataSetChanged();
        });
        showLoading();
        goodListViewModel.getGoodList();
    }
}
