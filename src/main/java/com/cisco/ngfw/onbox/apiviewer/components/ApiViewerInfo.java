/*
 * Builds, during construction, an in-memory catalogue of API documentation inputs and keeps it in
 * the fields below. These inputs are model classes and REST paths, resource files read from fixed
 * subdirectories of the configured resource root, postscript and annotation-descriptor objects
 * created by reflection, and master templates and constants for each file type. process() runs the
 * loaders in a fixed order because later steps read earlier results. Model entries need the model
 * resource maps, path entries mark model entries, postscripts read the fragment map, and
 * executePostscript runs last over every model and path entry. Callers then read the maps through
 * the getters, and getApiEntryTemplate merges an entry's template postscripts into a master
 * template.
 */
package com.cisco.ngfw.onbox.apiviewer.components;

import com.cisco.ngfw.onbox.annotationdescriptors.Descriptor;
import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.apiviewer.ApiViewerUtils;
import com.cisco.ngfw.onbox.apiviewer.ApiviewerFileType;
import com.cisco.ngfw.onbox.apiviewer.components.jsonschemas.ModelInfo;
import com.cisco.ngfw.onbox.apiviewer.components.jsonschemas.PathInfo;
import com.cisco.ngfw.onbox.apiviewer.components.jsonschemas.Settings;
import com.cisco.ngfw.onbox.apiviewer.components.jsonschemas.Template;
import com.cisco.ngfw.onbox.apiviewer.components.jsonschemas.TemplateFragment;
import com.cisco.ngfw.onbox.apiviewer.components.templates.JsonNodeTemplate;
import com.cisco.ngfw.onbox.apiviewer.exceptions.ConfigNotFoundException;
import com.cisco.ngfw.onbox.apiviewer.postscripts.DefaultTemplatePostscript;
import com.cisco.ngfw.onbox.apiviewer.postscripts.Postscript;
import com.cisco.ngfw.onbox.apiviewer.postscripts.TemplatePostscript;
import com.cisco.ngfw.onbox.rest.NgfwResourceFinders;
import com.cisco.ngfw.onbox.utils.ClassPathContextFileFormatHandler;
import com.cisco.ngfw.onbox.utils.ClassPathXmlContextParser;
import com.cisco.ngfw.onbox.utils.NgfwResourceFinderXmlEntry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.ClassPath;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hjson.JsonValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.ClassUtils;
import org.xml.sax.SAXException;

/**
 * Postscript constructors receive this instance while process() is still running, so at that point
 * postscriptEntryMap, annotationDescriptorMap, masterTemplateMap and constantsMap are still null.
 */
public class ApiViewerInfo {

	private final static Logger LOGGER = Logger.getLogger(ApiViewerInfo.class);
	
	/**
	 * Subdirectory names under the configured resource root; each is looked up with the
	 * classpath*: prefix, so files from every classpath root are merged.
	 */
	public static final String RESOURCES_COMMON_DIRECTORY_NAME = "common";
	public static final String RESOURCES_MODEL_DIRECTORY_NAME = "models";
	public static final String RESOURCES_PATH_DIRECTORY_NAME = "paths";
	public static final String RESOURCES_POSTSCRIPT_DIRECTORY_NAME = "postscripts";
	
	private Settings settings;
	
	private Class<?>[] modelClasses;
	private ConfigurableListableBeanFactory beanFactory;
	
	/**
	 * Keyed by file base name without extension. The json maps attach extra info to a model class
	 * or discovered path with that name, while the aspec maps define standalone entries that have
	 * no Java class or bean behind them.
	 */
	private Map<String, ResourceEntry> modelResourceMap;
	private Map<String, ResourceEntry> modelDefinedResourceMap;
	private Map<String, ResourceEntry> pathResourceMap;
	private Map<String, ResourceEntry> pathDefinedResourceMap;
	private Map<String, ResourceEntry> postscriptTemplateFragmentResourceMap;
	
	private Map<String, ModelEntry> modelEntryMap;
	private Map<String, PathEntry> pathEntryMap;
	private Map<String, PostscriptEntry> postscriptEntryMap;
	private Map<Class<? extends Annotation>, Descriptor> annotationDescriptorMap;
	private Map<ApiviewerFileType, JsonNode> masterTemplateMap;
	private Map<ApiviewerFileType, JsonNode> constantsMap;
	
