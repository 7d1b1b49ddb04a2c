/*
 * Turns one network object's deploying and deployed states into device CLI lines that are appended
 * to the runtime's line list. The action and the presence of a deployed object choose among
 * delete, create and edit. Edits emit rename lines first and then, only if the type or value
 * changed (or, for FQDN, the DNS resolution), re-emit the object block under its deploying name.
 * `getLinaCliName` is the shared name formatter, also used by the network group generator. It
 * keeps an object named like an IP address from colliding with a literal address on the device.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.utils.NetworkObjectCliUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.FQDNDNSResolution;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressRangeAndPoolUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkObjectCli extends GenericDeployingObjectCli<com.cisco.ngfw.onbox.models.NetworkObject> {

    private static Logger logger = LoggerFactory.getLogger(NetworkObjectCli.class);


    /**
     * Returns the name used on the device. A name that parses as an IP address, after trimming and
     * cutting anything from the first slash, is prefixed with a pipe. Any other name is returned
     * unchanged.
     */
    public static String getLinaCliName(NetworkObjectBase networkObjectBase) {

        String ipVal = (networkObjectBase.getName() == null) ? "" : networkObjectBase.getName().trim();

        //do common test of IP validation - the logic branches out to different format further for valid IP's
        IPAddress ipAddr = null;
        if (ipVal.length() > 0) {
            // The cut happens only when the slash is not the first character, so a name such as
            // "/abc" is parsed whole.
            int idx = ipVal.indexOf("/");
            if (idx > 0) {
                ipVal = ipVal.substring(0, idx);
            }
            try {
                // A parse failure is only traced. `ipAddr` stays null, which marks the name as not
                // address-like.
                ipAddr = new IPAddress(ipVal);
            } catch (Exception e) {
                logger.trace("Invalid IP address: {}", ipVal);
            }
        }

        // The untrimmed original is returned here, including null when the object has no name.
        if (ipAddr == null) {
            return networkObjectBase.getName();
        }
        return "|" + ipVal;
    }

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {

        // A delete with no deployed object emits nothing. A non-create action with no deployed
        // object is treated as a create, since there is nothing to edit.
        if( deployingAction == ActionType.DEL ) {

            if (deployedObject != null) {
                generateDeleteLines(deltaCliRuntime);
            }

        } else if( deployingAction == ActionType.CREATE || deployedObject == null ) {

            generateCreateOrUpdateLines(deltaCliRuntime, true);

        } else {

            generateEditLines(deltaCliRuntime);
        }
    }


    private void generateDeleteLines(DeltaCliRuntime deltaCliRuntime) {

        StringBuilder sb = new StringBuilder("no object network ");

        sb.append(getLinaCliName(deployedObject));   //building delete command using deployed object, since name might be changed in deploying one

        // The DELETE_OBJECT tag sets this line apart from the create, edit and rename lines
        // emitted by the other methods.
        deltaCliRuntime.getCliLines().add(new CliLine(0, sb.toString(), CliLine.CommandType.DELETE_OBJECT));
    }

    private void generateCreateOrUpdateLines(DeltaCliRuntime deltaCliRuntime, boolean isCreate) {

        StringBuilder sb = new StringBuilder("object network ");

        sb.append(getLinaCliName(deployingObject));     //building create command using deploying object, since we now use new name for create/update

        // The header line at indent 0 opens the object block, and the value line at indent 1 sits
        // inside it. The two must be added in this order.
        deltaCliRuntime.getCliLines().add(new CliLine(0, sb.toString(), isCreate ? CliLine.CommandType.NEW_OBJECT : CliLine.CommandType.EDIT_OBJECT));

        String mainLine = getTypedCliString();

        deltaCliRuntime.getCliLines().add(new CliLine(1, mainLine));
    }

    private void generateEditLines(DeltaCliRuntime deltaCliRuntime) {

        // Renames are added before any edit block, because the edit header names the object by its
        // deploying name, which exists only after the rename.
        generateRenameLines(deltaCliRuntime);

        //no modification to the value attribute - in case there is no modification in type or value, do nothing
        if( deployingObject.getSubType() == deployedObject.getSubType()  &&
            equalStrings(deployingObject.getValue(), deployedObject.getValue(), false) )
        {
            //by default, do nothing
            if (deployingObject.getSubType() != NetworkObjectType.FQDN) {
                // A non-FQDN object with the same type and value needs no value line, even if it
                // was renamed.
                return;
            }

            //for FQDN, if there is also no modification in the DNS resolution - do nothing
            if (deployingObject.getDnsResolution() == deployedObject.getDnsResolution()) {
                // An FQDN object with the same value is re-emitted only when its DNS resolution
                // setting differs.
                return;
            }
        }


        // modification to the value attribute (no matter the type modification) is issued as an edit
        // of the object under its deploying name
        generateCreateOrUpdateLines(deltaCliRuntime, false);
    }



    /**
     * Emits nothing when the names are equal. Otherwise it emits one direct rename, or two renames
     * through a transient name when the runtime reports a name clash either way.
     */
    private void generateRenameLines(DeltaCliRuntime deltaCliRuntime) {

        if(equalStrings(deployingObject.getName(), deployedObject.getName(), false)) {
            return;
        }

        //if the new name is already used by another object (or this object's name is reused by another one),
        //rename through a transient name
        if(deltaCliRuntime.isDeployingUuidReuseDeployedName(deployingObject.getUuid()) ||
           deltaCliRuntime.isDeployedUuidNameReused(deployedObject.getUuid()) )
        {
            logger.info("Renaming deployed NetworkObject with name {} to new name {} -  the new name re-using another deployed NetworkObjectBase",
                        deployedObject.getName(),
                        deployingObject.getName());

            // Example: deployed "A" is renamed to "B" while another deployed object already holds
            // "B". The first line renames "A" to the transient name; the second renames the
            // transient name to "B".
            String transientName = getTransientName(deployedObject);

            StringBuilder sb = new StringBuilder("object network ");
            sb.append(getLinaCliName(deployedObject)).append(" rename ").append(transientName);
            deltaCliRuntime.getCliLines().add(new CliLine(0, sb.toString(), CliLine.CommandType.RENAME_OBJECT_TRANSIENT));

            sb = new StringBuilder("object network ");
            sb.append(transientName).append(" rename ").append(getLinaCliName(deployingObject));
            deltaCliRuntime.getCliLines().add(new CliLine(0, sb.toString(), CliLine.CommandType.RENAME_OBJECT));

        } else {

            StringBuilder sb = new StringBuilder("object network ");
            sb.append(getLinaCliName(deployedObject)).append(" rename ").append(getLinaCliName(deployingObject));
            deltaCliRuntime.getCliLines().add(new CliLine(0, sb.toString(), CliLine.CommandType.RENAME_OBJECT));
        }
    }

    /**
     * Builds the object's value line from the deploying object's subtype and value only. The
     * deployed object plays no part here.
     */
    private String getTypedCliString() {

        StringBuilder buf = new StringBuilder();

        NetworkObjectType type = deployingObject.getSubType();
        String value = deployingObject.getValue();

        switch (type) {
            case HOST:
                buf.append("host ");
                buf.append(value.trim());
                break;

            case RANGE:
                IPAddressRangeAndPoolUtils.IpAddressPoolData data = new IPAddressRangeAndPoolUtils.IpAddressPoolData(value);

                // An invalid range is only logged. The start and end values the parser returns are
                // still written into the line.
                if( !data.hasValidFormat() ) {
                    logger.error ("Invalid RANGE value: {}", value);
                }
                buf.append("range ").append(data.getStartIpValue()).append(" ").append(data.getEndIpValue());
                break;

            case NETWORK:
                buf.append("subnet ").append(convertToDecimalNotation(value));
                break;

            case FQDN:

                buf.append("fqdn ");

                // Only IPV4_ONLY and IPV6_ONLY add a qualifier. Any other resolution writes "fqdn
                // <value> id <fqdnId>" with no "v4" or "v6".
                if(deployingObject.getDnsResolution() == FQDNDNSResolution.IPV4_ONLY) {
                    buf.append("v4 ");
                } else if (deployingObject.getDnsResolution() == FQDNDNSResolution.IPV6_ONLY) {
                    buf.append("v6 ");
                }

                buf.append(value).append(" id ").append(deployingObject.getFqdnId());

                break;

            // Any subtype without a case aborts generation with a DeploymentException instead of
            // emitting an empty value line.
            default:
                logger.error("Unknown network-object type: " + type);
                throw new DeploymentException ("DEPLOY.deltaCliError");
        }

        return buf.toString();
    }

    public static String convertToDecimalNotation(String value) {
         return NetworkObjectCliUtils.convertSubnetValueToDecimalNotation(value);
    }
}
