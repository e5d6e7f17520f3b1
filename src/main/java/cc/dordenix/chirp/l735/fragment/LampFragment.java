/*
 * Shows the gamepad's lamp light settings in a list and sends edited settings back to the device
 * over BLE. initView counts lamp slots from the device feature JSON, wires the revoke and apply
 * buttons, subscribes to the Across event flow for incoming lamp data and write results, then asks
 * the device for its current data. Each incoming reply is a single JSON object, saved in lamplight
 * and turned into one LampLightInfo inside a new adapter. Revoke rebuilds the list from that saved
 * JSON, and apply writes every adapter entry. A write result of type 6 shows a toast and reads the
 * device again, so the list shows what the device now holds.
 */
package cc.dordenix.chirp.l735.fragment;

import android.view.View;
import android.widget.ListView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseFragment;
import cc.dordenix.chirp.ble.EssentialInfo;
import cc.dordenix.chirp.ble.GamepadBleL735;
import cc.dordenix.chirp.l735.adapter.LampLightAdapter;
import cc.dordenix.chirp.l735.entity.LampLightInfo;
import cc.dordenix.chirp.util.FastClick;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LampFragment extends BaseFragment {
    ListView lvLampLight;
    LampLightAdapter lampLightAdapter;
    /**
     * Counts the slots 1 to 4 of the feature array whose flag is 1, and only when element 0 is
     * also 1.
     */
    int lamplightSize = 0;
    /**
     * The last reply from the device, wrapped as a one-element array; revoke rebuilds the list
     * from it.
     */
    JSONArray lamplight;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_lamp_light;
    }

    /**
     * Both subscriptions are disposed in onDestroyView so events stop reaching this fragment's
     * views.
     */
    Disposable lampDisposable, writeDisposable;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lampDisposable.dispose();
        writeDisposable.dispose();
    }

    @Override
    public void initView(View view) {
        try {
            EssentialInfo essentialInfo = GamepadBleL735.get().getInfo();
            JSONArray lamplightArray = new JSONObject(essentialInfo.getFeatureJson()).optJSONArray("lamplightArray");
            // Example: [1,1,0,1,0] gives 2, while [0,1,1,1,1] gives 0; optInt yields 0 for missing
            // or non-numeric entries.
            if (lamplightArray.optInt(0, 0) == 1) {
                if (lamplightArray.optInt(1, 0) == 1) lamplightSize++;
                if (lamplightArray.optInt(2, 0) == 1) lamplightSize++;
                if (lamplightArray.optInt(3, 0) == 1) lamplightSize++;
                if (lamplightArray.optInt(4, 0) == 1) lamplightSize++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        lvLampLight = view.findViewById(R.id.lamp_light_list_view);
        view.findViewById(R.id.revoke).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                // Builds fresh LampLightInfo objects from the saved JSON, so edits held by the old
                // adapter's objects are dropped when the new adapter replaces it.
                List<LampLightInfo> lightInfoList = new ArrayList<>();
                try {
                    for (int i = 0; i < lamplight.length(); i++){
                        JSONObject json = lamplight.optJSONObject(i);
                        LampLightInfo info = new LampLightInfo();
                        info.setR(json.optInt("R"));
                        info.setG(json.optInt("G"));
                        info.setB(json.optInt("B"));
                        info.setBreathSpeed(json.optInt("breathSpeed"));
                        info.setBrightness(json.optInt("brightness"));
                        info.setBreathSwitch(json.optInt("breathSwitch"));
                        lightInfoList.add(info);
                    }
                    lvLampLight.setAdapter(lampLightAdapter = new LampLightAdapter(mContext, lightInfoList));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        view.findViewById(R.id.apply).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                writeLamplightData();
            }
        });
        // The handler replaces the ListView adapter, so results are moved to the main thread
        // first.
        lampDisposable = Across.get().toFlow().filter(e -> "receive_device_lamp_light_data_action".equals(e.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(e -> receiveLamplightData(e.getEvent().getText()));
        writeDisposable = Across.get().toFlow().filter(e -> "write_device_lamp_light_data_result_action".equals(e.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(e -> {
            // Only type 6 triggers the toast and re-read; other result types are ignored.
            if (e.getEvent().getType() == 6) {
                showToast(getString(R.string.write_finish));
                readLamplightData();
            }
        });
        // Both subscriptions are set up before this first request, so the reply has a listener.
        readLamplightData();
    }

    private void readLamplightData() {
        GamepadBleL735.get().readDevLamplightData();
    }

    private void writeLamplightData() {
        try {
            List<LampLightInfo> lightInfoList = lampLightAdapter.getData();
            // Each entry is sent as its own write call in list order; an exception stops the
            // remaining writes because the loop sits inside the try.
            for (int i = 0; i < lightInfoList.size(); i++) {
                LampLightInfo info = lightInfoList.get(i);
                GamepadBleL735.get().writeDevLamplightData(9, info.getBreathSwitch(),
                        info.getBreathSpeed(), info.getBrightness(), info.getR(), info.getG(), info.getB());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void receiveLamplightData(String lightString) {
        List<LampLightInfo> lightInfoList = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(lightString);
            // Saved before the fields are read, so revoke can later restore exactly this reply.
            lamplight = new JSONArray().put(json);
            LampLightInfo info = new LampLightInfo();
            info.setR(json.optInt("R"));
            info.setG(json.optInt("G"));
            info.setB(json.optInt("B"));
            info.setBreathSpeed(json.optInt("breathSpeed"));
            info.setBrightness(json.optInt("brightness"));
            info.setBreathSwitch(json.optInt("breathSwitch"));
            lightInfoList.add(info);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The adapter is replaced only when an entry was built; if the JSON fails to parse,
            // the list on screen stays as it was.
            if (lightInfoList.size() > 0) {
                lvLampLight.setAdapter(lampLightAdapter = new LampLightAdapter(mContext, lightInfoList));
            }
        }
    }
}
