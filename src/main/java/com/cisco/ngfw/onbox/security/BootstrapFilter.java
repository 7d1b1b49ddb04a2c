package com.cisco.ngfw.onbox.security;

import com.cisco.ngfw.onbox.StartupTasks;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.BootstrapJobHistory;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Filter for bootstrap job.
 * Requests are blocked until the bootstrap job has succeeded.
 *
 */
public class BootstrapFilter implements NgfwFilter {

    private JobHistoryEntityRepository jobHistoryEntityRepository;

    private String apiVersion;

    private NGFWCache ngfwCache;

    /**
     * Constructor
     * @param jobHistoryEntityRepository repo
     * @param ngfwCache the ngfw cache
     */
    public BootstrapFilter(final JobHistoryEntityRepository jobHistoryEntityRepository, final NGFWCache ngfwCache) {
        this(jobHistoryEntityRepository, "", ngfwCache);
    }

    /**
     * Constructor
     * @param jobHistoryEntityRepository repo
     * @param apiVersion API version
     * @param ngfwCache the ngfw cache
     */
    public BootstrapFilter(final JobHistoryEntityRepository jobHistoryEntityRepository, final String apiVersion,
                           final NGFWCache ngfwCache) {
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
        // A null or blank version gives an empty prefix, and "v2" gives "/v2".
        this.apiVersion = StringUtils.isNotBlank(apiVersion) ? "/" + apiVersion : "";
        this.ngfwCache = ngfwCache;
    }

    //Set once bootstrapping is done
    private static boolean allowRequests = false;
    
    // Paths that are let through while bootstrap is in progress.
    private static final String STARTUP_JOB = "/jobs/bootstrap";
    private static final String UPGRADE_STATUS = "/operational/upgradestatus";
    private static final String APISPEC_NGFW = "/apispec/ngfw.json";

    private String errorResponseMessage = "{\"error_msg\":\"System is unavailable because bootstrap is in progress, please try again in a few minutes or monitor the progress at /api/fdm/latest/jobs/bootstrap\" }";

    /**
     * Get the filter name.
     * @return name
     */
    @Override
    public String getName() {
        return BootstrapFilter.class.getSimpleName();
    }

    /**
     * Check if the supplied URL is a match for this filter.
     *
     * @param urlPath - string to be checked for match
     * @return true if they match, false otherwise
     */
    @Override
    public boolean matches(String urlPath) {
        // Returns true for paths this filter gates. The status, upgrade and spec paths stay
        // reachable during bootstrap so clients can poll progress. Matching is by substring, so
        // any path containing one of them anywhere is let through.
        return !(urlPath.contains(STARTUP_JOB) || urlPath.contains(UPGRADE_STATUS) || urlPath.contains(APISPEC_NGFW));
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // allowRequests is static and shared by every instance. Once set it is never reset here,
        // so all later requests skip the job lookup for the rest of the process.
        if (!allowRequests && !StartupTasks.done()) {
            BootstrapJobHistory jobHistory = null;
            //Bootstrap is not done, check for bootstrap success.
            if(!StartupTasks.done()){
                // A missing cache entry gives null, which is handled below the same as a job that
                // has not succeeded.
                jobHistory = (BootstrapJobHistory)ngfwCache.getKey("BootstrapJobHistory");
            }else{
                jobHistory = jobHistoryEntityRepository.findLatestJobHistory(BootstrapJobHistory.class);
            }
            if (jobHistory != null && jobHistory.getStatus() == JobHistoryEntity.JobHistoryStatus.SUCCESS) {
                // The first successful bootstrap seen opens the gate for every later request, not
                // just this one.
                allowRequests = true;
                chain.doFilter(request, response);
            } else {
                // The request is answered here with 503 and a JSON body, and the chain is not
                // called. Closing the writer ends the response.
                response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                response.setContentType("application/json");
                final PrintWriter writer = response.getWriter();
                writer.write(errorResponseMessage);
                response.getWriter().close();
            }
        } else {
            // This is also reached when StartupTasks reports done, even if no successful bootstrap
            // job was seen.
            allowRequests = true;
            chain.doFilter(request, response);
        }
    }

    public void setErrorResponseMessage(String errorResponseMessage) {
        this.errorResponseMessage = errorResponseMessage;
    }
}
