/*
 * Mutable holder that groups a client's administration, status-callback and events data. It is
 * built either empty and filled through setters, or all at once with the three-argument
 * constructor. Settings holds one of these as its client part, and any field not set stays null.
 */
package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.contextcreation;

/**
 * A Class that represents Client Data
 */
public class Client {
    private Administration administration;
    private StatusCallBack statusCallBack;
    private Events events;

    public Client() {
        //Default Client
    }

    public Client(final Administration administration, final StatusCallBack statusCallBack,
                  final Events events) {
        this.administration = administration;
        this.statusCallBack = statusCallBack;
        this.events = events;
    }

    public Administration getAdministration() {
        return administration;
    }

    public void setAdministration(final Administration administration) {
        this.administration = administration;
    }

    public StatusCallBack getStatusCallBack() {
        return statusCallBack;
    }

    public void setStatusCallBack(final StatusCallBack statusCallBack) {
        this.statusCallBack = statusCallBack;
    }

    public Events getEvents() {
        return events;
    }

    public void setEvents(final Events events) {
        this.events = events;
    }
}
