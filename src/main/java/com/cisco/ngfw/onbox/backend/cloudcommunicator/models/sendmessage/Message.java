package com.cisco.ngfw.onbox.backend.cloudcommunicator.models.sendmessage;

import java.util.LinkedHashMap;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * Class to hold a message sent to the cloud.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Message {
    private LinkedHashMap<String, Object> payload;
}
