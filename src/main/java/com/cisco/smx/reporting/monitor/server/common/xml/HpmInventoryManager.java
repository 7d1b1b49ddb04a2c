/*
 * Loads an inventory XML document through JAXB, checks it against a bundled XSD, and keeps it in
 * one shared HpmInventoryManager as lookup maps for attributes, commands and value-object
 * categories. load builds three groups of state in order: data-definition attribute lists by
 * section, command sets built from control transactions, CLIs and ASDM handlers together with
 * derived-attribute blocks, and four category maps each for the IPS, FW and VPN sections. The
 * query methods that read these maps choose a section by OS type codes 5 and 6 and a VPN flag, so
 * load must run first. HPMCommandSet groups the versions of one command and maps a device version
 * to the nearest known version at or below it, using HPMDeviceVersion ordering. canAddCommand then
 * filters sets by the device's VPN configuration code.
 */
package com.cisco.smx.reporting.monitor.server.common.xml;

import com.cisco.smx.common.util.FileUtils;
import com.cisco.xbow.hpm.server.common.xml.jaxb.AsdmHandler;
import com.cisco.xbow.hpm.server.common.xml.jaxb.AttributeType;
import com.cisco.xbow.hpm.server.common.xml.jaxb.CLI;
import com.cisco.xbow.hpm.server.common.xml.jaxb.CLIs;
import com.cisco.xbow.hpm.server.common.xml.jaxb.CT;
import com.cisco.xbow.hpm.server.common.xml.jaxb.Category;
import com.cisco.xbow.hpm.server.common.xml.jaxb.Command;
import com.cisco.xbow.hpm.server.common.xml.jaxb.Common;
import com.cisco.xbow.hpm.server.common.xml.jaxb.ComplexDerivedAttributes;
import com.cisco.xbow.hpm.server.common.xml.jaxb.ControlTransaction;
import com.cisco.xbow.hpm.server.common.xml.jaxb.ControlTransactions;
import com.cisco.xbow.hpm.server.common.xml.jaxb.DerivedAttribute;
import com.cisco.xbow.hpm.server.common.xml.jaxb.FW;
import com.cisco.xbow.hpm.server.common.xml.jaxb.FWCategories;
import com.cisco.xbow.hpm.server.common.xml.jaxb.HPMInventory;
import com.cisco.xbow.hpm.server.common.xml.jaxb.IPS;
import com.cisco.xbow.hpm.server.common.xml.jaxb.IPSCategories;
import com.cisco.xbow.hpm.server.common.xml.jaxb.SimpleCategory;
import com.cisco.xbow.hpm.server.common.xml.jaxb.TabularCategory;
import com.cisco.xbow.hpm.server.common.xml.jaxb.VPN;
import com.cisco.xbow.hpm.server.common.xml.jaxb.VPNInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpmInventoryManager implements HPMInventoryIf {

	private static Logger logger = LoggerFactory
			.getLogger(HpmInventoryManager.class);

	/**
	 * Created eagerly, but load must be called before any lookup. Until then every map field is
	 * null.
	 */
	public static HpmInventoryManager inventoryMgr = new HpmInventoryManager();

	/**
	 * Resource names passed to FileUtils.loadFileAsResource. The XSD is always read from
	 * resources, while the XML can be replaced by a file path.
	 */
	public static final String HPM_INVENTORY_XML = "HPM_Inventory.xml";
	public static final String HPM_INVENTORY_XSD = "HPM_Inventory.xsd";

	/**
	 * Root of the parsed document. It stays null until a load succeeds. getInventoryVersion,
	 * getSupportedOSTypes and getHpmInventory read it directly.
	 */
	private HPMInventory hpmInventory = null;

	/**
	 * Used only to supply the class name in log calls.
	 */
	private Class<HpmInventoryManager> clazz = HpmInventoryManager.class;

	/**
	 * Attribute lists per data-definition section, filled by loadDataDefinition and read through
	 * the private section helpers below.
	 */
	private HashMap<DATA_DEFINITION, List<AttributeType>> dataDefinitionMap;
	/**
	 * Maps each attribute key to its attribute across all sections and backs
	 * getMonitoringAttributeFor.
	 */
	private HashMap<String, AttributeType> attributeMap;
	/**
	 * Maps each command id to the set that holds it. getCommand, getCommandSet and
	 * getParserClassName look ids up here.
	 */
	private HashMap<Integer, HPMCommandSet> commandMap;
	/**
	 * Command sets in document order. The list queries and getCommandID scan this list, so its
	 * order decides which set matches first in getCommandID.
	 */
	private Collection<HPMCommandSet> commandsList;
	/**
	 * Maps a simple category key or a table key to the Category or TableCategory object from the
	 * IPS categories. hasAlertInfo and getAllValueObjectKeys read it.
	 */
	private HashMap<String, Object> ipsValueObjectMap;
	/**
	 * Maps a value-object class name to a DAO bean id. getDAOBeanIdForValueObjectClass reads it.
	 */
	private HashMap<String, String> ipsValueObject2DaoBeanIdMap;
	/**
	 * Maps a table key to the row Category of that table.
	 */
	private HashMap<String, Category> ipsTableToRowValueObjMap;
	/**
	 * Maps a simple category key or a row category key to its attribute list. Table keys are not
	 * entries here.
	 */
	private HashMap<String, List<AttributeType>> ipsValueObjKeyToAttributeList;
	/**
	 * Derived-attribute blocks per OS kind, set in loadDataCollection and read by the complex
	 * derived attribute queries. Each is null when the inventory has no such block.
	 */
	private DerivedAttribute fwDerivedData;
	private DerivedAttribute ipsDerivedData;
	private DerivedAttribute vpnDerivedData;
	/**
	 * Same layout as the IPS maps above, for the FW categories.
	 */
	private HashMap<String, List<AttributeType>> fwValueObjKeyToAttributeList;

	private HashMap<String, Category> fwTableToRowValueObjMap;
	private HashMap<String, Object> fwValueObjectMap;
	private HashMap<String, String> fwValueObject2DaoBeanIdMap;
	/**
	 * Same layout again, for the VPN categories.
	 */
	private HashMap<String, List<AttributeType>> vpnValueObjKeyToAttributeList;
	private HashMap<String, Category> vpnTableToRowValueObjMap;
	private HashMap<String, Object> vpnValueObjectMap;
	private HashMap<String, String> vpnValueObject2DaoBeanIdMap;
	/**
	 * The last category section of each kind seen, kept to answer getValeObjectGeneratorClass.
	 * Each is null when that section is absent from the document.
	 */
	private FWCategories fwCateogories;
	private IPSCategories ipsCategories;
	private HPMInventory.Data.DataCategorization.VPNCategories vpnCategories;

	/**
	 * Package whose classes JAXBContext.newInstance binds when unmarshalling the inventory.
	 */
	private static final String CONTEXT_PATH = "com.cisco.xbow.hpm.server.common.xml.jaxb";

	/**
	 * Keys of dataDefinitionMap, one per kind of data-definition element.
	 */
	private enum DATA_DEFINITION {
		COMMON, IPS, FW, VPN
	}

	/**
	 * The kind of source a command came from, set by the matching HPMCommandSet constructor.
	 */
	public enum CommandType {
		CONTROL_TRANSACTION, ASDM_HANDLER, CLI;
	}

	/**
	 * Private, so instances come only from the static field inventoryMgr.
	 */
	private HpmInventoryManager() {
	}

	/**
	 * The TEST_MODE system property, when set, is taken as the path of the inventory XML to load.
	 */
	public void load() {
		String xmlPath = System.getProperty("TEST_MODE");
		load(xmlPath);
	}
	
	/**
	 * Parses and validates the inventory at xmlPath, or the bundled resource when xmlPath is null,
	 * then rebuilds the lookup structures from it. It must run before the query methods. A second
	 * call replaces the maps with new ones built from the new document.
	 */
	@SuppressWarnings("unchecked")
	public void load(String xmlPath) {
		JAXBElement<HPMInventory> root = null;
		InputStream stream = null;
		try {
			// create a JAXBContext capable of handling classes
			JAXBContext jc = JAXBContext.newInstance(CONTEXT_PATH);

			Unmarshaller unmarshaller = jc.createUnmarshaller();

			SchemaFactory schemaFactory = SchemaFactory
					.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// Once a schema is set, unmarshal throws on a document that does not validate, and the
			// catch below receives that exception.
			Source[] schemas = { new StreamSource(FileUtils
					.loadFileAsResource(HPM_INVENTORY_XSD)) };
			Schema schema = schemaFactory.newSchema(schemas);
			unmarshaller.setSchema(schema);
			// A null path, which is the usual case when the TEST_MODE property is unset, loads the
			// bundled resource. Any other path is read from the file system. Both inputs are
			// validated against the same XSD.
			if (xmlPath == null) {
				root = unmarshaller.unmarshal(
						new StreamSource(FileUtils
								.loadFileAsResource(HPM_INVENTORY_XML)),
						HPMInventory.class);
			} else {
				File f = new File(xmlPath);
				stream = new FileInputStream(f);
				root = unmarshaller.unmarshal(
						new StreamSource(stream),
						HPMInventory.class);
			}
		} catch (Exception e) {
			// Catches every Exception alike, whether it comes from context creation, schema
			// building, opening the file or unmarshalling.
			logger.error(clazz.getName(), "Error lodaing HPM Inventory xml", e);
		}
		finally {
			// Only the file branch opens a stream here, so only that branch needs closing.
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					logger.error(clazz.getName(),"Error closing stream");
				}
			}
		}
		// If loading failed, root is still null and this line throws NullPointerException. A
		// failed load is therefore not silent even though the catch above only logs it.
		hpmInventory = root.getValue();

		// Definitions, then collection, then categories. Each of these steps reads only
		// hpmInventory, so none depends on the maps built by another.
		loadDataDefinition();
		loadDataCollection();
		loadDataCategories();
	}

	/**
	 * Builds dataDefinitionMap and attributeMap fresh from the definition section. A second
	 * element of the same kind replaces the earlier list in dataDefinitionMap, but its keys are
	 * added to attributeMap next to the earlier ones.
	 */
	private void loadDataDefinition() {
		attributeMap = new HashMap<String, AttributeType>();
		dataDefinitionMap = new HashMap<DATA_DEFINITION, List<AttributeType>>();
		// Builds one attribute list per section. The key map is shared by all sections, so a key
		// repeated across sections keeps the attribute that was seen last.
		for (Object dataDef : hpmInventory.getData().getDataDefinition()
				.getCommonOrIPSOrFW()) {
			if (dataDef instanceof Common) {
				dataDefinitionMap.put(DATA_DEFINITION.COMMON,
						((Common) dataDef).getAttribute());
				for (AttributeType attribute : ((Common) dataDef)
						.getAttribute()) {
					attributeMap.put(attribute.getKey(), attribute);
				}
			}
			if (dataDef instanceof IPS) {
				dataDefinitionMap.put(DATA_DEFINITION.IPS,
						((IPS) dataDef).getAttribute());
				for (AttributeType attribute : ((IPS) dataDef).getAttribute()) {
					attributeMap.put(attribute.getKey(), attribute);
				}

			}
			if (dataDef instanceof FW) {
				dataDefinitionMap.put(DATA_DEFINITION.FW,
						((FW) dataDef).getAttribute());
				for (AttributeType attribute : ((FW) dataDef).getAttribute()) {
					attributeMap.put(attribute.getKey(), attribute);
				}
			}
			if (dataDef instanceof VPN) {
				dataDefinitionMap.put(DATA_DEFINITION.VPN,
						((VPN) dataDef).getAttribute());
				for (AttributeType attribute : ((VPN) dataDef).getAttribute()) {
					attributeMap.put(attribute.getKey(), attribute);
				}
			}

		}
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getInventoryVersion()
	 */
	@Override
	public String getInventoryVersion() {
		// Reads the version from the parsed root, so it needs a completed load.
		return hpmInventory.getVersion();
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getKeyList(java.util.Collection)
	 */
	@Override
	public Collection<String> getKeyList(Collection<AttributeType> attributeList) {
		// Keeps the iteration order of attributeList, including any duplicate keys. An empty input
		// gives an empty list.
		Collection<String> keyList = new ArrayList<String>(attributeList.size());
		for (AttributeType key : attributeList) {
			keyList.add(key.getKey());
		}
		return keyList;
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getMonitoringAttributes(int, boolean)
	 */
	@Override
	public List<AttributeType> getMonitoringAttributes(int osType,
			boolean forVPN) {
		// Builds a new list on each call, so callers can change it without touching the stored
		// section lists.
		List<AttributeType> attrList = new ArrayList<AttributeType>();

		// The common section comes first for every OS type. For example, osType 6 with forVPN
		// false gives common then FW attributes. The section must exist: get returns null for a
		// missing section and addAll rejects null.
		attrList.addAll(getCommonAttributeTypes());

		// OS type 5 is IPS, 6 is ASA
		switch (osType) {
		case 5:
			attrList.addAll(getIPSAttributeTypes());
			break;
		case 6:
			if (forVPN) {
				attrList.addAll(getVPNAttributeTypes());
			} else
				attrList.addAll(getFWAttributeTypes());
			break;
		// Removes the common attributes again, so any OS type other than 5 or 6 yields an empty
		// list, not null.
		default:
			attrList.clear();
		}
		return attrList;
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getSupportedOSTypes()
	 */
	@Override
	public List<String> getSupportedOSTypes() {
		// Splits on commas with no trimming, so spaces after the commas stay part of each type.
		return Arrays.asList(hpmInventory.getSupportedDevTypes().split(","));
	}

	/**
	 * These helpers return the stored section list itself, or null when the document had no such
	 * section.
	 */
	private List<AttributeType> getCommonAttributeTypes() {
		return dataDefinitionMap.get(DATA_DEFINITION.COMMON);
	}

	private List<AttributeType> getIPSAttributeTypes() {
		return dataDefinitionMap.get(DATA_DEFINITION.IPS);
	}

	private List<AttributeType> getVPNAttributeTypes() {
		return dataDefinitionMap.get(DATA_DEFINITION.VPN);
	}

	private List<AttributeType> getFWAttributeTypes() {
		return dataDefinitionMap.get(DATA_DEFINITION.FW);
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getMonitoringAttributeFor(java.lang.String)
	 */
	@Override
	public AttributeType getMonitoringAttributeFor(String key) {
		// Returns null for a key that no definition section declared.
		return attributeMap.get(key);
	}

	/**
	 * Rebuilds commandMap and commandsList from the collection section, handling each element by
	 * its type. The three derived-attribute fields are not reset here and are assigned only when a
	 * matching block appears, so a later load without such a block keeps the earlier value.
	 */
	private void loadDataCollection() {
		commandMap = new HashMap<Integer, HPMCommandSet>();
		commandsList = new ArrayList<HPMCommandSet>();
		for (Object dataCollection : hpmInventory.getData().getDataCollection()
				.getControlTransactionsOrCLIsOrAsdmHandler()) {
			if (dataCollection instanceof ControlTransactions) {
				loadControlTransaction(((ControlTransactions) dataCollection));
			}
			if (dataCollection instanceof CLIs) {
				loadCLIs(((CLIs) dataCollection));
			}
			if (dataCollection instanceof AsdmHandler) {
				// Unlike the CLI and control-transaction paths, this puts the same instance into
				// both commandsList and commandMap.
				HPMCommandSet hpmCommandSet = new HPMCommandSet(
						(AsdmHandler) dataCollection);
				commandsList.add(hpmCommandSet);
				// getCommandList returns one command per distinct version. An id whose version a
				// later command in the same set also used is therefore never registered in
				// commandMap.
				for (HPMCommand cmd : hpmCommandSet.getCommandList()) {
					// Every command id in the set maps back to that set. A duplicate id across
					// sets keeps whichever was loaded last.
					commandMap.put(cmd.getId(), hpmCommandSet);
				}

			}
			if (dataCollection instanceof ComplexDerivedAttributes) {
				for (Object obj : ((ComplexDerivedAttributes) dataCollection)
						.getFWDerivedAttributesOrIPSDerivedAttributesOrVPNDerivedAttributes()) {
					// Only the last derived block of each kind is kept if several appear.
					if (obj instanceof ComplexDerivedAttributes.FWDerivedAttributes) {
						fwDerivedData = ((ComplexDerivedAttributes.FWDerivedAttributes) obj)
								.getDerivedAttribute();
					} else if (obj instanceof ComplexDerivedAttributes.IPSDerivedAttributes) {
						ipsDerivedData = ((ComplexDerivedAttributes.IPSDerivedAttributes) obj)
								.getDerivedAttribute();
					} else if (obj instanceof ComplexDerivedAttributes.VPNDerivedAttributes) {
						vpnDerivedData = ((ComplexDerivedAttributes.VPNDerivedAttributes) obj)
								.getDerivedAttribute();
					}
				}
			}
		}
	}

	/**
	 * Builds one command set per CLI element, appends it to commandsList and registers each of its
	 * command ids in commandMap.
	 */
	private void loadCLIs(CLIs dataCollection) {
		CLIs clis = dataCollection;
		List<CLI> cliList = clis.getCLI();
		for (CLI cli : cliList) {
			HPMCommandSet cmdSet = new HPMCommandSet(cli);
			// The set added to commandsList is a second instance, not the one registered in
			// commandMap. The two hold equal data but are not the same object.
			commandsList.add(new HPMCommandSet(cli));
			for (HPMCommand cmd : cmdSet.getCommandList()) {
				commandMap.put(cmd.getId(), cmdSet);
			}
		}
	}

	/**
	 * Builds one command set per control transaction, the same way loadCLIs does for CLI elements.
	 */
	private void loadControlTransaction(ControlTransactions dataCollection) {
		ControlTransactions controlTransactons = dataCollection;
		List<ControlTransaction> controlTransactionList = controlTransactons
				.getControlTransaction();
		for (ControlTransaction contTran : controlTransactionList) {
			HPMCommandSet cmdSet = new HPMCommandSet(contTran);
			// As with CLIs, the listed set and the mapped set are distinct instances built from
			// the same transaction.
			commandsList.add(new HPMCommandSet(contTran));
			for (HPMCommand cmd : cmdSet.getCommandList()) {
				commandMap.put(cmd.getId(), cmdSet);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getParentComplexDerivedAttributes(int, boolean)
	 */
	@Override
	public List<AttributeType> getParentComplexDerivedAttributes(int osType,
			boolean forVPN) {
		// Starts as an empty list, so an unknown OS type or a missing derived block returns an
		// empty list, never null.
		List<AttributeType> parentList = new ArrayList<AttributeType>();
		switch (osType) {
		case 5:
			if (ipsDerivedData != null) {
				// Expects the derived block to list its parent part first. The cast throws
				// ClassCastException if element 0 is of another type, and get(0) throws on an
				// empty list.
				parentList = ((DerivedAttribute.ParentDerivedAttributes) ipsDerivedData
						.getParentDerivedAttributesAndChildDerivedAttributes()
						.get(0)).getAttribute();
			}
			break;
		case 6:
			if (forVPN) {
				if (vpnDerivedData != null) {
					parentList = ((DerivedAttribute.ParentDerivedAttributes) vpnDerivedData
							.getParentDerivedAttributesAndChildDerivedAttributes()
							.get(0)).getAttribute();
				}
			} else {
				if (fwDerivedData != null) {
					parentList = ((DerivedAttribute.ParentDerivedAttributes) fwDerivedData
							.getParentDerivedAttributesAndChildDerivedAttributes()
							.get(0)).getAttribute();
				}
			}
			break;
		}
		return parentList;
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getChildComplexDerivedAttributes(int, boolean)
	 */
	@Override
	public List<AttributeType> getChildComplexDerivedAttributes(int osType,
			boolean forVPN) {
		// Selects the block the same way as the parent query but reads element 1, which must be
		// the child part. A block with fewer than two elements makes get(1) throw.
		List<AttributeType> childAttrList = new ArrayList<AttributeType>();
		switch (osType) {
		case 5:
			if (ipsDerivedData != null) {
				childAttrList = ((DerivedAttribute.ChildDerivedAttributes) ipsDerivedData
						.getParentDerivedAttributesAndChildDerivedAttributes()
						.get(1)).getAttribute();
			}
			break;
		case 6:
			if (forVPN) {
				if (vpnDerivedData != null) {
					childAttrList = ((DerivedAttribute.ChildDerivedAttributes) vpnDerivedData
							.getParentDerivedAttributesAndChildDerivedAttributes()
							.get(1)).getAttribute();
				}
			} else {
				if (fwDerivedData != null) {
					childAttrList = ((DerivedAttribute.ChildDerivedAttributes) fwDerivedData
							.getParentDerivedAttributesAndChildDerivedAttributes()
							.get(1)).getAttribute();
				}
			}
			break;
		}
		return childAttrList;
	}

	/**
	 * Recreates all twelve category maps and fills them from the categorization section, sending
	 * each kind of section to its own four maps through populateMaps. If a section of one kind
	 * repeats, its entries go into the same maps, and the stored category field ends up pointing
	 * to the last one.
	 */
	private void loadDataCategories() {
		fwValueObjectMap = new HashMap<String, Object>();
		fwTableToRowValueObjMap = new HashMap<String, Category>();
		fwValueObjKeyToAttributeList = new HashMap<String, List<AttributeType>>();
		fwValueObject2DaoBeanIdMap = new HashMap<String, String>();
		ipsValueObjectMap = new HashMap<String, Object>();
		ipsTableToRowValueObjMap = new HashMap<String, Category>();
		ipsValueObjKeyToAttributeList = new HashMap<String, List<AttributeType>>();
		ipsValueObject2DaoBeanIdMap = new HashMap<String, String>();
		vpnValueObjectMap = new HashMap<String, Object>();
		vpnTableToRowValueObjMap = new HashMap<String, Category>();
		vpnValueObjKeyToAttributeList = new HashMap<String, List<AttributeType>>();
		vpnValueObject2DaoBeanIdMap = new HashMap<String, String>();
		for (Object catObj : hpmInventory.getData().getDataCategorization()
				.getIPSCategoriesAndFWCategoriesAndVPNCategories()) {
			if (catObj instanceof FWCategories) {
				fwCateogories = (FWCategories) catObj;
				for (Object object : fwCateogories
						.getSimpleCategoryOrTabularCategory()) {
					populateMaps(object, fwValueObjectMap,
							fwTableToRowValueObjMap,
							fwValueObjKeyToAttributeList,
							fwValueObject2DaoBeanIdMap);
				}

			} else if (catObj instanceof IPSCategories) {
				ipsCategories = (IPSCategories) catObj;
				for (Object object : ipsCategories
						.getSimpleCategoryOrTabularCategory()) {
					populateMaps(object, ipsValueObjectMap,
							ipsTableToRowValueObjMap,
							ipsValueObjKeyToAttributeList,
							ipsValueObject2DaoBeanIdMap);
				}

			} else if (catObj instanceof HPMInventory.Data.DataCategorization.VPNCategories) {
				vpnCategories = (HPMInventory.Data.DataCategorization.VPNCategories) catObj;
				for (Object object : vpnCategories
						.getSimpleCategoryOrTabularCategory()) {
					populateMaps(object, vpnValueObjectMap,
							vpnTableToRowValueObjMap,
							vpnValueObjKeyToAttributeList,
							vpnValueObject2DaoBeanIdMap);
				}

			}

		}

	}

	private void populateMaps(Object object,
			HashMap<String, Object> valueObjectMap,
			HashMap<String, Category> tableToRowValueObjMap,
			HashMap<String, List<AttributeType>> valueObjKeyToAttributeList,
			HashMap<String, String> valueObjDAOBeanIdMap) {
		// Simple categories map each key straight to its attributes. Tabular categories map the
		// table key to its row category, and attributes are indexed by the row key. The DAO bean
		// id map is never filled here, so lookups in it return null.
		if (object instanceof SimpleCategory) {
			// A later category with the same key overwrites the earlier one in both maps.
			SimpleCategory simpleCat = (SimpleCategory) object;
			for (Category catItem : simpleCat.getCategory()) {
				valueObjectMap.put(catItem.getKey(), catItem);
				valueObjKeyToAttributeList.put(catItem.getKey(),
						catItem.getAttribute());

			}

		}
		if (object instanceof TabularCategory) {
			TabularCategory tabularCategory = (TabularCategory) object;
			// Example: a table with key T whose row category has key R gives valueObjectMap T to
			// the table entry, tableToRowValueObjMap T to the row Category, and
			// valueObjKeyToAttributeList R to the row attributes.
			for (TabularCategory.TableCategory catItem : tabularCategory.getTableCategory()) {
				valueObjectMap.put(catItem.getKey(), catItem);
				tableToRowValueObjMap.put(catItem.getKey(),
						catItem.getCategory());
				// Attributes are keyed by the row category key, not the table key.
				// getRowVallueObjectAttributesForTable relies on this two-step lookup.
				valueObjKeyToAttributeList.put(catItem.getCategory().getKey(),
						catItem.getCategory().getAttribute());
			}
		}

	}

	/**
	 * 
	 * @return instance for inventory manager
	 */
	public static HpmInventoryManager getInstance() {
		// Returns the shared instance whether or not load has run.
		return inventoryMgr;
	}

	/**
	 * Null before the first successful load.
	 */
	public HPMInventory getHpmInventory() {
		return hpmInventory;
	}

	/**
	 * Loads the inventory (the TEST_MODE system property may name another file) and prints the
	 * device types it supports.
	 */
	public static void main(String[] args) {
		getInstance().load();
		System.out
				.println(getInstance().getHpmInventory().getSupportedDevTypes());
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getParserClassName(int)
	 */
	@Override
	public String getParserClassName(int commandID) {

		// Looks up in two steps: the id picks its set, then the set's id map picks the command and
		// its parser. An unknown id returns null at either step.
		HPMCommandSet cmdSet = commandMap.get(commandID);
		if (cmdSet == null)
			return null;
		return cmdSet.getParser(commandID);

	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getComplexAttributeGeneratorClassName(int, boolean)
	 */
	@Override
	public String getComplexAttributeGeneratorClassName(int osType,
			boolean forVPN) {
		// Case 5 goes straight to the IPS fallback below, and case 6 returns its own generator
		// when that block is present. For example, an ASA VPN query with no VPN block but an IPS
		// block returns the IPS parser class. Any OS type other than 5 or 6 returns null at once.
		switch (osType) {
		case 5:
			break;
		case 6:
			if (forVPN) {
				if (vpnDerivedData != null)
					return vpnDerivedData.getParserClass();

			} else {
				if (fwDerivedData != null)
					return fwDerivedData.getParserClass();
			}
			break;
		default:
			return null;

		}
		// IPS, and ASA without its own derived data, use the IPS generator
		if (ipsDerivedData != null)
			return ipsDerivedData.getParserClass();
		return null;

	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getValeObjectGeneratorClass(int, boolean)
	 */
	@Override
	public String getValeObjectGeneratorClass(int osType, boolean forVPN) {
		// Reads the value-object generator from the stored category section of the chosen kind.
		// That section must have been in the loaded document, because the field is otherwise null.
		switch (osType) {
		case 5:
			return ipsCategories.getValueObjectGeneratorClass();
		case 6:
			if (forVPN) {
				return vpnCategories.getValueObjectGeneratorClass();
			}
			return fwCateogories.getValueObjectGeneratorClass();
		default:
			return null;

		}
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getRowVallueObjectAttributesForTable(int, java.lang.String, boolean)
	 */
	@Override
	public List<AttributeType> getRowVallueObjectAttributesForTable(
			int osType, String tableValueKey, boolean forVPN) {
		// Looks up in two steps through the maps populateMaps builds for tabular categories: table
		// key to row category, then row key to attributes. Returns null for an unknown table key
		// or for other OS types.
		Category c;
		switch (osType) {
		case 5:
			c = ipsTableToRowValueObjMap.get(tableValueKey);
			if (c == null)
				return null;
			return ipsValueObjKeyToAttributeList.get(c.getKey());
		case 6:
			if (forVPN) {
				c = vpnTableToRowValueObjMap.get(tableValueKey);
				if (c == null)
					return null;

				return vpnValueObjKeyToAttributeList.get(c.getKey());
			}
			c = fwTableToRowValueObjMap.get(tableValueKey);
			if (c == null)
				return null;
			return fwValueObjKeyToAttributeList.get(c.getKey());
		default:
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getSimpleValueObjectAttributes(int, java.lang.String, boolean)
	 */
	@Override
	public List<AttributeType> getSimpleValueObjectAttributes(int osType,
			String valueObjectKey, boolean forVPN) {
		// valueObjKeyToAttributeList also holds row keys, so this answers for a row key as well. A
		// table key is not an entry there and gives null unless it equals some other key.
		switch (osType) {
		case 5:
			return ipsValueObjKeyToAttributeList.get(valueObjectKey);
		case 6:
			if (forVPN)
				return vpnValueObjKeyToAttributeList.get(valueObjectKey);

			return fwValueObjKeyToAttributeList.get(valueObjectKey);
		default:
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getAllValueObjectKeys(int, boolean)
	 */
	@Override
	public Collection<String> getAllValueObjectKeys(int osType, boolean forVPN) {
		// Returns the live key set of the map, not a copy. It holds simple category keys and table
		// keys but no row keys. Other OS types give null.
		switch (osType) {
		case 5:
			return ipsValueObjectMap.keySet();
		case 6:
			if (forVPN)
				return vpnValueObjectMap.keySet();

			return fwValueObjectMap.keySet();
		default:
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getDAOBeanIdForValueObjectClass(java.lang.String)
	 */
	@Override
	public String getDAOBeanIdForValueObjectClass(String fullyQualifiedClassName) {
		// Tries the FW, IPS and VPN maps in that order and returns the first non-null id.
		String result = fwValueObject2DaoBeanIdMap
				.get(fullyQualifiedClassName);
		if (result == null)
			result = ipsValueObject2DaoBeanIdMap.get(fullyQualifiedClassName);
		if(result == null)
			result = vpnValueObject2DaoBeanIdMap.get(fullyQualifiedClassName);
		return result;
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#hasAlertInfo(int, java.lang.String)
	 */
	@Override
	public boolean hasAlertInfo(int deviceOSType, String key) {
		// For ASA the FW categories are searched before the VPN ones, so a key present in both
		// reports the FW flag.
		Object cat = null;
		switch (deviceOSType) {
		case 5:
			cat = ipsValueObjectMap.get(key);
			break;

		case 6:
			cat = fwValueObjectMap.get(key);
			if (cat == null)
				cat = vpnValueObjectMap.get(key);
			break;

		default:
			break;

		}
		// An unknown key, or any OS type other than 5 or 6, is logged and answers false.
		if (cat == null) {
			logger.error(clazz.getName(), "No key found" + key);
			
		}
			else {

			// populateMaps stores a Category for simple categories and a TableCategory for tabular
			// ones. Any other object falls through to false.
			if (cat instanceof Category) {
				Category simpleCat = (Category) cat;
				return simpleCat.isHasAlertInfo();
			} else if (cat instanceof TabularCategory.TableCategory) {
				TabularCategory.TableCategory tabularCat = (TabularCategory.TableCategory) cat;
				return tabularCat.isHasAlertInfo();
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#isVPNValueObject(java.lang.String)
	 */
	@Override
	public boolean isVPNValueObject(String key) {
		// True only for keys found in the VPN categories.
		return vpnValueObjectMap.keySet().contains(key);
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getCommandSetList(int, java.lang.String, int)
	 */
	@Override
	public Collection<HPMCommandSet> getCommandSetList(int osType,
			String deviceVersion, int vpnConfigType) {
		// Keeps, in commandsList order, the sets that apply to osType, have a command at or below
		// deviceVersion, and pass the VPN filter.
		ArrayList<HPMCommandSet> commandList = new ArrayList<HPMCommandSet>();
		for (HPMCommandSet cmdSet : commandsList) {
			if (cmdSet.getApplicableOSType().contains(osType)) {
				if (cmdSet.getCommandID(deviceVersion) != -1) {
					if (canAddCommand(cmdSet.isVpnCommand(), vpnConfigType)) {
						commandList.add(cmdSet);
					}
				}
			}
		}
		return commandList;
	}

	// vpnConfigType: 0 no VPN, 1 site-to-site, 2 remote access, 3 both
	private boolean canAddCommand(VPNInfo cliType, int vpnConfigType) {
		// Example: config 1 admits site-to-site, combined and non-VPN sets but not remote-access
		// ones. Config 0 admits only non-VPN sets. Any value outside 0 to 3 reaches the final
		// return and admits nothing.
		if (vpnConfigType == 0) {
			if (cliType == VPNInfo.NOT_APPLICABLE) {
				return true;
			}
		} else {
			if (vpnConfigType == 2
					&& (cliType == VPNInfo.VPN_RA_COMMAND
							|| cliType == VPNInfo.VPN_S_2_S_AND_RA_COMMAND || cliType == VPNInfo.NOT_APPLICABLE)) {
				return true;
			} else if ((vpnConfigType == 1 && (cliType == VPNInfo.VPN_S_2_S_COMMAND
					|| cliType == VPNInfo.VPN_S_2_S_AND_RA_COMMAND || cliType == VPNInfo.NOT_APPLICABLE))) {
				return true;
			} else if ((vpnConfigType == 3)) {
				return true;
			}
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getCommandList(int, java.lang.String, int)
	 */
	@Override
	public Collection<HPMCommand> getCommandList(int osType,
			String deviceVersion, int vpnConfigType) {
		// Uses the same filters as getCommandSetList but adds the single command chosen for
		// deviceVersion rather than the set. The id check above ensures that command exists.
		ArrayList<HPMCommand> commandList = new ArrayList<HPMCommand>();

		for (HPMCommandSet cmdSet : commandsList) {
			if (cmdSet.getApplicableOSType().contains(osType)) {
				if (cmdSet.getCommandID(deviceVersion) != -1) {
					if (canAddCommand(cmdSet.isVpnCommand(), vpnConfigType)) {
						commandList.add(cmdSet.getCommand(deviceVersion));

					}
				}
			}
		}
		return commandList;
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getCommandList(int, int)
	 */
	@Override
	public Collection<HPMCommandSet> getCommandList(int deviceOSType,
			int vpnConfigType) {
		// Filters by OS type and VPN configuration only, with no version check. Sets are included
		// even when none of their commands fits the device's version.
		ArrayList<HPMCommandSet> commandList = new ArrayList<HPMCommandSet>();
		for (HPMCommandSet cmdSet : commandsList) {
			if (cmdSet.getApplicableOSType().contains(deviceOSType)) {
				if (canAddCommand(cmdSet.isVpnCommand(), vpnConfigType)) {
					commandList.add(cmdSet);
				}

			}
		}
		return commandList;
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getCommandID(java.lang.String, java.lang.String)
	 */
	@Override
	public int getCommandID(String command, String deviceVersion) {
		// Returns the id of the first set in commandsList whose command for deviceVersion has
		// exactly the given text. Returns INVALID_COMMAND_ID, which is -1, when none does.
		int commandID = HPMCommandSet.INVALID_COMMAND_ID;// initialize to no
															// command id is
															// found.
		for (HPMCommandSet set : commandsList) {
			commandID = set.getCommandID(deviceVersion);
			// The id may be -1 here, in which case the value is null. The check below tests the id
			// first, so equals is never called on null.
			String commandStr = set.getCommandValue(commandID);
			if (commandID != HPMCommandSet.INVALID_COMMAND_ID
					&& commandStr.equals(command)) {
				return commandID;
			}
		}
		return HPMCommandSet.INVALID_COMMAND_ID;
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getCommand(int)
	 */
	@Override
	public HPMCommand getCommand(int commandID) {

		// Returns null for an unknown id. Otherwise the set's own id map supplies the command.
		HPMCommandSet hpmCommandSet = commandMap.get(commandID);
		if(hpmCommandSet == null)
			return null;
		return hpmCommandSet.getCommand(commandID);
	}

	/* (non-Javadoc)
	 * @see com.cisco.smx.reporting.monitor.server.common.xml.HPMInventoryIf#getCommandSet(int)
	 */
	@Override
	public HPMCommandSet getCommandSet(int commandID) {
		// Returns null when no set registered the id.
		HPMCommandSet hpmCommandSet = commandMap.get(commandID);
		return hpmCommandSet;
	}

	/**
	 * The versions of a single command. It is indexed both by device version and by command id,
	 * and holds shared flags, OS types and attribute lists.
	 */
	public class HPMCommandSet {
		/**
		 * Both maps hold the same HPMCommand objects. The version map drives version resolution
		 * and getCommandList, and the id map drives lookups by id. Two commands with the same
		 * version leave only the later one in the version map but both in the id map.
		 */
		private Map<HPMDeviceVersion, HPMCommand> hpmVersionToCommandMap;
		private Map<Integer, HPMCommand> hpmIdToCommandMap;
		private boolean priviledged;
		private int pollSkipValue;
		private CommandType commandType;
		private VPNInfo vpnCommand;
		/**
		 * The same collection object is passed to every HPMCommand the constructor builds, so the
		 * set and its commands share it.
		 */
		private Collection<Integer> applicableDevOStype;
		private Collection<AttributeType> parsableAttrList;
		private Collection<AttributeType> simpleDerivedAttrList;
		/**
		 * Value getCommandID(String) returns when no known version resolves.
		 */
		public static final int INVALID_COMMAND_ID = -1;
		/**
		 * Fixed command value for every ASDM handler command.
		 */
		public static final String ASDM_URL_STRING = "ASDM_HANDLER_URL";

		/**
		 * Builds a set from a CLI element. Its VPN type comes from the CLI, which makes the set
		 * subject to the VPN filter in canAddCommand. getOSType throws when the applicable device
		 * type is null.
		 */
		public HPMCommandSet(CLI cmd) {
			hpmVersionToCommandMap = new HashMap<HPMDeviceVersion, HPMCommand>();
			hpmIdToCommandMap = new HashMap<Integer, HPMCommand>();
			parsableAttrList = new ArrayList<AttributeType>();
			simpleDerivedAttrList = new ArrayList<AttributeType>();
			vpnCommand = VPNInfo.NOT_APPLICABLE;

			priviledged = cmd.isPriviledged();
			pollSkipValue = cmd.getPollSkipValue().intValue();
			commandType = CommandType.CLI;
			// This replaces the default set two lines above with the type taken from the CLI.
			vpnCommand = cmd.getCLIType();
			applicableDevOStype = getOSType(cmd.getApplicableDeviceType());
			parsableAttrList = cmd.getParsableAttributes().getAttribute();

			// Simple derived attributes are optional. When they are absent, the empty list
			// assigned above stays.
			if (cmd.getSimpleDerivedAttributes() != null) {
				simpleDerivedAttrList = cmd.getSimpleDerivedAttributes()
						.getAttribute();
			}

			for (Command command : cmd.getCommand()) {
				HPMDeviceVersion version = new HPMDeviceVersion(
						command.getVersion());
				HPMCommand hpmCommand = new HPMCommand(command.getValue(),
						command.getID(), command.getParser(), version,
						commandType, vpnCommand, applicableDevOStype);
				hpmVersionToCommandMap.put(version, hpmCommand);
				hpmIdToCommandMap.put(command.getID(), hpmCommand);
			}

		}

		/**
		 * Works like the CLI constructor except that a control transaction's VPN type is always
		 * NOT_APPLICABLE, so every VPN config from 0 to 3 admits it.
		 */
		public HPMCommandSet(ControlTransaction cmd) {
			hpmVersionToCommandMap = new HashMap<HPMDeviceVersion, HPMCommand>();
			hpmIdToCommandMap = new HashMap<Integer, HPMCommand>();
			parsableAttrList = new ArrayList<AttributeType>();
			simpleDerivedAttrList = new ArrayList<AttributeType>();
			vpnCommand = VPNInfo.NOT_APPLICABLE;

			priviledged = cmd.isPriviledged();
			pollSkipValue = cmd.getPollSkipValue().intValue();
			commandType = CommandType.CONTROL_TRANSACTION;
			vpnCommand = VPNInfo.NOT_APPLICABLE;
			applicableDevOStype = getOSType(cmd.getApplicableDeviceType());
			parsableAttrList = cmd.getParsableAttributes().getAttribute();

			if (cmd.getSimpleDerivedAttributes() != null) {
				simpleDerivedAttrList = cmd.getSimpleDerivedAttributes()
						.getAttribute();
			}

			for (CT command : cmd.getCT()) {
				HPMDeviceVersion version = new HPMDeviceVersion(
						command.getVersion());
				HPMCommand hpmCommand = new HPMCommand(command.getValue(),
						command.getID(), command.getParser(), version,
						commandType, vpnCommand, applicableDevOStype);
				hpmVersionToCommandMap.put(version, hpmCommand);
				hpmIdToCommandMap.put(command.getID(), hpmCommand);
			}

		}

		/**
		 * An ASDM handler always yields exactly one command, with the fixed value ASDM_URL_STRING,
		 * applicable to ASA (6) only.
		 */
		public HPMCommandSet(AsdmHandler asdmHandler) {
			hpmVersionToCommandMap = new HashMap<HPMDeviceVersion, HPMCommand>();
			hpmIdToCommandMap = new HashMap<Integer, HPMCommand>();
			parsableAttrList = new ArrayList<AttributeType>();
			simpleDerivedAttrList = new ArrayList<AttributeType>();

			priviledged = false;
			pollSkipValue = 0;
			commandType = CommandType.ASDM_HANDLER;
			vpnCommand = VPNInfo.NOT_APPLICABLE;
			applicableDevOStype = new HashSet<Integer>();
			// ASDM handlers apply to ASA only
			applicableDevOStype.add(6);
			parsableAttrList = asdmHandler.getParsableAttributes()
					.getAttribute();

			if (asdmHandler.getSimpleDerivedAttributes() != null) {
				simpleDerivedAttrList = asdmHandler
						.getSimpleDerivedAttributes().getAttribute();
			}
			// The single command is keyed by the handler's version and id, so version resolution
			// works as it does for the other kinds.
			HPMDeviceVersion version = new HPMDeviceVersion(
					asdmHandler.getVersion());
			HPMCommand hpmCommand = new HPMCommand(ASDM_URL_STRING,
					asdmHandler.getID(), asdmHandler.getParser(), version,
					commandType, vpnCommand, applicableDevOStype);
			hpmVersionToCommandMap.put(version, hpmCommand);
			hpmIdToCommandMap.put(asdmHandler.getID(), hpmCommand);

		}

		/**
		 * Returns the internal collection itself, which each command of the set also holds.
		 */
		public Collection<Integer> getApplicableOSType() {
			return applicableDevOStype;
		}

		/**
		 * Null is rejected with an exception. Each comma-separated token maps "ASA" to 6 and "IPS"
		 * to 5, case-insensitively. Unknown tokens are dropped, and surrounding spaces prevent a
		 * match.
		 */
		private Collection<Integer> getOSType(String applicableDeviceType) {
			if (applicableDeviceType == null) {
				throw new RuntimeException("Invalid applicable device string "
						+ applicableDeviceType);
			}
			Collection<Integer> osTypes = new HashSet<Integer>();
			// Example: "ASA,IPS" gives {6, 5}, "asa" gives {6}, and "ASA, IPS" gives only {6}
			// because the second token is " IPS".
			String[] typeList = applicableDeviceType.split(",");
			for (String osType : typeList) {
				if (osType.equalsIgnoreCase("ASA")) {
					osTypes.add(6);
				}
				if (osType.equalsIgnoreCase("IPS")) {
					osTypes.add(5);
				}
			}

			return osTypes;
		}

		/**
		 * One command per distinct version, returned as a live view of the map's values.
		 */
		public Collection<HPMCommand> getCommandList() {
			return hpmVersionToCommandMap.values();
		}

		public HPMCommand getCommand(int id) {
			return hpmIdToCommandMap.get(id);
		}

		/**
		 * Looks up by id. Returns null for an id that is not in this set.
		 */
		public String getParser(int commandID) {
			HPMCommand cmd = hpmIdToCommandMap.get(commandID);
			if (cmd == null)
				return null;
			return cmd.getParser();

		}

		/**
		 * Resolves deviceVersion through getReferenceVersion. Returns null when the device is
		 * older than every known version.
		 */
		public String getParser(String deviceVersion) {
			HPMCommand cmd = hpmVersionToCommandMap
					.get(getReferenceVersion(deviceVersion));
			if (cmd != null) {
				return cmd.getParser();
			}
			return null;
		}

		public HPMCommand getCommand(String deviceVersion) {
			HPMCommand cmd = hpmVersionToCommandMap
					.get(getReferenceVersion(deviceVersion));
			if (cmd != null) {
				return cmd;
			}
			return null;
		}

		/**
		 * Returns INVALID_COMMAND_ID when no known version is at or below deviceVersion. The outer
		 * class uses this result to decide whether a set applies.
		 */
		public int getCommandID(String deviceVersion) {
			HPMCommand cmd = hpmVersionToCommandMap
					.get(getReferenceVersion(deviceVersion));
			if (cmd != null) {
				return cmd.getId();
			}
			return INVALID_COMMAND_ID;
		}

		public String getCommandValue(String deviceVersion) {
			HPMCommand cmd = hpmVersionToCommandMap
					.get(getReferenceVersion(deviceVersion));
			if (cmd != null) {
				return cmd.getValue();
			}
			return null;
		}

		/**
		 * Looks up by id rather than version. Returns null for an id not in this set, including
		 * -1.
		 */
		public String getCommandValue(int cmdID) {
			HPMCommand cmd = hpmIdToCommandMap.get(cmdID);
			if (cmd != null) {
				return cmd.getValue();
			}
			return null;
		}

		@Override
		public String toString() {
			return "HPMCommandSet [applicableDevOStype=" + applicableDevOStype
					+ ", commandType=" + commandType + ", hpmIdToCommandMap="
					+ hpmIdToCommandMap + ", hpmVersionToCommandMap="
					+ hpmVersionToCommandMap + ", pollSkipValue="
					+ pollSkipValue + ", priviledged=" + priviledged
					+ ", vpnCommand=" + vpnCommand + "]";
		}

		// Exact match, else the highest known version below the given one.
		private HPMDeviceVersion getReferenceVersion(String version) {
			Set<HPMDeviceVersion> versionSet = hpmVersionToCommandMap.keySet();
			SortedSet<HPMDeviceVersion> sortedVerSet = new TreeSet<HPMDeviceVersion>(
					versionSet);

			// Example: with known versions 8.0, 8.2(1) and 9.1, device 8.4 gives the head set
			// {8.0, 8.2(1)}, so 8.2(1) is returned, while device 7.0 has an empty head set and
			// gives null. The sorted set is a new TreeSet, so adding the device version never
			// changes hpmVersionToCommandMap.
			HPMDeviceVersion versionType = new HPMDeviceVersion(version);
			if (sortedVerSet.contains(versionType)) {
				// The new object returned on an exact match still finds the map entry, because
				// equals and hashCode compare only the numbers.
				return versionType;
			}
			sortedVerSet.add(versionType);
			// headSet excludes its bound, so only versions strictly lower than the device version
			// remain.
			SortedSet head = sortedVerSet.headSet(versionType);
			if (head.isEmpty())
				return null;

			HPMDeviceVersion refVer = (HPMDeviceVersion) head.last();
			return refVer;
		}

		/**
		 * The Boolean argument is unboxed into the primitive field, so null throws
		 * NullPointerException.
		 */
		public void setPriviledged(Boolean priviledged) {
			this.priviledged = priviledged;
		}

		public Boolean getPriviledged() {
			return priviledged;
		}

		public void setPollSkipValue(int pollSkipValue) {
			this.pollSkipValue = pollSkipValue;
		}

		public int getPollSkipValue() {
			return pollSkipValue;
		}

		public void setCommandType(CommandType commandType) {
			this.commandType = commandType;
		}

		public CommandType getCommandType() {
			return commandType;
		}

		public void setVpnCommand(VPNInfo vpnCommand) {
			this.vpnCommand = vpnCommand;
		}

		/**
		 * Returns the VPN type, not a boolean. canAddCommand and getVPNStatus take this value.
		 */
		public VPNInfo isVpnCommand() {
			return vpnCommand;
		}

		public void setParsableAttrList(
				Collection<AttributeType> parsableAttrList) {
			this.parsableAttrList = parsableAttrList;
		}

		public Collection<AttributeType> getParsableAttrList() {
			return parsableAttrList;
		}

		public void setSimpleDerivedAttrList(
				Collection<AttributeType> simpleDerivedAttrList) {
			this.simpleDerivedAttrList = simpleDerivedAttrList;
		}

		public Collection<AttributeType> getSimpleDerivedAttrList() {
			return simpleDerivedAttrList;
		}
	}

	/**
	 * One version of a command with its id, value and parser. The enclosing set gives each command
	 * its command type, VPN type and OS type collection.
	 */
	public class HPMCommand {
		private String value;
		private int id;
		private String parser;
		private HPMDeviceVersion version;
		private CommandType commandType;
		private VPNInfo vpnCommand;
		private Collection<Integer> applicableDevOStype;

		public HPMCommand(String value, int id, String parser,
				HPMDeviceVersion version, CommandType commandType,
				VPNInfo vpnCommand, Collection<Integer> applicableDevOStype) {
			this.value = value;
			this.id = id;
			this.parser = parser;
			this.version = version;
			this.commandType = commandType;
			this.vpnCommand = vpnCommand;
			this.applicableDevOStype = applicableDevOStype;
		}

		public String getParser() {
			return parser;
		}

		public void setParser(String parser) {
			this.parser = parser;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public void setVersion(HPMDeviceVersion version) {
			this.version = version;
		}

		public HPMDeviceVersion getVersion() {
			return version;
		}

		@Override
		public String toString() {
			return "HPMCommand [id=" + id + ", parser=" + parser + ", value="
					+ value + ", version=" + version + "]";
		}

		public void setCommandType(CommandType commandType) {
			this.commandType = commandType;
		}

		public CommandType getCommandType() {
			return commandType;
		}

		public void setVpnCommand(VPNInfo vpnCommand) {
			this.vpnCommand = vpnCommand;
		}

		public VPNInfo isVpnCommand() {
			return vpnCommand;
		}

		public void setApplicableDevOStype(
				Collection<Integer> applicableDevOStype) {
			this.applicableDevOStype = applicableDevOStype;
		}

		public Collection<Integer> getApplicableDevOStype() {
			return applicableDevOStype;
		}
	}

	/**
	 * Equality and ordering use only the numeric parts, so "8.2" and "8.2(0)" are the same
	 * version.
	 */
	public class HPMDeviceVersion implements Comparable {
		/**
		 * The three numbers default to 0, so a version string with no dot ends up as 0.0(0).
		 */
		int major = 0;
		int minor = 0;
		int minorSub = 0;
		String version = null;

		// Parses versions of the form "major.minor(minorSub)" or "major.minor".
		HPMDeviceVersion(String version) {
			// The stored text is trimmed for toString, but parsing below still reads the raw
			// argument.
			this.version = version.trim();
			// Example: "8.2(1)" gives major 8 from the text before the dot, minor 2 from between
			// the dot and '(', and minorSub 1 from between '(' and ')'. "9.1" gives 9, 1 and 0. A
			// null argument throws at trim. A non-numeric part, including a leading space as in "
			// 8.2", throws NumberFormatException.
			int endIndex = version.indexOf('.');
			if (endIndex != -1) {
				major = Integer.parseInt(version.substring(0, endIndex));
				int startIndex = endIndex + 1;
				endIndex = version.indexOf('(');
				if (endIndex != -1) {
					minor = Integer.parseInt(version.substring(startIndex,
							endIndex));
					startIndex = endIndex + 1;
					endIndex = version.indexOf(')');
					minorSub = Integer.parseInt(version.substring(startIndex,
							endIndex));
				} else {
					minor = Integer.parseInt(version.substring(startIndex));
				}

			}

		}

		int getMajor() {
			return major;
		}

		int getMinor() {
			return minor;
		}

		int getMinorSub() {
			return minorSub;
		}

		@Override
		public boolean equals(Object object) {
			// Any argument that is not an HPMDeviceVersion, including null, gives false.
			if (this == object)
				return true;

			if (object instanceof HPMDeviceVersion) {
				HPMDeviceVersion ref = (HPMDeviceVersion) object;
				if ((major == ref.major) && (minor == ref.minor)
						&& (minorSub == ref.minorSub)) {
					return true;
				}
			}

			return false;
		}

		@Override
		public String toString() {
			return version;
		}

		@Override
		public int hashCode() {
			// Packs the three parts so that equal versions hash equally, which matches equals. For
			// 8.2(1) the hash is 8002001. Different versions can collide when minor or minorSub
			// reaches 1000.
			return major * 1000000 + minor * 1000 + minorSub;
		}

		/**
		 * Orders by major, then minor, then minorSub, numerically. For example, 8.2(1) against
		 * 8.10 gives 2 - 10 = -8, so 8.2(1) is lower. It returns zero exactly when equals is true,
		 * which the TreeSet in getReferenceVersion needs to detect an exact match. An argument of
		 * another type throws ClassCastException.
		 */
		@Override
		public int compareTo(Object o) {
			HPMDeviceVersion obj = (HPMDeviceVersion) o;
			int majorDiff = this.major - obj.major;
			if (majorDiff == 0) {
				int minorDiff = this.minor - obj.minor;
				if (minorDiff == 0) {
					return this.minorSub - obj.minorSub;
				} else {
					return minorDiff;
				}
			} else {
				return majorDiff;
			}
		}

	}
	
	/**
	 * The inverse of the vpnConfigType codes used by canAddCommand: 0 none, 1 site-to-site, 2
	 * remote access, 3 both.
	 */
	public static int getVPNStatus(VPNInfo vpn) {
		// A null argument throws NullPointerException, as switching on a null enum does. For
		// example, VPN_S_2_S_AND_RA_COMMAND gives 3, and canAddCommand treats config 3 as
		// accepting every VPN type.
		switch (vpn) {
		case NOT_APPLICABLE:
			return 0;
						
		case VPN_RA_COMMAND:
			return 2;
				
		case VPN_S_2_S_AND_RA_COMMAND:
			return 3;
			
		case VPN_S_2_S_COMMAND:
			return 1;
			
		default:
			return 0;
			
			
		}
		
		
	}

}
