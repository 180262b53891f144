/*
 * Builds the cycle chart screen: a scrollable grid with one column per cycle day, made of
 * temperature rows and symptom icon rows, plus a fixed left column of temperature labels and row
 * icons. onCreateView first sizes the rows from the window in measureWindow and loads the cycle's
 * days from the data provider. It then chooses the temperature range and builds the day header,
 * the temperature cells and the icon rows, storing every temperature cell in viewCache under a
 * temperature_column key. After layout, the custom scroll view looks those keys up again to draw
 * the temperature curve, base lines and stars over the cells. Taps open day popups or cycle
 * settings, the cycle number opens a cycle picker with PDF export, and dragging past either end
 * swaps in a LoadingFragment for the neighbouring cycle.
 */
package org.syvanor.android.symptofree.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdalio.syengine.SyvanorCycle;
import com.ixdalio.syengine.SyvanorDay;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.activities.TabLayoutActivity;
import org.syvanor.android.symptofree.utils.AppHelper;
import org.syvanor.android.symptofree.utils.HelperUtil;
import org.syvanor.android.symptofree.utils.PDFUtil;
import org.syvanor.android.symptofree.utils.TwoDScrollView;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

@SuppressLint("ValidFragment")
public class GraphFragment extends Fragment {
	private static String TAG = "GraphFragment";
	/**
	 * Cycle number box at the top left. addMyViews gives it the id that the graph scroll view is
	 * placed right of, and tapping it opens the cycle picker.
	 */
	TextView cycleNr;
	/**
	 * Left column holding one label for every two temperature rows, a grey spacer, and one header
	 * icon per symptom row, in the same top-to-bottom order as the graph rows.
	 */
	LinearLayout tempIndex;
	public ScrollView svtempIndex;
	/**
	 * Days of the shown cycle in order, one per graph column, so index j is column j. Columns at
	 * or past its size are blank padding.
	 */
	private List<SyvanorDay> daysList;
	/**
	 * Phase value (output var 1) of each day, kept parallel to daysList and used to pick the cell
	 * backgrounds.
	 */
	private ArrayList<Short> phaseList;
	private int screenheight;
	/**
	 * Pixel height of each symptom icon row; the day-number row is this plus three quarters of
	 * emptyscreensize.
	 */
	private int iconheight;
	private int tabheight;
	/**
	 * Pixel height of one temperature row: measureWindow makes it half an icon row on tall screens
	 * and 0.7 of one on small screens.
	 */
	private int tempheight;
	private int statusBarHeight;
	/**
	 * Horizontal scroll offset, saved in onPause and onSaveInstanceState and applied again in
	 * onResume.
	 */
	private int scrollX;
	/**
	 * Height left over once the icon and temperature rows are reserved. Half plus a quarter of it
	 * pads the day-number row, and another quarter forms each grey bar.
	 */
	private int emptyscreensize;
	private LinearLayout topRow;
	/**
	 * Static, so every instance shares it and it outlives a single fragment; onCreateView sets it
	 * to the current host as its first step.
	 */
	private static FragmentActivity activity;
	/**
	 * Screen height in dp. 480 or more selects the fixed two-degree scale and drawLines; less
	 * selects the fitted one-degree scale and drawLinesSmall.
	 */
	public float dpHeight;
	/**
	 * Maps "<temperature>_<column>" to the temperature cell at that height and column.
	 * onCreateView fills it, and MyScrollView's draw methods read it because they need the cells'
	 * laid-out positions to place the curve.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<String, ImageView> viewCache = new HashMap<String, ImageView>();
	private int graphheight;
	/**
	 * Bottom and top of the scale in degrees, set by initTemperatureScale. Rows run from
	 * temperatureMax down in 0.1 steps while the value is still above temperatureMin.
	 */
	private double temperatureMin;
	private double temperatureMax;
	/**
	 * Set in measureWindow; onCreateView, initCycleNr and onResume all depend on it.
	 */
	private SyvanorDataProviderDB dataprov;
	/**
	 * Cycle to show. The "cycle" argument holds one less than this value, so
	 * reloadGraph(currentCycle - 1) reloads the same cycle. A value of 0 shows the empty layout.
	 */
	int currentCycle = 1;
	/**
	 * Static manager used by the day popup's edit button to start its transaction.
	 */
	private static FragmentManager fragmentManager;
	/**
	 * Number of cycles from the data provider. The right-edge reload in MyScrollView can only fire
	 * while this exceeds currentCycle.
	 */
	private int cycleCount;
	/**
	 * True once the empty layout was returned. onPause and onResume then skip all scroll view
	 * work, because scrollView was never created.
	 */
	boolean empty=false;
	private MyScrollView scrollView;

	/**
	 * Request code passed when storage permission is requested before a PDF export.
	 */
	public static int GRAPH_PDF_PERMISSION_CODE = 1;
	/**
	 * Static flag that onResume reads and clears. When it is set, onResume shows the PDF saved in
	 * the two fields below instead of positioning the graph.
	 */
	public static boolean showPdfAfterPermissionDialog;
	/**
	 * List position and parent view id of the pending PDF. They are saved before the permission
	 * request so that showPdf can finish the export later.
	 */
	private int showPdfCurrentPosition;
	private int showPdfCurrentViewId;
	/**
	 * Fahrenheit preference as it was when the graph was built; onResume reloads the graph when
	 * the stored setting differs.
	 */
	private int useFahrenheit;

	/**
	 * Runs before the fragment is attached. The static activity keeps any host set by an earlier
	 * instance, and currentCycle starts from the cycle number of today's day, which measureWindow
	 * replaces when arguments are present.
	 */
	public GraphFragment(){
		if (activity ==null)
			activity = this.getActivity();

		SyvanorDataProviderDB dataprov = SyvanorDataProviderDB.getSimpleUniqueInstance(activity);
		currentCycle = dataprov.getDayAt(SyvanorDay.getTodayNumber()).getCycleNumber();
	}

