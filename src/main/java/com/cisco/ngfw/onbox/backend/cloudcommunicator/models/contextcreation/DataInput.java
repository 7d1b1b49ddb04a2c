/*
 * Holds the list of Http entries for data input. The list reference is stored and returned as
 * given, and it stays null until set.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

import java.util.ArrayList;

/**
 * A class that represents dataInput data
 */
public class DataInput {
    private ArrayList<Http> http;

    public ArrayList<Http> getHttp() {
        return http;
    }

    public void setHttp(final ArrayList<Http> http) {
        this.http = http;
    }
}
