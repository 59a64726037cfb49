/*
 * Shows a non-cancelable maintenance menu whose entries each pass an action to the caller's
 * Handler and then close the menu. qiTiPeiZhi opens a SetValueDialog with that same handler,
 * zhiLing posts message 114 with arg1 set to 0, and qingXi posts the empty message 98. tuichu only
 * closes the menu. show must run before any entry is tapped, since only show assigns dialog.
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.model.GasTable;

public class InstrumentSetDialog {

    private AlertDialog dialog;

    private AlertDialog.Builder builder;

    private TextView title;
    private TextView qiTiPeiZhi;
    private TextView zhiLing;
    private TextView qingXi;
    private Button tuichu;

    /**
     * Closes this menu on any message and logs it. Inside the constructor the parameter of the
     * same name hides this field, so the click listeners there post to the caller's handler and
     * not to this one.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dismiss();
            Log.i("ContentValues", "-------handleMessage: 哈哈哈");
        }
    };

    public void dismiss() {
        dialog.dismiss();
    }
    public void show() {
        dialog = builder.show();
    }

    public InstrumentSetDialog(final Context context, Handler handler) {
        super();
        builder = new AlertDialog.Builder(context);
        // Non-cancelable, so the menu closes only through its click listeners or the handler
        // field.
        builder.setCancelable(false);
        View view = LayoutInflater.from(context).inflate(R.layout.yiqisetdialog, null);
        title = (TextView) view.findViewById(R.id.title);
        title.setText(context.getResources().getString(R.string.XiTongWeiHu));
        qiTiPeiZhi = (TextView)view.findViewById(R.id.qiTiPeiZhi);
        zhiLing = (TextView)view.findViewById(R.id.zhiLing);
        qingXi = (TextView)view.findViewById(R.id.qingXi);
        zhiLing.setText(context.getResources().getString(R.string.ZhiLing));
        qingXi.setText(context.getResources().getString(R.string.QingXi));

        // The gas configuration entry is hidden only when GasTable.activeScreen equals 2.
        if (GasTable.activeScreen == 2) {
            qiTiPeiZhi.setVisibility(View.GONE);
        } else {
            qiTiPeiZhi.setVisibility(View.VISIBLE);
        }

        qiTiPeiZhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SetValueDialog is given the caller's handler and is shown before this menu
                // closes.
                SetValueDialog setValueDialog = new SetValueDialog(context, handler);
                setValueDialog.show();
                dismiss();

                // After 200 ms a second dismiss runs if the menu still reports showing. Any
                // exception there is printed and the thread simply ends.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        zhiLing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = handler.obtainMessage();
                msg.what = 114;
                msg.arg1 = 0;
                handler.sendMessage(msg);
                dismiss();
            }
        });
        qingXi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(98);
                dismiss();
            }
        });

        tuichu = (Button) view.findViewById(R.id.tuichu);
        tuichu.setText(context.getResources().getString(R.string.TuiChu));
        tuichu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        builder.setView(view);
    }
}
