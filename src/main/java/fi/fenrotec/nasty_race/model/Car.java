/*
 * Holds one car's id, make, model, category and year, filled either from a JSON object or from
 * plain arguments, and formats them for display.
 */
package fi.fenrotec.nasty_race.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Car {
    private int id;
    private String make, model, category;
    private int year;

    /**
     * Stops at the first key that is missing or of the wrong type and throws JSONException to the
     * caller, so no partly read Car is returned.
     */
    public Car(JSONObject jsonCar) throws JSONException {
        category = jsonCar.getString("category");
        id = jsonCar.getInt("id");
        make = jsonCar.getString("make");
        model = jsonCar.getString("model");
        year = jsonCar.getInt("year");
    }
    
    public Car(String category, int id, String make, String model, int year){
        this.category = category;
        this.id = id;
        this.make = make;
        this.model = model;
        this.year = year;
    }

    public String getCategory() {
        return category;
    }

    public int getId() {
        return id;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public int getYear() {
        return year;
    }

    @Override
    public String toString() {
        // Skips null strings together with their trailing space but always ends with the year;
        // category "A", make "B", model null and year 5 give "A B 5".
        StringBuilder sb = new StringBuilder();
        if (category != null) {
            sb.append(category);
            sb.append(' ');
        }
        if (make != null) {
            sb.append(make);
            sb.append(' ');
        }
        if (model != null) {
            sb.append(model);
            sb.append(' ');
        }
        sb.append(year);
        return sb.toString();
    }
}