	/**
	 * All loading happens here, so a failure in any loader aborts construction.
	 */
	public ApiViewerInfo(@Nonnull Settings settings) throws IOException, NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException, ParserConfigurationException, SAXException {
		this.settings = settings;
		process();
	}

	private void process()
			throws IOException, InvocationTargetException, NoSuchMethodException, InstantiationException,
			IllegalAccessException, ParserConfigurationException, SAXException {
		// The bean factory is needed later by loadPathEntries to resolve each finder's lookup bean
		// into a resource class.
		beanFactory = ApiViewerUtils.getBeanFactory(
				settings.getApplicationContextConfigLocations(),
				settings.getContextLoaderListenerLocations()
		);
		
		//find all models to generate
		modelClasses = loadClasses(settings.getModelClassPatterns(), settings.getExcludedModelClassPatterns(), true);
		
		//load all resources to be used
		modelResourceMap = loadResourceMap(
				Paths.get(settings.getResourcesRootDirectory(), RESOURCES_MODEL_DIRECTORY_NAME).toString(),
				Arrays.asList("json")
		);
		
		// Same directory as the json model files but a different extension; both maps use base
		// names as keys, so a json and an aspec file with the same base name do not collide here.
		modelDefinedResourceMap = loadResourceMap(
				Paths.get(settings.getResourcesRootDirectory(), RESOURCES_MODEL_DIRECTORY_NAME).toString(),
				Arrays.asList("aspec")
		);
		
		pathResourceMap = loadResourceMap(
				Paths.get(settings.getResourcesRootDirectory(), RESOURCES_PATH_DIRECTORY_NAME).toString(),
				Arrays.asList("json")
		);
		
		pathDefinedResourceMap = loadResourceMap(
				Paths.get(settings.getResourcesRootDirectory(), RESOURCES_PATH_DIRECTORY_NAME).toString(),
				Arrays.asList("aspec")
		);
		
		postscriptTemplateFragmentResourceMap = loadResourceMap(
				Paths.get(settings.getResourcesRootDirectory(), RESOURCES_POSTSCRIPT_DIRECTORY_NAME).toString(),
				Arrays.asList("frghjson")
		);
		
		//join all resources
		modelEntryMap = loadModelEntries(modelClasses);
		// Must run after loadModelEntries, because it sets hasHttpOperation on the model entries
		// built there.
		pathEntryMap = loadPathEntries(settings.applicationContextConfigLocations);
		// Reads postscriptTemplateFragmentResourceMap, which must already be loaded; the resulting
		// map is needed by executePostscript below.
		postscriptEntryMap = loadPostscriptEntries(settings.getPostscriptClassPatterns(), settings.getExcludedPostscriptClassPatterns());
		annotationDescriptorMap = loadAnnotationDescriptor(settings.getAnnotationDescriptorClassPatterns(), settings.getExcludedAnnotationDescriptorClassPatterns());
		// The file base name of each .tmplhjson file is passed to ApiviewerFileType.valueOf, so it
		// must match an enum constant name exactly or construction fails.
		masterTemplateMap = loadMasterTemplateMap(Paths.get(settings.getResourcesRootDirectory(), RESOURCES_COMMON_DIRECTORY_NAME).toString());
		constantsMap = loadConstantsMap(Paths.get(settings.getResourcesRootDirectory(), RESOURCES_COMMON_DIRECTORY_NAME).toString());
		
		//perform required postscripts
		executePostscript();
	}

