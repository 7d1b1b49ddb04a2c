package com.cisco.ngfw.onbox.models.easysetup;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * The page fields are capped at MAX_PAGE_LENGTH and must not contain a semicolon or HTML. The
 * NgfwSafeHtml and Pattern messages are validation keys, not user text.
 */
public class EasySetupBase extends ManagementEntity
{
    // Maximum length for the page name
    public static final int MAX_PAGE_LENGTH = 10;

    // Next page
    @Length(max = MAX_PAGE_LENGTH)
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String nextPage;

    // current page
    @Length(max = MAX_PAGE_LENGTH)
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String currentPage;

    // Flag to indicate if the begin setup task was complete or not
    private boolean taskComplete = false;

    /**
     * Returns the next page
     * 
     * @return the nextPage
     */
    public String getNextPage()
    {
        // May be null; Length and Pattern accept a null value.
        return nextPage;
    }

    /**
     * @param page the nextPage to set
     */
    public void setNextPage(String page)
    {
        // A value over MAX_PAGE_LENGTH is kept here and only rejected when validation runs.
        this.nextPage = page;
    }

    /**
     * Returns the current page
     * 
     * @return the currentPage
     */
    public String getCurrentPage()
    {
        return currentPage;
    }

    /**
     * @param page the currentPage to set
     */
    public void setCurrentPage(String page)
    {
        this.currentPage = page;
    }

    /**
     * Returns if the begin setup task has been completed
     * 
     * @return the taskComplete
     */
    public boolean getTaskComplete()
    {
        // Defaults to false until it is set explicitly.
        return taskComplete;
    }

    /**
     * @param taskComplete the taskComplete to set
     */
    public void setTaskComplete(boolean taskComplete)
    {
        this.taskComplete = taskComplete;
    }

}
