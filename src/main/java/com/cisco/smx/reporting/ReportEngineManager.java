package com.cisco.smx.reporting;

import com.cisco.smx.eventing.engine.component.EvEventReader;
import com.cisco.smx.eventing.engine.reports.ReportEngineManagerComponent;
import com.cisco.smx.eventing.engine.stats.EvComponentStatistics;
import com.cisco.smx.eventing.engine.stats.EvStatistics;
import com.cisco.smx.eventing.engine.store.Store;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.ReportRecord;
import com.cisco.smx.eventing.event.ReportRecordType;
import com.cisco.smx.eventing.event.VirtualFieldPopulator;
import com.cisco.smx.eventing.event.capture.EventReceiver;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.constraint.ConstraintHelper;
import com.cisco.smx.eventing.event.fields.operators.FieldOperatorFactory;
import com.cisco.smx.reporting.config.XmlMatchField;
import com.cisco.smx.reporting.config.XmlReportConfig;
import com.cisco.smx.reporting.config.XmlReportConfigCatalog;
import com.cisco.smx.reporting.config.XmlReportField;
import com.cisco.smx.reporting.flatdata.FlatDataBucketRotator;
import com.cisco.smx.reporting.query.PagenateQuery;
import com.cisco.smx.reporting.store.ReportStore;
import com.cisco.smx.reporting.topn.MatchField;
import com.cisco.smx.reporting.topn.Reservation;
import com.cisco.smx.reporting.topn.RotatorParams;
import com.cisco.smx.reporting.topn.TopNBucketRotator;
import com.cisco.smx.reporting.topn.TopNReportEngine;
import com.cisco.smx.reporting.topn.TypeNotSupportedException;
import com.cisco.smx.reporting.topn.itemset.AccurateItemDescriptor;
import com.cisco.smx.reporting.topn.itemset.ItemDescriptor;
import com.cisco.smx.reporting.topn.itemset.ItemSetDescriptor;
import com.cisco.smx.reporting.topn.itemset.ItemSetDescriptor.KeyField;
import com.cisco.smx.reporting.topn.itemset.LossyItemDescriptor;
import com.cisco.smx.reporting.util.ReportHierarchyTool;

import global_enums.GlobalEnums.LicenseType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.bind.JAXBException;

import model.Model.ReportConfiguration;
import model.Model.ReportConfiguration.Report_type;
import model.Model.ReportField.Field_type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a collection of report engines and assigns records to 
 * them as events are received.
 */
public class ReportEngineManager extends EvEventReader<Event> implements ReportEngineManagerComponent 
{
	private static Logger logger = LoggerFactory.getLogger(ReportEngineManager.class);
	protected ConcurrentHashMap<String, TopNReportEngine> _reportEngines = new ConcurrentHashMap<String, TopNReportEngine>();
	protected List<XmlReportConfig> _reportConfigs = new ArrayList<XmlReportConfig>();
	private List<BucketRotator> _bucketRotators;
	private List<Reservation> _reservations = new ArrayList<Reservation>();
	
	/**
	 * The catalog of Def entries.
	 */
	protected static final EvFieldCatalog CATALOG = EvFieldCatalog.getInstance();
	
	private ReportEngineParameters _rep;
	
	/**
	 * Flag initially set to false, set to true once initReportEngines completes.
	 */
	private volatile boolean _reportInitialized = false;
	
	protected RotatorParams _rotatorParams;
	private Timer mEpsTimer = null;
	private CalculateEPS mTimerTask = null;
	private String mCondition =  null;
	EvComponentStatistics mStats = null;
	static final String _clazz = ReportEngineManager.class.getName();
	private Timer _spaceCheckerTimer = null;
	// a SynchronousQueue when more than one processing thread is configured, null otherwise
	private final BlockingQueue<QueryRecord> _eventQueue;
	// used to make sure events are not processed while reports are being swapped
	private final ReentrantReadWriteLock _reportProcessingRWLock = new ReentrantReadWriteLock();
	// the threads processing queued events when processing is multi-threaded
	private final ThreadGroup _eventProcessingThreads;
	private final String REPORT_ENGINE_MANAGER = "ReportEngineManager";
	private final int _eventProcessingThreadCount;
	private AtomicLong _progressIndicator = new AtomicLong();
	private EventReceiver evReceiver = null;
	private VirtualFieldPopulator _virtualFieldPopulator;
	
	/**
	 * A class used to consume and process event records
	 */
	class EventProcessor implements Runnable
	{
		private String _clazz = EventProcessor.class.getName();
		@Override
		public void run() 
		{
			logger.info(_clazz, "Thread " + Thread.currentThread().getName() + " started");

			while( !stop )
			{
				QueryRecord queryRecord = null;
				try
				{
					// take() blocks until the reading thread hands over a record; when the loop
					// ends, run() interrupts the thread group to release threads still blocked
					// here, after which the loop re-checks the stop flag.
					queryRecord = _eventQueue.take();
				}
				catch (InterruptedException ie)
				{
					logger.info(_clazz, "Ingoring interruption while trying to dequeue an event");
				}
				
				if ( queryRecord != null )
				{
					// process this event record
					processEvent(queryRecord);
				}
			}
			
			logger.info(_clazz, "Thread " + Thread.currentThread().getName() + " stopped");
		}
	}
	
