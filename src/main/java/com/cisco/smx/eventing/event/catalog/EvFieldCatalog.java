package com.cisco.smx.eventing.event.catalog;

import com.cisco.smx.common.util.FileUtils;
import com.cisco.smx.eventing.event.catalog.xml.XMLEvCatalog;
import com.cisco.smx.eventing.event.catalog.xml.XMLEvFieldDef;
import com.cisco.smx.eventing.event.codec.BooleanEvFieldCodec;
import com.cisco.smx.eventing.event.codec.CompoundEvFieldCodec;
import com.cisco.smx.eventing.event.codec.EvFieldCodec;
import com.cisco.smx.eventing.event.codec.FloatEvFieldCodec;
import com.cisco.smx.eventing.event.codec.IpAddressEvFieldCodec;
import com.cisco.smx.eventing.event.codec.NumericEvCodec;
import com.cisco.smx.eventing.event.codec.StringEvFieldCodec;
import com.cisco.smx.eventing.event.codec.UUIDEvFieldCodec;
import com.cisco.smx.eventing.event.fields.EvFieldIndexer;
import com.cisco.smx.eventing.event.fields.indexers.FloatIndexer;
import com.cisco.smx.eventing.event.fields.indexers.IntIndexer;
import com.cisco.smx.eventing.event.fields.indexers.IpAddressIndexer;
import com.cisco.smx.eventing.event.fields.indexers.LongIndexer;
import com.cisco.smx.eventing.event.fields.indexers.ShiftableNumericIndexer;
import com.cisco.smx.eventing.event.fields.indexers.ToStringIndexer;
import com.cisco.smx.eventing.event.fields.indexers.UUIDIndexer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class initializes and maintains a global catalog of event fields.
 * For each field, there is an {@link EvFieldDef} object describing it.  
 * The field definitions are read from XML catalog files.
 *
 * <p>Field definitions stored in the catalog have Ids assigned.
 */
public class EvFieldCatalog {
	private static final String clazz = EvFieldCatalog.class.getName();
	private static Logger  logger = LoggerFactory.getLogger(EvFieldCatalog.class);

    /**
     * The catalog files that are loaded into the global catalog.  
     */
    public static final String[] CATALOG_FILES = {
        "catalog/EvFieldCatalog.xml",
    };
    
    /**
     * The constant instance to return when 
     * {@link EvFieldCatalog#getInstance()} is called.
     */
	private static EvFieldCatalog instance;

	/**
	 * Get a static instance of EvFieldCatalog. 
	 * This method always returns the same instance of EvFieldCatalog, because
	 * this has a private constructor and is a singleton.  In case some other code
	 * calls {@link EvFieldCatalog#init()}, the same object is preserved
	 * and only its contents are reloaded.
	 * 
	 * @return Returns the global instance of {@link EvFieldCatalog} object.
	 */
	public static EvFieldCatalog getInstance() {
		return instance;
	}

	/**
	 * This method initializes the global catalog from {@link #CATALOG_FILES}.
	 * If the catalog already exists, its contents are rebuilt aside and then swapped in.
	 */
	public synchronized static void init() {
		if (instance == null) {			
			instance = new EvFieldCatalog();
			addToCatalog(instance, CATALOG_FILES);

		} else {
			final EvFieldCatalog fresh = new EvFieldCatalog();
			addToCatalog(fresh, CATALOG_FILES);
			instance.catalogVersion = fresh.catalogVersion;
			instance.indexedFieldList = fresh.indexedFieldList;
			instance.fieldDefMap = fresh.fieldDefMap;
			instance.fieldNameToIdMap = fresh.fieldNameToIdMap;
		}
	}

	static void addToCatalog(final EvFieldCatalog cat, final String[] catFiles) {
		for (final String file : catFiles) {
			cat.addFieldsToCatalogFromXmlFile(file);
		}
	}

    static {
        // Runs init() when the class loads, so getInstance() is non-null once any static member is
        // touched; a parse failure surfaces as an initializer error.
        init(); // Init if it hasn't been initialized yet.
    }
    
