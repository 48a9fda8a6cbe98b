package com.amap.api.services.help;

/**
 * Stand-in for the AMap (Gaode) search SDK: the typed text to suggest places for, optionally
 * within a city.
 */
public class InputtipsQuery {
    private String keyword;
    private String city;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getCity() {
        return city;
    }
}
