package com.cisco.ngfw.onbox.models;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * A component that syncs the system's settings to the underlying platform.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public abstract class PlatformSyncer implements NGFWSyncer {

}
