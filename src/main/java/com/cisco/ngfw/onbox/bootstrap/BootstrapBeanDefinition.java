/*
 * Pairs a bootstrapper bean with its BootstrapComponent annotation; both values are set once in
 * the constructor and only read back through getters, with no setters.
 */
package com.cisco.ngfw.onbox.bootstrap;

/**
 * Bean for {@link BootstrapComponent} and {@link EntityBootstrap}.
 */
public class BootstrapBeanDefinition {

    private BootstrapComponent component;

    private EntityBootstrap bootstrap;

    public BootstrapBeanDefinition(BootstrapComponent component, EntityBootstrap bootstrap) {
        this.component = component;
        this.bootstrap = bootstrap;
    }

    public BootstrapComponent getComponent() {
        return this.component;
    }

    public EntityBootstrap getBootstrap() {
        return this.bootstrap;
    }
}
