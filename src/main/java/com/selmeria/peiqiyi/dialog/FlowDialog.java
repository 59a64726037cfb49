/*
 * Lets the user enter the target flow for the channel chosen by GasTable.flowChannel. The limit
 * comes from that channel's maximum in ZiYouPeiQiActivity, corrected by the ambient pressure and
 * temperature in GasTable. The constructor computes this limit once, prefills the input and puts
 * the limit in the prompt, so later changes to the ambient values do not affect an open dialog.
 * The confirm button parses the entry and rejects values above the limit or below 2% of it with a
 * toast. Otherwise it stores the value in the channel's GasTable target, sends message 115 to the
 * handler and closes.
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.ZiYouPeiQiActivity;
import com.selmeria.peiqiyi.model.GasTable;

/**
 * Dialog for the flow of one channel, picked by GasTable.flowChannel: 0 uses aMax and targetFlowA, 1 uses
 * bMax and targetFlowB, any other value uses nMax and targetFlowN.
 */
public class FlowDialog {

	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	private EditText flowInput;
	/**
	 * Package-private and fixed in the constructor; the confirm handler checks every entry against
	 * it.
	 */
	float maxFlow = 0;
	public FlowDialog(final Context context, final Handler handler) {
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		View view = LayoutInflater.from(context).inflate(R.layout.jianding_dialog, null);
		flowInput = (EditText) view.findViewById(R.id.value);
		// maximum flow corrected to the ambient pressure and temperature; defaults to a tenth of it
		if (GasTable.flowChannel == 0) {
			// Scales by the standard pressure of 1013.25 over the ambient pressure and by the
			// kelvin ratio. Example: aMax 1000, pressure 1013.25, temperature 27 gives 1000 * 1 *
			// 300 / 273 ≈ 1098.9, and the prefill is round(109.89) = 110.
			maxFlow = (float) (ZiYouPeiQiActivity.aMax * (1013.25 / GasTable.ambientPressure)
					* (GasTable.ambientTemperature + 273.0F) / 273.0);
			// A stored target of 0, or one above the current limit, is replaced by the one-tenth
			// default; a valid earlier target is shown as is.
			if (GasTable.targetFlowA == 0 || GasTable.targetFlowA > maxFlow) {
				flowInput.setText(Math.round(maxFlow*0.1)+"");
			} else {
				flowInput.setText(GasTable.targetFlowA + "");
			}
		} else if(GasTable.flowChannel == 1){
			maxFlow = (float) (ZiYouPeiQiActivity.bMax * (1013.25 / GasTable.ambientPressure)
					* (GasTable.ambientTemperature + 273.0F) / 273.0);
			if (GasTable.targetFlowB == 0 || GasTable.targetFlowB > maxFlow) {
				flowInput.setText(Math.round(maxFlow*0.1)+"");
			} else {
				flowInput.setText(GasTable.targetFlowB + "");
			}
		}else{
			maxFlow = (float) (ZiYouPeiQiActivity.nMax * (1013.25 / GasTable.ambientPressure)
					* (GasTable.ambientTemperature + 273.0F) / 273.0);
			if (GasTable.targetFlowN == 0 || GasTable.targetFlowN > maxFlow) {
				flowInput.setText(Math.round(maxFlow*0.1)+"");
			} else {
				flowInput.setText(GasTable.targetFlowN + "");
			}
		}
		
		TextView say = (TextView) view.findViewById(R.id.say);
		// The prompt shows the rounded limit in ml/min, for example 1099 in the example above.
		say.setText("请使用纯氮气，且最大流量不超过" + Math.round(maxFlow)+"ml/min");
		Button queding = (Button) view.findViewById(R.id.queding);
		queding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A blank or non-numeric entry throws NumberFormatException. The catch below
					// turns it into a toast and leaves the dialog open.
					float newFlow = Float.parseFloat(flowInput.getText()
							.toString().trim());
					if (newFlow > maxFlow) {
						Toast.makeText(context, "设置流量太大了", Toast.LENGTH_SHORT)
								.show();
					} else if (newFlow < maxFlow * 0.02) {
						Toast.makeText(context, "设置流量太小了，将关闭电磁阀",
								Toast.LENGTH_SHORT).show();
					} else {
						if (GasTable.flowChannel == 0) {
							GasTable.targetFlowA = newFlow;
						} else if(GasTable.flowChannel == 1){
							GasTable.targetFlowB = newFlow;
						}else{
							GasTable.targetFlowN = newFlow;
						}
						// Reached only for accepted values, so the handler hears of every stored
						// change and of no rejected one.
						handler.sendEmptyMessage(115);
						close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "请输入正确的数据", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		builder.setView(view);
	}

	public void close() {
		dialog.dismiss();
	}

	/**
	 * Shows the dialog; close() requires this to be called first.
	 */
	public void show() {
		dialog = builder.show();
	}
}
