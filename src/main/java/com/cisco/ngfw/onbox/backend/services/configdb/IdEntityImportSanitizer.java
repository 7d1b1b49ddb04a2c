/*
 * Spring bean that uses the inherited import sanitizing unchanged.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import org.springframework.stereotype.Component;

@Component
public class IdEntityImportSanitizer extends IdEntityImportSanitizerBase
{
    
}