	/**
	 * Creates a new manager for generating reports from a particular store set
	 * @param name The name of this report manager
	 * @param stores A list of Store instances to be associated with this report manager
	 * @param intervals A list of intervals to be associated with report buckets
	 * @param delays A list of delays to be associated with report buckets
	 * @param autoGC Flag indicating whether old buckets should be GC'd automatically as newer buckets are activated
	 */
	public ReportEngineManager(String name, List<ReportStore> stores, List<Long> intervals, 
		List<Long> delays, boolean autoGC, ReportEngineParameters rep)
	{
		this(name, EvFieldCatalog.getInstance(), stores, intervals, delays, autoGC, rep, null);
	}
	
	public ReportEngineManager(String name,  List<ReportStore> stores, List<Long> intervals, 
			List<Long> delays, boolean autoGC, ReportEngineParameters rep, String reportConfigXml,
			VirtualFieldPopulator virtualFieldPopulator, EventReceiver eventReceiver)
	{
		this(name, EvFieldCatalog.getInstance(), stores, intervals, delays, autoGC, rep, reportConfigXml, virtualFieldPopulator);
		evReceiver = eventReceiver;
	}
	
	/**
	 * Creates a new manager for generating reports from a particular store set
	 * @param name The name of this report manager
	 * @param stores A list of Store instances to be associated with this report manager
	 * @param intervals A list of intervals to be associated with report buckets
	 * @param delays A list of delays to be associated with report buckets
	 * @param autoGC Flag indicating whether old buckets should be GC'd automatically as newer buckets are activated
	 */
	public ReportEngineManager(String name, EvFieldCatalog catalog, List<ReportStore> stores, List<Long> intervals, 
		List<Long> delays, boolean autoGC, ReportEngineParameters rep, VirtualFieldPopulator virtualFieldPopulator)
	{
		this(name, catalog, stores, intervals, delays, autoGC, rep, null, virtualFieldPopulator);
	}
		
	public ReportEngineManager(String name, EvFieldCatalog catalog, List<ReportStore> stores, List<Long> intervals, 
			List<Long> delays, boolean autoGC, ReportEngineParameters rep, String reportConfigXml,
			VirtualFieldPopulator virtualFieldPopulator)
	{
		super(name);
		
		this._virtualFieldPopulator = virtualFieldPopulator;
		this._rep = rep;
		_rotatorParams = new RotatorParams( stores, intervals, delays, autoGC);
	
		// Initialize the per-component statistics
		mStats = (EvComponentStatistics)getStatistics( EvComponentStatistics.class );

		_spaceCheckerTimer = new Timer(true);
		// Checks report disk space one minute after start and then every ten minutes on a daemon
		// thread, so the timer does not keep the JVM alive; setStop cancels it.
		_spaceCheckerTimer.schedule(new CheckReportingSpace(), 60*1000, 10*60*1000);
	
		_eventProcessingThreadCount = rep.getReportProcessingThreadCount();
		
		// With one or zero configured threads, records are processed on the reading thread and no
		// queue or thread group exists; isMultiThreaded relies on that null.
		if ( _eventProcessingThreadCount > 1)
		{
			// A SynchronousQueue has no capacity, so the reading thread waits in offer() until one
			// of the processor threads takes the record; reading from the receiver is throttled to
			// the processing speed and no backlog builds up in memory.
			_eventQueue = new SynchronousQueue<QueryRecord>();
			_eventProcessingThreads = new ThreadGroup(_clazz + "-EventProcessing");
			logger.info(_clazz, "Starting " + _eventProcessingThreadCount + " reporting event processor threads");
			
			for( int i = 0; i < _eventProcessingThreadCount; i++ )
			{
				// start each event processor in a new thread
				Thread thread = new Thread(_eventProcessingThreads, new EventProcessor(), "Reporting_Event_Processor_" + i);
				thread.start();
			}
		}
		else
		{
			_eventQueue = null;
			_eventProcessingThreads = null;
			logger.info(_clazz, "Report processing is single-threaded");
		}

		if(reportConfigXml != null)
			initReportEngines(reportConfigXml);
	}

	/**
	 * 
	 * @param reportConfigXml Report configuration xml file name
	 */
	private void initReportEngines(String reportConfigXml)
	{
		logger.info(_clazz, "Initializing report engines with config xml: " + reportConfigXml);
		
		// Engines may be loaded from configuration only once; setReportInitialized(true) at the
		// end starts rotation, which must not be started twice.
		if(_reportInitialized)
			throw new RuntimeException("Report engine manager is already initialized");
		
		File xmlFile = new File( reportConfigXml );
		
		InputStream inputStream = null;
		try
		{
			if(xmlFile.exists())
			{
				inputStream = new FileInputStream( xmlFile );
			}
			else
			{
				// When no file exists at the path, the same name is looked up as a classpath
				// resource before failing.
				inputStream = getClass().getClassLoader().getResourceAsStream(reportConfigXml);
			}
		
			if(inputStream == null)
				throw new RuntimeException("Failed to get input stream from path: " + reportConfigXml);
			
			XmlReportConfigCatalog catalog = XmlReportConfigCatalog.loadReportConfigCatalog(inputStream);
			
			for( XmlReportConfig config : catalog.reportConfigs )
			{
				addReportEngine(config);
			}
			
			// Rotation starts only after every configured engine has been added, so the rotators
			// see the full set of engines.
			setReportInitialized(true); //to start rotation
		}
		catch(IOException e)
		{
			throw new RuntimeException( e );
		}
		catch(JAXBException jxbe)
		{
			throw new RuntimeException( jxbe );
		}
		finally
		{
			try
			{
				if(inputStream != null)
					inputStream.close();
			}
			catch(IOException ioe)
			{
				logger.error( _clazz, "Error closing input stream.", ioe );
			}
		}
	}
	
