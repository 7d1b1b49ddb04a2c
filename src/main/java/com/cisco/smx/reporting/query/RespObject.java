/*
 * Keeps a query task's id, message and data in final fields and serializes all three with a new
 * Gson instance on each toJson call.
 */
package com.cisco.smx.reporting.query;

import com.google.gson.Gson;

/**
 * The JSON answer of the event server to a query task: the task id, a message and the data.
 */
public class RespObject {

    private final String taskId;
    private final String msg;
    private final Object data;

    public RespObject(String taskId, String msg, Object data) {
        this.taskId = taskId;
        this.msg = msg;
        this.data = data;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