	/**
	 * Builds one entry per model class, then one per aspec file, in a LinkedHashMap keyed by model
	 * name. An aspec entry whose name matches a class-based entry replaces it.
	 */
	private Map<String, ModelEntry> loadModelEntries(Class<?>[] modelClasses) throws IOException {
		Map<String, ModelEntry> modelEntryMap = new LinkedHashMap<>();

		for (Class<?> modelClass : modelClasses) {
			// The lookup key is the safe simple class name, so the json file's base name must
			// equal it.
			ResourceEntry modelResourceEntry = modelResourceMap.get(ApiViewerUtils.getSafeSimpleClassName(modelClass));

			ModelInfo modelInfo = null;
			if (modelResourceEntry != null) {
				// A blank file drops the class from the map entirely, while a class with no file
				// at all still gets an entry with null info.
				if (StringUtils.isBlank(modelResourceEntry.getContent())) {
					LOGGER.warn("Skipping " + modelClass.getSimpleName() + ", since its file contents are empty ("
							+ modelResourceEntry.getPath() + ")");
					continue;
				}

				// HJSON is parsed and re-serialised as strict JSON so that Jackson can bind it to
				// ModelInfo.
				modelInfo = new ObjectMapper().readValue(JsonValue.readHjson(modelResourceEntry.getContent()).toString(), ModelInfo.class);
			}

			ModelEntry modelEntry = new ModelEntry(
					modelClass,
					ApiViewerUtils.getSafeSimpleClassName(modelClass),
					modelResourceEntry != null ? modelResourceEntry.getPath() : null,
					modelInfo
			);

			// Annotation postscripts go in front of the postscripts the entry already holds.
			if (modelClass.isAnnotationPresent(ApiViewerModel.class)) {
				modelEntry.postscripts = ArrayUtils.addAll(
						modelClass.getAnnotation(ApiViewerModel.class).postscripts(),
						modelEntry.postscripts
				);
			}

			// Defaults come first, and the LinkedHashSet keeps only the first occurrence of each
			// name. For example, defaults [A,B] plus annotation [B,C] give [A,B,B,C] and then
			// [A,B,C]; executePostscript runs them in that order.
			modelEntry.postscripts = ArrayUtils.addAll(settings.getDefaultPostscripts(), modelEntry.postscripts);
			modelEntry.postscripts = new LinkedHashSet<String>(Arrays.asList(modelEntry.postscripts)).toArray(new String[0]);
			
			modelEntryMap.put(modelEntry.modelClassSimpleName, modelEntry);
		}

		// These models have no Java class (null), take their name from the file content rather
		// than the file name, and get only the default postscripts.
		for (ResourceEntry resourceEntry : modelDefinedResourceMap.values()) {
			ModelInfo modelInfo = new ObjectMapper().readValue(JsonValue.readHjson(resourceEntry.getContent()).toString(), ModelInfo.class);

			ModelEntry modelEntry = new ModelEntry(
					null,
					modelInfo.modelName,
					resourceEntry.getPath(),
					modelInfo
			);

			modelEntry.postscripts = ArrayUtils.addAll(settings.getDefaultPostscripts(), modelEntry.postscripts);
			modelEntry.postscripts = new LinkedHashSet<String>(Arrays.asList(modelEntry.postscripts)).toArray(new String[0]);

			modelEntryMap.put(modelEntry.modelClassSimpleName, modelEntry);
		}

		return modelEntryMap;
	}
	
