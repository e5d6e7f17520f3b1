/*
 * Shows and edits the gamepad's lamp settings as a list of colour, brightness and breath entries.
 * initView counts how many lamps the connected device supports from its feature JSON, subscribes
 * to the read and write-result events on the Across flow, then asks GamepadBle for the current
 * data. Each received payload is parsed into LampLightInfo rows, cut to the supported lamp count
 * and shown. Revoke rebuilds the rows from the last payload, apply sends the adapter's rows back,
 * and a successful write triggers a fresh read.
 */
package cc.dordenix.chirp.p735.fragment;

import android.view.View;
import android.widget.ListView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseFragment;
import cc.dordenix.chirp.ble.EssentialInfo;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.p735.adapter.LampLightAdapter;
import cc.dordenix.chirp.p735.entity.LampLightInfo;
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
     * Raw array from the most recent read; revoke re-parses it to discard unsaved edits, so it
     * only holds data once a read reply has arrived.
     */
    JSONArray lamplight;
    /**
     * Number of lamps the device reports, used to cut every row list; it stays 0 when the feature
     * JSON is missing or unreadable, so no rows are shown.
     */
    int lamplightSize = 0;

    Disposable lampDisposable, writeDisposable;


    @Override
    public int getLayoutId() {
        return R.layout.fragment_lamp_light;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lampDisposable.dispose();
        writeDisposable.dispose();
    }

    @Override
    public void initView(View view) {
        // Reset first because initView can run again for a new view and the counting below only
        // increments. For example, a lamplightArray of [1,1,0,1,0] gives 2, while [0,1,1,1,1]
        // gives 0 because index 0 is not set.
        lamplightSize = 0;
        try {
            EssentialInfo info = GamepadBle.get().getInfo();
            JSONObject obj = new JSONObject(info.getFeatureJson());
            JSONArray lampArray = obj.optJSONArray("lamplightArray");
            // Index 0 enables lamp support; indices 1-4 flag each available lamp
            if (lampArray.optInt(0, 0) == 1) {
                if (lampArray.optInt(1, 0) == 1) {
                    lamplightSize++;
                }
                if (lampArray.optInt(2, 0) == 1) {
                    lamplightSize++;
                }
                if (lampArray.optInt(3, 0) == 1) {
                    lamplightSize++;
                }
                if (lampArray.optInt(4, 0) == 1) {
                    lamplightSize++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        lvLampLight = view.findViewById(R.id.lamp_light_list_view);
        view.findViewById(R.id.revoke).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                List<LampLightInfo> infos = new ArrayList<>();
                try {
                    for (int i = 0; i < lamplight.length(); i++) {
                        JSONObject object = lamplight.optJSONObject(i);
                        LampLightInfo info = new LampLightInfo();
                        info.setR(object.optInt("R"));
                        info.setG(object.optInt("G"));
                        info.setB(object.optInt("B"));
                        info.setBreathSpeed(object.optInt("breathSpeed"));
                        info.setBrightness(object.optInt("brightness"));
                        info.setBreathSwitch(object.optInt("breathSwitch"));
                        infos.add(info);
                    }
                    // Same parsing as receiveLamplightData but without a new read, so unapplied
                    // edits in the adapter are replaced by the last values received from the
                    // device.
                    lampLightAdapter = new LampLightAdapter(mContext, infos.subList(0, Math.min(lamplightSize, infos.size())));
                    lvLampLight.setAdapter(lampLightAdapter);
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

        // Replies are switched to the main thread because receiveLamplightData replaces the
        // ListView adapter.
        lampDisposable = Across.get().toFlow().filter(data -> {
            return "receive_device_lamp_light_data_action".equals(data.getSeparate());
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> receiveLamplightData(carry.getEvent().getText()));
        writeDisposable = Across.get().toFlow().filter(data -> {
            return "write_device_lamp_light_data_result_action".equals(data.getSeparate());
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
            // Only event type 6 counts as a completed write; it shows a toast and reads back the
            // stored values so the list reflects what the device kept.
            if (carry.getEvent().getType() == 6) {
                showToast(getString(R.string.write_finish));
                readLamplightData();
            }
        });
        // Issued after both subscriptions exist so the reply event has a subscriber.
        readLamplightData();
    }

    private void readLamplightData() {
        GamepadBle.get().readDeviceLamplightData();
    }

    /**
     * Serialises only the rows held by the adapter, already capped to lamplightSize, into
     * {"lamplight": [...]} using the same keys the read parser expects. Any exception, including
     * there being no adapter before the first reply, is printed and nothing is sent.
     */
    private void writeLamplightData() {
        try {
            List<LampLightInfo> infos = lampLightAdapter.getData();

            JSONArray array = new JSONArray();

            for (int i = 0; i < infos.size(); i++) {
                JSONObject object = new JSONObject();
                LampLightInfo info = infos.get(i);
                object.put("R", info.getR());
                object.put("G", info.getG());
                object.put("B", info.getB());
                object.put("brightness", info.getBrightness());
                object.put("breathSpeed", info.getBreathSpeed());
                object.put("breathSwitch", info.getBreathSwitch());
                array.put(object);
            }
            JSONObject o = new JSONObject();
            o.put("lamplight", array);
            GamepadBle.get().writeDeviceLamplightData(o.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void receiveLamplightData(String value) {
        List<LampLightInfo> infos = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(value);
            // Stored in the field before the rows are parsed, so revoke can rebuild the list from
            // this payload later.
            lamplight = jsonObject.optJSONArray("lamplight");

            for (int i = 0; i < lamplight.length(); i++) {
                JSONObject object = lamplight.optJSONObject(i);
                LampLightInfo info = new LampLightInfo();
                info.setR(object.optInt("R"));
                info.setG(object.optInt("G"));
                info.setB(object.optInt("B"));
                info.setBreathSpeed(object.optInt("breathSpeed"));
                info.setBrightness(object.optInt("brightness"));
                info.setBreathSwitch(object.optInt("breathSwitch"));
                infos.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after a parse failure: rows parsed before the error are still shown, while
            // an empty result leaves the current adapter untouched. With 4 entries received and
            // lamplightSize 2, only the first 2 rows are displayed and later written.
            if (infos.size() > 0) {
                lampLightAdapter = new LampLightAdapter(mContext, infos.subList(0, Math.min(lamplightSize, infos.size())));
                lvLampLight.setAdapter(lampLightAdapter);
            }
        }
    }
}
