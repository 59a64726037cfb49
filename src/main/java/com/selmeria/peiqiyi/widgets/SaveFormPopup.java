/*
 * Shows a CO2 interference chart in a popup with a save button. Save opens a SaveDialog that
 * reports back through this class's own handler. Message 1 closes every used table cell that still
 * has no result, stops the run and exports the report on a worker thread. It then takes a picture
 * of the chart on the handler's thread, saves it, and sends message 2. Message 2 records the
 * finished save in GasTable and in the preferences, and hides the button for good.
 */
package com.selmeria.peiqiyi.widgets;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.dialog.SaveDialog;
import com.selmeria.peiqiyi.chart.CO2InterferenceChart;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.model.ReportExporter;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class SaveFormPopup extends PopupWindow {
	private View contentView;
	private Button saveButton;
	private PopupWindow popupWindow;
	LinearLayout drawView;
	CO2InterferenceChart chartView;
	private Context context;
	private PreferenceStore prefs;
	/**
	 * Set when a save starts so that further taps on save open no dialog, and cleared by
	 * showPopup.
	 */
	private boolean saveInProgress = false;
	private String fileName = "";
    public SaveFormPopup(final Context context, Handler handler1, PreferenceStore prefs) {
    	this.context = context;
    	this.prefs = prefs;
        contentView = LayoutInflater.from(context).inflate(R.layout.groupviewpw, null);
        popupWindow = new PopupWindow(contentView, -1, -2);

        popupWindow.setTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null
                        && popupWindow.isShowing()) {
                	Log.i(TAG, "-----onLongClic0033k: " + System.currentTimeMillis());
                }
                return false;
            }
        });
        drawView = (LinearLayout) contentView.findViewById(R.id.drawView);
        drawView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.i(TAG, "-----onLongClic0088k:");
				return false;
			}
		});
        
        chartView = new CO2InterferenceChart(context);
        
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.height = GasTable.screenHeight * 7/10;
        chartView.setLayoutParams(params);
        drawView.addView(chartView);

        saveButton = (Button) contentView.findViewById(R.id.saveButton);
        // saveFormState 4 marks a report already saved, so the button stays hidden in later
        // popups.
        saveButton.setVisibility(GasTable.saveFormState == 4 ? View.GONE : View.VISIBLE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Log.i(TAG, "-----onLongClic00k: " + System.currentTimeMillis());
            	if(!saveInProgress) {
            		// Uses the field handler, not the constructor's handler1. Field initializers
            		// run before the constructor body, so it is already set here.
            		SaveDialog saveDialog = new SaveDialog(context, handler);
            		saveDialog.showDialog();
            	}
            }
        });
    }

    /**
     * Bound to the looper of the thread that builds the popup, and both messages and the bitmap
     * capture run there.
     */
    private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				saveInProgress = true;
				// msg.obj must hold the file name as a String, or the cast throws.
				fileName = (String) msg.obj;
				// Walks 6 rows of up to 17 cells. A row ends at its first unused cell, and a used
				// cell whose result is still 0 gets result 2.
				for(int j = 0; j < 6; j ++) {
					for (int i = 0; i < 17; i++) {
						if (GasTable.cells[j][i].isUsed() == false)
							break;
						if (GasTable.cells[j][i].getResult() == 0)
							GasTable.cells[j][i].setResult(2);
					}
				}
				GasTable.so2Level = 0;
				GasTable.coStep = 0;
				// Resets two GasTable step fields and marks the run stopped before export, so the
				// report is written from the stopped state.
				GasTable.stopped = true;
		        Toast.makeText(context, "正在存储数据", Toast.LENGTH_SHORT).show();
				new Thread(new Runnable() {
					public void run() {
						ReportExporter.exportExcel(fileName);
		        		// Waits a second after the export before taking the picture.
		        		try {Thread.sleep(1000);} catch (Exception e) {e.printStackTrace();}
						// the view is drawn into the bitmap on the UI thread, where it is drawn anyway
						FutureTask<Bitmap> capture = new FutureTask<Bitmap>(new Callable<Bitmap>() {
							public Bitmap call() {
			        	drawView.setDrawingCacheEnabled(true);
			        	drawView.buildDrawingCache();
			        	Bitmap bm = Bitmap.createBitmap(drawView.getDrawingCache(), 0, 0, drawView.getWidth(), drawView.getHeight());  
			        	drawView.destroyDrawingCache();
			        	drawView.setDrawingCacheEnabled(false);
								return bm;
							}
						});
						// The worker thread cannot draw the view, so it posts the capture and
						// waits on get. A failed capture ends the worker with a RuntimeException,
						// and message 2 is not sent.
						handler.post(capture);
						Bitmap bm;
						try {bm = capture.get();} catch (Exception e) {throw new RuntimeException(e);}
			        	ReportExporter.saveBitmap(context, bm, fileName);
						// Message 2 is only sent after both the export and the bitmap save return.
						handler.sendEmptyMessage(2);
					}
				}).start();
				break;
				
			case 2:
        		GasTable.saveFormState = 4;
           	 	saveButton.setVisibility(View.GONE);
           	 	// Keeps the saved state and the stop flag across restarts.
           	 	prefs.writeInt("SaveFormState", GasTable.saveFormState);
           	 	prefs.writeBoolean("Stop", GasTable.stopped);
				break;
		
			}
		};
    };
    
    public void dismiss(){
    	popupWindow.dismiss();
    }

    public void showPopup(View parent) {
    	// Reopening the popup allows a new save to start.
    	saveInProgress = false;
        saveButton.setText("");
        
        int x = parent.getHeight() / 2;
        int y = parent.getWidth() / 4;
        popupWindow.showAtLocation(parent, Gravity.CENTER, -100, -100); // 定位popupWindow

    }
}
