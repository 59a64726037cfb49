/*
 * Builds a non-cancelable about dialog from the guanyu_dialog layout. Its texts come from string
 * resources, and its version line comes from AppVersionInfo. The constructor only prepares the
 * builder. show() creates and displays the dialog and stores it, and close() dismisses that stored
 * dialog, so the back button relies on show() having run first. Tapping the link view starts an
 * ACTION_VIEW intent for a fixed web address.
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.model.AppVersionInfo;

public class AboutDialog {
	
	/**
	 * Assigned only by show(); it stays null until then, so close() called before show() throws a
	 * NullPointerException.
	 */
	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	
	public AboutDialog(final Context context, final Handler handler) {
		builder = new AlertDialog.Builder(context);
		// The back key and outside taps cannot dismiss it; only close() does.
		builder.setCancelable(false);
		
		View view = LayoutInflater.from(context).inflate(R.layout.guanyu_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.textView1);
		title.setText(context.getResources().getString(R.string.GuanYuRuanJian));
		TextView linkHint = (TextView) view.findViewById(R.id.textView3);
		linkHint.setText(context.getResources().getString(R.string.DianJiDaKaiGongSiWangZhi));
		TextView banben = (TextView) view.findViewById(R.id.banbenhao);
		AppVersionInfo info = new AppVersionInfo(context);
		// With a version name of 2.1, the label reads the BanBenHao string followed by ":V2.1".
		banben.setText(context.getResources().getString(R.string.BanBenHao) + ":V" + info.getVersionName());
		TextView guanwang = (TextView) view.findViewById(R.id.gongsiwangzhi);
		
		Button backButton = (Button) view.findViewById(R.id.button2);
		backButton.setText(context.getResources().getString(R.string.FanHui));
		TextView link = (TextView) view.findViewById(R.id.textView32);
		link.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.vendor.example/Secret");
				// ACTION_VIEW with a web URI lets the system choose an app, usually a browser, to
				// open it.
				Intent mIntent = new Intent(Intent.ACTION_VIEW,uri);
				context.startActivity(mIntent);

			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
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
