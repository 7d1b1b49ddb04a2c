package com.cisco.ngfw.onbox.importer.upgrader;

/**
 * Upgrade handler of config entities. It is the default handler for every config entity that the
 * upgrade rules name no handler for (the import keeps such an entity as it is), and the base of the
 * handlers that transform one kind of config entity.
 */
public class ConfigEntityHandler extends UpgradeHandler {
}
