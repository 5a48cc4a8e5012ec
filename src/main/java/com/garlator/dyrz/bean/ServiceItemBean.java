/*
 * Immutable entry of the home grid; id is the grid id, and icon is a drawable resource id passed
 * to ImageView.setImageResource.
 */
package com.garlator.dyrz.bean;

/** One check method of the home grid. */
public class ServiceItemBean {
    private final int id;
    private final String name;
    private final int icon;

    public ServiceItemBean(int id, String name, int icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIcon() {
        return icon;
    }
}
