/*
 * Builds Javers with NgfwGlobalIdFactory in place of the stock GlobalIdFactory by intercepting
 * module registration; every module other than CoreJaversModule is added untouched.
 */
package org.javers.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.javers.core.metamodel.object.GlobalIdFactory;
import org.javers.core.pico.InstantiatingModule;

public class NgfwJaversBuilder extends JaversBuilder {

    @Override
    protected void addModule(InstantiatingModule module) {

        InstantiatingModule moduleToAdd = module;

        // Keep the core module's implementations, but replace GlobalIdFactory with NgfwGlobalIdFactory
        if (moduleToAdd instanceof CoreJaversModule) {

            CoreJaversModule originalModule = (CoreJaversModule) moduleToAdd;

            // The replacement module copies the original's implementation list in the same order
            // and swaps only the GlobalIdFactory entry. It can call the protected
            // getImplementations on the original instance because both classes sit in the
            // org.javers.core package.
            moduleToAdd = new CoreJaversModule(getContainer()) {
                @Override
                protected Collection<Class> getImplementations() {

                    List<Class> implementations = new ArrayList<>();
                    originalModule.getImplementations()
                            .forEach(type -> implementations.add(type == GlobalIdFactory.class
                                    ? NgfwGlobalIdFactory.class
                                    : type));
                    return Collections.unmodifiableList(implementations);
                }
            };
        }

        super.addModule(moduleToAdd);
    }
}
