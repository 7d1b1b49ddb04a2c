/*
 * Rejects a network object, a group, or a collection of them when any contained NetworkObject has
 * a subtype outside the annotation's allowedTypes. isValid sorts the top-level value by type.
 * validateNetworkObject walks groups depth-first and appends the names of failing objects to a
 * shared list, and buildConstraintViolationMessage turns that list into a pipe-separated violation
 * template. Values of other types, and collection elements that are not NetworkObjectBase, pass as
 * valid.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.SupportedNetworkObject;
import com.cisco.ngfw.onbox.constraintvalidators.SupportedNetworkObjectValidator;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.NetworkObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.internal.engine.constraintvalidation.ConstraintValidatorContextImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SupportedNetworkObjectValidatorImpl
    extends NgfwConstraintValidator<SupportedNetworkObject, Object>
        implements SupportedNetworkObjectValidator {

  private static final Logger logger =
      LoggerFactory.getLogger(SupportedNetworkObjectValidatorImpl.class);

  @Override
  public void initialize(SupportedNetworkObject constraintAnnotation) {
    // Do Nothing
  }

  @Override
  public boolean isValid(Graph<Object> value, ConstraintValidatorContext context) {

    List<String> unsupportedNWOs = new ArrayList<>();
    // Holds the last NetworkObjectBase graph visited at top level, which is the one passed into
    // the violation message; for a collection this is the final matching element.
    Graph<NetworkObjectBase> networkObjectBase = null;

    // The annotation is read from Hibernate's constraint descriptor on every call because
    // initialize stores nothing.
    SupportedNetworkObject constraintAnnotation =
        (SupportedNetworkObject) ((ConstraintValidatorContextImpl) context).getConstraintDescriptor().getAnnotation();
    String messageFromClient = constraintAnnotation.message();
    NetworkObjectType[] allowedTypes = constraintAnnotation.allowedTypes();

    if (null == value) {
      return true;
    }
    if (value.isInstance(NetworkObjectBase.class)) {
      networkObjectBase = value.cast(NetworkObjectBase.class);
      validateNetworkObject(networkObjectBase, unsupportedNWOs, allowedTypes);
    } else if (value.isInstance(Collection.class)) {
      // getCollection(c -> c) wraps each element in its own Graph, resolving ConfigEntity elements
      // from the validation context before their type is checked.
      List<Graph<Object>> graphCollection = value.cast(Collection.class).getCollection(c -> c);
      for (Graph<Object> object : graphCollection) {
        if (object.isInstance(NetworkObjectBase.class)) {
          networkObjectBase = object.cast(NetworkObjectBase.class);
          validateNetworkObject(networkObjectBase, unsupportedNWOs, allowedTypes);
        }
      }
    }
    if (!unsupportedNWOs.isEmpty()) {
      String message =
          buildConstraintViolationMessage(
              networkObjectBase, unsupportedNWOs, allowedTypes, messageFromClient);
      if (message != null) {
        // Disabling the default violation leaves the built template as the only message reported
        // for this constraint.
        context.disableDefaultConstraintViolation();
        context.buildConstraintViolationWithTemplate(message).addConstraintViolation();
        return false;
      }
    }
    return true;
  }

  private void validateNetworkObject(
      Graph<NetworkObjectBase> networkObjectBase,
      List<String> unsupportedNWOs,
      NetworkObjectType[] allowedTypes) {

    // A NetworkObject is checked directly, while a NetworkObjectGroup recurses into each member,
    // so nested groups are flattened and every failing leaf name lands in the same list.
    if (networkObjectBase.isInstance(NetworkObject.class)) {
      Graph<NetworkObject> nwo = networkObjectBase.cast(NetworkObject.class);
      if (!isNetworkObjectSubTypeSupported(nwo, allowedTypes)) {
        unsupportedNWOs.add(nwo.stringValue(NetworkObjectBase::getName));
      }
    } else if (networkObjectBase.isInstance(NetworkObjectGroup.class)) {
      Graph<NetworkObjectGroup> nwg = networkObjectBase.cast(NetworkObjectGroup.class);
      nwg.getCollection(NetworkObjectGroup::getNetworkObjects)
          .forEach(nwbGraph -> validateNetworkObject(nwbGraph, unsupportedNWOs, allowedTypes));
    }
  }

  private boolean isNetworkObjectSubTypeSupported(
      Graph<NetworkObject> networkObj, NetworkObjectType[] allowedTypes) {
    if (networkObj == null) {
      logger.error("Network object is null");
      return false;
    }
    // Unlike the Match validator, this compares subtype names case-sensitively; an empty
    // allowedTypes array makes every NetworkObject unsupported.
    if (Stream.of(allowedTypes)
        .noneMatch(
            type ->
                StringUtils.equals(
                    type.name(), networkObj.enumValue(NetworkObject::getSubType).name()))) {
      logger.error(
          "network object with subType {} is not present in the required allowedTypes {}",
          networkObj.enumValue(NetworkObject::getSubType),
          allowedTypes);
      return false;
    }
    return true;
  }

  private String buildConstraintViolationMessage(
      Graph<NetworkObjectBase> networkObjectBase,
      List<String> unsupportedNWOs,
      NetworkObjectType[] allowedTypes,
      String messageFromClient) {
    // Lists each NetworkObjectType constant that is absent from allowedTypes, in declaration
    // order; for example, with constants A, B, C and allowedTypes {A}, it yields "B, C".
    final String unSupportedNetworkSubTypesStr =
        Stream.of(NetworkObjectType.values())
            .filter(type -> Arrays.stream(allowedTypes).noneMatch(at -> at == type))
            .map(Enum::name)
            .collect(Collectors.joining(", "));


    MessageData messageDataFromClient = new MessageData(messageFromClient, new String[]{});
    MessageData violationData = new MessageData("VAL.invalidNetworkSubTypeObjectsForPolicy",
        networkObjectBase,
        new String[] {unSupportedNetworkSubTypesStr, String.join(", ", unsupportedNWOs)});
    // The result has three parts joined by pipes: the fixed key VAL.unsupportedNetworkType, the
    // annotation's message, and the violation message built from the unsupported subtypes and the
    // comma-joined names of failing objects.
    return String.format(
        "%s|%s|%s", "VAL.unsupportedNetworkType",
        messageDataFromClient.getMessage(),violationData.getMessage());
  }
}
