package com.solteno.model;

/**
 * Collects a route's start point, end point, total time and total distance through setters, and
 * exposes no getters to read them back.
 */
public class RouteSummary {
    private String startPoint;
    private String endPoint;
    private int totalTime;
    private int totalDistance;

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public void setTotalDistance(int totalDistance) {
        this.totalDistance = totalDistance;
    }
}
