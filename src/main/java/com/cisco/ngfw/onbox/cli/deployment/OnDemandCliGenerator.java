package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.models.ConfigEntity;

/**
 * Intermediate interface used by {@link OnDemandCliHandler}.
 *
 * @param <T> Entity type
 */
public interface OnDemandCliGenerator<T extends ConfigEntity> extends CliGenerator<T> {

}
