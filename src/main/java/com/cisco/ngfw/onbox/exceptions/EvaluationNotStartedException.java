/*
 * Reports that evaluation has not started, wrapping the MessageData text for that template in an
 * ApplicationException.
 */
package com.cisco.ngfw.onbox.exceptions;

import static com.cisco.ngfw.onbox.exceptions.messages.SmartLicensingMessageTemplateNames.VAL_EVAL_NOT_STARTED;

public class EvaluationNotStartedException extends NGFWApplicationException
{
    public EvaluationNotStartedException() {
        super(new ApplicationException(new MessageData(VAL_EVAL_NOT_STARTED).getMessage()));
    }
}
