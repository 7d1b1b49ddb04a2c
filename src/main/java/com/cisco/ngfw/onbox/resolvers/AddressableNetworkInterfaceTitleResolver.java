package com.cisco.ngfw.onbox.resolvers;

import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;

import org.apache.commons.lang3.StringUtils;

/**
 * Titles an addressable network interface by its name when that name has a non-whitespace
 * character, and by its hardware name otherwise.
 */
public class AddressableNetworkInterfaceTitleResolver implements
        EntityTitleResolver<AddressableNetworkInterface> {

    @Override
    public String getEntityTitle(AddressableNetworkInterface addressableNetworkInterface) {
        return StringUtils.isNotBlank(addressableNetworkInterface.getName()) ? addressableNetworkInterface.getName() : addressableNetworkInterface.getHardwareName();
    }
}
