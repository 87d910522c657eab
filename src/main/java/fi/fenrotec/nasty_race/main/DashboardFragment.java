/*
 * Draws the driving dashboard: a meter image, animated pins for side force, acceleration and
 * speed, and four text readouts laid over it. onCreateView picks the meter artwork by unit system
 * and orientation, derives one scale factor from the screen and image sizes, and hands that scale
 * to the pin animators and text placement, so positions given in image pixels land on the scaled
 * artwork. Text readouts follow FullStateRefreshSensing state updates between onStart and onStop,
 * while the pin animators listen to sensing between onResume and onPause. onCreate must fetch the
 * sensing object and onCreateView must create the animators before those lifecycle calls use them.
 */
package fi.fenrotec.nasty_race.main;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.fenrotec.nasty_race.R;
import fi.fenrotec.nasty_race.helper.UserSettings;
import fi.fenrotec.nasty_race.helper.Utilities;
import fi.fenrotec.nasty_race.main.pinanimators.AccelPinAnimator;
import fi.fenrotec.nasty_race.main.pinanimators.SideForcePinAnimator;
import fi.fenrotec.nasty_race.main.pinanimators.SpeedPinAnimator;
import fi.fenrotec.nasty_race.sensing.FullStateRefreshSensing;
import fi.fenrotec.nasty_race.sensing.SensingState;

