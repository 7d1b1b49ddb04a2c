/*
 * Runs GeoLocationBootstrap.startUpdate with its collaborators replaced and checks the event it
 * posts when the entity sync fails. An anonymous subclass makes the process-task step answer with
 * error code 0 and makes bootstrapEntities throw. The private event bus is swapped by reflection
 * for one that records each posted event, and the communicator, repository and transaction manager
 * become proxies built by fake.
 */
package com.cisco.ngfw.onbox.external.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.GeoDbEvent;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.SimpleTransactionStatus;

class GeoLocationBootstrapTest {

    /**
     * Each call on the proxy, including Object methods such as toString, is answered by the
     * function from the method's name alone; the arguments are ignored.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer.apply(method.getName()));
    }

    @Test
    void failedEntitySyncIsNotReportedAsSuccess() throws Exception {
        List<Object> posted = new ArrayList<>();
        GeoLocationBootstrap bootstrap = new GeoLocationBootstrap() {
            @Override
            protected String fetchUsingProcessTaskHelper(String functionName, String parameter) {
                return "{data:{'errcode' : 0, 'errmess' : 'installed', 'stdout' : '', 'stderr' : ''}}";
            }

            @Override
            public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
                throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError"));
            }
        };
        Field eventBus = GeoLocationBootstrap.class.getDeclaredField("eventBus");
        eventBus.setAccessible(true);
        eventBus.set(bootstrap, new NGFWEventBus() {
            @Override
            public void post(Object event) {
                posted.add(event);
            }
        });
        // Every method of the communicator returns this same JSON carrying both version fields.
        bootstrap.pjbCommunicator = fake(PJBCommunicator.class,
                m -> "{\"data\":{\"country_code_map_version\":\"1\",\"geodb_version\":\"2\"}}");
        bootstrap.configurationEntityRepository = fake(ConfigurationEntityRepository.class, m -> null);
        // getTransaction returns a fresh status so a transaction can start; every other call, such
        // as commit or rollback, returns null.
        bootstrap.txManager = fake(PlatformTransactionManager.class,
                m -> m.equals("getTransaction") ? new SimpleTransactionStatus() : null);

        bootstrap.startUpdate("job", "date", false);

        assertEquals(1, posted.size());
        // The single event must carry error code 12, so the thrown sync failure is what gets
        // reported.
        assertEquals(12, ((GeoDbEvent) posted.get(0)).getErrorCode());
    }
}
