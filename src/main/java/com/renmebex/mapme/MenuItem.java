package com.renmebex.mapme;

/**
 * One entry of the drawer menu: its title and whether it shows as a "button" or a "switch".
 */
public class MenuItem {

    private String title;

    public String type;

    public MenuItem(String title, String type) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }
}
