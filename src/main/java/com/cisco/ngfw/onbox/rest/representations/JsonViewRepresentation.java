/*
 * Picks the Jackson view class for JSON reads and writes: the platform model class from the Spring
 * context's PlatformUtils bean.
 */
package com.cisco.ngfw.onbox.rest.representations;

import com.cisco.ngfw.onbox.utils.ApplicationContextUtils;
import com.cisco.ngfw.onbox.utils.PlatformUtils;

import org.springframework.context.ApplicationContext;

public class JsonViewRepresentation {

    public static Class<?> getViewClass() {
        ApplicationContext applicationContext = ApplicationContextUtils.getAppContext();
        PlatformUtils platformUtils = applicationContext.getBean(PlatformUtils.class);
        Class<?> modelClass = platformUtils.getPlatformModelClass();
        // Object is used when no model class is set, so callers always get a non-null view.
        if(null == modelClass) {
            modelClass = Object.class;
        }
        return modelClass;
    }
}
