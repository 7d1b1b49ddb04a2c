package com.cisco.ngfw.onbox.exceptions;

import com.cisco.ngfw.onbox.models.cloudservices.CloudService;

/**
 * Exception that should be thrown when Cloud Service enabling job scheduled.
 */
public class CloudServiceEnablingJobScheduled extends ApplicationException {
    private final CloudService cloudService;

    private CloudServiceEnablingJobScheduled(MessageData messageData, CloudService cloudService) {
        super(messageData);
        this.cloudService = cloudService;
    }

    /**
     * Creates exception that was thrown during editing of the given cloud service.
     *
     * @param cloudService cloud service that is editing
     * @return new CloudServiceEnablingJobScheduled object
     */
    public static CloudServiceEnablingJobScheduled forService(CloudService cloudService) {
        // Only the simple class name goes into the message, so it names the service type and not a
        // package path.
        String classSimpleName = cloudService.getClass().getSimpleName();
        MessageData messageData = new MessageData("GENERAL.cloudServiceEnablingJobWasCreated", new String[]{classSimpleName});
        return new CloudServiceEnablingJobScheduled(messageData, cloudService);
    }

    /**
     * Allows to get cast stored cloud service to the given service type.
     *
     * @param serviceClass wanted cloud service type
     * @param <T>          wanted cloud service subclass type
     * @return cloud service of given type
     * @throws IllegalStateException if type of given class and class of storage cloud service object are different
     */
    @SuppressWarnings("unchecked")
    public <T extends CloudService> T getCloudService(Class<T> serviceClass) {
        // The class must match the stored service or one of its supertypes; any other class throws
        // instead of returning null.
        if (!serviceClass.isInstance(cloudService)) {
            String msg = "Cloud service of type '%s' was requested from '%s', but type of stored one is '%s'";
            String formattedMessage = String.format(msg, serviceClass.getSimpleName(), CloudServiceEnablingJobScheduled.class.getSimpleName(),
                    cloudService.getClass().getSimpleName());
            throw new IllegalStateException(formattedMessage);
        }

        return serviceClass.cast(cloudService);
    }
}