	/**
	 * Builds the whole view tree on each call. The order matters: initTemperatureScale and
	 * initDayTable read daysList, initDayTable fills topRow, and addMyViews needs cycleNr and
	 * tempIndex to exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GraphFragment.activity = this.getActivity();
		// Kept in the static field so the popup button in GraphClickListener can start a
		// transaction.
		fragmentManager = this.getFragmentManager();
		
		// Must run first, because it reads the cycle from the arguments, sets dataprov and
		// computes the row heights used by every LayoutParams below.
		measureWindow(savedInstanceState);
		
		
		int i, j;
		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								tempheight);
		LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
								getResources().getDimensionPixelSize(R.dimen.graph_cell_width),
								tempheight);
		
		// When currentCycle is 0 there is nothing to draw: the empty layout is returned, and no
		// scroll view, cache or labels are built.
		if(currentCycle==0){
			empty = true;
			return inflater.inflate(R.layout.empty, null);
		}
		else{
			
			SyvanorCycle cycle = dataprov.getCycle(currentCycle,true);
			SyvanorDay day = dataprov.getDayAt(cycle.firstdayPos);
			SyvanorDay lastday = null;
			boolean hasFutureDays = false;
			// The next cycle's first day bounds this cycle. If there is no later cycle, or it does
			// not start after this one, the columns run up to today and the remaining padding
			// columns count as future days.
			SyvanorCycle cycle2 = dataprov.getCycle(currentCycle+1,true,false);
			if((cycle2 != null) && (cycle2.firstdayPos > day.dayPos)){
				lastday = dataprov.getDayAt((short)(cycle2.firstdayPos-1));
				hasFutureDays=false;
			}
			else{
				lastday = dataprov.getDayAt(SyvanorDay.getTodayNumber());
				hasFutureDays = true;
			}
			daysList = new ArrayList<SyvanorDay>();
			phaseList = new ArrayList<Short>();
			// Each day is fetched once, and its phase is kept alongside it at the same index.
			for (short dayPos = day.dayPos; dayPos <= lastday.dayPos; dayPos++) {

				day = dataprov.getDayAt(dayPos);
				daysList.add(day);
				phaseList.add(day.getOutputVar(1));

			}
			// At least 30 columns are drawn. For example, 12 recorded days give 30 columns, of
			// which 18 are blank and are tagged as future when hasFutureDays is set.
			int cycleLength = daysList.size();
			if(cycleLength<30){
				cycleLength = 30;
			}
			
			// Must follow the day loop, because on small screens the scale is fitted to these
			// days' temperatures.
			initTemperatureScale();
			
			int cycleNumber = cycle.cycle_nb;
			
			
			TableLayout graph = new TableLayout(activity);

			graph.setShrinkAllColumns(false);
			graph.setStretchAllColumns(true);			

			topRow = new LinearLayout(activity); 
			topRow.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout cycleRow = new LinearLayout(activity); 
			cycleRow.setOrientation(LinearLayout.HORIZONTAL);
			
			initCycleNr(cycleNumber);		
			
			initDayTable(cycleLength);
			
			LinearLayout row;
			ImageView imv;
			SyvanorDay syvanorDay = null;
			short phase;
			// Same height as the day cells in initDayTable and the cycleNr box in addMyViews, so
			// the header row and the cycle number line up.
			TableLayout.LayoutParams row_params = new TableLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					iconheight+emptyscreensize/2+emptyscreensize/4, 1.0f);
			graph.addView(topRow, row_params);

			
			// These flags carry the phase-border state from column to column. They are reset at
			// the start of each row, so every row computes the same pattern.
			double currentTemp = temperatureMax;
			boolean openLightBlue = true;
			boolean openRosa = true;
			boolean openBlue = false;

			tempIndex = new LinearLayout(activity); 
			tempIndex.setOrientation(LinearLayout.VERTICAL);

			DecimalFormat dfo = new DecimalFormat("00.00");
			DecimalFormatSymbols decimalFormatSymbols = dfo.getDecimalFormatSymbols();
			decimalFormatSymbols.setDecimalSeparator('.');
			decimalFormatSymbols.setGroupingSeparator(',');
			dfo.setDecimalFormatSymbols(decimalFormatSymbols);
			
			// Saved in the field so that onResume can tell whether the unit setting changed.
			useFahrenheit = dataprov.getPreferences().getInt("useFahrenheit");
			// Labels are two rows tall because only every second row gets one.
			LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(R.dimen.graph_temp_width),
					tempheight*2);
			
			// One row per 0.1 degree from temperatureMax down, stopping once currentTemp reaches
			// temperatureMin. The fixed 37.6 to 35.6 scale gives 20 rows, 37.6 through 35.7,
			// matching the 20 rows measureWindow reserves. i starts at 2 so that the top row gets
			// a label.
			for (i = 2; currentTemp > temperatureMin; i++) {
			row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			//Column Name


			TextView tempView = new TextView(activity);
			tempView.setGravity(Gravity.CENTER);

			tempView.setBackgroundResource(R.drawable.graphborder_white);

			// Even i only, so labels fall on 37.6, 37.4 and so on, each one covering its own row
			// and the next.
			if (i % 2 == 0) {
				String tempString = HelperUtil.formatTemprature(currentTemp, useFahrenheit==1);

				tempView.setText(tempString);
				tempView.setTextSize(getResources().getDimension(R.dimen.graph_cell_text_size));
				tempIndex.addView(tempView,tempParams);
			}

			//Scrollable 
			openLightBlue = true;
			openRosa = true;
			openBlue = false;
			for (j = 0; j < cycleLength; j++) {
				imv = new ImageView(activity);
				if (j < daysList.size()) {
					syvanorDay = daysList.get(j);
					phase = phaseList.get(j);
					// Phase 0 and unknown values leave the cell without a background. Phase 4
					// opens the blue state, so the first phase 3 or phase 5 day after it gets the
					// combined border and clears its flag, while later days of that phase get the
					// plain border. The same switch is repeated for the icon rows below, and both
					// copies must change together.
					switch (phase) {
					case 0:
						break;

					case 1:
						imv.setBackgroundResource(R.drawable.graphborder_rosa);
						openBlue = false;
						if (openRosa && openBlue) {
							imv.setBackgroundResource(R.drawable.graphborder_lightblue_rosa);
							openRosa = false;
						} else {
							imv.setBackgroundResource(R.drawable.graphborder_rosa);
						}
						openLightBlue = true;
						break;

					case 2:
						imv.setBackgroundResource(R.drawable.graphborder_lightblue);
						openLightBlue = true;
						openRosa = true;
						break;

					case 3:
						if (openLightBlue && openBlue) {
							imv.setBackgroundResource(R.drawable.graphborder_lightblue_yellow);
							openLightBlue = false;
						} else {
							imv.setBackgroundResource(R.drawable.graphborder_yellow);
						}
						openRosa = true;
						openBlue = false;
						break;

					case 4:
						imv.setBackgroundResource(R.drawable.graphborder_blue);
						openLightBlue = true;
						openRosa = true;
						openBlue = true;
						break;
					case 5:
						if (openRosa && openBlue) {
							imv.setBackgroundResource(R.drawable.graphborder_lightblue_rosa);
							openRosa = false;
						} else {
							imv.setBackgroundResource(R.drawable.graphborder_rosa);
						}
						openLightBlue = true;
						openBlue = false;
						break;
					default:
						break;
					}
					// The day object tag lets GraphClickListener open the popup for this column.
					imv.setTag(R.id.syvanor_day_tag,syvanorDay);
				} else {
					imv.setBackgroundResource(R.drawable.graphborder_white);
					// Blank columns are marked as future only when the cycle runs up to today. In
					// a finished cycle they stay untagged, and tapping them does nothing.
					if(hasFutureDays){
						imv.setTag(R.id.day_in_future_tag,"yes");
					}
				}
				// This key must equal the one the draw methods build from
				// SyvanorDay.getTemperatureHuman(...)+"_"+column. For example, currentTemp 36.5 at
				// column 3 gives "36.50_3".
				String tag = currentTemp+"0_"+j;
				viewCache.put(tag, imv);
				// Each cell gets its own listener instance; the listener reads everything it needs
				// from the tapped view's tags.
				imv.setOnClickListener(new GraphClickListener());
				row.addView(imv, cellParams);
			}
			graph.addView(row, scrollViewParams);
			// Steps down 0.1 and rounds to two decimals, so 37.6 becomes exactly 37.5 and the
			// cache keys stay in the short form that the draw methods rebuild.
			currentTemp = ((double) ((int) Math.round((currentTemp - 0.1) * 100)))/100;
			}
			
			// The grey bar is a quarter of the spare height. An equal bar is added to the label
			// column so the icon rows stay aligned on both sides.
			LinearLayout grey1 = new LinearLayout(activity);
			grey1.setBackgroundResource(R.color.graphborder);
			graph.addView(grey1,new TableLayout.LayoutParams(
		                    LinearLayout.LayoutParams.FILL_PARENT, emptyscreensize/4));
					

			LinearLayout grey2 = new LinearLayout(activity);
			grey2.setBackgroundResource(R.color.graphborder);
			tempIndex.addView(grey2,new TableLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, emptyscreensize/4));
				
			
			
			// Height of every icon row. Graph cells use rowParams with the cell width, and the
			// header icons use indexParams with the label column width, so both sides keep the
			// same row height.
			LinearLayout.LayoutParams symptomRowParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					iconheight);
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(R.dimen.graph_cell_width),
					iconheight);
			LinearLayout.LayoutParams indexParams = new LinearLayout.LayoutParams(
					getResources().getDimensionPixelSize(R.dimen.graph_temp_width),
					iconheight);
			// Seven icon rows: flow, peak/breastfeeding, mucus, sensation/cervix, intercourse,
			// incidences, remark. The header images set here must stay in the same order as the
			// cases below that draw each day's icon.
			for (i = 0; i < 7; i++) {

				row = new LinearLayout(activity);

				row.setOrientation(LinearLayout.HORIZONTAL);
				//Column Name
				imv = new ImageView(activity);
				switch (i) {
				case 0:
					imv.setImageResource(R.drawable.regle_max);
					break;
				case 1:
					imv.setImageResource(R.drawable.doering_jour_sommet);
					break;
				case 2:
					imv.setImageResource(R.drawable.elixir_max);
					break;
				case 3:
					imv.setImageResource(R.drawable.ressenti_sec_arrondi);
					break;
				case 4:
					imv.setImageResource(R.drawable.rapport_non_protege);
					break;
				case 5:
					imv.setImageResource(R.drawable.gris_nuage);
					break;
				case 6:
					imv.setImageResource(R.drawable.note);
					break;
				}
				imv.setBackgroundResource(R.drawable.graphborder_white);

				imv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				tempIndex.addView(imv,indexParams);
				//Scrollable
					int consecutive_allaitement = 0;
					// Reset so that the icon-row backgrounds match the temperature rows column for
					// column.
					openLightBlue = true;
					openRosa = true;
					openBlue = false;
					for (j = 0; j < cycleLength; j++) {
						imv = new ImageView(activity);
						imv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						if (j < daysList.size()) {
							syvanorDay = daysList.get(j);
							phase = phaseList.get(j);
							imv.setTag(R.id.syvanor_day_tag,syvanorDay);
							switch (phase) {
							case 0:
								break;
							case 1:
								imv.setBackgroundResource(R.drawable.graphborder_rosa);
								openBlue = false;
								if (openRosa && openBlue) {
									imv.setBackgroundResource(R.drawable.graphborder_lightblue_rosa);
									openRosa = false;
								} else {
									imv.setBackgroundResource(R.drawable.graphborder_rosa);
								}
								openLightBlue = true;
								break;

							case 2:
								imv.setBackgroundResource(R.drawable.graphborder_lightblue);

								openLightBlue = true;
								openRosa = true;
								break;

							case 3:
								if (openLightBlue && openBlue) {
									imv.setBackgroundResource(R.drawable.graphborder_lightblue_yellow);
									openLightBlue = false;
								} else {
									imv.setBackgroundResource(R.drawable.graphborder_yellow);
								}
								openRosa = true;
								openBlue = false;
								break;

							case 4:
								imv.setBackgroundResource(R.drawable.graphborder_blue);
								openLightBlue = true;
								openRosa = true;
								openBlue = true;
								break;
								
							case 5:
								if (openRosa && openBlue) {
									imv.setBackgroundResource(R.drawable.graphborder_lightblue_rosa);
									openRosa = false;
								} else {
									imv.setBackgroundResource(R.drawable.graphborder_rosa);
								}
								openLightBlue = true;
								openBlue = false;
								break;
							default:
								break;
							}
						} else {
							imv.setBackgroundResource(R.drawable.graphborder_white);
							if(hasFutureDays){
								imv.setTag(R.id.day_in_future_tag,"yes");
							}
							// Cleared so that the icon switch below is skipped for blank columns.
							syvanorDay = null;
						}

						// rowParams go on the view itself because row.addView below is called
						// without params.
						imv.setLayoutParams(rowParams);
						
						if (syvanorDay != null) {
					
							short state = 0;
							// Several cases call setImageResource more than once. The last call
							// wins, so the order of the checks inside each case decides which icon
							// shows.
							switch (i) {
							case 0:
								// Input var 0 values 1 to 3 pick the small, medium or full flow
								// icon; 0 leaves the cell empty.
								state = syvanorDay.getInputVar(0);
								switch (state) {
								case 0:
									break;

								case 1:
									imv.setImageResource(R.drawable.regle_min);
									break;

								case 2:
									imv.setImageResource(R.drawable.regle_moyen);
									break;

								case 3:
									imv.setImageResource(R.drawable.regle_max);
									break;
								}
								break;
							case 1:
								// The billings icon is this row's default, and any icon set below
								// replaces it.
								if (cycle.billings) {
									imv.setImageResource(R.drawable.nb_billing);
								}
								// Output var 4 values 1 to 3 draw their icon and set drawn, which
								// stops the breastfeeding icons below from replacing it.
								state = syvanorDay.getOutputVar(4);
								boolean drawn=false;

								switch (state) {
								case 0:
									break;

								case 1:
									imv.setImageResource(R.drawable.doring_rotzer_small);
									drawn=true;
									break;

								case 2:
									imv.setImageResource(R.drawable.doring_rotzer);
									drawn=true;
									break;

								case 3:
									imv.setImageResource(R.drawable.doring_rotzer);
									drawn=true;
									break;
								}

								// Input var 6 values 1, 2 and 4 persist into later days whose
								// value is 0, while 0 and 3 end the run. For example, 2 on day 5
								// followed by zeros on days 6 to 8 shows the partial icon on all
								// four days.
								state = syvanorDay.getInputVar(6);
								// an unset day continues the previous breastfeeding / premenopause state
								if (consecutive_allaitement>0 && state==0){
									state = (short) consecutive_allaitement;
								}
								switch (state) {
								case 0:
									consecutive_allaitement = 0;
									break;

								case 1:
									if(!drawn){
										imv.setImageResource(R.drawable.allaitement);
									}
									consecutive_allaitement = 1;
									break;

								case 2:
									if(!drawn){
										imv.setImageResource(R.drawable.allaitement_partiel);
									}
									consecutive_allaitement = 2;
									break;

								case 3:
									consecutive_allaitement = 0;
									break;

								case 4:
									if(!drawn)
										imv.setImageResource(R.drawable.premenaupose);
									consecutive_allaitement = 4;
									break;
								}
								// An output var 3 above 0 and other than 4 overrides every icon
								// set earlier in this cell; the value 3 picks the light variant.
								if((syvanorDay.getOutputVar(3)>0) && (syvanorDay.getOutputVar(3)!=4)) {
									if(syvanorDay.getOutputVar(3)==3){
										imv.setImageResource(R.drawable.jour_sommet_light);
									}
									else{
										imv.setImageResource(R.drawable.jour_sommet);
									}
								}
								break;

							case 2:
								// Input var 1 values 1 to 4 map to four mucus icons; other values
								// leave the cell empty.
								state = syvanorDay.getInputVar(1);
								switch (state) {
								case 0:
									break;

								case 1:
									imv.setImageResource(R.drawable.elixir_min);
									break;

								case 2:
									imv.setImageResource(R.drawable.elixir_max);
									break;

								case 3:
									imv.setImageResource(R.drawable.elixir_jaune);
									break;

								case 4:
									imv.setImageResource(R.drawable.rien);
									break;
								}
								break;

							case 3:
								// Input var 4 holds either a sensation (1 to 3) or a cervix value
								// (11 to 13) in the same field, so one row shows both kinds.
								state = syvanorDay.getInputVar(4);
								switch (state) {
								case 0:
									break;

								case 1:
									imv.setImageResource(R.drawable.ressenti_sec_arrondi);
									break;

								case 2:
									imv.setImageResource(R.drawable.ressenti_humide_arrondi);
									break;

								case 3:
									imv.setImageResource(R.drawable.ressenti_lubrifie_arrondi);
									break;

								case 11:
									imv.setImageResource(R.drawable.col_bas_arrondi);
									break;

								case 12:
									imv.setImageResource(R.drawable.col_moyen);
									break;

								case 13:
									imv.setImageResource(R.drawable.col_haut_arrondi);
									break;
								}
								break;
							case 4:
								// Input var 5 values 1 and 2 pick the two intercourse icons.
								state = syvanorDay.getInputVar(5);
								switch (state) {
								case 0:
									break;

								case 1:
									imv.setImageResource(R.drawable.rapport_non_protege);
									break;

								case 2:
									imv.setImageResource(R.drawable.rapport_protege);
									break;
								}
								break;
							case 5:
								
								// Both checks are made: a day that reports incidences with an
								// empty array gets no cloud icon.
								if(syvanorDay.hasIncidences() && syvanorDay.getAllIncidences().length>0){
									imv.setImageResource(R.drawable.gris_nuage);
								}
								break;
							case 6:
								// hasRemark alone is not enough; an empty remark string draws
								// nothing.
								if(syvanorDay.hasRemark() && !("".equals(syvanorDay.getRemark()))){
									String remark = syvanorDay.getRemark();
									// Short remarks starting with "#:" are mood codes, and their
									// third character picks the face. Any other character leaves
									// the cell empty. Longer or other remarks, and "#:" alone, show
									// the note icon.
									if(remark.startsWith("#:") && remark.length() > 2 && remark.length()<=5){
										switch (remark.charAt(2)) {
										case '|':
											imv.setImageResource(R.drawable.mhm);
											break;
										case '(':
											imv.setImageResource(R.drawable.sad);
											break;
										case ')':
											imv.setImageResource(R.drawable.happy);
											break;
										}
									}else{
										imv.setImageResource(R.drawable.note);
									}
									
								}
								break;
							default:
								break;
							}
						}
						// Icon cells share the temperature cells' click behaviour, including the
						// future-day tag set above.
						imv.setOnClickListener(new GraphClickListener());
						row.addView(imv);
					}

					graph.addView(row, symptomRowParams);
				}
			
			// Scroll view, relative layout and graph are wired up here. addMyViews must run before
			// the RIGHT_OF rule, because it gives cycleNr the id that the rule refers to.
			scrollView = new MyScrollView(activity);		

			MyRelativeLayout relativeLayout = new MyRelativeLayout(activity);		
			relativeLayout.addMyViews();	

			RelativeLayout.LayoutParams paramsForScrollView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);	
			paramsForScrollView.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// The graph sits to the right of the cycle number box and fills the rest of the
			// layout; addMyViews places the label column below cycleNr.
			paramsForScrollView.addRule(RelativeLayout.RIGHT_OF,cycleNr.getId());

			relativeLayout.addView(scrollView, paramsForScrollView);


			// The graph goes inside the custom scroll view, whose draw override paints the curve
			// over the cells once they are laid out.
			scrollView.addView(graph);
			return relativeLayout;
		}
	}

	/**
	 * Builds the cycle number box and its picker. The picker's list of labels is built once here,
	 * and the dialog itself is rebuilt on every tap.
	 */
	private void initCycleNr(int cycleNumber) {
		cycleNr = new TextView(activity);
		cycleNr.setGravity(Gravity.CENTER);
		cycleNr.setText(Integer.toString(cycleNumber));
		cycleNr.setCompoundDrawablesWithIntrinsicBounds(R.drawable.le_cycle, 0, 0, 0);
		cycleCount = dataprov.getCycleCount();
		cycleNr.setTextSize(getResources().getDimension(R.dimen.graph_cyclenb_text_size));

		// Three-digit numbers get smaller text. Right padding shrinks as the number grows: 45 px
		// for one digit, 10 for two digits, none for three.
		if(cycleNumber>99){
			cycleNr.setTextSize(getResources().getDimension(R.dimen.graph_cyclenb_text_size_small));
			cycleNr.setPadding(0,0,0,0);
		}

		else if (cycleNumber > 9) {
			cycleNr.setPadding(0,0,10,0);
		} else {
			cycleNr.setPadding(0,0,45,0);

		}

		cycleNr.setTypeface(null, Typeface.BOLD);
		cycleNr.setTextColor(getResources().getColor(R.color.backgroundItemPressed));
		cycleNr.setBackgroundResource(R.drawable.graphborder_white);

		// Each label shows the cycle number k+1 and its day count; cycles with zero days are left
		// out.
		final ArrayList<String> lst = new ArrayList<String>();
		for(int k=0; k<cycleCount;k++){
			if(HelperUtil.getCycleDays(k,activity)>0){
				lst.add(getResources().getString(R.string.s1149) + " " + Integer.toString(k+1) + "  (" +  HelperUtil.getCycleDays(k,activity) + " " + getResources().getString(R.string.s1542) +")");
			}
		}
		cycleNr.setOnClickListener(new View.OnClickListener() {
			// Assigned by builder.show() below. The row click listeners read it only after the
			// dialog is showing, so it is set by then.
			AlertDialog alertDialog;
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				// Each row has two targets: the cycle label reloads the graph for that cycle, and
				// the PDF label exports it.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,R.layout.cycle_popup_textview_pdf, lst){
					@Override
					public View getView(final int position, View convertView,
							ViewGroup parent) {
						View view;
						// Reuses the recycled row view when the list passes one in.
						if(convertView==null){
							view = activity.getLayoutInflater().inflate(R.layout.cycle_popup_textview_pdf, null);
						}else{
							view = convertView;
						}
						TextView cycleView = (TextView) view.findViewById(R.id.cycle_nb_days);
						cycleView.setText(getItem(position));
						cycleView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
								// The list position goes in as the cycle argument, which
								// measureWindow turns into currentCycle by adding one.
								reloadGraph(position);
							}
						});
						TextView pdfView = (TextView) view.findViewById(R.id.cycle_pdf);
						pdfView.setText("PDF");
						pdfView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// When the no_premium_account preference is true, only a toast is
								// shown and the dialog stays open.
								boolean noPremiumAccount = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("no_premium_account",false);
								if(noPremiumAccount){
									Toast.makeText(activity, R.string.no_premium_account, Toast.LENGTH_LONG).show();
								}
								else{
									alertDialog.dismiss();
									// Both values are saved before any permission request, because
									// the export may finish later in showPdf, after this listener
									// has returned.
									showPdfCurrentPosition = position;
									showPdfCurrentViewId = ((ViewGroup)(GraphFragment.this.getView().getParent())).getId();
									// Runtime permission checks exist only from API 23 on; older
									// versions go straight to the export.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										if(ContextCompat.checkSelfPermission(activity,
												Manifest.permission.WRITE_EXTERNAL_STORAGE)
												!= PackageManager.PERMISSION_GRANTED) {
											// The request goes through the parent activity, and
											// nothing is exported here. The export continues later
											// in onResume through showPdf, if
											// showPdfAfterPermissionDialog is set by then.
											activity.getParent().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},GRAPH_PDF_PERMISSION_CODE);
										}
										else {
											String pdfURL = HelperUtil.getCyclePdfLink(showPdfCurrentPosition, activity);
											PDFUtil pdf = new PDFUtil(activity.getParent(), activity);
											pdf.showPDF(pdfURL, String.valueOf(showPdfCurrentPosition + 1), showPdfCurrentViewId, getFragmentManager());
										}
									}
									else {
										String pdfURL = HelperUtil.getCyclePdfLink(showPdfCurrentPosition, activity);
										PDFUtil pdf = new PDFUtil(activity.getParent(), activity);
										pdf.showPDF(pdfURL, String.valueOf(showPdfCurrentPosition + 1), showPdfCurrentViewId, getFragmentManager());
									}
								}
							}
						});
						return view;
					}
				};
				// The adapter gets a null listener because each row's text views handle their own
				// clicks.
				builder.setAdapter(adapter, null);
				builder.setTitle(getResources().getString(R.string.choose_cyclenr));

				alertDialog = builder.show();
			}
		});
	}


	/**
	 * Resumes the PDF request saved in initCycleNr once permission has been handled. onResume
	 * calls it when showPdfAfterPermissionDialog is set.
	 */
	private void showPdf() {
		String pdfURL = HelperUtil.getCyclePdfLink(showPdfCurrentPosition, activity);
		PDFUtil pdf = new PDFUtil(activity, activity);
		pdf.showPDF(pdfURL, String.valueOf(showPdfCurrentPosition + 1), showPdfCurrentViewId, getFragmentManager());

	}

	/**
	 * Fills topRow with one day-number cell per column, numbered from 1. Cells of recorded days
	 * are tagged with their SyvanorDay, and GraphClickListener finds them again with
	 * findViewWithTag. Weekend days get their own backgrounds, and padding columns get no
	 * background.
	 */
	private void initDayTable(int cycleLength) {
		int i;
		TextView tv;
		SyvanorDay syvanorDay;
		
		 int width = getResources().getDimensionPixelSize(R.dimen.graph_cell_width);
		 // Same height as row_params in onCreateView and the cycleNr box in addMyViews.
		 int height = iconheight+emptyscreensize/2+emptyscreensize/4;
		LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
				width,
				height);

		float textSize = getResources().getDimension(R.dimen.graph_day_text_size);
		
		for (i = 0; i < cycleLength; i++) {
			tv = new TextView(activity); 
			tv.setGravity(Gravity.CENTER);
			tv.setText(Integer.toString(i + 1));
			if (i < daysList.size()) {
				syvanorDay = daysList.get(i);
				tv.setTag(syvanorDay);
				Calendar cal = HelperUtil.getCalForDay(syvanorDay.dayPos);
				if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
					tv.setBackgroundResource(R.drawable.graphborder_saturday);
				} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
					tv.setBackgroundResource(R.drawable.graphborder_sunday);
				} else{
					tv.setBackgroundResource(R.drawable.graphborder_white);
				}
			}
			// From day 100 on, the smaller size is kept for all later cells, because textSize is
			// never set back.
			if(i>=99){
				textSize = getResources().getDimension(R.dimen.graph_day_text_size_smal);
			}
			tv.setTextSize(textSize);
			topRow.addView(tv, cellParams);
		}
	}

	/**
	 * Sets temperatureMin and temperatureMax. Tall screens always use 37.6 down to 35.6. Small
	 * screens fit a one-degree window to the cycle's readings, so the 10 reserved rows cover it.
	 */
	private void initTemperatureScale() {
		if (dpHeight >= 480) {
			temperatureMax = 37.6;
			temperatureMin = 35.6;
		} else {
			List<Double> temps = new ArrayList<Double>();
			for (int i = 0; i < daysList.size(); i++) {
				SyvanorDay syvanorDay = daysList.get(i);
				String temp = SyvanorDay.getTemperatureHuman(syvanorDay.getInputVar(2));
				double d = 0;
				// A reading that does not parse counts as 0.
				try {
					d = Double.valueOf(temp);
				} catch (Exception e) {
				}
				temps.add(d);
			}
			temperatureMax = HelperUtil.getMaxTemperature(temps);
			temperatureMin = HelperUtil.getMinTemperature(temps);

			// Widens a narrow range around its centre, then truncates the top to one decimal and
			// sets the bottom one degree below it. For readings of 36.4 to 36.8, the top becomes
			// 37.1 and the bottom 36.1.
			if(temperatureMax - temperatureMin < 1){
				temperatureMax = temperatureMax + (1-(temperatureMax-temperatureMin))/2;
				temperatureMin = temperatureMin - (1-(temperatureMax-temperatureMin))/2;
				temperatureMax = (double) (int) (temperatureMax*10) / 10;
				temperatureMin = temperatureMax - 1;
			} else if (temperatureMax - temperatureMin > 1){
				temperatureMax = temperatureMax - ((temperatureMax - temperatureMin)-1)/2;
				temperatureMax = (double) (int) (temperatureMax*10) / 10;
				temperatureMin = temperatureMax - 1;
			}
			// Floors for low values: a top below 35 becomes 36.3, and a bottom below 35 becomes
			// 35.
			if(temperatureMax<35){
				temperatureMax = 36.3;
			}
			if(temperatureMin<35){
				temperatureMin = 35;
			}

			// If the top times 20 truncates to an odd number, the top is raised to the next
			// multiple of 0.05 and the bottom is reset one degree below it.
			if(((int)(temperatureMax*20))%2 == 1){
				temperatureMax = ((double)(((int)(temperatureMax*20))+1)/20);
				temperatureMin = temperatureMax-1;
			}
		}
	}

	/**
	 * Reads the requested cycle, gets the data provider, and divides the screen height left after
	 * the tab bar and status bar among the rows.
	 */
	private void measureWindow(Bundle savedInstanceState) {

		// get current Cycle number
		if(this.getArguments() != null){
			// The arguments carry one less than currentCycle. Without arguments, the value set in
			// the constructor stays.
			currentCycle = this.getArguments().getInt("cycle")+1;
		}
		
		dataprov = SyvanorDataProviderDB.getSimpleUniqueInstance(activity);
		
		Rect visibleFrame= new Rect();
		// On first creation, the heights are measured from the parent activity's window and tab
		// widget, so the parent must be a TabLayoutActivity. After recreation, the values saved in
		// onSaveInstanceState are used instead, and scrollX is restored as well.
		if(savedInstanceState==null){
			Window window= activity.getParent().getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame); 
			statusBarHeight= visibleFrame.top;
			tabheight = ((TabLayoutActivity)activity.getParent()).getTabWidget().getHeight();
		}else{
			statusBarHeight = savedInstanceState.getInt("statusBarHeight");
			tabheight = savedInstanceState.getInt("tabheight");
			scrollX = savedInstanceState.getInt("scrollX");
		}
		
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);

		float density  = getResources().getDisplayMetrics().density;
		dpHeight = outMetrics.heightPixels / density;

		
		screenheight = AppHelper.getScreenHeight(activity);
		
		int remainingHeight = screenheight-tabheight- statusBarHeight;
		graphheight = remainingHeight;
		
		// Tall screens divide the height into 19 icon heights. Eight go to the seven symptom rows
		// plus the day row, and twenty half-height temperature rows take ten more, leaving one as
		// spare. For 1900 px left, the icon row is 100, the temperature row 50, and the spare 100.
		if (dpHeight >= 480) {
			iconheight = remainingHeight / 19;
			tempheight = iconheight/2;
			emptyscreensize = remainingHeight - (iconheight *8 + tempheight *20);
		} else {
			iconheight = remainingHeight / 16;
			tempheight = (int) (iconheight*0.7);
			emptyscreensize = remainingHeight -(iconheight *8 + tempheight *10);
		}
	}


	/**
	 * Saves the measured heights and the scroll position, which measureWindow reads back when the
	 * view is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		savedInstanceState.putInt("statusBarHeight", statusBarHeight);
		savedInstanceState.putInt("tabheight", tabheight);
		savedInstanceState.putInt("scrollX", scrollX);
		super.onSaveInstanceState(savedInstanceState);
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
	}
	/**
	 * Remembers the scroll offset for onResume and clears the edge counters, so a swipe to a
	 * neighbouring cycle has to start over after a pause.
	 */
	@Override
	public void onPause() {
		if(empty){
			super.onPause();
			return;
		}
		scrollX = scrollView.getScrollX();		
		scrollView.atStart=0;
		scrollView.atEnd=0;
		super.onPause();
	}
	@Override
	public void onResume() {
		// A pending PDF export takes over this resume, and the graph is not scrolled.
		if (showPdfAfterPermissionDialog) {
			showPdfAfterPermissionDialog = false;
			super.onResume();
			showPdf();
		}
		else if(empty){
			super.onResume();
			return;
		}
		else {
			final int cycleday;
			SyvanorDay today = dataprov.getDayAt(SyvanorDay.getTodayNumber());
			cycleday = today.getCycleDay();
			// The graph is scrolled towards today only when the shown cycle is today's cycle.
			if (currentCycle - 1 == today.getCycleNumber()) {

				scrollView.post(new Runnable() {
					@Override
					public void run() {
						// Fallback width, used if the dimension cannot be read.
						int cellWidth = 48;
						try {
							cellWidth = getResources().getDimensionPixelOffset(R.dimen.graph_cell_width);
						} catch (Exception e) {
							/*ignore*/
						}
						// scroll so that today stays visible with a few preceding days
						int scrollPos = cellWidth * (cycleday - 5);
						// For cycle day 12 and 48 px cells, this scrolls 336 px, so the first
						// visible column is day 8 and four days precede today.
						scrollView.scrollBy(scrollPos, 0);
					}
				});
			}

			// Reloading the same cycle rebuilds the labels and the cache keys in the new unit.
			if (dataprov.getPreferences().getInt("useFahrenheit") != useFahrenheit) {
				reloadGraph(currentCycle - 1);
			}

			super.onResume();

			// Posted after the scroll towards today, so it runs later and sets the absolute
			// position from scrollX.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(scrollX, 0);
				}
			});

			// A day passed in the arguments is scrolled to only once; resetting it to 0 stops
			// later resumes from scrolling again.
			if (this.getArguments() != null && this.getArguments().getInt("day") != 0) {
				scrollToDay(getArguments().getInt("day"));
				getArguments().putInt("day", 0);
			}
		}
	}

	/**
	 * Handles taps on temperature and icon cells by their tags. A day cell opens cycle settings
	 * when that cycle's tempMethod is 0 and otherwise opens a popup for the day. A future cell
	 * shows a short notice, and any other cell does nothing.
	 */
	public class GraphClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {		
			final SyvanorDay day = (SyvanorDay) view.getTag(R.id.syvanor_day_tag);
			if(day != null){
				if (SyvanorDataProviderDB.getSimpleUniqueInstance(activity).getCycle(day.getCycleNumber(), false).tempMethod == 0) {
					Bundle bundle = new Bundle();
					Fragment nextFrag = new CycleSettingsFragment();
					bundle.putShort("cyclenr", day.getCycleNumber());
					nextFrag.setArguments(bundle);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.graph_frame, nextFrag);
					transaction.addToBackStack(null);
					transaction.commitAllowingStateLoss();
				} else {
		
					// This matches the header day-number cell tagged in initDayTable. That cell is
					// highlighted for two seconds, and then its old background is restored.
					final View currentView = getView().findViewWithTag(day);
					final Drawable oldBackground = currentView.getBackground();
					currentView.setBackgroundResource(R.drawable.graphborder_pressed);
					
					currentView.postDelayed(new Runnable() {
						@Override
						public void run() {
							currentView.setBackgroundDrawable(oldBackground);
						}
					}, 2000);
					
					// The popup is built on the parent activity and shown at the bottom of the
					// screen.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity.getParent());
					LayoutInflater inflater = activity.getLayoutInflater();
					final View graphPopUp = inflater.inflate(
							R.layout.graph_popup, null);
					// The title combines the date, the time from input var 3, and the cycle day.
					builder.setTitle(HelperUtil.getDateForDay(day.getDayPos(), true)+"  "+SyvanorDay.getTimeHuman(day.getInputVar(3), true)+", " + getString(R.string.s2406)+" "+ day.getCycleDay());
					short motivID = day.getMotivID();
					String message = HelperUtil.getStringResource(motivID, day, getResources());
					// Falls back to the plain message when no spanned version is returned.
					SpannableString spannedMessage = HelperUtil.insertImagesIntoText(message, getResources());
					if(spannedMessage!=null)
						((TextView) graphPopUp.findViewById(R.id.tv_daymessage)).setText(spannedMessage);
					else
						((TextView) graphPopUp.findViewById(R.id.tv_daymessage)).setText(message);

					// A second message shows only when there is a second motive that differs from
					// the first.
					if(day.getMotivBID()>0 && day.getMotivBID()!=motivID){
						((TextView) graphPopUp.findViewById(R.id.tv_daymessage2)).setText(HelperUtil.getStringResource(day.getMotivBID(), day, getResources()));
					}
					builder.setView(graphPopUp);
		
					builder.setInverseBackgroundForced(true);
		
					final AlertDialog alert = builder.create();
					alert.getWindow().setGravity(Gravity.BOTTOM);
					
		
					View btn = graphPopUp
							.findViewById(R.id.button1);
					// The edit button swaps in CycleEntryFragment for this day and adds it to the
					// back stack, so back returns to the graph.
					btn.setOnClickListener(new View.OnClickListener() {
		
						@Override
						public void onClick(View v) {
		
							Bundle bundle = new Bundle();
							bundle.putShort("dayPos", day.dayPos);
							CycleEntryFragment cycleEntryFragment = new CycleEntryFragment();
							cycleEntryFragment.setArguments(bundle);
							FragmentTransaction transaction = fragmentManager
									.beginTransaction();
							transaction.replace(R.id.graph_frame, cycleEntryFragment);
							transaction.addToBackStack(null);
							transaction.commitAllowingStateLoss();
							alert.dismiss();
		
						}
					});
					alert.show();
				}
			}else if("yes".equals(view.getTag(R.id.day_in_future_tag))){
				// Uses the same popup layout, with only the future-day text and the button hidden.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity.getParent());
				LayoutInflater inflater = activity.getLayoutInflater();
				final View graphPopUp = inflater.inflate(
						R.layout.graph_popup, null);
				builder.setTitle("");
				((TextView) graphPopUp.findViewById(R.id.tv_daymessage)).setText(R.string.s2222);
				
				builder.setView(graphPopUp);
				
				builder.setInverseBackgroundForced(true);
				
				final AlertDialog alert = builder.create();
				alert.getWindow().setGravity(Gravity.BOTTOM);
				
				
				View btn = graphPopUp
						.findViewById(R.id.button1);
				btn.setVisibility(View.GONE);
				alert.show();
			}
		}
	}
	
	/**
	 * Swaps in a LoadingFragment carrying the cycle argument. The transaction is not added to the
	 * back stack, so back does not return to the previous cycle.
	 */
	public void reloadGraph(int cycle){
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		LoadingFragment newFragment = new LoadingFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("cycle", cycle);
		newFragment.setArguments(bundle);
		transaction.replace(R.id.graph_frame, newFragment);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Same as reloadGraph(int), plus a day number stored under "day".
	 */
	public void reloadGraph(int cycle, int dayNr){
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		LoadingFragment newFragment = new LoadingFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("cycle", cycle);
		bundle.putInt("day",dayNr);
		newFragment.setArguments(bundle);
		transaction.replace(R.id.graph_frame, newFragment);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Posted so that it runs after layout. The isAdded check guards getResources, which needs the
	 * fragment to be attached when the runnable finally runs.
	 */
	public void scrollToDay(final int cycleday) {

		scrollView.post(new Runnable() {
			@Override
			public void run() {
				if(isAdded()) {
					int scrollPos = getResources().getDimensionPixelOffset(R.dimen.graph_cell_width) * (cycleday - 5);
					scrollView.scrollBy(scrollPos, 0);
				}
			}
		});
	}
	

	/**
	 * Two-dimensional scroll view around the graph. It paints the temperature curve, base lines
	 * and star marks on top of its content, and turns repeated drags at either end into loading
	 * the neighbouring cycle.
	 */
	public class MyScrollView extends TwoDScrollView{
	

		public MyScrollView(Context context) {
			super(context);
			// Half the star bitmap's height and width, used to centre each star on its point.
			yChange = BitmapFactory.decodeResource(getResources(), R.drawable.etoile_cruse).getHeight()/2;
			xChange = BitmapFactory.decodeResource(getResources(), R.drawable.etoile_cruse).getWidth()/2;
			if(df==null){
				df = new DecimalFormat("00.00");
				DecimalFormatSymbols decimalFormatSymbols = df.getDecimalFormatSymbols();
				decimalFormatSymbols.setDecimalSeparator('.');
				decimalFormatSymbols.setGroupingSeparator(',');
				df.setDecimalFormatSymbols(decimalFormatSymbols);
			}
			if(paint==null){
				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.graph_line_thickness));
				// Line colour for the curve; drawBaseLine switches to green for its lines and
				// restores this colour afterwards.
				paint.setColor(Color.rgb(208, 97, 148));
				paint.setAntiAlias(true);
				paint.setStrokeCap(Paint.Cap.BUTT);	
			}
	
			etoile_cruse = BitmapFactory.decodeResource(getResources(), R.drawable.etoile_cruse);
			etoile_pleine = BitmapFactory.decodeResource(getResources(), R.drawable.etoile_pleine);

		}
		private int yChange = 0;
		private int xChange = 0;
		private float startX = 0;
		private float startY = 0;
		private float stopX = 0;
		private float stopY = 0;
		/**
		 * Raw temperature value of the day being drawn. An even value is moved down to the odd
		 * value below it, and halfValue is set.
		 */
		private byte temperatureValue;
		private Paint paint;
		private Bitmap etoile_pleine;
		private Bitmap etoile_cruse;
		private DecimalFormat df;
		private ImageView currentImageView;
		/**
		 * When set, the point is drawn half a row above the bottom edge of the looked-up row.
		 */
		private boolean halfValue;
		private boolean halfBaseValue;
		public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
	
		}
	
		public MyScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
	
		}
	
		/**
		 * Children are drawn first, then the lines over them. stopX and stopY are reset before
		 * each pass because each point starts from the previous stop, and 0 means there is no
		 * previous point.
		 */
		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);

			
			stopX = 0;
			stopY = 0;
			drawBaseLine(canvas);
			
			stopX = 0;
			stopY = 0;
			if(dpHeight < 480){
				drawLinesSmall(canvas);
			}else{
				drawLines(canvas);
			}
		}

		/**
		 * Draws the curve on small screens. Unlike drawLines, readings outside the scale are
		 * clamped: those above it go to the top edge of the top row, and those below it go to the
		 * bottom edge of mintemp's row. Clamped points get no star, and two clamped points at the
		 * same height get no flat segment between them.
		 */
		private void drawLinesSmall(Canvas canvas) {
			String key;

			byte maxtemp = HelperUtil.parseTempearture(temperatureMax);
			byte mintemp = (byte) (HelperUtil.parseTempearture(temperatureMin) + 2);

			for (int i = 0; i < daysList.size(); i++) {
				SyvanorDay day = daysList.get(i);
				halfValue = false;
				temperatureValue = day.getInputVar(2);
				// Rows exist only for odd values, so an even value is placed halfway up the row of
				// the odd value below it.
				if(temperatureValue!=0 && temperatureValue%2 == 0){
					temperatureValue--;
					halfValue=true;
				}
				key = SyvanorDay.getTemperatureHuman(temperatureValue)+"_"+i;
				currentImageView = viewCache.get(key);

				startX = stopX;
				startY = stopY;
				if (currentImageView == null) {
					// A value of zero or below means no reading, and the line breaks here.
					if(temperatureValue<=0){
						//ignore
						stopX = 0;
						stopY = 0;
					}else if(temperatureValue>maxtemp){ 
						// clamp values above the scale to the top row
						temperatureValue = maxtemp;
						
						key = SyvanorDay.getTemperatureHuman(temperatureValue)+"_"+i;
						currentImageView = viewCache.get(key);
						// The clamped point sits a quarter of a cell in from the left. stopX is
						// then moved half a cell right, so the next segment starts three quarters
						// of the way across.
						stopX = currentImageView.getLeft() + currentImageView.getWidth() / 4;
						stopY = ((View) currentImageView.getParent()).getTop();
						if(startX!=0 && stopX!=0){
							if(startY!=stopY){
								canvas.drawLine(startX, startY, stopX, stopY, paint);
							}
							stopX += currentImageView.getWidth() / 2;
						}
					}else if(temperatureValue<mintemp){
						// clamp values below the scale to the bottom row
						temperatureValue = mintemp;
						
						key = SyvanorDay.getTemperatureHuman(temperatureValue)+"_"+i;
						currentImageView = viewCache.get(key);
						stopX = currentImageView.getLeft() + currentImageView.getWidth() / 4;
						stopY = ((View) currentImageView.getParent()).getBottom();
						if(startX!=0 && stopX!=0 && stopY!=0){
							if(startY!=stopY){
								canvas.drawLine(startX, startY, stopX, stopY, paint);
							}
							stopX += currentImageView.getWidth() / 2;
						}
					}
				} else {
					// A reading on the scale ends at the horizontal centre of its cell, on the
					// bottom edge of its row.
					stopX = currentImageView.getLeft() + currentImageView.getWidth() / 2;
					stopY = ((View) currentImageView.getParent()).getBottom();
					if(halfValue)
						stopY -= ((View) currentImageView.getParent()).getHeight()/2;
					
					if(startX!=0 && stopX!=0 && stopY!=0)
						canvas.drawLine(startX, startY, stopX, stopY, paint);
					
					drawStar(canvas,day);
				}
			}
		}

		/**
		 * For each day whose output var 6 is above 0, draws a green horizontal line at that level,
		 * from the left edge of the column six days earlier to this day's left edge. In the first
		 * six columns the start key has a negative column and no cell, so nothing is drawn.
		 */
		private void drawBaseLine(Canvas canvas) {
			
			for (int i = 0; i < daysList.size(); i++) {
				SyvanorDay day = daysList.get(i);
				halfBaseValue = false;
				short baseLevel = day.getOutputVar(6);
				if(baseLevel>0){
					if(baseLevel%2 == 0){
						baseLevel--;
						halfBaseValue=true;
					} 
					String startKey, stopKey;

					stopKey = SyvanorDay.getTemperatureHuman(baseLevel)+"_"+i;
					currentImageView = viewCache.get(stopKey);
					if (currentImageView == null) {
						stopX=stopY=0;
						// A missing cell skips this day, after stopX and stopY are zeroed.
						continue;
					} else {
						stopX = currentImageView.getLeft();
						stopY = ((View) currentImageView.getParent()).getBottom();
						if(halfBaseValue)
							stopY -= ((View) currentImageView.getParent()).getHeight()/2;
					}
					// the base line spans the six preceding days
					startKey = SyvanorDay.getTemperatureHuman(baseLevel)+"_"+(i-6);
					currentImageView = viewCache.get(startKey);
					if (currentImageView == null) {
						startX=startY=0;
						continue;
					} else {
						startX = currentImageView.getLeft();
						startY = ((View) currentImageView.getParent()).getBottom();
						if(halfBaseValue)
							startY -= ((View) currentImageView.getParent()).getHeight()/2;
					}
					if(startX!=0 && startY!=0 && stopX!=0 && stopY!=0){
						paint.setColor(Color.rgb(50, 255, 50));
						canvas.drawLine(startX, startY, stopX, stopY, paint);
						paint.setColor(Color.rgb(208, 97, 148));
					}
				}
			}

		}

		/**
		 * Tall-screen curve. Readings with no cell, including those outside the fixed scale, break
		 * the line instead of being clamped.
		 */
		private void drawLines(Canvas canvas) {
			
			for (int i = 0; i < daysList.size(); i++) {
				SyvanorDay day = daysList.get(i);
				halfValue=false;
				temperatureValue = day.getInputVar(2);

				if(temperatureValue!=0 && temperatureValue%2 == 0){
					temperatureValue--;
					halfValue=true;
				}
				
				String key = SyvanorDay.getTemperatureHuman(temperatureValue)+"_"+i;
				currentImageView = viewCache.get(key);

				startX = stopX;
				startY = stopY;
				if (currentImageView == null) {
					stopX = 0;
					stopY = 0;
				} else {
					stopX = currentImageView.getLeft() + currentImageView.getWidth() / 2;
					stopY = ((View) currentImageView.getParent()).getBottom();
					if(halfValue)
						stopY -= ((View) currentImageView.getParent()).getHeight()/2;
					// Zero coordinates mean there is no previous point, so the first reading after
					// a gap gets a star but no segment.
					if(startX!=0 && startY!=0 && stopX!=0 && stopY!=0)
						canvas.drawLine(startX, startY, stopX, stopY, paint);
					
					drawStar(canvas,day);
				}
			}
		}
	
		/**
		 * Star 2 draws the etoile_cruse bitmap centred on the point and moves stopX a quarter of
		 * its width right, where the next segment starts. Star 1 draws the etoile_pleine bitmap,
		 * and any other value draws a small dot.
		 */
		private void drawStar(Canvas canvas, SyvanorDay day) {
			if (day.getStar() == 2){
				canvas.drawBitmap(etoile_cruse, stopX - xChange, stopY - yChange, paint);
				stopX += etoile_cruse.getWidth() / 4;
			} else if (day.getStar() == 1) {
				canvas.drawBitmap(etoile_pleine, stopX - xChange, stopY - yChange, paint);
			}else{
				canvas.drawCircle(stopX, stopY, 3, paint);
				canvas.drawPoint(stopX, stopY, paint);
			}
			
		}
	
		/**
		 * Counts of one-second ticks spent at the left and right edges. scrollTo loads a
		 * neighbouring cycle once a count passes 1 during a drag, and onPause clears both counts.
		 */
		byte atStart = 0;
		byte atEnd = 0;
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
		}
	
		/**
		 * At the left edge, when a previous cycle exists and the view is already at 0, each call
		 * schedules atStart++ one second later; once atStart exceeds 1 and a drag is in progress,
		 * the previous cycle is loaded. The right edge works the same way with atEnd, but needs a
		 * later cycle that has days. Any position between the edges resets both counters.
		 */
		@Override
		public void scrollTo(int x, int y) {
			if(x<=0 && currentCycle >1){
				if(getScrollX()==0 ){
					// repeated dragging at the left edge loads the previous cycle
					if(atStart>1 && mIsBeingDragged){
						// currentCycle - 2 as the argument shows the cycle before this one, since
						// measureWindow adds one.
						reloadGraphBack(currentCycle-2);
						this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						atStart = 0;
					}else{
						super.scrollTo(x, y); 
						super.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								atStart++;
							}
						}, 1000);
					}
				}
			} 
			else if(x>=getChildAt(0).getWidth()-getWidth() && 
					cycleCount >currentCycle && 
					HelperUtil.getCycleDays(currentCycle,activity) != 0){
				
				if(getScrollX()>=getChildAt(0).getWidth()-getWidth() ){
					// repeated dragging at the right edge loads the next cycle
					if(atEnd>1 && mIsBeingDragged){
						// currentCycle as the argument shows the next cycle, since measureWindow
						// adds one.
						reloadGraph(currentCycle);
						this.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						atEnd = 0;
					}else{
						super.scrollTo(x, y); 
						super.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								atEnd++;
							}
						}, 1000);
					}
				}
			}else{
				atEnd=0;
				atStart=0;
			}
			// The scroll is always applied, even after a reload has been started.
			super.scrollTo(x, y);
		}
	
	}
	/**
	 * Same transaction as reloadGraph(int); this is the one the left-edge swipe calls.
	 */
	protected void reloadGraphBack(int newCycleNumber) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		LoadingFragment newFragment = new LoadingFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("cycle", newCycleNumber);
		newFragment.setArguments(bundle);
		transaction.replace(R.id.graph_frame, newFragment);
		transaction.commitAllowingStateLoss();
	}
	/**
	 * Root layout, with cycleNr at the top left, the label column under it, and the graph scroll
	 * view to their right.
	 */
	public class MyRelativeLayout extends RelativeLayout{
		GestureDetector gd;
		public MyRelativeLayout(Context context) {
			super(context);
			// Lets the layout's own draw pass run, which a ViewGroup skips by default.
			setWillNotDraw(false);
		}

		public MyRelativeLayout(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		public MyRelativeLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		 /**
		  * cycleNr gets the day row's height so it lines up with topRow, and the label column
		  * fills the height below it.
		  */
		 void addMyViews(){
			 
			svtempIndex = new ScrollView(activity);
			LayoutParams paramsTemps = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.graph_temp_width),
					iconheight+emptyscreensize/2+emptyscreensize/4);
			 
			paramsTemps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			paramsTemps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			cycleNr.setId(R.id.view1);
			
			addView(cycleNr,paramsTemps);	
			
			paramsTemps = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.graph_temp_width),LayoutParams.MATCH_PARENT);
			paramsTemps.addRule(RelativeLayout.BELOW,cycleNr.getId());
			paramsTemps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			// tempIndex scrolls vertically on its own inside svtempIndex; its rows use the same
			// heights as the graph rows.
			svtempIndex.addView(tempIndex);
			addView(svtempIndex,paramsTemps);
			svtempIndex.setVerticalScrollBarEnabled(false);
			svtempIndex.setVerticalFadingEdgeEnabled(false);
			
		 }
		
	}
}
