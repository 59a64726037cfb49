/*
 * Shows a non-cancelable status dialog whose single button ends the current operation. The button
 * resets a static run-state field on the screen named by GasTable.activeScreen, posts two empty
 * messages to the caller's handler in a fixed order, and closes the dialog. Callers build it and
 * then call showDialog; dismissDialog works only after that.
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selmeria.peiqiyi.GanRaoActivity;
import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.ZiYouPeiQiActivity;
import com.selmeria.peiqiyi.model.GasTable;

public class CollocateDialog {
    /**
     * Assigned only by showDialog, so dismissDialog throws a NullPointerException if it runs
     * first.
     */
    private AlertDialog dialog;
    private AlertDialog.Builder builder;
    TextView statusText;

    public CollocateDialog(final Context context, final Handler handler) {
        builder = new AlertDialog.Builder(context);
        // With cancel disabled, back and outside touches do nothing, so the button below is the
        // only way to close it.
        builder.setCancelable(false);
        View view = LayoutInflater.from(context).inflate(R.layout.collocatedialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(context.getResources().getString(R.string.QingXi));

        // Kept as a field, unlike the other views, and set once here to the status string followed
        // by six dots.
        this.statusText = (TextView) view.findViewById(R.id.text);
        this.statusText.setText(context.getResources().getString(R.string.QingXiZhong) + "......");
        Button button = (Button) view.findViewById(R.id.tuichu);
        button.setText(context.getResources().getString(R.string.JieShu));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GasTable.activeScreen selects the caller: 1 resets GanRaoActivity state and sends 101
                // then 96, and 2 resets ZiYouPeiQiActivity and sends 101 then 95. Any other value
                // only closes the dialog.
                if (GasTable.activeScreen == 1) {
                    GanRaoActivity.dispensingState = 1;
                    handler.sendEmptyMessage(101);
                    handler.sendEmptyMessage(96);
                } else if (GasTable.activeScreen == 2) {
                    ZiYouPeiQiActivity.runState = 1;
                    handler.sendEmptyMessage(101);
                    handler.sendEmptyMessage(95);

                }

                CollocateDialog.this.dismissDialog();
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