 	/*
	 * returns TOPN report rotation interval.
	 */
	public long getRotationInterval()
	{
		if (_bucketRotators != null)
		{
			for (BucketRotator bucketRotator : _bucketRotators)
			{
				if (bucketRotator.getSupportedEngineType().equals(ReportConfiguration.Engine_type.TOPN))
				{
					return bucketRotator.getRotationInterval();
				}
			}				
		}
		return -1;
	}
	
 	/*
	 * returns the rotation interval for the given engine type.
	 */
	public long getRotationInterval(ReportConfiguration.Engine_type engType)
	{
		if (_bucketRotators != null)
		{
			for (BucketRotator bucketRotator : _bucketRotators)
			{
				if (bucketRotator.getSupportedEngineType().equals(engType))
				{
					return bucketRotator.getRotationInterval();
				}
			}				
		}
		return -1;
	}
	
	
	
	/**
	 * Rotates the partition of the first store of each bucket
	 * rotator and rotates that store.
	 * @param timestamp current store to be saved time stamp
	 */
	public void rotateStore(long timestamp)
	{
		if(_bucketRotators != null)
		{
			for(BucketRotator bucketRotator : _bucketRotators)
			{
				// Every rotator is taken to have at least one store; rotating first rolls the
				// partition of store 0 and then hands that store to the rotator.
				Store store = bucketRotator.getStore(0);
				store.rotatePartition(timestamp);
				bucketRotator.rotate(this, store);
			}
		}
	}
	
	/**
	 * Turns off time-based store rotation.
	 */
	public void stopAutoRotate()
	{
		if(_bucketRotators != null)
		{
			for(BucketRotator bucketRotator : _bucketRotators)
			{
				bucketRotator.stop();
				logger.info(_clazz, "Report store auto rotation/rollup turned off.");
			}
		}
	}
	
	/**
	 * Rolls up a particular store into the next higher store
	 * for each bucket rotator.
	 * @param fromStore index of bucket to roll up
	 * @param ts timestamp of current store
	 */
	public void rollup(int fromStore, long ts)
	{
		if(_bucketRotators != null)
		{
			for(BucketRotator bucketRotator : _bucketRotators)
			{
				// fromStore must have a higher store after it in each rotator; the target window
				// is the next higher store's interval, ending one interval past ts.
				ReportStore toStore = bucketRotator.getStore(fromStore + 1);
				bucketRotator.rollup(bucketRotator.getStore(fromStore), toStore, toStore.getInterval(), ts + toStore.getInterval());
			}
		}
	}
	
	/**
	 * Clears the stores of all bucket rotators.
	 */
	public void clearStore()
	{
		if(_bucketRotators != null)
		{
			for(BucketRotator bucketRotator : _bucketRotators)
			{
				bucketRotator.clearStore();
			}
		}
	}
	
	public void setReportVersion(String version)
	{
 		if ( null != _rotatorParams._stores)
 		{
 			// The directory comes from the environment; when CISCO_DATA_DIR is unset the path
 			// begins with the text "null".
 			String reportDir = System.getenv("CISCO_DATA_DIR") + "/reports/";
 			for (ReportStore store : _rotatorParams._stores)
 			{
 				store.setReportVersion(version);
 			}

  			if (! _reportConfigs.isEmpty())
  			{
  				// Encapsulate all config catalogs.
 	 			XmlReportConfigCatalog catalog = new XmlReportConfigCatalog();
 	 			catalog.reportConfigs = _reportConfigs;
 	 			
 	 			try
				{
 	 				String fname = reportDir +  "report_configs-" + version + ".xml";
 	 				XmlReportConfigCatalog.saveReportConfigCatalog(catalog, fname);
	 				logger.info(_clazz, "Report configs saved to " + fname);
				} catch (JAXBException e)
				{
	 				logger.warn(_clazz, "Unable to save report configs", e);
				}
  			}
 		}
	}

	public void startRotation()
	{
		// Rotators are created only when the parameters call for rotation; recovery still runs on
		// any rotators from an earlier call.
		if ( _rotatorParams.shouldRotate() )
		{
			_bucketRotators = new ArrayList<BucketRotator>();
			BucketRotator topNRotator = createTopNBucketRotator();
			BucketRotator flatDataRotator = new FlatDataBucketRotator(this, _rotatorParams);
			_bucketRotators.add(topNRotator);
			_bucketRotators.add(flatDataRotator);
			topNRotator.startRotation();
			flatDataRotator.startRotation();
		}
		
		// recover whenever rotators exist
		if ( null != _bucketRotators)
		{
			for (BucketRotator bucketRotator : _bucketRotators)
			{
				bucketRotator.startRecovery();
			}
		}
	}
	
