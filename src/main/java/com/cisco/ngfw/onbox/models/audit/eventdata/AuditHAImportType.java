package com.cisco.ngfw.onbox.models.audit.eventdata;

public enum AuditHAImportType
{
    /*
        FULL shows the real import of an Active snapshot to Standby
        DELTA depends on event type(predeploy & push model) and context(mainly on active device for push model)
        For predeploy this is used on Standby
    */
    FULL, DELTA

}
