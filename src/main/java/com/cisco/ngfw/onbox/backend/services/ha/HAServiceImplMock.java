/*
 * Under the dev, cloudmgr or test profiles, replaces HAServiceImpl with a subclass whose
 * blockUntilComplete returns at once, without waiting on or checking the given futures.
 */
package com.cisco.ngfw.onbox.backend.services.ha;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import java.util.ArrayList;
import java.util.concurrent.Future;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Mock HAServiceImpl.
 *
 */
@Component
@Profile({"dev", "cloudmgr", "test"})
public class HAServiceImplMock extends HAServiceImpl {
    @Override
    public void blockUntilComplete(ArrayList<Future<?>> futures) throws NGFWApplicationException {
    }
}
