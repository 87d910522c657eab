/*
 * Hosts the race screen: a content container that swaps between fragments, a row of navigation
 * buttons, and a toggle that starts and stops the sensing object held by the application. onCreate
 * wires things in a fixed order, because later steps read what earlier ones store in the
 * VIEW_STATE constants: the fragments first, then the click targets, then the restored state.
 * Switching tabs and toggling the race both require a logged-in driver, and starting a race also
 * requires enabled GPS and an accepted EULA. Stopping a race asks whether to keep location data,
 * then uploads the local database and wipes it only after a successful upload. Analytics sessions
 * follow onStart and onStop.
 */
package fi.fenrotec.nasty_race.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import fi.fenrotec.nasty_race.NastyRaceApplication;
import fi.fenrotec.nasty_race.R;
import fi.fenrotec.nasty_race.backend.AsyncDatabaseUploader;
import fi.fenrotec.nasty_race.backend.AsyncLoggedInBackendCall;
import fi.fenrotec.nasty_race.backend.AsyncLoggedInBackendGetCall;
import fi.fenrotec.nasty_race.backend.DatabaseUploadParams;
import fi.fenrotec.nasty_race.backend.Response;
import fi.fenrotec.nasty_race.db.DatabaseHelper;
import fi.fenrotec.nasty_race.helper.NotificationDialogBuilder;
import fi.fenrotec.nasty_race.helper.Utilities;
import fi.fenrotec.nasty_race.model.UserInfo;
import fi.fenrotec.nasty_race.sensing.FullStateRefreshSensing;

import java.util.HashMap;
import java.util.Map;