	/**
	 * Config class names that cannot be loaded are all gathered and reported together in one
	 * ConfigNotFoundException after the loop. A class that loads but lacks any of Configuration,
	 * ComponentScan or ImportResource is skipped without error.
	 */
	private Map<String, PathEntry> loadPathEntries(String[] applicationContextConfigLocations) throws IOException, SAXException, ParserConfigurationException {

		ClassPathXmlContextParser<NgfwResourceFinderXmlEntry> parser = new ClassPathXmlContextParser<>(new ClassPathContextFileFormatHandler());

		List<String> missingConfigLocations = new ArrayList<>();
		for (String applicationContextConfigLocation : applicationContextConfigLocations) {
			Class<?> applicationContextConfigClass;

			try {
				applicationContextConfigClass = Class.forName(applicationContextConfigLocation);
			} catch (ClassNotFoundException e) {
				missingConfigLocations.add(applicationContextConfigLocation);
				continue;
			}

			if (applicationContextConfigClass.isAnnotationPresent(Configuration.class)
					&& applicationContextConfigClass.isAnnotationPresent(ComponentScan.class)
					&& applicationContextConfigClass.isAnnotationPresent(ImportResource.class)) {
				parser.addResources(applicationContextConfigClass.getAnnotation(ImportResource.class).value());
			}
		}
		if(missingConfigLocations.size() != 0) {
			throw new ConfigNotFoundException(String.format(
					"[%s] configs are not found. Please check APPLICATION_CONTEXT_CONFIG_LOCATIONS in the settings file.",
					String.join(", ",missingConfigLocations)
			));
		}
		// The XML files named by ImportResource are parsed into finder entries, and only those the
		// finder utility treats as attachable are kept.
		List<NgfwResourceFinderXmlEntry> ngfwResourceFinderXmlEntryList = parser.parse();
		ngfwResourceFinderXmlEntryList = NgfwResourceFinders.identifyAttachableResourcesFrom(ngfwResourceFinderXmlEntryList);

		Map<String, PathEntry> pathEntryMap = new LinkedHashMap<>();
		for (NgfwResourceFinderXmlEntry entry : ngfwResourceFinderXmlEntryList) {
			// Each finder entry names a bean; its definition yields the resource class either
			// directly or through a factory method.
			BeanDefinition beanDefinition = beanFactory.getBeanDefinition(entry.getLookupBean());
			Class<?> resourceClass = null;

			// A resolution failure only prints the stack trace and skips that entry. If the
			// definition has neither a class name nor a factory method, resourceClass stays null
			// and the entry is dropped.
			if (beanDefinition.getBeanClassName() != null) {
				try {
					resourceClass = Class.forName(beanDefinition.getBeanClassName());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					continue;
				}
			} else
			if (beanDefinition.getFactoryMethodName() != null) {
				try {
					// The factory bean's class is unwrapped with getUserClass, which returns the
					// user-declared class when it is a CGLIB subclass. That class is then created
					// with its public no-argument constructor, and its public no-argument factory
					// method is invoked. The runtime class of the returned object becomes the
					// resource class.
					Class<?> factoryClass = ClassUtils.getUserClass(Class.forName(beanFactory.getBeanDefinition(
							beanDefinition.getFactoryBeanName()
					).getBeanClassName()));
					Method factoryMethod = factoryClass.getMethod(beanDefinition.getFactoryMethodName());

					Object resource = factoryMethod.invoke(factoryClass.getConstructor().newInstance());

					resourceClass = resource.getClass();
				} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
					e.printStackTrace();
					continue;
				}
			}

			if (resourceClass != null) {
				// This mutates the parsed finder entry, so later readers of
				// entry.getResponseType() see the entity type when no response type was declared.
				if (entry.getResponseType() == null) {
					entry.setResponseType(entry.getEntityType());
				}

				// Marks the model entry under the response type's simple name, when there is one.
				ModelEntry responseModelEntry = modelEntryMap.get(entry.getResponseType().getSimpleName());
				if (responseModelEntry != null) {
					responseModelEntry.hasHttpOperation = true;
				}

				// The path is turned into a file base name; for example
				// "/object/networks/{objId}/" becomes "object-networks-objId".
				ResourceEntry resourceEntry = pathResourceMap.get(pathToFileName(entry.getPath()));

				PathInfo pathInfo = null;
				if (resourceEntry != null) {
					pathInfo = new ObjectMapper().readValue(JsonValue.readHjson(resourceEntry.getContent()).toString(), PathInfo.class);
				}

				PathEntry pathEntry = new PathEntry(
						entry,
						resourceClass,
						resourceEntry != null ? resourceEntry.getPath() : null,
						pathInfo
				);

				pathEntry.postscripts = ArrayUtils.addAll(settings.getDefaultPostscripts(), pathEntry.postscripts);
				pathEntry.postscripts = new LinkedHashSet<String>(Arrays.asList(pathEntry.postscripts)).toArray(new String[0]);

				// Keyed by the raw path; a later entry with the same path replaces an earlier one.
				pathEntryMap.put(entry.getPath(), pathEntry);
			}
		}

		// Aspec-defined paths are added after discovered ones, so a definition for an existing
		// path replaces the discovered entry, which has no finder entry or resource class.
		for (ResourceEntry resourceEntry : pathDefinedResourceMap.values()) {
			PathInfo pathInfo = new ObjectMapper().readValue(JsonValue.readHjson(resourceEntry.getContent()).toString(), PathInfo.class);

			String path = pathInfo.path;

			PathEntry pathEntry = new PathEntry(
					path,
					resourceEntry.getPath(),
					pathInfo
			);

			pathEntry.postscripts = ArrayUtils.addAll(settings.getDefaultPostscripts(), pathEntry.postscripts);
			pathEntry.postscripts = new LinkedHashSet<String>(Arrays.asList(pathEntry.postscripts)).toArray(new String[0]);

			pathEntryMap.put(pathEntry.path, pathEntry);
		}
		