public class DashboardFragment extends Fragment implements
		FullStateRefreshSensing.StateUpdateListener {

	private TextView greatestLeftSideForceView;
	private TextView greatestRightSideForceView;
	private TextView greatestAccelerationView;
	private TextView distanceView;

	private SideForcePinAnimator sideForcePinAnimator;
	private AccelPinAnimator accelPinAnimator;
	private SpeedPinAnimator speedPinAnimator;

	private FullStateRefreshSensing sensing;

	private RelativeLayout pinLayout;

	private UserSettings userSettings;

	// width and height of the meter
	private double viewWidth;
	private double viewHeight;

	// amount of view height taken by the top bar and controls
	private double viewHeightDiff;

	/**
	 * Display pixels per image pixel; every offset passed to the animators and addTextView is in
	 * image pixels and is multiplied by this.
	 */
	private double scale;

	private int screenOrientation;

	private boolean isPortrait = true;

	@Override
	public void onStart() {
		super.onStart();

		// Fills the text readouts from the last known state at once, so they are not blank until
		// the next update arrives.
		refreshState(sensing.getLastSensingState());
		sensing.requestStateUpdates(this);
	}

	@Override
	public void onStop() {
		// Drops state updates and also the pin listeners that onResume registered.
		sensing.unregisterForStateUpdates(this);
		accelPinAnimator.unregisterListeners(sensing);
		sideForcePinAnimator.unregisterListeners(sensing);
		speedPinAnimator.unregisterListeners(sensing);
		super.onStop();
	}

	/**
	 * Places a readout at an offset measured from the meter image's top-right in image pixels,
	 * converting it with scale. For example, scale 0.5 and x 540 give a right margin of 270
	 * display pixels.
	 */
	private void addTextView(TextView tv, double x, double y) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) viewWidth, (int) (viewWidth * scale));

		params.rightMargin = (int) (scale * x);
		params.topMargin = (int) (scale * y);

		params.alignWithParent = true;
		tv.setLayoutParams(params);
		params.addRule(RelativeLayout.ALIGN_RIGHT);
		// The initial size given to the constructor is replaced here; the view sizes itself to its
		// text.
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		tv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
		tv.setGravity(Gravity.RIGHT);
		tv.setTextColor(Color.rgb(24, 131, 191));
		tv.setTextSize(16);

		pinLayout.addView(tv);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sensing = Utilities.getSensing(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dashboard, container, false);

		userSettings = new UserSettings(getActivity());

		Bitmap bmImg = null;
		ImageView meterView = null;

		// relative layout within which the meters and pins are drawn
		pinLayout = (RelativeLayout) view.findViewById(R.id.meterPinLayout);

		// check for orientation
		screenOrientation = getScreenOrientation();
		// A square display counts as portrait, because getScreenOrientation returns portrait when
		// width equals height.
		isPortrait = (screenOrientation == Configuration.ORIENTATION_PORTRAIT);

		// check for metric/imperial
		if (!userSettings.usesSIUnits()) {
			// imperial (mph, feets)

			if (isPortrait) {
				bmImg = BitmapFactory.decodeResource(getResources(),
						R.drawable.interface_carcas_mph);
			} else {
				bmImg = BitmapFactory.decodeResource(getResources(),
						R.drawable.v_interface_carcas_mph);
			}

			meterView = (ImageView) view.findViewById(R.id.imgMeterMph);
		} else {
			// metric (kph, meters)

			if (isPortrait) {
				bmImg = BitmapFactory.decodeResource(getResources(),
						R.drawable.interface_carcas_kmph);
			} else {
				bmImg = BitmapFactory.decodeResource(getResources(),
						R.drawable.v_interface_carcas_kmph);
			}

			meterView = (ImageView) view.findViewById(R.id.imgMeter);

		}

		meterView.setVisibility(View.VISIBLE);

		// get view dimensions minus the top bar and controls layout
		viewWidth = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		viewHeight = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight();

		View top = getActivity().findViewById(R.id.top);
		// top and controls belong to the activity's layout; measuring them explicitly gives their
		// heights even before this fragment's first layout pass.
		top.measure(View.MeasureSpec.makeMeasureSpec((int) viewWidth,
				View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(
				(int) viewHeight, View.MeasureSpec.AT_MOST));
		int mHeightTop = top.getMeasuredHeight();

		View controls = getActivity().findViewById(R.id.controls);
		controls.measure(View.MeasureSpec.makeMeasureSpec((int) viewWidth,
				View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(
				(int) viewHeight, View.MeasureSpec.AT_MOST));
		int mHeightControls = controls.getMeasuredHeight();

		viewHeightDiff = mHeightTop + mHeightControls;
		// The bars' combined height plus 20 pixels is subtracted. For example, a 1280-pixel
		// display with bars of 100 and 150 leaves 1280 - 270 - 20 = 990.
		viewHeight -= viewHeightDiff + 20;

		Log.d("NastyRace", "vwidth: " + viewWidth + ", vheight: " + viewHeight);

		double sWidth = bmImg.getWidth();
		double sHeight = bmImg.getHeight();

		Log.d("NastyRace", "swidth: " + sWidth + ", sheight: " + sHeight);

		// set scale based on current orientation and image size
		if (isPortrait) {
			// scale image by its width
			scale = viewWidth / sWidth;

			pinLayout.setLayoutParams(new LinearLayout.LayoutParams(
					(int) viewWidth, (int) (scale * sHeight)));

		} else {
			// scale image by its height
			scale = (viewHeight) / sHeight;

			pinLayout.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (scale * sWidth), (int) viewHeight));

		}

		// init text fields
		greatestLeftSideForceView = new TextView(getActivity());
		greatestRightSideForceView = new TextView(getActivity());
		greatestAccelerationView = new TextView(getActivity());
		distanceView = new TextView(getActivity());

		// side force
		double leftOrigin = 137;
		double leftEnd = -17;

		// pin positions depend on orientation
		// to correspond with the physical meter

		int w = isPortrait ? 75 : 115;
		sideForcePinAnimator = new SideForcePinAnimator(getActivity(),
				R.drawable.angle_meter_scale_pointer,
				R.drawable.angle_meter_scale_max_pointer,
				R.drawable.angle_meter_scale_max_pointer, scale, leftOrigin,
				w, leftEnd);

		// acceleration
		int forceOffset = isPortrait ? 245 : 365;
		int forceHeight = isPortrait ? 493 : 308;

		// leftOrigin is reused with a new value for each animator.
		leftOrigin = -15;
		accelPinAnimator = new AccelPinAnimator(getActivity(),
				R.drawable.tachometer_pointer, 0,
				R.drawable.tachometer_max_pointer, scale, forceOffset,
				forceHeight, leftOrigin);

		// speed
		int speedOffset = isPortrait ? 413 : 672;
		int speedHeight = isPortrait ? 147 : 52;

		leftOrigin = 164;
		speedPinAnimator = new SpeedPinAnimator(getActivity(),
				R.drawable.speedometer_pointer, 0,
				R.drawable.speedo_max_pointer, scale, speedOffset, speedHeight,
				leftOrigin);

		double offsetX = isPortrait ? 540 : 800;
		double offsetY = isPortrait ? 35 : 70;
		addTextView(greatestLeftSideForceView, offsetX, offsetY);

		offsetX = isPortrait ? 380 : 640;
		offsetY = isPortrait ? 35 : 70;
		addTextView(greatestRightSideForceView, offsetX, offsetY);

		offsetX = isPortrait ? 340 : 480;
		offsetY = isPortrait ? 530 : 330;
		addTextView(greatestAccelerationView, offsetX, offsetY);

		// The distance readout keeps the same horizontal offset in both orientations.
		offsetX = 150;
		offsetY = isPortrait ? 350 : 250;
		addTextView(distanceView, offsetX, offsetY);

		// The pins are added after the text views, so they are drawn on top of them.
		sideForcePinAnimator.addViews(pinLayout);
		accelPinAnimator.addViews(pinLayout);
		speedPinAnimator.addViews(pinLayout);

		return view;
	}

	private int getScreenOrientation() {

		final Display display = getActivity().getWindowManager()
				.getDefaultDisplay();
		final int orientation;
		// a square display counts as portrait
		if (display.getWidth() == display.getHeight()) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		} else {
			if (display.getWidth() < display.getHeight()) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	@Override
	public void onResume() {
		super.onResume();

		// register listeners
		FullStateRefreshSensing sensing = Utilities.getSensing(this);

		// Depends on onCreateView having created the animators.
		speedPinAnimator.registerListeners(sensing);
		accelPinAnimator.registerListeners(sensing);
		sideForcePinAnimator.registerListeners(sensing);
	}

	@Override
	public void onPause() {
		super.onPause();

		// unregister listeners
		FullStateRefreshSensing sensing = Utilities.getSensing(getActivity());

		speedPinAnimator.unregisterListeners(sensing);
		accelPinAnimator.unregisterListeners(sensing);
		sideForcePinAnimator.unregisterListeners(sensing);
	}

	@Override
	public void refreshState(SensingState state) {
		greatestLeftSideForceView.setText(state.getGreatestLeftSideForce());
		greatestRightSideForceView.setText(state.getGreatestRightSideForce());
		greatestAccelerationView
				.setText(state.getGreatestForwardAcceleration());
		distanceView.setText(state.getDistance());
	}

}
