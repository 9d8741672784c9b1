package com.velvitia.wellappmessenger.classes;

/**
 * One row of the country picker: the name and the calling code with its "+".
 */
public class Countries {
    private final String country_name;
    private final String country_code;

    public Countries(String country_name, String country_code) {
        this.country_name = country_name;
        this.country_code = country_code;
    }

    public String getCountry_name() {
        return country_name;
    }

    public String getCountry_code() {
        return country_code;
    }
}
