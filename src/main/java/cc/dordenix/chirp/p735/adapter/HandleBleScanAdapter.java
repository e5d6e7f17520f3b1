/*
 * Shows each BluetoothDevice in the scan result list as a row holding only the device's name,
 * using the item_ble_san_result layout through BaseViewAdapter.
 */
package cc.dordenix.chirp.p735.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseViewAdapter;

import java.util.List;

public class HandleBleScanAdapter extends BaseViewAdapter<BluetoothDevice> {
    public HandleBleScanAdapter(Context mContext, List<BluetoothDevice> mList) {
        super(mContext, mList, R.layout.item_ble_san_result);
    }

    @Override
    public void convert(ViewHolder holder, BluetoothDevice item, int position) {
        holder.setText(R.id.ble_name, item.getName());
    }
}
