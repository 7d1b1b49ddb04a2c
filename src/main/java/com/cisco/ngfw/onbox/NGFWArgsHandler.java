/*
 * Carries out the command-line arguments once main has built the Spring context. The only accepted
 * action is "parse". It reads the configuration file named by "file" through a ConfigFileReader
 * and passes it to the parser factory, timing that step. It then saves a User when "user" is given
 * and prints the interface and other-entry counts from the returned holder. Any other action is
 * logged and raised as an ApplicationException. Because the class is transactional and main calls
 * it through the bean it gets from the context, the parse and the user save run inside a
 * Spring-managed transaction.
 */
package com.cisco.ngfw.onbox;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.BackendModelParserFactory;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.ConfigDataHolder;
import com.cisco.ngfw.onbox.cli.cfgparser.construct.ConfigFileReader;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.User;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class NGFWArgsHandler {

    private static Logger logger = LoggerFactory.getLogger(NGFWArgsHandler.class);

    @Autowired
    private BackendModelParserFactory parserFactory;
    @Autowired
    private NgfwTemplate neo4jTemplate;

    public void handleCommandArgs(AnnotationConfigApplicationContext context, Map<String, String> cmdArgsMap) throws Exception {

        String action = cmdArgsMap.get("action");

        // equalsIgnoreCase returns false for a null action, so a missing "action" argument also
        // ends in the error below.
        if("parse".equalsIgnoreCase(action)) {
            importConfig(cmdArgsMap);
            return;
        }
        logger.error("Invalid command line options");
        throw new ApplicationException("GENERAL.unknownError", new String[0]);
    }

    private void importConfig(Map<String, String> cmdArgsMap) throws Exception {

        String ngfwConfigFile = cmdArgsMap.get("file");

        ConfigFileReader fileReader = new ConfigFileReader(ngfwConfigFile);


        Date startTime = new Date();
        System.out.println("Start parsing configuration file at " + startTime.toString());
        ConfigDataHolder configDataHolder = parserFactory.parseCliLines(fileReader);
        Date endTime = new Date();
        // Elapsed time is the difference of the two epoch-millisecond values; a start of 1000 and
        // an end of 1250 prints 250.
        System.out.println("Finished parsing configuration file at " + endTime.toString() +
                ". Time spent: " + (endTime.getTime() - startTime.getTime()) + " mili-seconds");

        // create a root user when user name is provided as parameter
        String userName = cmdArgsMap.get("user");
        // A missing or empty "user" value skips the save, so no User is created.
        if (userName != null && userName.length() > 0) {
            User u = new User();
            u.setName(userName);
            neo4jTemplate.save(u);
        }

        System.out.println();
        System.out.println("Number of Interfaces:                   " + configDataHolder.getNumInterfaces());
        System.out.println("Number of Other Entries:                " + configDataHolder.getNumOtherEntries());
    }


}
