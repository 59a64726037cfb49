/*
 * Backs the scan dialog's ListView with the caller's list of b_2 entries. The count and the items
 * come straight from that list, and a row's id is its position. Each row reuses the recycled view
 * when one is passed, otherwise inflates device_item, then puts the entry's d() text into
 * device_name. The list is kept by reference, so later changes the caller makes to it are what
 * getCount and getView see.
 */
package com.selmeria.peiqiyi.scan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import b.b.a.d.b_2;

import com.selmeria.peiqiyi.R;

import java.util.List;

/**
 * List adapter of the devices DeviceScanDialog found; each row shows a device's name.
 */
public class DeviceListAdapter extends BaseAdapter {
    private Context context;
    private List<b_2> devices;

    public DeviceListAdapter(Context context, List<b_2> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.device_item, null);
        }
        TextView tv = convertView.findViewById(R.id.device_name);
        tv.setText(devices.get(position).d());
        return convertView;
    }
}
