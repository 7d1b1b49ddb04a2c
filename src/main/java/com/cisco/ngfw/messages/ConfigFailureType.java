package com.cisco.ngfw.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used by JiBX binding factory for when
 * parsing and creating ConfigFailure structure.
 */
public class ConfigFailureType
{
    /*
     * List of error info entries
     */
    private List<CliType> errorInfoList = new ArrayList<CliType>();

    /**
     * @return the errorInfoList
     */
    public List<CliType> getErrorInfoList()
    {
        // Returns the live list rather than a copy, so changes made by the caller alter this
        // object.
        return errorInfoList;
    }

    /**
     * @param errorInfoList the errorInfoList to set
     */
    public void setErrorInfoList(List<CliType> errorInfoList)
    {
        this.errorInfoList = errorInfoList;
    }

    /*
     * JiBXBinding
     */
    public static final String JiBX_bindingList = "|com.cisco.ngfw.messages.JiBX_bindingFactory|";
}
