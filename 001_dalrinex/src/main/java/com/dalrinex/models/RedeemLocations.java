/*
 * A place with coordinates, name and address that can be marked selected and given a distance. Its
 * ordering compares only that distance, so sorting a list puts the nearest first.
 */
package com.dalrinex.models;

public class RedeemLocations implements Comparable<RedeemLocations> {

    private double latitude;
    private double longitude;
    private String location;
    private String address;
    private boolean selected;
    private double distance;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /** The distance for display, in miles as NikiRedeemptionLocations computes it. */
    public String getDisplayDistance() {
        // Locale.US keeps a dot as the decimal separator on any device, and one decimal place
        // rounds, so 2.46 shows as "2.5 mi".
        return String.format(java.util.Locale.US, "%.1f mi", distance);
    }

    @Override
    public int compareTo(RedeemLocations other) {
        // Sorts by ascending distance; two places at the same distance compare as equal, and
        // distance reads 0 until setDistance is called.
        return Double.compare(distance, other.distance);
    }
}
