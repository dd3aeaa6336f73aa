/*
 * Binds Bluetooth device entries to RecyclerView rows inflated from a layout the caller chooses,
 * finding the two text views once per holder and filling them on every bind. The adapter reads the
 * shared list whenever it binds or counts, so the caller must notify it after changing that list.
 * The click listener may be set or replaced at any time, because each tap reads the field only
 * when it fires.
 */
package com.renvobex.bluetoothPrint.app.recyclerData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hc.bluetoothlibrary.DeviceModule;
import com.renvobex.bluetoothPrint.app.R;

import java.util.List;

/**
 * One row per device of the caller's list (held by reference): name and MAC. A tap reports the
 * row's position.
 */
public class BtDeviceRecyclerAdapter extends RecyclerView.Adapter<BtDeviceRecyclerAdapter.ViewHolder> {
    private final Context mContext;
    private final List<DeviceModule> mDevices;
    /**
     * The layout resource used for every row. It must contain textViewDeviceName and
     * textViewDeviceMac, or findViewById returns null and the first setText in onBindViewHolder
     * throws.
     */
    private final int mItemLayout;
    /**
     * May stay null; taps are then ignored.
     */
    private OnItemClickListener mOnItemClickListener;

    public BtDeviceRecyclerAdapter(Context context, List<DeviceModule> devices, int itemLayout) {
        mContext = context;
        mDevices = devices;
        mItemLayout = itemLayout;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the layout params from the XML apply, and attachToRoot is false
        // because RecyclerView adds the row view itself.
        return new ViewHolder(LayoutInflater.from(mContext).inflate(mItemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DeviceModule device = mDevices.get(position);
        holder.textViewName.setText(device.getName());
        holder.textViewMac.setText(device.getMac());
        // A fresh listener is set on each bind. The position is read from the holder when the tap
        // happens, not taken from the bind-time argument, so a row that has moved since binding
        // reports its current index. That index can be RecyclerView.NO_POSITION (-1) while a
        // removal is still pending layout.
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(holder.getAdapterPosition(), v);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Follows the current size of the caller's list.
        return mDevices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textViewName;
        final TextView textViewMac;

        ViewHolder(View view) {
            super(view);
            textViewName = view.findViewById(R.id.textViewDeviceName);
            textViewMac = view.findViewById(R.id.textViewDeviceMac);
        }
    }
}