/**
 * Main activity of the Nasty Race application.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Dialog to show for EULA.
     */
    protected static final int EULA_DIALOG = 0;

    /**
     * New fragment instances are created on every onCreate; the same objects are stored in
     * VIEW_STATE and used as keys in fragmentKeys.
     */
    protected MetricsFragment metrics;
    protected DashboardFragment dashboard;
    protected BadgesFragment badges;
    protected SettingsFragment settings;

    /**
     * The navigation view whose icon and status are shown selected. It is null while GREETINGS is
     * active, since that state has no button.
     */
    protected View currentlySelected;

    /**
     * Maps each navigation fragment to the analytics event logged when it is opened. GREETINGS has
     * no entry and cannot be reached by a click.
     */
    private Map<Fragment, String> fragmentKeys = null;

    private ImageView toggleRaceButton;
    private ImageView gpsIndicator;

    /**
     * Progress dialog of the running upload; it is set back to null once the upload result is
     * handled.
     */
    private ProgressDialog progressDialog;
    private NastyRaceApplication application;
    private FullStateRefreshSensing sensing;
    private View toggleRace;
    /**
     * Kept so that onDestroy can remove exactly the listener this instance added to the sensing
     * object.
     */
    private FullStateRefreshSensing.GpsLockListener gpsLockListener;
    private View gpsIndicatorView;

    private static final String STATE = "state";

    /**
     * The VIEW_STATE the container shows; it is saved by ordinal and restored in initViewState.
     */
    private VIEW_STATE currentState;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the ordinal is stored, so the order of the VIEW_STATE constants decides how a saved
        // number maps back to a state; for example, 1 restores DASHBOARD.
        outState.putInt(STATE, currentState.ordinal());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("NastyRace", "MainActivity.onCreate");
        setContentView(R.layout.main);
        View topView = findViewById(R.id.top);
        topView.setKeepScreenOn(true);

        // The order matters. initFragmentSwitching captures the fragments set by initFragments,
        // setCurrentlyActiveFragment needs both currentState and the clickable views registered by
        // initSwitching, and the analytics keys must be the same fragment objects.
        initMembers();
        initFragments();
        initFragmentFlurryKeys();
        initFragmentSwitching();
        initViewState(savedInstanceState);
        setCurrentlyActiveFragment();
        linkSensingToStartingTheRace();
    }

    private void initMembers() {
        application = Utilities.getApplication(this);
        sensing = application.getSensing();
        toggleRace = findViewById(R.id.toggle_race);
        toggleRaceButton = (ImageView)findViewById(R.id.toggle_race_button);
        gpsIndicator = (ImageView)findViewById(R.id.toggle_race_button_progress_indicator_image);
        gpsIndicatorView = findViewById(R.id.toggle_race_button_progress_indicator_view);
    }

    /**
     * Creates one new fragment per state and stores it in the VIEW_STATE constant. Enum constants
     * are static, so each new activity instance overwrites the previous instance's fragments
     * there.
     */
    private void initFragments() {
        // Remove a content fragment left over from a previous instance
        // before creating new ones.
        Fragment currentFragment = getCurrentContentFragment();
        if(currentFragment != null) {
            getSupportFragmentManager()
                .beginTransaction().remove(currentFragment).commit();
        }

        metrics = new MetricsFragment();
        VIEW_STATE.METRICS.setFragment(metrics);
        dashboard = new DashboardFragment();
        VIEW_STATE.DASHBOARD.setFragment(dashboard);
        settings = new SettingsFragment();
        VIEW_STATE.SETTINGS.setFragment(settings);
        badges = new BadgesFragment();
        VIEW_STATE.BADGES.setFragment(badges);
        VIEW_STATE.GREETINGS.setFragment(new GreetingsFragment());
    }

    private Fragment getCurrentContentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void initFragmentFlurryKeys() {
        fragmentKeys = new HashMap<Fragment, String>();
        fragmentKeys.put(dashboard, "Dashboard_Opened");
        fragmentKeys.put(metrics, "Metrics_Opened");
        fragmentKeys.put(settings, "Settings_Opened");
        fragmentKeys.put(badges, "Badges_Opened");
    }

    private void initViewState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Indexes values() with the saved ordinal; a bundle without the key yields 0, which is
            // METRICS.
            currentState = VIEW_STATE.values()[savedInstanceState.getInt(STATE)];
        } else {
            // A fresh start shows the greeting screen, which has no navigation button to mark as
            // selected.
            currentState = VIEW_STATE.GREETINGS;
        }
    }

    private void setCurrentlyActiveFragment() {
        // Uses add rather than replace because initFragments already queued removal of any
        // leftover fragment. For GREETINGS, getToViewClickable is null, so no button gets marked
        // as selected.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, currentState.getFragment()).commit();
        handleCurrentlyActiveFragmentIndication(currentState.getToViewClickable());
    }

    private void initFragmentSwitching() {
        initSwitching(R.id.to_dashboard,
                      R.id.to_dashboard_button,
                      R.id.to_dashboard_status,
                      VIEW_STATE.DASHBOARD);

        initSwitching(R.id.to_metrics,
                      R.id.to_metrics_button,
                      R.id.to_metrics_status,
                      VIEW_STATE.METRICS);

        initSwitching(R.id.to_settings,
                      R.id.to_settings_button,
                      R.id.to_settings_status,
                      VIEW_STATE.SETTINGS);

        initSwitching(R.id.to_badges,
                      R.id.to_badges_button,
                      R.id.to_badges_status,
                      VIEW_STATE.BADGES);
    }

    /**
     * Registers one navigation button. It stores the clickable view in the state, tags the view
     * with a ViewHolder of its icon and status views, and attaches a click handler that swaps the
     * container to the state's fragment. The fragment is captured here, so initFragments must have
     * run first.
     */
    private void initSwitching(final int clickableId,
                               final int buttonId,
                               final int statusId,
                               final VIEW_STATE state) {
        final Fragment fragment = state.getFragment();
        final View viewClickable = findViewById(clickableId);
        state.setToViewClickable(viewClickable);

        final ImageView button = (ImageView)viewClickable.findViewById(buttonId);
        final View status = viewClickable.findViewById(statusId);
        viewClickable.setTag(new ViewHolder(button, status));
        viewClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab already on screen does nothing, so neither the transaction nor
                // the analytics event is repeated.
                if(!fragment.isVisible()) {
                    NastyRaceApplication app = Utilities.getApplication(MainActivity.this);
                    if(!app.driverHasLoggedIn()) {
                        handleNotLoggedInError();
                    } else {
                        // currentState changes before the transaction, so a later
                        // onSaveInstanceState stores the newly chosen tab.
                        currentState = state;
                        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
                        handleCurrentlyActiveFragmentIndication(v);
                        FlurryAgent.logEvent(fragmentKeys.get(fragment));
                    }
                }
            }
        });
    }

    protected void handleNotLoggedInError() {
        new NotificationDialogBuilder(this)
            .createNotification(R.string.not_logged_in_error_title,
                                R.string.not_logged_in_error_message)
            .show();
    }

    /**
     * Marks the icon and status of newSelected as selected and clears the previous selection
     * unless it is the same view. Passing null, as for GREETINGS, only clears the previous
     * selection. Every non-null view passed here must carry a ViewHolder tag.
     */
    protected void handleCurrentlyActiveFragmentIndication(View newSelected) {
        // Show the new selected toggled on
        if(newSelected != null) {
            ViewHolder newSelectedHolder = (ViewHolder)newSelected.getTag();
            newSelectedHolder.button.setSelected(true);
            newSelectedHolder.status.setSelected(true);
        }
        if(currentlySelected != null) {
            if(!currentlySelected.equals(newSelected)) {
                ViewHolder currentlySelectedHolder = (ViewHolder)currentlySelected.getTag();
                currentlySelectedHolder.button.setSelected(false);
                currentlySelectedHolder.status.setSelected(false);
            }
        }
        currentlySelected = newSelected;
    }

    /**
     * Toggles the current race state on and off.
     */
    private synchronized void toggleRaceOn() {
        if(!application.driverHasLoggedIn()) {
            handleNotLoggedInError();
        } else {
            // toggle() flips the sensing state and returns whether sensing is now running; both
            // parts of the race button then mirror that value.
            boolean isRunning = sensing.toggle();
            ViewHolder holder = (ViewHolder)toggleRace.getTag();
            holder.button.setSelected(isRunning);
            holder.status.setSelected(isRunning);
            if(isRunning) {
                // A tip dialog appears only when the application supplies one for this start.
                DialogFragment tip = application.getTipToShow(this);
                if(tip != null) {
                    tip.show(getSupportFragmentManager(), "TIP_DIALOG");
                }

                startGPSLockLookupIndication(gpsIndicatorView, holder);
                FlurryAgent.logEvent("Race_On", true);
            } else {
                // Restores full opacity in case the race stopped before a GPS fix could undo the
                // dimming.
                holder.button.setAlpha(255);
                gpsIndicatorView.setVisibility(View.INVISIBLE);
                FlurryAgent.endTimedEvent("Race_On");
                // Ask the driver whether to keep the collected location data;
                // the race is uploaded either way.
                Dialog dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.race_finished_title).
                    setMessage(R.string.save_or_clean_location_data).
                    setNegativeButton(R.string.clean, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Called before uploadDatabase, so the choice is set before the upload
                            // starts.
                            sensing.disallowKeepingLocations();
                            uploadDatabase(application);
                        }
                    }).
                    setCancelable(false).
                    setPositiveButton(R.string.keep, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            uploadDatabase(application);
                        }
                    }).
                    create();
                dialog.show();
            }
        }
    }

    private void unregisterGPSStatusListenerIfNecessary() {
        if(gpsLockListener != null)
            sensing.removeGpsLockListener(gpsLockListener);
    }

    /**
     * Dims the race button to alpha 96 out of 255 and shows the spinning indicator. The GPS lock
     * listener undoes both when a fix arrives.
     */
    private void startGPSLockLookupIndication(View gpsIndicatorView, ViewHolder holder) {
        holder.button.setAlpha(96);
        gpsIndicatorView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows an indeterminate progress dialog and starts an asynchronous upload authorised by the
     * user's auth token. The result handler wipes all local data through DatabaseHelper only on
     * success, so a failed race stays stored. It then dismisses the dialog on the UI thread and
     * reports the outcome with a toast or an error dialog.
     */
    protected void uploadDatabase(NastyRaceApplication application) {
        progressDialog = ProgressDialog.show(this,
                                             getResources().getString(R.string.title_progress_indicator),
                                             getResources().getString(R.string.message_sending_race),
                                             true);

        AsyncDatabaseUploader databaseUploader = new AsyncDatabaseUploader() {
            @Override
            protected void onPostExecute(final Response result) {
                if(result.succeeded()) {
                    DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
                    SQLiteDatabase database = databaseHelper.getWritableDatabase();
                    databaseHelper.wipeEverything(database);
                    database.close();
                    databaseHelper.close();
                    FlurryAgent.logEvent("Data_Kept");
                }
                // progressDialog is set to null after cancelling, so the field no longer holds a
                // finished dialog.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null) {
                            Utilities.safelyCancelDialog(progressDialog);
                            progressDialog = null;
                        }
                        if(result.succeeded()) {
                            Toast.makeText(MainActivity.this, "Race uploaded", Toast.LENGTH_LONG).show();
                        } else {
                            new NotificationDialogBuilder(MainActivity.this)
                                .createDynamicErrorNotification(R.string.failed_to_submit_the_race, result)
                                .show();
                        }
                    }
                });
            }
        };

        UserInfo userInfo = application.getUserInfo();
        // Without user info, no upload is started.
        if(userInfo != null) {
            databaseUploader.execute(new DatabaseUploadParams(this, userInfo.getAuthToken()));
        }
    }

    /**
     * Sets up the race toggle. It starts the indicator's endless rotation once, and the visibility
     * of its view decides whether it is seen. It restores the button's selected and dimmed look
     * from the sensing object, which can already be running when the activity is recreated. It
     * also installs the click handler and the GPS lock listener.
     */
    private void linkSensingToStartingTheRace() {
        Animation animation = AnimationUtils.loadAnimation(this, R.animator.rotation);
        animation.setRepeatCount(Animation.INFINITE);
        gpsIndicator.startAnimation(animation);

        toggleRace.setTag(new ViewHolder((ImageView)toggleRace.findViewById(R.id.toggle_race_button),
                                         toggleRace.findViewById(R.id.toggle_race_status)));
        boolean isRunning = sensing.isRunning();
        ViewHolder holder = (ViewHolder)toggleRace.getTag();
        holder.button.setSelected(isRunning);
        holder.status.setSelected(isRunning);
        if(isRunning) {
            // The button is dimmed only when sensing runs without a fix; otherwise the layout's
            // default look is kept.
            if(sensing.hasNotAcquiredGPSFix()) {
                startGPSLockLookupIndication(gpsIndicatorView, holder);
            }
        }

        toggleRace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: GPS must be enabled, then the EULA must be accepted.
                // Only after both does toggleRaceOn run, and that method checks the login.
                if(sensing.gpsIsNotEnabled()) {
                    new NotificationDialogBuilder(MainActivity.this).
                    createNotification(R.string.gps_not_enabled_title, R.string.gps_not_enabled_message).
                    show();
                } else {
                        if(application.driverHasNotAcceptedEULA()) {
                            EULADialogFragment eulaDialog = new EULADialogFragment();
                            eulaDialog.show(getSupportFragmentManager(), "EULA");
                        }
                        else {
                            toggleRaceOn();
                        }
                }
            }
        });

        // Changes are posted with runOnUiThread so the views are touched on the UI thread. Only an
        // acquired fix changes the views; a lost fix is ignored.
        gpsLockListener = new FullStateRefreshSensing.GpsLockListener() {
            @Override
            public void gpsLockChanged(final boolean acquired) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(acquired) {
                            toggleRaceButton.setAlpha(255);
                            gpsIndicatorView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        };
        sensing.addGpsLockListener(gpsLockListener);
    }

    @Override
    protected void onDestroy() {
        // Removes the listener so the sensing object held by the application stops calling into
        // this activity's views.
        unregisterGPSStatusListenerIfNecessary();
        super.onDestroy();
    }

    /**
     * Confirms acceptance with the backend while a progress dialog shows. On a successful reply,
     * AsyncAcceptEulaCall records the acceptance and this override then toggles the race on.
     */
    protected void acceptEULA() {
        ProgressDialog progressDialog = ProgressDialog.show(this,
                "Notifying backend",
                "Confirming EULA accpetance with the backend");
        AsyncAcceptEulaCall eulaAcceptingCall = new AsyncAcceptEulaCall(this,
                                                                        application.getUserInfo(),
                                                                        progressDialog) {
           @Override
           void onSuccess() {
               toggleRaceOn();
           }
        };
        eulaAcceptingCall.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location reporting to analytics is turned off before the session starts; onStop ends the
        // session.
        FlurryAgent.setReportLocation(false);
        FlurryAgent.onStartSession(this, getString(R.string.flurry_app_id));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Backend call on the eula endpoint. After the superclass handles the response, it records
     * acceptance and calls onSuccess when the call succeeded, or shows an error dialog built from
     * the response when it failed. Subclasses supply onSuccess.
     */
    private abstract class AsyncAcceptEulaCall extends AsyncLoggedInBackendCall {

        private AsyncAcceptEulaCall(Activity activity,
                                    UserInfo userInfo,
                                    ProgressDialog progressDialog) {
            super(activity, "eula", userInfo, progressDialog);
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            if(!result.succeeded()) {
                new NotificationDialogBuilder(MainActivity.this).
                    createDynamicErrorNotification(R.string.failed_to_confirm_eula,
                                                   result).
                    show();
            } else {
                Utilities.getApplication(activity).driverAcceptedEULA();
                Toast.makeText(MainActivity.this, "EULA approved", Toast.LENGTH_SHORT).show();
                onSuccess();
            }
        }

        abstract void onSuccess();

    }

    /**
     * A pair of views stored as a view tag, so the selection state can be changed without further
     * lookups.
     */
    private static class ViewHolder {
        final ImageView button;
        final View status;

        ViewHolder(final ImageView button, final View status) {
            this.button = button;
            this.status = status;
        }
    }

    /**
     * Fetches the EULA behind its own progress dialog and asks the user to agree. On agreement it
     * runs AsyncAcceptEulaCall without a progress dialog, which toggles the race on success; on
     * failure it shows an error dialog.
     */
    @Deprecated
    private final class AsyncRequestAcceptingEula extends AsyncLoggedInBackendGetCall {
        private final View toggleRace;
        private final View gpsIndicatorView;
        private final NastyRaceApplication application;
        private final FullStateRefreshSensing sensing;

        private AsyncRequestAcceptingEula(Activity activity,
                                          UserInfo userInfo,
                                          ProgressDialog progressDialog,
                                          View toggleRace,
                                          View gpsIndicatorView) {
            super(activity, "eula", ProgressDialog.show(activity, "Loading EULA", "", true));
            this.toggleRace = toggleRace;
            this.gpsIndicatorView = gpsIndicatorView;
            application = Utilities.getApplication(activity);
            sensing = application.getSensing();
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            if(result.succeeded()) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                alertBuilder.setTitle("You need to approve the EULA");

                alertBuilder.setMessage("Do you agree?");
                alertBuilder.setCancelable(true);
                alertBuilder.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AsyncAcceptEulaCall eulaAcceptingCall = new AsyncAcceptEulaCall(activity,
                                                                                        application.getUserInfo(),
                                                                                        null) {
                           @Override
                           void onSuccess() {
                               toggleRaceOn();
                           }
                        };
                        eulaAcceptingCall.execute();
                    }
                });
                AlertDialog eulaDialog = alertBuilder.create();
                eulaDialog.show();
            } else {
                new NotificationDialogBuilder(MainActivity.this).
                    createDynamicErrorNotification(R.string.failed_to_get_eula,
                                                   result).
                    show();
            }
        }
    }

    /**
     * The screens the container can show. Each constant holds its fragment and navigation view in
     * mutable fields filled by onCreate, so their contents belong to the most recently created
     * activity. The declaration order is part of the saved state, since onSaveInstanceState stores
     * ordinals.
     */
    enum VIEW_STATE {

        METRICS,
        DASHBOARD,
        BADGES,
        SETTINGS,
        GREETINGS;

        private Fragment fragment;
        private View toViewClickable;

        public Fragment getFragment() {
            return fragment;
        }

        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }

        public View getToViewClickable() {
            return toViewClickable;
        }

        public void setToViewClickable(View toViewClickable) {
            this.toViewClickable = toViewClickable;
        }

    }

}
