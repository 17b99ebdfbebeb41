package net.solsavan.customer.login;

/**
 * A row of the city picker: the city's name and whether it is the chosen one.
 */
public class CityView {

    private final String cityName;
    private final boolean selected;

    public CityView(String cityName, boolean selected) {
        this.cityName = cityName;
        this.selected = selected;
    }

    public String getCityName() {
        return cityName;
    }

    public boolean isSelected() {
        return selected;
    }
}
