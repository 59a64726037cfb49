/*
 * Supplies rows for a list of files, each showing a fixed file icon sized to the screen height and
 * the file's name, with the row at selectedPosition shown gray and every other row white.
 * setSelectedPosition only stores the index, so the caller must call notifyDataSetChanged for the
 * highlight to move.
 */
package com.selmeria.peiqiyi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.model.GasTable;

import java.io.File;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
    private Context context;
    private List<File> files;
    /**
     * An index into files; a value that matches no position, such as -1, leaves every row white.
     */
    private int selectedPosition;

    public FileListAdapter(Context context, List<File> files, int selectedPosition) {
        this.context = context;
        this.files = files;
        this.selectedPosition = selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 创建视图条目信息
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.savedate_item, null);
        }
        ImageView img = convertView.findViewById(R.id.imageView13);
        TextView tv = convertView.findViewById(R.id.textView13);
        img.setImageResource(R.drawable.wenjian);
        ViewGroup.LayoutParams linearParams = img.getLayoutParams();
        // The icon is a square with side screenHeight / 8, for example 240 px on a 1920 px tall
        // screen.
        linearParams.height = GasTable.screenHeight / 8;
        linearParams.width = GasTable.screenHeight / 8;
        img.setLayoutParams(linearParams);
        tv.setText(files.get(position).getName());
        // Both colours are set on every call because a recycled row may still carry the gray of an
        // earlier position.
        convertView.setBackgroundColor(position == selectedPosition ? Color.GRAY : Color.WHITE);
        return convertView;
    }
}
