/*
 * Shows a list of service names in a RecyclerView and marks as selected the row whose name
 * matches, ignoring case, the current service read from SharedPreferenceHelper when the adapter is
 * built. Each bind sets the row's background, text color, radio check and radio tint for either
 * the selected or the unselected style. A tap on a row passes that row's name to the listener
 * given to setOnItemClick.
 */
package com.rensavio.Adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Interfaces.OnServiceClickListener;
import com.rensavio.MyVPNApplication;
import com.rensavio.R;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.util.List;

public class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ServiceViewHolder> {
    private List<String> mServices;
    OnServiceClickListener mOnServiceClickListener;
    private String mCurrentService;

    public void setOnItemClick(OnServiceClickListener onServiceClickListener) {
        this.mOnServiceClickListener = onServiceClickListener;
    }

    public ServicesAdapter(List<String> services) {
        mServices = services;
        // The current service is read once here, so a later change in preferences shows only after
        // a new adapter is built.
        mCurrentService = SharedPreferenceHelper.getCurrentService(MyVPNApplication.getContext());
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.service_view_holder, parent, false);
        return new ServicesAdapter.ServiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, int position) {
        final String serviceName = mServices.get(position);
        // Both sides are lowercased, so "Alpha" and "alpha" match. Each branch sets every styled
        // property because recycled holders keep the previous row's look.
        if (mCurrentService.toLowerCase().equals(serviceName.toLowerCase())){
            holder.itemView.setBackgroundResource(R.drawable.service_on);
            holder.mServiceName.setTextColor(Color.parseColor("#0b57c5"));
            holder.mRadioButton.setChecked(true);
            holder.mRadioButton.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#0b57c5")));
        }else{
            holder.itemView.setBackgroundResource(R.drawable.service_off);
            holder.mServiceName.setTextColor(Color.parseColor("#a0a5a9"));
            holder.mRadioButton.setChecked(false);
            holder.mRadioButton.setButtonTintList(ColorStateList.valueOf(Color.parseColor("#eaedf3")));
        }
        holder.mServiceName.setText(serviceName);
        holder.itemView.setOnClickListener(view -> {
            // With no listener set, taps are ignored.
            if (mOnServiceClickListener!=null)
                mOnServiceClickListener.onClick(mServices.get(position));
        });
    }

    @Override
    public int getItemCount() {
        return mServices.size();
    }

    /**
     * Looks up the name text, image and radio button once per inflated row, so each bind reuses
     * them.
     */
    public class ServiceViewHolder extends RecyclerView.ViewHolder {
        TextView mServiceName;
        ImageView mImageView;
        RadioButton mRadioButton;

        public ServiceViewHolder(View itemView) {
            super(itemView);
            mServiceName = itemView.findViewById(R.id.txtServiceName);
            mImageView = itemView.findViewById(R.id.imageView22);
            mRadioButton = itemView.findViewById(R.id.rdButton);
        }
    }
}
