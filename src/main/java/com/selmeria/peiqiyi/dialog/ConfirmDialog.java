/*
 * Shows a non-cancelable two-button confirmation dialog and reports the choice to the caller's
 * Handler as a Message. Callers set each button's label and message code through the setters, then
 * call show(). show() copies the stored labels onto the buttons and keeps the created dialog so
 * close() can dismiss it. On click, a button whose what code was set sends a message carrying
 * what, arg1, arg2 and obj, then closes the dialog. A button left at the -100000 sentinel only
 * closes it.
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmeria.peiqiyi.R;

public class ConfirmDialog {
	
	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	/**
	 * Sent as msg.obj; only setPositiveButtonWithData assigns it, so negativeData always stays
	 * null.
	 */
	private Object positiveData;
	private String positiveText;
	// -100000 marks a button that sends no message
	private int positiveWhat = -100000;
	/**
	 * No method in this class changes either arg field, so sent messages carry -100000 in both
	 * arg1 and arg2.
	 */
	private int positiveArg1 = -100000;
	private int positiveArg2= -100000;
	private Object negativeData;
	private String negativeText;
	private int negativeWhat = -100000;
	private int negativeArg1 = -100000;
	private int negativeArg2= -100000;
	
	private Button positiveButton;
	private Button negativeButton;
	private TextView message;
	
	public ConfirmDialog(final Context context, String title, String say, final Handler handler) {
		this.builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		View view = LayoutInflater.from(context).inflate(R.layout.myalertdialog, null);
		LinearLayout body = (LinearLayout) view.findViewById(R.id.body);
		body.getLayoutParams();
		positiveButton = (Button) view.findViewById(R.id.queding);
		negativeButton = (Button) view.findViewById(R.id.tuichu);
		TextView titleView = (TextView) view.findViewById(R.id.title);
		message = (TextView) view.findViewById(R.id.say);
		titleView.setText(title);
		message.setText(say);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(positiveWhat != -100000)
				{
					// obtainMessage reuses a pooled Message already targeted at this handler, so
					// sendMessage delivers it to that handler's handleMessage.
					Message msg = handler.obtainMessage();
					msg.what = positiveWhat;
					msg.arg1 = positiveArg1;
					msg.arg2 = positiveArg2;
					msg.obj = positiveData;
					handler.sendMessage(msg);
				}
				// Runs whether or not a message was sent, so every click dismisses the dialog.
				close();
			}
		});
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(negativeWhat != -100000)
				{
					Message msg = handler.obtainMessage();
					msg.what = negativeWhat;
					msg.arg1 = negativeArg1;
					msg.arg2 = negativeArg2;
					msg.obj = negativeData;
					handler.sendMessage(msg);
				}
				close();
			}
		});
		builder.setView(view);
	}
	
	public void close() {
		dialog.dismiss();
	}
	
	/**
	 * Sets only the label. The negative what code stays at the sentinel, so the button just
	 * closes, as MoreDialog uses it.
	 */
	public void setNegativeText(String negativeText) {
		this.negativeText = negativeText;
	}
	
	public void setNegativeButton(String text, int what) {
		this.negativeWhat = what;
		this.negativeText = text;
	}
	
	public void setPositiveButton(String text, int what) {
		this.positiveWhat = what;
		this.positiveText = text;
	}
	
	/**
	 * Same as setPositiveButton but also attaches data, which reaches the handler as msg.obj.
	 */
	public void setPositiveButtonWithData(String text, int what, Object data) {
		this.positiveWhat = what;
		this.positiveData = data;
		this.positiveText = text;
	}
	
	public void show() {
		// Labels are applied here rather than in the setters, so setter calls made after show() do
		// not change the visible buttons; a label never set is passed as null.
		this.negativeButton.setText(this.negativeText);
		this.positiveButton.setText(this.positiveText);
		dialog = builder.show();
	}

}
