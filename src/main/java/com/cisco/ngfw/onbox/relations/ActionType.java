package com.cisco.ngfw.onbox.relations;

/*
 * Contains the action (undefined, create, edit, delete, import, with contained variants)
 */
public enum ActionType {
    /**
     * The CONTAINED variants mark actions on objects inside a container.
     */
    UNDEFINED, CREATE, CREATE_CONTAINED, EDIT, EDIT_CONTAINED, DEL, DEL_CONTAINED, IMPORT
}
