/*
 * Fields are prefilled from the current GasTable statics, and the confirm button parses and
 * range-checks all five before any of them is written back. After writing, it starts a worker
 * thread and dismisses at once, so the table is rebuilt while the UI keeps running, and the
 * handler message is the only sign that the work is done. The worker fills rows 0 to 5 in three
 * passes: column 0 with no CO, columns 1 up to x20Length minus one with the coLevels targets, and
 * the remaining columns up to 16 reset to unused. Every filled cell takes its flows from
 * GanRaoActivity.computeFlowSplit, whose map must hold the keys Change, CO, SO2, N and SUM.
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selmeria.peiqiyi.GanRaoActivity;
import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.model.GasTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects five numbers, stores them into static GasTable fields, then fills GasTable.cells on a
 * background thread and sends message 40 to the handler when done. Call show() before anything
 * calls dismiss(), because dialog is only assigned there.
 */
public class SetValueDialog {
	private AlertDialog.Builder builder;
	View dialogview;
	private AlertDialog dialog;
	private Context context;
	private Handler handler;
	/**
	 * Kept as a field so the worker thread can read it after the constructor returns; it is only
	 * filled in the constructor.
	 */
	private List<Float> coLevels;

	/**
	 * 控件初始化和事件处理
	 */
	public SetValueDialog(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		builder = new AlertDialog.Builder(context);
		// The back key and outside touches do not close the dialog, so only the two buttons can
		// close it, through dismiss().
		builder.setCancelable(false);
		dialogview = LayoutInflater.from(context).inflate(
				R.layout.ganraosetvalue_dialog, null);

		final EditText SO2yuan = (EditText) dialogview.findViewById(R.id.SO2yuan);
		final EditText COyuan = (EditText) dialogview.findViewById(R.id.COyuan);
		final EditText SO2max = (EditText) dialogview.findViewById(R.id.SO2max);
		final EditText COmax = (EditText) dialogview.findViewById(R.id.COmax);
		final EditText LiuLiang = (EditText) dialogview.findViewById(R.id.LiuLiang);
		
		// Seventeen CO target concentrations. Index j of this list is used as the CO target for
		// column j of cells, so the order and count must match the 17 columns cleared further
		// down.
		coLevels = new ArrayList<>();
		coLevels.add(50f);
		coLevels.add(100f);
		coLevels.add(300f);
		coLevels.add(500f);
		coLevels.add(1000f);
		coLevels.add(1500f);
		coLevels.add(2000f);
		coLevels.add(3000f);
		coLevels.add(4000f);
		coLevels.add(5000f);
		coLevels.add(6000f);
		coLevels.add(7000f);
		coLevels.add(8000f);
		coLevels.add(10000f);
		coLevels.add(12000f);
		coLevels.add(15000f);
		coLevels.add(20000f);
		
		// A field is prefilled only when the stored value is above 1.0, so a zero or unset value
		// leaves it blank for entry.
		if (GasTable.so2Source > 1.0) {
			SO2yuan.setText(GasTable.so2Source + "");
		}
		if (GasTable.so2Max > 1.0) {
			SO2max.setText(GasTable.so2Max + "");
		}
		if (GasTable.coSource > 1.0) {
			COyuan.setText(GasTable.coSource + "");
		}
		if (GasTable.coMax > 1.0) {
			COmax.setText(GasTable.coMax + "");
		}
		if (GasTable.sumFlow > 1.0) {
			// sumFlow is stored as 1000 times the entered value and shown divided by 1000. For
			// example, a stored 2500 appears as 2.5.
			LiuLiang.setText(GasTable.sumFlow / 1000 + "");
		}

		/**
		 * 点击确定
		 */
		final Button queding = (Button) dialogview.findViewById(R.id.queding);
		queding.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// All five start at 0 and are parsed in one try block, so a bad or empty field
				// stops parsing there and leaves that field and every later one at 0, which the
				// check below then rejects. A text of NaN parses but fails every comparison, so it
				// is rejected too.
				float so2yuan = 0, coyuan = 0, so2max = 0, comax = 0, liuliang = 0;
				try {
					so2yuan = Float.parseFloat(SO2yuan.getText().toString()
							.trim());
					coyuan = Float.parseFloat(COyuan.getText().toString()
							.trim());
					so2max = Float.parseFloat(SO2max.getText().toString()
							.trim());
					comax = Float
							.parseFloat(COmax.getText().toString().trim());
					liuliang = Float.parseFloat(LiuLiang.getText().toString()
							.trim());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (so2yuan > 0.05 && coyuan > 0.05 && so2max > 0.05
						&& comax > 0.05 && liuliang > 0.0005) {//输入的数字大于0才保存，浮点型比较大小要设置一个很小的数，这里这样设置
					// GasTable is written only after every value has passed, so rejected input
					// leaves the earlier settings intact; the worker thread reads these statics,
					// not the locals.
					GasTable.so2Source = so2yuan;
					GasTable.so2Max = so2max;
					GasTable.coMax = comax;
					GasTable.coSource = coyuan;
					GasTable.sumFlow = liuliang * 1000;
					// so2FullScale and coFullScale copy the same inputs as so2Max and coMax. Row
					// targets derive from so2FullScale, and the number of filled columns derives from
					// coFullScale.
					GasTable.so2FullScale = so2max;
					GasTable.coFullScale = comax;
					queding.setTextColor(Color.GRAY);
					queding.setText("请稍后");
					new Thread(
							new Runnable() {
								// Each computeFlowSplit call takes the SO2 target, SO2 source, CO
								// target, CO source, the ranges of itemsById entries 33, 34 and
								// 32, and sumFlow, in that order, and these three entries are
								// looked up again on every call.
								@Override
								public void run() {
									// Column 0 uses a CO target of 0. Row 0 targets 10% of
									// so2FullScale, row 5 targets 95% when topLevelAt95 is 1, and row i
									// otherwise targets i*20%. With so2FullScale 1000, the targets are
									// 100, 200, 400, 600, 800, and either 1000 or 950.
									for (int i = 0; i < 6; i++) {
										Map<String, Float> flowSplit;
										// Each branch passes the SO2 target to computeFlowSplit
										// and then writes the same expression to setSo2Set, so
										// both must be changed together if a row target changes.
										if (i == 0) {
											flowSplit = GanRaoActivity.computeFlowSplit(
													(float) (GasTable.so2FullScale * 0.1),
													GasTable.so2Source,
													0.0f,
													GasTable.coSource,
													GasTable.itemsById.get(33)
															.getRange(),
													GasTable.itemsById.get(34)
															.getRange(),
													GasTable.itemsById.get(32)
															.getRange(),
													GasTable.sumFlow);
											// With so2FullScale 1000, row 0 gets a target of 100.
											GasTable.cells[i][0].setSo2Set((float) (GasTable.so2FullScale * 0.1));
										} else if (i == 5 && GasTable.topLevelAt95 == 1) {
											flowSplit = GanRaoActivity.computeFlowSplit(
													(float) (GasTable.so2FullScale * 0.95),
													GasTable.so2Source,
													0.0f,
													GasTable.coSource,
													GasTable.itemsById.get(33)
															.getRange(),
													GasTable.itemsById.get(34)
															.getRange(),
													GasTable.itemsById.get(32)
															.getRange(),
													GasTable.sumFlow);
											GasTable.cells[i][0].setSo2Set((float) (GasTable.so2FullScale * 0.95));
										} else {
											flowSplit = GanRaoActivity.computeFlowSplit(
													(float) (GasTable.so2FullScale * i * 0.2),
													GasTable.so2Source,
													0.0f,
													GasTable.coSource,
													GasTable.itemsById.get(33)
															.getRange(),
													GasTable.itemsById.get(34)
															.getRange(),
													GasTable.itemsById.get(32)
															.getRange(),
													GasTable.sumFlow);
											// Rows 1 to 4, and row 5 when topLevelAt95 is not 1,
											// use i times 20%, so row 3 with a full scale of 1000
											// targets 600.
											GasTable.cells[i][0].setSo2Set((float) (GasTable.so2FullScale * i * 0.2));
										}
										// Column 0 is the no-CO column, so its CO set point is 0
										// whatever coLevels holds.
										GasTable.cells[i][0].setCoSet(0.0f);
										// Unboxing flowSplit.get("Change") throws if the map has no
										// "Change" entry.
										if (flowSplit.get("Change") == 0f) {
											GasTable.cells[i][0].setFlowState(0);
										} else if (flowSplit.get("Change") == 1f) {
											GasTable.cells[i][0].setFlowState(1);
										} else if (flowSplit.get("Change") == 2f) {
											GasTable.cells[i][0].setFlowState(2);
										} else if (flowSplit.get("Change") == 3f) {
											GasTable.cells[i][0].setFlowState(3);
										}
										GasTable.cells[i][0].setFlowState(1);// 放弃上面的逻辑，这里直接设置为1
										// Marks the cell used and clears any earlier result.
										GasTable.cells[i][0].setUsed(true);
										GasTable.cells[i][0].setResult(0);
										// The flow set points are copied from the map under the
										// keys CO, SO2, N and SUM.
										GasTable.cells[i][0].setCoFlowSet(flowSplit.get("CO"));
										GasTable.cells[i][0].setSo2FlowSet(flowSplit.get("SO2"));
										GasTable.cells[i][0].setN2FlowSet(flowSplit.get("N"));
										GasTable.cells[i][0].setTotalFlow(flowSplit.get("SUM"));
										Log.i("tag", "------rererererun: " + 0
												+ "__" + i + "__"
												+ flowSplit.get("Change") + "__"
												+ flowSplit.get("CO") + "__"
												+ flowSplit.get("SO2") + "__"
												+ flowSplit.get("N") + "__"
												+ flowSplit.get("SUM"));
									}
									
									//根据baseline设置满刻度
									float coScale = GasTable.coFullScale;
									// Maps coFullScale to the count of used columns, equal to the
									// index of the largest coLevels entry not above it, plus one.
									// For example, a coFullScale of 5000 gives 10, so columns 0 to 9
									// are filled. Every counter field receives the same value.
									// Below 100 the count is 0, not 1.
									if (coScale >= 20000.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length =
										GasTable.x20Length = 17;
									else if (coScale >= 15000.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length =
										GasTable.x20Length = 16;
									else if (coScale >= 12000.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length =
										GasTable.x20Length = 15;
									else if (coScale >= 10000.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length =
										GasTable.x20Length = 14;
									else if (coScale >= 8000.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length =
										GasTable.x20Length = 13;
									else if (coScale >= 7000.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length = 
											GasTable.x20Length = 12;
									else if (coScale >= 6000.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length = 
											GasTable.x20Length = 11;
									else if (coScale >= 5000.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length = 
											GasTable.x20Length = 10;
									else if (coScale >= 4000.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length = 
											GasTable.x20Length = 9;
									else if (coScale >= 3000.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length = 
											GasTable.x20Length = 8;
									else if (coScale >= 2000.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length = 
											GasTable.x20Length = 7;
									else if (coScale >= 1500.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length = 
											GasTable.x20Length = 6;
									else if (coScale >= 1000.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length = 
											GasTable.x20Length = 5;
									else if (coScale >= 500.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length = 
											GasTable.x20Length = 4;
									else if (coScale >= 300.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length = 
											GasTable.x20Length = 3;
									else if (coScale >= 100.0f)
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length = 
											GasTable.x20Length = 2;
									else
										GasTable.xLength = GasTable.x10Length = GasTable.x40Length = GasTable.x60Length = GasTable.x80Length = GasTable.x100Length = 
											GasTable.x20Length = 0;
									
									// The second pass goes over all six rows again, using the same
									// three row-target cases as the column 0 pass.
									for (int i = 0; i < 6; i++) {
										// Columns start at 1 because column 0 was filled above.
										// x20Length is at most 17, so coLevels.get(j) stays within
										// its 17 entries.
										for (int j = 1; j <GasTable.x20Length; j++) {// 项目点循环
											Map<String, Float> flowSplit;
											// Only the CO target differs from the column 0 pass,
											// coming from coLevels instead of 0.
											if (i == 0) {
												flowSplit = GanRaoActivity
														.computeFlowSplit(
																(float) (GasTable.so2FullScale * 0.1),
																GasTable.so2Source,
																coLevels.get(j),
																GasTable.coSource,
																GasTable.itemsById
																		.get(33)
																		.getRange(),
																GasTable.itemsById
																		.get(34)
																		.getRange(),
																GasTable.itemsById
																		.get(32)
																		.getRange(),
																GasTable.sumFlow);
												GasTable.cells[i][j]
																	.setSo2Set((float) (GasTable.so2FullScale * 0.1));
											} else if (i == 5
													&& GasTable.topLevelAt95 == 1) {
												flowSplit = GanRaoActivity
														.computeFlowSplit(
																(float) (GasTable.so2FullScale * 0.95),
																GasTable.so2Source,
																coLevels.get(j),
																GasTable.coSource,
																GasTable.itemsById
																		.get(33)
																		.getRange(),
																GasTable.itemsById
																		.get(34)
																		.getRange(),
																GasTable.itemsById
																		.get(32)
																		.getRange(),
																GasTable.sumFlow);
												GasTable.cells[i][j].setSo2Set((float) (GasTable.so2FullScale * 0.95));
											} else {
												flowSplit = GanRaoActivity
														.computeFlowSplit(
																(float) (GasTable.so2FullScale
																		* i
																		* 0.2),
																GasTable.so2Source,
																coLevels.get(j),
																GasTable.coSource,
																GasTable.itemsById
																		.get(33)
																		.getRange(),
																GasTable.itemsById
																		.get(34)
																		.getRange(),
																GasTable.itemsById
																		.get(32)
																		.getRange(),
																GasTable.sumFlow);
												GasTable.cells[i][j]
																	.setSo2Set((float) (GasTable.so2FullScale * i * 0.2));
											}
											// The CO set point is this column's list entry; with
											// so2FullScale 1000 and coFullScale 5000, cell [2][3]
											// gets SO2 400 and CO 500.
											GasTable.cells[i][j].setCoSet(coLevels.get(j));
											// Here the flow state follows Change; if Change is
											// none of 0 to 3, the cell keeps the flow state it
											// already had.
											if (flowSplit.get("Change") == 0f) {
												GasTable.cells[i][j].setFlowState(0);
											} else if (flowSplit.get("Change") == 1f) {
												GasTable.cells[i][j].setFlowState(1);
											} else if (flowSplit.get("Change") == 2f) {
												GasTable.cells[i][j].setFlowState(2);
											} else if (flowSplit.get("Change") == 3f) {
												GasTable.cells[i][j].setFlowState(3);
											}
											// Marks the cell used and clears its result, as in the
											// column 0 pass.
											GasTable.cells[i][j].setUsed(true);
											GasTable.cells[i][j].setResult(0);
											GasTable.cells[i][j].setCoFlowSet(flowSplit.get("CO"));
											GasTable.cells[i][j].setSo2FlowSet(flowSplit.get("SO2"));
											GasTable.cells[i][j].setN2FlowSet(flowSplit.get("N"));
											GasTable.cells[i][j].setTotalFlow(flowSplit.get("SUM"));
											
											Log.i("tag", "------rererererun: " + GasTable.x20Length + "__" + i
													+ "__" + j + "__"
													+ flowSplit.get("Change")
													+ "__" + flowSplit.get("CO")
													+ "__" + flowSplit.get("SO2")
													+ "__" + flowSplit.get("N")
													+ "__" + flowSplit.get("SUM"));
										}
									}
									//将未打点位置置为无效
									for (int i = 0; i < 6; i++) {
										// Columns from x20Length to 16 are reset and marked
										// invalid, so values from an earlier, larger coFullScale do
										// not remain. cells must have at least 17 columns. When
										// x20Length is 0, column 0 is filled and then cleared here.
										for (int j = GasTable.x20Length; j < 17; j++) {
											// With x20Length 10, this clears columns 10 to 16,
											// seven cells per row; with 17 the loop does not run.
											GasTable.cells[i][j].setFlowState(0);
											GasTable.cells[i][j].setUsed(false);
											GasTable.cells[i][j].setResult(0);
											GasTable.cells[i][j].setCoFlowSet(0.0f);
											GasTable.cells[i][j].setSo2FlowSet(0.0f);
											GasTable.cells[i][j].setN2FlowSet(0.0f);
											GasTable.cells[i][j].setTotalFlow(0.0f);
										}							
									}
									
									// Both counters are reset after the table is rebuilt and
									// before message 40 is sent.
									GasTable.so2Level = 0;
									GasTable.coStep = 0;
									
									// 回调到主线程上更新
									handler.sendEmptyMessage(40);
								}
							}).start();
					// Runs on the UI thread right after start(), so the dialog closes while the
					// worker is still filling cells.
					SetValueDialog.this.dismiss();
				} else {
					// Rejected input keeps the dialog open with the entered text, and no GasTable
					// value changes.
					Toast.makeText(context, "请输入正确的数据", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		/**
		 * 点击退出
		 */
		Button tuichu = (Button) dialogview.findViewById(R.id.tuichu);
		tuichu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closes without touching GasTable.
				SetValueDialog.this.dismiss();
			}
		});
		builder.setView(dialogview);
	}

	/**
	 * 关闭对话框
	 */
	public void dismiss() {
		// Throws NullPointerException if show() has not run yet, because dialog is still null.
		dialog.dismiss();
	}

	/**
	 * 显示对话框
	 */
	public void show() {
		// Each call shows a new dialog from the builder and replaces the reference that dismiss()
		// uses.
		dialog = builder.show();
	}

}
