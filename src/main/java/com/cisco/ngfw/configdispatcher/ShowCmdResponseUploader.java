/*
 * Runs on its own thread to deliver show-command output that the device wrote to a file instead of
 * returning it inline. It archives the redirected file into a tgz and deletes the original. It
 * then asks CCM through the communicator to upload the archive and polls until the archive
 * disappears, which signals a finished transfer. Only after a successful transfer does run replace
 * the response content with an ErrorList pointing at the uploaded path and pass it to
 * MessageRouter.handleShowXMLResponseAsFile; on any failure nothing is sent for that message.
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

public class ShowCmdResponseUploader extends Thread {

    private static Logger logger = Logger.getLogger(ShowCmdResponseUploader.class);
    private String description;
    private MessageType response;
    private CcmCommunicatorInterface ccmInterface;
    private MessageRouter messageRouter;
    private String localUUID;

    /**
     * Package-private; ShowCmdProcessor.processMessageResponse creates and starts it with the
     * error description that announced the redirect.
     */
    ShowCmdResponseUploader(String description, MessageType response, CcmCommunicatorInterface ccmInterface, MessageRouter messageRouter, String localUUID) {
        this.description = description;
        this.response = response;
        this.ccmInterface = ccmInterface;
        this.messageRouter = messageRouter;
        this.localUUID = localUUID;
    }

    @Override
    public void run() {

        if (uploadShowCommandResponse()) {
            // This path is built the same way as uploadPath in uploadShowCommandResponse and must
            // stay identical, because it tells the manager where the uploaded archive is.
            String destination = "/var/cisco/umpd/cd/" + localUUID + "/ftd-show-output-data-" + response.getMessageId() + ".tgz";
            response.setContent(
                    "<ErrorList><Error code = \"100\" severity=\"error\"><Description>XML response too big: redirected to :" + destination + "</Description></Error></ErrorList>");
            messageRouter.handleShowXMLResponseAsFile(response);
        }
    }

    /*
     *  archive the redirected show command output and upload it to the manager.
     *  returns true once the file transfer has completed.
     */
    private boolean uploadShowCommandResponse() {

        String messageId = response.getMessageId();
        String commonLogger = String.format("For message Id: %s ,", messageId);
        // this is the file where show commands xml output is redirected to
        String redirectFilePath = description.substring("XML response too big: redirected to ".length());

        // create wrapper tgz file , destination for send file to Manager
        String destination = Constants.DEPLOY_PREFIX + "show-command-response-" + messageId + ".tgz";

        // redirectFilePath is the description text after the fixed prefix "XML response too big:
        // redirected to ", so the description must start with exactly that prefix for the path to
        // be correct.
        logFileContents(redirectFilePath);

        // archive the command output to single file
        // accept the original file path , archive file path
        try {
            // If archiving fails, the method returns false before the redirected file is removed,
            // leaving it on disk.
            TarUtil.createTarFile(new File(destination), new File[] { new File(redirectFilePath) });
            logger.debug(String.format(commonLogger + "Archiving command output from %s to %s", redirectFilePath, destination));
        } catch (IOException e) {
            logger.error("Error while creating tar " + destination);
            return false;
        }

        // delete the redirected file
        FileOperations.removeFile(redirectFilePath);

        // create File Transfer Message Object
        FileTransferMessage fileTransferMessage = new FileTransferMessage();

        // The source handed to CCM drops the first five characters of the local archive path.
        fileTransferMessage.setSource(destination.substring(5));

        String uploadPath = "/var/cisco/umpd/cd/" + localUUID + "/ftd-show-output-data-" + messageId + ".tgz";
        fileTransferMessage.setDestination(uploadPath);
        fileTransferMessage.setTransferType(FileTransferMessage.TRANSFER_TYPE.UPLOAD);
        // Delete-on-transfer is what makes the archive vanish, which the polling loop below uses
        // as its completion signal.
        fileTransferMessage.setDeleteOnTransfer(true);
        fileTransferMessage.setMessageId(messageId);

        // send file transfer message
        boolean status = ccmInterface.sendFileTransferMessage(fileTransferMessage);

        if (status) {
            logger.debug(commonLogger + "CCM notified");
            // file-stream-timeout, default 300, counts one-second polls, so by default the wait
            // lasts about five minutes. Interruptions during sleep are ignored and polling
            // continues.
            int fileStreamTimeout = NgfwMgrPropUtil.getInt("file-stream-timeout", 300);
            boolean fileTransferComplete = false;
            int noOfAttempts = 0;

            File file = new File(destination);
            while (!fileTransferComplete && noOfAttempts++ < fileStreamTimeout) {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                }

                // destination gets deleted once file is downloaded
                if (!file.exists()) {
                    fileTransferComplete = true;
                }
            }
            // On timeout the leftover archive is deleted and false is returned, so run sends no
            // response.
            if (file.exists()) {
                file.delete();
                logger.debug(commonLogger + "File Stream Timeout exceeded...");
            }

            return fileTransferComplete;
        } else {
            logger.debug(commonLogger + "could not notify CCM ");
        }

        return false;
    }

    private void logFileContents(String filePath) {
        Charset charset = Charset.forName("UTF-8");
        // The redirected file is read only when trace logging is enabled, and each line is masked
        // before being logged. Read failures are logged without affecting the upload.
        if (logger.isTraceEnabled()) {
            try (BufferedReader reader = Files.newBufferedReader(Paths.get(filePath), charset)) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    logger.trace(MaskUtil.getMaskedData(line));
                }
            } catch (Throwable x) {
                logger.error("Error while printing show-xml-response file contents", x);
            }
        }
    }

}
