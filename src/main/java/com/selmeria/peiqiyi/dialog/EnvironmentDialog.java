package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.ZiYouPeiQiActivity;
import com.selmeria.peiqiyi.model.GasTable;

/**
 * Non-cancelable dialog that reads the ambient temperature and pressure into GasTable and signals
 * the handler with message 115.
 */
public class EnvironmentDialog {
	
	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	private EditText temperature;
	private EditText pressure;
	
	public EnvironmentDialog(Context context, final Handler handler, final boolean enterCalibration) {
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		View view = LayoutInflater.from(context).inflate(R.layout.huanjingset_dialog, null);
		temperature = (EditText) view.findViewById(R.id.huanjingwendu);
		pressure = (EditText) view.findViewById(R.id.huanjingyali);
		Button queding = (Button) view.findViewById(R.id.queding);
		queding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String temperatureStr = NumberInput.numberOrEmpty(temperature.getText().toString().trim() + "");
				String pressureStr = NumberInput.numberOrEmpty(pressure.getText().toString().trim() + "");
				// If either field is empty or not a number nothing is saved and the dialog stays open.
				if (temperatureStr.length() > 0 && pressureStr.length() > 0) {
					GasTable.ambientTemperature = Float.parseFloat(temperatureStr);
					GasTable.ambientPressure = Float.parseFloat(pressureStr);
					// Only with enterCalibration is the mode flag set and targetFlowA reset; otherwise
					// only the ambient values change.
					if(enterCalibration)
					{
						GasTable.checking = true;
						// a tenth of the maximum flow, corrected to the ambient pressure and temperature
						GasTable.targetFlowA = Math.round(ZiYouPeiQiActivity.aMax * (1013.25 / GasTable.ambientPressure)
								* (GasTable.ambientTemperature + 273.0F) / 273.0 * 0.1);
					}
					// The handler gets 115 only after GasTable is updated, so it reads the new
					// values.
					handler.sendEmptyMessage(115);
					close();
				}
				
				
			}
		});
		Button tuichu = (Button) view.findViewById(R.id.tuichu);
		tuichu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		builder.setView(view);
	}
	
	public void close() {
		dialog.dismiss();
	}
	
	public void show() {
		dialog = builder.show();
	}
}
