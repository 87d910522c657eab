/*
 * Displays live driving metrics. On start it paints the last known state of the sensing object,
 * then registers for state updates and repaints its text views on each refreshState call,
 * unregistering again on stop. The views are looked up once in onCreateView, and every update
 * rewrites all of them, wrapping extreme values in parentheses.
 */
package fi.fenrotec.nasty_race.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.fenrotec.nasty_race.R;
import fi.fenrotec.nasty_race.helper.Utilities;
import fi.fenrotec.nasty_race.sensing.FullStateRefreshSensing;
import fi.fenrotec.nasty_race.sensing.SensingState;

/**
 * Metrics fragment
 */
public class MetricsFragment extends Fragment implements FullStateRefreshSensing.StateUpdateListener {

    protected int distance;

    protected int duration;

    protected double greatestSpeed;

    protected double greatestSideForce;

    private FullStateRefreshSensing sensing;

    private TextView greatestSpeedView;
    private TextView greatestSideForceView;
    private TextView distanceView;
    private TextView durationView;
    private TextView accelerationValueView;
    private TextView sideForceView;
    private TextView speedView;
    private TextView accelerationMinMax;
    private TextView accelerationUnitView;
    private TextView speedUnitView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained in onCreate, before onStart needs it for registration.
        sensing = Utilities.getSensing(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View toReturn = inflater.inflate(R.layout.metrics, container, false);
        sideForceView = (TextView)toReturn.findViewById(R.id.side_force);
        greatestSideForceView = (TextView)toReturn.findViewById(R.id.side_force_min_max);
        accelerationValueView = (TextView)toReturn.findViewById(R.id.acceleration);
        accelerationMinMax = (TextView)toReturn.findViewById(R.id.acceleration_min_max);
        accelerationUnitView = (TextView)toReturn.findViewById(R.id.acceleration_unit);
        distanceView = (TextView)toReturn.findViewById(R.id.distance);
        durationView = (TextView)toReturn.findViewById(R.id.duration);
        speedView = (TextView)toReturn.findViewById(R.id.speed);
        speedUnitView = (TextView)toReturn.findViewById(R.id.speed_unit);
        greatestSpeedView = (TextView)toReturn.findViewById(R.id.speed_max);
        return toReturn;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paints the last state first, so the views are filled before the first update arrives.
        refreshAllFields();
        sensing.requestStateUpdates(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop so that updates no longer reach the views once the
        // fragment stops.
        sensing.unregisterForStateUpdates(this);
        super.onStop();
    }

    @Override
    public void refreshState(SensingState state) {
        accelerationValueView.setText(state.getAcceleration());
        accelerationUnitView.setText(state.getAccelerationUnit());
        sideForceView.setText(state.getSideForce());
        greatestSideForceView.setText(formatGreatestValue(state.getGreatestSideForceMagnitude()));
        speedView.setText(state.getSpeed());
        greatestSpeedView.setText(state.getGreatestSpeed());
        speedUnitView.setText(state.getSpeedUnit());
        // Builds the acceleration extremes as (forward/deceleration); for example, 0.3 and 0.5
        // give "(0.3/0.5)". The 12 is only an initial capacity.
        StringBuilder sb = new StringBuilder(12);
        sb.append('(');
        sb.append(state.getGreatestForwardAcceleration());
        sb.append('/');
        sb.append(state.getGreatestDecceleration());
        sb.append(')');
        accelerationMinMax.setText(sb.toString());
        // Joins the distance and its unit with a space; for example, 12 and km give "12 km".
        distanceView.setText(new StringBuilder(String.valueOf(state.getDistance())).append(" ").append(state.getDistanceUnit()).toString());
        durationView.setText(state.getDuration());
    }

    /**
     * Wraps a value in parentheses, so "0.8" becomes "(0.8)". The capacity covers the two added
     * characters.
     */
    private static String formatGreatestValue(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('(');
        sb.append(value);
        sb.append(')');
        return sb.toString();
    }

    private void refreshAllFields() {
        refreshState(sensing.getLastSensingState());
    }
}
