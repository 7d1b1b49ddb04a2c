/*
 * HTTPS access-list entity that cannot be created or deleted by users, whose name is derived from
 * its network objects instead of being stored.
 */
package com.cisco.ngfw.onbox.models.devicesetting;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.validation.constraints.Pattern;

@ActionInfo(blockedUserActions = { ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE })
public class HTTPAccessList extends DeviceAccessList {
    @Override
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        // The name is built as "HTTPS - [name1, name2]" from the sorted network-object names and
        // returned as the decimal String.hashCode of that text. For example, an empty or null set
        // hashes the text "HTTPS - []". Because the set is sorted, the same objects always give
        // the same name. The result is digits with an optional leading minus, so it never contains
        // ';' and always passes @Pattern.
        final StringBuilder sb = new StringBuilder();
        SortedSet<NetworkObject> networkObjects = getNetworkObjects() == null ? new TreeSet<>() : getNetworkObjects();
        sb.append("HTTPS - [");
        String networkObjectNames = networkObjects.stream().map(NetworkObjectBase::getName).collect(Collectors.joining(", "));
        sb.append(networkObjectNames).append(']');
        int hash = sb.toString().hashCode();
        return String.valueOf(hash);
    }
}