	protected BucketRotator createTopNBucketRotator()
	{
		return new TopNBucketRotator(this, _rotatorParams);
	}
	
	public List<Reservation> getReservations()
	{
		return _reservations;
	}
	
	public void setReservations(List<Reservation> reservations)
	{
		_reservations = reservations;
	}
	
	public int getTopNReportSize()
	{
		return this._rep.getTopNReportSize();
	}
	
	public void setCondition(String condition)
	{
		mCondition = condition;
	}
	
	public int getAllRecordReportSize()
	{
		return this._rep.getAllRecordReportSize();
	}
	
	/**
	 * Adds a report engine to the specified report engine name.
	 * @param reportName
	 * @param reportEngine
	 */
	public void addReportEngine(String reportName, TopNReportEngine reportEngine)
	{
		_reportEngines.put(reportName, reportEngine);
		logger.info(_clazz, "Adding new report " + reportName);
	}
	
	/**
	 * Returns the report parent-child util tool, which can be used to determine the parenthood and 
	 * kinship of any given report.
	 * @return an instance of a ReportHierarchyTool containing all of the existing reports
	 */
	public ReportHierarchyTool getReportHierarchyTool(){
		return new ReportHierarchyTool(this._reportEngines);
	}
	
	public void addReportEngine( String name, String keyFieldName, Map<String, List<String>> driving )
	{
		ArrayList<String> keys = new ArrayList<String>(1);
		Map<String, List<String>> passenger = new HashMap<String, List<String>>( 0 );
		Set<String> virtual = new HashSet<String>( 0 );
		ReportConfiguration.Report_type reportType = ReportConfiguration.Report_type.LOSSY;
		keys.add( keyFieldName );

		Set<LicenseType> licenses = new HashSet<LicenseType>();
		List<MatchField> matchFields = Collections.emptyList();
		addReportEngine( name, keys, driving, passenger, virtual, reportType, ReportConfiguration.Engine_type.TOPN, licenses, matchFields, null );
	}
	
	public void addReportEngine(XmlReportConfig config)
	{
		List<String> keyFields = new ArrayList<String>();
		HashMap<String, List<String>> drivingFields = new HashMap<String, List<String>>();
		HashMap<String,  List<String>> passengerFields = new HashMap<String, List<String>>();
		Set<String> virtualFields = new HashSet<String>();

		for(XmlReportField field : config.valueFields)
		{
			// valueOf throws for a field type outside the enum, which aborts adding this report;
			// types with no case are skipped.
			switch(Field_type.valueOf(field.type))
			{
			case KEY:
				keyFields.add( field.name );
				break;
			case DRIVING:
				drivingFields.put( field.name, field.operators );
				break;
			case PASSENGER:
				passengerFields.put( field.name, field.operators );
				break;
			case VIRTUAL:
				virtualFields.add( field.name );
				break;
			}
		}
		
		Set<LicenseType> licenses = new HashSet<LicenseType>();
		if(config.licenses != null)
		{
			for(int licenseNumber : config.licenses)
			{
				licenses.add( LicenseType.valueOf(licenseNumber) );
			}
		}
		List<MatchField> matchFields = null;
		if(null != config.matchFields)
		{
			matchFields = new ArrayList<MatchField>( config.matchFields.size() );
			for(XmlMatchField xmlMatchField : config.matchFields)
			{
				try
				{
					// A match field that cannot be built is logged and left out, so the report is
					// still created with the remaining match fields.
					matchFields.add(new MatchField(xmlMatchField));
				}
				catch (TypeNotSupportedException e)
				{
					logger.error(e.getMessage());
				} catch (ParseException e)
				{
					logger.error(e.getMessage());
				}				
			}
		}
		
		addReportEngine( config.name, keyFields, 
				drivingFields,
				passengerFields,
				virtualFields,
				Report_type.valueOf(config.type),
				ReportConfiguration.Engine_type.valueOf(config.engineType), 
				licenses,
				matchFields, 
				config.description);
	}
	
	public void addReportEngine(String name, List<String> keyFieldNames,
			Map<String, List<String>> drivingFields,
			Map<String, List<String>> passengerFields,
			Set<String> virtualFields,
			Report_type reportType,
			ReportConfiguration.Engine_type engType,
			Set<LicenseType> licenseSet)
	{
		List<MatchField> matchFields = Collections.emptyList();
		addReportEngine(name, keyFieldNames, drivingFields, passengerFields, virtualFields, reportType, engType, licenseSet, matchFields, null);
	}
	
