/*
 * Receives full SensingState snapshots and splits each one into one hook per displayed value,
 * calling the hooks in a fixed order from speed to duration. Every hook does nothing here, so
 * subclasses override the protected ones to update their views. The acceleration unit and side
 * force unit hooks are private, so subclasses cannot receive those two values.
 */
package fi.fenrotec.nasty_race.sensing;

public class StateRefresher implements FullStateRefreshSensing.StateUpdateListener {

	/**
	 * Each hook gets the state's preformatted strings with units already chosen, so overrides need
	 * no conversion.
	 */
	@Override
	public void refreshState(SensingState state) {
		refreshSpeed( state.getSpeed());
		refreshSpeedUnit( state.getSpeedUnit());
		refreshMaxSpeed( state.getGreatestSpeed());
		refreshAcceleration( state.getAcceleration());
		refreshAccelerationUnit( state.getAccelerationUnit());
		refreshGreatestForwardAcceleration( state.getGreatestForwardAcceleration());
		refreshGreatestDecceleration( state.getGreatestDecceleration());
		refreshSideForce( state.getSideForce());
		refreshSideForceUnit( state.getSideForceUnit());
		refreshGreatestLeftSideForce( state.getGreatestLeftSideForce());
		refreshGreatestRightSideForce( state.getGreatestRightSideForce());
		refreshDistance( state.getDistance());
		refreshDuration( state.getDuration());

	}

	private void refreshSideForceUnit(String sideForceUnit) {
	}

	private void refreshAccelerationUnit(String accelerationUnit) {
	}

	protected void refreshGreatestRightSideForce(String stringValue) {
		// NOP
	}

	protected void refreshGreatestLeftSideForce(String stringValue) {
		// NOP
	}

	protected void refreshSideForce(String stringValue) {
		// NOP
	}

	protected void refreshSpeed(String stringValue) {
		// NOP
	}

	protected void refreshSpeedUnit(String stringValue) {
		// NOP

	}

	protected void refreshMaxSpeed(String stringValue) {
		// NOP
	}

	protected void refreshAcceleration(String stringValue) {
		// NOP
	}

	protected void refreshGreatestForwardAcceleration( String stringValue) {
		// NOP
	}

	protected void refreshGreatestDecceleration( String stringValue) {
		// NOP
	}

	protected void refreshDistance(String stringValue) {
		// NOP
	}

	protected void refreshDistanceUnit(String stringValue) {
		// NOP
	}

	protected void refreshDuration(String stringValue) {
		// NOP
	}

}
