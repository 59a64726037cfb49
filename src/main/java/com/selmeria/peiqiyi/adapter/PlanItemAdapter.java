/*
 * Builds one row per ReadingMap, showing the channel A and channel B settings, the flow from
 * reading "N" and a 1-based row number. It shares static state with ZiYouPeiQiActivity: the row at
 * currentIndex is drawn green, and planEditMode decides whether the delete control shows. A delete
 * click removes entries from fangAnList and selectedIndices, shifts currentIndex and sends message
 * 94 to the handler passed in.
 */
package com.selmeria.peiqiyi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.ZiYouPeiQiActivity;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.ReadingMap;
import com.selmeria.peiqiyi.model.ScaleUtil;

import java.util.List;

public class PlanItemAdapter extends BaseAdapter {

    private Context context;
    private List<ReadingMap> items;
    /**
     * Receives message 94 whenever a delete changes currentIndex.
     */
    private Handler handler;

    public PlanItemAdapter(Context context, List<ReadingMap> plans, Handler handler) {
        this.context = context;
        this.items = plans;
        this.handler = handler;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        String str;
        if (convertView == null)
            convertView = LayoutInflater.from(this.context).inflate(R.layout.fangan_item, null);
        TextView aText = (TextView) convertView.findViewById(R.id.textView0);
        TextView bText = (TextView) convertView.findViewById(R.id.textView1);
        TextView flowText = (TextView) convertView.findViewById(R.id.textView2);
        TextView rowNumberText = (TextView) convertView.findViewById(R.id.textView3);
        LinearLayout deleteLayout = (LinearLayout) convertView.findViewById(R.id.deleteLayout);
        TextView deleteImg = (TextView) convertView.findViewById(R.id.delete);
        TextView delText = (TextView) convertView.findViewById(R.id.delete_ID);
        aText.setTextSize(ScaleUtil.scaleForDensity(16));
        bText.setTextSize(ScaleUtil.scaleForDensity(16));
        flowText.setTextSize(ScaleUtil.scaleForDensity(16));
        rowNumberText.setTextSize(ScaleUtil.scaleForDensity(16));
        // The row number is position + 1; in delete mode it is cleared further down.
        rowNumberText.setText("" + (position + 1));//设置序号
        // For A, output unit 1 gives a mass concentration equal to the setting times the factor,
        // unit 2 gives ppb, and any other value gives ppm.
        if (this.items.get(position).getReading("A").isUsed()) {
            //有A通道 传感器
            if (this.items.get(position).getReading("A").getOutputUnit() == 1) {
                //动态浓度
                if (this.items.get(position).getReading("A").getShowUnitState() == 0) {
                    //0:mg3,1:mgc3
                    str = this.items.get(position).getReading("A").getName() + ":" +
                            Math.round(this.items.get(position).getReading("A").getSettingConcentration() * this.items.get(position).getReading("A").getFactor() * 100)/100.0f  + "mg/m\u00B3";
                } else {
                    // showUnitState 0 picks mg/m³ above and any other value picks mgc/m³; both
                    // round to two decimals, so a setting of 1.2345 with factor 2 gives 246.9,
                    // rounds to 247 and shows 2.47.
                    str = this.items.get(position).getReading("A").getName() + ":" +
                            Math.round(this.items.get(position).getReading("A").getSettingConcentration() * this.items.get(position).getReading("A").getFactor() * 100)/100.0f + "mgc/m\u00B3";
                }
            } else {
                //动态ppb或ppm
                if (this.items.get(position).getReading("A").getOutputUnit() == 2) {
                    // ppb is the setting times 1000, kept to two decimals: 0.0123456 becomes
                    // 1234.56 after multiplying by 100000, rounds to 1235 and shows 12.35 ppb.
                    str = this.items.get(position).getReading("A").getName() + ":" +
                            Math.round(this.items.get(position).getReading("A").getSettingConcentration() * 100000)/100.0f + "ppb";
                } else {
                    // ppm keeps two decimals: 1.234 becomes 123.4, rounds to 123 and shows 1.23
                    // ppm.
                    str = this.items.get(position).getReading("A").getName() + ":" +
                            Math.round(this.items.get(position).getReading("A").getSettingConcentration() * 100)/100.0f + "ppm";
                }
            }
        } else {
            //没有选择A通道
            str = "- -：- -";
        }
        aText.setText(str);
        // Channel B follows the same unit choice as A, but its mass concentration keeps one
        // decimal instead of two.
        if (this.items.get(position).getReading("B").isUsed()) {
            //有B通道传感器
            if (this.items.get(position).getReading("B").getOutputUnit() == 1) {
                //动态浓度
                if (this.items.get(position).getReading("B").getShowUnitState() == 0) {
                    //0:mg3,1:mgc3
                    str = this.items.get(position).getReading("B").getName() + ":" +
                            Math.round(this.items.get(position).getReading("B").getSettingConcentration() * this.items.get(position).getReading("B").getFactor() * 10)/10.0f + "mg/m\u00B3";
                } else {
                    // For example, a setting of 1.26 with factor 1 gives 12.6, rounds to 13 and
                    // shows 1.3.
                    str = this.items.get(position).getReading("B").getName() + ":" +
                            Math.round(this.items.get(position).getReading("B").getSettingConcentration() * this.items.get(position).getReading("B").getFactor() * 10)/10.0f + "mgc/m\u00B3";
                }
            } else {
                //动态ppb或ppm
                if (this.items.get(position).getReading("B").getOutputUnit() == 2) {
                    str = this.items.get(position).getReading("B").getName() + ":" +
                            Math.round(this.items.get(position).getReading("B").getSettingConcentration() * 100000)/100.0f + "ppb";
                } else {
                    str = this.items.get(position).getReading("B").getName() + ":" +
                            Math.round(this.items.get(position).getReading("B").getSettingConcentration() * 100)/100.0f + "ppm";
                }
            }
        } else {
            str = "- -：- -";
        }
        bText.setText(str);
        // The flow comes from reading "N" with three decimals: 0.12345 becomes 123.45, rounds to
        // 123 and shows 0.123 L/min.
        str = context.getResources().getString(R.string.ShuChuLiuLiang) + ":" + Math.round(this.items.get(position).getReading("N").getSettingConcentration() * 1000) / 1000.0f + "L/min";
        flowText.setText(str);
        int rowColor;
        // The colour is set on every call, so a recycled row loses the green it had as a previous
        // current row.
        if (position == ZiYouPeiQiActivity.currentIndex) {
            rowColor = Color.GREEN;
        } else {
            rowColor = Color.WHITE;
        }
        aText.setTextColor(rowColor);
        bText.setTextColor(rowColor);
        flowText.setTextColor(rowColor);
        rowNumberText.setTextColor(rowColor);
        delText.setTextColor(rowColor);
        // Modes below 2 hide the delete control and mode 2 shows it; any mode above 2 leaves
        // whatever visibility the recycled row already had.
        if (ZiYouPeiQiActivity.planEditMode < 2) {
            //不是删除状态下
            deleteLayout.setVisibility(View.GONE);
        } else if (ZiYouPeiQiActivity.planEditMode == 2) {
            //删除状态下
            deleteLayout.setVisibility(View.VISIBLE);
            deleteImg.setBackgroundResource(R.drawable.delete3);
            ViewGroup.LayoutParams layoutParams2 = deleteImg.getLayoutParams();
            layoutParams2.height = GasTable.screenHeight / 20;
            layoutParams2.width = GasTable.screenHeight / 20;
            deleteImg.setLayoutParams(layoutParams2);
            ViewGroup.LayoutParams deleteParams = deleteLayout.getLayoutParams();
            deleteParams.width = GasTable.screenWidth / 27;
            deleteParams.height = GasTable.screenWidth / 12;
            deleteLayout.setLayoutParams(deleteParams);
            rowNumberText.setText("");
            // In delete mode the number shown is the entry of selectedIndices at this position
            // instead of position + 1.
            delText.setText("" + ZiYouPeiQiActivity.selectedIndices.get(position));
        }
        // A new listener is set on every bind and captures this position; the mode is checked
        // again at click time because it can change after the row was drawn.
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击删除 某一项
                if (ZiYouPeiQiActivity.planEditMode == 2) {
                    // Both static lists lose the entry at the same index, so they stay aligned by
                    // position.
                    ZiYouPeiQiActivity.fangAnList.remove(position);
                    ZiYouPeiQiActivity.selectedIndices.remove(position);
                    // Deleting a row before the current one shifts currentIndex down so it stays
                    // on the same plan; for example, current 3 with row 1 deleted gives 2.
                    // Deleting the current row resets it to 0. Deleting a later row changes
                    // nothing and sends no message.
                    if (position < ZiYouPeiQiActivity.currentIndex) {
                        --ZiYouPeiQiActivity.currentIndex;
                        handler.sendEmptyMessage(94);
                    } else {
                        if (position == ZiYouPeiQiActivity.currentIndex) {
                            ZiYouPeiQiActivity.currentIndex = 0;
                            handler.sendEmptyMessage(94);
                        }
                    }
                    // Redraws all rows, which rebinds each listener to its new position.
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }
}
