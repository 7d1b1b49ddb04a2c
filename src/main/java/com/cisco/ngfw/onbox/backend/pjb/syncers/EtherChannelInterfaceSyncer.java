/*
 * Prototype-scoped Spring component that takes all of its behaviour from InterfaceBaseSyncer,
 * typed to EtherChannelInterface.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import com.cisco.ngfw.onbox.models.EtherChannelInterface;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(SCOPE_PROTOTYPE)
public class EtherChannelInterfaceSyncer extends InterfaceBaseSyncer<EtherChannelInterface>{

}