	/**
	 * This method is used to add a new report engine to this manager
	 * @param name Name of new report engine
	 * @param keyFieldNames List of key field names to filter out events being routed to this engine
	 * @param drivingFields Driving field names mapped to their operators
	 * @param passengerFields Passenger field names mapped to their operators
	 * @param virtualFields Names of the virtual fields of the report
	 * @param description Report description; the name is used when empty
	 */
	public void addReportEngine(String name, List<String> keyFieldNames,
			Map<String, List<String>> drivingFields,
			Map<String, List<String>> passengerFields,
			Set<String> virtualFields,
			Report_type reportType,
			ReportConfiguration.Engine_type engType,
			Set<LicenseType> licenseSet,
			List<MatchField> matchFields,
			String description)
	{
		// Callers may pass null; the engine is given an iterator over an empty list in that case.
		if(matchFields == null)
			matchFields = new ArrayList<MatchField>();
		
		XmlReportConfig config = new XmlReportConfig();
		config.name = name;
		config.type = reportType.getNumber();
		config.engineType = engType.getNumber();
		// A null, empty or blank description is replaced by the report name.
		config.description = (description==null || description.trim().isEmpty()) ? name : description;
		
		for( String keyFieldName : keyFieldNames )
		{
			XmlReportField field = new XmlReportField();
			field.name = keyFieldName;
			field.type = Field_type.KEY.getNumber();
			config.valueFields.add( field );
		}
		
		for( String vFieldName : virtualFields )
		{
			XmlReportField field = new XmlReportField();
			field.name = vFieldName;
			field.type = Field_type.VIRTUAL.getNumber();
			config.valueFields.add( field );
		}

		
		for(LicenseType licType :  licenseSet)
		{
			config.licenses.add(licType.getNumber() );
		}

		
		// Construct the report record type....
		ReportRecordType reportRecordType = new ReportRecordType(name, virtualFields, _virtualFieldPopulator);
		
		// Construct ItemSetDescription.KeyField objects required to build an item set descriptor...
		Set<KeyField> keyFields = ItemSetDescriptor.mustOccurFields(getFieldIds(keyFieldNames));
		
		// Construct all of the value fields...
		HashMap<Long, List<ItemDescriptor>> valueDescriptors = new HashMap<Long, List<ItemDescriptor>>();
		
		Set<EvFieldDef> drivingFieldDefs = getFieldDefs(drivingFields.keySet());
		for( EvFieldDef drivingFDef : drivingFieldDefs )
		{
			XmlReportField field = new XmlReportField();
			field.name = drivingFDef.getName();
			field.type = Field_type.DRIVING.getNumber();
			List<ItemDescriptor> itemDescList = new ArrayList<ItemDescriptor>();
			
			List<String> operators = drivingFields.get(drivingFDef.getName());
			// Every driving field name must have an operator list; a null list throws here.
			for(String operatorType : operators)
			{
				field.operators.add( operatorType );
				ItemDescriptor itemDesc;
				switch(reportType)
				{
				// Accurate reports count driving values exactly; any other report type uses lossy
				// counting with the configured default error rate.
				case ACCURATE:
					itemDesc = new AccurateItemDescriptor(drivingFDef.getId(), true, FieldOperatorFactory.getOperator(operatorType));
					break;
				default:
					itemDesc = new LossyItemDescriptor(drivingFDef.getId(), this._rep.getDefaultErrorRate(), FieldOperatorFactory.getOperator(operatorType));
					break;
				}
				itemDescList.add(itemDesc);
			}
			valueDescriptors.put((long)drivingFDef.getId(), itemDescList);
			config.valueFields.add(field);
		}
		
		// Construct all of the passenger fields...
		Set<EvFieldDef> passengerFieldDefs = getFieldDefs(passengerFields.keySet());
		for( EvFieldDef passengerFDef : passengerFieldDefs )
		{
			XmlReportField field = new XmlReportField();
			field.name = passengerFDef.getName(); 
			field.type = Field_type.PASSENGER.getNumber();
			
			/* Multiple passengers per field ID */
			List<ItemDescriptor> itemDescList = new ArrayList<ItemDescriptor>();
			
			List<String> operators = passengerFields.get(passengerFDef.getName());
			for(String operatorType : operators)
			{
				field.operators.add( operatorType );
				AccurateItemDescriptor itemDesc = new AccurateItemDescriptor(passengerFDef.getId(), false, FieldOperatorFactory.getOperator(operatorType));
				itemDescList.add(itemDesc);
			}
			valueDescriptors.put((long)passengerFDef.getId(), itemDescList);
			config.valueFields.add(field);
		}
		
		ItemSetDescriptor itemSetDescriptor = new ItemSetDescriptor(keyFields, valueDescriptors);		
		// An engine with the same name is replaced, but its configuration is added to the list
		// again, so the saved configuration can hold duplicate entries.
		_reportEngines.put(name, new TopNReportEngine(itemSetDescriptor, reportRecordType, this._rep, engType, licenseSet, matchFields.iterator()));		
		
		// add to report collections to persist them on disk
 		_reportConfigs.add(config);
	}
	
 
	 /**
	 * Returns a set of ids of the fields specified by the 
	 * given names. Logs warnings of any fields that can't 
	 * be found. 
	 * @param fieldNames Names of the fields to look up
	 * @return the ids of the fields found
	 */
	private Set<Long> getFieldIds(Collection<String> fieldNames)
	{
		Set<Long> fieldIds = new HashSet<Long>(fieldNames.size());
		for(String fieldName : fieldNames)
		{
			EvFieldDef def = CATALOG.getEvFieldDefByName(fieldName);
			if(def == null)
			{
				logger.warn(_clazz, "Field name \"" + fieldName + "\" is not found. Please check the Report Configuration.");
				continue;
			}
			fieldIds.add((long)def.getId());
		}
		return fieldIds;
	}
	
