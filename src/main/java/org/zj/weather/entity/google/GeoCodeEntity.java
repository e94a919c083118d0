/*
 * Pairs the answer's status text with its list of results, each a GoAddress carrying a formatted
 * address, named parts and a location.
 */
package org.zj.weather.entity.google;

import java.util.List;

/**
 * A Google Geocoding API answer: its status ("OK", "ZERO_RESULTS", ...) and results.
 */
public class GeoCodeEntity {
    private String status;
    private List<GoAddress> results;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<GoAddress> getResults() {
        return results;
    }

    public void setResults(List<GoAddress> results) {
        this.results = results;
    }
}
