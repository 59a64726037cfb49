/*
 * Presents a settings menu with three entries and an exit button; each entry hands off to another
 * dialog or to the caller's handler and then closes this menu. Free mode posts message 94, the
 * more entry opens MoreDialog, and device settings opens SystemSettingsDialog only while
 * GasTable.connectState is 1. The builder keeps its default cancelable setting, so back can also
 * close the menu.
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.model.GasTable;

public class SettingsDialog {
    /**
     * Null until showDialog assigns it; every closing path calls dismissDialog, which needs it.
     */
    private AlertDialog dialog;
    TextView moreButton;
    TextView freeModeButton;
    TextView deviceCollocateButton;

    private AlertDialog.Builder builder;

    public SettingsDialog(final Context context, final Handler handler) {
        builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.setdialog, null);

        TextView titleText = (TextView) view.findViewById(R.id.title);
        this.moreButton = (TextView) view.findViewById(R.id.More);
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next dialog is shown before this menu is dismissed, and both get the same
                // context and handler.
                new MoreDialog(context, handler).show();
                SettingsDialog.this.dismissDialog();
            }
        });

        this.freeModeButton = (TextView) view.findViewById(R.id.ziyoupeiqi);
        this.deviceCollocateButton = (TextView) view.findViewById(R.id.yiqiCollocate);

        this.freeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.sendEmptyMessage(94);
                SettingsDialog.this.dismissDialog();
            }
        });

        this.deviceCollocateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Device settings open only when GasTable.connectState is 1; otherwise a toast asks the
                // user to connect the instrument first.
                if (GasTable.connectState == 1) {
                    new SystemSettingsDialog(context, handler).show();
                    SettingsDialog.this.dismissDialog();
                } else {
                    // The menu stays open after the toast, so the user can pick another entry.
                    Toast.makeText(context, "请先连接仪器", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ((Button) view.findViewById(R.id.tuichu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingsDialog.this.dismissDialog();
            }
        });

        builder.setView(view);
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    public void showDialog() {
        dialog = builder.show();
    }

}
