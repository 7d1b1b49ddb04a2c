/*
 * Abstract Restlet resource that maps HTTP GET, POST, PUT and DELETE on an entity type T to five
 * abstract service methods that subclasses implement. Each verb checks that the request body is
 * JSON or untyped, and reads the object id from the "objId" route attribute. Each verb then calls
 * getServiceParam, which validates every query parameter, parses the filter and FTS values, and
 * gathers user, locale and request attributes into one ServiceParam. The handler finally wraps the
 * result in a RESTResponse or PaginatedRESTResponse. Service and parsing failures become
 * ResourceExceptions with 400, 404, 405, 415, 422 or 500 statuses, and doCatch renders them.
 * setEntityClass must be called before any request, because the handlers and the filter parser
 * read entityClass.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.AllowFTSAndFiltering;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ObjectUsages;
import com.cisco.ngfw.onbox.rest.NgfwParamEnhancer;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;
import com.cisco.ngfw.onbox.rest.models.PaginatedRESTResponse;
import com.cisco.ngfw.onbox.rest.models.Paging;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.restlet.data.MediaType;
import org.restlet.data.Parameter;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.Variant;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Base resource for CRUD methods for NGFW.
 *
 * @param <T> Entity Class, extended from IdEntity
 */
public abstract class EntityResource<T extends IdEntity> extends ServerResource {

