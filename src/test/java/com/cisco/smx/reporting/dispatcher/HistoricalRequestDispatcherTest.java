/*
 * Registers a query manager and a report engine manager with the event system, then drives the
 * dispatcher with request and response objects built from dynamic proxies. A POST naming an
 * unknown report must set status 404, and a GET naming an unknown sort field must set 400. Only
 * the status set on the response is checked.
 */
package com.cisco.smx.reporting.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.ReportEngineParameters;
import com.cisco.smx.reporting.query.QueryManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A query request naming an unknown report or sort field is answered with an error status. */
class HistoricalRequestDispatcherTest {

    @TempDir
    Path dir;

    @Test
    void unknownReportNameOrSortFieldIsAnswered() throws Exception {
        // The event system is reached through getInstance, so these components stay registered
        // after the test ends.
        EvEventSystem.getInstance().setComponents(Map.of(
                "reportQueryManager", new QueryManager("reportQueryManager", 5, 100, dir.toString()),
                "reportEngineManager", new ReportEngineManager("reports", null, null, null, false,
                        new ReportEngineParameters())));
        long now = System.currentTimeMillis();
        // The start and end times span the last minute, so the request fails only on the report
        // name.
        assertEquals(404, status("POST", Map.of("report_type", "topn", "report_name", "NoSuchReport",
                "startTime", "" + (now - 60000), "endTime", "" + now)));
        assertEquals(400, status("GET", Map.of("report_type", "topn", "sort_fields", "NoSuchField")));
    }

    private int status(String method, Map<String, String> params) throws Exception {
        // A one-element array lets the response lambda record the status, because a lambda cannot
        // assign a local variable.
        int[] status = {0};
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getMethod") ? method
                        : m.getName().equals("getParameter") ? params.get(a[0]) : null);
        // The response proxy records the last setStatus value and hands out a writer into a
        // discarded buffer, so writing a body does not fail.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
                    if (m.getName().equals("setStatus")) {
                        // The cast to Integer works because reflection boxes the int argument of
                        // setStatus.
                        status[0] = (Integer) a[0];
                    }
                    return m.getName().equals("getWriter") ? new PrintWriter(new StringWriter()) : null;
                });
        new HistoricalRequestDispatcher("/query/", new EventServerResponseManager()).handleRequest("", null, request,
                response);
        return status[0];
    }
}
