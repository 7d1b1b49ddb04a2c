package com.cisco.smx.reporting.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.ReportEngineParameters;
import com.cisco.smx.reporting.query.PagenateQuery.GetParameters;
import com.cisco.smx.reporting.query.QueryManager;
import com.cisco.smx.reporting.query.SummarizePagenateQuery;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A query request naming an unknown report or sort field is answered with an error status, and a
 * GET of trend data that is not ready reads it only once.
 */
class HistoricalRequestDispatcherTest {

    @TempDir
    Path dir;

    @Test
    void unknownReportNameOrSortFieldIsAnswered() throws Exception {
        EvEventSystem.getInstance().setComponents(Map.of(
                "reportQueryManager", new QueryManager("reportQueryManager", 5, 100, dir.toString()),
                "reportEngineManager", new ReportEngineManager("reports", null, null, null, false,
                        new ReportEngineParameters())));
        long now = System.currentTimeMillis();
        assertEquals(404, status("POST", Map.of("report_type", "topn", "report_name", "NoSuchReport",
                "startTime", "" + (now - 60000), "endTime", "" + now)));
        assertEquals(400, status("GET", Map.of("report_type", "topn", "sort_fields", "NoSuchField")));
    }

    @Test
    void trendGetReadsOnceWhenDataIsNotReady() throws Exception {
        int[] reads = {0};
        SummarizePagenateQuery query = new SummarizePagenateQuery(0, 1, null, 10, Set.of(), List.of(), null, false,
                false, false) {
            @Override
            public List<Map<String, String>> getTrendData(String evFields) {
                reads[0]++;
                return null;
            }
        };
        query.setQueryTrendData(true);
        HistoricalRequestDispatcher dispatcher = new HistoricalRequestDispatcher("/query/",
                new EventServerResponseManager());
        dispatcher.setRetryInterval(1);
        dispatcher.getReportData(query, "", proxy(HttpServletRequest.class, (p, m, a) -> null),
                proxy(HttpServletResponse.class, (p, m, a) -> m.getName().equals("getWriter")
                        ? new PrintWriter(new StringWriter()) : null), new GetParameters(), "r", true, false);
        assertEquals(1, reads[0]);
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private int status(String method, Map<String, String> params) throws Exception {
        int[] status = {0};
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getMethod") ? method
                        : m.getName().equals("getParameter") ? params.get(a[0]) : null);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
                    if (m.getName().equals("setStatus")) {
                        status[0] = (Integer) a[0];
                    }
                    return m.getName().equals("getWriter") ? new PrintWriter(new StringWriter()) : null;
                });
        new HistoricalRequestDispatcher("/query/", new EventServerResponseManager()).handleRequest("", null, request,
                response);
        return status[0];
    }
}
