/*
 * Carries the wind part of a current-weather answer. WeatherUtils.getWindDirection turns deg into
 * one of eight compass points.
 */
package org.zj.weather.entity;

/**
 * Wind speed in metres per second and direction in degrees.
 */
public class Wind {
    private float speed;
    private float deg;

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getDeg() {
        return deg;
    }

    public void setDeg(float deg) {
        this.deg = deg;
    }
}
