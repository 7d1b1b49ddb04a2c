/*
 * Event published after the router's resolved finders are attached; getSource returns that router
 * already typed.
 */
package com.cisco.ngfw.onbox.rest;

import org.springframework.context.ApplicationEvent;

public class NgfwResourceRouterReady extends ApplicationEvent {

    public NgfwResourceRouterReady(NgfwResourceRouter router) {
        super(router);
    }

    @Override
    public NgfwResourceRouter getSource() {
        return (NgfwResourceRouter) super.getSource();
    }
}
