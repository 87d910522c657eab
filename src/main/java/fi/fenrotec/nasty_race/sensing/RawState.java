/*
 * Immutable, package-private snapshot of every figure shown for a race, built once per refresh by
 * FullStateRefreshSensing and wrapped in a SensingState. Speeds come from the GPS monitor already
 * raised 5.5%; distance is whole metres.
 */
package fi.fenrotec.nasty_race.sensing;

class RawState {
	/**
	 * Holds the user's unit choice at snapshot time; the values themselves are not converted here.
	 */
	public final boolean usesSIUnits;

	/**
	 * Total duration in minutes 
	 */
	public final int duration;

	/**
	 * Total distance travelled - measured in metres.
	 */
	public final int distance;

	/**
	 * Current speed of the user - measured in metres per second.
	 */
	public final float speed;
	
	/**
	 * Largest raised speed since the last reset, in the same units as speed.
	 */
	public final float greatestSpeed;
	
	public final double acceleration;
	public final double greatestAcceleration;
	public final double greatestDecceleration;
	
	/**
	 * Live side force; FullStateRefreshSensing sets it to 0 while there is no fix or no movement.
	 */
	public final double sideForce;
	public final double greatestLeftSideForce;
	public final double greatestRightSideForce;
	
	RawState(boolean usesSIUnits, int duration, int distance, float speed, float greatestSpeed, double acceleration,
			double greatestAcceleration, double greatestDecceleration, double sideForce,
			double greatestLeftsideForce, double greatestRightsideForce) {
		super();
		
		this.usesSIUnits = usesSIUnits;
		this.duration = duration;
		this.distance = distance;
		this.speed = speed;
		this.greatestSpeed = greatestSpeed;
		this.acceleration = acceleration;
		this.greatestAcceleration = greatestAcceleration;
		this.greatestDecceleration = greatestDecceleration;
		this.sideForce = sideForce;
		this.greatestLeftSideForce = greatestLeftsideForce;
		this.greatestRightSideForce = greatestRightsideForce;
	}

	/**
	 * The all-zero state used at start-up, on reset and when the last state has expired.
	 */
	public RawState(boolean usesSIUnits) {
		this(usesSIUnits, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

}
