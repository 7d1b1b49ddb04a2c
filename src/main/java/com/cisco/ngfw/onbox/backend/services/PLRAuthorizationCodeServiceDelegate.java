/*
 * Handles PLR authorization code entities. Creating one hands its code to the current smart agent
 * delegate's installReservation and returns the object unchanged, without calling the supplied
 * entityService. Listing them is refused with VAL.invalidMethod.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.PLRAuthorizationCode;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PLRAuthorizationCodeServiceDelegate implements EntityServiceDelegate<PLRAuthorizationCode> {


	@Autowired
	ManagementEntityRepository managementEntityRepository;

	@Autowired
	SmartAgentManager smartAgentManager;

	private static final Logger LOGGER =
			LoggerFactory.getLogger("cloudServicesLogger");

	/**
	 * Always throws, and the entityService callable is never invoked.
	 */
	public EntityList<PLRAuthorizationCode> getAll(final @NotNull Class<PLRAuthorizationCode> entityClass,
			final Collection<String> sortBy, final Long skip, final Long limit,
			final @NotNull ServiceParam serviceParam, final NgfwCallable<EntityList<PLRAuthorizationCode>> entityService)
			throws NGFWApplicationException {
		LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
		throw new ApplicationException("VAL.invalidMethod");
	}

	@Override
	public PLRAuthorizationCode create(final @NotNull Class<PLRAuthorizationCode> entityClass,
			final @NotNull PLRAuthorizationCode object,
			final @NotNull ServiceParam serviceParam, final NgfwCallable<PLRAuthorizationCode> entityService)
			throws NGFWApplicationException {

		// The delegate is fetched before the code is checked, so a failure to get the delegate is
		// raised even when the code is null. A null code fails with
		// VAL.unableToInstallPLRAuthCode.
		SmartAgentDelegate smartAgentDelegate = smartAgentManager.getCurrentSmartAgentDelegate();
		if (object.getCode() != null) {
			smartAgentDelegate.installReservation(object.getCode());
		} else {
			LOGGER.error("Unable to install auth code since the auth code was empty.");
			throw new ApplicationException(
					new MessageData("VAL.unableToInstallPLRAuthCode"));
		}
		return object;
	}
}