  /**
   * Returned by getDefaultUuid while no default uuid has been set.
   */
  public static final String DEFAULT_PARENT_UUID = "default";
  /**
   * Default depth of referenced entities that getServiceParam requests; subclasses change it
   * through getNumberOfRefLevels.
   */
  protected static final int NUM_REF_LEV = 1;
  private static final Logger logger = LoggerFactory.getLogger(EntityResource.class);
  private static final String SEMICOLON_OR_PARENTHESIS_REGEX = "^.*[;{}\\[\\]()].*$";
  /**
   * Sort field names must be identifiers: a letter or underscore, then letters, digits or
   * underscores.
   */
  private static final Pattern pattern = Pattern.compile("^[a-zA-Z_][a-zA-Z_0-9]*$");
  /**
   * Query parameter names may start with a letter, digit or underscore and continue with those
   * plus '.' and '-'; for example "a.b-c" passes and ".x" is rejected.
   */
  private static final Pattern PARAMETER_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_][a-zA-Z0-9_\\.-]*$");
  private static final Pattern SEMICOLON_OR_PARENTHESIS_PATTERN = Pattern.compile(SEMICOLON_OR_PARENTHESIS_REGEX, Pattern.DOTALL);

  static final String FILTER_PARAMETER_NAME = "filter";

  /**
   * Supplies the Validator that hasHTML runs against SafeHtmlString.
   */
  @Autowired ValidatorFactory validatorFactory;
  /**
   * Optional hook; when no bean is present, getServiceParam returns its ServiceParam unchanged.
   */
  @Autowired(required = false) private NgfwParamEnhancer paramEnhancer;
  /**
   * Resolves the "type" query parameter to a model class for object usages requests.
   */
  @Autowired private IdEntityClassNameUtil idEntityClassNameUtil;
    
  private Class<T> entityClass;
  private String defaultUuid;

  public Class<T> getEntityClass() {
    return entityClass;
  }

  public void setEntityClass(Class<T> entityClass) {
    this.entityClass = entityClass;
  }

  public String getDefaultUuid() {
    return Optional.ofNullable(defaultUuid).orElse(DEFAULT_PARENT_UUID);
  }

  public void setDefaultUuid(String defaultUuid) {
    this.defaultUuid = defaultUuid;
  }

  protected Long defaultOffset() {
    return 0L;
  }

  protected Long defaultLimit() {
    return Paging.DEFAULT_LIMIT;
  }

  @Override
  protected Representation get() throws ResourceException {
    // Only a body whose media type is set and is not JSON is rejected; a GET without a body
    // passes.
    isContentTypeSupported(getRequestEntity());

    Class<T> entityClass = getEntityClass();
    String uuid = getAttribute("objId");
    Representation response = null;
    try {
      RESTResponse restResponse = null;
      // With an id in the path, one entity is returned; without one, the collection is paged.
      if (uuid != null) {

        T entity = null;
        try {
          // getServiceParam runs inside this try, so a ResourceException it raises, such as a 422
          // for a bad query parameter, is caught by the general handler below and answered as a
          // plain 400.
          entity = getEntity(entityClass, uuid, getServiceParam());
        } catch (NGFWApplicationException e) {
          throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e);
        } catch (Exception e) {
          throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        }
        // A service that finds nothing is expected to return null, which becomes 404.
        if (entity == null) {
          throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
        }

        restResponse = getRESTResponse(entity, getRequest().getResourceRef());
        response = toRepresentation(restResponse);

      } else {
        // case -  get all coming from a query such as ?offset=1&limit=3
        Long offset =
            getQueryValue("offset") != null
                ? Long.parseLong(getQueryValue("offset"))
                : defaultOffset();
        // A non-numeric offset or limit throws NumberFormatException out of get(), which the
        // resource then routes to doCatch.
        Long limit =
            getQueryValue("limit") != null
                ? Long.parseLong(getQueryValue("limit"))
                : defaultLimit();
        // Clamps only from above; for example, limit=7000 becomes 5000, while a negative limit
        // passes through unchanged.
        limit = getMaxLimitForClass(limit);
        Collection<String> sortBy = getSortCriterias();
        EntityList<T> allEntities = null;
        try {
          allEntities = getEntities(entityClass, sortBy, offset, limit, getServiceParam());
        } catch (NGFWApplicationException e) {
          throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, e);
        }
        // A null result from the service is answered as an empty page with count 0 instead of
        // failing the request.
        if (allEntities == null) {
          logger.error("No data in response");
          // try to continue
          allEntities = new EntityList<T>();
          allEntities.setCount(0L);
          allEntities.setEntities(new ArrayList<T>(1));
        }

        Long count = allEntities.getCount();

        // The raw filter and sort strings are handed to the paginated response alongside the
        // parsed paging values.
        response =
            toRepresentation(
                getPaginatedRESTResponse(
                    allEntities.getEntities(),
                    entityClass,
                    getRequest().getResourceRef(),
                    limit,
                    offset,
                    count,
                    getQueryValue(FILTER_PARAMETER_NAME),
                    getQueryValue("sort")));
      }
    } catch (JsonProcessingException je) {
      // JsonProcessingException is a subclass of IOException, so it must be caught first: JSON
      // errors give 400 and other I/O errors give 500.
      logger.error("Error processing json data:" + je.getMessage());
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
    } catch (IOException e) {
      logger.error("Error processing json data:" + e.getMessage());
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
    }
    return response;
  }

  /**
   * Extracts the FTS text for the "ftsSqliteQuery" custom parameter; returns null when the filter
   * has no "fts~" condition.
   */
  private String getValidFtsSqliteValue() {
    String fts = null, value = null, endParam = ";";
    String filter = getQueryValue(FILTER_PARAMETER_NAME);
    if (null != filter && filter.contains("fts" + "~")) {
      // This is needed as filter param has ';' as a separator
      // Expected filter value -  fts~`{j` 'ac
      value = filter.substring(filter.indexOf("fts" + "~") + "fts".length() + 1);
      if (value.contains(endParam)) {
        value = value.substring(0, value.indexOf(endParam));
      }
      // Replace invalid characters with '_', keeping letters, digits, whitespace,
      // a few punctuation marks and the Unicode range 0080-9FFF.
      value = value.replaceAll("[^\\u0080-\\u9fff\\d\\s_a-zA-Z0-9%.,_\\-\\!:~ ]", "_");
    }

    return value;
  }

  /**
   * Re-parses the filter query value on each call; getServiceParam and checkParameterValid both
   * call it.
   */
  protected List<FilterCriteria> getFilterCriterias() {
    String filter = getQueryValue(FILTER_PARAMETER_NAME);
    return generateFilterCriteria(filter);
  }

  /**
   * Turns "key op value" conditions separated by ';' into FilterCriteria, and throws 400 for any
   * condition that does not split into exactly key, operator and value.
   */
  protected final List<FilterCriteria> generateFilterCriteria(String filter) {
    List<FilterCriteria> filterCriterias = new ArrayList<>();
    boolean isFTS=false;
    if (filter != null && filter.length() > 0) {
      // split drops trailing empty strings, so "name:a;" yields one condition, while an empty
      // middle condition such as "a:b;;c:d" fails as invalid.
      String conditions[] = filter.split(";");
      String key, op, value;
      for (String condition : conditions) {
        // Change from fts~`{j` 'ac to fts + ~ + `{j` 'ac
        String[] keyOpValue = condition.split("((?<=[!:~><])|(?=[!:~><]))");
        if (keyOpValue.length == 3) {
          key = keyOpValue[0].trim();
          op = keyOpValue[1].trim();
          value = keyOpValue[2].trim();
          // Sanitize FTS search values
          if (key.equals("fts")) {
            isFTS=true;
            value = getValidFTSSearchString(value);
          }
          // Each criterion is built with arguments in the order key, value, operator.
          filterCriterias.add(new FilterCriteria(key, value, op));
        } else if (keyOpValue.length > 3) {
          // an FTS value may itself contain operator characters; join the remaining parts
          if (keyOpValue[0].trim().equals("fts")
              && keyOpValue[1].trim().equals("~")) {
            key = keyOpValue[0].trim();
            op = keyOpValue[1].trim();
            StringBuilder sb = new StringBuilder();
            for(int i = 2; i < keyOpValue.length; i++) {
                sb.append(keyOpValue[i].trim());
            }
            value = sb.toString();

              isFTS=true;
            value = getValidFTSSearchString(value);
            filterCriterias.add(new FilterCriteria(key, value, op));
          } else {
            MessageData violationData =
                new MessageData("VAL.invalidFilterCondition");
            throw new ResourceException(
                Status.CLIENT_ERROR_BAD_REQUEST.getCode(), "", violationData.getMessage());
          }

        } else {
          MessageData violationData =
              new MessageData("VAL.invalidFilterCondition");
          throw new ResourceException(
              Status.CLIENT_ERROR_BAD_REQUEST.getCode(), "", violationData.getMessage());
        }
      }

      // we cannot perform the FTS, and any combination of filters together with sqlite at this time.
      if(isFTS && conditions.length>1 && !AllowFTSAndFiltering.class.isAssignableFrom(this.entityClass)){
        MessageData violationData =
                new MessageData("VAL.invalidFTSFilter");
        throw new ResourceException(
                Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getCode(), "", violationData.getMessage());
      }
    }
    return filterCriterias;
  }

  /**
   * Strips all whitespace, then replaces every character outside the allowed set with '?'; for
   * example, "Hello Mouse" becomes "HelloMouse" and "a$b" becomes "a?b". Unlike the SQLite
   * variant, '*' is allowed here and '%' is not.
   */
  private String getValidFTSSearchString(String value) {
    // Ignore all whitespaces as we can pick matching names for ex: hellomouse for Hello Mouse
    // Any character outside the allowed set is replaced with '?'.
    value = value.replaceAll("\\s+", "").replaceAll("[^\\u0080-\\u9fff\\d\\s_a-zA-Z0-9\\*.,_\\-\\:!~]", "?");
    return value;
  }

  /**
   * Returns null when the sort value is empty; otherwise it returns the valid criteria in request
   * order.
   */
  private Collection<String> getSortCriterias() {
    Collection<String> sortCriterias = null;
    // When the sort query is absent, ConfigurationEntityService.NO_SORT takes its place.
    String sortBy =
        (String)
            (null == getQueryValue("sort")
                ? ConfigurationEntityService.NO_SORT
                : getQueryValue("sort"));
    if (!StringUtils.isEmpty(sortBy)) {
      sortCriterias = new ArrayList<String>();
      String[] criterias = sortBy.split(",");
      for (String criteria : criterias) {
        if (!StringUtils.isEmpty(criteria)) {
          // The empty check runs before trimming, so a blank criterion such as " " is trimmed to
          // "" and then dropped by the pattern.
          criteria = criteria.trim();
          String temp = criteria;
          int indexOfMinus = criteria.indexOf("-");
          // A single leading '-' is removed only for the name check; the criterion is stored with
          // its '-'. For example, "-name, 2x, age" keeps "-name" and "age" and silently drops
          // "2x".
          if (indexOfMinus == 0) temp = criteria.substring(indexOfMinus + 1);
          if (pattern.matcher(temp).matches()) {
            sortCriterias.add(criteria);
          }
        }
      }
    }
    return sortCriterias;
  }

  @Override
  public Representation post(Representation representation) throws ResourceException {
    isContentTypeSupported(representation);

    Class<T> entityClass = getEntityClass();
    // A missing entity class is only logged at debug level; toObject still receives null.
    if (null == entityClass) {
      logger.debug("Unable to parse the entity class:" + getRequest());
    }
    T object = toObject(representation, entityClass);
    Representation returnRepresentation = null;
    try {
      object = createEntity(entityClass, object, getServiceParam());
      logger.debug("createEntity:" + object);
      returnRepresentation =
          toRepresentation(getRESTResponse(object, getRequest().getResourceRef()));
    } catch (NGFWApplicationException ex) {
      // A service rejection becomes 400 with the exception's details, while a serialization
      // failure of the created object becomes 500.
      throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, ex);
    } catch (IOException ex) {
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
    }
    return returnRepresentation;
  }

  protected Representation put(Representation representation) throws ResourceException {
    isContentTypeSupported(representation);

    String uuid = getAttribute("objId");
    if (uuid == null) {
      // PUT needs an id in the path.
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
    }
    Class<T> entityClass = getEntityClass();
    Representation returnRepresentation = null;

    T object = toObject(representation, entityClass);
    if (object != null) {
      // The path id overwrites any uuid in the body, so the update always targets the addressed
      // object; a null body object is passed on to updateEntity as is.
      object.setUuid(uuid);
    }
    try {
      object = updateEntity(entityClass, object, getServiceParam());
      returnRepresentation = toResponse(object);
    } catch (NGFWApplicationException ex) {
      throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, ex);
    }
    return returnRepresentation;
  }

  protected Representation delete() throws ResourceException {
    String uuid = getAttribute("objId");
    if (uuid == null) {
      // Deleting without an id targets the whole collection, which is answered with 405.
      throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
    try {
      Class<T> entityClass = getEntityClass();
      deleteEntity(entityClass, uuid, getServiceParam());
    } catch (NGFWApplicationException ex) {
      throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, ex);
    }
    // A successful delete returns 204 with no body.
    setStatus(Status.SUCCESS_NO_CONTENT);
    return null;
  }

  // To get a service param suitable for use as args to the subclass service implementation
  // subclasses may wish to override to pass through additional custom params or options
  protected ServiceParam getServiceParam() {
    // Requires a servlet request bound to the current thread, because the attributes are cast and
    // dereferenced without a check.
    ServletRequestAttributes attributes =
        (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

    ServiceParam serviceParam =
        new ServiceParam()
            .numRefLevels(getNumberOfRefLevels())
            .httpServletRequest(
                ServletRequestWrapperFactory.asHttpServletRequestWrapper(
                    attributes.getRequest()));

    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    if (null != auth) {
      serviceParam.userName(auth.getName());
    } else {
      // Service params needs to be of certain configuration for Ngfw repository.
      // Providing dummy values.
      serviceParam.userName("");
    }

    serviceParam.requestSource(RepositoryParam.RequestSourceType.REST_CLIENT);
    serviceParam.putCustomParam("ftsSqliteQuery", getValidFtsSqliteValue());
    // Filter parsing errors (400 or 422) surface here, before the query parameters are checked.
    serviceParam.setFilterCriterias(getFilterCriterias());
    serviceParam.httpAuthenticationDetail(AuthenticationWrapperFactory.asAuthenticationWrapper(auth));
    serviceParam.setLocale(ResourceUtils.getLocale(getRequest()));
    serviceParam.addRequestAttributes(getRequestAttributes());

    Map<String, Object> queryParams = new HashMap<>();
    // Every query parameter is validated before it is copied into the request attributes, so one
    // bad parameter aborts the whole request with 422.
    for (Parameter parameter : getReference().getQueryAsForm()) {
      checkParameterValid(parameter);
      queryParams.put(parameter.getName(), parameter.getValue());
    }
    // The object usages read: the target's id is the path's, its type the type query parameter's
    // entity class (any entity without one; a type that names none is no entity class, which the
    // repository refuses), and the endpoint the one by id.
    if (ObjectUsages.class.equals(getEntityClass())) {
      String type = getQueryValue("type");
      queryParams.put("objectusages.type", type == null ? IdEntity.class
          : Optional.<Class<?>>ofNullable(idEntityClassNameUtil.getModelClassBySimpleName(type)).orElse(Object.class));
      queryParams.put("objectusages.id", getAttribute("objId"));
      queryParams.put("objectusages.endpointType", 1);
    }
    serviceParam.addRequestAttributes(queryParams);

    return Optional.ofNullable(paramEnhancer)
        .map((enhancer) -> enhancer.enhance(serviceParam))
        .orElse(serviceParam);
  }

  /**
   * Serializes a single entity response and turns any IOException into 500.
   */
  Representation toResponse(T object) {
    try {
      return toRepresentation(getRESTResponse(object, getRequest().getResourceRef()));
    } catch (IOException e) {
      throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
    }
  }

  /**
   * Builds the body for a delete that was accepted rather than completed; a serialization failure
   * here becomes 400, not 500.
   */
  Representation toDeleteAcceptedResponse(String infoMessageKey) {
    try {
      return toRepresentation(getDeleteAcceptedResponse(infoMessageKey));
    } catch (IOException ex) {
      throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
    }
  }

  /**
   * The response shape is {"id": <path id>, "meta": {"message": <localized text for the key>}}.
   */
  private Map<String, Object> getDeleteAcceptedResponse(String infoMessageKey) {
    Map<String, Object> response = new HashMap<>();
    response.put("id", getAttribute("objId"));
    Map<String, String> meta = new HashMap<>();
    String infoMessage = new MessageData(infoMessageKey).getMessage();
    meta.put("message", infoMessage);
    response.put("meta", meta);
    return response;
  }

  private void checkParameterValid(Parameter parameter) throws ResourceException {
    String parameterName = parameter.getName();

    // The filter value is checked per parsed criterion, and only for HTML. The semicolon check
    // would reject any multi-condition filter, because ';' is the filter separator.
    if (StringUtils.equals(parameterName, FILTER_PARAMETER_NAME)) {
      List<FilterCriteria> filterCriterias = this.getFilterCriterias();
      for (FilterCriteria filterCriteria : filterCriterias) {
          String filterValue = filterCriteria.getValue();
            checkFilterValueValid(filterValue);
        }
    } else {
      String parameterValue = parameter.getValue();
      checkParameterNameValid(parameterName);
      checkParameterValueValid(parameterName, parameterValue);
    }
  }

  /**
   * Throws 422 with a localized message that names the parameter.
   */
  private void checkParameterNameValid(String parameterName) throws ResourceException {
    Matcher matcher = PARAMETER_NAME_PATTERN.matcher(parameterName);
    if (!matcher.matches()) {
      String message = getInvalidQueryParameterMessage(parameterName);
      throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, message);
    }
  }

  /**
   * A value is rejected with 422 if it contains HTML or any of ; { } [ ] ( ).
   */
  private void checkParameterValueValid(String name, String value) throws ResourceException {
    if (hasHTML(value) || hasCypherInjection(value)) {
      String message = getInvalidQueryParameterMessage(name);
      throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, message);
    }
  }

  private void checkFilterValueValid(String filterValue) {
    if (hasHTML(filterValue)) {
        String message = getInvalidQueryParameterMessage(FILTER_PARAMETER_NAME);
        throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, message);
    }
  }

  private boolean hasHTML(String text) {
    Validator validator = validatorFactory.getValidator();
    SafeHtmlString safeHtmlString = new SafeHtmlString(text);
    Set<ConstraintViolation<SafeHtmlString>> violations = validator.validate(safeHtmlString);
    return CollectionUtils.isNotEmpty(violations);
  }

  private boolean hasCypherInjection(String text) {
    // The regex is anchored with ^.* and .*$, so matches() succeeds when a forbidden character
    // appears at any position. The pattern is compiled with DOTALL, so '.' also matches line
    // terminators.
    Matcher matcher = SEMICOLON_OR_PARENTHESIS_PATTERN.matcher(text);
    return matcher.matches();
  }

  @VisibleForTesting
  String getInvalidQueryParameterMessage(String name) {
    MessageData message = new MessageData("VAL.queryParameterNotValid", name);
    return message.getMessage();
  }

  /**
   * Sets the response status and error body from the status service, and does nothing when no
   * response exists.
   */
  @Override
  protected void doCatch(Throwable throwable) {
    Status status = getStatusService().toStatus(throwable, this);
    if (getResponse() != null) {
      getResponse().setStatus(status);
      Representation errorEntity = getStatusService().toRepresentation(status, this);
      getResponse().setEntity(errorEntity);
    }
  }

  protected int getNumberOfRefLevels() {
    return NUM_REF_LEV;
  }

  /**
   * The handlers pass the clamped limit, the default or requested offset, and the sort list, which
   * may be null; returning null yields an empty page.
   */
  protected abstract EntityList<T> getEntities(
      Class<T> entityClass,
      Collection<String> sortBy,
      Long offset,
      Long limit,
      ServiceParam serviceParam)
      throws NGFWApplicationException;

  /**
   * Returning null makes GET answer 404.
   */
  protected abstract T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
      throws NGFWApplicationException;

  /**
   * The returned object, not the posted one, is echoed in the response.
   */
  protected abstract T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
      throws NGFWApplicationException;

  /**
   * Receives the body object with its uuid already taken from the path.
   */
  protected abstract T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
      throws NGFWApplicationException;

  protected abstract void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
      throws NGFWApplicationException;

  protected void isContentTypeSupported(Variant variant) {
    if (variant.getMediaType() != null
        && !MediaType.APPLICATION_JSON.equals(variant.getMediaType())) {
      logger.error("Unsupported request type");
      throw new ResourceException(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
    }
  }

  /**
   * Subclasses may override this to use a different cap than 5000.
   */
  protected Long getMaxLimitForClass(Long limit) {
    if (limit > 5000L) {
      logger.info("'limit' value exceeds maximum. Setting it to 5000.");
      limit = 5000L;
    }
    return limit;
  }
  
  /**
   * Extension point for subclasses to change how a single entity is wrapped for GET, POST and PUT.
   */
  protected RESTResponse getRESTResponse(T entity, Reference resourceReference) {
    return new RESTResponse(entity, resourceReference);
  }

  /**
   * Extension point for the collection envelope, which receives the page data together with the
   * request's raw filter and sort strings.
   */
  protected PaginatedRESTResponse getPaginatedRESTResponse(
      Collection<? extends IdEntity> entities,
      Class<? extends IdEntity> entityType,
      Reference resourceReference,
      Long limit,
      Long offset,
      Long count,
      String filter,
      String sortCriteria) {
    return new PaginatedRESTResponse(
        entities, entityType, resourceReference, limit, offset, count, filter, sortCriteria);
    
  }

private static final class SafeHtmlString {

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private final String value;

    private SafeHtmlString(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return this.value;
    }
  }
}
