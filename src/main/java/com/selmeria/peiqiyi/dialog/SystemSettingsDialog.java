package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.model.GasTable;

/**
 * Read-only dialog showing the three gain ranges from GasTable items 34, 33 and 32, their status
 * strings, and the temperature.
 */
public class SystemSettingsDialog {
    TextView statusText;

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;

    public SystemSettingsDialog(final Context context, Handler handler) {
        dialogBuilder = new AlertDialog.Builder(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.collocatedialog, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.getLayoutParams();
        title.setText(context.getResources().getString(R.string.XiTongSheZhi));
        statusText = (TextView) view.findViewById(R.id.text);

        String values = context.getResources().getString(R.string.ALuN2LiangCheng)
                + "：" + GasTable.itemsById.get(34).getGain() + "ml/min\n";
        // An empty status string shows "OK"; otherwise the string itself is shown.
        if (GasTable.unit.length() == 0) {
        	values += "              " + context.getResources().getString(R.string.ZhuangTai) + "：OK\n";
        } else {
        	values += "                   " + context.getResources().getString(R.string.ZhuangTai) + "：" + GasTable.unit + "\n";
        }
        values += context.getResources().getString(R.string.BLuN2LiangCheng)
                + "：" + GasTable.itemsById.get(33).getGain() + "ml/min\n";
        if (GasTable.format.length() == 0) {
        	values += "              " + context.getResources().getString(R.string.ZhuangTai) + "：OK\n";
        } else {
        	values += "                   " + context.getResources().getString(R.string.ZhuangTai) + "：" + GasTable.format + "\n";
        }
        values += context.getResources().getString(R.string.NLuN2LiangCheng)
                + "：" + GasTable.itemsById.get(32).getGain() + "ml/min\n";
        if (GasTable.prefix.length() == 0) {
        	values += "              " + context.getResources().getString(R.string.ZhuangTai) + "：OK\n";
        } else {
        	values += "                   " + context.getResources().getString(R.string.ZhuangTai) + "：" + GasTable.prefix + "\n";
        }
        // The mean of the three bias values, rounded to one decimal: biases 20, 21 and 22 give
        // 630/3 = 210, then 21.0.
        float temperature = (GasTable.itemsById.get(34).getBias() +
        		GasTable.itemsById.get(33).getBias() +
        		GasTable.itemsById.get(32).getBias()) * 10f / 3f;
        temperature = (Math.round(temperature) / 10f);
        // When GasTable.loaded is set, the stored threshold and limit are shown instead of the
        // computed mean; the pressure line appears only in that case.
        if (GasTable.loaded) {
	        values += context.getResources().getString(R.string.HuanJingWenDu)
	                + "：" + GasTable.threshold + "℃\n";
	        values += context.getResources().getString(R.string.DaQiYaLi) + ":" + GasTable.limit + "hPa\n";
        } else {
	        values += context.getResources().getString(R.string.HuanJingWenDu)
	                + "：" + temperature + "℃\n";
        }
        statusText.setText(values);

        Button button = (Button) view.findViewById(R.id.tuichu);
        button.setText(context.getResources().getString(R.string.TuiChu));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        dialogBuilder.setView(view);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        dialog = dialogBuilder.show();
    }
}
