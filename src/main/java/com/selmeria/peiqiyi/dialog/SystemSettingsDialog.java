/*
 * Builds a text summary from static GasTable state. For each of the three meters it shows the full
 * scale, followed by a status line of OK or the alarm text, and it ends with a temperature line.
 * Every value is read once in the constructor, so the text does not change while the dialog is
 * open. show() creates the dialog, and the exit button closes it.
 */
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
 * Read-only dialog showing the three meter ranges from GasTable items 34, 33 and 32, their status
 * strings, and the temperature.
 */
public class SystemSettingsDialog {
    /**
     * Package-private, so other classes in this package can reach the summary view.
     */
    TextView statusText;

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;

    /**
     * All labels come from the context's string resources and are looked up once, here.
     */
    public SystemSettingsDialog(final Context context, Handler handler) {
        dialogBuilder = new AlertDialog.Builder(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.collocatedialog, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.getLayoutParams();
        title.setText(context.getResources().getString(R.string.XiTongSheZhi));
        statusText = (TextView) view.findViewById(R.id.text);

        String values = context.getResources().getString(R.string.ALuN2LiangCheng)
                + "：" + GasTable.itemsById.get(34).getFullScale() + "ml/min\n";
        // An empty alarm string prints OK; otherwise the alarm text is printed with a longer
        // indent than the OK line. The B and N meters repeat this pattern.
        if (GasTable.alarmsA.length() == 0) {
        	values += "              " + context.getResources().getString(R.string.ZhuangTai) + "：OK\n";
        } else {
        	values += "                   " + context.getResources().getString(R.string.ZhuangTai) + "：" + GasTable.alarmsA + "\n";
        }
        values += context.getResources().getString(R.string.BLuN2LiangCheng)
                + "：" + GasTable.itemsById.get(33).getFullScale() + "ml/min\n";
        if (GasTable.alarmsB.length() == 0) {
        	values += "              " + context.getResources().getString(R.string.ZhuangTai) + "：OK\n";
        } else {
        	values += "                   " + context.getResources().getString(R.string.ZhuangTai) + "：" + GasTable.alarmsB + "\n";
        }
        values += context.getResources().getString(R.string.NLuN2LiangCheng)
                + "：" + GasTable.itemsById.get(32).getFullScale() + "ml/min\n";
        if (GasTable.alarmsN.length() == 0) {
        	values += "              " + context.getResources().getString(R.string.ZhuangTai) + "：OK\n";
        } else {
        	values += "                   " + context.getResources().getString(R.string.ZhuangTai) + "：" + GasTable.alarmsN + "\n";
        }
        // The mean of the three meter temperatures, rounded to one decimal: 20, 21 and 22 give
        // 630/3 = 210, then 21.0.
        float temperature = (GasTable.itemsById.get(34).getTemperature() +
        		GasTable.itemsById.get(33).getTemperature() +
        		GasTable.itemsById.get(32).getTemperature()) * 10f / 3f;
        // Math.round on the scaled float yields an int, and dividing by 10f restores one decimal:
        // a sum of 63.04 gives 210.13, which rounds to 210 and prints as 21.0.
        temperature = (Math.round(temperature) / 10f);
        // When GasTable.loaded is set, the stored sensorTemperature and sensorPressure are shown instead of the
        // computed mean; the pressure line appears only in that case.
        if (GasTable.loaded) {
	        values += context.getResources().getString(R.string.HuanJingWenDu)
	                + "：" + GasTable.sensorTemperature + "℃\n";
	        values += context.getResources().getString(R.string.DaQiYaLi) + ":" + GasTable.sensorPressure + "hPa\n";
        } else {
	        values += context.getResources().getString(R.string.HuanJingWenDu)
	                + "：" + temperature + "℃\n";
        }
        statusText.setText(values);

        Button button = (Button) view.findViewById(R.id.tuichu);
        button.setText(context.getResources().getString(R.string.TuiChu));
        // The exit button only closes the dialog; nothing read above is written back.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        dialogBuilder.setView(view);
    }

    /**
     * Needs show() to have run first, since dialog is only assigned there.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        // The builder creates and shows the dialog, and the reference is kept for dismiss().
        dialog = dialogBuilder.show();
    }
}
