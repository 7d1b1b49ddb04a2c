/*
 * Collects the paths of Lucene indexes under the reports root and rewrites each one with Lucene's
 * IndexUpgrader. A static initializer fills the shared set once, at class load, by walking the
 * tree for directories named index and adding userPrefs when it qualifies. main then upgrades each
 * collected path in turn. When an upgrade throws an IOException, the index is treated as corrupted
 * and its folder is deleted.
 */
package com.cisco.ngfw.onbox.luceneupgrade;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.IndexUpgrader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.cisco.ngfw.utils.Util;

/**
 * Upgrade index to version 4
 * 
 */
public class NgfwLucene4Upgrader {

    private static final Logger LOGGER = LoggerFactory.getLogger(NgfwLucene4Upgrader.class);

    private static final String LUCENE_REPORTS_ROOT_DIR = Util.relocate("/ngfw/var/lib/lucene/reports/");
    private static final String LUCENE_INDEX_DIR_NAME = "index";
    private static final String LUCENE_USER_PREFS_DIR_NAME = "userPrefs";
    private static final String LUCENE_USER_PREFS_DIR = LUCENE_REPORTS_ROOT_DIR + LUCENE_USER_PREFS_DIR_NAME;
    
    /**
     * Recursively find all the directories below the given directory that
     * have the given name
     */
    public static void findDirs(File dir, String name, Set<String> matchingDirs) {
        if (!dir.exists() || !dir.isDirectory()) {
           return;
        }
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                // Recursion stops at a match, so an index directory nested inside a matched one is
                // not collected; reports/a/index/index yields only reports/a/index.
                if (name.equals(file.getName())) {
                    matchingDirs.add(file.getAbsolutePath());
                } else {
                    findDirs(file, name, matchingDirs);
                }
                
            }
        }
    }

    /**
     * Filled by the static block below before main runs; as a HashSet it holds each absolute path
     * once, in no particular upgrade order.
     */
    protected static Set<String> luceneIndexDirs = new HashSet<String>();

    static {
        findDirs(new File(LUCENE_REPORTS_ROOT_DIR), LUCENE_INDEX_DIR_NAME, luceneIndexDirs);
        File userPerfsDir = new File(LUCENE_USER_PREFS_DIR);
        // userPrefs is only treated as an index when it holds more than one entry
        if (userPerfsDir.exists() && userPerfsDir.isDirectory() && (userPerfsDir.listFiles().length > 1)) {
            luceneIndexDirs.add(LUCENE_USER_PREFS_DIR);
        }
    }

    public static void main(String[] args) {
        // Iterate over each index directory and upgrade the lucene index
        LOGGER.info("Start upgrading lucene indexes to version 4");
        for (String dir : luceneIndexDirs) {
            LOGGER.info("Upgrade the following lucene index to version 4: " + dir);
            String[] upgraderArgs = { dir };
            try{
                IndexUpgrader.main(upgraderArgs);
            }catch(IOException e){
                LOGGER.warn("Cannot upgrade index in " + dir + ". Index folder may be corrupted.");
                File corruptedIndexDir = new File(dir);
                File dirToDelete = null;
                // For a directory named index the whole parent is deleted, so reports/a/index
                // removes reports/a; the userPrefs directory is deleted itself.
                if(LUCENE_INDEX_DIR_NAME.equals(corruptedIndexDir.getName())){
                    dirToDelete = corruptedIndexDir.getParentFile();
                }else{
                    dirToDelete = corruptedIndexDir;
                }
                LOGGER.warn("Deleting folder " + dirToDelete.getAbsolutePath());
                try{
                    FileUtils.deleteDirectory(dirToDelete);
                }catch(IOException ioException){
                    LOGGER.warn("Unable to delete folder " + dirToDelete.getAbsolutePath());
                }
            }
        }
        LOGGER.info("Lucene indexes are succesfully upgraded to version 4");
    }
}
