/*
 * Gives static route entries generated names of the form route-N during upgrade, then passes them
 * to ConfigEntityHandler.transformObject. An entry is renamed when the source version matches one
 * of the listed pre-6.5.0 prefixes, which replaces any name it had. It is also renamed, for any
 * version, when its name is null or empty. Names come from a counter on the handler instance that
 * goes up with every generated name.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.StaticRouteEntry;
import com.google.common.base.Strings;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Handles the StaticRouteEntry object upgrades.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("StaticRouteEntryHandler")
public class StaticRouteEntryHandler extends ConfigEntityHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(StaticRouteEntryHandler.class);
    private static final String NAME = "route-%d";

    /**
     * Shared by all calls on this instance, so numbering continues across entries: the first
     * generated name is route-1, the next route-2. AtomicInteger keeps each increment atomic if
     * calls overlap.
     */
    private AtomicInteger nameIndex = new AtomicInteger(0);

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context,
            ImporterParam param) throws NGFWApplicationException {
        if (!(entity instanceof StaticRouteEntry)) {
            LOGGER.error("Handler being used for an in invalid class:" + entityClass.getSimpleName());
            // A non-StaticRouteEntry input yields null and is not passed to the base class.
            return null;
        }
        StaticRouteEntry routeEntry = (StaticRouteEntry) entity;
        if (isBelow650Version(originalSwVersion) || Strings.isNullOrEmpty(routeEntry.getName())) {
          String name = generateUniqueName();
          routeEntry.setName(name);
        }
        return super.transformObject(entityClass, entity, originalSwVersion, handlersMap, context, param);
    }

  /**
   * Matches only these exact prefixes. "6.4.0-10" is true, but "6.4.1" or "6.2.4" is false, so
   * such entries keep a non-empty name.
   */
  private boolean isBelow650Version(String originalSwVersion) {
    return originalSwVersion.startsWith("6.1.0")
        || originalSwVersion.startsWith("6.2.3")
        || originalSwVersion.startsWith("6.2.2")
        || originalSwVersion.startsWith("6.2.1")
        || originalSwVersion.startsWith("6.2.0")
        || originalSwVersion.startsWith("6.3.0")
        || originalSwVersion.startsWith("6.4.0");
  }

    private String generateUniqueName() {
      int nextIndex = nameIndex.incrementAndGet();
      return String.format(NAME, nextIndex);
    }
}
