/*
 * Reads the EIGRP internal and external administrative distances from the "/distance" entry; when
 * that entry is absent, both keep the model's defaults.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpAdministrativeDistance;

import org.springframework.stereotype.Component;

@Component
public class EigrpAdministrativeDistanceEncoder extends BaseEncoder<EigrpAdministrativeDistance> {

    @Override
    public EigrpAdministrativeDistance encode(SmartCLIReader reader) {

        EigrpAdministrativeDistance administrativeDistance = new EigrpAdministrativeDistance();

        if (reader.hasNext("/distance")) {
            // Internal falls back to the new model's current value. External uses a peek read on
            // the same "/distance" entry with no fallback.
            administrativeDistance.setInternal(reader.getShortValue("/distance",
                    "internal-distance", administrativeDistance.getInternal()));
            administrativeDistance.setExternal(reader.peekShortValue("/distance",
                    "external-distance"));
        }

        return administrativeDistance;

    }
}
