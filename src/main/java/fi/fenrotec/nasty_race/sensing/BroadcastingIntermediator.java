/*
 * Decides whether values may be broadcast. Broadcasting is off while any reason for disabling is
 * held, and the filter methods zero or hold back values according to that state and the race.
 */
package fi.fenrotec.nasty_race.sensing;

import fi.fenrotec.nasty_race.model.Race;

import java.util.HashSet;
import java.util.Set;

@Deprecated
public class BroadcastingIntermediator {

    /**
     * Being a set, it holds a reason added twice only once, and one revoke clears it; every read
     * and write locks this object.
     */
    Set<REASONS> reasonsForDisabling = new HashSet<REASONS>();

    protected void reasonHasBeenRevoked(REASONS reason) {
        synchronized (this) {
            reasonsForDisabling.remove(reason);
        }
    }

    protected void disableBroadcasting(REASONS reason) {
        synchronized (this) {
            reasonsForDisabling.add(reason);
        }
    }

    protected boolean isBroadcastingDisabled() {
        synchronized (this) {
            return !reasonsForDisabling.isEmpty();
        }
    }

    protected boolean isBroadcastingEnabled() {
        synchronized (this) {
            return reasonsForDisabling.isEmpty();
        }
    }

    /**
     * Returns zero when broadcasting is off, when there is no race, or when the race has stopped,
     * and otherwise passes the value through; the double and int overloads follow the same rule.
     */
    protected float filterValues(float value, Race currentRace) {
        if (isBroadcastingDisabled() || (currentRace == null || currentRace.hasStopped()))
            value = 0;
        return value;
    }

    protected double filterValues(double value, Race currentRace) {
        if (isBroadcastingDisabled() || (currentRace == null || currentRace.hasStopped()))
            value = 0;
        return value;
    }

    protected int filterValues(int value, Race currentRace) {
        if (isBroadcastingDisabled() || (currentRace == null || currentRace.hasStopped()))
            value = 0;
        return value;
    }

    /**
     * Keeps the old duration only when broadcasting is off and the race has stopped, and returns
     * the new one in every other case. The race must be non-null whenever a reason is held. The
     * nested lock in isBroadcastingEnabled works because Java monitors are reentrant.
     */
    public int filterDuration(int oldDurationInMinutes, int newDurationInMinutes, Race currentRace) {
        synchronized (this) {
            if (isBroadcastingEnabled())
                return newDurationInMinutes;
            else if (currentRace.hasStopped())
                return oldDurationInMinutes;
            else
                return newDurationInMinutes;
        }
    }
    
    /**
     * Follows the same rule as filterDuration, applied to distances.
     */
    public int filterDistance(int oldDistance, int newDistance, Race currentRace) {
        synchronized (this) {
            if (isBroadcastingEnabled())
                return newDistance;
            else if (currentRace.hasStopped())
                return oldDistance;
            else
                return newDistance;
        }
    }
}
