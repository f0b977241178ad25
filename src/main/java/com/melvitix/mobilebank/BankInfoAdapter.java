/*
 * Feeds bank rows to a list and builds the alphabetical section index used for fast scrolling. The
 * constructor walks the items once. Each time an item's first letter differs from the one before
 * it, the letter is recorded in activity.indexMap and activity.sectionLetters. For example,
 * letters A, A, B give indexMap {A:0, B:2} and sectionLetters [A, null, B]. getView repeats the
 * same comparison to decide which rows show a letter header. Groups are only contiguous if the
 * items are sorted by letter.
 */
package com.melvitix.mobilebank;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvitix.core.model.BankInformation;
import com.melvitix.core.model.DeviceInfo2;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

final class BankInfoAdapter extends BaseAdapter
{
    final BankInformationActivity activity;

    public BankInfoAdapter(BankInformationActivity activity1, List list)
    {
        activity = activity1;
        inflater = LayoutInflater.from(activity1);
        items = list;
        activity1.indexMap = new HashMap();
        // Entries stay null at positions that do not start a section.
        activity1.sectionLetters = new String[items.size()];
        for(int i = 0; i < items.size(); i++)
        {
            String letter = BankInformationActivity.getFirstLetter(((BankInformation)items.get(i)).bandNameFirstChar);
            String previousLetter;
            if(i - 1 >= 0)
                previousLetter = BankInformationActivity.getFirstLetter(((BankInformation)items.get(i - 1)).bandNameFirstChar);
            else
                previousLetter = " ";
            if(!previousLetter.equals(letter))
            {
                // If a letter appears in two separate runs, the later run's start overwrites the
                // earlier one.
                activity1.indexMap.put(letter, Integer.valueOf(i));
                activity1.sectionLetters[i] = letter;
            }
        }

    }

    public int getCount()
    {
        // The count comes from activity.allBanks, while rows index into items, so both lists must
        // be the same size.
        return activity.allBanks.size();
    }

    public Object getItem(int i)
    {
        return null;
    }

    public long getItemId(int i)
    {
        return 0L;
    }

    public View getView(int i, View view, ViewGroup viewgroup)
    {
        ItemViewHolder holder;
        // Recycled rows reuse the ItemViewHolder stored as their tag and skip the view lookups.
        if(view == null)
        {
            view = inflater.inflate(R.layout.list_item, null);
            holder = new ItemViewHolder(activity);
            holder.alpha = (TextView)view.findViewById(R.id.alpha);
            holder.name = (TextView)view.findViewById(R.id.item_name);
            holder.url = (TextView)view.findViewById(R.id.item_url);
            holder.icon = (ImageView)view.findViewById(R.id.item_icon);
            view.setTag(holder);
        } else
        {
            holder = (ItemViewHolder)view.getTag();
        }
        holder.name.setText(((BankInformation)items.get(i)).name);
        holder.url.setText(((BankInformation)items.get(i)).bankUrl);
        InputStream is = activity.getSourceInputStream(((BankInformation)items.get(i)).icon);
        if(is != null)
        {
            // The full bitmap is decoded and then scaled by DeviceInfo2.toThumbnail before
            // display.
            bitmap = BitmapFactory.decodeStream(is);
            holder.icon.setImageBitmap(DeviceInfo2.toThumbnail(bitmap));
        } else
        {
            // A bank without an icon stream gets the bundled default icon.
            holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.bank_default_icon));
        }
        String letter = BankInformationActivity.getFirstLetter(((BankInformation)items.get(i)).bandNameFirstChar);
        String previousLetter;
        if(i - 1 >= 0)
            previousLetter = BankInformationActivity.getFirstLetter(((BankInformation)items.get(i - 1)).bandNameFirstChar);
        else
            previousLetter = " ";
        // This matches the constructor's test, so headers appear exactly at the positions stored
        // in indexMap.
        if(!previousLetter.equals(letter))
        {
            holder.alpha.setVisibility(View.VISIBLE);
            holder.alpha.setText(letter);
        } else
        {
            holder.alpha.setVisibility(View.GONE);
        }
        return view;
    }

    LayoutInflater inflater;
    List items;
    /**
     * Holds only the bitmap decoded for the most recently bound row.
     */
    Bitmap bitmap;
}
