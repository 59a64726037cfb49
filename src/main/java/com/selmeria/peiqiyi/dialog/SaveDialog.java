/*
 * Asks for a name to save under and offers a timestamp as both hint and fallback. OK posts what 1
 * with the chosen name as obj to the caller's handler and closes; exit closes without posting.
 * showDialog must run before either button is pressed, since dismissDialog uses the dialog that
 * showDialog creates.
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.model.GasTable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveDialog {
    private AlertDialog dialog;
    private String defaultName;
    private EditText nameInput;
    private AlertDialog.Builder builder;

    public SaveDialog(final Context context, final Handler handler) {
        builder = new AlertDialog.Builder(context);
        // Not cancelable, so only the two buttons close it.
        builder.setCancelable(false);
        View view = LayoutInflater.from(context).inflate(R.layout.savedialog, null);

        TextView textView = (TextView) view.findViewById(R.id.title);
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        // The title width is derived from GasTable.screenWidth as 3/5 of it, using integer division;
        // for example, 1000 gives 600.
        layoutParams.width = (GasTable.screenWidth * 3) / 5;
        textView.setLayoutParams(layoutParams);

        this.nameInput = (EditText) view.findViewById(R.id.name);
        // Formatted once at construction, so the fallback name is the time the dialog was built,
        // not the time OK is pressed; the pattern gives year, month and day, an underscore, then
        // hours, minutes and seconds.
        this.defaultName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        this.nameInput.setHint(this.defaultName);

        ((Button) view.findViewById(R.id.queding)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = "" + SaveDialog.this.nameInput.getText().toString();
                Message obtainMessage = handler.obtainMessage();
                obtainMessage.what = 1;
                // Only a zero-length entry falls back; text made of spaces is sent as typed, since
                // nothing trims it.
                if (name.length() <= 0) {
                    name = SaveDialog.this.defaultName;
                }
                obtainMessage.obj = name;
                handler.sendMessage(obtainMessage);
                SaveDialog.this.dismissDialog();
            }
        });

        ((Button) view.findViewById(R.id.tuichu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveDialog.this.dismissDialog();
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
