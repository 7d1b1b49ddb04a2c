/*
 * Fetches device health time-series metrics over HTTP from the endpoint at the configured
 * deviceHealth.url and turns them into DeviceMetricContainer models. AbstractHpmService owns the
 * flow. getMetric lazily builds one Retrofit instance whose response converter routes each
 * HpmResponse through convertResponse, then asks the subclass for the Call to run. Each subclass
 * binds one repository interface and converts each response item into a DeviceMetricData, building
 * its uuid and name from a fixed prefix plus tag values. Several subclasses also pick a unit or a
 * status type from keywords in those tags, and every numeric value is rounded to two decimals.
 */
package com.cisco.ngfw.onbox.ext.hpm;

import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.ext.hpm.HpmModels.MetricValueEntity;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.AmpConnectionStatesUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.AmpThreatGridConnectionStatesUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.AspDropsUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.ChassisStatsUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.ConnectionStatsUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.CpuUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.CriticalProcessUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.DeployConfigUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.DiskStatsUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.FlowOffloadStatsUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.HitCountUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.InterfaceUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.MemoryUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.NtpStatsUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.RouteStatsUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.Snort3PerfStatsUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.SnortUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.SseConnectorStatesUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.VpnUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.XtlsCountersUsageRepository;
import com.cisco.ngfw.onbox.models.devicemetric.AmpConnectionStatesDeviceMetricValue;
import com.cisco.ngfw.onbox.models.devicemetric.AmpConnectionStatesMetricStatus;
import com.cisco.ngfw.onbox.models.devicemetric.AmpThreatGridConnectionStatesDeviceMetricValue;
import com.cisco.ngfw.onbox.models.devicemetric.AmpThreatGridConnectionStatesMetricStatus;
import com.cisco.ngfw.onbox.models.devicemetric.ChassisStatsMetricStatus;
import com.cisco.ngfw.onbox.models.devicemetric.ChassisStatsStatusDeviceMetricValue;
import com.cisco.ngfw.onbox.models.devicemetric.CriticalProcessMetricStatus;
import com.cisco.ngfw.onbox.models.devicemetric.CriticalProcessStatusDeviceMetricValue;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricContainer;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricData;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricProcess;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricUnit;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricValue;
import com.cisco.ngfw.onbox.models.devicemetric.InterfaceMetricStatus;
import com.cisco.ngfw.onbox.models.devicemetric.InterfaceStatusDeviceMetricValue;
import com.cisco.ngfw.onbox.models.devicemetric.NumericDeviceMetricValue;
import com.cisco.ngfw.onbox.models.devicemetric.SseConnectorStatesDeviceMetricValue;
import com.cisco.ngfw.onbox.models.devicemetric.SseConnectorStatesMetricStatus;
import com.cisco.ngfw.onbox.retrofit.RetrofitProvider;
import com.cisco.ngfw.utils.RetrofitUtils;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Precision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * Has no members of its own. It only groups AbstractHpmService and its nested subclasses, each of
 * which gets its RetrofitProvider through its own constructor.
 */
@Component
class HpmServices {

	/**
	 * Template for one metric family. Subclasses supply the Call to run (getMetricSupplier), the
	 * per-item conversion (convertResponseItem) and their tag key (key). This class handles
	 * Retrofit setup, call execution, mapping errors to ApplicationException and the shared
	 * rounding helpers.
	 */
	abstract static class AbstractHpmService {
		
		/**
		 * The logger is named after the base class rather than the concrete subclass, so log lines
		 * from every service share one category.
		 */
		protected Logger logger = LoggerFactory.getLogger(AbstractHpmService.class);
		/**
		 * Spring fills this field only after the constructor has run, so baseUrl is still null
		 * inside the constructor. Building the Retrofit instance lazily in getMetric means it is
		 * built after injection and sees the configured value.
		 */
		@Value("${deviceHealth.url}")
        protected String baseUrl;
		/**
		 * Plain concatenation of a prefix and one value, e.g. "vpn." and "tunnels" give
		 * "vpn.tunnels". A null value is rendered by String.format as the text null.
		 */
		protected static final String FORMATER_TWO_LITERAL = "%s%s";
		/**
		 * Joins a prefix, a base name and a description, with a dot between the last two:
		 * "conn_stats.", "total" and "in_use" give "conn_stats.total.in_use".
		 */
		protected static final String METRIC_NAME_FORMAT = "%s%s.%s";
        /**
         * Kept only so the Retrofit instance can be built on first use.
         */
        private RetrofitProvider retrofitProvider;
        /**
         * Two decimal places for every rounded value. Subclasses that declare their own
         * ROUND_SCALE also use 2, and those that declare none fall back to this one.
         */
        protected static final int ROUND_SCALE = 2;
        /**
         * Keyword searched for, case-insensitively, in a description to decide that a value is an
         * integer status code rather than a plain number. It is used by several subclasses'
         * createMetric methods.
         */
        protected static final String STATUS = "status";
        
        /**
         * A single Retrofit object per HpmService is created lazily for the baseUrl
         * and reused for every request instead of building a new one each time.
        */
        private Retrofit retrofit = null;
       
    	/**
    	 * Only stores the provider. No Retrofit or network work happens until the first getMetric
    	 * call.
    	 */
    	AbstractHpmService(RetrofitProvider retrofitProvider) {
			this.retrofitProvider = retrofitProvider;
		}

    	/**
    	 * Builds the client for baseUrl and registers convertResponse as the converter from the
    	 * wire type HpmResponse<MetricValueEntity> to DeviceMetricContainer, so repository calls
    	 * declared to return DeviceMetricContainer come back already converted. The anonymous
    	 * TypeToken subclass keeps the generic parameter, which a plain class literal would lose
    	 * to erasure.
    	 */
    	private Retrofit createRetrofitInstance() {
    		Type responseType = new TypeToken<HpmResponse<MetricValueEntity>>() {}.getType();
        	return retrofitProvider
                    .forBaseUrl(baseUrl)
                    .addResponseConverter(DeviceMetricContainer.class, responseType,
                            this::convertResponse)
                    .build();
    	}
    	
