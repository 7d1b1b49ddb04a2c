package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.models.ECMPZone;
import com.cisco.ngfw.onbox.models.InterfaceBase;

import java.util.Collection;
import java.util.Objects;

import javax.validation.constraints.NotNull;

/**
 * Util class to contain various helper methods for {@link ECMPZone}.
 */
public class ECMPZoneUtils {
  /**
   * Given an {@link InterfaceBase} object and a {@link Collection} of {@link ECMPZone} objects,
   * checks whether the provided interface is part of any of the given {@link ECMPZone} objects.
   *
   * @param target {@link InterfaceBase} target interface to be checked as part of {@param ecmpZones}
   * @param ecmpZones {@link Collection<ECMPZone>} collection to be checked for target interface
   * @return {@code true} true if target interface is present in any of the given collection of ECMPZones, or
   * ECMPZone collection is null. {@code false} otherwise
   */
  public static boolean isECMPZoneInterface(@NotNull final InterfaceBase target, final Collection<ECMPZone> ecmpZones) {
    // @NotNull alone enforces nothing at runtime; this throws NullPointerException for a null
    // target.
    Objects.requireNonNull(target);
    if (ecmpZones != null) {
      for (ECMPZone ecmpZone : ecmpZones) {
        for (InterfaceBase iface : ecmpZone.getInterfaces()) {
          // Interfaces are matched by UUID, so a different instance with the same UUID still
          // counts.
          if(iface.getUuid().equals(target.getUuid())) {
            return true;
          }
        }
      }
      return false;
    } else {
      // A null zone collection counts as a match; an empty collection returns false instead.
      return true;
    }
  }
}
