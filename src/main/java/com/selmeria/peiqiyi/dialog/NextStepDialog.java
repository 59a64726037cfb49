/*
 * Records the user's verdict on the mixing step at the cursor GasTable.so2Level, GasTable.coStep
 * and moves the cursor or ends the run. Construction snapshots actualConcA and actualConcB, shows
 * a range around the latter, and decides whether the third radio choice is offered. The button
 * checks that a choice exists, then writes results into GasTable.cells and, for a rejection past
 * row 0, the column-length fields. Accepting stores both typed readings and both snapshots in the
 * current cell before advancing, while rejecting or skipping marks cells from the current one on
 * with result 2. Each completed press posts 110 and closes.
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.peiqiyi.GanRaoActivity;
import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.model.GasTable;

/**
 * Dialog that records the outcome of the current gas-mixing step and advances the cursor
 * GasTable.so2Level / GasTable.coStep; all state lives in GasTable statics, so this dialog
 * mutates shared global state.
 */
public class NextStepDialog {
    private AlertDialog dialog;
    private AlertDialog.Builder builder;
    /**
     * Typed readings; they are read only when verdict 0 is chosen.
     */
    private EditText so2Input;
    private EditText coInput;
    private RadioGroup verdictGroup;
    /**
     * -1 means nothing chosen; the listener maps radio1, radio2 and radio3 to 0, 1 and 2.
     */
    int selectedVerdict = -1;

    private RadioButton skipRestRadio;
    /**
     * Snapshots of GasTable.actualConcA and actualConcB; verdict 0 stores these as the cell's real
     * values.
     */
    private float actualCo = 0f;
    private float actualSo2 = 0f;

    /**
     * The builder keeps its default cancelable setting, so closing with back leaves GasTable
     * untouched and posts nothing.
     */
    public NextStepDialog(final Context context, final Handler handler) {
        builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.nextdialog, null);

        TextView lowTextView = (TextView) view.findViewById(R.id.low);
        TextView nowTextView = (TextView) view.findViewById(R.id.now);
        TextView highTextView = (TextView) view.findViewById(R.id.high);

        // actualConcB/A are captured once at construction, so the values saved on Next are those
        // at dialog creation, not at click time.
        this.actualSo2 = GasTable.actualConcB;
        this.actualCo = GasTable.actualConcA;

        // 100以内按±5显示范围，超过100按±5%显示
        if (this.actualSo2 <= 100.0f) {
            // Each value is rounded to one decimal first; for example 40.0 shows low 35.0, now
            // 40.0 and high 45.0.
            lowTextView.setText((Math.round(this.actualSo2 * 10.0f) / 10.0f - 5.0f) + "");
            nowTextView.setText(Math.round(this.actualSo2 * 10.0f) / 10.0f + "");
            highTextView.setText((Math.round(this.actualSo2 * 10.0f) / 10.0f + 5) + "");
        } else {
            // The 0.95 and 1.05 factors are doubles, so the product is rounded as a double and
            // divided back to a float; 200.0 shows 190.0, 200.0 and 210.0.
            lowTextView.setText(Math.round(this.actualSo2 * 0.95 * 10) / 10.0f + "");
            nowTextView.setText(Math.round(this.actualSo2 * 10.0f) / 10.0f + "");
            highTextView.setText(Math.round(this.actualSo2 * 1.05 * 10) / 10.0f + "");
        }

        this.so2Input = (EditText) view.findViewById(R.id.SO2measure);
        this.coInput = (EditText) view.findViewById(R.id.COmeasure);

        this.verdictGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        // Shown or hidden below depending on the cursor, so verdict 2 can only be picked where the
        // next check allows it.
        this.skipRestRadio = (RadioButton) view.findViewById(R.id.radio3);

        // The third option only appears on the first or second row of a column after the first
        // (so2Level > 0).
        if (GasTable.coStep <= 1 && GasTable.so2Level > 0) {
            this.skipRestRadio.setVisibility(View.VISIBLE);
        } else {
            this.skipRestRadio.setVisibility(View.GONE);
        }

