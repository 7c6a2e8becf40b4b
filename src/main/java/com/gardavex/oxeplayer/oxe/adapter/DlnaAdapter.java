/*
 * Keeps its own copy of the found devices and builds one TextView row per device, binding a click
 * that hands that row's device to the listener.
 */
package com.gardavex.oxeplayer.oxe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardavex.oxeplayer.R;
import com.gardavex.oxeplayer.upnp.upnp.Device;

import java.util.ArrayList;
import java.util.List;

/** The found DLNA renderers, each showing its friendly name; a tap tells the onDlnaListener. */
public class DlnaAdapter extends BaseAdapter {

    private final Context context;
    private List<Device> devices = new ArrayList<>();
    private onDlnaListener listener;

    public DlnaAdapter(Context context) {
        this.context = context;
    }

    public void setDevices(List<Device> list) {
        // A copy, so later changes to the caller's list do not show; the view changes only after
        // notifyDataSetChanged, which is not called here.
        devices = new ArrayList<>(list);
    }

    public void setOnDlnaListener(onDlnaListener l) {
        this.listener = l;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Device getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_dlna, parent, false));
        final Device device = devices.get(position);
        view.setText(device.getFriendlyName());
        // Set on every bind, so a recycled row reports its current device; the listener is read at
        // click time, so setting it later still works.
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(device);
            }
        });
        return view;
    }

    public interface onDlnaListener {
        void onClick(Device device);
    }
}
