package com.renmebex.mapme;

/**
 * A user who asked to be a friend; the list shows the user name.
 */
public class user {

    private String userName;

    private int id;

    public user(String userName, int id) {
        this.userName = userName;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return userName;
    }
}
