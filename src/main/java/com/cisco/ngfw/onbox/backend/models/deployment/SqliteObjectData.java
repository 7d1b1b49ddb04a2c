package com.cisco.ngfw.onbox.backend.models.deployment;

// Marker for classes whose data is written as records to sqlite.
public interface SqliteObjectData
{
}
