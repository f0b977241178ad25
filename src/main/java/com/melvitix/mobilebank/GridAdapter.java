/*
 * Adapter for the bank grid, reading its items directly from GridViewActivity.gridItems, which the
 * activity rebuilds before notifying it. The last item is drawn with the add icon. Every other
 * item gets its bank name and an icon decoded from the activity's assets, or a default icon when
 * the asset cannot be opened. Rows reuse recycled views through a GridItemHolder kept in the
 * view's tag.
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

/**
 * 定义Adapter
 * 
 */
public class GridAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        Bitmap bitmap = null;
        final GridViewActivity activity;

        public GridAdapter(GridViewActivity activity) {
                super();
                this.activity = activity;
                inflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
                return activity.gridItems.size();
        }

        @Override
        public Object getItem(int position) {
                // Returns the position, not the bank; code that needs the BankInformation must
                // read gridItems itself.
                return position;
        }

        @Override
        public long getItemId(int position) {
                return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                GridItemHolder holder;
                if (convertView == null) {
                        convertView = inflater.inflate(R.layout.gridview_item, null);
                        holder = new GridItemHolder(activity);
                        holder.name = (TextView) convertView.findViewById(R.id.item_tv);
                        holder.icon = (ImageView) convertView.findViewById(R.id.item_img);
                        convertView.setTag(holder);
                } else {
                        holder = (GridItemHolder) convertView.getTag();
                }
        		holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The last position is the placeholder that getGridViewData always appends, so it
                // shows the add icon instead of a bank icon.
                if(position == (activity.gridItems.size()-1)){
                    holder.name.setText(((BankInformation) activity.gridItems.get(position)).name);
                	holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.add_icon));
                } else {
                    holder.name.setText(((BankInformation) activity.gridItems.get(position)).name);
                    //根据icon路径获取银行icon

                    InputStream ins = activity.getSourceInputStream(((BankInformation)activity.gridItems.get(position)).icon);
                    if(ins != null){
                            // bitmap is an adapter field that each call overwrites, so it holds
                            // only the icon decoded most recently.
                            bitmap = BitmapFactory.decodeStream(ins);
                            holder.icon.setImageBitmap(DeviceInfo2.toThumbnail(bitmap));
                     }else{
                             holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.bank_default_icon));
                     }
                }
                return convertView;
        }
	}
