package fi.fenrotec.nasty_race.main;

import fi.fenrotec.nasty_race.sensing.SensingState;

/**
 * Can be implemented by any class that needs to be updated when
 * new SensingState is received from Sensing module.
 *
 */
public interface StateUpdateable {

	/** Called when new fresh sensing state is available
	 * 
	 * @param state The newly sensed state
	 */
	void updateAllFields(SensingState state);
}
