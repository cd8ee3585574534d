/*
 * Shows sensor items read-only: each row gets the item's number, place text and a status icon
 * picked from its mOkStatus string. Rows are inflated once, their views cached in a ViewHolder tag
 * and refilled on every getView call. Status strings are compared with strings from mActivity, so
 * the activity must be supplied through the two-argument constructor.
 */
package com.belsatia.smartcolu_en.ListAdapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatia.smartcolu_en.DataStruct.sFireblanketMonitorItem;
import com.belsatia.smartcolu_en.MainActivity;
import com.belsatia.smartcolu_en.R;

import java.util.List;

public class SensormonitorListAdapter extends BaseAdapter {

    /**
     * Caches the row's views so a recycled row skips the findViewById lookups.
     */
    public class ViewHolder {
        TextView mTvNum;
        TextView mTvPlace;
        ImageView mIvStatus;
    }


    List<sFireblanketMonitorItem> mItemList;
    MainActivity mActivity;

    /**
     * Leaves the list and activity null; getCount and getView need the other constructor.
     */
    public SensormonitorListAdapter() {
        super();
    }

    public SensormonitorListAdapter(List<sFireblanketMonitorItem> itemlist, MainActivity activity) {
        super();
        mItemList = itemlist;
        mActivity = activity;

    }


    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        View view = convertView;
        Context context = parent.getContext();


        if (view == null ) {
            holder = new SensormonitorListAdapter.ViewHolder();

            LayoutInflater inflater=(LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            view=inflater.inflate(R.layout.sensormonitoritem, parent, false);

            holder.mTvNum     = view.findViewById(R.id.tvnum);
            holder.mTvPlace   = view.findViewById(R.id.tvplace);
            holder.mIvStatus  = view.findViewById(R.id.ivstatus);

            // The tag is what the else branch reads back when the row is reused.
            view.setTag(holder);

        }
        else
            holder = (SensormonitorListAdapter.ViewHolder)view.getTag();

        sFireblanketMonitorItem item = mItemList.get(position);

        holder.mTvNum.setText(String.valueOf(item.mNum));
        holder.mTvPlace.setText(item.mPlace);

        // Checks run in the order abnormal, fire, battery; any other status, including an unknown
        // one, falls through to the normal icon, and every branch sets the background so reused
        // rows never keep an old icon.
        if (item.mOkStatus.equals(mActivity.getString(R.string.xml_status_abnormal)))
            holder.mIvStatus.setBackgroundResource(R.drawable.sensormonitor_icon_abnormal);
        else if (item.mOkStatus.equals(mActivity.getString(R.string.xml_status_fire)))
            holder.mIvStatus.setBackgroundResource(R.drawable.sensormonitor_icon_fire);
        else if (item.mOkStatus.equals(mActivity.getString(R.string.xml_status_battery)))
            holder.mIvStatus.setBackgroundResource(R.drawable.sensormonitor_icon_battery);
        else
            holder.mIvStatus.setBackgroundResource(R.drawable.sensormonitor_icon_normalcy);


        return view;
    }



}
