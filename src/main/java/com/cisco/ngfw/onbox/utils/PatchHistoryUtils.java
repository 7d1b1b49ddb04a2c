/*
 * Reads a patch history file and sorts each line as a main release, an upgrade, a pre-install, a
 * hotfix or an unknown entry. It builds two lists from this: the ordered history and the hotfixes
 * that are still current. The constructor sets up the pattern and label lists and then parses the
 * file at once, so both getters are ready after construction. Patterns are tried in list order,
 * and the entry at each index must have the matching label in enumPatterns. Each kind of line
 * changes the hotfix list: a main release clears it, while upgrades, pre-installs and unknown
 * lines mark every hotfix as overlapped.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.models.HotFixInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PatchHistoryUtils {

    /**
     * These strings are the switch case labels, so each one must match the name of its Patterns
     * constant.
     */
    private static final String UNKNOWN = "UNKNOWN";
    private static final String MAIN_RELEASE = "MAIN_RELEASE";
    private static final String UPGRADE = "UPGRADE";
    private static final String HOTFIX = "HOTFIX";
    private static final String PREINSTALL = "PREINSTALL";
    /**
     * Lines longer than this many characters are never matched against any pattern, and are
     * recorded as UNKNOWN.
     */
    private static final int ENTRYLENLIMIT = 80;

    private String patchHistoryFile;

    private enum Patterns {
        MAIN_RELEASE,
        UPGRADE,
        PREINSTALL,
        HOTFIX
    }

    private final List<Pattern> patchHistoryPatterns = new ArrayList<>();
    private final List<String> enumPatterns = new ArrayList<>();
    private final List<String> patchHistory = new ArrayList<>();
    private final List<HotFixInfo> hotFixes = new ArrayList<>();

    /**
     * Matches three dot-separated numbers, then a dash and a number, such as 6.2.3-83.
     */
    private static final Pattern MAIN_RELEASE_PATTERN = Pattern.compile("(([0-9]+\\.){2}[0-9]+-[0-9]+)");
    /**
     * Matches four dot-separated numbers, then a dash and a number. Because matches() must fit the
     * whole line, a line of this form never matches the three-number main release pattern.
     */
    private static final Pattern UPGRADE_PATTERN = Pattern.compile("([0-9]+\\.){3}[0-9]+-([0-9])+");
    //Letters, one or more separators, more letters, then a dash followed by a number.
    private static final Pattern HOTFIX_PATTERN = Pattern.compile("([a-zA-Z]+)[_\\.\\\\-]+[a-zA-z]+-[0-9]+.*");
    /**
     * Matches any line that contains Pre-install anywhere.
     */
    private static final Pattern PRE_INSTALL_PATTERN = Pattern.compile(".*Pre-install.*");

    /**
     * Returns the live internal list, not a copy.
     */
    public List<String> getPatchHistory(){
        return patchHistory;
    }

    public List<HotFixInfo> getHotFixes(){
        return hotFixes;
    }

    public PatchHistoryUtils(String patchHistoryFile) {
        Patterns[] regexPatterns = Patterns.values();
        // The enum declares its constants in this order, so enumPatterns holds the labels in that
        // order, and index i here names the pattern at index i below.
        for (Patterns patternOrder: regexPatterns) {
            enumPatterns.add(patternOrder.toString());
        }

        this.patchHistoryFile = patchHistoryFile;
  
        //MUST BE IN THIS EXACT ORDER!
        patchHistoryPatterns.add(MAIN_RELEASE_PATTERN);
        // Being checked before the hotfix pattern means a line that fits both pattern kinds is
        // handled as a pre-install.
        patchHistoryPatterns.add(UPGRADE_PATTERN);
        patchHistoryPatterns.add(PRE_INSTALL_PATTERN);
        patchHistoryPatterns.add(HOTFIX_PATTERN);

        List<String> patchHistoryFileList = NGFWFileUtils.readTextIntoList(NGFWFileUtils.createFileReader(this.patchHistoryFile, true));
        // Parsing happens in the constructor, so a file read failure surfaces while the object is
        // being built.
        parsePatchHistory(patchHistoryFileList);
    }

    /**
     * Appends to the existing lists and never resets them, so a second call adds to the results of
     * the first.
     */
    public void parsePatchHistory(List<String> patchHistoryFileList){
        for (int eachLine=0;eachLine<patchHistoryFileList.size();eachLine++) {
            boolean patternMatch = false;
            if (patchHistoryFileList.get(eachLine).length() <= ENTRYLENLIMIT) {
                for (int eachPattern = 0; eachPattern < patchHistoryPatterns.size(); eachPattern++) {
                    if (patchHistoryPatterns.get(eachPattern).matcher(patchHistoryFileList.get(eachLine)).matches()) {
                        switch (enumPatterns.get(eachPattern)) {
                            case MAIN_RELEASE:
                                // A new main release replaces all earlier hotfixes, but their
                                // lines stay in patchHistory.
                                hotFixes.clear();
                                patchHistory.add(patchHistoryFileList.get(eachLine));
                                patternMatch = true;
                                break;
                            case UPGRADE:
                            case PREINSTALL:
                                setHotFixPatchedOverToTrue();
                                patchHistory.add(patchHistoryFileList.get(eachLine));
                                patternMatch = true;
                                break;
                            case HOTFIX:
                            default:
                                String hotfixCode = getHotfixCode(patchHistoryFileList.get(eachLine));
                                // An exact duplicate is removed first. Then any remaining hotfix
                                // with the same prefix before the dash is flagged. Only after that
                                // is the new entry added, unflagged, so it never flags itself.
                                if (hotFixes.size() > 0) {//If there are hotfixes to check for.
                                    checkHotFixExists(hotfixCode);
                                    checkForEarlierHotfixVersion(hotfixCode);
                                }
                                HotFixInfo hotFixEntry = new HotFixInfo();
                                hotFixEntry.setName(hotfixCode);
                                hotFixEntry.setPatchOverlap(false);
                                hotFixes.add(hotFixEntry);
                                patchHistory.add(patchHistoryFileList.get(eachLine));
                                patternMatch = true;
                                break;
                        }
                        // Stops at the first matching pattern, so each line is counted once.
                        break;
                    }
                }
            }

            if(!patternMatch) {
                setHotFixPatchedOverToTrue();
                patchHistory.add(UNKNOWN);
            }
        }
    }

    /**
     * Compares only the part before the first dash. For example, a new code BC-12 has the prefix
     * BC, so an existing BC-10 gets patchOverlap set to true. A name with no dash, such as
     * UNKNOWN, is compared whole.
     */
    private void checkForEarlierHotfixVersion(String nameCheck) {
        String[] checkCodes = nameCheck.split("-", 2);
        for(int eachHotfix=0;eachHotfix<hotFixes.size();eachHotfix++) {
            String hfCode = hotFixes.get(eachHotfix).getName();
            String[] existingCodes = hfCode.split("-", 2);
            if(checkCodes[0].equals(existingCodes[0])) {
                hotFixes.get(eachHotfix).setPatchOverlap(true);
            }
        }
    }

    private void setHotFixPatchedOverToTrue(){
        for(int eachHotfix=0;eachHotfix<hotFixes.size();eachHotfix++) {
            hotFixes.get(eachHotfix).setPatchOverlap(true);
        }
    }

    /**
     * Removes at most the first entry with exactly this name. Breaking out right after the removal
     * avoids moving on with shifted indexes.
     */
    private void checkHotFixExists(String nameCheck){
        for(int eachHotfix=0;eachHotfix<hotFixes.size();eachHotfix++) {
            if (hotFixes.get(eachHotfix).getName().equals(nameCheck)) {
                hotFixes.remove(eachHotfix);
                break;
            }
        }
    }

    /**
     * Returns -1 when every character is a letter, and also for an empty string.
     */
    private int findFirstNonLetterId(String hotfix){
        for(int x=0;x<hotfix.length();x++) {
            if (!Character.isLetter(hotfix.charAt(x))) {
                return x;
            }
        }
        return -1;
    }

    /**
     * Searches from the first non-letter onward, so it skips the leading word and its separators.
     */
    private int findFirstLetterInHotfixCodeId(int firstDel, String hotfix){
        if(firstDel < 0)
            return -1;
        for(int x=firstDel;x<hotfix.length();x++) {
            if (Character.isLetter(hotfix.charAt(x)))
                return x;
        }
        return -1;
    }

    /**
     * For example, Hotfix_BC-12-x.sh gives a non-letter at index 6 and the next letter at index 7.
     * The second non-alphanumeric character is the dash at index 12, so the method returns BC-12.
     * If the line ends before a second separator, as in Hotfix_BC-12, the result is UNKNOWN.
     */
    private String getHotfixCode(String hotfix) {
        int hotFixStart = findFirstLetterInHotfixCodeId(findFirstNonLetterId(hotfix),hotfix);
        if(hotFixStart < 0) {
            return UNKNOWN;
        } else {
            int delCount = 0;
            for (int x = hotFixStart; x < hotfix.length(); x++) {
                if (!Character.isLetter(hotfix.charAt(x)) && !Character.isDigit(hotfix.charAt(x))) {
                    delCount++;
                }
                if (delCount == 2) {
                    return hotfix.substring(hotFixStart, x);
                }
            }
        }
        return UNKNOWN;
    }
}
