/*
 * Holds a name, a category ID and an event flag as a plain mutable value. AppCategoryManager
 * builds one per listed package and reads its category ID.
 */
package com.zalvelio.sportwatch.ble.encslib.entity;

public class Attribute {
    private String name;
    private int categoryID;
    private int eventFlag;

    public Attribute() {
    }

    /**
     * Copies all three fields from another instance, so later setter calls on either object do not
     * affect the other.
     */
    public Attribute(Attribute attribute) {
        this.name = attribute.name;
        this.categoryID = attribute.categoryID;
        this.eventFlag = attribute.eventFlag;
    }

    public Attribute(String name, int categoryID, int eventFlag) {
        this.name = name;
        this.categoryID = categoryID;
        this.eventFlag = eventFlag;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(int categoryID) {
        this.categoryID = categoryID;
    }

    public int getEventFlag() {
        return eventFlag;
    }

    public void setEventFlag(int eventFlag) {
        this.eventFlag = eventFlag;
    }
}
