/*
 * Collects a plan name and routes it to the caller's handler with the name as obj. On OK, the name
 * plus ".txt" is compared against every file name in ZiYouPeiQiActivity.fileList, and the result
 * decides between posting directly and raising a ConfirmDialog wired to confirmHandler.
 * confirmHandler then posts the remembered name, so the OK listener and confirmHandler share
 * planName, existingFileIndex and isNewPlan. showDialog must run before any path that dismisses.
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.ZiYouPeiQiActivity;
import com.selmeria.peiqiyi.model.FileCache;

/**
 * Asks for a plan name and reports it to the given handler: 88 when isNewPlan is true, otherwise
 * 92.
 */
public class PlanNameDialog {
    private AlertDialog dialog;
    private AlertDialog.Builder builder;

    private EditText nameInput;
    /**
     * Set on each OK press and read later by confirmHandler, so the overwrite path sends the name
     * that was typed when the question was raised.
     */
    private String planName = "";
    private Handler callback;
    private boolean isNewPlan = false;
    /**
     * Index in fileList of the file the entered name matches; confirmHandler's delete targets it.
     */
    private int existingFileIndex;

    /**
     * When it receives what = 1, this handler deletes the matching file if isNewPlan is set, then
     * forwards planName to the callback. The overwrite question on a taken name sends it.
     */
    private Handler confirmHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 1) {
                Message obtainMessage = PlanNameDialog.this.callback.obtainMessage();
                int what = 88;
                if (PlanNameDialog.this.isNewPlan) {
                    // existingFileIndex comes from the most recent OK press, so it indexes
                    // fileList as it was then; the delete runs before the callback message is
                    // sent.
                    FileCache.deleteFile(ZiYouPeiQiActivity.fileList.get(PlanNameDialog.this.existingFileIndex));
                } else {
                    what = 92;
                }
                obtainMessage.what = what;
                obtainMessage.obj = planName;
                PlanNameDialog.this.callback.sendMessage(obtainMessage);
                PlanNameDialog.this.dismissDialog();
            }
        }
    };


    public PlanNameDialog(final Context context, String title, Handler handler, boolean isNewPlan) {
        callback = handler;
        this.isNewPlan = isNewPlan;
        builder = new AlertDialog.Builder(context);
        // Not cancelable, so only exit, a free name or a confirmed overwrite closes it.
        builder.setCancelable(false);
        View view = LayoutInflater.from(context).inflate(R.layout.setfangannamedialog, null);

        TextView titleText = (TextView) view.findViewById(R.id.title);
        nameInput = (EditText) view.findViewById(R.id.editText3);
        titleText.setText(title);
        ((TextView) view.findViewById(R.id.MingCheng)).setText(context.getResources().getString(R.string.FangAnMingCheng) + ":");

        Button cancelButton = (Button) view.findViewById(R.id.tuichu);
        cancelButton.setText(context.getResources().getString(R.string.TuiChu));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlanNameDialog.this.dismissDialog();
            }
        });

        Button confirmButton = (Button) view.findViewById(R.id.queding);
        confirmButton.setText(context.getResources().getString(R.string.QueDing));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message obtainMessage = handler.obtainMessage();
                obtainMessage.what = isNewPlan ? 88 : 92;
                // The text is not trimmed, so a name made only of spaces passes the length check
                // below.
                PlanNameDialog.this.planName = "" + PlanNameDialog.this.nameInput.getText().toString();
                String fileName = PlanNameDialog.this.planName + ".txt";
                boolean exists = false;
                // The loop does not stop at a match, so if several entries share the name,
                // existingFileIndex ends on the last one.
                for (int i = 0; i < ZiYouPeiQiActivity.fileList.size(); i++) {
                    if (fileName.equals(ZiYouPeiQiActivity.fileList.get(i).getName())) {
                        exists = true;
                        existingFileIndex = i;
                    }
                }
                // A new name is sent at once and closes the dialog; a taken one first asks whether
                // to overwrite that file, and confirmHandler sends it and closes the dialog.
                if (PlanNameDialog.this.planName.length() > 0) {
                    if (!exists) {
                        obtainMessage.obj = PlanNameDialog.this.planName;
                        handler.sendMessage(obtainMessage);
                    } else {
                        ConfirmDialog ask = new ConfirmDialog(context, title, context.getResources().getString(R.string.FangAnZuYiCunZaiShiFouFuGai), confirmHandler);
                        ask.setNegativeText(context.getResources().getString(R.string.QuXiao));
                        // Passes 1 with the positive button, matching the what value that
                        // confirmHandler acts on.
                        ask.setPositiveButton(context.getResources().getString(R.string.QueDing), 1);
                        ask.show();
                        // Returning here skips the dismiss, which leaves this dialog open beneath
                        // the question.
                        return;
                    }
                    PlanNameDialog.this.dismissDialog();
                    return;
                }
                // Reached only for an empty name; the dialog stays open.
                Toast.makeText(context, context.getResources().getString(R.string.WeiShuRuMingCheng), Toast.LENGTH_SHORT).show();
            }
        });

        builder.setView(view);
    }


    /**
     * Starts a background thread that, ten times and 50 ms apart, asks the input method manager to
     * hide the soft keyboard for the view's window whenever it reports active, so the attempts
     * span about half a second.
     */
    public static void hideKeyboard(final View view) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < 10; i++) {
                    InputMethodManager inputMan = ((InputMethodManager) view.getContext().getSystemService("input_method"));
                    if (inputMan.isActive()) {
                        inputMan.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void dismissDialog() {
        dialog.dismiss();
    }


    public void showDialog() {
        // The hide thread starts before the dialog is shown and keeps retrying while it opens.
        hideKeyboard(nameInput);
        dialog = builder.show();
    }
}
