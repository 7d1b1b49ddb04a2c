/*
 * Applies the job history rules unchanged to license registration jobs, under its own bean name.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.smartlicensing.LicenseRegistrationJobHistory;

import org.springframework.stereotype.Component;

@Component("LicenseRegistrationJobHistoryValidator")
public class LicenseRegistrationJobHistoryValidator extends JobHistoryEntityValidator<LicenseRegistrationJobHistory> {
}
