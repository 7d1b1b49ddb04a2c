package com.cisco.ngfw.onbox.models;

/**
 * This interface indicates that the implementers of this interface need to be full text search-able and be filter-able in data storage access.
 */
public interface AllowFTSAndFiltering {

}