        // Reset so the button refuses to act until a radio choice arrives.
        this.selectedVerdict = -1;
        // 添加RadioGroup选择监听
        verdictGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // The listener only records the choice; every GasTable change waits for the button.
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 获取选择的方案
                switch (checkedId) {
                    case R.id.radio1:
                        selectedVerdict = 0;
                        break;
                    case R.id.radio2:
                        selectedVerdict = 1;
                        break;
                    case R.id.radio3:
                        selectedVerdict = 2;
                        break;
                    // An unknown id returns without touching selectedVerdict, so the previous
                    // choice stands.
                    default:
                        return;
                }

            }
        });
        Button nextStepButton = (Button) view.findViewById(R.id.next);
        nextStepButton.setText("下一步");

        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 根据选择的方案执行相应操作
                if (selectedVerdict == -1) {
                    // The toast leaves the dialog open with GasTable untouched.
                    Toast.makeText(context, "请先标记当前配气方案", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 获取输入的浓度值

                if (selectedVerdict == 0) {
                    // Both fields must hold numbers; text such as "." counts as empty.
                    String so2String = NumberInput.numberOrEmpty(""+NextStepDialog.this.so2Input.getText().toString().trim());
                    String coString = NumberInput.numberOrEmpty(""+NextStepDialog.this.coInput.getText().toString().trim());

                    // If either field is empty the toast below fires and the handler returns, so
                    // nothing is written and the cursor does not move.
                    if (so2String.length() > 0&&coString.length() > 0) {
                        // The parsed values and the snapshots are written to the cell at the
                        // current cursor, which is why the cursor moves only afterwards.
                        float so2Value = Float.parseFloat(so2String);
                        float coValue = Float.parseFloat(coString);
                        // 保存输入的浓度值
                        GasTable.cells[GasTable.so2Level][GasTable.coStep].setSo2Measured(so2Value);
                        GasTable.cells[GasTable.so2Level][GasTable.coStep].setCoMeasured(coValue );
                        GasTable.cells[GasTable.so2Level][GasTable.coStep].setSo2Real(actualSo2);
                        GasTable.cells[GasTable.so2Level][GasTable.coStep].setCoReal(actualCo);

                        // Logs the two readings and the two snapshots under the tag "tag".
                        Log.i("tag", "---rererereonClick: "+so2Value+"__"+coValue+"__"+actualSo2+"__"+actualCo);
                    }else {
                        Toast.makeText(context, "请输入仪器检测出的浓度", Toast.LENGTH_SHORT).show();
                        return;
                    }

                }
                // Reached only after both readings were stored, since the block above returns when
                // either is missing.
                if (selectedVerdict == 0) {
                    // Result 1 is set only here; the other verdicts write 2.
                    GasTable.cells[GasTable.so2Level][GasTable.coStep].setResult(1);
                    // The operation record is written before the cursor moves, once per accepted
                    // cell.
                    GanRaoActivity.writeOperationRecord("配气");

                    // Each column's last row index is its count minus one. On that row the cursor
                    // moves to row 0 of the next column; after column 5's last row, stopped is
                    // set instead. Example: x10Length 3 means rows 0, 1, 2, then column 1.
                    switch (GasTable.so2Level) {
                        case 0:
                            // Each column is bounded by its own length field: x10Length belongs to
                            // column 0, x20Length to column 1, and so on up to x100Length for
                            // column 5.
                            if (GasTable.coStep != GasTable.x10Length - 1) {
                                GasTable.coStep++;
                                break;
                            } else if (GasTable.so2Level < 5) {
                                GasTable.so2Level++;
                                GasTable.coStep = 0;
                                break;
                            } else {
                                GasTable.stopped = true;
                            }
                            break;

                        case 1:
                            if (GasTable.coStep != GasTable.x20Length - 1) {
                                GasTable.coStep++;
                                break;
                            } else if (GasTable.so2Level < 5) {
                                GasTable.so2Level++;
                                GasTable.coStep = 0;
                                break;
                            } else {
                                GasTable.stopped = true;
                            }
                            break;

                        case 2:
                            if (GasTable.coStep != GasTable.x40Length - 1) {
                                GasTable.coStep++;
                                break;
                            } else if (GasTable.so2Level < 5) {
                                GasTable.so2Level++;
                                GasTable.coStep = 0;
                                break;
                            } else {
                                GasTable.stopped = true;
                            }
                            break;

                        case 3:
                            if (GasTable.coStep != GasTable.x60Length - 1) {
                                GasTable.coStep++;
                                break;
                            } else if (GasTable.so2Level < 5) {
                                GasTable.so2Level++;
                                GasTable.coStep = 0;
                                break;
                            } else {
                                GasTable.stopped = true;
                            }
                            break;

                        case 4:
                            if (GasTable.coStep != GasTable.x80Length - 1) {
                                GasTable.coStep++;
                                break;
                            } else if (GasTable.so2Level < 5) {
                                GasTable.so2Level++;
                                GasTable.coStep = 0;
                                break;
                            } else {
                                GasTable.stopped = true;
                            }
                            break;

                        case 5:
                            // Column 5 is the last, so finishing it sets stopped rather than
                            // moving to another column.
                            if (GasTable.coStep == GasTable.x100Length - 1) {
                                GasTable.stopped = true;
                            } else {
                                GasTable.coStep++;
                            }
                            break;
                    }
                } else if (selectedVerdict == 1) {
                    // The current cell is marked first; both branches below also begin their
                    // marking at this cell.
                    GasTable.cells[GasTable.so2Level][GasTable.coStep].setResult(2);
                    // Choosing verdict 1 (不合格) on row 0 marks every enabled cell from this column
                    // onward, up to the first disabled one, as state 2 and ends the run with
                    // message 110.
                    if (GasTable.coStep < 1) {
                        // The loops assume GasTable.cells has at least 6 columns of 17 cells each.
                        for (int i = GasTable.so2Level; i < 6; i++) {
                            for (int j = 0; j < 17; j++) {
                                if (!GasTable.cells[i][j].isUsed()) {
                                    break;
                                }
                                GasTable.cells[i][j].setResult(2);
                            }
                        }
                        // The cursor resets to 0,0 with stopped set, and the early return keeps
                        // the shared tail from posting 110 a second time.
                        GasTable.so2Level = 0;
                        GasTable.coStep = 0;
                        GasTable.stopped = true;
                        handler.sendEmptyMessage(110);
                        NextStepDialog.this.dismissDialog();
                        return;
                    }
                    // Here coStep is at least 1. Unlike the verdict 2 loop, every later column is
                    // also marked only from row coStep on, so its earlier rows keep their results.
                    int i = GasTable.so2Level;
                    while (i < 6) {
                        for (int j = GasTable.coStep; j < 17; j++) {
                            if (!GasTable.cells[i][j].isUsed()) {
                                break;
                            }
                            GasTable.cells[i][j].setResult(2);
                        }
                        i++;
                    }

                    // The current column's count is cut to the current row, and every later
                    // column's count is set to the same value. For example, cutting column 1 at
                    // row 4 makes x20Length through x100Length all 4.
                    switch (GasTable.so2Level) {
                        case 0:
                            GasTable.x10Length = GasTable.coStep;
                            GasTable.x20Length = GasTable.x10Length;
                            GasTable.x40Length = GasTable.x10Length;
                            GasTable.x60Length = GasTable.x10Length;
                            GasTable.x80Length = GasTable.x10Length;
                            GasTable.x100Length = GasTable.x10Length;
                            break;
                        case 1:
                            GasTable.x20Length = GasTable.coStep;
                            GasTable.x40Length = GasTable.x20Length;
                            GasTable.x60Length = GasTable.x20Length;
                            GasTable.x80Length = GasTable.x20Length;
                            GasTable.x100Length = GasTable.x20Length;
                            break;
                        case 2:
                            GasTable.x40Length = GasTable.coStep;
                            GasTable.x60Length = GasTable.x40Length;
                            GasTable.x80Length = GasTable.x40Length;
                            GasTable.x100Length = GasTable.x40Length;
                            break;
                        case 3:
                            GasTable.x60Length = GasTable.coStep;
                            GasTable.x80Length = GasTable.x60Length;
                            GasTable.x100Length = GasTable.x60Length;
                            break;
                        case 4:
                            GasTable.x80Length = GasTable.coStep;
                            GasTable.x100Length = GasTable.x80Length;
                            break;
                        case 5:
                            GasTable.x100Length = GasTable.coStep;
                            break;
                    }

                    // For example, rejecting at column 2 row 3 sets x40Length through x100Length
                    // to 3 and moves the cursor to column 3 row 0; at column 5 the run stops
                    // instead.
                    if (GasTable.so2Level < 5) {
                        GasTable.so2Level++;
                        GasTable.coStep = 0;
                    } else {
                        // On column 5 the cursor returns to 0,0 and stopped is set, as on the
                        // other ending paths.
                        GasTable.so2Level = 0;
                        GasTable.coStep = 0;
                        GasTable.stopped = true;
                    }
                } else if (selectedVerdict == 2) {
                    // Verdict 2 (跳过其余) marks all remaining enabled cells, from the current one on,
                    // as state 2 and resets the cursor to 0,0 with stopped set.
                    for (int k = GasTable.so2Level; k < 6; k++) {
                        // The start row is coStep only for the current column and 0 for later
                        // ones; from cursor 1,4 this marks column 1 from row 4 and columns 2 to 5
                        // from row 0, each up to its first unused cell.
                        for (int l = k == GasTable.so2Level ? GasTable.coStep : 0; l < 17; l++) {
                            if (!GasTable.cells[k][l].isUsed()) {
                                break;
                            }
                            GasTable.cells[k][l].setResult(2);
                        }
                    }
                    GasTable.so2Level = 0;
                    GasTable.coStep = 0;
                    GasTable.stopped = true;
                }

                // Reached after verdict 0, verdict 2 and verdict 1 off row 0; only the early
                // returns skip it.
                handler.sendEmptyMessage(110);
                NextStepDialog.this.dismissDialog();

            }
        });

        builder.setView(view);

    }

    /**
     * Needs showDialog to have run, since dialog is assigned only there.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Each call builds and shows a new AlertDialog from the same builder and replaces the dialog
     * reference.
     */
    public void showDialog() {
        dialog = builder.show();
    }
}
