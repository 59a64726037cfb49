/*
 * Builds a non-cancelable settings menu from the setdialog layout and routes most entries either
 * to another dialog or to a numbered message on the caller's handler. Entries read the shared
 * GasTable flags connectState, checking and hasUpdate when clicked, so their click behaviour
 * follows the state at that moment. Entries that move on dismiss this menu. The constructor only
 * prepares the builder, so show() has to run before dismiss().
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.ZiYouPeiQiActivity;
import com.selmeria.peiqiyi.model.GasTable;

import pub.devrel.easypermissions.EasyPermissions;

public class SettingDialog {
    /**
     * Holds the layout and settings; show() builds a new dialog from it on each call.
     */
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private Handler targetHandler;
    /**
     * Toggles the calibration mode: leaving it restores black text; entering it turns the text
     * red, resets GasTable.flowChannel and sets targetFlowA to a tenth of aMax (aMax 500 gives 50). Either
     * way message 115 is then sent.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (GasTable.checking) {
                calibrationText.setTextColor(Color.BLACK);
                GasTable.checking = false;
            } else {
                calibrationText.setTextColor(Color.RED);
                GasTable.checking = true;
                GasTable.flowChannel = 0;
                GasTable.targetFlowA = (float) (ZiYouPeiQiActivity.aMax * 0.1);
            }
            targetHandler.sendEmptyMessage(115);

        }
    };

    TextView moreText;
    TextView calibrationText;
    TextView instrumentText;
    TextView interferenceText;

    /**
     * The click listeners below send to the handler parameter passed here, and they hand that same
     * handler to the dialogs they open.
     */
    public SettingDialog(final Context context, final Handler handler) {
        this.handler = handler;
        builder = new AlertDialog.Builder(context);
        // Back presses and outside taps do not close the menu; only the entries and the exit
        // button dismiss it.
        builder.setCancelable(false);
        // 设置自定义布局
        View view = LayoutInflater.from(context).inflate(R.layout.setdialog, null);
        moreText = view.findViewById(R.id.More);
        moreText.setText(context.getResources().getString(R.string.More));
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next dialog is shown before this one is dismissed, and it receives the same
                // handler.
                new MoreDialog(context, handler).show();
                dismiss();
            }
        });
        LinearLayout jiandingLayout = view.findViewById(R.id.JianDingMoShiLayout);
        // Forced visible whatever the layout sets; the text colour shows the current mode at the
        // moment the menu is built.
        jiandingLayout.setVisibility(View.VISIBLE);
        calibrationText = view.findViewById(R.id.JianDingMoShi);
        calibrationText.setTextColor(GasTable.checking ? Color.RED : Color.BLACK);
        jiandingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // connectState 0 means no instrument is connected; calibration cannot be toggled
                // until one is.
                if (GasTable.connectState == 0) {
                    Toast.makeText(context, "请先连接仪器", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Leaving calibration happens here at once, followed by message 115. Entering goes
                // through EnvironmentDialog with true, and checking is not set here.
                if (GasTable.checking) {
                    calibrationText.setTextColor(Color.BLACK);
                    GasTable.checking = false;
                    handler.sendEmptyMessage(115);
                } else {
                    new EnvironmentDialog(context, handler, true).show();
                }
                // Runs after either branch, but not after the unconnected early return, which
                // keeps the menu open.
                dismiss();
            }
        });
        LinearLayout shengji = view.findViewById(R.id.shengji);
        // The upgrade entry is shown only when hasUpdate is set, and the click re-checks the
        // flag.
        shengji.setVisibility(GasTable.hasUpdate ? View.VISIBLE : View.GONE);
        // While hasUpdate is false the click does nothing, and the menu stays open.
        shengji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GasTable.hasUpdate) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(context, "提示", "有新的版本，是否要下载更新?", handler);
                    confirmDialog.setNegativeText("取消");
                    confirmDialog.setPositiveButton("升级软件", 1);
                    confirmDialog.show();
                    dismiss();
                }
            }
        });
        TextView title = view.findViewById(R.id.title);
        title.setText(context.getResources().getString(R.string.SheZhi));
        interferenceText = view.findViewById(R.id.ziyoupeiqi);
        instrumentText = view.findViewById(R.id.yiqiCollocate);
        instrumentText.setText(context.getResources().getString(R.string.YiQiXinXi));
        interferenceText.setText("干扰实验专用");
        interferenceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Missing permissions send message 4 and stop. Otherwise message 3 is sent before
                // the calibration check, so it goes out even when the toast then blocks the entry.
                if (!EasyPermissions.hasPermissions(context, ZiYouPeiQiActivity.requiredPermissions)) {
                    handler.sendEmptyMessage(4);
                } else {
                    handler.sendEmptyMessage(3);
                    if (GasTable.checking) {
                        Toast.makeText(context, "请先退出检定模式", Toast.LENGTH_SHORT).show();
                    } else {
                        // Message 79 and the dismissal happen only outside calibration mode.
                        handler.sendEmptyMessage(79);
                        dismiss();
                    }
                }
            }
        });
        instrumentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instrument settings open only when connectState is exactly 1.
                if (GasTable.connectState == 1) {
                    new SystemSettingsDialog(context, handler).show();
                    dismiss();
                } else {
                    Toast.makeText(context,
                            context.getResources().getString(R.string.QingXianLianJieYiQi), Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button btnTuiChu =view.findViewById(R.id.tuichu);
        btnTuiChu.setText(context.getResources().getString(R.string.TuiChu));
        btnTuiChu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit only closes the menu and sends no message.
                dismiss();
            }
        });
        builder.setView(view);
    }

    /**
     * dialog is null until show() runs, so this must not be called earlier.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        // Must run before any dismiss. A second call makes another dialog, and dismiss then closes
        // only the newest one.
        dialog = builder.show();
    }
}
