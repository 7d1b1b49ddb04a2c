// Stand-in for the list of standard AMP clouds: the maker's public malware clouds, which are not
// here. It names the three clouds that AMPServerBootstrap seeds when the box cannot list them (the
// US one under the name that AMPCloudConnectionBootstrap looks up); each uuid is fixed here, and
// every host is this machine.
package com.cisco.ngfw.onbox.models.filepolicy.enums;

public enum AMPStandardClouds {
    US_CLOUD("US Cloud", "08d7435c-938f-44cb-85c7-ae444725fe72", "localhost"),
    EU_CLOUD("EU Cloud", "cb07e418-33a5-4853-9c5b-ff3ec1689f09", "localhost"),
    APJC_CLOUD("APJC Cloud", "70e22415-d901-4758-8b10-d97ab97a7ad0", "localhost");

    private final String name;
    private final String uuid;
    private final String hostName;

    AMPStandardClouds(String name, String uuid, String hostName) {
        this.name = name;
        this.uuid = uuid;
        this.hostName = hostName;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getHostName() {
        return hostName;
    }
}
