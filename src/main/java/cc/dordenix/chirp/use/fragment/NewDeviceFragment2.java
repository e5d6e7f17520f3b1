/*
 * Shows a horizontal category list and a device carousel drawn by a bundled HTML page in a
 * WebView, and opens connect or detail screens when the page reports a tap. The view model loads
 * categories, then the goods of the checked category. Each goods result or Bluetooth status event
 * is turned into JSON in allParams, the page is reloaded, and at 100% progress the JSON goes to
 * the page's fromNative function. The page calls back through the "Android" bridge object. On
 * first run a privacy screen must succeed before push setup and the permission request.
 */
package cc.dordenix.chirp.use.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseFragment;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.ble.GamepadBleL735;
import cc.dordenix.chirp.info.NewDeviceInfo;
import cc.dordenix.chirp.p735.activity.DeviceDetailActivity;
import cc.dordenix.chirp.use.activity.GoodListActivity;
import cc.dordenix.chirp.use.activity.HandScanActivity;
import cc.dordenix.chirp.use.activity.LoginActivity;
import cc.dordenix.chirp.use.activity.PrivacyActivity;
import cc.dordenix.chirp.use.adapter.DeviceCategoryAdapter;
import cc.dordenix.chirp.use.entity.DeviceCategoryInfo;
import cc.dordenix.chirp.use.model.NewDeviceViewModel;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.util.SpUtil;
import cc.dordenix.chirp.util.ThreadPool;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment that links the category and goods LiveData, the carousel page and the Bluetooth status
 * stream. It shares deviceList, allParams, isLoaded and the status subscription across the
 * LiveData observers, the bridge and the event handler.
 */
public class NewDeviceFragment2 extends BaseFragment {

    private NewDeviceViewModel newDeviceViewModel;

    private WebView webView;
    //你的web可能加载慢loading可以不显示
    private RelativeLayout WebLayout;
    //logo
    private MaterialTextView logoName;

    private Resources resources;

    /**
     * Latest goods list, set only by the goods observer. It stays null until the first result, so
     * status events that arrive before that are dropped.
     */
    private List<NewDeviceInfo> deviceList;
    /**
     * 重复加载页面
     */
    private boolean isLoaded = true;
    /**
     * 处理第一次必定执行的方法
     */
    private boolean isExecuted = true;
    /**
     * 第一次进入
     */
    private boolean isFrist = true;

    // 所有的参数，并把参数变为json
    private String allParams;

    /**
     * Subscription to connect-status events. refreshStatus replaces it, intentClick disposes it
     * before resubscribing, and onDestroyView disposes it.
     */
    private Disposable disposable;
    private Gson gson;

