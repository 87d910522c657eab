/*
 * Builds a read-only badge from one JSON object. It copies four string keys into fields, and the
 * getters hand those fields back unchanged.
 */
package fi.fenrotec.nasty_race.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Badge {

    private String key;
    private String imagePath;
    private String header;
    private String description;

    /**
     * Returns null when the key can't be read, after printing the stack trace. One bad key
     * therefore leaves only that field null, and the constructor still reads the rest.
     */
    private static String getStringIgnoringErrors(JSONObject from, String key) {
        String str = null;
        try {
            str = from.getString(key);
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }

        return str;
    }

    public Badge(JSONObject jsonBadge) {
        key = getStringIgnoringErrors(jsonBadge, "key");
        imagePath = getStringIgnoringErrors(jsonBadge, "url_for_image");
        header = getStringIgnoringErrors(jsonBadge, "name_en");
        description = getStringIgnoringErrors(jsonBadge, "description_en");
    }

    public String getKey() {
        return key;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getHeader() {
        return header;
    }

    public String getDescription() {
        return description;
    }

}
