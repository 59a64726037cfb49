/*
 * Shows a chart view in a popup with two exits. Back reopens the value-setting dialog, and confirm
 * sends message 119 to the caller's handler. While the popup is shown,
 * GanRaoActivity.operationLocked is 1, and either button sets it back to 0 and closes the popup.
 * The class extends PopupWindow, but everything is shown in the inner popupWindow field, which
 * dismiss and showPopup both act on.
 */
package com.selmeria.peiqiyi.widgets;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selmeria.peiqiyi.GanRaoActivity;
import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.dialog.SetValueDialog;
import com.selmeria.peiqiyi.chart.FlowChartView;
import com.selmeria.peiqiyi.model.GasTable;

public class FormPopup extends PopupWindow {
    private View contentView;
    private PopupWindow popupWindow;

    public FormPopup(final Context context, final Handler handler) {
        contentView = LayoutInflater.from(context).inflate(R.layout.ganraofanganform_dialog, null);
        // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT, so the popup fills the screen
        // width and is as tall as its content.
        popupWindow = new PopupWindow(contentView, -1, -2);

        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null && popupWindow.isShowing()) {
                }
                // Returning false never consumes a touch, so the buttons still get their clicks.
                return false;
            }
        });
        final LinearLayout drawView = (LinearLayout) contentView.findViewById(R.id.form);
        View view = new FlowChartView(context);
        
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The multiply comes before the integer divide, so a screenHeight of 1000 gives a chart
        // 700 pixels tall.
        params.height = GasTable.screenHeight * 7/10;
        view.setLayoutParams(params);
        drawView.addView(view);

        Button backButton = (Button) contentView.findViewById(R.id.fanhui);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Unlocks before the dialog opens, because this popup is left behind.
            	GanRaoActivity.operationLocked = 0;
            	SetValueDialog setValueDialog = new SetValueDialog(context, handler);
            	setValueDialog.show();
            	dismiss();
            }
        });
        
        TextView queRen = (TextView) contentView.findViewById(R.id.queding);
        queRen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	GanRaoActivity.operationLocked = 0;
            	// Confirm only signals the owner with 119, and the handler that receives it
            	// decides what comes next.
            	handler.sendEmptyMessage(119);
                dismiss();
            }
        });
    }

    /**
     * Dismisses the inner window, the one that was shown, and not the PopupWindow this class
     * extends.
     */
    public void dismiss(){
    	popupWindow.dismiss();
    }

    public void showPopup(View parent) {
    	// Locks before showing, and both buttons unlock.
    	GanRaoActivity.operationLocked = 1;
        
        int x = parent.getHeight() / 2;
        int y = parent.getWidth() / 4;
        // The offsets move the popup 100 pixels left and 100 up from the center of the parent's
        // window.
        popupWindow.showAtLocation(parent, Gravity.CENTER, -100, -100); // 定位popupWindow

    }
}