	private Set<EvFieldDef> getFieldDefs(Collection<String> fieldNames)
	{
		Set<EvFieldDef> fieldDefs = new HashSet<EvFieldDef>(fieldNames.size());
		for(String fieldName : fieldNames)
		{
			EvFieldDef def = CATALOG.getEvFieldDefByName(fieldName);
			if(def == null)
			{
				logger.warn(_clazz, "Field name \"" + fieldName + "\" is not found. Please check the Report Configuration.");
				continue;
			}
			fieldDefs.add(def);
		}
		return fieldDefs;
	}
	public Map<String, TopNReportEngine> getReportEngines()
	{
		// Returns a copy so callers can iterate or change the result without affecting the live
		// engine map.
		return new HashMap<String, TopNReportEngine>(this._reportEngines);
	}
	
	/**
	 * Gets a TopNReportengine instances from name
	 * @param name the String name of the report engine to retrieve
	 * @return the TopNReportEngine instance with the specified name
	 */
	public TopNReportEngine getReportEngine(String name) 
	{
		return this._reportEngines.get(name);
	}
	
	/**
	 * whether it is mutithreaded architecture
	 */
	public boolean isMultiThreaded()
	{
		return _eventProcessingThreads != null;
	}

	/**
	 * Gets a ReportRecordType instance from report name
	 * @param name the String name of the report engine to retrieve record type from
	 * @return the ReportRecordType instance with the specified name
	 */
	public ReportRecordType getReportRecordType(String name) 
	{
		ReportRecordType reportRecordType = null;
		TopNReportEngine reportEngine = _reportEngines.get(name);
		if(reportEngine != null)
		{
			reportRecordType = reportEngine.getReportRecordType();
		}
		return reportRecordType;
	}
	
	/**
	 * Gets the TopNReportEngine instances with specified engine type
	 * @param engType the engine type to select
	 * @return the engines with specified type, keyed by report name
	 */
	public Map<String, TopNReportEngine> getReportEngines(ReportConfiguration.Engine_type engType) 
	{
		Map<String, TopNReportEngine> engines = new HashMap<String, TopNReportEngine>();
		for (String repEngName : _reportEngines.keySet())
		{
			TopNReportEngine repEng = _reportEngines.get(repEngName);
			if (repEng.getEngineType().equals(engType))
			{
				engines.put(repEngName, repEng);
			}
		}
		return engines;
	}
	
	/**
	 * Removes a report engine from the manager
	 * @param reportName to remove
	 */
	public void removeReportEngine(String reportName) 
	{
		this._reportEngines.remove(reportName);
	}
	
	/**
	 * Renames a report engine in the manager
	 * @param originalName to rename
	 * @param newName is the new name
	 */
	public void renameReportEngine(String originalName, String newName) 
	{
		// When originalName is absent, remove returns null and the put then throws, because
		// ConcurrentHashMap does not accept null values.
		TopNReportEngine reportEngine = this._reportEngines.remove(originalName);
		this._reportEngines.put(newName, reportEngine);
	}
	
	public void run()
	{
		Thread.currentThread().setName(REPORT_ENGINE_MANAGER);
		logger.info("Thread " + Thread.currentThread().getName() + " started");

		mEpsTimer = new Timer(true);
		mTimerTask = new CalculateEPS();
		mEpsTimer.schedule( mTimerTask, (long)100, (long)10000 );
		mStats.setEventCountIn( EvStatistics.Op.SET, 0 );
		mStats.setEventCountOut( EvStatistics.Op.SET, 0 );

		if ( null != mCondition)
		{
			this.setConstraints(ConstraintHelper.getFilter(mCondition, false));
		}
		
		boolean multiThreaded = isMultiThreaded();
		
        while(!stop)
        {
        	 try
        	 {
                 _progressIndicator.getAndIncrement(); // Used to determine if the Event Manager is still running

        		 Event event = evReceiver.getNextEvent();
        		 // Null events, which the receiver may return, are skipped; with no constraints
        		 // set, every event is accepted.
        		 if ( null != event && (this.getConstraints() == null || this.getConstraints().match(event)))
        		 {
        			 mStats.setEventCountIn( EvStatistics.Op.ADD, 1 );
        			 if(multiThreaded)
        				 enqueueEvent(event);
        			 else
        				 processEvent(event);
        		 }
        		 
        	 }
             catch(Exception ex)
             {
             	logger.error(_clazz, "Exception caught in run method", ex);
             }
        }
    
		evReceiver.disconnect();
        
        // interrupt all of the event processor threads
        if ( multiThreaded)
       { 
        	// Processor threads may be blocked in take() with no more records coming; interrupting
        	// them lets each re-check the stop flag and exit.
        	_eventProcessingThreads.interrupt();
       }
		
		// stop EPS timer
		mEpsTimer.cancel();
		mEpsTimer = null;
	    logger.info(_clazz, "ReportEngineManager shutting down");		
	}
	
 	/**
	 * Processes a report record
	 */
	public void processEvent(QueryRecord record)
	{
		// Records left out of reports still count as out, keeping in and out counts aligned for
		// every accepted event.
		if (record.includeInReports()) {
			logger.trace(_clazz, "processEvent - starts, record=", record, null);
			
			// Many processing threads may hold the read lock at once, so engines see records
			// concurrently; only swapRecords takes the write lock, which waits for all in-flight
			// records and blocks new ones until every matching engine has swapped.
			_reportProcessingRWLock.readLock().lock();
			try
			{
				for(TopNReportEngine reportEngine : _reportEngines.values())
				{
					reportEngine.processRecord(record);
				}
			}
			finally
			{
				_reportProcessingRWLock.readLock().unlock();
			}
		}
		mStats.setEventCountOut( EvStatistics.Op.ADD, 1 );
	}

