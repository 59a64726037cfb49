/*
 * Shows a dialog with two grids of gases, a short common list and a full list, plus three mutually
 * exclusive carrier checkboxes for N2, Ar and He. Picking a grid item loads that item's
 * concentration and source unit from PreferenceStore when a stored value exists, stamps it with
 * the carrier index, posts it to the handler as message 110 and closes the dialog. The checkboxes
 * write the carrier index straight into the passed channel as they change, so the channel is
 * updated even if no gas is picked. show() must run before dismiss(), since only show() assigns
 * the dialog.
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.TextView;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.adapter.GasListAdapter;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.PreferenceStore;

import java.util.List;

public class GasSelectDialog {
	private GridView commonGrid, allGrid;
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	/**
	 * Grid positions index straight into these lists, which are the same lists given to the
	 * adapters, so a clicked entry is changed in place and then passed on as the message object.
	 */
	List<ChannelReading> commonGases, allGases;
	Context context;
	CheckBox checkBoxN2, checkBoxAr, checkBoxHe;
	GasListAdapter commonAdapter, allAdapter;

	/**
	 * 控件初始化和事件处理
	 */
	public GasSelectDialog(Context context, Handler handler,
			final PreferenceStore preferenceStore, final ChannelReading channel) {
		builder = new AlertDialog.Builder(context);
		this.context = context;
		View v = LayoutInflater.from(context).inflate(
				R.layout.gas_select_dialog2, null);
		((TextView) v.findViewById(R.id.title)).setText("气体选择");
		commonGrid = (GridView) v.findViewById(R.id.gridView1);
		allGrid = (GridView) v.findViewById(R.id.gridView2);
		commonGases = GasTable.buildCommonGases();
		commonAdapter = new GasListAdapter(context, commonGases, channel.getName());
		allGases = GasTable.buildAllGases();
		allAdapter = new GasListAdapter(context, allGases, channel.getName());
		commonGrid.setAdapter(commonAdapter);
		commonGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ChannelReading cr = commonGases.get(position);
				String name = cr.getName();
				// Stored settings are keyed as GasDialog saves them, a fixed prefix plus the gas name.
				// A read of 1,000,000 or more is treated as "no stored value", and in that case the
				// item keeps its own concentration and source unit.
				String concentrationKey = "NongDuYuan" + name;
				float amount = preferenceStore.readFloat(concentrationKey);
				if (amount < 1000000) {
					cr.setMeasuredConcentration(amount);
					int sourceUnit = preferenceStore.readInt("UnitYuan" + name);
					cr.setSourceUnit(sourceUnit);
				}
				// The carrier index is read from the checkboxes at click time: Ar gives 1, He
				// gives 2, and anything else gives 0, matching the values the checkbox listeners
				// write into channel.
				int carrierIndex = checkBoxAr.isChecked() ? 1
						: checkBoxHe.isChecked() ? 2 : 0;
				cr.setIndex(carrierIndex);
				Message msg = handler.obtainMessage();
				msg.what = 110;
				msg.obj = cr;
				handler.sendMessage(msg);
				GasSelectDialog.this.dismiss();
			}

		});

		allGrid.setAdapter(allAdapter);
		allGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Same steps as the common grid, applied to the full list.
				ChannelReading cr = allGases.get(position);
				String name = cr.getName();
				String concentrationKey = "NongDuYuan" + name;
				float amount = preferenceStore.readFloat(concentrationKey);
				if (amount < 1000000) {
					cr.setMeasuredConcentration(amount);
					int sourceUnit = preferenceStore.readInt("UnitYuan" + name);
					cr.setSourceUnit(sourceUnit);
				}
				int carrierIndex = checkBoxAr.isChecked() ? 1
						: checkBoxHe.isChecked() ? 2 : 0;
				cr.setIndex(carrierIndex);
				Message msg = handler.obtainMessage();
				msg.what = 110;
				msg.obj = cr;
				handler.sendMessage(msg);
				GasSelectDialog.this.dismiss();
			}
		});
		// The boxes are looked up after the grid listeners are attached, which works because those
		// listeners only read them on a click, after the constructor has finished.
		checkBoxN2 = (CheckBox) v.findViewById(R.id.checkboxN2);
		checkBoxAr = (CheckBox) v.findViewById(R.id.checkboxAr);
		checkBoxHe = (CheckBox) v.findViewById(R.id.checkboxHe);
		// The initial state mirrors channel's index; for an index other than 0, 1 or 2, all three
		// boxes keep the state the layout gives them.
		if (channel.getIndex() == 0) {
			checkBoxN2.setChecked(true);
			checkBoxAr.setChecked(false);
			checkBoxHe.setChecked(false);
		} else if (channel.getIndex() == 1) {
			checkBoxN2.setChecked(false);
			checkBoxAr.setChecked(true);
			checkBoxHe.setChecked(false);
		} else if (channel.getIndex() == 2) {
			checkBoxN2.setChecked(false);
			checkBoxAr.setChecked(false);
			checkBoxHe.setChecked(true);
		}
		checkBoxN2.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The index is set before the other boxes are unchecked, because each
				// setChecked(false) fires that box's listener, whose getIndex() guard then sees
				// the new value and does not switch back.
				if (isChecked) {
					channel.setIndex(0);
					checkBoxN2.setChecked(true);
					checkBoxAr.setChecked(false);
					checkBoxHe.setChecked(false);
				} else {
					// Unchecking N2 while it is the active carrier moves the selection to Ar, so
					// one box always stays checked.
					if (channel.getIndex() == 0) {
						checkBoxN2.setChecked(false);
						checkBoxAr.setChecked(true);
						checkBoxHe.setChecked(false);
						channel.setIndex(1);
					}
				}
			}

		});
		checkBoxAr.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					channel.setIndex(1);
					checkBoxN2.setChecked(false);
					checkBoxAr.setChecked(true);
					checkBoxHe.setChecked(false);
				} else {
					// Unchecking Ar while it is active falls back to N2.
					if (channel.getIndex() == 1) {
						checkBoxN2.setChecked(true);
						checkBoxAr.setChecked(false);
						checkBoxHe.setChecked(false);
						channel.setIndex(0);
					}
				}
			}
		});
		checkBoxHe.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					channel.setIndex(2);
					checkBoxN2.setChecked(false);
					checkBoxAr.setChecked(false);
					checkBoxHe.setChecked(true);
				} else {
					// Checking Ar here fires Ar's listener, which sets index 1 and unchecks the
					// others before the next line sets 1 again.
					if (channel.getIndex() == 2) {
						checkBoxAr.setChecked(true);
						channel.setIndex(1);
					}
				}
			}
		});

		builder.setView(v);
	}

	/**
	 * 关闭对话框
	 */
	public void dismiss() {
		// Throws if show() has not yet run, because dialog is null until then.
		dialog.dismiss();
	}

	/**
	 * 显示对话框
	 */
	public void show() {
		// Each call shows a new dialog from the same builder and keeps only the latest one for
		// dismiss().
		dialog = builder.show();
	}
}
