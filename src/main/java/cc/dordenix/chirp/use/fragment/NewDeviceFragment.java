/*
 * Shows the device categories in a horizontal list and the devices of the chosen category in a
 * local HTML carousel inside a WebView, and opens a device when the page reports a tap. The view
 * model's category result selects the first category and fetches its devices. The device result is
 * serialized with the style values into allParams and the page is reloaded; when loading reaches
 * 100% the JSON is passed to the page's fromNative function. A tap in the page goes through the
 * Dao bridge, then login, consent and permission checks, and ends in openDevice. A bus
 * subscription rebuilds the carousel whenever a connection status event arrives.
 */
package cc.dordenix.chirp.use.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Depends on shared mutable state in App (country, bId, bleName) and on SpUtil keys, which other
 * screens and the connection event handler also read and write.
 */
public class NewDeviceFragment extends BaseFragment {
    private MaterialTextView logoName;
    private List<NewDeviceInfo> deviceList;
    private Map<String, String> styleMap;
    private Disposable disposable;
    private Resources resources;
    private WebView webView;
    private RelativeLayout WebLayout;
    /**
     * Set to true each time the page is loaded and cleared on the first 100% progress report, so
     * fromNative runs once per load even if progress reports 100 more than once.
     */
    private boolean isLoaded = true;
    /**
     * Limits the write of the privacy consent flag to once per fragment instance.
     */
    private boolean isExecuted = true;
    private NewDeviceViewModel newDeviceViewModel;
    /**
     * JSON holding "option" (styleMap), "arr" (the device list) and "initialSlide" (the carousel
     * start index), rebuilt before every page load.
     */
    private String allParams;
    private Gson gson;
    private boolean isFrist = true;
    /**
     * Written on the WebView bridge thread by intentClick and parsed later by openDevice, so it
     * holds the JSON of the last device tapped in the page.
     */
    public String clickedDeviceJson = "";

    @Override
    public int getLayoutId() {
        return R.layout.fragment_new_device;
    }