		return pathEntryMap;
	}
	
	/**
	 * Creates one postscript per matching concrete Postscript class, then adds a
	 * DefaultTemplatePostscript for each fragment file that has no class with the same simple
	 * name.
	 */
	private Map<String, PostscriptEntry> loadPostscriptEntries(String[] classPatterns, String[] excludedClassPatterns) throws IOException, IllegalAccessException, InvocationTargetException, InstantiationException{
		Map<String, PostscriptEntry> postscriptEntryMap = new LinkedHashMap<>();
		
		Class<?>[] foundClasses = loadClasses(classPatterns, excludedClassPatterns, true);
		for (Class<?> clazz : foundClasses) {
			// The pattern check is repeated because loadClasses adds inner classes without testing
			// them against the patterns.
			if (clazz != null
					&& isClassIncludedInPatterns(clazz, classPatterns, excludedClassPatterns)
					&& !Modifier.isAbstract(clazz.getModifiers())
					&& Postscript.class.isAssignableFrom(clazz)) {
				
				String postscriptTemplateFragmentFilePath = null;
				File postscriptTemplateFragmentFile = null;
				TemplateFragment postscriptTemplateFragment = null;

				try {
					// Reads a public static String field named TEMPLATE_FILE_NAME. A missing
					// field, or an instance field (get(null) then throws NullPointerException),
					// leaves the path null.
					postscriptTemplateFragmentFilePath = (String)clazz.getField("TEMPLATE_FILE_NAME").get(null);
				} catch (NullPointerException | NoSuchFieldException e) {
					//Do Nothing
				}

				if(postscriptTemplateFragmentFilePath != null) {
					postscriptTemplateFragmentFile = new File(postscriptTemplateFragmentFilePath);
				}

				// A template path given by the class takes precedence over a fragment resource
				// named after the class's simple name.
				if(postscriptTemplateFragmentFile != null && postscriptTemplateFragmentFile.exists()) { 
					postscriptTemplateFragment = new ObjectMapper().readValue(JsonValue.readHjson(new FileReader(postscriptTemplateFragmentFile)).toString(), TemplateFragment.class);
				} else if (postscriptTemplateFragmentResourceMap.get(clazz.getSimpleName()) != null) {
					postscriptTemplateFragment = new ObjectMapper().readValue(JsonValue.readHjson(postscriptTemplateFragmentResourceMap.get(clazz.getSimpleName()).getContent()).toString(), TemplateFragment.class);
				}

				Postscript postscriptObject = null;
				// With a fragment, the (JsonNode, ApiViewerInfo) constructor is preferred and gets
				// the fragment values. Otherwise the no-argument constructor is used with a
				// warning, and a class with neither constructor is skipped.
				if (postscriptTemplateFragment != null) {
					try {
						@SuppressWarnings("unchecked")
						Constructor<Postscript> getConstructor = (Constructor<Postscript>) clazz.getConstructor(JsonNode.class, ApiViewerInfo.class);
						postscriptObject = getConstructor.newInstance(postscriptTemplateFragment.values, this);
					} catch (NoSuchMethodException e) {
						try {
							@SuppressWarnings("unchecked")
							Constructor<Postscript> getConstructor = (Constructor<Postscript>) clazz.getConstructor();
							postscriptObject = getConstructor.newInstance();

							LOGGER.warn("Json Template is present however the Postscript does not have a constructor to input the Json Template");
						} catch (NoSuchMethodException e1) {
							continue;
						}
					}
				} else {
					try {
						@SuppressWarnings("unchecked")
						Constructor<Postscript> getConstructor = (Constructor<Postscript>) clazz.getConstructor();
						postscriptObject = getConstructor.newInstance();
					} catch (NoSuchMethodException e) {
						continue;
					}
				}
				
				PostscriptEntry postscriptEntry = new PostscriptEntry();
				postscriptEntry.name = clazz.getSimpleName();
				postscriptEntry.postscript = postscriptObject;
				
				postscriptEntryMap.put(postscriptEntry.name, postscriptEntry);
			}
		}

		// Keys come from the map's own key set, so postscriptResource is never null here;
		// fragments without values produce no entry.
		for (String postscriptName : postscriptTemplateFragmentResourceMap.keySet()) {
			if (!postscriptEntryMap.containsKey(postscriptName)) {
				TemplateFragment templateFragment = null;

				ResourceEntry postscriptResource = postscriptTemplateFragmentResourceMap.get(postscriptName);
				if (postscriptResource != null) {
					templateFragment = new ObjectMapper().readValue(
							JsonValue.readHjson(postscriptResource.getContent()).toString(),
							TemplateFragment.class
					);
				}

				if (templateFragment != null && templateFragment.values != null) {
					DefaultTemplatePostscript postscriptObject = new DefaultTemplatePostscript(templateFragment.values, this);

					PostscriptEntry postscriptEntry = new PostscriptEntry();
					postscriptEntry.name = postscriptName;
					postscriptEntry.postscript = postscriptObject;

					postscriptEntryMap.put(postscriptEntry.name, postscriptEntry);
				}
			}
		}
		
		return postscriptEntryMap;
	}

	/**
	 * Unlike postscripts, a concrete Descriptor lacking a public no-argument constructor or a
	 * public getAnnotationClass method throws, which aborts construction. Two descriptors
	 * returning the same annotation class leave only the one visited last.
	 */
	private Map<Class<? extends Annotation>, Descriptor> loadAnnotationDescriptor(String[] classPatterns, String[] excludedClassPatterns) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, IOException {
		Map<Class<? extends Annotation>, Descriptor> annotationDescriptorMap = new HashMap<>();

		Class<?>[] foundClasses = loadClasses(classPatterns, excludedClassPatterns, true);
		for (Class<?> annotationDescriptorClass : foundClasses) {
			if (annotationDescriptorClass != null
					&& isClassIncludedInPatterns(annotationDescriptorClass, classPatterns, excludedClassPatterns)
					&& !Modifier.isAbstract(annotationDescriptorClass.getModifiers())
					&& Descriptor.class.isAssignableFrom(annotationDescriptorClass)) {

				@SuppressWarnings("unchecked")
				Constructor<Descriptor> getConstructor = (Constructor<Descriptor>) annotationDescriptorClass
						.getConstructor();

				Method getAnnotationClassMethod = annotationDescriptorClass.getMethod("getAnnotationClass");

				Descriptor descriptorObject = getConstructor.newInstance();
				annotationDescriptorMap.put((Class<? extends Annotation>) getAnnotationClassMethod.invoke(descriptorObject), descriptorObject);
			}
		}

		return annotationDescriptorMap;
	}
	
	private Map<ApiviewerFileType, JsonNode> loadMasterTemplateMap(String directory) throws IOException {
		Map<ApiviewerFileType, JsonNode> result = new HashMap<>();
		
		Map<String, ResourceEntry> masterTemplateMap = loadResourceMap(directory, Arrays.asList("tmplhjson"));

		for (Map.Entry<String, ResourceEntry> entry : masterTemplateMap.entrySet()) {
			result.put(ApiviewerFileType.valueOf(entry.getKey()),
					new ObjectMapper()
						.readValue(
							JsonValue.readHjson(entry.getValue().getContent()).toString(),
							Template.class
						).values
			);
		}
		
		return result;
	}
	
	/**
	 * Only .json files in the common directory whose base name contains "constants" in any case
	 * are used. They are parsed with plain Jackson, so they must be strict JSON rather than HJSON.
	 * Each top-level field name is mapped through ApiviewerFileType.get; when files share a field,
	 * the one visited last in HashMap order wins.
	 */
	private Map<ApiviewerFileType, JsonNode> loadConstantsMap(String directory) throws IOException {
		Map<String, ResourceEntry> fileNameMap = loadResourceMap(directory, Arrays.asList("json"));
		Map<ApiviewerFileType, JsonNode> result = new HashMap<>();
		for(String fileName : fileNameMap.keySet()) {
			if(!fileName.toLowerCase().contains("constants")) {
				continue;
			}

			ResourceEntry resourceEntry = fileNameMap.get(fileName);
			if(resourceEntry == null) {
				continue;

			}

			ObjectMapper mapper = new ObjectMapper();
			JsonNode constantsNode = mapper.readTree(resourceEntry.getContent());
			Iterator<String> itFieldNames = constantsNode.fieldNames();
			while(itFieldNames.hasNext()) {
				String fieldName = itFieldNames.next();
				result.put(ApiviewerFileType.get(fieldName), constantsNode.get(fieldName));
			}
		}
		return result;
	}
	
	/**
	 * Models are processed before paths, and each entry's postscripts run in list order. Names
	 * with no loaded postscript are skipped without notice. Postscripts receive the live entry
	 * objects held in the maps.
	 */
	private void executePostscript() {
		for (Map<String, ? extends ApiEntry> entryMap : Arrays.asList(modelEntryMap, pathEntryMap)) {
			for (ApiEntry entry : entryMap.values()) {
				for (String postscript : entry.postscripts) {
					PostscriptEntry postscriptEntry = postscriptEntryMap.get(postscript);
					if (postscriptEntry != null && postscriptEntry.postscript != null) {
						postscriptEntry.postscript.execute(entry);
					}
				}
			}
		}
	}
	
	public Settings getSettings() {
		return settings;
	}
	
	/**
	 * Returns the internal map itself, so changes made by a caller are seen by getApiEntryTemplate
	 * and every other reader.
	 */
	public Map<String, ModelEntry> getModelEntryMap() {
		return modelEntryMap;
	}

	public Map<String, PathEntry> getPathEntryMap() {
		return pathEntryMap;
	}

	public Map<String, PostscriptEntry> getPostscriptEntryMap() {
		return postscriptEntryMap;
	}

	public Map<Class<? extends Annotation>, Descriptor> getAnnotationDescriptorMap() {
		return annotationDescriptorMap;
	}

	public Map<ApiviewerFileType, JsonNode> getMasterTemplateMap() {
		return masterTemplateMap;
	}

	public Map<ApiviewerFileType, JsonNode> getConstantsMap() {
		return constantsMap;
	}

	

	/**
	 * Starts from the master template for the file type, taking its child named after the type,
	 * and requires that a master template exists for that type. Each TemplatePostscript of the
	 * entry, in order, generates a template. That template's child for the file type is patched
	 * with the running result, and the patch result becomes the new running template.
	 */
	public JsonNodeTemplate getApiEntryTemplate(ApiEntry apiEntry, ApiviewerFileType apiviewerFileType) {
		JsonNodeTemplate postscriptedTemplate = new JsonNodeTemplate(this.getMasterTemplateMap().get(apiviewerFileType).get(apiviewerFileType.toString()));
		JsonNodeTemplate postscriptDocTemplate;
		for (String postscript : apiEntry.getPostscripts()) {
			PostscriptEntry postscriptEntry = this.getPostscriptEntryMap().get(postscript);

			if (postscriptEntry != null && postscriptEntry.postscript instanceof TemplatePostscript) {

				JsonNodeTemplate postscriptTemplate = new JsonNodeTemplate(((TemplatePostscript) postscriptEntry.postscript).generateTemplate(apiEntry));

				// A NullPointerException while reading the section is treated the same as the
				// section being absent.
				try{
					postscriptDocTemplate = postscriptTemplate.get(apiviewerFileType.toString());
				}catch (NullPointerException e){
					postscriptDocTemplate = null;
				}

				if (postscriptDocTemplate != null) {
					postscriptedTemplate = postscriptDocTemplate.patch(postscriptedTemplate);
				}
			}
		}

		return postscriptedTemplate;
	}

	/**
	 * Collects nested classes depth-first, with deeper classes before their parents. For example,
	 * if A declares B and B declares C, the result for A is [C, B].
	 */
	private static Class<?>[] getDeclaredClassesRecursive(Class<?> clazz) {
		List<Class<?>> recursiveDeclaredClasses = new ArrayList<>();
		for (Class<?> innerClass : clazz.getDeclaredClasses()) {
			recursiveDeclaredClasses.addAll(Arrays.asList(getDeclaredClassesRecursive(innerClass)));
		}
		recursiveDeclaredClasses.addAll(Arrays.asList(clazz.getDeclaredClasses()));
		return new LinkedHashSet<Class<?>>(recursiveDeclaredClasses).toArray(new Class<?>[0]);
	}

	/**
	 * A pattern ending in ".*" has every ".*" removed and names a package whose top-level classes,
	 * including those in subpackages, are listed through Guava ClassPath. Any other pattern is
	 * taken as one class name. Each class is then matched against the patterns as full regular
	 * expressions. Inner classes are added before their outer class without a pattern check, and
	 * the result keeps the first occurrence of each class.
	 */
	private static Class<?>[] loadClasses(String[] classPatterns, String[] excludedClassPatterns, boolean includeInnerClass) throws IOException {
		List<Class<?>> classes = new ArrayList<>();

		for (String classPattern : classPatterns) {
			List<String> classNames = new ArrayList<>();
			if (classPattern.endsWith(".*")) {
				ImmutableSet<ClassPath.ClassInfo> classesInfo = ClassPath.from(ApiViewerUtils.class.getClassLoader()).getTopLevelClassesRecursive(classPattern.replace(".*", ""));

				classNames.addAll(classesInfo.stream()
						.map(ClassPath.ClassInfo::getName)
						.collect(Collectors.toList()));
			} else {
				classNames.add(classPattern);
			}

			for (String className : classNames) {
				Class<?> clazz = null;

				try {
					clazz = Class.forName(className);
				} catch (ClassNotFoundException e) { 
					// The warning names the pattern, not the class name that failed to load.
					LOGGER.warn(String.format("Class '%s' is not found. Please check the output for correctness.", classPattern));
				}
				
				if (clazz != null && isClassIncludedInPatterns(clazz, classPatterns, excludedClassPatterns)) {
					if (includeInnerClass) {
						classes.addAll(Arrays.asList(getDeclaredClassesRecursive(clazz)));
					}
					classes.add(clazz);
				}
			}
		}
		return new LinkedHashSet<Class<?>>(classes).toArray(new Class[0]);
	}

		
	private static Map<String, ResourceEntry> loadResourceMap(String subDirectoryPath, List<String> fileExtensions) {
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		Map<String, ResourceEntry> resourceMap = new HashMap<>();
		
		for (String fileExtension : fileExtensions) {
			Resource[] resources = new Resource[0];
			try {
				resources = resolver.getResources(
						"classpath*:" + (subDirectoryPath != null && !subDirectoryPath.equals("")? subDirectoryPath + "/": "") + "*." + fileExtension
				);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			for (Resource resource : resources) {
				String fileName = FilenameUtils.getBaseName(resource.getFilename());
				
				try {
					resourceMap.put(
							fileName,
							new ResourceEntry(resource.getURL().getPath(), 
									IOUtils.toString(resource.getInputStream(), StandardCharsets.UTF_8))
							);
		    	} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return resourceMap;
	}

	
	/**
	 * Exclusions are checked first and win. Every pattern must match the whole binary class name,
	 * including any $ for inner classes. For example, an exclusion ".*Test" removes com.a.FooTest
	 * even when com.a.* is included, and an empty include list admits nothing.
	 */
	private static boolean isClassIncludedInPatterns(Class<?> clazz, String[] classPatterns, String[] excludedClassPatterns) {
		for (String classPattern : excludedClassPatterns) {
			if (Pattern.matches(classPattern, clazz.getName())) {
				return false;
			}
		}
		
		for (String classPattern : classPatterns) {
			if (Pattern.matches(classPattern, clazz.getName())) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Converts a dotted package name such as com.a.b into com/a/b.
	 */
	private static String toDirectoryFormat(String packageFormat) {
		return packageFormat.replace(".", "/");
	}
	
	/**
	 * Strips every leading and trailing slash, removes braces and turns inner slashes into dashes;
	 * a path of only slashes becomes an empty string.
	 */
	public static String pathToFileName(String path) {
		String editedPath = path;
		
		while (editedPath.startsWith("/")) {
			editedPath = editedPath.substring(1);
		}
		
		while (editedPath.endsWith("/")) {
			editedPath = editedPath.substring(0, editedPath.length() - 1);
		}
		
		return editedPath.replace("{", "").replace("}", "").replace("/", "-");
	}

}
