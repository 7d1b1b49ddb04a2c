package com.cisco.ngfw.onbox.backend.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.BootstrapEvent;
import com.cisco.ngfw.onbox.backend.repositories.util.GeoDbEvent;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.GeolocationUpdateImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryEntity.JobHistoryStatus;
import com.cisco.ngfw.onbox.models.JobHistoryGeolocation;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.google.common.eventbus.Subscribe;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class GeolocationImmediateJobTest {

    /** Answers an update request as the geolocation updater does when the database is already installed. */
    public static class AlreadyInstalledUpdater {
        private final NGFWEventBus bus;

        AlreadyInstalledUpdater(NGFWEventBus bus) {
            this.bus = bus;
        }

        @Subscribe
        public void onEvent(GeoDbEvent event) {
            if ("ngfw.geodb.update.start".equals(event.getStatus())) {
                GeoDbEvent reply = new GeoDbEvent();
                reply.setStatus("ngfw.geodb.perl.complete");
                reply.setErrorCode(BootstrapEvent.ALREADY_INSTALLED);
                bus.post(reply);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> store) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            switch (method.getName()) {
                case "getObjectByUuid":
                    return store.get((String) args[1]);
                case "update":
                    store.put(((ManagementEntity) args[1]).getUuid(), args[1]);
                    return args[1];
                case "getKey":
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    @Test
    void alreadyInstalledDatabaseEndsTheJobAsSuccess() {
        Map<String, Object> store = new HashMap<>();
        GeolocationUpdateImmediate execution = new GeolocationUpdateImmediate();
        execution.setUuid("geo-job");
        JobHistoryGeolocation history = new JobHistoryGeolocation();
        history.setUuid("geo-history");
        history.setStatus(JobHistoryStatus.QUEUED);
        store.put(execution.getUuid(), execution);
        store.put(history.getUuid(), history);

        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                    Map.of("ngfw.job.transactionWaitTimeoutInMinutes", "1")));
            ctx.registerBean(ManagementEntityRepository.class, () -> proxy(ManagementEntityRepository.class, store));
            ctx.registerBean(NGFWCache.class, () -> proxy(NGFWCache.class, store));
            ctx.registerBean(JobAssociatedTransactionTracker.class);
            ctx.registerBean(NGFWEventBus.class);
            ctx.registerBean(GeolocationImmediateJob.class);
            ctx.refresh();
            NGFWEventBus bus = ctx.getBean(NGFWEventBus.class);
            bus.register(new AlreadyInstalledUpdater(bus));

            JobDataMap data = new JobDataMap();
            data.put(JobExecutionRepository.JOB_DATA_JOB_EXECUTION_KEY, execution);
            data.put(JobExecutionRepository.JOB_DATA_JOB_HISTORY_KEY, history);
            JobExecutionContext context = (JobExecutionContext) Proxy.newProxyInstance(
                    JobExecutionContext.class.getClassLoader(), new Class<?>[]{JobExecutionContext.class},
                    (p, method, args) -> "getMergedJobDataMap".equals(method.getName()) ? data : null);
            ctx.getBean(GeolocationImmediateJob.class).execute(context);
        }

        JobHistoryGeolocation stored = (JobHistoryGeolocation) store.get("geo-history");
        assertEquals(JobHistoryStatus.SUCCESS, stored.getStatus());
        assertEquals("VAL.geoUpdateError_10", stored.getStatusMessage());
    }

    /** A run that gets no answer after an earlier successful run fails instead of repeating that success. */
    @Test
    void unansweredRunAfterASuccessfulRunFails() {
        Map<String, Object> store = new HashMap<>();
        GeolocationUpdateImmediate execution = new GeolocationUpdateImmediate();
        execution.setUuid("geo-job");
        store.put(execution.getUuid(), execution);

        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext()) {
            ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                    Map.of("ngfw.job.transactionWaitTimeoutInMinutes", "1")));
            ctx.registerBean(ManagementEntityRepository.class, () -> proxy(ManagementEntityRepository.class, store));
            ctx.registerBean(NGFWCache.class, () -> proxy(NGFWCache.class, store));
            ctx.registerBean(JobAssociatedTransactionTracker.class);
            ctx.registerBean(NGFWEventBus.class);
            ctx.registerBean(GeolocationImmediateJob.class);
            ctx.refresh();
            NGFWEventBus bus = ctx.getBean(NGFWEventBus.class);
            AlreadyInstalledUpdater updater = new AlreadyInstalledUpdater(bus);
            bus.register(updater);

            for (String historyUuid : new String[]{"geo-history-1", "geo-history-2"}) {
                JobHistoryGeolocation history = new JobHistoryGeolocation();
                history.setUuid(historyUuid);
                history.setStatus(JobHistoryStatus.QUEUED);
                store.put(historyUuid, history);
                JobDataMap data = new JobDataMap();
                data.put(JobExecutionRepository.JOB_DATA_JOB_EXECUTION_KEY, execution);
                data.put(JobExecutionRepository.JOB_DATA_JOB_HISTORY_KEY, history);
                JobExecutionContext context = (JobExecutionContext) Proxy.newProxyInstance(
                        JobExecutionContext.class.getClassLoader(), new Class<?>[]{JobExecutionContext.class},
                        (p, method, args) -> "getMergedJobDataMap".equals(method.getName()) ? data : null);
                if ("geo-history-2".equals(historyUuid)) {
                    // The updater stays silent this time; the wait for its answer is cut short.
                    bus.unregister(updater);
                    Thread jobThread = Thread.currentThread();
                    new Thread(() -> {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            return;
                        }
                        jobThread.interrupt();
                    }).start();
                }
                ctx.getBean(GeolocationImmediateJob.class).execute(context);
            }
        } finally {
            Thread.interrupted();
        }

        assertEquals(JobHistoryStatus.SUCCESS, ((JobHistoryGeolocation) store.get("geo-history-1")).getStatus());
        assertEquals(JobHistoryStatus.FAILED, ((JobHistoryGeolocation) store.get("geo-history-2")).getStatus());
    }
}
