/*
 * Builds the dead-interval lost-neighbor mechanism from the hello and dead interval entries. When
 * neither entry is enabled, it returns a plain default-constructed mechanism.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospfinterfacesettings;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFDeadIntervalMechanism;

import org.springframework.stereotype.Component;

@Component
public class OSPFDeadIntervalMechanismEncoder extends BaseEncoder<OSPFDeadIntervalMechanism> {

    @Override
    public OSPFDeadIntervalMechanism encode(final SmartCLIReader reader) {
        if (reader.anyEnabled("/ospfHelloInterval", "/ospfDeadInterval")) {
            final OSPFDeadIntervalMechanism ospfDeadIntervalMechanism = new OSPFDeadIntervalMechanism();
            ospfDeadIntervalMechanism.setHelloInterval(reader.getIntegerValue("/ospfHelloInterval", "value", ospfDeadIntervalMechanism.getHelloInterval()));
            // Without a dead entry the fallback is four hellos capped at 8192: a hello of 10 gives
            // 40, and a hello of 3000 gives 12000, which is capped to 8192.
            ospfDeadIntervalMechanism.setDeadInterval(reader.getIntegerValue("/ospfDeadInterval", "value", Integer.valueOf(Math.min(8192, ospfDeadIntervalMechanism.getHelloInterval() * 4))));
            return ospfDeadIntervalMechanism;
        }
        // our default
        return new OSPFDeadIntervalMechanism();
    }
}
