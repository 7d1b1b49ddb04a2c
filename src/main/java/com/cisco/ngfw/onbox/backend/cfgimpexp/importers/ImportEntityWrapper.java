/*
 * Holds one import entry: its type, action, parent name and id, an optional position given as
 * index or at, an old name and a data map. validateFields checks that data is present and that
 * index and at, when set, are integers or integer strings that agree with each other.
 * getIndexOrAtAsString then returns the position as trimmed text, preferring index over at.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ImportEntityWrapper {
    private String type;
    private String action;
    private String parentName;
    private String parentId;
    private Object index;
    private Object at;
    private String oldName;
    private Map<String, Object> data;

    public void validateFields() throws IllegalArgumentException {
        // A missing data map fails first, before any position checks run.
        if(data ==  null) {
            throw new IllegalArgumentException("Invalid import entity entry: data field is null!");
        }
        // Holds at most one message; a later check overwrites an earlier one, so when both index
        // and at are bad only the error for at is reported.
        String msg = null;

        if(index != null){
            if(!(index instanceof Integer) && !(index instanceof String)){
                msg = "Field 'index' is neither integer nor string";
            } else if(index instanceof String && !StringUtils.isBlank((String)index)){
                try{
                    Integer.parseInt(((String) index).trim());
                } catch(NumberFormatException e){
                    msg = "Field 'index' is not a valid int value: "+index;
                }
            }
        }

        if(at != null){
            if(!(at instanceof Integer) && !(at instanceof String)){
                msg = "Field 'at' is neither integer nor string";
            } else if(at instanceof String && !StringUtils.isBlank((String)at)){
                try{
                    Integer.parseInt(((String) at).trim());
                } catch(NumberFormatException e){
                    msg = "Field 'at' is not a valid int value: "+at;
                }
            }
        }

        // The agreement check runs only when both fields passed and compares untrimmed string
        // forms: index 5 and at "5" match, but " 5" and 5 do not, and "" against 3 is rejected.
        if(msg == null){
            if(index != null && at != null ){
                if(!index.toString().equals(at.toString())) {
                    msg = "Field 'at' and 'index' cannot be both specified with different values. index="+index+", at="+at;
                }
            }
        }

        if(msg != null){
            throw new IllegalArgumentException(msg);
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Object getIndex() {
        return index;
    }

    public void setIndex(Object index) {
        this.index = index;
    }

    public Object getAt() {
        return at;
    }

    public void setAt(Object at) {
        this.at = at;
    }

    public String getIndexOrAtAsString(){
        // A null or blank index falls through to at: index " " with at " 7 " returns "7", and a
        // null or blank at gives null.
        String  indexVal = (index != null && !StringUtils.isBlank(index.toString()))?index.toString().trim():null;
        if(indexVal != null)
            return indexVal;

        String atVal = (at != null && !StringUtils.isBlank(at.toString()))?at.toString().trim():null;
        return atVal;
    }

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