        /**
         * Returns whatever RetrofitUtils.execute yields for this family's Call, and the annotation
         * allows that to be null. Any exception from Retrofit setup, call creation, execution or
         * conversion is logged with its cause and replaced by an ApplicationException with the key
         * GENERAL.HPMServerUnavailable. Callers therefore see one failure type, and the thrown
         * exception does not carry the cause.
         */
        @Nullable
   	 	public DeviceMetricContainer getMetric() throws ApplicationException {
   	        try {
   	            // The test is made twice. The outer check skips the lock once the instance exists.
   	            // The inner check, taken under the lock, stops two threads that both saw null from
   	            // each building an instance.
   	            if (retrofit == null) {
   	                synchronized (this) {
   	                    if (retrofit == null) {
   	                        retrofit = createRetrofitInstance();
   	                    }
   	                }
   	            }
   	            // A new Call is created on every invocation while the Retrofit instance is reused.
   	            // Retrofit calls are single-use, so a Call must not be cached in place of the
   	            // supplier.
   	            Call<DeviceMetricContainer> call = getMetricSupplier(retrofit).get();
   	            return RetrofitUtils.execute(call);
   	        } catch (Exception e) {
   	            logger.error("Unable to get device metric", e);
   	            throw new ApplicationException("GENERAL.HPMServerUnavailable");
   	        }
   	 	} 
        
        /**
         * Convenience wrapper over getMetric: a null container becomes an empty list, and
         * otherwise the container's data list is returned as given. A fetch failure still surfaces
         * as the ApplicationException thrown by getMetric.
         */
        public List<DeviceMetricData> getMetricData(){
    		DeviceMetricContainer value = getMetric();
    		return value == null ? Collections.emptyList() : value.getData();
        }
          
        /**
         * Subclasses return a supplier that creates the Call from their own repository interface,
         * bound to the given Retrofit. getMetric runs the supplier once per fetch.
         */
        protected abstract Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit);
        
        /**
         * Retrofit calls this through the converter registered in createRetrofitInstance. A null
         * item list yields an empty container. Otherwise each item is passed through
         * convertResponseItem and appended in response order, one output entry per input item.
         */
        protected DeviceMetricContainer convertResponse(HpmResponse<MetricValueEntity> response) {
            DeviceMetricContainer model = new DeviceMetricContainer();
            if (response.getItems() != null) {
                response.getItems().forEach(item -> {
                	DeviceMetricData convertedItem = convertResponseItem(item);
                    model.getData().add(convertedItem);
                });
            }
            return model;
        }
        
