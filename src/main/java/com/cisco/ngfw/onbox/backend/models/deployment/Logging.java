package com.cisco.ngfw.onbox.backend.models.deployment;

/**
 * The type Logging.
 */
@SuppressWarnings("unused")
public class Logging extends LoggingBase {
    /**
     * All three counters start at 0 rather than null, so a newly built object reports zeros until
     * a setter is called.
     */
    private Integer beginning = 0;
    private Integer enabled = 0;
    private Integer files = 0;

    /**
     * Gets beginning.
     *
     * @return the beginning
     */
    public Integer getBeginning() {
        return beginning;
    }

    /**
     * Sets beginning.
     *
     * @param beginning the beginning
     */
    public void setBeginning(Integer beginning) {
        this.beginning = beginning;
    }

    /**
     * Gets enabled.
     *
     * @return the enabled
     */
    public Integer getEnabled() {
        return enabled;
    }

    /**
     * Sets enabled.
     *
     * @param enabled the enabled
     */
    public void setEnabled(Integer enabled) {
        // The setter accepts null, which replaces the 0 default.
        this.enabled = enabled;
    }

    /**
     * Gets files.
     *
     * @return the files
     */
    public Integer getFiles() {
        return files;
    }

    /**
     * Sets files.
     *
     * @param files the files
     */
    public void setFiles(Integer files) {
        this.files = files;
    }
}
