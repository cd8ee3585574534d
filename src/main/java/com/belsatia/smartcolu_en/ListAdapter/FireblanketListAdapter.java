/*
 * Shows a list of fire-blanket check items, each with its number, an editable place and an OK
 * toggle icon, and writes user actions back into the item list and the owning fragment. Each row
 * view is inflated once with its listeners bound to its holder, and getView rebinds that holder to
 * the current item, so the listeners act on whichever item the recycled row now shows. All three
 * event kinds go through viewEventProcess, which ignores input unless the fragment shows today's
 * data (mTodayStr equals mDataStr). Row selection lives in the fragment's mListviewSelectPosition
 * and is drawn by getView after listViewRefresh.
 */
package com.belsatia.smartcolu_en.ListAdapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatia.smartcolu_en.Common.BaseUtils;
import com.belsatia.smartcolu_en.Custom.MyEditText;
import com.belsatia.smartcolu_en.DataStruct.sFireblanketMonitorItem;
import com.belsatia.smartcolu_en.Fragment.FireblanketFragment;
import com.belsatia.smartcolu_en.R;

import java.util.List;

public class FireblanketListAdapter extends BaseAdapter {

    public class ViewHolder {
        TextView mTvNum;
        MyEditText mEtPlace;
        ImageView mIvOk;
        /**
         * Holds the bound item's mNum, not the adapter position; the event handlers use mPosition
         * - 1 as the list index, so item n must sit at index n-1.
         */
        int mPosition;
    }

    /**
     * Event kinds passed to viewEventProcess by the row, OK icon and place-field listeners.
     */
    public final int ITEMVIEW_EVENT  = 1;
    public final int OKVIEW_EVENT    = 2;
    public final int PLACEVIEW_EVENT = 3;

    /**
     * Assigned by reference in the constructor, so OK toggles and place edits write straight into
     * the caller's list.
     */
    List<sFireblanketMonitorItem> mItemList;
    FireblanketFragment mFragment;


    /**
     * This form leaves mItemList and mFragment null, so getCount and getView fail until both are
     * set.
     */
    public FireblanketListAdapter() {
        super();
    }

    public FireblanketListAdapter(List<sFireblanketMonitorItem> itemlist, FireblanketFragment fragment) {
        super();
        mItemList = itemlist;
        mFragment = fragment;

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
            holder = new ViewHolder();

            LayoutInflater inflater=(LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            view=inflater.inflate(R.layout.fireblanketitem, parent, false);

            holder.mTvNum   = view.findViewById(R.id.tvnum);
            holder.mEtPlace = view.findViewById(R.id.etplace);
            holder.mIvOk    = view.findViewById(R.id.ivok);
            view.setTag(holder);


            // Listeners are attached only when a row is inflated; they capture the holder rather
            // than a position, so after recycling they follow the holder's current mPosition.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewEventProcess(ITEMVIEW_EVENT, holder);
                }
            });

            holder.mIvOk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewEventProcess(OKVIEW_EVENT, holder);
                }
            });


            //BackPress CallBack
            holder.mEtPlace.setOnBackPressListener(new MyEditText.OnBackPressListener() {
                @Override
                public void onBackPress() {
                    viewEventProcess(PLACEVIEW_EVENT, holder);
                }
            });

            holder.mEtPlace.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {

                    // Only the Done action commits the place text; returning false still lets the
                    // editor run its default handling for the action.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        viewEventProcess(PLACEVIEW_EVENT, holder);
                    }
                    return false;
                }

            });

            //FocusChange CallBack
            holder.mEtPlace.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Focus changes are ignored on past-day data, where the field is disabled
                    // anyway.
                    if (! mFragment.mTodayStr.equals(mFragment.mDataStr))
                        return;

                    // While the place field has focus the list is disabled, which makes row and OK
                    // taps return early in viewEventProcess; losing focus re-enables it.
                    mFragment.setListViewEnabled( !hasFocus);

                    BaseUtils.keyboardUp(mFragment.getMainActivity());
                }
            });
        }
        else
            holder = (ViewHolder)view.getTag();


        sFireblanketMonitorItem item = mItemList.get(position);

        holder.mTvNum.setText(String.valueOf(item.mNum));
        holder.mEtPlace.setText(item.mPlace);

        // Enabled state is set on every bind because a recycled row keeps whatever state it had
        // for its previous item.
        if ( !mFragment.mTodayStr.equals(mFragment.mDataStr) ) {
            holder.mEtPlace.setEnabled(false);
        }else {
            holder.mEtPlace.setEnabled(true);
        }

        setOkCheckIv(holder, item);

        holder.mPosition = item.mNum;

        // Both branches set the background so a recycled row that was gray becomes transparent
        // again.
        if (mFragment.mListviewSelectPosition == item.mNum) {
            view.setBackgroundColor(Color.GRAY);
        }else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        return view;
    }


    void setOkCheckIv(ViewHolder holder, sFireblanketMonitorItem item) {
        // Any status other than the ok string, including the normalcy string, shows the check
        // icon.
        if (item.mOkStatus.equals(mFragment.getString(R.string.xml_ok))) {
            holder.mIvOk.setBackgroundResource(R.drawable.fireblanket_ok);
        }else {
            holder.mIvOk.setBackgroundResource(R.drawable.fireblanket_check);
        }
    }


    public void viewEventProcess(int kind, ViewHolder holder) {

        //Events are handled only while today's data is shown
        if (! mFragment.mTodayStr.equals(mFragment.mDataStr))
            return;


        switch (kind) {
            // Row taps are ignored while a place field is being edited; otherwise the tapped item
            // becomes the selection and the list redraws to gray it.
            case ITEMVIEW_EVENT:
                if (mFragment.mListViewEnabled == false)
                    return;
                mFragment.mListviewSelectPosition = holder.mPosition;
                mFragment.listViewRefresh();
                break;

            case OKVIEW_EVENT :
                if (mFragment.mListViewEnabled == false)
                    return;

                sFireblanketMonitorItem item = mItemList.get(holder.mPosition - 1);
                String okstr = item.mOkStatus;
                // Toggles between the ok and normalcy strings; e.g. tapping the icon on item 3
                // flips mItemList.get(2) and also selects item 3.
                if (okstr.equals(mFragment.getString(R.string.xml_ok)))
                    item.mOkStatus = mFragment.getString(R.string.fireblanketfragment_normalcy);
                else
                    item.mOkStatus = mFragment.getString(R.string.xml_ok);
                setOkCheckIv(holder, item);
                mFragment.mListviewSelectPosition = holder.mPosition;
                mFragment.listViewRefresh();
                break;

            case PLACEVIEW_EVENT :
                int _size = mItemList.size();
                int _idx = holder.mPosition - 1;
                // The bounds check drops the text when the holder's number has no matching index.
                if (_idx >=0 && _idx < _size)
                    mItemList.get(_idx).mPlace = holder.mEtPlace.getText().toString();
                // Clearing focus fires the focus listener, which re-enables the list before the
                // keyboard is hidden.
                holder.mEtPlace.clearFocus();
                BaseUtils.keyboardDown(mFragment.getMainActivity(), holder.mEtPlace);
                break;

        }
    }



}
