/*
 * Configuration entity holding the single HTTPS port for data-interface management access. Users
 * may update it, but user create and delete actions are blocked, so one fixed record exists. Its
 * name is constant whatever value is set.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.exceptions.messages.DataInterfaceHttpsPortMessageTemplateNames;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

@ActionInfo(
    blockedUserActions = {
        ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE
    }
)
public class DataInterfaceHttpsPort extends ConfigEntity
{
    @NotNull
    @Range(min = 1, max = 65535, message = DataInterfaceHttpsPortMessageTemplateNames.VAL_INVALID_PORT_NUMBER)
    private int httpsPort = 443;

    public void setHttpsPort(int httpsPort)
    {
        this.httpsPort = httpsPort;
    }

    public int getHttpsPort()
    {
        return httpsPort;
    }

    @Override
    public String getName()
    {
        // Always returns this constant, whatever name was set on the entity.
        return "DataInterfacesHttpsAccess";
    }
}
