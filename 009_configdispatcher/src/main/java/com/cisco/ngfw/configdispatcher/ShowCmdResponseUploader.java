/*
 * Runs on its own thread to move an oversized show-command XML response file out to UMPD. run()
 * calls uploadShowCommandResponse, which takes the file path from the response description and
 * logs the file masked at trace level. It then tars the file under the deploy prefix, removes the
 * original and asks CCM to upload the tarball with delete-on-transfer. Finally it polls once a
 * second until the tarball is gone or the timeout runs out. Only when that upload completes does
 * run() rewrite the response content and pass it to the message router.
 */
package com.cisco.ngfw.configdispatcher;

import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.messages.FileTransferMessage;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.MaskUtil;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.TarUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

/**
 * Thread that uploads a show-command-response file to UMPD.
 **/

public class ShowCmdResponseUploader extends Thread {

    private static Logger logger = Logger.getLogger(ShowCmdResponseUploader.class);

    private String description;
    private MessageType response;
    private CcmCommunicatorInterface ccmInterface;
    private MessageRouter messageRouter;
    private String localUUID;


    ShowCmdResponseUploader(String description, MessageType response, CcmCommunicatorInterface ccmInterface, MessageRouter messageRouter, String localUUID) {
        this.description = description;
        this.response = response;
        this.ccmInterface = ccmInterface;
        this.messageRouter = messageRouter;
        this.localUUID = localUUID;
    }

    @Override
    public void run() {
        if (uploadShowCommandResponse())
        {
            // Built the same way as the transfer destination in uploadShowCommandResponse, so the
            // text sent on names the remote path CCM was told to upload to.
            String destination = "/var/cisco/umpd/cd/" + localUUID + "/" + "ftd-show-output-data-" + response.getMessageId() +".tgz";
            // The original response content is replaced by an error-list XML with code 100 that
            // points at the uploaded archive.
            response.setContent("<ErrorList><Error code = \"100\" severity=\"error\"><Description>" + "XML response too big: redirected to :" + destination+"</Description></Error></ErrorList>");
            messageRouter.handleShowXMLResponseAsFile(response);
        }
    }
    /**
     * Upload the file saved to Deployment manager's local dir to UMPD
     */
    private boolean uploadShowCommandResponse() {

        String messageId = response.getMessageId();
        String commonLogger = String.format("For message Id: %s ,", messageId);
        // Assumes the description starts with the fixed prefix and treats everything after it as
        // the local file path; a description shorter than the prefix throws
        // StringIndexOutOfBoundsException.
        String redirectfilePath = description.substring("XML response too big: redirected to ".length());
        String destination = Constants.DEPLOY_PREFIX + "show-command-response" + "-" + messageId +".tgz";

        // Logging happens before archiving because the source file is removed once the tar is
        // built.
        logFileContents(redirectfilePath);

        try {
            TarUtil.createTarFile(new File(destination), new File[]{new File(redirectfilePath)});
            logger.debug(String.format(commonLogger + "Archiving command output from %s to %s",redirectfilePath,destination));
        } catch (IOException e1) {
            logger.error("Error while creating tar " + destination);
            return false;
        }
        // Reached only after the tar was created; if tarring fails, the source file is kept and
        // false is returned.
        FileOperations.removeFile(redirectfilePath);
        FileTransferMessage fileTransferMessage = new FileTransferMessage();
        // The source given to CCM is the destination path without its first five characters.
        fileTransferMessage.setSource(destination.substring(5));
        String source = "/var/cisco/umpd/cd/" + localUUID + "/" + "ftd-show-output-data-"+ messageId +".tgz";
        fileTransferMessage.setDestination(source);
        fileTransferMessage.setTransferType(FileTransferMessage.TRANSFER_TYPE.UPLOAD);
        // Delete-on-transfer matters here: the wait loop below treats the tarball vanishing
        // locally as the sign that the upload finished.
        fileTransferMessage.setDeleteOnTransfer(true);
        fileTransferMessage.setMessageId(messageId);
        boolean status = ccmInterface.sendFileTransferMessage(fileTransferMessage);
        if (status) {
            logger.debug(commonLogger + "CCM notified");
        } else {
            logger.debug(commonLogger + "could not notify CCM ");
            return false;
        }
        //  Wait until the upload.

        int fileStreamTimeout = NgfwMgrPropUtil.getInt("file-stream-timeout", 300);//default is 5 minutes
        boolean fileTransferComplete = false;
        int noOfAttempts = 0;
        File file = new File(destination);
        // Each pass sleeps about one second, so the property is effectively seconds: with the
        // default 300, the file is checked at most 300 times, about five minutes.
        while (!fileTransferComplete && noOfAttempts++ < fileStreamTimeout) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException exptn) {
                // keep polling until the file is gone or the timeout is reached
            }
            if (!file.exists()) {
                fileTransferComplete = true;
            }

        }
        // A file still present after the loop means the wait timed out; it is deleted so no stale
        // archive stays behind, and false is returned.
        if (file.exists()) { // must be timeout
            file.delete();
            logger.debug(commonLogger + "File Stream Timeout exceeded...");
        }
        return fileTransferComplete;
    }

    private void logFileContents(String filePath) {
        Charset charset = Charset.forName("UTF-8");
        // The file is opened only when trace logging is on, so normal runs skip the read.
        if(logger.isTraceEnabled()){
            try (BufferedReader reader = Files.newBufferedReader(Paths.get(filePath), charset)) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Each line is masked before it is logged, since the XML output may hold
                    // sensitive values.
                    logger.trace(MaskUtil.getMaskedData(line));
                }
            } catch (Throwable e) {
                // Throwable is caught so a read or decode problem only logs an error and never
                // stops the upload.
                logger.error("Error while printing show-xml-response file contents",e);
            }
        }
    }
}
