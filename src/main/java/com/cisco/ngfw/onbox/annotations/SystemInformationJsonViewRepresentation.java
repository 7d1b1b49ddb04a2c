package com.cisco.ngfw.onbox.annotations;

import com.cisco.ngfw.onbox.mixins.SystemInformationObjectPropertyViewMixin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * For all backed entities for which the System information is populated,
 * this annotation used by the {@link com.cisco.ngfw.onbox.models.serializers.SystemInformationSerializer}
 * to serialize the data just as expected.
 **/
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SystemInformationJsonViewRepresentation {

    /**
     * If set to true, the class's properties will be directly placed under system information
     * instead of under its key.
     */
    boolean unwrapProperties();

    /**
     * Mixin applied to the annotated class before serializing it; the annotation's presence alone
     * also selects the unwrap-or-keyed path in the serializer.
     */
    Class<? extends SystemInformationObjectPropertyViewMixin> mixinType();
}