    @Override
    public void initView(View mRoot) {
        gson = new Gson();
        resources = requireActivity().getResources();
        logoName = mRoot.findViewById(R.id.logo_name);
        // Only the exact value "zh" selects the first logo string; every other country value gets
        // the second.
        if (App.country.equals("zh")) {
            logoName.setText(resources.getString(R.string.dbings));
        } else {
            logoName.setText(resources.getString(R.string.dbings2));
        }

        FrameLayout gotoGood = mRoot.findViewById(R.id.goto_good);
        gotoGood.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                startActivity(new Intent(mContext, GoodListActivity.class));
            }
        });

        final TextView gotoGoodIv = mRoot.findViewById(R.id.goto_good_iv);
        final TextView gotoGoodTv = mRoot.findViewById(R.id.goto_good_tv);
        // Runs after layout so that getWidth returns the measured text width. Both the container
        // and the icon get that width plus the _25dp dimension, for example 80px of text plus a
        // 50px dimension gives 130px.
        gotoGoodTv.post(() -> {
            ViewGroup.LayoutParams params1 = gotoGood.getLayoutParams();
            ViewGroup.LayoutParams params2 = gotoGoodIv.getLayoutParams();
            int width = gotoGoodTv.getWidth() + resources.getDimensionPixelSize(R.dimen._25dp);
            params2.width = width;
            gotoGoodIv.setLayoutParams(params2);
            params1.width = width;
            gotoGood.setLayoutParams(params1);
        });

        //页面组件
        webView = mRoot.findViewById(R.id.swiper_webview);
        WebLayout = mRoot.findViewById(R.id.Web_layout);
        final RecyclerView categoryListView = mRoot.findViewById(R.id.category_list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        categoryListView.setLayoutManager(linearLayoutManager);

        // Passed to the page unchanged as the "option" object of every allParams build; the
        // numbers stay strings.
        styleMap = new HashMap<>();
        styleMap.put("arcWidth", "6.93");
        styleMap.put("arcHeight", "38.9");
        styleMap.put("centerCircleHeight", "59.73");
        styleMap.put("centerCirclewidth", "59.73");
        styleMap.put("imgWidth", "50.66");
        styleMap.put("imgHeight", "50.66");
        styleMap.put("gapHeight", "4.26");
        styleMap.put("btnWidth", "29");
        styleMap.put("btnHeight", "10");
        styleMap.put("imgNameSize", "5");
        styleMap.put("btmNameSize", "4");
        styleMap.put("boxHeight", "98.6");
        styleMap.put("arrowWidth", "13.86");
        styleMap.put("arrowHeight", "15.5");
        styleMap.put("arrowTop", "26.66");
        styleMap.put("arrowLeftRight", "6.66");
        //webView 设置
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches this object as window.Android. Only the @JavascriptInterface methods
        // can be called, and they run on a WebView background thread, not the UI thread.
        webView.addJavascriptInterface(new Dao(), "Android");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Sends the page's console output to logcat at error level.
                Log.e("js 打印，", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.e("js 打印，newProgress=", "" + newProgress);
                if (newProgress == 100 && isLoaded) {
                    isLoaded = false;
                    // JSONObject.quote turns the JSON into a quoted, escaped JS string literal, so
                    // fromNative receives a string and not an object literal.
                    webView.evaluateJavascript("fromNative(" + JSONObject.quote(allParams) + ")", null);
                }
            }
        });
        //刷新连接状态
        refreshStatus();
        //刷新列表
        newDeviceViewModel = new ViewModelProvider(this).get(NewDeviceViewModel.class);
        // Each category result hides the loading indicator shown before getCategory, marks the
        // first category as checked and fetches its devices.
        newDeviceViewModel.getCategoryLiveData().observe(getViewLifecycleOwner(), cLists -> {
            hideLoading();
            if (cLists != null && !cLists.isEmpty()) {
                cLists.get(0).setChecked(true);
                getGoodByCategory(cLists.get(0).getId());
                final DeviceCategoryAdapter adapter = new DeviceCategoryAdapter(cLists, mContext);
                categoryListView.setAdapter(adapter);
                // A tap hides the carousel until the page calls loadFinish again. Devices are only
                // refetched when the tapped category was not already checked; every other category
                // is unchecked.
                adapter.setOnItemListener(index -> {
                    WebLayout.setVisibility(View.GONE);
                    for (int ind = 0; ind < cLists.size(); ind++) {
                        DeviceCategoryInfo d = cLists.get(ind);
                        if (index == ind) {
                            if (!d.isChecked()) {
                                d.setChecked(true);
                                getGoodByCategory(d.getId());
                            }
                        } else {
                            d.setChecked(false);
                        }

                    }
                    adapter.notifyDataSetChanged();
                });
            }
        });
        // Hidden again by the category observer, whether or not the list is empty.
        showLoading();

        //获取设备列表
        newDeviceViewModel.getCategory();
        // Each device gets both button labels, and the one whose id equals App.bId is flagged
        // connected. The carousel starts at slide 0 here, unlike in refreshStatus.
        newDeviceViewModel.getGoodByCategoryLiveData().observe(getViewLifecycleOwner(), ds -> {
            if (ds != null && !ds.isEmpty()) {
                //赋值
                for (int i = 0; i < ds.size(); i++) {
                    NewDeviceInfo n = ds.get(i);
                    n.setBtnName(getResources().getString(R.string.no_contennded));
                    n.setBtnConnectName(getResources().getString(R.string.contennded));
                    if (App.bId == n.getId()) {
                        n.setConnected(true);
                    }
                }
                deviceList = ds;
                Map<String, Object> settings = new HashMap<>();
                settings.put("option", styleMap);
                settings.put("arr", deviceList);
                settings.put("initialSlide", 0);
                allParams = gson.toJson(settings);

                // Reloading the page and setting isLoaded again makes the next 100% progress
                // report send the new allParams. Both run on the main thread before any progress
                // callback.
                webView.loadUrl("file:///android_asset/swiper/index.html");
                isLoaded = true;
                if (isFrist) {
                    isFrist = false;
                }
            } else {
                // An empty or null list only hides the loading indicator and leaves the current
                // carousel as it is.
                hideLoading();
            }
        });

        // The privacy screen is launched on each view creation until consent has been stored.
        // Consent counts only when the screen returns result code 1475 with selResult "success".
        if (!SpUtil.getInstance().getBoolean("isShowAgreePrivacy", false)) {
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == 1475) {
                    String selResult = result.getData().getStringExtra("selResult");
                    if (selResult.equals("success") && isExecuted) {
                        isExecuted = false;
                        SpUtil.getInstance().setBoolean("isShowAgreePrivacy", true);
                    }
                }
            }).launch(new Intent(getActivity(), PrivacyActivity.class));
        }
    }

    //类别或者设备列表改变
    private void getGoodByCategory(int categoryId) {
        // The loading indicator stays up until the page calls loadFinish, or until the device
        // observer receives an empty list.
        showLoading();
        newDeviceViewModel.getGoodByCategory(categoryId);
    }

    //js端按钮点击事件
    private class Dao {
        @JavascriptInterface
        public void intentClick(String str) {
            // Without a stored token the user is sent to login and the tapped device is dropped.
            // Otherwise the JSON is kept, and openDevice runs only after every requested
            // permission is granted.
            if (TextUtils.isEmpty(SpUtil.getInstance().getString("token", ""))) startActivity(new Intent(mContext, LoginActivity.class));
            else {
                clickedDeviceJson = str;
                mActivity.runOnUiThread(() -> requestBasicPermissions());
            }
        }

        @JavascriptInterface
        public void loadFinish(String str) {
            mActivity.runOnUiThread(() -> {
                WebLayout.setVisibility(View.VISIBLE);
                hideLoading();
            });
        }
    }

    /**
     * Stores the tapped id both in App.bId and under "AppbId", so the connect event handler can
     * restore it after the old device's disconnect event has reset App.bId. The subscription is
     * disposed and recreated by refreshStatus.
     */
    public void openDevice() {
        NewDeviceInfo n = gson.fromJson(clickedDeviceJson, NewDeviceInfo.class);
        App.bId = n.getId();
        SpUtil.getInstance().setInt("AppbId", App.bId);
        if (disposable != null) {
            disposable.dispose();
        }
        //刷新连接状态
        refreshStatus();
        // A device already connected opens a detail screen, chosen by whether the current BLE name
        // contains L735 or M735. Any other device goes through the Bluetooth checks and then the
        // scan screen.
        if (n.isConnected()) {
            Intent intent;
            if (App.bleName.contains("L735") || App.bleName.contains("M735")) {
                intent = new Intent(mContext, cc.dordenix.chirp.l735.activity.DeviceDetailActivity.class);
            } else {
                intent = new Intent(mContext, DeviceDetailActivity.class);
            }
            intent.putExtra("params", n);
            startActivity(intent);
        } else {
            //查看设备是否支持bluetooth
            BluetoothManager manager = (BluetoothManager) App.context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();
            // A null adapter means the device has no Bluetooth; this toast and the one below for a
            // disabled adapter end the method without navigating.
            if (adapter == null) {
                Toast.makeText(App.context, getString(R.string.no_support_ble_tooth), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!adapter.isEnabled()) {
                showToast(getString(R.string.open_ble_tooth));
                return;
            }
            //断开连接
            if (!TextUtils.isEmpty(App.bleName)) {
                if (App.bleName.contains("L735") || App.bleName.contains("M735")) {
                    GamepadBleL735.get().disConnectDevice();
                } else {
                    GamepadBle.get().disConnect();
                }
            }
            //跳转
            Intent intent = new Intent(mContext, HandScanActivity.class);
            intent.putExtra("params", n);
            startActivity(intent);
        }
    }


    private void refreshStatus() {
        // Only events whose separate equals "ble_connect_status_action" pass. Event type 0 means
        // connected; any other type is handled as a disconnect.
        disposable = Across.get().toFlow().filter(carry -> "ble_connect_status_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
                    if (deviceList != null && deviceList.size() > 0) {
                        int startIndex = 0;
                        // Example: device ids [5, 9, 12] and stored id 9 give connected flags
                        // false, true, false and startIndex 1, so the carousel reopens on the
                        // connected device.
                        if (carry.getEvent().getType() == 0) {//连上
                            App.bId = SpUtil.getInstance().getInt("AppbId", 0); // the entry tapped: the old pad's disconnect event reset App.bId
                            for (int i = 0; i < deviceList.size(); i++) {
                                if (deviceList.get(i).getId() == App.bId) {
                                    deviceList.get(i).setConnected(true);
                                    startIndex = i;
                                } else {
                                    deviceList.get(i).setConnected(false);
                                }
                            }
                            newDeviceViewModel.saveConnectedDevice();
                        } else {//断开
                            // All flags are cleared, and startIndex is kept at the device that was
                            // connected so the carousel stays on it. App.bId is reset only after
                            // the loop, because the loop compares against it.
                            for (int i = 0; i < deviceList.size(); i++) {
                                deviceList.get(i).setConnected(false);
                                if (deviceList.get(i).getId() == App.bId) {
                                    startIndex = i;
                                }
                            }
                            App.bId = 0;
                        }
                        // Rebuilt the same way as in the device observer but with the computed
                        // start slide, then the page is reloaded so it receives it.
                        Map<String, Object> settings = new HashMap<>();
                        settings.put("option", styleMap);
                        settings.put("arr", deviceList);
                        settings.put("initialSlide", startIndex);
                        allParams = gson.toJson(settings);

                        webView.loadUrl("file:///android_asset/swiper/index.html");
                        isLoaded = true;
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops bus events from reaching a fragment whose views are gone.
        if (disposable != null) {
            disposable.dispose();
        }
    }

    /**
     * Builds the permission set by SDK level. On 33 and above it asks for phone state and
     * notifications. On 29 to 32 it asks for phone state and read storage, plus write storage on
     * 29, and on 30 only when the app is not the external storage manager. Below 29 it asks for
     * all three. For example, SDK 30 without storage manager access yields three permissions.
     */
    private void requestBasicPermissions() {
        String[] perms;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS};
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                perms = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                        if (!Environment.isExternalStorageManager()) {
                            perms = Arrays.copyOf(perms, perms.length + 1);
                            perms[perms.length - 1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        }
                    }
                } else {
                    perms = Arrays.copyOf(perms, perms.length + 1);
                    perms[perms.length - 1] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                }
            } else {
                perms = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
        }
        // Google Play builds go straight to the system request. Other builds first show an
        // explanation dialog until the user agrees once, which is stored as 111 under
        // "isRequest111".
        if (App.isGooglePlay) {
            checkPermission(perms);
        } else {
            int val = SpUtil.getInstance().getInt("isRequest111", 0);
            if (val == 111) {
                checkPermission(perms);
            } else {
                final String[] finalPerms = perms;
                //先弹窗
                new MaterialAlertDialogBuilder(mContext).setTitle("申请")
                        .setMessage("1,为了你能尽快得到最新的ota手柄升级包,\n2,为了你能方便调试手柄的按键和控制器, \n3,狼鸣App应用集成了极光推送和手机厂商信息推送功能，\n4,特向你申请授予读取设备信息、存储、通知栏等基本权限，\n5,你可以选择同意或者拒绝")
                        .setNegativeButton("拒绝", (di, i) -> {
                            // Declining requests nothing, and the tapped device is not opened.
                            di.dismiss();
                        })
                        .setPositiveButton("同意", (di, i) -> {
                            di.dismiss();
                            SpUtil.getInstance().setInt("isRequest111", 111);
                            checkPermission(finalPerms);
                        })
                        .setOnDismissListener(DialogInterface::dismiss)
                        .create().show();
            }
        }
    }


    private void checkPermission(String... permissions) {
        // Two listeners are combined. The first reacts to the result, and the snackbar one shows a
        // tip with a settings button when any permission is denied.
        Dexter.withContext(mContext)
                .withPermissions(permissions)
                .withListener(
                        new CompositeMultiplePermissionsListener(
                                new MultiplePermissionsListener() {
                                    @Override
                                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                                        // Only when no permission is denied is the push SDK
                                        // started, collection consent given and the tapped device
                                        // opened. Any denial only logs.
                                        if (report.getDeniedPermissionResponses().isEmpty()) {
                                            Logger.print("全部同意授予了");
                                            JPushInterface.setDebugMode(false);
                                            JPushInterface.init(mContext);
                                            JCollectionAuth.setAuth(mContext, true);
                                            openDevice();
                                        } else {
                                            Logger.print("拒绝了");
                                        }
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(
                                            List<PermissionRequest> permissions, PermissionToken token) {
                                        // Dexter waits on the token until the dialog continues or
                                        // cancels the request.
                                        showPermissionDialog(token);
                                    }
                                },
                                SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with(
                                                mActivity.findViewById(android.R.id.content), R.string.perm_tips6)
                                        .withOpenSettingsButton(R.string.go_settings)
                                        .build()))
                .withErrorListener(error -> Log.e("permission request", "There was an error: " + error.toString()))
                .check();
    }

    /**
     * OK continues the pending system request; Cancel or dismissing the dialog cancels it.
     */
    private void showPermissionDialog(PermissionToken token) {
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
                .create().show();
    }
}
