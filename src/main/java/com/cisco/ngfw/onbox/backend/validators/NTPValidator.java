/*
 * Checks the single NTP configuration entity on create, update and delete, and turns each problem
 * into a MessageData entry. Create and update share two helpers: one flags server entries that
 * fail HostValidator, the other finds repeated entries. Create runs the hostname check before the
 * duplicate check, and update runs them in the opposite order. Each step returns its messages at
 * once, so a later check never adds to an earlier one. Delete is always refused.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.constraintvalidators.HostValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.NTP;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * NTP entity validations.
 */
@Component
public class NTPValidator extends ManagementEntityValidator<NTP>
{
    @Override
    protected List<MessageData> validateCreate(ActionType action, NTP entity,
                                               ManagementEntityValidationContext context)
    {
        //checks to ensure only one ntp entity is there in db
        ContextParam repositoryParam = new ContextParam().userName(context.getParam().getUserName());
        Collection<NTP> containerList = context.getAll(NTP.class, repositoryParam);
        // A stored count of exactly one still passes, so create goes on to the per-server checks.
        if (containerList.size() > 1)
        {
            MessageData msgData = new MessageData("VAL.invalidAction", new String[]{ActionType.CREATE.toString()});
            List<MessageData> msgDataList = new ArrayList<>(1);
            msgDataList.add(msgData);
            return msgDataList;
        }

        //checks for hostname constraint
        List<MessageData> constraintViolation = validateNTPServer(entity.getNtpServers());

        // Bad hostnames are returned alone, so duplicate entries are not reported in the same
        // response.
        if (!constraintViolation.isEmpty())
        {
            return constraintViolation;
        }

        //checks for ntp server name duplication validation
        List<Integer> duplicateIdx = validateDuplicate(entity);
        // Each later repeat gets its own message, located by its list index.
        if (duplicateIdx.size() > 0)
        {
            List<MessageData> msgDataList = new ArrayList<>();
            for (Integer idx : duplicateIdx)
            {
                MessageData msgData = new MessageData("VAL.ntpDuplicate",
                                       new String[]{entity.getNtpServers().get(idx)});
                msgData.setLocation("ntpServers["+idx+"]");
                msgDataList.add(msgData);
            }
            return msgDataList;
        }
        // Null, not an empty list, signals that every check passed.
        return null;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, NTP entity,
                                               ManagementEntityValidationContext context)
    {
        List<MessageData> msgDataList = new ArrayList<>(1);
        // The entity is compared against a fixed UUID literal before any other check, and the
        // message echoes that same literal.
        if(entity.getUuid().equals("954f490f-7e76-11e5-bfa4-bbacca2d71bc"))
        {
            MessageData msgData = new MessageData("VAL.invalidUuid",
                                   new String[]{"954f490f-7e76-11e5-bfa4-bbacca2d71bc"});
            msgDataList.add(msgData);
            return msgDataList;
        }

        //checks for ntp name duplication validation
        List<Integer> duplicateIdx = validateDuplicate(entity);
        // Unlike create, duplicates are checked before hostnames, so a list with both problems
        // reports only the duplicates here.
        if (duplicateIdx.size() > 0)
        {
            for (Integer idx : duplicateIdx)
            {
                MessageData msgData = new MessageData("VAL.ntpDuplicate",
                                       new String[]{entity.getNtpServers().get(idx)});
                msgData.setLocation("ntpServers["+idx+"]");
                msgDataList.add(msgData);
            }
            return msgDataList;
        }
        //checks for hostname constraint
        List<MessageData> constraintViolation = validateNTPServer(entity.getNtpServers());

        if (!constraintViolation.isEmpty())
        {
            return constraintViolation;
        }
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, NTP entity,
                                               ManagementEntityValidationContext context)
    {
        // There is no condition here: every delete request gets an invalidAction message naming
        // DEL.
        ArrayList<MessageData> constraintViolations = new ArrayList<>(1);
        MessageData messageData = new MessageData("VAL.invalidAction",
                                                    new String[]{ActionType.DEL.toString()});
        constraintViolations.add(messageData);
        return constraintViolations;
    }

    private List<Integer> validateDuplicate(NTP entity)
    {
        //checks for ntp name duplication validation
        List<Integer> result = new ArrayList<>();
        Set<String> serverSet = new HashSet<>();
        // For ["a","b","a","a"] the set holds a and b, and indexes 2 and 3 are returned; the first
        // occurrence is never flagged.
        for (int i = 0, length = entity.getNtpServers().size(); i < length; i++)
        {
            String server = entity.getNtpServers().get(i);
            // Matching is exact string equality, so "a.com" and "A.com" both pass as distinct.
            if (serverSet.contains(server))
            {
                result.add(i);
            }
            else
            {
                serverSet.add(server);
            }
        }
        return result;
    }

    private List<MessageData> validateNTPServer(List<String> ntpServers)
    {
        List<MessageData> constraintViolation = new ArrayList<>();

        HostValidator validator = new HostValidator();

        for (int i = 0, length = ntpServers.size(); i < length; i++)
        {
            String ntpServer = ntpServers.get(i);
            // A null entry is flagged without calling the validator; a non-null entry is passed
            // with a null second argument.
            if (!(ntpServer != null && validator.isValid(ntpServer, null)))
            {
                MessageData msgData = new MessageData("VAL.invalidHostName", new String[]{ntpServer});
                msgData.setLocation("ntpServers["+i+"]");
                constraintViolation.add(msgData);
            }
        }
        return constraintViolation;
    }
}
