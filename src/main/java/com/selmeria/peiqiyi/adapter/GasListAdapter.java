/*
 * Supplies one row per ChannelReading, showing its name through StackedTextBuilder.buildSpannable
 * at a density-scaled size and painting gray each row whose name equals selectedName. Rows are
 * matched by name rather than by position, so two readings with the same name are both
 * highlighted.
 */
package com.selmeria.peiqiyi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.StackedTextBuilder;
import com.selmeria.peiqiyi.model.ScaleUtil;

import java.util.List;

public class GasListAdapter extends BaseAdapter {

    private Context context;
    private List<ChannelReading> items;
    /**
     * Compared with equals against each item's name, so a null value highlights no row.
     */
    String selectedName;

    public GasListAdapter(Context context, List<ChannelReading> items, String selectedName) {
        this.context = context;
        this.items = items;
        this.selectedName = selectedName;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 创建视图条目信息
        if (convertView != null) {
            // 如果同一行已经生成，则复用
            TextView tv = convertView.findViewById(R.id.textView);
            // Names longer than 7 characters get base size 20 instead of 25 before scaling; for
            // example, an 8-character name uses 20 and a 7-character name uses 25.
            tv.setTextSize(ScaleUtil.scaleForDensity(items.get(position).getName().length() > 7 ? 20 : 25));
            tv.setText(StackedTextBuilder.buildSpannable(items.get(position).getName()));
            tv.setBackgroundColor(items.get(position).getName().equals(selectedName) ? Color.GRAY : Color.WHITE);
            return convertView;
        } else {
            // 行布局生成
            convertView = LayoutInflater.from(context).inflate(R.layout.gas_item, null);
            TextView tv = convertView.findViewById(R.id.textView);
            ViewGroup.LayoutParams linearParams = tv.getLayoutParams();
            // The row height of screenHeight / 10 is set only when a row is inflated; recycled
            // rows keep it, which is why the reuse branch above skips this step.
            linearParams.height = GasTable.screenHeight / 10;
            tv.setLayoutParams(linearParams);
            tv.setTextSize(ScaleUtil.scaleForDensity(items.get(position).getName().length() > 7 ? 20 : 25));
            tv.setText(StackedTextBuilder.buildSpannable(items.get(position).getName()));
            tv.setBackgroundColor(items.get(position).getName().equals(selectedName) ? Color.GRAY : Color.WHITE);
        }
        return convertView;
    }
}