    /**
     * Carousel sizes sent to the page under the "option" key as strings. The page decides their
     * units.
     */
    private Map<String, String> styleMap;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_new_device;
    }

    @Override
    public void initView(View view) {
        gson = new Gson();
        resources = requireActivity().getResources();
        logoName = view.findViewById(R.id.logo_name);
        // Picks one of two logo strings by App.country.
        if (App.country.equals("zh")) {
            logoName.setText(resources.getString(R.string.dbings));
        } else {
            logoName.setText(resources.getString(R.string.dbings2));
        }
        FrameLayout goodLayout = view.findViewById(R.id.goto_good);
        goodLayout.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                startActivity(new Intent(mContext, GoodListActivity.class));
            }
        });
        TextView goodIv = view.findViewById(R.id.goto_good_iv);
        TextView goodTv = view.findViewById(R.id.goto_good_tv);
        // Posted so it runs after layout, when goodTv has a measured width. For example, text 80
        // px wide plus a 25dp dimension of 50 px makes both the icon and the clickable frame 130
        // px wide.
        goodTv.post(() -> {
            ViewGroup.LayoutParams layoutParams = goodLayout.getLayoutParams();
            ViewGroup.LayoutParams ivParam = goodIv.getLayoutParams();
            ivParam.width = goodTv.getWidth() + resources.getDimensionPixelSize(R.dimen._25dp);
            goodIv.setLayoutParams(ivParam);
            layoutParams.width = ivParam.width;
            goodLayout.setLayoutParams(layoutParams);
        });
        webView = view.findViewById(R.id.swiper_webview);
        WebLayout = view.findViewById(R.id.Web_layout);
        RecyclerView recyclerView = view.findViewById(R.id.category_list_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        //样式
        styleMap = new HashMap<>();
        styleMap.put("arcWidth", "6.93");  //中间圆半面宽
        styleMap.put("arcHeight", "38.9"); //中间圆半面高
        styleMap.put("centerCircleHeight", "59.73"); //中间圆高
        styleMap.put("centerCirclewidth", "59.73");  //中间圆宽
        styleMap.put("imgWidth", "50.66"); //大图宽
        styleMap.put("imgHeight", "50.66"); //大图高
        styleMap.put("gapHeight", "4.26"); //图片距上的边距
        styleMap.put("btnWidth", "29"); //按钮宽
        styleMap.put("btnHeight", "10"); //按钮高
        styleMap.put("imgNameSize", "5"); //按钮上的文字
        styleMap.put("btmNameSize", "4"); //按钮下的文字
        styleMap.put("boxHeight", "98.6"); //所在盒子的高
        styleMap.put("arrowWidth", "13.86"); //箭头宽
        styleMap.put("arrowHeight", "15.5"); //箭头高
        styleMap.put("arrowTop", "26.66"); //箭头距顶部的距离
        styleMap.put("arrowLeftRight", "6.66"); //箭头距左右的距离


        // JavaScript must be on for both the "Android" bridge and the fromNative call made after
        // loading.
        webView.getSettings().setJavaScriptEnabled(true);
        // 与和h5提供交互的方法
        webView.addJavascriptInterface(new Dao(), "Android");
        //让webview的确定加载完成
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // web端的所有的言行都会被重定向到这里，不论错误还是警告或者是log
                Log.e("js 打印，", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            // Only the first 100% report after each loadUrl pushes data, because isLoaded is
            // cleared here and set again only after a reload.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.e("js 打印，newProgress=", newProgress + "");
                //实时更新页面，我这里只调用了一次
                // 加载完毕，h5的方法也加载完毕,调用处理数据的方法
                if (newProgress == 100 && isLoaded) {
                    isLoaded = false;
                    // JSONObject.quote turns the JSON text into one escaped JavaScript string
                    // literal, so the page receives it as a single string argument.
                    webView.evaluateJavascript("fromNative(" + JSONObject.quote(allParams) + ")", null);
                }
            }
        });
        // Subscribes early, but events before the first goods result are ignored because
        // deviceList is still null.
        refreshStatus();
        //分类
        newDeviceViewModel = new ViewModelProvider(this).get(NewDeviceViewModel.class);
        // Each category emission hides the loading indicator. An empty or null list stops there.
        // Otherwise the first entry is checked and its goods are requested.
        newDeviceViewModel.getCategoryLiveData().observe(getViewLifecycleOwner(), categoryInfos -> {
            hideLoading();
            if (categoryInfos == null || categoryInfos.isEmpty()) {
                return;
            }
            categoryInfos.get(0).setChecked(true);
            getGoodByCategory(categoryInfos.get(0).getId());
            DeviceCategoryAdapter adapter = new DeviceCategoryAdapter(categoryInfos, mContext);
            recyclerView.setAdapter(adapter);
            // Tapping a category hides the carousel until the page calls loadFinish. Only an
            // unchecked target starts a load, and all other entries are unchecked. For example,
            // with three categories and index 0 checked, tapping 2 checks 2, unchecks 0 and 1, and
            // loads the goods of category 2.
            adapter.setOnItemListener(position -> {
                WebLayout.setVisibility(View.GONE);
                for (int i = 0; i < categoryInfos.size(); i++) {
                    DeviceCategoryInfo info = categoryInfos.get(i);
                    if (position == i) {
                        if (!info.isChecked()) {
                            info.setChecked(true);
                            getGoodByCategory(info.getId());
                        }
                    } else {
                        info.setChecked(false);
                    }
                }
                adapter.notifyDataSetChanged();
            });
        });
        // The indicator shown here is hidden by the category observer.
        showLoading();
        newDeviceViewModel.getCategory();

        // For each goods list, sets the two button labels on every item and marks connected the
        // item whose id equals App.bId. It never clears a flag here. The list is sent with
        // initialSlide 0, and the loading indicator stays until loadFinish. An empty result only
        // hides the indicator.
        newDeviceViewModel.getGoodByCategoryLiveData().observe(getViewLifecycleOwner(), deviceList -> {
            if (deviceList != null && !deviceList.isEmpty()) {
                Map<String, Object> map;
                for (int i = 0; i < deviceList.size(); i++) {
                    NewDeviceInfo info = deviceList.get(i);
                    info.setBtnName(getResources().getString(R.string.no_contennded));
                    info.setBtnConnectName(getResources().getString(R.string.contennded));
                    if (App.bId == info.getId()) {
                        info.setConnected(true);
                    }
                }
                this.deviceList = deviceList;
                map = new HashMap<>();
                map.put("option", styleMap);
                map.put("arr", deviceList);
                map.put("initialSlide", 0);
                allParams = gson.toJson(map);
                webView.loadUrl("file:///android_asset/swiper/index.html");
                // Re-arms the one-time fromNative push for this reload; progress callbacks arrive
                // later on the main thread.
                isLoaded = true;
                if (isFrist) {
                    isFrist = false;
                }
            } else {
                hideLoading();
            }
        });
        // Until the "isShowAgreePrivacy" flag is stored, PrivacyActivity runs first.
        // registerForActivityResult is called here during view setup, before the fragment starts,
        // as the Activity Result API requires.
        if (!SpUtil.getInstance().getBoolean("isShowAgreePrivacy", false)) {
            ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Agreement counts only when the result code is 1475 and the "selResult" extra
                // equals "success"; any other result does nothing.
                if (result.getResultCode() == 1475 && result.getData().getStringExtra("selResult").equals("success")) {
                    // isExecuted lets the permission request and push setup run at most once per
                    // fragment instance.
                    if (isExecuted) {
                        isExecuted = false;
                        requestBasicPermissions();
                        // Push setup runs on a pool thread. The agreement flag is written only
                        // after setup, so later launches take the else branch straight to the
                        // permission request.
                        ThreadPool.getSingleInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                //初始化极光推送
                                JPushInterface.setDebugMode(false);
                                JPushInterface.init(mContext);
                                JCollectionAuth.setAuth(mContext, true);
                                SpUtil.getInstance().setBoolean("isShowAgreePrivacy", true);
                                ThreadPool.getSingleInstance().remove(this);
                            }
                        });
                    }
                }
            });
            launcher.launch(new Intent(getActivity(), PrivacyActivity.class));

        } else {
            requestBasicPermissions();
        }
    }

    private class Dao {
        @JavascriptInterface
        public void intentClick(String params) {
            // Without a stored token the tap opens login and leaves App.bId unchanged.
            if (TextUtils.isEmpty(SpUtil.getInstance().getString("token", ""))) {
                startActivity(new Intent(mContext, LoginActivity.class));
                return;
            }
            // params is the JSON of one carousel item. Its id is stored in App.bId and under
            // "AppbId", so refreshStatus can read back the tapped entry when a connect event
            // arrives.
            NewDeviceInfo info = gson.fromJson(params, NewDeviceInfo.class);
            App.bId = info.getId();
            SpUtil.getInstance().setInt("AppbId", App.bId);
            //更新
            if (disposable != null) {
                disposable.dispose();
            }
            refreshStatus();
            // An item already marked connected opens its detail screen. App.bleName containing
            // "L735" or "M735" selects the l735 detail activity; any other name uses the p735 one.
            if (info.isConnected()) {
                Intent intent;
                if (App.bleName.contains("L735") || App.bleName.contains("M735")) {
                    intent = new Intent(mContext, cc.dordenix.chirp.l735.activity.DeviceDetailActivity.class);
                } else {
                    intent = new Intent(mContext, DeviceDetailActivity.class);
                }
                intent.putExtra("params", info);
                startActivity(intent);
                return;
            }
            // For an unconnected item, Bluetooth must exist and be on. A null adapter or a
            // disabled one shows a toast and stops.
            BluetoothManager mBluetoothManager = (BluetoothManager) App.context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                showToast(getString(R.string.no_support_ble_tooth));
                return;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                showToast(getString(R.string.open_ble_tooth));
                return;
            }
            // If a pad name is known, that pad is disconnected first. The name picks the L735 or
            // the generic BLE helper. The scan screen then opens with the tapped item.
            if (!TextUtils.isEmpty(App.bleName)) {
                if (App.bleName.contains("L735") || App.bleName.contains("M735")) {
                    GamepadBleL735.get().disConnectDevice();
                } else {
                    GamepadBle.get().disConnect();
                }
            }
            Intent intent = new Intent(mContext, HandScanActivity.class);
            intent.putExtra("params", info);
            startActivity(intent);
        }

        /**
         * Both branches request the basic permissions. Push setup runs first only when the privacy
         * agreement flag is already stored.
         */
        public void getPrivacy() {
            if (SpUtil.getInstance().getBoolean("isShowAgreePrivacy", false)) {
                //初始化极光推送
                JPushInterface.setDebugMode(false);
                JPushInterface.init(mContext);
                JCollectionAuth.setAuth(mContext, true);
                requestBasicPermissions();
            } else {
                requestBasicPermissions();
            }
        }

        /**
         * The page's signal that drawing is finished. It shows the carousel layout and hides the
         * indicator started by getGoodByCategory.
         */
        @JavascriptInterface
        public void loadFinish(String s) {
            mActivity.runOnUiThread(() -> {
                WebLayout.setVisibility(View.VISIBLE);
                hideLoading();
            });
        }
    }

    /**
     * Shows loading first; the goods observer handles the result.
     */
    private void getGoodByCategory(int categoryId) {
        showLoading();
        newDeviceViewModel.getGoodByCategory(categoryId);
    }

    /**
     * Listens on Across for "ble_connect_status_action" events, delivered on the main thread, then
     * rebuilds the carousel JSON and reloads the page on the connected or last device.
     */
    private void refreshStatus() {
        disposable = Across.get().toFlow().filter(event -> "ble_connect_status_action".equals(event.getSeparate())).observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    if (deviceList == null || deviceList.size() <= 0) {
                        return;
                    }
                    int currentId = 0;
                    // 类型0表示已连接
                    if (event.getEvent().getType() == 0) {
                        App.bId = SpUtil.getInstance().getInt("AppbId", 0); // the entry tapped: the old pad's disconnect event reset App.bId
                        // Exactly the entry matching the restored id is marked connected. For
                        // example, with ids [5, 9, 12] and a stored id of 9, index 1 becomes
                        // connected, 0 and 2 are cleared, and the page opens on slide 1. If
                        // nothing matches, all entries are cleared and the slide stays 0.
                        for (int j = 0; j < deviceList.size(); j++) {
                            if (deviceList.get(j).getId() == App.bId) {
                                deviceList.get(j).setConnected(true);
                                currentId = j;
                            } else {
                                deviceList.get(j).setConnected(false);
                            }
                        }
                        newDeviceViewModel.saveConnectedDevice();
                    } else {
                        // On any other event type every entry is cleared. The slide index still
                        // points at the previous App.bId so the carousel stays on that device, and
                        // App.bId is reset to 0 afterward.
                        for (int j = 0; j < deviceList.size(); j++) {
                            deviceList.get(j).setConnected(false);
                            if (deviceList.get(j).getId() == App.bId) {
                                currentId = j;
                            }
                        }
                        App.bId = 0;
                    }
                    // Uses the same map shape as the goods observer but with the computed slide.
                    // isLoaded is re-armed so the reloaded page receives it.
                    Map<String, Object> map = new HashMap<>();
                    map.put("option", styleMap);
                    map.put("arr", deviceList);
                    map.put("initialSlide", currentId);
                    allParams = gson.toJson(map);
                    webView.loadUrl("file:///android_asset/swiper/index.html");
                    isLoaded = true;
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops status events from reaching the WebView after the view is gone.
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * Builds the permission list by SDK level. API 33+ asks for phone state and notifications.
     * APIs 29 to 32 ask for phone state and read storage, plus write storage on 29 and on 30 when
     * the app is not storage manager. Below 29 all three storage and phone permissions are asked.
     * For example, API 30 without manager access asks for three permissions.
     */
    private void requestBasicPermissions() {
        String[] perms;
        // 小于安卓13申请存储权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.POST_NOTIFICATIONS};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            perms = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE};
            //安卓11要特殊申请
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                List<String> list = new ArrayList<>(Arrays.asList(perms));
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                perms = list.toArray(new String[0]);
            }
        } else {
            perms = new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }

        // Builds with App.isGooglePlay set skip the explanation dialog and ask the system
        // directly.
        if (App.isGooglePlay) {
            checkPermission(perms);
            return;
        }

        String[] finalPerms = perms;
        // "isRequest111" is set to 111 only by the agree button below. After that, later calls go
        // straight to the system request.
        if (SpUtil.getInstance().getInt("isRequest111", 0) == 111) {
            checkPermission(perms);
        } else {
            // Refusing only dismisses the dialog and stores nothing, so the explanation appears
            // again on the next call.
            MaterialAlertDialogBuilder permissionWindow = new MaterialAlertDialogBuilder(mContext);
            permissionWindow.setTitle("申请")
                    .setMessage("1,为了你能尽快得到最新的ota手柄升级包,\n2,为了你能方便调试手柄的按键和控制器, \n3,云雀App应用集成了极光推送和手机厂商信息推送功能，\n4,特向你申请授予读取设备信息、存储、通知栏等基本权限，\n5,你可以选择同意或者拒绝")
                    .setNegativeButton("拒绝", (dialog, which) -> dialog.dismiss())
                    .setPositiveButton("同意", (dialog, which) -> {
                        dialog.dismiss();
                        SpUtil.getInstance().setInt("isRequest111", 111);
                        checkPermission(finalPerms);
                    }).setOnDismissListener(dialogInterface -> dialogInterface.dismiss()).create().show();

        }
    }

    /**
     * Dexter checks the permissions. The first listener logs whether any permission was denied and
     * shows the rationale dialog when needed. The snackbar listener offers a settings button on
     * any denial, and request errors are only logged.
     */
    private void checkPermission(String... perms) {
        Dexter.withContext(mContext)
                .withPermissions(perms)
                .withListener(new CompositeMultiplePermissionsListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        if (!multiplePermissionsReport.getDeniedPermissionResponses().isEmpty()) {
                            Logger.print("拒绝了");
                        } else {
                            Logger.print("全部同意授予了");
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        showPermissionDialog(permissionToken);
                    }
                }, SnackbarOnAnyDeniedMultiplePermissionsListener.Builder
                        .with(mActivity.findViewById(android.R.id.content),
                                R.string.perm_tips6)
                        .withOpenSettingsButton(R.string.go_settings)
                        .build())

                ).withErrorListener(error -> Log.e("permission request", "There was an error: " + error.toString()))
                .check();
    }

    /**
     * OK continues the paused system request. Cancel, or any dismissal of the dialog, cancels it
     * through the same token.
     */
    private void showPermissionDialog(final PermissionToken token) {
        new MaterialAlertDialogBuilder(mContext).setMessage(R.string.perm_tips3)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                    token.cancelPermissionRequest();
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    token.continuePermissionRequest();
                })
                .setOnDismissListener(dialog -> token.cancelPermissionRequest())
                .show();
    }
}