	public void enqueueEvent(QueryRecord record)
	{
		// Interruptions are retried so no received record is dropped; the record is counted as in
		// before it is handed over, and processEvent counts it as out. Once stop is set the
		// processor threads may have exited, so the record is processed on this thread.
		while(true)
		{
			if (stop)
			{
				processEvent(record);
				break;
			}
			try
			{
				if (_eventQueue.offer(record, 100, TimeUnit.MILLISECONDS))
					break;
			}
			catch( InterruptedException ie)
			{
				// try again
				logger.info(_clazz, "Ingoring interruption while trying to enqueue an event");
			}
		}
	}
	
	/**
	 * Swaps the records of all report engines of the given engine type
	 */
	public void swapRecords(ReportConfiguration.Engine_type engType)
	{
			// Taking the write lock here means no record is half-applied across a swap: every
			// engine of this type swaps between two records, never in the middle of one.
			_reportProcessingRWLock.writeLock().lock();
			try
			{
				for(TopNReportEngine reportEngine : _reportEngines.values())
				{
					if ( reportEngine.getEngineType().equals(engType))
					{
						reportEngine.swapRecords();
					}
				}
			}
			finally
			{
				_reportProcessingRWLock.writeLock().unlock();
			}
	}


	private ArrayList<HashMap<String, String>> flattenTopNReport(TopNReportEngine reportEngine) {
		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
		Collection<ReportRecord> records = reportEngine.getTopN(this._rep.getTopNReportSize(), false, false);
		for(ReportRecord record : records)
		{
			results.add(record.asDisplayableRec());
		}
		return results;
	}
	
	public TopNReportEngine getTopNReportEngine(String reportName) {
		return _reportEngines.get(reportName);		
	}
	
	public HashMap<String, ArrayList<HashMap<String, String>>> getTopN(String reportName) {
		
		
		HashMap<String, ArrayList<HashMap<String, String>>> endResult = new HashMap<String, ArrayList<HashMap<String, String>>>();
		
		Set<String> reports;
		if(reportName == null || reportName.equals(""))
			reports = _reportEngines.keySet();
		else
		{
			reports = new HashSet<String>();
			reports.add(reportName);
		}
		
		for(String rn : reports)
		{
			TopNReportEngine reportEngine = _reportEngines.get(rn);
		
			if(reportEngine != null)
			{
				ArrayList<HashMap<String, String>> results = flattenTopNReport(reportEngine);
				endResult.put(rn, results);
			}
		}
		
		return endResult;		
	}

	/**
	 * Update the child report alumni set.
	 * It depends on the TopNReport HierarchicalMultiKeyHashMap structure for a top level report. 
	 * 
	 * 
	 * @param resultKeys data structure for one top level report.
	 */
	public void updateMultiKeyAlumni(HashMap<Long, Map<PagenateQuery.SortByField,  Map<QueryField, Integer>>> resultKeys)
	{
		ReportHierarchyTool hierarchyTool = this.getReportHierarchyTool();
		List<String> children = hierarchyTool.getAllNonTopLevelReports();
		for( String child : children)
		{
			TopNReportEngine engine = _reportEngines.get(child);
			// Every non-top-level name from the hierarchy tool is expected to be present in the
			// engine map; a missing one throws here.
			if( !engine.getEngineType().equals(ReportConfiguration.Engine_type.TOPN))
				continue;
			Set<QueryField> alumniKeys = new HashSet<QueryField>();
			Set<Long> keyIds = getFieldIds(engine.getKeyFieldNames()); 
			
			for( Long keyId : keyIds)
			{
				if(resultKeys.get(keyId) == null)
					continue;
				for(Map<QueryField, Integer> value : resultKeys.get(keyId).values())
				{
					Set<QueryField> alumKey = value.keySet();
					if(alumKey == null)
						continue;
					alumniKeys.addAll(alumKey);
				}
			}
			engine.setAlumniSet(alumniKeys);

			logger.debug(_clazz, child + " Alumni Key set size=" + engine.getAlumniSet().size());
		}
	}
	
	public void setReportInitialized(boolean reportInitialized)
	{
		// Only a change from false to true starts rotation; repeating true does nothing.
		if(reportInitialized != this._reportInitialized)
		{
			this._reportInitialized = reportInitialized;
			
			if(this._reportInitialized)
				startRotation();
		}
	}
	
	public boolean isReportInitialized()
	{
		return this._reportInitialized;
	}

	public boolean supportsProgressMonitoring()
	{
		return true;
	}
	
	class CalculateEPS extends TimerTask
    {
        long mLastTotalCount = 0;
        long mLastHighCount = 0;
        private int mEps;
		
		@Override
		public void run()
		{
                long totalCount = getEvCount();
                // events per second over the 10 second timer period
                mEps = (int)(1000 * (totalCount - mLastTotalCount) / 10000);
                setEvEps(mEps);

                mLastTotalCount = totalCount;
		}
		
        public int getEps() {
                return mEps;
        }

	}

