/*
 * Holds a user's profile read from a JSON object and keeps it as a JSON string in
 * SharedPreferences so it can be loaded again. The json field caches the object the fields came
 * from, and every setter clears it so that toJSON rebuilds a new object from the fields.
 * cacheInSettings writes toJSON's string under one key, and loadFromSettings parses that string
 * back through the constructor. AsyncUpdateUserInfo runs the same write on its own thread.
 */
package fi.fenrotec.nasty_race.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    /**
     * Key names shared by the parsing in the constructor and the building in toJSON, so a change
     * here affects both sides.
     */
    public static final String AUTHENTICATION_TOKEN ="authentication_token";
    public static final String AVATAR_URL ="avatar_image_url";
    public static final String CONFIRMED ="confirmed?";
    private static final String DRIVER ="driver";
    public static final String EMAIL ="email";
    public static final String ERROR ="error";
    public static final String EULA_ACCEPTED ="eula_accepted";
    public static final String FACEBOOK_ID ="facebook_uid";
    public static final String FIRST_NAME ="firstname";
    public static final String LAST_NAME ="lastname";
    public static final String LOCATION ="location";
    public static final String NEW_DRIVER ="new_driver";
    public static final String NICKNAME ="nickname";
    private static final String USER_INFO = "user_info";

    private String authToken;
    private String email;
    private String facebookUID;
    private String firstName;
    private String lastName;
    private String location;
    private boolean newDriver;
    private String nickname;
    private String avatarUrl;
    private boolean hasAcceptedEula;
    private boolean confirmed;
    /**
     * Cache for toJSON; it is null whenever the fields may differ from the last object that was
     * read or built.
     */
    private JSONObject json;

    /**
     * Reads keys in order and stops at the first JSONException, which it prints. Fields read
     * before the failure keep their values, and later ones stay null or false. json is assigned
     * last, so a partial read leaves it null and toJSON rebuilds from the fields.
     */
    public UserInfo(JSONObject jobject) {
        try {
            authToken = jobject.getString(AUTHENTICATION_TOKEN);
            email = jobject.getString(EMAIL);
            facebookUID = jobject.getString(FACEBOOK_ID);
            firstName = jobject.getString(FIRST_NAME);
            lastName = jobject.getString(LAST_NAME);
            location = jobject.getString(LOCATION);
            nickname = jobject.getString(NICKNAME);
            avatarUrl = jobject.getString(AVATAR_URL);
            // isNull is true both for a missing key and for a JSON null, so either gives false
            // instead of an exception.
            if (jobject.isNull(NEW_DRIVER))
                newDriver = false;
            else {
                newDriver = jobject.getBoolean(NEW_DRIVER);
            }

            confirmed = jobject.getBoolean(CONFIRMED);
            hasAcceptedEula = jobject.getBoolean(EULA_ACCEPTED);
            // The caller's own object is kept rather than a copy, so toJSON returns that same
            // instance until a setter clears it.
            json = jobject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.json = null;
        this.authToken = authToken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.json = null;
        this.email = email;
    }

    public String getFacebookUID() {
        return facebookUID;
    }

    public void setFacebookUID(String facebookUID) {
        this.json = null;
        this.facebookUID = facebookUID;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.json = null;
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.json = null;
        this.lastName = lastName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.json = null;
        this.location = location;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.json = null;
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.json = null;
        this.avatarUrl = avatarUrl;
    }

    public boolean isNewDriver() {
        return newDriver;
    }

    public void setNewDriver(boolean newDriver) {
        this.json = null;
        this.newDriver = newDriver;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.json = null;
        this.confirmed = confirmed;
    }

    public boolean hasAcceptedEula() {
        return hasAcceptedEula;
    }

    /**
     * Clears the cache and returns true only when the value actually changes; setting the same
     * value returns false and keeps the cached object.
     */
    public boolean setHasAcceptedEula(boolean hasAcceptedEula) {
        if (this.hasAcceptedEula != hasAcceptedEula) {
            this.json = null;
            this.hasAcceptedEula = hasAcceptedEula;
            return true;
        } else
            return false;
    }

    /**
     * A rebuilt object holds the fields flat, in the shape that the constructor and loadFromSettings
     * read.
     */
    public JSONObject toJSON() {
        // Rebuilds only when a setter or a failed read has left the cache null; otherwise the
        // cached object is returned as is.
        if (json == null) {

            JSONObject rootJobject = new JSONObject();
            JSONObject jobject = new JSONObject();
            try {
                jobject.put(AVATAR_URL, avatarUrl);
                jobject.put(FACEBOOK_ID, facebookUID);
                jobject.put(AUTHENTICATION_TOKEN, authToken);
                jobject.put(ERROR, nickname);
                jobject.put(NICKNAME, nickname);
                jobject.put(LOCATION, location);
                jobject.put(EMAIL, email);
                jobject.put(CONFIRMED, confirmed);
                jobject.put(LAST_NAME, lastName);
                jobject.put(FIRST_NAME, firstName);
                jobject.put(EULA_ACCEPTED, hasAcceptedEula);
                jobject.put(NEW_DRIVER, newDriver);
                rootJobject.put(DRIVER, jobject);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            json = jobject;
        }
        return json;
    }

    public void cacheInSettings(SharedPreferences preferences) {
        // commit writes synchronously and its boolean result is not checked; the preferences
        // passed in decide which file holds the string.
        preferences.edit().putString(USER_INFO, toJSON().toString()).commit();
    }

    /**
     * Reads from the private preferences file named after this class, so it sees what
     * cacheInSettings wrote only if that call was given the same file.
     */
    public static UserInfo loadFromSettings(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        return loadFromSettings(preferences);
    }

    public static UserInfo loadFromSettings(SharedPreferences preferences) {
        JSONObject jobject;
        try {
            // With nothing stored, the default "{}" parses to an empty object, and the constructor
            // fails on its first key, giving a UserInfo with every field null or false. Stored
            // text that isn't valid JSON throws a RuntimeException instead.
            jobject = new JSONObject(preferences.getString(
                    USER_INFO, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to load user info from preferences. Invalid JSON string!");
        }
        return new UserInfo (jobject);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(UserInfo.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Must be launched with start() to write off the calling thread; calling run() directly does
     * the write on the caller's thread.
     */
    public static class AsyncUpdateUserInfo extends Thread {
        private SharedPreferences preferences;
        private UserInfo userInfo;

        public AsyncUpdateUserInfo(SharedPreferences preferences, UserInfo userInfo) {
            this.preferences = preferences;
            this.userInfo = userInfo;
        }

        @Override
        public void run() {
            userInfo.cacheInSettings(preferences);
            super.run();
        }
    }
}
