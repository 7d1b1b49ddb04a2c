/*
 * Wraps an ApplicationException built straight from the evaluation-not-used template name, without
 * resolving it through MessageData.
 */
package com.cisco.ngfw.onbox.exceptions;

import com.cisco.ngfw.onbox.exceptions.messages.SmartLicensingMessageTemplateNames;

public class EvaluationAlreadyStartedException extends NGFWApplicationException
{
    public EvaluationAlreadyStartedException() {
        super(new ApplicationException(SmartLicensingMessageTemplateNames.VAL_EVAL_NOT_USED));
    }
}
