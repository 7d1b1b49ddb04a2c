/*
 * Turns each "/standardCommunityListAction" record from a SmartCLI reader into a
 * StandardCommunityEntry. The action string becomes an EntryAction, and the space-separated
 * community numbers become the entry's communities. The optional space-separated properties set
 * the internet, no-export and no-advertise flags. StandardCommunityListEncoder calls encodeAll
 * right after it reads the list name.
 */
package com.cisco.ngfw.onbox.backend.encoders.standardcommunitylist;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;
import com.cisco.ngfw.onbox.models.communitylist.StandardCommunityEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class StandardCommunityEntryEncoder extends BaseEncoder<StandardCommunityEntry> {
    private static final Logger LOGGER = Logger.getLogger(StandardCommunityEntryEncoder.class);

    @Override
    public List<StandardCommunityEntry> encodeAll(SmartCLIReader smartCliReader) {
        List<StandardCommunityEntry> standardCommunityEntries = new ArrayList<>();
        while (smartCliReader.hasNext("/standardCommunityListAction")) {
            StandardCommunityEntry standardCommunityEntry = new StandardCommunityEntry();
            // The action is read with getValue, then the community numbers and properties with
            // peekValue. All three come from the same path while one entry is being built.
            standardCommunityEntry.setAction(EnumType.toEnum(EntryAction.class,
                    smartCliReader.getValue("/standardCommunityListAction", "action")));

            // The split is on a single space, so "100:1 200:5" gives two communities. Two spaces
            // in a row give an empty string, which is added as a community as well.
            String[] communityNumbers =
                    smartCliReader.peekValue("/standardCommunityListAction", "community-number").split(" ");
            standardCommunityEntry.getCommunities().addAll(Arrays.asList(communityNumbers));

            // Properties are optional. When peekValue returns null, all three flags keep the value
            // a new StandardCommunityEntry starts with.
            String multiEnumValue = smartCliReader.peekValue("/standardCommunityListAction", "properties");
            if (null != multiEnumValue) {
                String[] properties = multiEnumValue.split(" ");
                for (String property : properties) {
                    // Each known token sets one flag, so "no-export internet" sets noExport and
                    // internet. Unknown or repeated tokens are ignored without error, and this
                    // loop only ever sets flags to true.
                    switch (property) {
                        case "internet":
                            standardCommunityEntry.setInternet(true);
                            break;
                        case "no-export":
                            standardCommunityEntry.setNoExport(true);
                            break;
                        case "no-advertise":
                            standardCommunityEntry.setNoAdvertise(true);
                            break;
                        default:
                            break;
                    }
                }
            }

            standardCommunityEntries.add(standardCommunityEntry);
        }
        return standardCommunityEntries;
    }
}
