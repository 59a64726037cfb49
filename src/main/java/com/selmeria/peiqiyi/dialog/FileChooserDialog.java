/*
 * Lets the user pick a file from the GMX/System/<GasTable.serialCode> folder on external storage
 * and passes its full path to the caller's handler. The constructor fills the static
 * ZiYouPeiQiActivity.fileList, hands it to a FileListAdapter and wires tap, confirm, cancel and
 * long-press listeners; show() then builds the AlertDialog. A tap sets selectedPosition and
 * selectedName. Confirm either opens a chosen directory or sends message 80. A long press leads
 * through a confirmation to deleteConfirmHandler and refreshFiles.
 */
package com.selmeria.peiqiyi.dialog;

import static android.content.ContentValues.TAG;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.ZiYouPeiQiActivity;
import com.selmeria.peiqiyi.adapter.FileListAdapter;
import com.selmeria.peiqiyi.model.FileCache;
import com.selmeria.peiqiyi.model.GasTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooserDialog {
    private Context context;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    /**
     * Row last long-pressed, read when the confirmation answers; it starts at 0 and is never
     * reset.
     */
    private int longPressPosition = 0;
    private FileListAdapter fileAdapter;
    /**
     * A what of 0 does nothing, and any other value deletes the long-pressed file. It runs on the
     * looper of the thread that built this dialog.
     */
    private Handler deleteConfirmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "-------onItemLongClick12: " + msg.what + "__" + longPressPosition);
            if (msg.what != 0) {
                Log.i(TAG, "-------onItemLongClick12: " + ZiYouPeiQiActivity.fileList.size() + "__" + longPressPosition);
                // The list may have shrunk since the long press, so an out-of-range index is
                // ignored rather than passed to get().
                if (longPressPosition < ZiYouPeiQiActivity.fileList.size()) {
                    boolean deleted = FileCache.deleteFile(ZiYouPeiQiActivity.fileList.get(longPressPosition));
                    // The row is removed even when deleteFile returns false; refreshFiles then
                    // rereads the folder, so a file that survived shows up again.
                    ZiYouPeiQiActivity.fileList.remove(longPressPosition);
                    refreshFiles();
                    Log.i(TAG, "-------onItemLongClick12: "
                            + ZiYouPeiQiActivity.fileList + "__" + deleted + ZiYouPeiQiActivity.fileList.size());
                }
            }
        }
    };

    public FileChooserDialog(final Context context, final Handler handler) {
        this.context = context;
        dialogBuilder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.savedate_view, null);
        final ListView listView = (ListView) view.findViewById(R.id.listView12);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Integer arithmetic with the multiply first: a 1920-pixel screen gives 1920 * 6 / 10 =
        // 1152 pixels of list height.
        params.height = GasTable.screenHeight * 6 / 10;
        listView.setLayoutParams(params);
        Button confirmButton = (Button) view.findViewById(R.id.button2);
        Button cancelButton = (Button) view.findViewById(R.id.button1);
        confirmButton.setText(context.getResources().getString(R.string.QueDing));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedName != "") {
                    // A directory replaces the shared list with its own entries, subfolders
                    // included and without the name-length filter used for the root, and the
                    // dialog stays open.
                    if (ZiYouPeiQiActivity.fileList.get(selectedPosition).isDirectory()) {
                        File path = ZiYouPeiQiActivity.fileList.get(selectedPosition);
                        Log.i("tag", "-----------EEE" + path.getName());
                        File[] files = path.listFiles();
                        List<File> list = new ArrayList<File>();
                        ZiYouPeiQiActivity.fileList.clear();
                        Collections.addAll(list, files);
                        // Copies back to front, so listFiles order [a, b, c] becomes [c, b, a];
                        // listFiles itself promises no particular order.
                        for (int i = list.size(); i > 0; i--) {
                            ZiYouPeiQiActivity.fileList.add(list.get(i - 1));
                        }
                        selectedPosition = -1;
                        fileAdapter = null;
                        fileAdapter = new FileListAdapter(context, ZiYouPeiQiActivity.fileList, selectedPosition);
                        listView.setAdapter(fileAdapter);
                        selectedName = path.getPath();
                        selectedName = "";
                    } else {
                        dismiss();
                        // Dismisses first, then sends what 80 with the row's parent path plus '/'
                        // plus selectedName, so parent dir/x and name run1.txt give
                        // dir/x/run1.txt.
                        Message msg = handler.obtainMessage();
                        msg.what = 80;
                        msg.obj = ZiYouPeiQiActivity.fileList.get(selectedPosition).getParent()
                                + "/" + selectedName;
                        handler.sendMessage(msg);

                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.WeiXuanZhongWenJian), Toast.LENGTH_LONG).show();
                }
            }
        });
        cancelButton.setText(context.getResources().getString(R.string.QuXiao));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        Environment.getExternalStorageDirectory().getPath();


        File root = Environment.getExternalStorageDirectory();

        // The folder is named after the current serial code and is created when absent, so
        // listFiles below has a directory to read.
        File rootPathFile = new File(root.getAbsolutePath() + "/GMX/System/" + GasTable.serialCode);
        if (!rootPathFile.exists()) {
            rootPathFile.mkdirs();
        }
        File rootFiles[] = rootPathFile.listFiles();
        List<File> list = new ArrayList<File>();
        // listFiles returns null when the path is not a readable directory; the list then stays
        // empty.
        if (rootFiles != null)
            for (File f : rootFiles) {
                if (!f.isDirectory()) {
                    list.add(f);
                }
            }
        ZiYouPeiQiActivity.fileList.clear();
        for (int i = list.size(); i > 0; i--) {
            String s = "" + list.get(i - 1).getName();
            // Only names longer than 4 characters are listed, here and in refreshFiles.
            if (s.length() > 4) {
                ZiYouPeiQiActivity.fileList.add(list.get(i - 1));
            }
        }
        // selectedPosition is -1 here because field initializers run before the constructor body,
        // even though the fields are declared at the end.
        fileAdapter = new FileListAdapter(context, ZiYouPeiQiActivity.fileList, selectedPosition);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Tapping the selected row again deselects it and repaints just that row white,
                // without rebuilding the adapter.
                if (position == selectedPosition) {
                    view.setBackgroundColor(Color.WHITE);
                    selectedPosition = -1;
                    fileAdapter.setSelectedPosition(selectedPosition);
                    selectedName = "";
                } else {
                    view.setBackgroundColor(Color.GRAY);
                    // setAdapter scrolls the list back to the top, so the first visible row and
                    // its pixel offset are saved here and restored once the new adapter is set.
                    int firstVisible = listView.getFirstVisiblePosition();
                    View firstChild = listView.getChildAt(0);
                    int firstChildTop = (firstChild == null) ? 0 : firstChild.getTop();
                    selectedPosition = position;
                    fileAdapter = new FileListAdapter(context, ZiYouPeiQiActivity.fileList, selectedPosition);
                    listView.setAdapter(fileAdapter);
                    listView.setSelectionFromTop(firstVisible, firstChildTop);
                    selectedName = ZiYouPeiQiActivity.fileList.get(position).getName();
                    Log.i("tag", "------ddd" + ZiYouPeiQiActivity.fileList.size() + "--" + position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                longPressPosition = position;
                ConfirmDialog dialog = new ConfirmDialog(context, context.getResources().getString(R.string.ShanChuCiFangAnZu),
                        context.getResources().getString(R.string.DianJiShanChuJiangShanChuCiFangAnZu), FileChooserDialog.this.deleteConfirmHandler);
                // The delete button is registered with 1 and back with 0, matching the nonzero
                // test in deleteConfirmHandler.
                dialog.setPositiveButton(context.getResources().getString(R.string.ShanChu), 1);
                dialog.setNegativeButton(context.getResources().getString(R.string.FanHui), 0);
                dialog.show();
                Log.i(TAG, "-------onItemLongClick1: " + longPressPosition + "__" + position);
                return true;
            }
        });
        dialogBuilder.setView(view);
    }

    /**
     * Rereads the root serial-code folder with the constructor's rules (files only, names longer
     * than 4 characters), clears the selection and redraws through the current adapter. After
     * confirm has opened a directory, this returns the list to the root folder.
     */
    public void refreshFiles() {
        selectedPosition = -1;
        selectedName = "";
        ZiYouPeiQiActivity.fileList.clear();
        Environment.getExternalStorageDirectory().getPath();


        File root = Environment.getExternalStorageDirectory();

        File rootPathFile = new File(root.getAbsolutePath() + "/GMX/System/" + GasTable.serialCode);
        if (!rootPathFile.exists()) {
            rootPathFile.mkdirs();
        }
        File rootFiles[] = rootPathFile.listFiles();
        List<File> list = new ArrayList<File>();
        if (rootFiles != null)
            for (File f : rootFiles) {
                if (!f.isDirectory()) {
                    list.add(f);
                }
            }
        for (int i = list.size(); i > 0; i--) {
            if (list.get(i - 1).getName().length() > 4)
                ZiYouPeiQiActivity.fileList.add(list.get(i - 1));
        }
        fileAdapter.setSelectedPosition(selectedPosition);
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Valid only after show(), which assigns dialog; called earlier it throws
     * NullPointerException.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        dialog = dialogBuilder.show();
    }

    /**
     * An empty name together with -1 means no row is selected; otherwise these hold the tapped
     * file's name and its index in fileList.
     */
    private String selectedName = "";
    private int selectedPosition = -1;
}
