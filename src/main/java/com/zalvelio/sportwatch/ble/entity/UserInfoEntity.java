/*
 * Immutable profile values, set once in the constructor and read back through getters; nothing
 * here checks their ranges.
 */
package com.zalvelio.sportwatch.ble.entity;

/**
 * User profile pushed to the watch: age, height (cm), sex, weight (kg), step size (cm), maximum
 * and resting heart rate, and whether metric units are used.
 */
public class UserInfoEntity {

    private int age;
    private int height;
    /**
     * Read through is_male(), not through a get-style getter.
     */
    private boolean is_male;
    private int weight;
    private int step_size;
    private int max_hr;
    private int rest_hr;
    /**
     * Only a flag: the numbers above are stored as given and are not converted by it.
     */
    private boolean isMetric;

    /**
     * The arguments follow the field order, so a caller who swaps two ints still compiles without
     * error.
     */
    public UserInfoEntity(int age, int height, boolean is_male, int weight, int step_size, int max_hr, int rest_hr, boolean isMetric) {
        this.age = age;
        this.height = height;
        this.is_male = is_male;
        this.weight = weight;
        this.step_size = step_size;
        this.max_hr = max_hr;
        this.rest_hr = rest_hr;
        this.isMetric = isMetric;
    }

    public int getAge() {
        return age;
    }

    public int getHeight() {
        return height;
    }

    public boolean is_male() {
        return is_male;
    }

    public int getWeight() {
        return weight;
    }

    public int getStep_size() {
        return step_size;
    }

    public int getMax_hr() {
        return max_hr;
    }

    public int getRest_hr() {
        return rest_hr;
    }

    public boolean isMetric() {
        return isMetric;
    }
}
