/*
 * Host stand-in (Robolectric): GPS status listeners for LocationManager. Robolectric's own shadow
 * refuses them above API 30; this one keeps them and can send them GPS status events.
 */
package fi.fenrotec.host;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

	private final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<GpsStatus.Listener>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		if (!gpsStatusListeners.contains(listener))
			gpsStatusListeners.add(listener);
		// Always succeeds here; the real one throws SecurityException without fine-location
		// permission.
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}

	/** Sends a GpsStatus event, such as GPS_EVENT_FIRST_FIX, to every listener. */
	public void sendGpsStatus(int event) {
		for (GpsStatus.Listener listener : new ArrayList<GpsStatus.Listener>(gpsStatusListeners))
			listener.onGpsStatusChanged(event);
	}
}