        /**
         * Maps one wire item, with its tags, fields, timestamp and name, to a DeviceMetricData.
         * Every implementation sets uuid, name, metric, timestamp and the formatted date time.
         */
        protected abstract DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item);
        
        /**
         * Rounds to two decimals, half up, and marks the unit as COUNT, e.g. 41.6666 becomes
         * 41.67. The Double is unboxed for rounding, so it must not be null.
         */
        protected static DeviceMetricValue countMetric(Double value) {
        	NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();
    		numericValue.setValue(Precision.round(value, HpmServices.AbstractHpmService.ROUND_SCALE));
    		numericValue.setUnit(DeviceMetricUnit.COUNT);
    		return numericValue;
        }

        /**
         * Uses the same rounding as countMetric but with the unit PERCENTAGE, e.g. 99.999 becomes
         * 100.0. The value is not clamped to any range.
         */
        protected static DeviceMetricValue percentageMetric(Double value) {
        	NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();
    		numericValue.setValue(Precision.round(value, HpmServices.AbstractHpmService.ROUND_SCALE));
    		numericValue.setUnit(DeviceMetricUnit.PERCENTAGE);
    		return numericValue;
        }
        
        /**
         * Returns the tag name the subclass's items are keyed by. In every subclass it equals the
         * metric name prefix without its trailing dot.
         */
        protected abstract String key();
    }
    
	/*
	 * HPM Time Series Data cpu.<cpu_name>,<Percentage> <timestamp> Where: cpu_name
	 * : CPU Name Percentage: Value between 0 and 100
	 */
	@Component
    static class CpuUsageService extends AbstractHpmService {
		/**
		 * Every item becomes a percentage metric named cpu.<cpu tag>, with leading zeros stripped
		 * from the CPU index and an optional process code attached.
		 */
		private static final String CPU_NAME_PREFIX = "cpu.";
		/**
		 * Optional tag. When present, its value is mapped through DeviceMetricProcess.getValue and
		 * stored as a string.
		 */
		private static final String PROCESS_TAG = "process";
		private static final int ROUND_SCALE = 2;
		private static final String SERVICE_KEY = "cpu";

       @Autowired
       CpuUsageService(RetrofitProvider provider) {
           super(provider);
       }

       @Override
       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
           // The repository proxy is created when getMetricSupplier runs, once per getMetric call.
           // The method reference creates the Call when the supplier is invoked.
           return retrofit.create(CpuUsageRepository.class)::getMetric;
       }
       
       @Override
       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
           DeviceMetricData data = new DeviceMetricData();
           // A missing cpu tag yields the name cpu.null.
           String name = String.format(FORMATER_TWO_LITERAL, CPU_NAME_PREFIX, item.getTags().get(SERVICE_KEY));
           Long timestamp = item.getTimestamp();

           // Lower-cases the name, then removes the zeros after the first "cpu" that is followed
           // by zeros and then a digit. For example, cpu.CPU007 becomes cpu.cpu7, and cpu.cpu00
           // becomes cpu.cpu0, because the look-ahead needs one digit left after the zeros. The
           // cpu in the "cpu." prefix is followed by a dot, so it never matches.
           name = name.toLowerCase().replaceFirst("cpu0+(?=\\d+)", "cpu");

           // The uuid and the name are the same string, so two items with the same cpu tag get the
           // same uuid.
           data.setUuid(name);
           data.setName(name);

           String process = item.getTags().get(PROCESS_TAG);
           // Without a process tag, process stays null and no lookup is made.
           process = process != null ? String.valueOf(DeviceMetricProcess.getValue(process)) : null;
           data.setProcess(process);
           // CPU values are always treated as percentages. The field value is only rounded, e.g.
           // 12.345 becomes 12.35.
           data.setMetric(percentageMetric(item.getFields().getValue()));
           data.setTimestamp(timestamp);
           // The raw timestamp and its string form are both kept. The string comes from
           // DateUtils.getDateTimeStringFromEpochInSeconds applied to the same value.
           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
           return data;
       }
       
		@Override
		protected String key() {
			return SERVICE_KEY;
		}

	   }

	/*
	 * HPM Time Series Data mem.<mem_name>,<Unit could be in Bytes OR Percentage>
	 * <timestamp> Where: mem_name : name of the Memory
	 *  Unit could be in Bytes OR Percentage percentage : Value between 0 and 100
	 */
	@Component
    static class MemoryUsageService extends AbstractHpmService {
		/**
		 * Items become mem.<mem tag> metrics. A name containing used_percentage is a percentage,
		 * and every other memory value is in bytes.
		 */
		private static final String MEM_NAME_PREFIX = "mem.";
		private static final int ROUND_SCALE = 2;
		private static final String DESCRIPTION = "used_percentage";
		private static final String SERVICE_KEY = "mem";

       @Autowired
       MemoryUsageService(RetrofitProvider provider) {
           super(provider);
       }

       @Override
       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
           return retrofit.create(MemoryUsageRepository.class)::getMetric;
       }
       
       @Override
       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
           DeviceMetricData data = new DeviceMetricData();
           String name = String.format(FORMATER_TWO_LITERAL, MEM_NAME_PREFIX, item.getTags().get(SERVICE_KEY));
           Long timestamp = item.getTimestamp();
           data.setUuid(name);
           data.setName(name);
           // The unit is chosen from the full name. That name always starts with the non-blank
           // prefix, so only the keyword test decides the outcome.
           data.setMetric(createMetric(item.getFields().getValue(), name));
           data.setTimestamp(timestamp);
           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
           return data;
       }
       
		@Override
		protected String key() {
			return SERVICE_KEY;
		}

		/**
		 * For example, mem.used_percentage at 73.456 gives 73.46 PERCENTAGE, while mem.total at
		 * 8000000000.0 gives 8.0E9 BYTE. The keyword match ignores case because the name is
		 * lowered first.
		 */
		private DeviceMetricValue createMetric(Double value, String name) {
			NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();
			if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(DESCRIPTION)) {
				return percentageMetric(value);
			}
			numericValue.setValue(Precision.round(value, ROUND_SCALE));
			numericValue.setUnit(DeviceMetricUnit.BYTE);
			return numericValue;
		}

	   }
	
	/*
	 * HPM Time Series Data snort.<snort_name>,<Unit could be in Percentage OR Count
	 * percentage : Value between 0 and 100 Count : it may be used to identify the
	 * total number of Sorts running in the system
	 */
	@Component
    static class SnortUsageService extends AbstractHpmService {
		/**
		 * Names are snort.<snort tag>, optionally followed by a third part found through a
		 * two-step tag lookup. Names containing queue_util are percentages, and all others are
		 * counts.
		 */
		private static final String SNORT_NAME_PREFIX = "snort.";
		private static final int ROUND_SCALE = 2;
		private static final String SNORT_DESCRIPTION = "queue_util";
		private static final String SNORT_3 = "snort3";
		private static final String SERVICE_KEY = "snort";

       @Autowired
       SnortUsageService(RetrofitProvider provider) {
           super(provider);
       }

       @Override
       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
           return retrofit.create(SnortUsageRepository.class)::getMetric;
       }
       
       @Override
       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
           DeviceMetricData data = new DeviceMetricData();
           // Two-step lookup: the value of the snort tag is itself used as a tag name. With tags
           // snort=instance1 and instance1=queue_util, snortDesc is queue_util.
           String snortDesc = item.getTags().get(item.getTags().get(SERVICE_KEY));
           String baseName = item.getTags().get(SERVICE_KEY);
           // With a description, the name is snort.instance1.queue_util. Without one, the third
           // part is dropped and the name is snort.instance1, so the text null never appears.
           String name = Optional.ofNullable(snortDesc).map(s ->  String.format(METRIC_NAME_FORMAT, SNORT_NAME_PREFIX, baseName, snortDesc))
           							.orElse(String.format(FORMATER_TWO_LITERAL, SNORT_NAME_PREFIX, baseName)); 
           Long timestamp = item.getTimestamp();
           data.setUuid(name);
           data.setName(name);
           data.setMetric(createMetric(item.getFields().getValue(), name));
           data.setTimestamp(timestamp);
           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
           return data;
       }
       
		@Override
		protected String key() {
			return SERVICE_KEY;
		}

		/**
		 * Matches on the full name, so queue_util anywhere in it makes the value a percentage. For
		 * example, snort.instance1.queue_util at 12.5 gives 12.5 PERCENTAGE, and snort.instance1
		 * at 4 gives 4.0 COUNT.
		 */
		private DeviceMetricValue createMetric(Double value, String name) {
			if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(SNORT_DESCRIPTION)) {
				return percentageMetric(value);
			}
			return countMetric(value);
		}

	   }
		
	/*
	 * HPM Time Series Data critical_process.<process_name>,<Unit could be in Percentage OR Bytes>
	 * <timestamp> Where: process_name : name of the process running in the system
	 * Unit could be in Percentage OR Bytes
	 */
	@Component
    static class CriticalProcessUsageService extends AbstractHpmService {
		/**
		 * Names are critical_process.<base>.<desc>. The description decides between a status
		 * value, a percentage, bytes, seconds or a count.
		 */
		private static final String CRIT_PROC_PREFIX = "critical_process.";
		private static final int ROUND_SCALE = 2;
		private static final String CPU = "cpu";
		private static final String MEM = "mem";
		private static final String UPTIME = "uptime";
        private static final String SERVICE_KEY = "critical_process";

       @Autowired
       CriticalProcessUsageService(RetrofitProvider provider) {
           super(provider);
       }

       @Override
       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
           return retrofit.create(CriticalProcessUsageRepository.class)::getMetric;
       }
       
       @Override
       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
           DeviceMetricData data = new DeviceMetricData();
           // Two-step lookup: the value of the critical_process tag names the tag that holds the
           // description.
           String criticalProcessDesc = item.getTags().get(item.getTags().get(SERVICE_KEY));
           // Falls back to the item's own name when the critical_process tag is missing.
           String baseName = Optional.ofNullable(item.getTags().get(SERVICE_KEY)).orElse(item.getName());
           // A missing description appears as the text null in the third part, e.g.
           // critical_process.proc1.null.
           String name = String.format(METRIC_NAME_FORMAT, CRIT_PROC_PREFIX, baseName, criticalProcessDesc);
           Long timestamp = item.getTimestamp();
           data.setUuid(name);
           data.setName(name);
           // The unit is chosen from the description alone, not from the full name.
           data.setMetric(createMetric(item.getFields().getValue(), criticalProcessDesc));
           data.setTimestamp(timestamp);
           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
           return data;
       }
       
		@Override
		protected String key() {
			return SERVICE_KEY;
		}

		/**
		 * Checks run in a fixed order and the first match wins: status, then cpu, then mem, then
		 * uptime, else count. So cpu_status becomes a status value rather than a percentage, and a
		 * description containing both mem and uptime is treated as bytes. A null or blank
		 * description falls through to count.
		 */
		private DeviceMetricValue createMetric(Double value, String name) {
			NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();
			CriticalProcessStatusDeviceMetricValue status = new CriticalProcessStatusDeviceMetricValue();
			if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(STATUS)) {
				// The value is rounded, then truncated to int. For example, 1.0 gives 1, 0.996
				// rounds to 1.0 and gives 1, and 0.994 rounds to 0.99 and gives 0. The int is then
				// mapped through CriticalProcessMetricStatus.getValueOf.
				status.setValue((int) Precision.round(value, ROUND_SCALE));
				status.setStatus(CriticalProcessMetricStatus.getValueOf(status.getValue()));
				return status;
			} else if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(CPU)) {
				return percentageMetric(value);
			} else if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(MEM)) {
				numericValue.setValue(Precision.round(value, ROUND_SCALE));
				numericValue.setUnit(DeviceMetricUnit.BYTE);
				return numericValue;
			} else if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(UPTIME)) {
				numericValue.setValue(Precision.round(value, ROUND_SCALE));
				numericValue.setUnit(DeviceMetricUnit.SECONDS); 
				return numericValue;
			}
			return countMetric(value);
		}

	   }
	
    /*
	 * HPM Time Series Data disk_stats.<disk_name > or <mounted_on> or <disk_desc>
	 * Unit could be in Bytes OR Percentage Where: disk_name : name of disk running
	 * in the system mounted_on : name of drive where disk is being mounted
	 * disk_desc : description about disk size,used count or used percentage Unit
	 * could be in Bytes OR Percentage
	 */
	@Component
	static class DiskStatsUsageService extends AbstractHpmService {

		/**
		 * Names are disk_stats.<base>.<desc>, and the mount point is recorded. Descriptions
		 * containing used_percentage are percentages, and all others are bytes.
		 */
		private static final String DISKSTATS_PREFIX = "disk_stats.";
		private static final int ROUND_SCALE = 2;
		private static final String DISK_DESCRIPTION = "used_percentage";
		private static final String MOUNTED_ON_TAG = "mounted_on";
		private static final String SERVICE_KEY = "disk_stats";

		@Autowired
		DiskStatsUsageService(RetrofitProvider provider) {
			super(provider);
		}

		@Override
		protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
			return retrofit.create(DiskStatsUsageRepository.class)::getMetric;
		}

		@Override
		protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
			DeviceMetricData data = new DeviceMetricData();
			// Two-step lookup: the disk_stats tag value names the tag that holds the description.
			String diskStatsDesc = item.getTags().get(item.getTags().get(SERVICE_KEY));
			String baseName = Optional.ofNullable(item.getTags().get(SERVICE_KEY)).orElse(item.getName());
			String name = String.format(METRIC_NAME_FORMAT, DISKSTATS_PREFIX, baseName, diskStatsDesc);
			Long timestamp = item.getTimestamp();
			data.setUuid(name);
			data.setName(name);
			// The mounted_on tag is copied as is and may be null.
			String mounted = item.getTags().get(MOUNTED_ON_TAG);
			data.setMountedOn(mounted);
			data.setMetric(createMetric(item.getFields().getValue(), diskStatsDesc));
			data.setTimestamp(timestamp);
			data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
			return data;
		}

		@Override
		protected String key() {
			return SERVICE_KEY;
		}

		/**
		 * For example, used_percentage at 55.555 gives 55.56 PERCENTAGE, and size at 1024 gives
		 * 1024.0 BYTE. A null description is treated as bytes, not as a count.
		 */
		private DeviceMetricValue createMetric(Double value, String name) {
			NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();
			if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(DISK_DESCRIPTION)) {
				return percentageMetric(value);
			}
			numericValue.setValue(Precision.round(value, ROUND_SCALE));
			numericValue.setUnit(DeviceMetricUnit.BYTE);
			return numericValue;
		}
	}
	
	/*
	 * HPM Time Series Data deployed_configuration.<slot>,<Count>
	 * <timestamp>
	 * Where: slot: incremental configurations of the device blue or green
	 * Count might be used to tag each blue OR green with some counter value.
	 */
	@Component
    static class DeployConfigUsageService extends AbstractHpmService {
		/**
		 * Names are deployed_configuration.<base>, where the base is the deployed_configuration
		 * tag or, failing that, the item name. Values are always counts.
		 */
		private static final String DEPCON_PREFIX = "deployed_configuration.";
		private static final String SERVICE_KEY = "deployed_configuration";

       @Autowired
       DeployConfigUsageService(RetrofitProvider provider) {
           super(provider);
       }

       @Override
       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
           return retrofit.create(DeployConfigUsageRepository.class)::getMetric;
       }
       
       @Override
       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
           DeviceMetricData data = new DeviceMetricData();
           String baseName = Optional.ofNullable(item.getTags().get(SERVICE_KEY)).orElse(item.getName());
           String name = String.format(FORMATER_TWO_LITERAL, DEPCON_PREFIX, baseName); 
           Long timestamp = item.getTimestamp();
           data.setUuid(name);
           data.setName(name);
           // No unit selection here: every value is a COUNT.
           data.setMetric(countMetric(item.getFields().getValue()));
           data.setTimestamp(timestamp);
           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
           return data;
       }
       
		@Override
		protected String key() {
			return SERVICE_KEY;
		}
	}
	
    /*
	 * HPM Time Series Data conn_stats.<connstats>, <Count>
	 * <timestamp> 
	 * Where: Count might be used to tag each Total OR IN-USE OR Mid-Point OR TCP OR UDP OR ESMTP connection and counters.
	 */
	@Component
    static class ConnectionStatsUsageService extends AbstractHpmService {
		/**
		 * Names are conn_stats.<base>.<desc>, and every value is a COUNT.
		 */
		private static final String CONN_PREFIX = "conn_stats.";
		private static final String SERVICE_KEY = "conn_stats";

       @Autowired
       ConnectionStatsUsageService(RetrofitProvider provider) {
           super(provider);
       }

       @Override
       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
           return retrofit.create(ConnectionStatsUsageRepository.class)::getMetric;
       }
       
       @Override
       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
           DeviceMetricData data = new DeviceMetricData();
           // Two-step lookup: the conn_stats tag value names the tag that holds the description,
           // and a missing one prints as null.
           String connStatsDesc = item.getTags().get(item.getTags().get(SERVICE_KEY));
           String baseName = Optional.ofNullable(item.getTags().get(SERVICE_KEY)).orElse(item.getName());
           String name = String.format(METRIC_NAME_FORMAT, CONN_PREFIX, baseName, connStatsDesc); 
           Long timestamp = item.getTimestamp();
           data.setUuid(name);
           data.setName(name);
           data.setMetric(countMetric(item.getFields().getValue()));
           data.setTimestamp(timestamp);
           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
           return data;
       }
       
		@Override
		protected String key() {
			return SERVICE_KEY;
		}

	   }
	/*
	 * HPM Time Series Data interface.<interface_name>.<status>|<size>|<down>|<ignored>|<buffer_misses>|<no_buffer>,<status deviceValue>|<size-data used by interface>|<count>
	 * <timestamp> 
	 * Where: interface_name is used to pass name of the interface status deviceValue is used to pass 1: Up 0: Down -1: Rx Only size-data used by interface are Bytes
	 * down: number of packet was transmitted when interface was in a down state. ignored: number of received packets ignored by the interface.(because buffering means, for example, the receiver ran low on resources)
	 * buffer_misses: occurs when Netmap attempts to notify a client associated with an interface that one or more new packets have been received but the client has not issued a system call to check for incoming packets.
	 * no_buffer: no buffer available.
	 */
	@Component
    static class InterfaceUsageService extends AbstractHpmService {
		/**
		 * Builds the uuid interface.<base>.<desc> with slashes replaced, and a separate display
		 * name from the interface_name tag. Each value becomes bytes, a status or a count.
		 */
		private static final String INT_NAME_PREFIX = "interface.";
		private static final String INT_KEY = "interface_name";
		private static final int ROUND_SCALE = 2;
		private static final String SIZE = "size";
		/**
		 * Display name used when interface_name is missing or empty.
		 */
		private static final String UN_NAME = "UNNAMED";
		private static final String SERVICE_KEY = "interface";

       @Autowired
       InterfaceUsageService(RetrofitProvider provider) {
           super(provider);
       }

       @Override
       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
           return retrofit.create(InterfaceUsageRepository.class)::getMetric;
       }
       
       @Override
       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
           DeviceMetricData data = new DeviceMetricData();
           // Two-step lookup: the interface tag value names the tag that holds the description.
           String interfaceDesc = item.getTags().get(item.getTags().get(SERVICE_KEY));
           String baseName = Optional.ofNullable(item.getTags().get(SERVICE_KEY)).orElse(item.getName());
           // Every slash in the whole composed string becomes an underscore, e.g. base eth1/2 with
           // description status gives interface.eth1_2.status.
           String name = String.format(METRIC_NAME_FORMAT, INT_NAME_PREFIX, baseName, interfaceDesc).replace("/", "_"); 
           Long timestamp = item.getTimestamp();
           String interfaceName = item.getTags().get(INT_KEY);
           // A null or empty interface_name becomes UNNAMED. A value made only of spaces is not
           // empty and is kept.
           interfaceName = (interfaceName != null && !"".equals(interfaceName)) ? interfaceName : UN_NAME;
           // Unlike most siblings, the uuid and the name differ here. Several items for one
           // interface can share a display name while their uuids stay distinct.
           data.setUuid(name);
           data.setName(interfaceName);
           data.setMetric(createMetric(item.getFields().getValue(), interfaceDesc));
           data.setTimestamp(timestamp);
           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
           return data;
       }
       
		@Override
		protected String key() {
			return SERVICE_KEY;
		}

		/**
		 * size is checked before status, so a description containing both is treated as bytes.
		 * Status values are rounded, truncated to int and mapped through
		 * InterfaceMetricStatus.getValueOf, so 1.0 gives 1. All other descriptions become COUNT.
		 */
		private DeviceMetricValue createMetric(Double value, String name) {
			NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();
			InterfaceStatusDeviceMetricValue status = new InterfaceStatusDeviceMetricValue();
			if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(SIZE)) {
				numericValue.setValue(Precision.round(value, ROUND_SCALE));
				numericValue.setUnit(DeviceMetricUnit.BYTE);
				return numericValue;
			} else if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(STATUS)) {
				status.setValue((int) Precision.round(value, ROUND_SCALE));
				status.setStatus(InterfaceMetricStatus.getValueOf(status.getValue()));
				return status;
			}
			return countMetric(value);
		}
	   }
	
	
    /*
   	 * HPM Time Series Data ntp_server.<status>,<deviceValue>|<server IP>|<count>
   	 * <timestamp>
   	 * Where: deviceValue: 1: Up, 0: Down
   	 * name: real IP address
   	 * Count: total number of servers configured by user
   	 */
      @Component
      static class NtpStatsUsageService extends AbstractHpmService {
		/**
		 * Names are ntp_server.<base>.<description>. The description is read directly from the
		 * description tag, with no two-step lookup.
		 */
		private static final String NTP_PREFIX = "ntp_server.";
		private static final String DESC = "description";
		private static final String SERVICE_KEY = "ntp_server";

          @Autowired
          NtpStatsUsageService(RetrofitProvider provider) {
              super(provider);
          }

          @Override
          protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
              return retrofit.create(NtpStatsUsageRepository.class)::getMetric;
          }
          
          @Override
          protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
              DeviceMetricData data = new DeviceMetricData();
              String ntpStatsDesc = item.getTags().get(DESC);
              String baseName = Optional.ofNullable(item.getTags().get(SERVICE_KEY)).orElse(item.getName());
              String name = String.format(METRIC_NAME_FORMAT, NTP_PREFIX, baseName, ntpStatsDesc); 
              Long timestamp = item.getTimestamp();
              data.setUuid(name);
              data.setName(name);
              // Every value is a COUNT, including status-like readings.
              data.setMetric(countMetric(item.getFields().getValue()));
              data.setTimestamp(timestamp);
              data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
              return data;
          }
          
      	@Override
  		protected String key() {
  			return SERVICE_KEY;
  		}
      }
      
      /*
      * HPM Time Series Data hit_count.<access controls>, <Count>
      * <timestamp>
      * Where: Count might be used to tag each access control rule with some counter value.
      */    
	   static class HitCountUsageService extends AbstractHpmService {
       /**
        * Names are hit_count.<hit_count tag>, and every value is a COUNT.
        */
       private static final String HITCOUNT_PREFIX = "hit_count.";
	   private static final String SERVICE_KEY = "hit_count";

      @Autowired
      HitCountUsageService(RetrofitProvider provider) {
          super(provider);
          }

      @Override
      protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
          return retrofit.create(HitCountUsageRepository.class)::getMetric;
      }
      
      @Override
      protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
          DeviceMetricData data = new DeviceMetricData();
          // Single lookup: the hit_count tag value is itself the description.
          String hitCountDesc = item.getTags().get(SERVICE_KEY);
          String name = String.format(FORMATER_TWO_LITERAL, HITCOUNT_PREFIX, hitCountDesc);
                 
          Long timestamp = item.getTimestamp();
          data.setUuid(name);
          data.setName(name);
          data.setMetric(countMetric(item.getFields().getValue()));
          data.setTimestamp(timestamp);
          data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
          return data;
      }
      
  	  @Override
  	  protected String key() {
  	   	return SERVICE_KEY;
  	   }
	  }
     
	   /*
	   * HPM Time Series Data route_stats.<routes>, <Count>
	   * <timestamp>
	   * Where: Count might be used to tag each route rule with some counter value.
	   */
	  @Component
	   static class RouteStatsUsageService extends AbstractHpmService {
	   	/**
	   	 * Names are route_stats.<base>.<desc>, and every value is a COUNT.
	   	 */
	   	private static final String ROUTE_PREFIX = "route_stats.";
	   	private static final String SERVICE_KEY = "route_stats";

	       @Autowired
	       RouteStatsUsageService(RetrofitProvider provider) {
	           super(provider);
	       }

	       @Override
	       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
	           return retrofit.create(RouteStatsUsageRepository.class)::getMetric;
	       }
	       
	       @Override
	       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
	           DeviceMetricData data = new DeviceMetricData();
	           // Two-step lookup: the route_stats tag value names the tag that holds the
	           // description.
	           String routeStatsDesc = item.getTags().get(item.getTags().get(SERVICE_KEY));
	           String baseName = Optional.ofNullable(item.getTags().get(SERVICE_KEY)).orElse(item.getName());
	           String name = String.format(METRIC_NAME_FORMAT, ROUTE_PREFIX, baseName, routeStatsDesc); 
	           Long timestamp = item.getTimestamp();
	           data.setUuid(name);
	           data.setName(name);
	           data.setMetric(countMetric(item.getFields().getValue()));
	           data.setTimestamp(timestamp);
	           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
	           return data;
	       }
	       
	   	@Override
		protected String key() {
			return SERVICE_KEY;
		}

	   }
      
      /*
       * HPM Time Series Data asp_drops.<type>, <Count>
       * <timestamp>
       * Where: Count might be used to tag each asp drop rule with some counter value.
       */
      @Component
      static class AspDropsUsageService extends AbstractHpmService {
      	/**
      	 * Names are asp_drops.<desc>, where desc comes from the two-step lookup. The intermediate
      	 * tag value does not appear in the name.
      	 */
      	private static final String ASPDROPS_PREFIX = "asp_drops.";
      	private static final String SERVICE_KEY = "asp_drops";

          @Autowired
          AspDropsUsageService(RetrofitProvider provider) {
              super(provider);
          }

          @Override
          protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
              return retrofit.create(AspDropsUsageRepository.class)::getMetric;
          }
          
          @Override
          protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
              DeviceMetricData data = new DeviceMetricData();
              String aspDropsDesc = item.getTags().get(item.getTags().get(SERVICE_KEY));
              // With tags asp_drops=reason and reason=no_route, the name is asp_drops.no_route. If
              // the second tag is missing, the name is asp_drops.null.
              String name = String.format(FORMATER_TWO_LITERAL, ASPDROPS_PREFIX, aspDropsDesc); 
              Long timestamp = item.getTimestamp();
              data.setUuid(name);
              data.setName(name);
              data.setMetric(countMetric(item.getFields().getValue()));
              data.setTimestamp(timestamp);
              data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
              return data;
          }
          
      	@Override
  		protected String key() {
  			return SERVICE_KEY;
  		}

      }

		/*
		 * HPM Time Series Data chassis_stats.<temperature>|<uptime>|<power_supply_status>|<supervisor_slot>|<supervisor_status>|<ntp_sync>,<deviceValue>|<uptime_duration>|<Count>
		 * <timestamp>
		 * Where: deviceValue: 1:Up 0:Down ntp_sync: 1: synchronised 0: not-synchronised
		 * power_supply_status: 0: No Power 1: Has Power
		 * up_time_duration : uptime in seconds
		 * supervisor_slot : supervisor slot number
		 * temperature : temperature in celsius
		 */
		@Component
		 static class ChassisStatsUsageService extends AbstractHpmService {
			/**
			 * Names are chassis_stats.<chassis_stats tag>, and the tag value selects a status
			 * value, CELSIUS, SECONDS or a count.
			 */
			private static final String CHASSIS_PREFIX = "chassis_stats.";
			private static final int ROUND_SCALE = 2;
			private static final String UPTIME = "uptime";
			private static final String TEMP = "temp";
	        private static final String SERVICE_KEY = "chassis_stats";

	       @Autowired
	       ChassisStatsUsageService(RetrofitProvider provider) {
	           super(provider);
	       }

	       @Override
	       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
	           return retrofit.create(ChassisStatsUsageRepository.class)::getMetric;
	       }
	       
	       @Override
	       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
	           DeviceMetricData data = new DeviceMetricData();
	           // Single lookup: the chassis_stats tag value serves as both the name suffix and the
	           // description.
	           String chassisStatsDesc = item.getTags().get(SERVICE_KEY);
	           String name = String.format(FORMATER_TWO_LITERAL, CHASSIS_PREFIX, chassisStatsDesc); 
	           Long timestamp = item.getTimestamp();
	           data.setUuid(name);
	           data.setName(name);
	           data.setMetric(createMetric(item.getFields().getValue(), chassisStatsDesc));
	           data.setTimestamp(timestamp);
	           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
	           return data;
	       }
	       
	       @Override
			protected String key() {
				return SERVICE_KEY;
			}

			/**
			 * Order matters: status is checked first, then temp, then uptime. For example,
			 * power_supply_status becomes a ChassisStatsStatusDeviceMetricValue, temperature at
			 * 45.678 gives 45.68 CELSIUS, uptime at 3600 gives 3600.0 SECONDS, and supervisor_slot
			 * falls through to COUNT.
			 */
			private DeviceMetricValue createMetric(Double value, String name) {
				NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();
				ChassisStatsStatusDeviceMetricValue status = new ChassisStatsStatusDeviceMetricValue();
				if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(STATUS)) {
					// The value is rounded and then truncated to int before being mapped through
					// ChassisStatsMetricStatus.getValueOf, so 0.4 gives 0.
					status.setValue((int) Precision.round(value, ROUND_SCALE));
					status.setStatus(ChassisStatsMetricStatus.getValueOf(status.getValue()));
					return status;
				} else if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(TEMP)) {
					numericValue.setValue(Precision.round(value, ROUND_SCALE));
					numericValue.setUnit(DeviceMetricUnit.CELSIUS);
					return numericValue;
				} else if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(UPTIME)) {
					numericValue.setValue(Precision.round(value, ROUND_SCALE));
					numericValue.setUnit(DeviceMetricUnit.SECONDS);
					return numericValue;
				}
				return countMetric(value);
			}
	       
	       
		 }
		
		/*
		 * HPM Time Series Data flow_offload_stats.<percent_offloaded|total_packets|offloaded_packets>,<Percentage>
		 * <timestamp>
		 * Where: Percentage: Value between 0 and 100
		 */
		@Component
		static class FlowOffloadStatsUsageService extends AbstractHpmService {
			/**
			 * Names are flow_offload_stats.<tag>. percent_offloaded is a percentage, and other
			 * values such as packet totals are counts.
			 */
			private static final String FLOWOFFLOADSTATS_PREFIX = "flow_offload_stats.";
			private static final String PERCENT_OFFLOAD = "percent_offloaded";
			private static final String SERVICE_KEY = "flow_offload_stats";

			@Autowired
			FlowOffloadStatsUsageService(RetrofitProvider provider) {
				super(provider);
			}

			@Override
			protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
				return retrofit.create(FlowOffloadStatsUsageRepository.class)::getMetric;
			}

			@Override
			protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
				DeviceMetricContainer model = new DeviceMetricContainer();
				DeviceMetricData data = new DeviceMetricData();
				String name = String.format(FORMATER_TWO_LITERAL, FLOWOFFLOADSTATS_PREFIX, item.getTags().get(SERVICE_KEY));
				Long timestamp = item.getTimestamp();
				data.setUuid(name);
				data.setName(name);
				// The unit is decided from the raw tag value, not from the prefixed name.
				data.setMetric(createMetric(item.getFields().getValue(), item.getTags().get(SERVICE_KEY)));
				data.setTimestamp(timestamp);
				data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
				model.getData().add(data);
				return data;
			}

			@Override
			protected String key() {
				return SERVICE_KEY;
			}

			/**
			 * For example, percent_offloaded at 33.333 gives 33.33 PERCENTAGE, and total_packets
			 * at 1500 gives 1500.0 COUNT.
			 */
			private DeviceMetricValue createMetric(Double value, String name) {
				if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(PERCENT_OFFLOAD)) {
					return percentageMetric(value);
				}
				return countMetric(value);
			}
		}
		
		/*
		 * HPM Time Series Data sse_connector_states.<compliancestatus>|<task_status>|<state>,<deviceValue>
		 * <timestamp>
		 * Where: deviceValue Could be below mentioned values
		 * compliancestatus: 0: unqualified 1:compliant
		 * task_status: 0:pending 1:in progress 2:completed
		 * state: 0: down 1: running
		 */
		@Component
	    static class SseConnectorStatesUsageService extends AbstractHpmService {
			/**
			 * Names are sse_connector_states.<tag>. Descriptions containing status become
			 * SseConnectorStatesDeviceMetricValue, and all others are counts.
			 */
			private static final String SSE_CONNECTOR_PREFIX = "sse_connector_states.";
	        private static final String SERVICE_KEY = "sse_connector_states";

	       @Autowired
	       SseConnectorStatesUsageService(RetrofitProvider provider) {
	           super(provider);
	       }

	       @Override
	       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
	           return retrofit.create(SseConnectorStatesUsageRepository.class)::getMetric;
	       }
	       
	       @Override
	       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
	           DeviceMetricData data = new DeviceMetricData();
	           String sseDesc = item.getTags().get(SERVICE_KEY);
	           String name = String.format(FORMATER_TWO_LITERAL, SSE_CONNECTOR_PREFIX, sseDesc); 
	           Long timestamp = item.getTimestamp();
	           data.setUuid(name);
	           data.setName(name);
	           data.setMetric(createMetric(item.getFields().getValue(), sseDesc));
	           data.setTimestamp(timestamp);
	           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
	           return data;
	       }
	       
	       @Override
			protected String key() {
				return SERVICE_KEY;
			}

			/**
			 * ROUND_SCALE here is the inherited value 2, since this class declares none.
			 * compliancestatus at 1.0 gives the status value 1. task_status also contains status
			 * and takes the same path, while state does not and becomes COUNT.
			 */
			private DeviceMetricValue createMetric(Double value, String name) {
				if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(STATUS)) {
					SseConnectorStatesDeviceMetricValue status = new SseConnectorStatesDeviceMetricValue();
					status.setValue((int) Precision.round(value, ROUND_SCALE));
					status.setStatus(SseConnectorStatesMetricStatus.getValueOf(status.getValue()));
					return status;
				}
				return countMetric(value);
			}

	    }
		
		/*
		 * HPM Time Series Data xtls_counters.<client_client_hello_version_total|server_server_hello_version_established_total>,<Count>
		 * <timestamp>
		 * Where: Count might be used to tag each client or server with some counter value
		 */
		@Component
	    static class XtlsCountersUsageService extends AbstractHpmService {
			/**
			 * Names are xtls_counters.<base>.<desc>, and every value is a COUNT.
			 */
			private static final String XTLS_COUNTERS_PREFIX = "xtls_counters.";
	        private static final String SERVICE_KEY = "xtls_counters";

	       @Autowired
	       XtlsCountersUsageService(RetrofitProvider provider) {
	           super(provider);
	       }

	       @Override
	       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
	           return retrofit.create(XtlsCountersUsageRepository.class)::getMetric;
	       }
	       
	       @Override
	       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
	           DeviceMetricData data = new DeviceMetricData();
	           // Two-step lookup: the xtls_counters tag value names the tag that holds the
	           // description.
	           String xtlsCountersDesc = item.getTags().get(item.getTags().get(SERVICE_KEY));
	           String baseName = Optional.ofNullable(item.getTags().get(SERVICE_KEY)).orElse(item.getName());
	           String name = String.format(METRIC_NAME_FORMAT, XTLS_COUNTERS_PREFIX, baseName, xtlsCountersDesc); 
	           Long timestamp = item.getTimestamp();
	           data.setUuid(name);
	           data.setName(name);
	           data.setMetric(countMetric(item.getFields().getValue()));
	           data.setTimestamp(timestamp);
	           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
	           return data;
	       }
	       
	       @Override
			protected String key() {
				return SERVICE_KEY;
			}

	    }
		
		/*
		 * HPM Time Series Data amp_connection_states.<compliancestatus>|<task_status>|<state>,<deviceValue>
		 * <timestamp>
		 * Where: compliancestatus: 0: unqualified 1:compliant
		 * task_status: 0:pending 1:in progress 2:completed
		 * state: 0: down 1: running
		 */
		@Component
	    static class AmpConnectionStatesUsageService extends AbstractHpmService {
			/**
			 * Names are amp_connection_states.<tag>. Descriptions containing status become
			 * AmpConnectionStatesDeviceMetricValue, and all others are counts.
			 */
			private static final String AMP_CONNECTION_PREFIX = "amp_connection_states.";
	        private static final String SERVICE_KEY = "amp_connection_states";

	       @Autowired
	       AmpConnectionStatesUsageService(RetrofitProvider provider) {
	           super(provider);
	       }

	       @Override
	       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
	           return retrofit.create(AmpConnectionStatesUsageRepository.class)::getMetric;
	       }
	       
	       @Override
	       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
	           DeviceMetricData data = new DeviceMetricData();
	           String ampConnDesc = item.getTags().get(SERVICE_KEY);
	           String name = String.format(FORMATER_TWO_LITERAL, AMP_CONNECTION_PREFIX, ampConnDesc); 
	           Long timestamp = item.getTimestamp();
	           data.setUuid(name);
	           data.setName(name);
	           data.setMetric(createMetric(item.getFields().getValue(), ampConnDesc));
	           data.setTimestamp(timestamp);
	           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
	           return data;
	       }
	       
	       @Override
			protected String key() {
				return SERVICE_KEY;
			}

			/**
			 * Uses the inherited ROUND_SCALE of 2. compliancestatus or task_status at 2.0 gives
			 * the int 2, which is mapped through AmpConnectionStatesMetricStatus.getValueOf, while
			 * state becomes COUNT.
			 */
			private DeviceMetricValue createMetric(Double value, String name) {
				if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(STATUS)) {
					AmpConnectionStatesDeviceMetricValue status = new AmpConnectionStatesDeviceMetricValue();
					status.setValue((int) Precision.round(value, ROUND_SCALE));
					status.setStatus(AmpConnectionStatesMetricStatus.getValueOf(status.getValue()));
					return status;
				}
				return countMetric(value);
			}

	    }
		
		/*
		 * HPM Time Series Data amp_threat_grid_connection_states.<compliancestatus>|<task_status>|<state>,<deviceValue>
		 * <timestamp>
		 * Where: compliancestatus: 0: unqualified 1:compliant
		 * task_status: 0:pending 1:in progress 2:completed
		 * state: 0: down 1: running
		 */
		@Component
	    static class AmpThreatGridConnectionStatesUsageService extends AbstractHpmService {
			/**
			 * Names are amp_threat_grid_connection_states.<tag>. Descriptions containing status
			 * become AmpThreatGridConnectionStatesDeviceMetricValue, and all others are counts.
			 */
			private static final String AMP_THREAT_GRID_CONNECTION_PREFIX = "amp_threat_grid_connection_states.";
	        private static final String SERVICE_KEY = "amp_threat_grid_connection_states";

	       @Autowired
	       AmpThreatGridConnectionStatesUsageService(RetrofitProvider provider) {
	           super(provider);
	       }

	       @Override
	       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
	           return retrofit.create(AmpThreatGridConnectionStatesUsageRepository.class)::getMetric;
	       }
	       
	       @Override
	       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
	           DeviceMetricData data = new DeviceMetricData();
	           String ampThreatDesc = item.getTags().get(SERVICE_KEY);
	           String name = String.format(FORMATER_TWO_LITERAL, AMP_THREAT_GRID_CONNECTION_PREFIX, ampThreatDesc); 
	           Long timestamp = item.getTimestamp();
	           data.setUuid(name);
	           data.setName(name);
	           data.setMetric(createMetric(item.getFields().getValue(), ampThreatDesc));
	           data.setTimestamp(timestamp);
	           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
	           return data;
	       }
	       
	       @Override
			protected String key() {
				return SERVICE_KEY;
			}

			/**
			 * Same selection as the sibling connection-state services, using the inherited
			 * ROUND_SCALE. For example, task_status at 0.0 gives the int 0 and a status from
			 * AmpThreatGridConnectionStatesMetricStatus.getValueOf.
			 */
			private DeviceMetricValue createMetric(Double value, String name) {
				if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(STATUS)) {
					AmpThreatGridConnectionStatesDeviceMetricValue status = new AmpThreatGridConnectionStatesDeviceMetricValue();
					status.setValue((int) Precision.round(value, ROUND_SCALE));
					status.setStatus(AmpThreatGridConnectionStatesMetricStatus.getValueOf(status.getValue()));
					return status;
				}
				return countMetric(value);
			}

	       
	    }
		 
		/*
		 * HPM Time Series Data snort3_perfstats.disk_free_space|disk_total_space|inodes_free|avg_heap_used|max_heap_used|pole_veriables,<Count>
		 * <timestamp>
		 * Where: Count could be below mentioned values
		 * disk_free_space: kb
		 * disk_total_space: kb
		 * avg_heap_used: kb
		 * max_heap_used: kb
		 * pole_veriables: number of poll variables
		 */
		@Component
	    static class Snort3PerfStatsUsageService extends AbstractHpmService {
			/**
			 * Names are snort3_perfstats.<tag>. Every value is a COUNT whatever quantity it
			 * measures, so sizes are not marked as bytes.
			 */
			private static final String SNORT3_PERF_STATS_PREFIX = "snort3_perfstats.";
	        private static final String SERVICE_KEY = "snort3_perfstats";

	       @Autowired
	       Snort3PerfStatsUsageService(RetrofitProvider provider) {
	           super(provider);
	       }

	       @Override
	       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
	           return retrofit.create(Snort3PerfStatsUsageRepository.class)::getMetric;
	       }
	       
	       @Override
	       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
	           DeviceMetricData data = new DeviceMetricData();
	           // Single lookup: the snort3_perfstats tag value is itself the description.
	           String snort3PerfStatsDesc = item.getTags().get(SERVICE_KEY);
	           String name = String.format(FORMATER_TWO_LITERAL, SNORT3_PERF_STATS_PREFIX, snort3PerfStatsDesc); 
	           Long timestamp = item.getTimestamp();
	           data.setUuid(name);
	           data.setName(name);
	           data.setMetric(countMetric(item.getFields().getValue()));
	           data.setTimestamp(timestamp);
	           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
	           return data;
	       }
	       
	       @Override
			protected String key() {
				return SERVICE_KEY;
			}

	    }
		
		/*
		 * HPM Time Series Data vpn.<ipsecstats>,<Count>
		 * <timestamp>
		 * Where: Count might be used to tag each ipsec Tunnel with some counter value
		 */
	    @Component
		 static class VpnUsageService extends AbstractHpmService {
	       /**
	        * Names are vpn.<vpn tag>, and every value is a COUNT. A missing tag gives vpn.null.
	        */
	       private static final String VPN_PREFIX = "vpn.";
	       private static final String SERVICE_KEY = "vpn";

	       @Autowired
	       VpnUsageService(RetrofitProvider provider) {
	           super(provider);
	       }

	       @Override
	       protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
	           return retrofit.create(VpnUsageRepository.class)::getMetric;
	       }
	       
	       @Override
	       protected DeviceMetricData convertResponseItem(HpmResponse.EntityWrapper<MetricValueEntity> item) {
	           DeviceMetricData data = new DeviceMetricData();
	           String name = String.format(FORMATER_TWO_LITERAL, VPN_PREFIX, item.getTags().get(SERVICE_KEY));
	           Long timestamp = item.getTimestamp();
	           data.setUuid(name);
	           data.setName(name);
	           data.setMetric(countMetric(item.getFields().getValue()));
	           data.setTimestamp(timestamp);
	           data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));
	           return data;
	       }
	       
	       @Override
			protected String key() {
				return SERVICE_KEY;
			}

		 }
}
