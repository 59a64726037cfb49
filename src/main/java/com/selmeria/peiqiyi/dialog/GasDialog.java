/*
 * Shows a modal form that edits one of three gas settings held in static fields of
 * ZiYouPeiQiActivity: channel A or B (gas, valve, inlet and outlet concentration with their units)
 * or the diluent N (output flow and carrier choice). The constructor inflates the layout, copies
 * the chosen channel into a draft, fills labels and hints with converted values and wires every
 * listener; show() then creates the dialog and dismiss() closes it. A gas picked in
 * GasSelectDialog comes back as message 110 to resultHandler. Confirm converts the typed values to
 * ppm, checks them against the other channels' maxima, updates GasTable entries 32, 33 or 34 and
 * the activity's nMax, aMax or bMax, stores the inlet value in PreferenceStore for A or B, and
 * sends message 97 to the caller's handler.
 */
package com.selmeria.peiqiyi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selmeria.peiqiyi.R;
import com.selmeria.peiqiyi.ZiYouPeiQiActivity;
import com.selmeria.peiqiyi.model.ChannelReading;
import com.selmeria.peiqiyi.model.GasTable;
import com.selmeria.peiqiyi.model.PreferenceStore;
import com.selmeria.peiqiyi.model.StackedTextBuilder;

import java.util.List;

// Unit codes used for source unit (inlet) and output unit (outlet): 0 ppm, 1 mg/m³ or mgc/m³, 2 ppb, 3 %
public class GasDialog {
	private Context context;
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	private PreferenceStore config;
	private Handler handler;
	/**
	 * Outlet value in the unit the dialog opened with, rounded for display. It is shown in the
	 * hint and parsed on confirm when the outlet field is left empty. It is set only in modes A
	 * and B.
	 */
	private String defaultOutlet;
	/**
	 * Inlet counterpart of defaultOutlet. It is built the same way from the measured concentration
	 * and serves as the hint and as the fallback for an empty inlet field.
	 */
	private String defaultInlet;
	/**
	 * Selects the behaviour of every listener: "A" and "B" edit that channel, and "N" edits the
	 * diluent flow. Any other value builds a dialog with no mode-specific setup.
	 */
	private String mode;
	private LinearLayout concentrationLayout;
	private LinearLayout flowLayout;
	private LinearLayout gasNameLayout;
	private LinearLayout valveLayout;
	private TextView valveText;
	private TextView valveSwitch;
	private TextView titleText;
	private TextView inletLabel;
	private TextView outletLabel;
	private TextView gasNameLabel;
	private TextView inletUnitText;
	private TextView outletUnitText;
	private TextView gasNameText;
	private EditText inletInput;
	private EditText outletInput;
	private RadioButton radioN2;
	private RadioButton radioAr;
	private RadioButton radioHe;
	private RadioButton radioAir;
	private List<ChannelReading> gasCatalogList;
	/**
	 * Working copies of the name, index, valve state and factor. Confirm copies them onto the
	 * shared channel, so edits to them are dropped when the user presses back.
	 */
	private ChannelReading draftA=new ChannelReading();
	private ChannelReading draftB=new ChannelReading();
	private ChannelReading gasSpare = new ChannelReading();

	TextView lingqi;

