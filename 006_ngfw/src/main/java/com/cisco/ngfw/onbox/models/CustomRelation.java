package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.FtsIgnore;

/**
 * For marking relationships whose indexes need not be added to the Fts
 **/

@FtsIgnore
public interface CustomRelation {
}
