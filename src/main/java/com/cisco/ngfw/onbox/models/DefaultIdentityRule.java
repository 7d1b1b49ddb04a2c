/*
 * Nested entity holding only the authentication action of the default identity rule, with no
 * validation or default value.
 */
package com.cisco.ngfw.onbox.models;

public class DefaultIdentityRule extends NestedEntity {

    private AuthAction authAction;

    public AuthAction getAuthAction() {
        return authAction;
    }

    public void setAuthAction(AuthAction authAction) {
        this.authAction = authAction;
    }
}