	/**
	 * Units at the moment the dialog opened. The unit labels change the shared channel at once, so
	 * these values are written back on back or on a rejected confirm. Confirm also uses them to
	 * read an empty field, whose hint is in this unit.
	 */
	private int savedInputUnit = 0;
	private int savedOutputUnit = 0;

	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds GasDialog, which is where the views may be touched.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			
			// Message 110 carries the ChannelReading picked in GasSelectDialog, which is only ever
			// given resultHandler from this class. The pick is copied both into the local draft
			// (draftA/draftB) and straight into the shared channel, so it is kept even if the user
			// later presses back.
			if (message.what == 110) {
				// Every field of the pick is copied into the draft, so a later confirm writes the
				// same gas back to the channel.
				if(mode.equals("A")){
					draftA.setName(((ChannelReading) (message.obj)).getName());
					draftA.setIndex(((ChannelReading) (message.obj)).getIndex());
					draftA.setFactor(((ChannelReading) (message.obj)).getFactor()); 
					draftA.setShowUnitState(((ChannelReading) (message.obj)).getShowUnitState()); 
					draftA.setStructureFactor(((ChannelReading) (message.obj)).getStructureFactor());
					draftA.setDensity(((ChannelReading) (message.obj)).getDensity());
					draftA.setHeatCapacity(((ChannelReading) (message.obj)).getHeatCapacity());
					draftA.setScale(((ChannelReading) (message.obj)).getScale());
					
					// Only the displayed gas name is refreshed here. The labels and hints built in
					// the constructor keep their old numbers.
					gasNameText.setText(StackedTextBuilder.buildSpannable(draftA.getName()));
					// The pick is also written straight to the shared channel. It is not rolled
					// back by the back button, which restores only the units.
					ZiYouPeiQiActivity.channelA.setFactor(((ChannelReading) (message.obj)).getFactor());
					ZiYouPeiQiActivity.channelA.setName(((ChannelReading) (message.obj)).getName());
					ZiYouPeiQiActivity.channelA.setIndex(((ChannelReading) (message.obj)).getIndex());
					ZiYouPeiQiActivity.channelA.setStructureFactor(((ChannelReading) (message.obj)).getStructureFactor());
					ZiYouPeiQiActivity.channelA.setDensity(((ChannelReading) (message.obj)).getDensity());
					ZiYouPeiQiActivity.channelA.setHeatCapacity(((ChannelReading) (message.obj)).getHeatCapacity());
					ZiYouPeiQiActivity.channelA.setScale(((ChannelReading) (message.obj)).getScale());

					// The display state comes from the draft, which was just set from the same
					// message, so channel and draft agree.
					ZiYouPeiQiActivity.channelA.setShowUnitState(draftA.getShowUnitState());
				
					//读取进气浓度
					if(config.readFloat("NongDuYuan" + ZiYouPeiQiActivity.channelA.getName())< 1000000.0){
					
					   // The guard above loads a stored inlet value for this gas name only when it
					   // is below 1,000,000. It is the value confirm saved under the key
					   // "NongDuYuan" plus the name. Otherwise the channel keeps its current
					   // concentration and the inlet field is left as it was.
					   ZiYouPeiQiActivity.channelA.setMeasuredConcentration(config.readFloat("NongDuYuan" + ZiYouPeiQiActivity.channelA.getName()));
					   								
						// The stored unit replaces the current source unit. The field text set
						// below is then in that unit, and confirm reads non-empty text with
						// getSourceUnit.
						ZiYouPeiQiActivity.channelA.setSourceUnit(config.readInt("UnitYuan" + ZiYouPeiQiActivity.channelA.getName()));
					
						// Unit 1 shows ppm × factor, with the label chosen by the display state: 0
						// gives mg/m³ and any other value gives mgc/m³.
						if(ZiYouPeiQiActivity.channelA.getSourceUnit()==1){
							if(ZiYouPeiQiActivity.channelA.getShowUnitState()==0){
								inletUnitText.setText("mg/m³");
							}else{
								inletUnitText.setText("mgc/m³");	
							}
							
							// Text, not a hint, is set here, so confirm sees a non-empty field.
							// Two decimals: 12.345 × 100 = 1234.5, rounded to 1235, divided by 100
							// gives 12.35.
							inletInput.setText(""+(float)Math.round(ZiYouPeiQiActivity.channelA.getMeasuredConcentration()*ZiYouPeiQiActivity.channelA.getFactor()*100)/100);
						
						}
						else if(ZiYouPeiQiActivity.channelA.getSourceUnit()==0){
							inletUnitText.setText("ppm");
							// ppm is shown as stored, rounded to two decimals.
							inletInput.setText(""+(float)Math.round(ZiYouPeiQiActivity.channelA.getMeasuredConcentration()*100)/100);
							}
						else if(ZiYouPeiQiActivity.channelA.getSourceUnit()==2){
							inletUnitText.setText("ppb");
							// ppb is ppm × 1000. For example, 0.5 ppm is shown as 500.0.
							inletInput.setText(""+(float)Math.round(ZiYouPeiQiActivity.channelA.getMeasuredConcentration()*1000*100)/100);
							}
						else if(ZiYouPeiQiActivity.channelA.getSourceUnit()==3){
							inletUnitText.setText("%");
							// % is ppm / 10000, kept to three decimals by rounding ppm/10 first.
							// For example, 12345 ppm becomes 1234.5, rounds to 1235 and shows as
							// 1.235.
							inletInput.setText(""+(float)Math.round(ZiYouPeiQiActivity.channelA.getMeasuredConcentration()/10)/1000);
							}
					}
							
	              }else{//B气路配置
						if(mode.equals("B")){
							// Same steps as mode A, applied to draftB and channelB.
							draftB.setName(((ChannelReading) (message.obj)).getName());
							draftB.setIndex(((ChannelReading) (message.obj)).getIndex());
							draftB.setFactor(((ChannelReading) (message.obj)).getFactor());
							draftB.setShowUnitState(((ChannelReading) (message.obj)).getShowUnitState());
							draftB.setStructureFactor(((ChannelReading) (message.obj)).getStructureFactor());
							draftB.setDensity(((ChannelReading) (message.obj)).getDensity());
							draftB.setHeatCapacity(((ChannelReading) (message.obj)).getHeatCapacity());
							draftB.setScale(((ChannelReading) (message.obj)).getScale());
							
							gasNameText.setText(StackedTextBuilder.buildSpannable(draftB.getName()));
							
							ZiYouPeiQiActivity.channelB.setName(((ChannelReading) (message.obj)).getName());
							ZiYouPeiQiActivity.channelB.setIndex(((ChannelReading) (message.obj)).getIndex());
							ZiYouPeiQiActivity.channelB.setFactor(((ChannelReading) (message.obj)).getFactor());
							ZiYouPeiQiActivity.channelB.setStructureFactor(((ChannelReading) (message.obj)).getStructureFactor());
							ZiYouPeiQiActivity.channelB.setDensity(((ChannelReading) (message.obj)).getDensity());
							ZiYouPeiQiActivity.channelB.setHeatCapacity(((ChannelReading) (message.obj)).getHeatCapacity());
							ZiYouPeiQiActivity.channelB.setScale(((ChannelReading) (message.obj)).getScale());
							
							ZiYouPeiQiActivity.channelB.setShowUnitState(draftB.getShowUnitState());
							
							//读取进气浓度
							if(config.readFloat("NongDuYuan" + ZiYouPeiQiActivity.channelB.getName())< 1000000.0){
							
								// As in mode A, a stored value for this gas name below 1,000,000
								// replaces channel B's measured concentration at once, before any
								// confirm.
								ZiYouPeiQiActivity.channelB.setMeasuredConcentration(config.readFloat("NongDuYuan" + ZiYouPeiQiActivity.channelB.getName()));
								
								ZiYouPeiQiActivity.channelB.setSourceUnit(config.readInt("UnitYuan" + ZiYouPeiQiActivity.channelB.getName()));
															
								// Same unit display as mode A: mg/m³ multiplies by the factor, ppb
								// by 1000, and % divides by 10000 with three decimals.
								if(ZiYouPeiQiActivity.channelB.getSourceUnit()==1){
									if(ZiYouPeiQiActivity.channelB.getShowUnitState()==0){
										inletUnitText.setText("mg/m³");
									}else{
										inletUnitText.setText("mgc/m³");	
									}
									
									inletInput.setText(""+(float)Math.round(ZiYouPeiQiActivity.channelB.getMeasuredConcentration()*ZiYouPeiQiActivity.channelB.getFactor()*100)/100);
								}
								else if(ZiYouPeiQiActivity.channelB.getSourceUnit()==0){
									inletUnitText.setText("ppm");
									inletInput.setText(""+(float)Math.round(ZiYouPeiQiActivity.channelB.getMeasuredConcentration()*100)/100);
									}
								else if(ZiYouPeiQiActivity.channelB.getSourceUnit()==2){
									inletUnitText.setText("ppb");
									inletInput.setText(""+(float)Math.round(ZiYouPeiQiActivity.channelB.getMeasuredConcentration()*1000*100)/100);
									}
								else if(ZiYouPeiQiActivity.channelB.getSourceUnit()==3){
									inletUnitText.setText("%");
									inletInput.setText(""+(float)Math.round(ZiYouPeiQiActivity.channelB.getMeasuredConcentration()/10)/1000);
									}
							}
							
						}else{ // N气路配置
					        if(mode.equals("N")){
					        	 // In mode N only the name and index are copied to gasN, and no
					        	 // view is refreshed. Any mode other than A or B lands in this
					        	 // branch.
					        	 ZiYouPeiQiActivity.gasN.setName(((ChannelReading) (message.obj)).getName());					 					
								 ZiYouPeiQiActivity.gasN.setIndex(((ChannelReading) (message.obj)).getIndex());
					        }
					}
			}
		}
		}
	};

	/**
	 * Builds the dialog for one mode. "A" and "B" edit the inlet and outlet concentration of that
	 * channel, and "N" edits the output flow and the diluent choice. The flag parameter is not
	 * read. show must run before dismiss, because the dialog field is only set in show.
	 */
	public GasDialog(Context act, Handler handler, PreferenceStore config, String mode,boolean flag) {
		// Nothing is shown yet. The builder is filled here and only turned into a dialog by
		// show().
		this.context = act;
		this.handler = handler;
		this.mode = mode;
		this.config = config;
		Log.i("tag","---------GasDialog:UnitChange "+ ZiYouPeiQiActivity.channelA.getFactor());
		
		dialogBuilder = new AlertDialog.Builder(act);
		// Back key and outside taps cannot close the dialog, so the only exits are the two
		// buttons, which are where the units are restored or committed.
		dialogBuilder.setCancelable(false);
		// Inflated with a null parent because the AlertDialog takes the view through setView at
		// the end of the constructor.
		View dialogView = LayoutInflater.from(context).inflate(R.layout.gasdialog, null);
		gasCatalogList = GasTable.buildCommonGases();
		
		concentrationLayout = (LinearLayout) dialogView.findViewById(R.id.nongduLayout);
		flowLayout = (LinearLayout) dialogView.findViewById(R.id.liuliangLayout);
		gasNameLayout = (LinearLayout) dialogView.findViewById(R.id.qitinameLayout);
		valveLayout = (LinearLayout) dialogView.findViewById(R.id.famenLayout);
		valveText = (TextView) dialogView.findViewById(R.id.famen);
		valveSwitch = (TextView) dialogView.findViewById(R.id.famen2);
		titleText = (TextView) dialogView.findViewById(R.id.title);
		inletLabel = (TextView) dialogView.findViewById(R.id.name1);
		outletLabel = (TextView) dialogView.findViewById(R.id.name2);
		gasNameLabel = (TextView) dialogView.findViewById(R.id.name3);
		inletUnitText = (TextView) dialogView.findViewById(R.id.unit);
		outletUnitText = (TextView) dialogView.findViewById(R.id.unit2);
		lingqi = (TextView)dialogView.findViewById(R.id.lingqi);
		inletInput =  (EditText) dialogView.findViewById(R.id.editText1);
		outletInput =  (EditText) dialogView.findViewById(R.id.editText2);
		radioN2 = (RadioButton) dialogView.findViewById(R.id.radio1);
		radioAr=(RadioButton) dialogView.findViewById(R.id.radio2);
		radioHe = (RadioButton) dialogView.findViewById(R.id.radio3);
		radioAir = (RadioButton) dialogView.findViewById(R.id.radio4);
		Button queding = (Button) dialogView.findViewById(R.id.queding);
		Button fanhui = (Button) dialogView.findViewById(R.id.fanhui);
		gasNameText = (TextView) dialogView.findViewById(R.id.listGas);
		
		// The label texts come from string resources, so they follow the device language.
		lingqi.setText(context.getResources().getString(R.string.LingQi)+":");
		radioAir.setText(context.getResources().getString(R.string.KongQi));
		gasNameLabel.setText(context.getResources().getString(R.string.QiTiMingCheng));
		valveText.setText(context.getResources().getString(R.string.QiLu));

		if (mode.equals("A")) {
			// Only name, index, valve state, units and factor are copied. Structure factor, heat
			// capacity and density are read from the channel itself when confirm computes the
			// blended factor.
			draftA.setName(ZiYouPeiQiActivity.channelA.getName());
			draftA.setIndex(ZiYouPeiQiActivity.channelA.getIndex());
			draftA.setUsed(ZiYouPeiQiActivity.channelA.isUsed());
			draftA.setSourceUnit(ZiYouPeiQiActivity.channelA.getSourceUnit());
			draftA.setOutputUnit(ZiYouPeiQiActivity.channelA.getOutputUnit());
			draftA.setFactor(ZiYouPeiQiActivity.channelA.getFactor());
			
			// The units are captured before any listener can cycle them.
			savedInputUnit = ZiYouPeiQiActivity.channelA.getSourceUnit();
			savedOutputUnit = ZiYouPeiQiActivity.channelA.getOutputUnit();
			
			// 气路阀门
			if (draftA.isUsed())
				valveSwitch.setBackgroundResource(R.drawable.kaiguan_kai);
			else
				valveSwitch.setBackgroundResource(R.drawable.kaiguan_guan);

			// Mode A shows the gas name and concentration rows and hides the flow row.
			titleText.setText(context.getResources().getString(R.string.ALuQiTiSheZhi));
			gasNameLayout.setVisibility(View.VISIBLE);
			concentrationLayout.setVisibility(View.VISIBLE);
			flowLayout.setVisibility(View.GONE);
			
			//查询进气浓度
			
			if(ZiYouPeiQiActivity.channelA.getSourceUnit()==1){
			    // The inlet row shows the measured concentration in the channel's source unit,
			    // using the same conversions as resultHandler, but as a hint rather than text. A
			    // unit outside 0 to 3 leaves defaultInlet unset.
			    inletLabel.setText(context.getResources().getString(R.string.YuanQiNongDu) +":");
			    if(ZiYouPeiQiActivity.channelA.getShowUnitState()==0){
                    inletUnitText.setText("mg/m³");
				}else{
					inletUnitText.setText("mgc/m³");	
				}
				// For example, 40 ppm with factor 1.25 gives 50.0 in mg/m³.
				defaultInlet=""+(float)Math.round(ZiYouPeiQiActivity.channelA.getMeasuredConcentration()
						*ZiYouPeiQiActivity.channelA.getFactor()*100)/100;
				inletInput.setHint(context.getResources().getString(R.string.Ayuan) +"："+defaultInlet);
		   }
			else if(ZiYouPeiQiActivity.channelA.getSourceUnit()==0){
				inletLabel.setText(context.getResources().getString(R.string.YuanQiNongDu) +":");
			    inletUnitText.setText("ppm");
			    defaultInlet = ""+(float)Math.round(ZiYouPeiQiActivity.channelA.getMeasuredConcentration()*100)/100;
				inletInput.setHint(context.getResources().getString(R.string.Ayuan) +"："+defaultInlet);
			    }
		    else if(ZiYouPeiQiActivity.channelA.getSourceUnit()==2){
		    	inletLabel.setText(context.getResources().getString(R.string.YuanQiNongDu) +":");
			    inletUnitText.setText("ppb");
			    defaultInlet = ""+(float)Math.round(ZiYouPeiQiActivity.channelA.getMeasuredConcentration()*1000*100)/100;
				inletInput.setHint(context.getResources().getString(R.string.Ayuan) +"："+defaultInlet);
			    }
		    else if(ZiYouPeiQiActivity.channelA.getSourceUnit()==3){
		    	inletLabel.setText(context.getResources().getString(R.string.YuanQiNongDu) +":");
				inletUnitText.setText("%");
				// For example, 20000 ppm gives 2.0 %.
				defaultInlet=""+(float)Math.round(ZiYouPeiQiActivity.channelA.getMeasuredConcentration()/10)/1000;
				inletInput.setHint(context.getResources().getString(R.string.Ayuan) +"："+defaultInlet);
		    }
			
			//设置出气浓度
		   if(ZiYouPeiQiActivity.channelA.getOutputUnit()==1){
			   // The outlet row converts the setting concentration the same way, according to the
			   // output unit.
			   outletLabel.setText(context.getResources().getString(R.string.ShuChuNongDu) +":");
			   if(ZiYouPeiQiActivity.channelA.getShowUnitState()==0 ){
					outletUnitText.setText("mg/m³");
				}else{
					outletUnitText.setText("mgc/m³");
				}
			   // Same rounding as the inlet: ppm × factor to two decimals.
			   defaultOutlet=""+(float)Math.round(ZiYouPeiQiActivity.channelA.getSettingConcentration()*ZiYouPeiQiActivity.channelA.getFactor()*100)/100;
			   outletInput.setHint(context.getResources().getString(R.string.Achu) +"："+defaultOutlet);
		   }
			else if(ZiYouPeiQiActivity.channelA.getOutputUnit()==0){
			    outletLabel.setText(context.getResources().getString(R.string.ShuChuNongDu) +":");
				outletUnitText.setText("ppm");
				defaultOutlet=""+(float)Math.round(ZiYouPeiQiActivity.channelA.getSettingConcentration()*100)/100;
				outletInput.setHint(context.getResources().getString(R.string.Achu) +"："+defaultOutlet);
				}
		    else if(ZiYouPeiQiActivity.channelA.getOutputUnit()==2){
		    	 outletLabel.setText(context.getResources().getString(R.string.ShuChuNongDu) +":");
				 outletUnitText.setText("ppb");
				 defaultOutlet=""+(float)Math.round(ZiYouPeiQiActivity.channelA.getSettingConcentration()*1000*100)/100;
				 outletInput.setHint(context.getResources().getString(R.string.Achu) +"："+defaultOutlet);
				}
		    else if(ZiYouPeiQiActivity.channelA.getOutputUnit()==3){
                outletLabel.setText(context.getResources().getString(R.string.ShuChuNongDu) +":");
                outletUnitText.setText("%");
                // For example, 500 ppm becomes 50, then 0.05 %.
                defaultOutlet=""+(float)Math.round(ZiYouPeiQiActivity.channelA.getSettingConcentration()/10)/1000;
                outletInput.setHint(context.getResources().getString(R.string.Achu) +"："+defaultOutlet);
            }
			
			// The gas name is rendered through StackedTextBuilder. Tapping it opens
			// GasSelectDialog.
			gasNameText.setText(StackedTextBuilder.buildSpannable(ZiYouPeiQiActivity.channelA.getName()));
			
		} else if (mode.equals("B")) {
			// Mirrors mode A for channel B, with the B labels and hint strings.
			draftB.setName(ZiYouPeiQiActivity.channelB.getName());
			draftB.setIndex(ZiYouPeiQiActivity.channelB.getIndex());
			draftB.setUsed(ZiYouPeiQiActivity.channelB.isUsed());
			draftB.setFactor(ZiYouPeiQiActivity.channelB.getFactor());
			draftB.setOutputUnit(ZiYouPeiQiActivity.channelB.getOutputUnit());
			draftB.setSourceUnit(ZiYouPeiQiActivity.channelB.getSourceUnit());
			
			// Saved before the unit labels can change channel B.
			savedInputUnit = ZiYouPeiQiActivity.channelB.getSourceUnit();
			savedOutputUnit = ZiYouPeiQiActivity.channelB.getOutputUnit();
		
			// 气路阀门
			if (draftB.isUsed())
				valveSwitch.setBackgroundResource(R.drawable.kaiguan_kai);
			else
				valveSwitch.setBackgroundResource(R.drawable.kaiguan_guan);

			// Same visibility as mode A.
			titleText.setText(context.getResources().getString(R.string.BLuQiTiSheZhi));
			gasNameLayout.setVisibility(View.VISIBLE);
			concentrationLayout.setVisibility(View.VISIBLE);
			flowLayout.setVisibility(View.GONE);
			
			//查询进气浓度
			if(ZiYouPeiQiActivity.channelB.getSourceUnit()==1){
			    // Same conversions as mode A, read from channel B.
			    inletLabel.setText(context.getResources().getString(R.string.YuanQiNongDu) +":");
			    if(ZiYouPeiQiActivity.channelB.getShowUnitState()==0){
                    inletUnitText.setText("mg/m³");
				}else{
					inletUnitText.setText("mgc/m³");	
				}
				// Worked as in mode A: ppm × factor, rounded to two decimals.
				defaultInlet=""+(float)Math.round(ZiYouPeiQiActivity.channelB.getMeasuredConcentration()
						*ZiYouPeiQiActivity.channelB.getFactor()*100)/100;
				inletInput.setHint(context.getResources().getString(R.string.Byuan) +"："+defaultInlet);
		   }
			else if(ZiYouPeiQiActivity.channelB.getSourceUnit()==0){
				inletLabel.setText(context.getResources().getString(R.string.YuanQiNongDu) +":");
			    inletUnitText.setText("ppm");
			    defaultInlet = ""+(float)Math.round(ZiYouPeiQiActivity.channelB.getMeasuredConcentration()*100)/100;
				inletInput.setHint(context.getResources().getString(R.string.Byuan) +"："+defaultInlet);
			    }
		    else if(ZiYouPeiQiActivity.channelB.getSourceUnit()==2){
		    	inletLabel.setText(context.getResources().getString(R.string.YuanQiNongDu) +":");
			    inletUnitText.setText("ppb");
			    defaultInlet = ""+(float)Math.round(ZiYouPeiQiActivity.channelB.getMeasuredConcentration()*1000*100)/100;
				inletInput.setHint(context.getResources().getString(R.string.Byuan) +"："+defaultInlet);
			    }
		    else if(ZiYouPeiQiActivity.channelB.getSourceUnit()==3){
                inletLabel.setText(context.getResources().getString(R.string.YuanQiNongDu) +":");
                inletUnitText.setText("%");
                defaultInlet =""+(float)Math.round(ZiYouPeiQiActivity.channelB.getMeasuredConcentration()/10)/1000;
                inletInput.setHint(context.getResources().getString(R.string.Byuan) +"："+defaultInlet);
            }
			
			//设置出气浓度
		   if(ZiYouPeiQiActivity.channelB.getOutputUnit()==1){
			   // The output unit picks the conversion of channel B's setting concentration.
			   outletLabel.setText(context.getResources().getString(R.string.ShuChuNongDu) +":");
			   if(ZiYouPeiQiActivity.channelB.getShowUnitState()==0){
					outletUnitText.setText("mg/m³");
				}else{
					outletUnitText.setText("mgc/m³");
				}
			   defaultOutlet=""+(float)Math.round(ZiYouPeiQiActivity.channelB.getSettingConcentration()*ZiYouPeiQiActivity.channelB.getFactor()*100)/100;
			   outletInput.setHint(context.getResources().getString(R.string.Bchu) +"："+defaultOutlet);
		   }
			else if(ZiYouPeiQiActivity.channelB.getOutputUnit()==0){
			    outletLabel.setText(context.getResources().getString(R.string.ShuChuNongDu) +":");
				outletUnitText.setText("ppm");
				defaultOutlet=""+(float)Math.round(ZiYouPeiQiActivity.channelB.getSettingConcentration()*100)/100;
				outletInput.setHint(context.getResources().getString(R.string.Bchu) +"："+defaultOutlet);
				}
		    else if(ZiYouPeiQiActivity.channelB.getOutputUnit()==2){
		    	 outletLabel.setText(context.getResources().getString(R.string.ShuChuNongDu) +":");
				 outletUnitText.setText("ppb");
				 defaultOutlet=""+(float)Math.round(ZiYouPeiQiActivity.channelB.getSettingConcentration()*1000*100)/100;
				 outletInput.setHint(context.getResources().getString(R.string.Bchu) +"："+defaultOutlet);
				}
		    else if(ZiYouPeiQiActivity.channelB.getOutputUnit()==3){
		    	 outletLabel.setText(context.getResources().getString(R.string.ShuChuNongDu) +":");
				 outletUnitText.setText("%");
				 defaultOutlet = ""+(float)Math.round(ZiYouPeiQiActivity.channelB.getSettingConcentration()/10)/1000;
				 outletInput.setHint(context.getResources().getString(R.string.Bchu) +"："+defaultOutlet);
			}
			
			// Shows channel B's current gas before any pick.
			gasNameText.setText(StackedTextBuilder.buildSpannable(ZiYouPeiQiActivity.channelB.getName()));
			
		} else if (mode.equals("N")) {
	        // Mode N reuses outletInput for the flow in L/min and hides the concentration, gas
	        // name, valve and outlet unit views.
	        titleText.setText(context.getResources().getString(R.string.OutSheZhi));
	        flowLayout.setVisibility(View.VISIBLE);
	        concentrationLayout.setVisibility(View.GONE);
	        gasNameLayout.setVisibility(View.GONE);
	        valveLayout.setVisibility(View.GONE);
	        outletUnitText.setVisibility(View.GONE);
	        outletLabel.setText(context.getResources().getString(R.string.ShuChuLiuLiang)+"（L/min）:");
	        
	        // gasN index 0 to 3 picks one of the four radios, and radioAir is air. With any other
	        // index no radio is set, and confirm then uses the factor 1.001 branch for nRange.
	        if(ZiYouPeiQiActivity.gasN.getIndex()==0){
	            // Exactly one of the four radios is set for index 0 to 3: N2, Ar, He, Air.
	            radioN2.setChecked(true);
	            radioAr.setChecked(false);
	            radioHe.setChecked(false);
	            radioAir.setChecked(false);
	        }else if(ZiYouPeiQiActivity.gasN.getIndex()==1){
	            radioN2.setChecked(false);
	            radioAr.setChecked(true);
	            radioHe.setChecked(false);
	            radioAir.setChecked(false);
	        }
	        else if(ZiYouPeiQiActivity.gasN.getIndex()==2){
	            radioN2.setChecked(false);
	            radioAr.setChecked(false);
	            radioHe.setChecked(true);
	            radioAir.setChecked(false);
	        }
	        else if(ZiYouPeiQiActivity.gasN.getIndex()==3){
	            radioN2.setChecked(false);
	            radioAr.setChecked(false);
	            radioHe.setChecked(false);
	            radioAir.setChecked(true);
	        }
	        // The hint shows the stored flow unrounded. An empty field on confirm falls back to
	        // that same value.
	        outletInput.setHint(context.getResources().getString(R.string.ShuChuLiuLiang)+"："+ZiYouPeiQiActivity.gasN.getSettingConcentration());

	    }
		// The valve toggle flips only the draft and its switch image. The channel's used flag
		// changes on confirm. In mode N the row is hidden.
		valveSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap flips the state each time: an open valve closes and a closed one opens.
				if (mode.equals("A")) {
					if (draftA.isUsed()) {
						valveSwitch.setBackgroundResource(R.drawable.kaiguan_guan);
						draftA.setUsed(false);
					} else {
						valveSwitch.setBackgroundResource(R.drawable.kaiguan_kai);
						draftA.setUsed(true);
					}
				} else if (mode.equals("B")) {
					if (draftB.isUsed()) {
						valveSwitch.setBackgroundResource(R.drawable.kaiguan_guan);
						draftB.setUsed(false);
					} else {
						valveSwitch.setBackgroundResource(R.drawable.kaiguan_kai);
						draftB.setUsed(true);
					}
				}
			}
		});
        
		// These listeners act as a ring: unchecking a radio while no other one is checked checks
		// the next one (1→2, 2→3, 3→4, 4→1). The aim is that one is always checked. Each
		// setChecked call can fire the other listeners, so the order of calls here matters.
		radioN2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When this radio is unchecked while another is checked, nothing more is done.
				// That return also stops the chain when the other listeners uncheck this radio.
				if (!isChecked && (radioAr.isChecked() || radioHe.isChecked() || radioAir.isChecked())) return;
				if (isChecked == true) {
					// Calling setChecked with the value the radio already has fires no callback,
					// so re-setting this radio does not recurse.
					radioN2.setChecked(true);
					radioAr.setChecked(false);
				} else {
					radioN2.setChecked(false);
					radioAr.setChecked(true);
				}
				radioHe.setChecked(false);
				radioAir.setChecked(false);
			}

		});
		// Argon's ring step: when unchecked with nothing else checked, helium is checked next.
		radioAr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The same early return as for N2. For example, checking Ar while N2 is set
				// unchecks N2, whose listener sees Ar checked and returns.
				if (!isChecked && (radioN2.isChecked() || radioHe.isChecked() || radioAir.isChecked())) return;
				if (isChecked == true) {
					radioN2.setChecked(false);
					radioAr.setChecked(true);
					radioHe.setChecked(false);
				} else {
					radioN2.setChecked(false);
					radioAr.setChecked(false);
					radioHe.setChecked(true);
				}
				radioAir.setChecked(false);
			}

		});
		// Helium's ring step hands over to air.
		radioHe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The same guard keeps helium's listener quiet while it is being unchecked by
				// another radio's handler.
				if (!isChecked && (radioN2.isChecked() || radioAr.isChecked() || radioAir.isChecked())) return;
				if (isChecked == true) {
					radioN2.setChecked(false);
					radioAr.setChecked(false);
					radioHe.setChecked(true);
					radioAir.setChecked(false);
				} else {
					radioN2.setChecked(false);
					radioAr.setChecked(false);
					radioHe.setChecked(false);
					radioAir.setChecked(true);
				}
			}

		});
		// Air's ring step wraps back to N2, which closes the ring.
		radioAir.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Same guard as the other three.
				if (!isChecked && (radioN2.isChecked() || radioAr.isChecked() || radioHe.isChecked())) return;
				if (isChecked == true) {
					radioN2.setChecked(false);
					radioAr.setChecked(false);
					radioHe.setChecked(false);
					radioAir.setChecked(true);
				} else {
					// Checking N2 fires its listener with true, which unchecks Ar, He and Air. Air
					// then returns early because N2 is checked.
					radioN2.setChecked(true);
					radioAr.setChecked(false);
					radioHe.setChecked(false);
					radioAir.setChecked(false);
				}
			}

		});
		// Tapping the gas name opens the catalogue picker, and its choice arrives as message 110
		// on resultHandler.
		gasNameText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GasSelectDialog dialog;
				// Mode A passes channel A. Every other mode passes channel B.
				if(mode.equals("A")){
					dialog = new GasSelectDialog(context, resultHandler, config,ZiYouPeiQiActivity.channelA);
				}else{
					dialog = new GasSelectDialog(context, resultHandler, config,ZiYouPeiQiActivity.channelB);
				}
				dialog.show();
			}
		});

		// Each tap steps the source unit 0 → 1 → 2 → 3 → 0 (ppm, mg/m³, ppb, %) on the shared
		// channel at once. The hint is reset but keeps the defaultInlet number, which stays in the
		// opening unit.
		inletUnitText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only modes A and B react. In mode N the inlet row is hidden anyway.
				if(mode.equals("A")){
					//进气单位
				if(ZiYouPeiQiActivity.channelA.getSourceUnit()==0){
					// For unit 1 the label again depends on the display state: mg/m³ for 0 and
					// mgc/m³ otherwise.
					ZiYouPeiQiActivity.channelA.setSourceUnit(1);
					if(ZiYouPeiQiActivity.channelA.getShowUnitState()==0){
						inletUnitText.setText("mg/m³");
					}else{
						inletUnitText.setText("mgc/m³");
					}
				    inletInput.setHint(context.getResources().getString(R.string.Ayuan) +"："+defaultInlet);
				}else if(ZiYouPeiQiActivity.channelA.getSourceUnit()==1){
					ZiYouPeiQiActivity.channelA.setSourceUnit(2);
					inletUnitText.setText("ppb");
					inletInput.setHint(context.getResources().getString(R.string.Ayuan) +"："+defaultInlet);
				}
				else if(ZiYouPeiQiActivity.channelA.getSourceUnit()==2){
					ZiYouPeiQiActivity.channelA.setSourceUnit(3);
					inletUnitText.setText("%");
					inletInput.setHint(context.getResources().getString(R.string.Ayuan) +"："+defaultInlet);
				}
				else if(ZiYouPeiQiActivity.channelA.getSourceUnit()==3){
					ZiYouPeiQiActivity.channelA.setSourceUnit(0);
					inletUnitText.setText("ppm");
					inletInput.setHint(context.getResources().getString(R.string.Ayuan) +"："+defaultInlet);
				}
				
				}else if(mode.equals("B")){
					if(ZiYouPeiQiActivity.channelB.getSourceUnit()==0){
						ZiYouPeiQiActivity.channelB.setSourceUnit(1);
						if(ZiYouPeiQiActivity.channelB.getShowUnitState()==0){
							inletUnitText.setText("mg/m³");
						}else{
							inletUnitText.setText("mgc/m³");
						}
					    inletInput.setHint(context.getResources().getString(R.string.Byuan) +"："+defaultInlet);
					}else if(ZiYouPeiQiActivity.channelB.getSourceUnit()==1){
						ZiYouPeiQiActivity.channelB.setSourceUnit(2);
						inletUnitText.setText("ppb");
						inletInput.setHint(context.getResources().getString(R.string.Byuan) +"："+defaultInlet);
					}
					else if(ZiYouPeiQiActivity.channelB.getSourceUnit()==2){
						ZiYouPeiQiActivity.channelB.setSourceUnit(3);
						inletUnitText.setText("%");
						inletInput.setHint(context.getResources().getString(R.string.Byuan) +"："+defaultInlet);
					}
					else if(ZiYouPeiQiActivity.channelB.getSourceUnit()==3){
						ZiYouPeiQiActivity.channelB.setSourceUnit(0);
						inletUnitText.setText("ppm");
						inletInput.setHint(context.getResources().getString(R.string.Byuan) +"："+defaultInlet);
					}
					
				}
			}
		});
		// The outlet label follows the same four-step cycle on the output unit, and its hint
		// likewise keeps the defaultOutlet number.
		outletUnitText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The branches form an else-if chain, so one tap advances one step. For example,
				// from ppb (2) one tap gives % (3).
				if(mode.equals("A")) {
             
                if(ZiYouPeiQiActivity.channelA.getOutputUnit()==0){
                    ZiYouPeiQiActivity.channelA.setOutputUnit(1);
                    if(ZiYouPeiQiActivity.channelA.getShowUnitState()==0){
                    	outletUnitText.setText("mg/m³");
                	}else{
                		outletUnitText.setText("mgc/m³");
                }
                     outletInput.setHint(context.getResources().getString(R.string.Achu) +"："+defaultOutlet);
                }else if(ZiYouPeiQiActivity.channelA.getOutputUnit()==1){
                    ZiYouPeiQiActivity.channelA.setOutputUnit(2);
                    outletUnitText.setText("ppb");
                    outletInput.setHint(context.getResources().getString(R.string.Achu) +"："+defaultOutlet);
                }
                else if(ZiYouPeiQiActivity.channelA.getOutputUnit()==2){
                    ZiYouPeiQiActivity.channelA.setOutputUnit(3);
                    outletUnitText.setText("%");
                    outletInput.setHint(context.getResources().getString(R.string.Achu) +"："+defaultOutlet);
                }else if(ZiYouPeiQiActivity.channelA.getOutputUnit()==3){
                    ZiYouPeiQiActivity.channelA.setOutputUnit(0);
                    outletUnitText.setText("ppm");
                    outletInput.setHint(context.getResources().getString(R.string.Achu) +"："+defaultOutlet);
                }
            }
				else if(mode.equals("B")){
					if(ZiYouPeiQiActivity.channelB.getOutputUnit()==0){
	                    ZiYouPeiQiActivity.channelB.setOutputUnit(1);
	                    if(ZiYouPeiQiActivity.channelB.getShowUnitState()==0){
	                    	outletUnitText.setText("mg/m³");
	                	}else{
	                		outletUnitText.setText("mgc/m³");
	                }
	                     outletInput.setHint(context.getResources().getString(R.string.Bchu) +"："+defaultOutlet);
	                }else if(ZiYouPeiQiActivity.channelB.getOutputUnit()==1){
	                    ZiYouPeiQiActivity.channelB.setOutputUnit(2);
	                    outletUnitText.setText("ppb");
	                    outletInput.setHint(context.getResources().getString(R.string.Bchu) +"："+defaultOutlet);
	                }
	                else if(ZiYouPeiQiActivity.channelB.getOutputUnit()==2){
	                    ZiYouPeiQiActivity.channelB.setOutputUnit(3);
	                    outletUnitText.setText("%");
	                    outletInput.setHint(context.getResources().getString(R.string.Bchu) +"："+defaultOutlet);
	                }
	                else if(ZiYouPeiQiActivity.channelB.getOutputUnit()==3){
	                    ZiYouPeiQiActivity.channelB.setOutputUnit(0);
	                    outletUnitText.setText("ppm");
	                    outletInput.setHint(context.getResources().getString(R.string.Bchu) +"："+defaultOutlet);
	                }
				}
			}
		});
		
		// Confirm commits or rejects. Its ordering matters because the values it writes feed the
		// next dialog for the other channels.
		queding.setText(context.getResources().getString(R.string.QueDing));
		// On confirm, both typed values are converted back to ppm before any check. An empty field,
		// or text that is not a number, falls back to the default string.
		queding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mode.equals("A")) {
					// The draft fields are copied to the channel before any check, so a rejected
					// confirm keeps them. Only the units are rolled back below.
					ZiYouPeiQiActivity.channelA.setName(draftA.getName());
					ZiYouPeiQiActivity.channelA.setFactor(draftA.getFactor());
					ZiYouPeiQiActivity.channelA.setIndex(draftA.getIndex());
					ZiYouPeiQiActivity.channelA.setUsed(draftA.isUsed());
				
					// The field text is read as a string. NumberInput.numberOrEmpty then reduces
					// it to a number string or to empty.
					String in = inletInput.getText() + "";
					String out = outletInput.getText() + "";
					in = NumberInput.numberOrEmpty(in);
					out = NumberInput.numberOrEmpty(out);
					// An empty field parses the rounded hint. For example, 12345 ppm shown as
					// 1.235 % comes back as about 12350 ppm.
					float sourcePpm = Float.parseFloat(in.length() > 0 ? in : defaultInlet);
					float outputPpm = Float.parseFloat(out.length() > 0 ? out : defaultOutlet);
					// an empty field falls back to the hint, which is in the unit the dialog opened with
					int outUnit = out.length() > 0 ? ZiYouPeiQiActivity.channelA.getOutputUnit() : savedOutputUnit;
					// When text was typed, the current source unit applies, which the label may
					// have cycled since the dialog opened.
					int inUnit = in.length() > 0 ? ZiYouPeiQiActivity.channelA.getSourceUnit() : savedInputUnit;
					
					// mg/m³ → ppm divides by the factor, ppb → ppm divides by 1000, and % → ppm
					// multiplies by 10000. For example, 2 % gives 20000 ppm. Outlet and inlet must
					// use the same base so that "outputPpm > sourcePpm" compares like with like.
					if(outUnit==1){
					    // Unit 0 (ppm) falls through every branch unchanged.
					    outputPpm/=ZiYouPeiQiActivity.channelA.getFactor(); 
					}
					else if(outUnit==2){
					    outputPpm/=1000; 
					}
					else if(outUnit==3){
					    outputPpm*=10000; 
					}
					if(inUnit==1){
					    // For example, with factor 2.5, a typed 50 mg/m³ becomes 20 ppm.
					    sourcePpm/=ZiYouPeiQiActivity.channelA.getFactor();
					}
					else if(inUnit==2){
					    sourcePpm/=1000;
					}
				    else if(inUnit==3){
					    sourcePpm*=10000;
				    }
					
					// A's meter range (entry 34) is scaled by 1 for an N2 carrier and by 1.42 for Ar
					// and He.
					float aRange = GasTable.itemsById.get(34).getFullScale();
					// Any draft index other than 0, 1 or 2 leaves aRange at the plain full scale.
					if (draftA.getIndex() == 0) {
						aRange*=1f;
					} else if (draftA.getIndex() == 1 || draftA.getIndex() == 2) {
						aRange*=1.42;
					} 

					// Ratio of outlet to inlet concentration, multiplied by the summed flows and
					// divided by A's range. For example, 10 ppm out of 1000 ppm in is 0.01,
					// and with the flows summing to twice A's range it gives 0.02, which is the
					// smallest value accepted below.
					float rangeShare = (outputPpm/sourcePpm)*(ZiYouPeiQiActivity.nMax+
							ZiYouPeiQiActivity.bMax)/aRange;
					Log.i("tag","-------tttttonClick: "+outputPpm+"____"+sourcePpm+"___"+rangeShare+"++"
					+ZiYouPeiQiActivity.channelA.getOutputUnit()+"__"+ZiYouPeiQiActivity.channelA.getFactor());
					
					// The checks run only when the valve, just copied from the draft, is open. A
					// closed channel is saved without them.
					if(ZiYouPeiQiActivity.channelA.isUsed()){
						boolean invalid = false;
						// With a source of 0 the ratio is infinite or NaN. Neither is below 0.02,
						// so only the check that follows can reject.
						if(rangeShare < 0.02){
							Toast.makeText(context,context.getResources().getString(R.string.XiShiBiTaiGaoWuFaPeiZhi), 0).show();
							invalid = true;
						}
						// For example, 2 % out (20000 ppm) against 1000 ppm in is rejected.
						if(outputPpm > sourcePpm){
							Toast.makeText(context,context.getResources().getString(R.string.ShuChuNongDuChaoChuYuanQiNongDuWuFaPeiZhi), 0).show();
							invalid = true;
						}
						// Both messages may show. The units go back to their opening values and
						// the dialog stays open with the typed text intact.
						if(invalid){
							ZiYouPeiQiActivity.channelA.setOutputUnit(savedOutputUnit);
							ZiYouPeiQiActivity.channelA.setSourceUnit(savedInputUnit);
							return;
						}
					}
					
					// Both concentrations are stored in ppm whatever unit was used for entry.
					ZiYouPeiQiActivity.channelA.setSettingConcentration(outputPpm);
					ZiYouPeiQiActivity.channelA.setMeasuredConcentration(sourcePpm);
					
					// Stored under the gas name so that resultHandler can refill the inlet field
					// when this gas is picked again.
					config.writeFloat("NongDuYuan" + ZiYouPeiQiActivity.channelA.getName(),ZiYouPeiQiActivity.channelA.getMeasuredConcentration());
					config.writeInt("UnitYuan" + ZiYouPeiQiActivity.channelA.getName(),ZiYouPeiQiActivity.channelA.getSourceUnit());
					
					// sourceFraction is the inlet gas as a mole fraction (ppm / 1e6) and
					// carrierFraction is the carrier share. For example, 5000 ppm gives
					// sourceFraction 0.005 and carrierFraction 0.995. The blended factor blendFactor
					// scales the full scale of entry 34, and the result becomes aMax.
					if (draftA.getIndex() == 0) {
						// The channel index is set again from the draft. It equals the value
						// copied at the top of this method.
						ZiYouPeiQiActivity.channelA.setIndex(0);
						// The mole fractions always sum to 1. With sourcePpm 0 the source terms
						// vanish and the factor depends only on the carrier constants.
						float sourceFraction=sourcePpm/1000000;
						float carrierFraction=1-sourceFraction;
					    // With sourcePpm 0, the result is 0.3106 / (0.249 × 1.250) = 0.3106 /
					    // 0.31125 ≈ 0.998.
					    float blendFactor=(float) ((0.3106*(carrierFraction+sourceFraction*ZiYouPeiQiActivity.channelA.getStructureFactor()))/(carrierFraction*0.249*1.250+sourceFraction*ZiYouPeiQiActivity.channelA.getHeatCapacity()*ZiYouPeiQiActivity.channelA.getDensity()));
					    GasTable.itemsById.get(34).setGasFactor(blendFactor);
						
						// The range of entry 34 becomes full scale × blendFactor. With a full
						// scale of 1000 and the factor 0.998 above, that is 998.
						GasTable.itemsById.get(34).setRange(GasTable.itemsById.get(34).getFullScale()*blendFactor);
						// aMax is read by channel B's range check and by mode N's flow limit, so
						// this write changes their next confirms.
						ZiYouPeiQiActivity.aMax= GasTable.itemsById.get(34).getRange();
					} else if (draftA.getIndex() == 1) {
						ZiYouPeiQiActivity.channelA.setIndex(1);
						float sourceFraction=sourcePpm/1000000;
						float carrierFraction=1-sourceFraction;
						// Index 1 uses other carrier constants. With sourcePpm 0 it gives 0.3106 ×
						// 1.01 / (0.125 × 1.784) ≈ 1.407.
						float blendFactor=(float) ((0.3106*(carrierFraction*1.01+sourceFraction*ZiYouPeiQiActivity.channelA.getStructureFactor()))/(carrierFraction*0.125*1.784+sourceFraction*ZiYouPeiQiActivity.channelA.getHeatCapacity()*ZiYouPeiQiActivity.channelA.getDensity()));
						GasTable.itemsById.get(34).setGasFactor(blendFactor);
						GasTable.itemsById.get(34).setRange(GasTable.itemsById.get(34).getFullScale()*blendFactor);
						ZiYouPeiQiActivity.aMax= GasTable.itemsById.get(34).getRange();
					} else if (draftA.getIndex() == 2) {
						ZiYouPeiQiActivity.channelA.setIndex(2);
						float sourceFraction=sourcePpm/1000000;
						float carrierFraction=1-sourceFraction;
						// Index 2 with sourcePpm 0 gives 0.3106 × 1.01 / (1.242 × 0.179) ≈ 1.411.
						float  blendFactor=(float) ((0.3106*(carrierFraction*1.01+sourceFraction*ZiYouPeiQiActivity.channelA.getStructureFactor()))/(carrierFraction*1.242*0.179+sourceFraction*ZiYouPeiQiActivity.channelA.getHeatCapacity()*ZiYouPeiQiActivity.channelA.getDensity()));
						GasTable.itemsById.get(34).setGasFactor(blendFactor);
						GasTable.itemsById.get(34).setRange(GasTable.itemsById.get(34).getFullScale()*blendFactor);
						ZiYouPeiQiActivity.aMax= GasTable.itemsById.get(34).getRange();
					} else if (radioAir.isChecked()) {
						handler.sendEmptyMessage(97);
						GasDialog.this.dismiss();
						return;
					}
					
				} else if (mode.equals("B")) {
					// Mirrors mode A for channel B. The name, factor, index and valve state are
					// committed before the checks.
					ZiYouPeiQiActivity.channelB.setName(draftB.getName());
					ZiYouPeiQiActivity.channelB.setFactor(draftB.getFactor());
					ZiYouPeiQiActivity.channelB.setIndex(draftB.getIndex());
					ZiYouPeiQiActivity.channelB.setUsed(draftB.isUsed());
				
					// Parsing and the empty-field fallback work as in mode A.
					String in = inletInput.getText() + "";
					String out = outletInput.getText() + "";
					in = NumberInput.numberOrEmpty(in);
					out = NumberInput.numberOrEmpty(out);
					float sourcePpm = Float.parseFloat(in.length() > 0 ? in : defaultInlet);
					float outputPpm = Float.parseFloat(out.length() > 0 ? out : defaultOutlet);
					// an empty field falls back to the hint, which is in the unit the dialog opened with
					int outUnit = out.length() > 0 ? ZiYouPeiQiActivity.channelB.getOutputUnit() : savedOutputUnit;
					int inUnit = in.length() > 0 ? ZiYouPeiQiActivity.channelB.getSourceUnit() : savedInputUnit;
					
					// Same conversions to ppm as mode A, using channel B's factor.
					if(outUnit==1){
					    outputPpm/=ZiYouPeiQiActivity.channelB.getFactor(); 
					}
					else if(outUnit==2){
					    outputPpm/=1000; 
					}
					else if(outUnit==3){
					    outputPpm*=10000; 
					}
					if(inUnit==1){
					    sourcePpm/=ZiYouPeiQiActivity.channelB.getFactor();
					}
					else if(inUnit==2){
					    sourcePpm/=1000;
					}
					else if(inUnit==3){
					    sourcePpm*=10000;
					}
					
					// Channel B checks against entry 33, scaled by 1 for index 0 and by 1.42 for
					// indices 1 and 2.
					float bRange = GasTable.itemsById.get(33).getFullScale();
					if (draftB.getIndex() == 0) {
						bRange*=1f;
					} else if (draftB.getIndex() == 1 || draftB.getIndex() == 2) {
						bRange*=1.42;
					} 
					
					// B's share adds the diluent and A's maxima, where A's adds the diluent and
					// B's. For example, 10 ppm out of 1000 ppm in, with nMax + aMax = 2 × bRange,
					// gives 0.02.
					float rangeShare = (outputPpm/sourcePpm)*(ZiYouPeiQiActivity.nMax+
							ZiYouPeiQiActivity.aMax)/bRange;
					Log.i("tag","-------tttttonClick: "+outputPpm+"____"+sourcePpm+"___"+rangeShare);
					
					// As in mode A, the checks apply only when the valve is open, and a failure
					// restores the opening units and keeps the dialog open.
					if(ZiYouPeiQiActivity.channelB.isUsed()){
						boolean invalid = false;
						if(rangeShare < 0.02){
							Toast.makeText(context,context.getResources().getString(R.string.XiShiBiTaiGaoWuFaPeiZhi), 0).show();
							invalid = true;
						}
						if(outputPpm > sourcePpm){
							Toast.makeText(context,context.getResources().getString(R.string.ShuChuNongDuChaoChuYuanQiNongDuWuFaPeiZhi), 0).show();
							invalid = true;
						}
						if(invalid){
							ZiYouPeiQiActivity.channelB.setOutputUnit(savedOutputUnit);
							ZiYouPeiQiActivity.channelB.setSourceUnit(savedInputUnit);
							return;
						}
					}
					
					// Stored in ppm, as in mode A.
					ZiYouPeiQiActivity.channelB.setSettingConcentration(outputPpm);
					ZiYouPeiQiActivity.channelB.setMeasuredConcentration(sourcePpm);
					
					// Stored under channel B's gas name, the same key scheme resultHandler reads.
					config.writeFloat("NongDuYuan" + ZiYouPeiQiActivity.channelB.getName(),ZiYouPeiQiActivity.channelB.getMeasuredConcentration());
					config.writeInt("UnitYuan" + ZiYouPeiQiActivity.channelB.getName(),ZiYouPeiQiActivity.channelB.getSourceUnit());
					
					// Same blend formulas as mode A, applied to entry 33. The result becomes bMax,
					// which channel A's check and mode N's limit read.
					if (draftB.getIndex() == 0) {
						ZiYouPeiQiActivity.channelB.setIndex(0);
						float sourceFraction=sourcePpm/1000000;
						float carrierFraction=1-sourceFraction;
					    // With sourcePpm 0 this gives ≈ 0.998, as worked for channel A.
					    float blendFactor=(float) ((0.3106*(carrierFraction+sourceFraction*ZiYouPeiQiActivity.channelB.getStructureFactor()))/(carrierFraction*0.249*1.250+sourceFraction*ZiYouPeiQiActivity.channelB.getHeatCapacity()*ZiYouPeiQiActivity.channelB.getDensity()));
					    GasTable.itemsById.get(33).setGasFactor(blendFactor);
						
						GasTable.itemsById.get(33).setRange(GasTable.itemsById.get(33).getFullScale()*blendFactor);
						// bMax is updated only after both checks passed, or when the valve is
						// closed.
						ZiYouPeiQiActivity.bMax= GasTable.itemsById.get(33).getRange();
					} else if (draftB.getIndex() == 1) {
						ZiYouPeiQiActivity.channelB.setIndex(1);
						float sourceFraction=sourcePpm/1000000;
						float carrierFraction=1-sourceFraction;
						float blendFactor=(float) ((0.3106*(carrierFraction*1.01+sourceFraction*ZiYouPeiQiActivity.channelB.getStructureFactor()))/(carrierFraction*0.125*1.784+sourceFraction*ZiYouPeiQiActivity.channelB.getHeatCapacity()*ZiYouPeiQiActivity.channelB.getDensity()));
						GasTable.itemsById.get(33).setGasFactor(blendFactor);
						GasTable.itemsById.get(33).setRange(GasTable.itemsById.get(33).getFullScale()*blendFactor);
						ZiYouPeiQiActivity.bMax= GasTable.itemsById.get(33).getRange();
					} else if (draftB.getIndex() == 2) {
						ZiYouPeiQiActivity.channelB.setIndex(2);
						float sourceFraction=sourcePpm/1000000;
						float carrierFraction=1-sourceFraction;
						float  blendFactor=(float) ((0.3106*(carrierFraction*1.01+sourceFraction*ZiYouPeiQiActivity.channelB.getStructureFactor()))/(carrierFraction*1.242*0.179+sourceFraction*ZiYouPeiQiActivity.channelB.getHeatCapacity()*ZiYouPeiQiActivity.channelB.getDensity()));
						GasTable.itemsById.get(33).setGasFactor(blendFactor);
						GasTable.itemsById.get(33).setRange(GasTable.itemsById.get(33).getFullScale()*blendFactor);
						ZiYouPeiQiActivity.bMax= GasTable.itemsById.get(33).getRange();
					} else if (radioAir.isChecked()) {
						handler.sendEmptyMessage(97);
						GasDialog.this.dismiss();
						return;
					}
				} else if (mode.equals("N")) {
					// In mode N the outlet field holds a flow in L/min, not a concentration.
					float outputFlow;// 流量（L/min）
		
					// Carrier-scaled full scale of entry 32, used by both bounds below.
					float nRange;
					String out = outletInput.getText() + "";
					// The same numeric filter as modes A and B. Anything that is not a number
					// counts as empty.
					out = NumberInput.numberOrEmpty(out);
					if (out.length() > 0) {
						outputFlow=Float.parseFloat(out);
					}else {
						//没有输入使用原来的值
						outputFlow = ZiYouPeiQiActivity.gasN.getSettingConcentration();
					}
		           // N2 scales the full scale by 1, Ar or He by 1.42, and anything else, air
		           // included, by 1.001.
		           float nFullScale = GasTable.itemsById.get(32).getFullScale();
					if(radioN2.isChecked()){
						nRange = nFullScale*1;
					}else{
						if (radioAr.isChecked()||radioHe.isChecked())
							nRange =(float)( nFullScale * 1.42);
						else
							nRange = (float)(nFullScale * 1.001);
						
					}
					
					// Upper bound: the flow may not exceed the summed maxima divided by 1000. For
					// example, aMax 100, bMax 100 and nRange 1000 allow at most 1.2 L/min.
					if(outputFlow> (ZiYouPeiQiActivity.aMax + ZiYouPeiQiActivity.bMax  + nRange) / 1000){
						// A rejection leaves every value untouched and the dialog open.
						Toast.makeText(context, context.getResources().getString(R.string.ShuChuLiuLiangTaiDaWuFaPeiZhi), 0).show();
						return;
					}
					
					// Lower bound: the flow × 1000 must reach 2 % of the diluent flow. For
					// example, an nRange of 1000 requires at least 0.02 L/min.
					if (outputFlow*1000 < 0.02 * nRange) {
						Toast.makeText(context, context.getResources().getString(R.string.ShuChuLiuLiangTaiXiaoWuFaPeiZhi), 0).show();
						return;
					}
		
					// Only after both checks pass are the setting, the scale of entry 32 and
					// ZiYouPeiQiActivity.nMax updated, so a rejected flow changes nothing.
					ZiYouPeiQiActivity.gasN.setSettingConcentration(outputFlow);
					
					// The checked radio fixes gasN's index and sets the gas factor of entry 32 to
					// the same multiplier used for nRange above.
					if (radioN2.isChecked()) {
					    // Index 0 stands for N2 here, matching the radio the constructor checks
					    // for index 0.
					    ZiYouPeiQiActivity.gasN.setIndex(0);
						GasTable.itemsById.get(32).setGasFactor(1f);
						GasTable.itemsById.get(32).setRange(1f*GasTable.itemsById.get(32).getFullScale());
						ZiYouPeiQiActivity.nMax= GasTable.itemsById.get(32).getRange();
						
					} else if (radioAr.isChecked()) {
				        ZiYouPeiQiActivity.gasN.setIndex(1);

						// Argon and helium share the factor 1.42.
						GasTable.itemsById.get(32).setGasFactor(1.42f);
						GasTable.itemsById.get(32).setRange((float)(1.42*GasTable.itemsById.get(32).getFullScale()));
						ZiYouPeiQiActivity.nMax= GasTable.itemsById.get(32).getRange();
						
					} else if (radioHe.isChecked()) {
					    ZiYouPeiQiActivity.gasN.setIndex(2);

						GasTable.itemsById.get(32).setGasFactor(1.42f);
						GasTable.itemsById.get(32).setRange((float)(1.42*GasTable.itemsById.get(32).getFullScale()));
						ZiYouPeiQiActivity.nMax= GasTable.itemsById.get(32).getRange();
					} else if (radioAir.isChecked()) {
					    ZiYouPeiQiActivity.gasN.setIndex(3);

						// Air uses 1.001. If no radio were checked, none of these branches would
						// run and nMax would keep its old value.
						GasTable.itemsById.get(32).setGasFactor(1.001f);
						GasTable.itemsById.get(32).setRange((float)(1.001*GasTable.itemsById.get(32).getFullScale()));
						ZiYouPeiQiActivity.nMax= GasTable.itemsById.get(32).getRange();
						
					}
	        }
				// Each confirm that is not rejected reaches here or an earlier exit with the same
				// two calls: message 97 to the caller's handler, then close.
				handler.sendEmptyMessage(97);
				GasDialog.this.dismiss();
			}
			
		});
		// Back discards the drafts but not the gas pick, which resultHandler already wrote to the
		// channel.
		fanhui.setText(context.getResources().getString(R.string.FanHui));
		fanhui.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the units, which the labels changed on the shared channel, are restored. In
				// mode N nothing needs restoring.
				if (mode.equals("A")) {
					ZiYouPeiQiActivity.channelA.setSourceUnit(savedInputUnit);
					ZiYouPeiQiActivity.channelA.setOutputUnit(savedOutputUnit);
				} else if (mode.equals("B")) {
					ZiYouPeiQiActivity.channelB.setSourceUnit(savedInputUnit);
					ZiYouPeiQiActivity.channelB.setOutputUnit(savedOutputUnit);
				}
				// No message goes to the caller's handler on back.
				GasDialog.this.dismiss();
			}
		});

		// The configured view is attached here. The dialog itself is created in show().
		dialogBuilder.setView(dialogView);
	}
	
	/**
	 * Uses the dialog created by show(). Calling this first would hit a null field.
	 */
	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * Starts a background thread that tries to hide the soft keyboard, then builds and shows the
	 * dialog on the calling thread.
	 */
	public void show() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The manager comes from the outlet field's context. The field exists from the
				// constructor on, so this works before the dialog is shown.
				InputMethodManager imm = (InputMethodManager) outletInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
				
				// Ten tries at 50 ms apart cover about half a second after opening, the time in
				// which the keyboard may appear for a focused field.
				for(int i=0; i<10; i++)
				{
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The hide request is sent only while the input method reports itself active.
					// The call uses the outlet field's window token.
					if(imm.isActive())
						imm.hideSoftInputFromWindow(outletInput.getApplicationWindowToken(),0);       //隐藏键盘
				}      
			}
		}).start();
		
		// The field that dismiss() relies on is assigned here.
		dialog = dialogBuilder.show();
	}
}
