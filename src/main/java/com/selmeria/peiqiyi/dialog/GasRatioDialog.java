/*
 * Runs a three-step entry dialog. The first two steps each take a source concentration in ppm. The
 * last step takes an output flow in L/min plus one of four radio choices, and the result goes to a
 * Handler. currentStep moves from "A" to "B" to "N" each time xiayibu is pressed and moves back
 * each time fanhui is pressed. Each move rewrites the same title, label, input and button texts.
 * An entry that NumberInput.numberOrEmpty reduces to empty takes its value from
 * ZiYouPeiQiActivity.fangAnList.get(0), and that value is the same one the hint shows. Finishing
 * at "N" sends message 90 with a map of the four values and dismisses the dialog.
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.ZiYouPeiQiActivity;
import com.selmeria.peiqiyi.model.GasTable;

import java.util.HashMap;
import java.util.Map;

public class GasRatioDialog {

    // current step: "A", "B" or "N"
    private String currentStep = "A";
    /**
     * Stays at 0 until a step commits a value. A bSourcePpm of 0 is treated as "not entered yet"
     * when going from A to B.
     */
    private float aSourcePpm = 0f;
    /**
     * The B value committed at step "B". It is put back into the input when moving forward from
     * "A" or back from "N", so an earlier entry survives a round trip through the steps.
     */
    private float bSourcePpm = 0f;
    /**
     * Set only just before the result message is built. It is never written back into the input,
     * so going back from "N" and returning shows an empty flow field again.
     */
    private float outputFlow = 0f;


    private boolean enabled = true;

    /**
     * Set by show to the dialog that builder.show() returns. dismiss dereferences it, so show must
     * run before any path that calls dismiss.
     */
    private AlertDialog dialog;

    /**
     * Receives the inflated view at the end of the constructor. Each show call builds and shows a
     * new dialog from it.
     */
    private AlertDialog.Builder builder;

    private EditText input;
    private TextView title;
    private LinearLayout xishiqiti;
    private RadioButton n2;
    private RadioButton ar;
    private RadioButton he;
    private RadioButton kongqi;

    private TextView stepLabel;
    private Button fanhui;
    private Button xiayibu;

    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        // keep hiding the soft keyboard for about half a second after showing
        new Thread(new Runnable() {
            @Override
            public void run() {
                int times = 0;
                InputMethodManager inputMethodManager =
                        (InputMethodManager)input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Ten passes of 50 ms each make up the half-second window. Each pass hides the
                // keyboard again if the input method manager reports it active, so a keyboard that
                // comes up while the dialog is appearing is closed too.
                while (times < 10) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts that one sleep short. The pass is still counted
                        // and the loop goes on.
                        e.printStackTrace();
                    }
                    times++;
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);
                    }
                }
            }
        }).start();

        // The dialog is shown right after the thread starts. The thread's first hide attempt comes
        // only after its first 50 ms sleep.
        dialog = builder.show();
    }

    public GasRatioDialog(final Context context, final Handler handler) {
        super();

        // Non-cancelable, so the back key and outside touches do not close it. In the shown code,
        // only fanhui at step "A" or finishing at step "N" calls dismiss.
        builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);

        View view = LayoutInflater.from(context).inflate(R.layout.yuanqichangedialog, null);
        title = (TextView) view.findViewById(R.id.title);
        TextView lingqi = (TextView) view.findViewById(R.id.lingqi);
        lingqi.setText(context.getResources().getString(R.string.LingQi));

        ViewGroup.LayoutParams layoutParams = title.getLayoutParams();
        // Integer math gives three fifths of GasTable.screenWidth. For example, 1000 gives 600,
        // and 1001 also gives 600 because 3003/5 truncates.
        layoutParams.width  = GasTable.screenWidth * 3/5;
        title.setLayoutParams(layoutParams);

        xishiqiti = (LinearLayout) view.findViewById(R.id.xishiqiti);

        n2 = (RadioButton) view.findViewById(R.id.N2);
        ar = (RadioButton) view.findViewById(R.id.Ar);
        he = (RadioButton) view.findViewById(R.id.He);
        kongqi = (RadioButton) view.findViewById(R.id.kongqi);
        kongqi.setText(context.getResources().getString(R.string.KongQi));

        xishiqiti.setVisibility(View.GONE);
        currentStep = "A";

        // kongqi has its own visibility, switched on together with xishiqiti when step "N" opens.
        // Going back from "N" hides only xishiqiti.
        kongqi.setVisibility(View.GONE);

        title.setText(context.getResources().getString(R.string.XiuGaiALuYuanQi));
        stepLabel = (TextView) view.findViewById(R.id.AorBorN);

        stepLabel.setText(context.getResources().getString(R.string.ALu) + "（ppm）:");
        input = (EditText) view.findViewById(R.id.editText4);
        // Shows the reading "A" measured concentration, which is exactly what a blank entry at
        // step "A" falls back to. So the hint tells the user what pressing xiayibu without typing
        // will use.
        input.setHint("" + ZiYouPeiQiActivity.fangAnList.get(0).getReading("A").getMeasuredConcentration());
        fanhui = (Button) view.findViewById(R.id.fanhui);
        // At step "A" fanhui is labelled TuiChu and closes the dialog. The later steps relabel it
        // ShangYiBu.
        fanhui.setText(context.getResources().getString(R.string.TuiChu));

        // Unchecking one option while no other one is checked checks a fixed next one (N2 to Ar,
        // Ar to He, He to air, air to N2), so some option is always selected. Each setChecked call
        // inside these listeners fires the other listeners again.
        n2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This early return catches the uncheck caused by another option's own listener.
                // Example: with n2 checked, tapping ar runs ar's listener, whose
                // n2.setChecked(false) arrives here, finds ar checked and stops, so the cascade
                // ends.
                if (!isChecked && (ar.isChecked() || he.isChecked() || kongqi.isChecked())) return;
                if (isChecked) {
                    // Setting a button to the state it already holds fires no listener. Only the
                    // calls that really change a state cascade into the other listeners.
                    n2.setChecked(true);
                    ar.setChecked(false);
                } else {
                    n2.setChecked(false);
                    // A tap cannot uncheck a RadioButton, so this branch is reached through
                    // setChecked(false) calls from code, such as the step "N" preselection.
                    ar.setChecked(true);
                }
                he.setChecked(false);
                kongqi.setChecked(false);
            }
        });
        ar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked && (n2.isChecked() || he.isChecked() || kongqi.isChecked())) return;
                if (isChecked) {
                    n2.setChecked(false);
                    ar.setChecked(true);
                        he.setChecked(false);
                }
                else {
                    n2.setChecked(false);
                    ar.setChecked(false);
                        he.setChecked(true);
                }
                kongqi.setChecked(false);
            }
        });
        he.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked && (n2.isChecked() || ar.isChecked() || kongqi.isChecked())) return;
                if (isChecked) {
                    n2.setChecked(false);
                    ar.setChecked(false);
                    he.setChecked(true);
                    kongqi.setChecked(false);
                }
                else {
                    n2.setChecked(false);
                    ar.setChecked(false);
                    he.setChecked(false);
                    kongqi.setChecked(true);
                }
            }
        });
        kongqi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked && (n2.isChecked() || ar.isChecked() || he.isChecked())) return;
                if (isChecked) {
                    n2.setChecked(false);
                    ar.setChecked(false);
                    he.setChecked(false);
                    kongqi.setChecked(true);
                }
                else {
                    n2.setChecked(true);
                    ar.setChecked(false);
                    he.setChecked(false);
                    kongqi.setChecked(false);
                }
            }
        });


        // Steps back one stage. Each branch restores every text that the forward move changed and
        // refills the input with the value committed for the stage it returns to.
        fanhui.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStep.equals("A")) {
                    dismiss();
                } else if (currentStep.equals("B")) {
                    // The float is shown in Java's default format, so an entry of 50 comes back as
                    // "50.0".
                    input.setText("" + aSourcePpm);
                    title.setText(context.getResources().getString(R.string.XiuGaiALuYuanQi));

                    stepLabel.setText(context.getResources().getString(R.string.ALu) + "（ppm）:");

                    xishiqiti.setVisibility(View.GONE);
                    // fanhui is relabelled TuiChu so that the next press, now at step "A", closes
                    // the dialog.
                    fanhui.setText(context.getResources().getString(R.string.TuiChu));
                    xiayibu.setText(context.getResources().getString(R.string.XiaYiBu));

                    currentStep = "A";
                } else {
                    // This branch runs at step "N". Whatever was typed for the flow is replaced by
                    // bSourcePpm. The radio buttons keep their state until step "N" is entered
                    // again and the stored index is applied.
                    input.setText("" + bSourcePpm);
                    title.setText(context.getResources().getString(R.string.XiuGaiBLuYuanQi));

                    stepLabel.setText(context.getResources().getString(R.string.BLu) + "（ppm）:");

                    xishiqiti.setVisibility(View.GONE);
                    fanhui.setText(context.getResources().getString(R.string.ShangYiBu));
                    xiayibu.setText(context.getResources().getString(R.string.XiaYiBu));

                    currentStep = "B";
                }
            }
        });

        // Assigned after the fanhui listener that uses it. That listener runs only on a click,
        // which comes after the constructor has finished, so xiayibu is set by then.
        xiayibu = (Button) view.findViewById(R.id.xiayibu);
        xiayibu.setText(context.getResources().getString(R.string.XiaYiBu));

        xiayibu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty input, or text that is not a number, takes the stored value for the
                // current step from fangAnList.get(0). Any other input gets parsed.
                String text = "";
                text += input.getText().toString();
                text = NumberInput.numberOrEmpty(text);
                if (text.length() > 0) {
                    if (currentStep.equals("A")) {
                        aSourcePpm = Float.parseFloat(text);

                        // A nonzero value means a B value was committed before and the user came
                        // back to "A". It is shown again for editing instead of the hint.
                        if (bSourcePpm == 0) {
                            input.setText("");
                            input.setHint("" + ZiYouPeiQiActivity.fangAnList.get(0).getReading("B").getMeasuredConcentration());
                        }
                        else {
                            input.setText("" + bSourcePpm);
                        }

                        title.setText(context.getResources().getString(R.string.XiuGaiBLuYuanQi));

                        stepLabel.setText(context.getResources().getString(R.string.BLu) + "（ppm）:");

                        fanhui.setText(context.getResources().getString(R.string.ShangYiBu));
                        xiayibu.setText(context.getResources().getString(R.string.XiaYiBu));


                        currentStep = "B";
                    } else if (currentStep.equals("B")) {
                        // Committing B clears the input for the flow. Unlike the A to B move, no
                        // earlier flow is ever put back.
                        bSourcePpm = Float.parseFloat(text);

                        input.setText("");
                        // The hint is reading "N"'s setting concentration, which is also the value
                        // a blank entry at this step falls back to.
                        input.setHint("" + ZiYouPeiQiActivity.fangAnList.get(0).getReading("N").getSettingConcentration());


                        title.setText(context.getResources().getString(R.string.XiuGaiShuChuLiuLiangHeLingQi));
                        stepLabel.setText(context.getResources().getString(R.string.ShuChuLiuLiang) + "（L/min）:");

                        xishiqiti.setVisibility(View.VISIBLE);
                        kongqi.setVisibility(View.VISIBLE);

                        // Preselects the stored choice by index 0 to 3, in the order n2, ar, he,
                        // kongqi; any other index leaves the buttons as they are. Each setChecked
                        // call runs the listeners, and the cascade ends on the requested button.
                        // Example: with n2 checked and index 2, unchecking n2 passes to ar, then
                        // unchecking ar passes to he, and the final he.setChecked(true) changes
                        // nothing.
                        if (ZiYouPeiQiActivity.fangAnList.get(0).getReading("N").getIndex() == 0) {
                            n2.setChecked(true);
                            ar.setChecked(false);
                            he.setChecked(false);
                            kongqi.setChecked(false);
                        }
                        else if (ZiYouPeiQiActivity.fangAnList.get(0).getReading("N").getIndex() == 1) {
                            n2.setChecked(false);
                            ar.setChecked(true);
                            he.setChecked(false);
                            kongqi.setChecked(false);
                        }
                        else if (ZiYouPeiQiActivity.fangAnList.get(0).getReading("N").getIndex() == 2) {
                            n2.setChecked(false);
                            ar.setChecked(false);
                                he.setChecked(true);
                            kongqi.setChecked(false);
                        }
                        else if (ZiYouPeiQiActivity.fangAnList.get(0).getReading("N").getIndex() == 3) {
                            n2.setChecked(false);
                            ar.setChecked(false);
                            he.setChecked(false);
                            kongqi.setChecked(true);
                        }

                        fanhui.setText(context.getResources().getString(R.string.ShangYiBu));
                        // xiayibu now reads WanCheng, because the next press sends the result and
                        // closes.
                        xiayibu.setText(context.getResources().getString(R.string.WanCheng));

                        currentStep = "N";
                    }
                    else {
                        outputFlow = Float.parseFloat(text);
                        Message msg = handler.obtainMessage();
                        // The receiver gets what 90 and a raw map whose values are boxed Float.
                        msg.what = 90;
                        Map map = new HashMap();
                        map.put("Ayuan", aSourcePpm);
                        map.put("Byuan", bSourcePpm);
                        map.put("Nshu", outputFlow);
                        // PingHengQi uses the same 0 to 3 order as the getIndex() preselection.
                        // Example: typing 50, 100 and 2 with ar checked sends Ayuan 50.0, Byuan
                        // 100.0, Nshu 2.0 and PingHengQi 1.0.
                        if (n2.isChecked()) {
                            map.put("PingHengQi", 0f);
                        }
                        else if (ar.isChecked()) {
                            map.put("PingHengQi", 1f);
                        }
                        else {
                            map.put("PingHengQi", he.isChecked() ? 2f : 3f);
                        }
                        msg.obj = map;
                        handler.sendMessage(msg);

                        dismiss();

                        return;
                    }
                }
                else {

                    // Blank entry: the same stage moves as the typed path, but each stage takes
                    // its value from fangAnList.get(0) instead of from the text.
                    if (currentStep.equals("A")) {
                        // This is the value hinted at construction. Like the typed path, a B value
                        // already committed is put back into the input just below.
                        aSourcePpm = ZiYouPeiQiActivity.fangAnList.get(0).getReading("A").getMeasuredConcentration();

                        if (bSourcePpm == 0) {
                            input.setText("");
                            input.setHint("" + ZiYouPeiQiActivity.fangAnList.get(0).getReading("B").getMeasuredConcentration());
                        }
                        else {
                            input.setText("" + bSourcePpm);
                        }

                        title.setText(context.getResources().getString(R.string.XiuGaiBLuYuanQi));

                        stepLabel.setText(context.getResources().getString(R.string.BLu) + "（ppm）:");

                        fanhui.setText(context.getResources().getString(R.string.ShangYiBu));
                        xiayibu.setText(context.getResources().getString(R.string.XiaYiBu));

                        currentStep = "B";
                    } else if (currentStep.equals("B")) {
                        // Reached only when the field reduces to empty. A B value that was put
                        // back into the input is therefore used as typed unless the user clears
                        // it.
                        bSourcePpm = ZiYouPeiQiActivity.fangAnList.get(0).getReading("B").getMeasuredConcentration();

                        input.setText("");
                        input.setHint("" + ZiYouPeiQiActivity.fangAnList.get(0).getReading("N").getSettingConcentration());


                        title.setText(context.getResources().getString(R.string.XiuGaiShuChuLiuLiangHeLingQi));
                        stepLabel.setText(context.getResources().getString(R.string.ShuChuLiuLiang) + "（L/min）:");

                        xishiqiti.setVisibility(View.VISIBLE);
                        kongqi.setVisibility(View.VISIBLE);
                        // Same index-based preselection and cascade as on the typed path.
                        if (ZiYouPeiQiActivity.fangAnList.get(0).getReading("N").getIndex() == 0) {
                            n2.setChecked(true);
                            ar.setChecked(false);
                            he.setChecked(false);
                            kongqi.setChecked(false);
                        }
                        else if (ZiYouPeiQiActivity.fangAnList.get(0).getReading("N").getIndex() == 1) {
                            n2.setChecked(false);
                            ar.setChecked(true);
                            he.setChecked(false);
                            kongqi.setChecked(false);
                        }
                        else if (ZiYouPeiQiActivity.fangAnList.get(0).getReading("N").getIndex() == 2) {
                            n2.setChecked(false);
                            ar.setChecked(false);
                            he.setChecked(true);
                            kongqi.setChecked(false);
                        }
                        else if (ZiYouPeiQiActivity.fangAnList.get(0).getReading("N").getIndex() == 3) {
                            n2.setChecked(false);
                            ar.setChecked(false);
                            he.setChecked(false);
                            kongqi.setChecked(true);
                        }

                        fanhui.setText(context.getResources().getString(R.string.ShangYiBu));
                        xiayibu.setText(context.getResources().getString(R.string.WanCheng));

                        currentStep = "N";
                    }
                    else {
                        // The fallback flow is reading "N"'s setting concentration, the same value
                        // hinted when step "N" opened.
                        outputFlow = ZiYouPeiQiActivity.fangAnList.get(0).getReading("N").getSettingConcentration();

                        Message msg = handler.obtainMessage();
                        msg.what = 90;
                        Map map = new HashMap();
                        map.put("Ayuan", aSourcePpm);
                        map.put("Byuan", bSourcePpm);
                        map.put("Nshu", outputFlow);
                        if (n2.isChecked()) {
                            map.put("PingHengQi", 0f);
                        }
                        else if (ar.isChecked()) {
                            map.put("PingHengQi", 1f);
                        }
                        else {
                            // As on the typed-input path, 3 (air) when N2, Ar and He are all
                            // unchecked, so the receiver always finds "PingHengQi".
                            map.put("PingHengQi", he.isChecked() ? 2f : 3f);
                        }
                        msg.obj = map;
                        handler.sendMessage(msg);

                        dismiss();
                    }
                }
            }
        });

        // Nothing resets currentStep or the stored values on dismiss. State therefore carries into
        // any later show call on the same object.
        builder.setView(view);
    }
}
