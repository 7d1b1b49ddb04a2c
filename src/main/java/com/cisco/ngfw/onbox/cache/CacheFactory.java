/*
 * Spring bean that stores itself in a static field when constructed, so code outside Spring can
 * reach the injected NGFWCache through getInstance, which returns null before the bean exists.
 */
package com.cisco.ngfw.onbox.cache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CacheFactory {

    private static CacheFactory cacheFactory;

    @Autowired
    private NGFWCache ngfwCache;

    private CacheFactory(){
        cacheFactory = this;
    }

    public static CacheFactory getInstance(){
        return cacheFactory;
    }

    public NGFWCache getCache() {
        return ngfwCache;
    }
}