    @Override
    public long getProgressIndicator()
    {
            return this._progressIndicator.get();
    }
	
	class CheckReportingSpace extends TimerTask{
		private String _clazz = CheckReportingSpace.class.getName();
		@Override
		public void run()
		{
			try {
				logger.info(_clazz, "Checking space for all report stores");
	 			if(null != _rotatorParams._stores)
				{
 				// Free space and the minimum are read from the first store only, on the rule that
 				// all stores share one partition; an empty store list throws here and is caught
 				// and logged below.
 				long freeSpaceAvailable = _rotatorParams._stores.get(0).getFreeSpaceInPartitionInMB();
				long totalExpiredMB = 0;
 				for(Store store : _rotatorParams._stores)
				{
 					// remove expired reports
					totalExpiredMB += store.removeExpiredSubdirectories();
				}
 				// Space just released by expired directories is added to the free space measured
 				// before removal, so the purge amount is not overstated by a stale reading.
 				freeSpaceAvailable += totalExpiredMB;
 				// check free space only
	 			long minFreeSpace = _rotatorParams._stores.get(0).getMinimumFreeSpaceToKeepInMB();
				logger.info(_clazz, "Report stores freeSpaceInPartition =" + freeSpaceAvailable + " MB minimumFreeSpaceToKeep =" + minFreeSpace + " MB");	 			
				// Positive only when free space is below the minimum; for example 500 MB minimum
				// and 300 MB free gives 200 MB to purge.
				long spaceNeedPurgeForMinFreeSpace = minFreeSpace - freeSpaceAvailable;
	 			
				// check space allowed
 				long spaceAllowed = 0;
 				long spaceConsumed = 0;
 				for(Store store : _rotatorParams._stores)
 				{
 					spaceAllowed += store.getAllowedSpaceInMB();
 					spaceConsumed += store.getCurrentStoreSpaceConsumption();
 				}
 				logger.info(_clazz, "Report stores spaceUsed=" + spaceConsumed + " MB spaceAllowed=" + spaceAllowed + " MB");
 				long spaceNeedPurgeForMaxSpaceAllowed = spaceConsumed - spaceAllowed;
 				
 				// Purges enough to satisfy the stricter of the two limits; when both are negative
 				// nothing is purged.
 				long spaceNeedPurge = Math.max(spaceNeedPurgeForMinFreeSpace, spaceNeedPurgeForMaxSpaceAllowed);
 				if(spaceNeedPurge > 0)
				{
					logger.info(_clazz, "report store - need to purge");
					// run purge
					purgeReports(spaceNeedPurge);
				}
				}
			}
			catch (Exception ex)
			{
				logger.error(_clazz, "Exception caught in run method", ex);
			}			
		}
		private void purgeReports(long spacePurge)
		{
				TreeMap<String, DailyStore> sortedDailyFolders = new TreeMap<String, DailyStore>();

				int index = 0;
				// Sort the daily folders of all stores, oldest first
				for(Store store : _rotatorParams._stores)
			{
			 		List<String> dayDirectories = store.getDates( false );
			 		for ( String dayDirectory : dayDirectories )
					{
						// The store index is appended so that equal day directories from different
						// stores get distinct keys and both are kept; the TreeMap then orders
						// entries by day text first, so oldest days are purged first when the day
						// directory names sort chronologically.
						sortedDailyFolders.put( dayDirectory + " " + index, new DailyStore(dayDirectory, store));
			 		}
			 		index++;
				}
			
				// Delete from oldest report until enough space is purged
			while(( spacePurge > 0 ) && ( sortedDailyFolders.size() > 0))
			{
					Map.Entry<String, DailyStore> entry = sortedDailyFolders.pollFirstEntry();
					DailyStore dailyStore = entry.getValue();
					ArrayList<String> days = new ArrayList<String>();
					days.add(dailyStore.day_dir);
					logger.info(_clazz, "report store - purge " + entry.getKey());
					// freeUpDiskSpace returns what is still left to purge; the loop ends when that
					// reaches zero or no day directories remain, so a purge can end short of the
					// target.
					spacePurge = (dailyStore.store.freeUpDiskSpace(spacePurge,days));
					logger.info(_clazz, "report space still need to purge " + spacePurge);
				}
			}
	}
	
	public static class DailyStore{
		public String day_dir;
		public Store store;
		public DailyStore(String day_dir, Store store){
			this.day_dir = day_dir;
			this.store = store;
		}
	}


	public void setStop()
	{
		if(mTimerTask != null) 
		{
			mTimerTask.cancel();
		}
		if(mEpsTimer != null)
		{
			mEpsTimer.cancel();
		}
		if(_spaceCheckerTimer != null)
		{
			_spaceCheckerTimer.cancel();
		}
		
		if(_bucketRotators != null)
		{
			for(BucketRotator rotator : _bucketRotators)
			{
				if(rotator != null)
					rotator.stop();
			}
		}
		// Timers and rotators stop first; the stop flag then ends the main loop and the processor
		// loops on their next check.
		stop = true;
	}
	
	public int getChildReportSize()
	{
		return this._rep.getChildReportSize();
	}

	public EventReceiver getEvReceiver() {
		return evReceiver;
	}

	public void setEvReceiver(EventReceiver evReceiver) {
		this.evReceiver = evReceiver;
	}

}