    /**
     * The codecs and indexers are shared, one instance each, across all field definitions built by
     * this catalog.
     */
    private EvFieldCodec ipAddressCodec = new IpAddressEvFieldCodec();
    private EvFieldCodec stringCodec = new StringEvFieldCodec();
    private EvFieldCodec numericCodec = new NumericEvCodec();
    private EvFieldCodec floatCodec = new FloatEvFieldCodec();
    private EvFieldCodec booleanCodec = new BooleanEvFieldCodec();
    private EvFieldCodec uuidCodec = new UUIDEvFieldCodec();
    /**
     * Hands this catalog to the compound codec while construction is still under way, so that
     * codec must not query fields here yet.
     */
    private EvFieldCodec compoundFieldCodec = new CompoundEvFieldCodec(this);
    private EvFieldIndexer ipAddressIndexer = new IpAddressIndexer();
    private EvFieldIndexer toStringIndexer = new ToStringIndexer();
    private EvFieldIndexer longIndexer = new LongIndexer();
    private EvFieldIndexer intIndexer = new IntIndexer();
    private EvFieldIndexer floatIndexer = new FloatIndexer();
    private EvFieldIndexer uuidIndexer = new UUIDIndexer();
    /**
     * Caches one shiftable indexer per shift value so fields with the same shift share an
     * instance.
     */
    private HashMap<Byte, ShiftableNumericIndexer> shiftableIndexerMap = new HashMap<Byte, ShiftableNumericIndexer>();
    private volatile String catalogVersion = "1";
    volatile List<EvFieldDef> indexedFieldList;
    
    /**
     * Indexed directly by field id, so its length is the largest id plus one and unused ids hold
     * null.
     */
    private volatile EvFieldDef[] fieldDefMap;
	private volatile HashMap<String,Integer> fieldNameToIdMap;
    
	//----------- METHODS -------------

	private EvFieldCatalog() {
		fieldDefMap = new EvFieldDef[0];
		fieldNameToIdMap = new HashMap<String, Integer>();
		indexedFieldList = new ArrayList<EvFieldDef>();
    }	
	

    /**
     * Get an EvFieldDef from this catalog using a field's ID
     * @param id the ID of the field
     * @return the EvFieldDef object if found in the catalog
     * @throws RuntimeException if the field is not found
     */
    public EvFieldDef getEvFieldDef(final int id) {
    	// An id past the array end throws ArrayIndexOutOfBoundsException, not the RuntimeException
    	// below.
    	final EvFieldDef ret = fieldDefMap[id];

    	if (ret == null) {
    		throw new RuntimeException("EvFieldCatalog: The field " + id +
    				" is not present in the catalog. Please ensure it is added into the catalog");
    	}

    	return ret;
    }
    
    /**
     * Get an EvFieldDef from this catalog using a field's name
     * @param fieldName the name of the field
     * @return the EvFieldDef object if found in the catalog
     * @throws RuntimeException if the field is not found
     */
    public EvFieldDef getEvFieldDefByName(String fieldName){
    	Integer id = fieldNameToIdMap.get(fieldName);
    	if (id == null){
        	throw new CatalogInvalidFieldNameException(fieldName);    		
    	}
    	else{ 
    		return getEvFieldDef(id);
    	}
    }
    
    /** 
     * Look up an event field definition by name in the global catalog.
     */
    public static EvFieldDef getEvFieldDefinitionByName(String fieldName){
    	return getInstance().getEvFieldDefByName(fieldName);
    }
            
    /**
     * Get all the event fields currently present in the catalog.
     * @return a new collection containing all the {@link EvFieldDef} objects
     * from the catalog
     */
    public Collection<EvFieldDef> getAllEvFields() {
    	// Returns live definitions in ascending id order, skipping gaps.
    	final List<EvFieldDef> ret = new ArrayList<EvFieldDef>(fieldDefMap.length);

    	for (final EvFieldDef fld: fieldDefMap) {

    		if (fld != null) {
    			ret.add(fld);
    		}
    	}

    	return ret;
    }

    /**
     * Get all the event fields (which should be shown in the UI) currently present in the catalog.
     * @return a new collection containing all the {@link EvFieldDef} objects
     * from the catalog which can be shown in the UI
     */
    public Collection<EvFieldDef> getAllUiEvFields() {
    	final List<EvFieldDef> ret = new ArrayList<EvFieldDef>(fieldDefMap.length);

    	for (final EvFieldDef fld: fieldDefMap) {

    		if (fld != null && !fld.isExcludeFromUi()) {
    			ret.add(fld);
    		}
    	}

    	return ret;
    }    
    
