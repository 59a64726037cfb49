/*
 * Shows a non-cancelable menu with two entries that open further dialogs sharing the caller's
 * context and handler. The factory-reset entry opens a ConfirmDialog: its confirm button sends
 * message 121 to the handler, and its exit button only closes. The about entry opens an
 * AboutDialog. Each entry shows its new dialog before closing this menu, and both bottom buttons
 * just close it.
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

public class MoreDialog {
	
	private AlertDialog dialog;
	private AlertDialog.Builder builder;

	public MoreDialog(final Context context,final Handler handler) {
		builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		View view = LayoutInflater.from(context).inflate(R.layout.moredialog, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView factoryResetText = (TextView) view.findViewById(R.id.textView1);
		TextView aboutText = (TextView) view.findViewById(R.id.textView2);
		factoryResetText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ConfirmDialog dialog = new ConfirmDialog(context, "恢复出厂设置", "点击确定将清除校准信息", handler);
				// Only the label is set, so the exit button closes the confirmation without
				// sending a message.
				dialog.setNegativeText("退出");
				dialog.setPositiveButton("确定", 121);
				dialog.show();
				// The new dialog is already showing when this menu is dismissed; close() needs
				// show() to have run on this menu.
				close();
			}
		});
		aboutText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutDialog dialog = new AboutDialog(context, handler);
				dialog.show();
				close();
			}
		});
		Button queding = (Button) view.findViewById(R.id.button2);//确定
		Button tuichu = (Button) view.findViewById(R.id.button1);//退出
		queding.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		tuichu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		// Labels are set in code rather than taken from the layout.
		queding.setText("确定");
		tuichu.setText("退出");
		builder.setView(view);

	}
	
	public void close() {
		dialog.dismiss();
	}
	
	public void show() {
		dialog = builder.show();
	}

}
