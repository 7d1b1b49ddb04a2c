/*
 * Checks a constraint-annotated value against the Match annotation's IP protocol and allowed
 * subtypes, and rejects any value that is not a NetworkObject. The base class passes in a Graph
 * whose value has already been resolved from the validation context. The object then goes through
 * the db event handler's pre-write hook inside Graph.get, and the IPv4 flag, value and subtype are
 * read from the graph that results.
 */
package com.cisco.ngfw.onbox.backend.validators.constraintvalidators;

import com.cisco.ngfw.onbox.annotations.Match;
import com.cisco.ngfw.onbox.backend.dbeventhandlers.NetworkObjectDbEventHandler;
import com.cisco.ngfw.onbox.constraintvalidators.MatchNetworkObjectValidator;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;

import java.util.stream.Stream;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.internal.engine.constraintvalidation.ConstraintValidatorContextImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MatchNetworkObjectValidatorImpl
    extends NgfwConstraintValidator<Match, Object> implements MatchNetworkObjectValidator {
  private static Logger logger =
      LoggerFactory.getLogger(MatchNetworkObjectValidatorImpl.class);
  private NetworkObjectDbEventHandler dbEventHandler;

  @Autowired
  public MatchNetworkObjectValidatorImpl(NetworkObjectDbEventHandler dbEventHandler) {
    this.dbEventHandler = dbEventHandler;
  }

  @Override
  public void initialize(Match constraintAnnotation) {}

  @Override
  public boolean isValid(Graph<Object> value, ConstraintValidatorContext context) {
    // initialize stores nothing, so the annotation is read on each call from the constraint
    // descriptor; the cast relies on the context being Hibernate Validator's own implementation.
    Match constraintAnnotation =
        (Match) ((ConstraintValidatorContextImpl) context).getConstraintDescriptor().getAnnotation();
    Match.IPProtocol protocol = constraintAnnotation.protocol();
    NetworkObjectType[] allowedTypes = constraintAnnotation.allowTypes();

    if (value.isInstance(NetworkObject.class)) {
      Graph<NetworkObject> resolvedNWObj = value.cast(NetworkObject.class);
      // The pre-write hook runs on the resolved object before any field is read; get then looks up
      // a ConfigEntity result again by UUID, so later reads come from what the context returns.
      Graph<NetworkObject> updatedNWObj = resolvedNWObj.get(n ->{
        dbEventHandler.beforeDbWriteEvent(n, null, null);
        return n;
      });

      // IPV4 requires getIsIPV4 to be true and IPV6 requires it to be false; any other protocol
      // value skips both checks.
      if (Match.IPProtocol.IPV4 == protocol && !updatedNWObj.booleanValue(NetworkObject::getIsIPV4)) {
        logger.error(
            "network object value {} doesn't match the required ipProtocol: {}",
            updatedNWObj.stringValue(NetworkObject::getValue),
            protocol);
        return false;
      }

      if (Match.IPProtocol.IPV6 == protocol && updatedNWObj.booleanValue(NetworkObject::getIsIPV4)) {
        logger.error(
            "network object value {} doesn't match the required ipProtocol: {}",
            updatedNWObj.stringValue(NetworkObject::getValue),
            protocol);
        return false;
      }

      // Subtype names are compared ignoring case; an empty allowTypes array rejects every object.
      if (Stream.of(allowedTypes)
          .noneMatch(
              type ->
                  StringUtils.equalsIgnoreCase(
                      type.name(), updatedNWObj.enumValue(NetworkObject::getSubType).name()))) {
        logger.error(
            "network object with subType {} is not present in the required allowedTypes {}",
            updatedNWObj.enumValue(NetworkObject::getSubType),
            allowedTypes);
        return false;
      }
    } else {
      logger.error("the obj is not instance of network object");
      return false;
    }
    return true;
  }
}