    /**
     * Get all the event field definitions in the catalog which are used in a certain context
     * @param usedIn the context in which we want to use the fields.  
     * @return a collection of all fields that can be used in the context 
     * described by <code>usedIn</code>
     */
    public Collection<EvFieldDef> getAllEvFieldsUsedIn(final EvFieldDef.UsedIn usedIn) {
    	// Goes through getAllEvFields, so the result also comes in ascending id order.
    	final ArrayList<EvFieldDef> ret = new ArrayList<EvFieldDef>();

    	final Collection<EvFieldDef> all = getAllEvFields();

    	for (final EvFieldDef fld: all) {
    		if (fld.getUsedIn().contains(usedIn)) {
    			ret.add(fld);
    		}
    	}

    	return ret;
    }    

    
	/**
	 * Parse an XML file and add its field definitions to this catalog.
	 * There must be no collisions of ids or names between previously
	 * added fields and the new ones.
	 *
	 * @param fileName  The name of the file that needs to be parsed
	 */
	protected void addFieldsToCatalogFromXmlFile(final String fileName) {
		InputStream is = null;
		try {
			// Starts from every field already loaded so collisions are checked across files and
			// the array can be rebuilt whole.
			final Map<Integer,EvFieldDef> tmpCat = new HashMap<Integer, EvFieldDef>();
			for (int i = 0; i < fieldDefMap.length; i++) {
				if (fieldDefMap[i] != null) {
					tmpCat.put(fieldDefMap[i].getId(), fieldDefMap[i]);
				}
			}

			final JAXBContext c = JAXBContext.newInstance(XMLEvCatalog.class);
			final Unmarshaller u = c.createUnmarshaller();
			is = FileUtils.loadFile(fileName);

			if (is == null) {
				throw new IOException(fileName + " does not exist");
			}
			final XMLEvCatalog xmlCat = (XMLEvCatalog)u.unmarshal(is);

			// Each file overwrites the version, so after several files the last one loaded wins.
			catalogVersion = xmlCat.catalogVersion;
			final List<XMLEvFieldDef> xmlFields = xmlCat.fields;

			for (final XMLEvFieldDef xmlFieldDef : xmlFields) {
				// One duplicate id or name aborts the whole file; since fieldDefMap is only
				// replaced afterwards, the catalog keeps its earlier contents.
				addEvFieldDefToMap(getEvFieldDefFromXml(xmlCat, xmlFieldDef), tmpCat);
			}

			// Find the highest field id
			int largestFieldId = 0;
			Iterator<Integer> fieldIds = tmpCat.keySet().iterator();
			while(fieldIds.hasNext()){
				int fId = fieldIds.next();
				if( fId > largestFieldId ){
					largestFieldId = fId;
				}
			}

			// Init the field array
			fieldDefMap = new EvFieldDef[largestFieldId+1];
			// tmpCat holds all fields again, so the indexed list is rebuilt from scratch
			indexedFieldList.clear();
			
			Iterator<EvFieldDef> fields = tmpCat.values().iterator();
			while(fields.hasNext()){
				EvFieldDef f = fields.next();
				
				fieldDefMap[f.getId()] = f;
				// Names are only added, never removed, here; clearCatalog is what empties this
				// map.
				fieldNameToIdMap.put(f.getName(), f.getId());
				if( f.isIndexedField() ){
					indexedFieldList.add(f);
				}
			}
		} catch (final Exception ex) {
			// Wraps every failure, including a missing file, bad XML or a collision, as unchecked,
			// so init() aborts on the first bad file.
			throw new RuntimeException("Failed to initialize the catalogs for file " + fileName, ex);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (final IOException e) {
					logger.error(clazz + ": While closing stream when adding fields to catalog from XML", e);
				}
			}
		}
	}

	/**
	 * Rejects a definition whose id or name matches any existing one, scanning all entries, so
	 * each add costs time linear in the catalog size.
	 */
	void addEvFieldDefToMap(final EvFieldDef e, final Map<Integer,EvFieldDef> existingFields) {
		final Iterator<EvFieldDef> it = existingFields.values().iterator();

		while (it.hasNext()) {
			final EvFieldDef d = it.next();

			if ((d.getId() == e.getId()) || (d.getName().equals(e.getName()))) {
				throw new RuntimeException("Could not add " + e + " to catalog since a def with the same name or id already exists");
			}
		}

		existingFields.put(Integer.valueOf(e.getId()), e);
	}

	/**
	 * Replaces the array rather than zeroing it, so arrays already handed out are not altered.
	 */
	void clearCatalog() {
		fieldDefMap = new EvFieldDef[0];
		fieldNameToIdMap.clear();
		indexedFieldList.clear();
	}
    
	private EvFieldDef getEvFieldDefFromXml(final XMLEvCatalog cat, final XMLEvFieldDef field) {
		final EvFieldDef ret = new EvFieldDef();

		ret.setId(field.id);
		ret.setName(field.name);
		ret.setDescription(field.description);
		if (field.type == null) {
			throw new RuntimeException("Type not specified for field " + field);
		}
		ret.setType(field.type);

		// A field-level usedIn list wins; the catalog-wide default applies only when the field's
		// list is empty or has a null entry.
		if (isEmpty(field.usedIn)) {
			if (isEmpty(cat.defaultUsedIn)) {
				throw new RuntimeException("UsedIn is not defined for field " + field + 
						". There is no field specific UsedIn mentioned and no default for the entire catalog either");
			}

			ret.setUsedIn(cat.defaultUsedIn);
		} else {
			ret.setUsedIn(field.usedIn);
		}

		ret.setExtendedField(field.extendedField);
		ret.setCodec(getFieldCodec(field));
		ret.setLabel(field.label);
		ret.setValues(field.values);
		ret.setDiscardFilter(field.discardFilter);
		ret.setFilterable(field.filterable);
		ret.setIndexedField(field.indexedField);
		ret.setIndexer(getIndexer(field));
		ret.setExcludeFromUi(field.excludeFromUi);
		ret.setIncludeInSyslog(field.includeInSyslog);
		return ret;
	}

	/**
	 * Treats null, an empty set, or a set holding a null entry as empty.
	 */
	private boolean isEmpty(final Set<EvFieldDef.UsedIn> set) {
		if ((set == null) || (set.size() == 0)) {
			return true;
		}

		for (final EvFieldDef.UsedIn use: set) {
			if (use == null) {
				return true;
			}
		}

		return false;
	}
	
	private EvFieldCodec getFieldCodec(final XMLEvFieldDef xml) {
		XMLEvFieldDef.XMLEvCodec codec = xml.codec;

		// With no explicit codec, the type picks one; a type missing from this switch leaves codec
		// null, and the switch below then throws NullPointerException.
		if (codec == null) {
			switch (xml.type) {
				case BYTE:
				case INT:
				case LONG:
				case TIME:
					codec = XMLEvFieldDef.XMLEvCodec.NUMERIC; break;
				case BOOLEAN:
					codec = XMLEvFieldDef.XMLEvCodec.BOOLEAN; break;
				case FLOAT:
					codec = XMLEvFieldDef.XMLEvCodec.FLOAT; break;
				case STRING:
				case WILDCARD:
					codec = XMLEvFieldDef.XMLEvCodec.STRING; break;
				case IFC_WILDCARD:
					codec = XMLEvFieldDef.XMLEvCodec.STRING; break;
				case IP_ADDRESS:
					codec = XMLEvFieldDef.XMLEvCodec.IP_ADDRESS; break;
				case COMPOUND:
					codec = XMLEvFieldDef.XMLEvCodec.COMPOUND; break;
				case UUID:
					codec = XMLEvFieldDef.XMLEvCodec.UUID; break;
			}
		}

		switch (codec) {
			case NUMERIC: 
				return numericCodec;
			case STRING:
				return stringCodec;
			case IP_ADDRESS:
				return ipAddressCodec;
			case BOOLEAN:
				return booleanCodec;
			case FLOAT:
				return floatCodec;
			case COMPOUND:
				return compoundFieldCodec;
			case UUID: 
				return uuidCodec;
			default:
				throw new RuntimeException("Unknown Codec type for " + codec + " Field=" + xml);
		}
	}

	private EvFieldIndexer getDefaultIndexerForType(final EvFieldDef.EvFieldType type) {
		switch (type) {
			case BYTE:
			case INT:
				return intIndexer;
			case LONG:
			case TIME:
				return longIndexer;
			case FLOAT:
				return floatIndexer;
			case IP_ADDRESS:
				return ipAddressIndexer;
			case UUID:
				return uuidIndexer;
			default:
				return toStringIndexer;
		}
	}
	private EvFieldIndexer getIndexer(final XMLEvFieldDef xml) {
		final XMLEvFieldDef.XMLEvIndexer indexer = xml.indexer;

		if (indexer == null) {
			// With no explicit indexer, the type decides; types without a mapping fall back to the
			// toString indexer.
			return getDefaultIndexerForType(xml.type);
		}

		switch (indexer) {
			case IP_ADDRESS:
				return ipAddressIndexer;
			case TO_STRING:
				return toStringIndexer;
			case BYTE:
			case INT:
				return intIndexer;
			case LONG:
				return longIndexer;
			case FLOAT:
				return floatIndexer;
			case SHIFTABLE_LONG:
				// Uses the field's shiftValue, which is only read for SHIFTABLE_LONG.
				return getShiftableIndexer(xml.shiftValue);
			case UUID:
				return uuidIndexer;
			default:
				throw new RuntimeException("Invalid indexer specified for field" + xml);
		}
	}

	private EvFieldIndexer getShiftableIndexer(final byte shiftValue) {
		ShiftableNumericIndexer shiftableIndexer = shiftableIndexerMap.get(shiftValue);
		if (shiftableIndexer == null) {
			shiftableIndexer = new ShiftableNumericIndexer(shiftValue);
			shiftableIndexerMap.put(new Byte(shiftValue), shiftableIndexer);
		}

		return shiftableIndexer;
	}
    /**
     * Get the list of all fields that have been marked as indexed.
     * @return list of all {@link EvFieldDef} objects that have been marked as indexed.
     */
    public List<EvFieldDef> getAllIndexedFields() {
		// Returns the live list, which is cleared and refilled whenever a file is loaded or the
		// catalog is cleared.
		return indexedFieldList;
    }
	public String getCatalogVersion() {
		return catalogVersion;
	}
}
