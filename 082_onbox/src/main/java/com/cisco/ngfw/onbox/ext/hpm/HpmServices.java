/*
 * Turns metric items fetched over HTTP into DeviceMetricContainer rows, with one service subclass
 * per metric family: CPU, memory, snort, critical processes, disk, deployed configuration,
 * connections and interfaces. Each call to getMetric builds a Retrofit client for the service's
 * baseUrl and registers that subclass's convertResponse as the converter for an
 * HpmResponse<MetricValueEntity> body. It then executes the call chosen by the subclass's
 * getMetricSupplier. Each converter walks the items in order, builds a dotted name or uuid from
 * item tags, rounds the value to two decimals and picks a unit or status type from the description
 * text.
 */
package com.cisco.ngfw.onbox.ext.hpm;

import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.ext.hpm.HpmModels.MetricValueEntity;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.ConnectionStatsUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.CpuUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.CriticalProcessUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.DeployConfigUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.DiskStatsUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.InterfaceUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.MemoryUsageRepository;
import com.cisco.ngfw.onbox.ext.hpm.HpmRepositories.SnortUsageRepository;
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
import com.cisco.ngfw.onbox.retrofit.RetrofitProvider;
import com.cisco.ngfw.utils.RetrofitUtils;
import com.google.common.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Precision;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Retrofit;

class HpmServices {

	/**
	 * Template for the services: subclasses supply only the repository call and the item-to-row
	 * mapping, and getMetric ties the two together.
	 */
	static abstract class AbstractHpmService {

		/**
		 * The logger is bound to AbstractHpmService.class, so errors from every subclass are
		 * logged under that one name.
		 */
		protected Logger logger = LoggerFactory.getLogger(AbstractHpmService.class);

		protected String baseUrl;

		/**
		 * Joins four values with no separator of its own, so callers pass DOT explicitly;
		 * String.format writes a null argument as the text null.
		 */
		protected static final String FORMATER_FOUR_LITERAL = "%s%s%s%s";

		protected static final String FORMATER_TWO_LITERAL = "%s%s";

		private RetrofitProvider retrofitProvider;

		/**
		 * baseUrl is stored as given and is only used when getMetric builds a client; nothing is
		 * checked here.
		 */
		AbstractHpmService(String baseUrl, RetrofitProvider retrofitProvider) {
			this.baseUrl = baseUrl;
			this.retrofitProvider = retrofitProvider;
		}

		/**
		 * A fresh Retrofit instance, with its converter, is built on every call. The converter is
		 * keyed to DeviceMetricContainer and parses the body as HpmResponse<MetricValueEntity>, so
		 * each repository method must return Call<DeviceMetricContainer>. Any exception thrown
		 * inside the try block is logged and replaced with an ApplicationException carrying
		 * GENERAL.HPMServerUnavailable and no arguments; the original exception appears only in
		 * the log.
		 */
		public DeviceMetricContainer getMetric() throws ApplicationException {
			try {
				// The anonymous TypeToken subclass keeps the generic argument, which a plain class
				// literal would erase.
				Type responseType = new TypeToken<HpmResponse<MetricValueEntity>>() {
				}.getType();
				Retrofit retrofit = 
						retrofitProvider.forBaseUrl(baseUrl)
							.addResponseConverter(DeviceMetricContainer.class, responseType, this::convertResponse)
							.build();
				
				// get() on the supplier creates the Call from the repository proxy, and
				// RetrofitUtils.execute then runs it.
				DeviceMetricContainer metricValues = RetrofitUtils.execute(getMetricSupplier(retrofit).get());
				return metricValues;
			} catch (Exception ioe) {
				logger.error("Unable to get Object ", ioe);
				throw new ApplicationException("GENERAL.HPMServerUnavailable", new String[] {});
			}
		}

		/**
		 * Subclasses return a method reference to the repository's getMetric, so the Call is only
		 * created when getMetric asks for it.
		 */
		protected abstract Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit);

		/**
		 * Receives the parsed body and must return a container even when the body has no items.
		 */
		protected abstract DeviceMetricContainer convertResponse(HpmResponse<MetricValueEntity> response);
	}

	static class CpuUsageService extends AbstractHpmService {
		private static final String CPU_NAME_PREFIX = "cpu.";
		private static final String CPU_TAG = "cpu";
		private static final String PROCESS_TAG = "process";
		private static final int ROUND_SCALE = 2;

		CpuUsageService(String baseUrl, RetrofitProvider retrofitProvider) {
			super(baseUrl, retrofitProvider);
		}

		@Override
		protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
			return retrofit.create(CpuUsageRepository.class)::getMetric;
		}

		@Override
		protected DeviceMetricContainer convertResponse(HpmResponse<MetricValueEntity> response) {
			DeviceMetricContainer model = new DeviceMetricContainer();

			if (response.getItems() != null) {
				response.getItems().forEach(item -> {
					DeviceMetricData data = new DeviceMetricData();
					// The formatted name is lower-cased, and the zero-stripping pattern only
					// matches where cpu is directly followed by zeros. A tag of cpu007 gives
					// cpu.cpu007 and then cpu.cpu7, while a tag of 007 leaves cpu.007 unchanged.
					// The lookahead keeps one digit, so cpu00 becomes cpu0. A missing cpu tag
					// gives cpu.null.
					String name = String.format(FORMATER_TWO_LITERAL, CPU_NAME_PREFIX, item.getTags().get(CPU_TAG));
					Long timestamp = item.getTimestamp();

					// strip leading zeros from the cpu number, e.g. "cpu007" -> "cpu7"
					name = name.toLowerCase().replaceFirst("cpu0+(?=\\d+)", "cpu");

					// uuid and name are the same normalized string.
					data.setUuid(name);
					data.setName(name);
					// The process tag must be a String or the cast throws. A missing tag leaves
					// process null; any other value is mapped through DeviceMetricProcess.getValue
					// and stored as its string form.
					String process = (String) item.getTags().get(PROCESS_TAG);
					
					process = ((process != null) ? String.valueOf((DeviceMetricProcess.getValue(process))) : null);
					data.setProcess(process);
					data.setMetric(createMetricValue(item.getFields().getValue()));
					// The timestamp is stored raw and also as a string formatted by DateUtils.
					data.setTimestamp(timestamp);
					data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));

					model.getData().add(data);
				});
			}

			return model;
		}

		/**
		 * Rounds half up to two decimals, so 37.456 becomes 37.46, and labels every CPU value as a
		 * percentage.
		 */
		private NumericDeviceMetricValue createMetricValue(Double value) {
			NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();
			numericValue.setValue(Precision.round(value, ROUND_SCALE));
			numericValue.setUnit(DeviceMetricUnit.PERCENTAGE);
			return numericValue;
		}
	}

	static class MemoryUsageService extends AbstractHpmService {
		private static final String MEM_NAME_PREFIX = "mem.";
		private static final String MEM_TAG = "mem";
		private static final int ROUND_SCALE = 2;
		private static final String DESCRIPTION = "used_percentage";

		MemoryUsageService(String baseUrl, RetrofitProvider retrofitProvider) {
			super(baseUrl, retrofitProvider);
		}

		@Override
		protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
			return retrofit.create(MemoryUsageRepository.class)::getMetric;
		}

		@Override
		protected DeviceMetricContainer convertResponse(HpmResponse<MetricValueEntity> response) {
			DeviceMetricContainer model = new DeviceMetricContainer();

			if (response.getItems() != null) {
				response.getItems().forEach(item -> {
					DeviceMetricData data = new DeviceMetricData();
					// For example, a mem tag of used_percentage gives mem.used_percentage.
					String name = String.format(FORMATER_TWO_LITERAL, MEM_NAME_PREFIX, item.getTags().get(MEM_TAG));
					Long timestamp = item.getTimestamp();

					data.setUuid(name);
					data.setName(name);
					data.setMetric(createMetricValue(item.getFields().getValue(), name));
					data.setTimestamp(timestamp);
					data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));

					model.getData().add(data);
				});
			}
			return model;
		}

		/**
		 * The name always starts with mem., so the blank check cannot fail here and only the
		 * substring decides. Case is ignored: mem.used_percentage is a percentage, and any other
		 * name, such as mem.total, is in bytes.
		 */
		private DeviceMetricValue createMetricValue(Double value, String name) {
			NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();

			if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(DESCRIPTION)) {
				numericValue.setValue(Precision.round(value, ROUND_SCALE));
				numericValue.setUnit(DeviceMetricUnit.PERCENTAGE);
				return numericValue;
			}
			numericValue.setValue(Precision.round(value, ROUND_SCALE));
			numericValue.setUnit(DeviceMetricUnit.BYTE);
			return numericValue;
		}
	}

	static class SnortUsageService extends AbstractHpmService {
		private static final String SNORT_NAME_PREFIX = "snort.";
		private static final String SNORT_TAG = "snort";
		private static final String DOT = ".";
		private static final int ROUND_SCALE = 2;
		private static final String SNORT_DESCRIPTION = "queue_util";

		SnortUsageService(String baseUrl, RetrofitProvider retrofitProvider) {
			super(baseUrl, retrofitProvider);
		}

		@Override
		protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
			return retrofit.create(SnortUsageRepository.class)::getMetric;
		}

		@Override
		protected DeviceMetricContainer convertResponse(HpmResponse<MetricValueEntity> response) {
			DeviceMetricContainer model = new DeviceMetricContainer();

			if (response.getItems() != null) {
				response.getItems().forEach(item -> {
					DeviceMetricData data = new DeviceMetricData();
					// the description is stored under the tag named by the snort tag's value
					Object snortDesc = item.getTags().get(item.getTags().get(SNORT_TAG));

					// With tags snort=inst1 and inst1=queue_util the name is
					// snort.inst1.queue_util; without the indirect description it is just
					// snort.inst1. The orElse string is built in both cases.
					String name = Optional.ofNullable(snortDesc).map(
							s -> String.format(FORMATER_FOUR_LITERAL, SNORT_NAME_PREFIX, item.getTags().get(SNORT_TAG), DOT, snortDesc))
							.orElse(String.format(FORMATER_TWO_LITERAL, SNORT_NAME_PREFIX, item.getTags().get(SNORT_TAG)));
					Long timestamp = item.getTimestamp();

					data.setUuid(name);
					data.setName(name);
					data.setMetric(createMetricValue(item.getFields().getValue(), name));
					data.setTimestamp(timestamp);
					data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));

					model.getData().add(data);
				});
			}

			return model;
		}

		/**
		 * Tests the whole name, so queue_util anywhere, including inside the snort tag value,
		 * selects percentage; everything else is a count.
		 */
		private DeviceMetricValue createMetricValue(Double value, String name) {
			NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();

			if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(SNORT_DESCRIPTION)) {
				numericValue.setValue(Precision.round(value, ROUND_SCALE));
				numericValue.setUnit(DeviceMetricUnit.PERCENTAGE);
				return numericValue;
			}
			numericValue.setValue(Precision.round(value, ROUND_SCALE));
			numericValue.setUnit(DeviceMetricUnit.COUNT);
			return numericValue;
		}
	}

	static class CriticalProcessUsageService extends AbstractHpmService {
		private static final String CRIT_PROC_PREFIX = "critical_process.";
		private static final String CRIT_PROC_KEY = "critical_process";
		private static final String DOT = ".";
		private static final int ROUND_SCALE = 2;
		private static final String CPU = "cpu";
		private static final String MEM = "mem";
		private static final String STATUS = "status";

		private static final String UPTIME = "uptime";

		CriticalProcessUsageService(String baseUrl, RetrofitProvider retrofitProvider) {
			super(baseUrl, retrofitProvider);
		}

		@Override
		protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
			return retrofit.create(CriticalProcessUsageRepository.class)::getMetric;
		}

		@Override
		protected DeviceMetricContainer convertResponse(HpmResponse<MetricValueEntity> response) {
			DeviceMetricContainer model = new DeviceMetricContainer();

			if (response.getItems() != null) {
				response.getItems().forEach(item -> {
					DeviceMetricData data = new DeviceMetricData();
					// The description is found indirectly: the value of the critical_process tag
					// names another tag, and that tag's value is the description.
					Object criticalProcessDesc = item.getTags().get(item.getTags().get(CRIT_PROC_KEY));

					// The middle part falls back to the item name when the critical_process tag is
					// missing. A missing description is written as null, e.g.
					// critical_process.p1.null.
					String name = String.format(FORMATER_FOUR_LITERAL, CRIT_PROC_PREFIX,
							Optional.ofNullable(item.getTags().get(CRIT_PROC_KEY)).orElse(item.getName()), DOT, criticalProcessDesc);
					Long timestamp = item.getTimestamp();

					data.setUuid(name);
					data.setName(name);
					// Only the description, not the built name, is passed in, so the process name
					// itself cannot steer the choice of unit.
					data.setMetric(
							createMetricValue(item.getFields().getValue(), (criticalProcessDesc != null) ? criticalProcessDesc.toString() : null));
					data.setTimestamp(timestamp);
					data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));

					model.getData().add(data);
				});
			}

			return model;
		}

		/**
		 * Checks run in a fixed order and the first match wins: status, then cpu, then mem, then
		 * uptime, otherwise count. A description such as cpu_status therefore yields a status
		 * value, not a percentage. A null or blank description skips every check and gives a
		 * count.
		 */
		private DeviceMetricValue createMetricValue(Double value, String name) {
			NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();
			CriticalProcessStatusDeviceMetricValue status = new CriticalProcessStatusDeviceMetricValue();

			if (StringUtils.isNoneBlank(name)) {
				if (name.toLowerCase().contains(STATUS)) {
					// The rounded double is cast to int, which truncates toward zero: 1.999 rounds
					// to 2.0 and stays 2, while 1.4 becomes 1. The integer code is then mapped to
					// CriticalProcessMetricStatus.
					status.setValue((int) Precision.round(value, ROUND_SCALE));
					status.setStatus(CriticalProcessMetricStatus.getValueOf(status.getValue()));
					return status;
				}
			}

			if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(CPU)) {
				numericValue.setValue(Precision.round(value, ROUND_SCALE));
				numericValue.setUnit(DeviceMetricUnit.PERCENTAGE);
				return numericValue;
			}

			if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(MEM)) {
				numericValue.setValue(Precision.round(value, ROUND_SCALE));
				numericValue.setUnit(DeviceMetricUnit.BYTE);
				return numericValue;
			}

			// Uptime values are labelled as seconds and rounded like the other values.
			if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(UPTIME)) {
				numericValue.setValue(Precision.round(value, ROUND_SCALE));
				numericValue.setUnit(DeviceMetricUnit.SECONDS);
				return numericValue;
			}
			numericValue.setValue(Precision.round(value, ROUND_SCALE));
			numericValue.setUnit(DeviceMetricUnit.COUNT);
			return numericValue;

		}
	}

	static class DiskStatsUsageService extends AbstractHpmService {
		private static final String DISKSTATS_PREFIX = "disk_stats.";
		private static final String DISKSTATS_KEY = "disk_stats";
		private static final int ROUND_SCALE = 2;
		private static final String DOT = ".";
		private static final String DISK_DESCRIPTION = "used_percentage";
		private static final String MOUNTED_ON_TAG = "mounted_on";

		DiskStatsUsageService(String baseUrl, RetrofitProvider retrofitProvider) {
			super(baseUrl, retrofitProvider);
		}

		@Override
		protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
			return retrofit.create(DiskStatsUsageRepository.class)::getMetric;
		}

		@Override
		protected DeviceMetricContainer convertResponse(HpmResponse<MetricValueEntity> response) {
			DeviceMetricContainer model = new DeviceMetricContainer();

			if (response.getItems() != null) {
				response.getItems().forEach(item -> {
					DeviceMetricData data = new DeviceMetricData();
					// Uses the same indirect lookup: the disk_stats tag value names the tag that
					// holds the description.
					Object diskStatsDesc = item.getTags().get(item.getTags().get(DISKSTATS_KEY));

					// Tags disk_stats=d1 and d1=used_percentage give
					// disk_stats.d1.used_percentage; with no disk_stats tag the item name is used
					// instead.
					String name = String.format(FORMATER_FOUR_LITERAL, DISKSTATS_PREFIX,
							Optional.ofNullable(item.getTags().get(DISKSTATS_KEY)).orElse(item.getName()), DOT, diskStatsDesc);
					Long timestamp = item.getTimestamp();

					data.setUuid(name);
					data.setName(name);

					// The mounted_on tag must be a String or the cast throws; a missing tag stores
					// null.
					String mounted_on = (String) item.getTags().get(MOUNTED_ON_TAG);
					data.setMountedOn(mounted_on);

					data.setMetric((createMetricValue(item.getFields().getValue(), (diskStatsDesc != null) ? (diskStatsDesc.toString()) : null)));
					data.setTimestamp(timestamp);
					data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));

					model.getData().add(data);
				});
			}
			return model;
		}

		/**
		 * Only the description is tested, not the full name. used_percentage gives a percentage;
		 * any other or missing description is treated as bytes.
		 */
		private DeviceMetricValue createMetricValue(Double value, String name) {
			NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();

			if (StringUtils.isNoneBlank(name)) {
				if (name.toLowerCase().contains(DISK_DESCRIPTION)) {
					numericValue.setValue(Precision.round(value, ROUND_SCALE));
					numericValue.setUnit(DeviceMetricUnit.PERCENTAGE);
					return numericValue;
				}
			}
			numericValue.setValue(Precision.round(value, ROUND_SCALE));
			numericValue.setUnit(DeviceMetricUnit.BYTE);
			return numericValue;
		}
	}

	static class DeployConfigUsageService extends AbstractHpmService {
		private static final String DEPCON_PREFIX = "deployed_configuration.";
		private static final String DEPCON_KEY = "deployed_configuration";
		private static final int ROUND_SCALE = 2;

		DeployConfigUsageService(String baseUrl, RetrofitProvider retrofitProvider) {
			super(baseUrl, retrofitProvider);
		}

		@Override
		protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
			return retrofit.create(DeployConfigUsageRepository.class)::getMetric;
			
		}

		@Override
		protected DeviceMetricContainer convertResponse(HpmResponse<MetricValueEntity> response) {
			DeviceMetricContainer model = new DeviceMetricContainer();

			if (response.getItems() != null) {
				response.getItems().forEach(item -> {
					DeviceMetricData data = new DeviceMetricData();

					// Two-part name with no description, deployed_configuration.<tag or item
					// name>, so items with the same tag value get the same uuid.
					String name = String.format(FORMATER_TWO_LITERAL, DEPCON_PREFIX,
							Optional.ofNullable(item.getTags().get(DEPCON_KEY)).orElse(item.getName()));
					Long timestamp = item.getTimestamp();

					data.setUuid(name);
					data.setName(name);
					data.setMetric(createMetricValue(item.getFields().getValue()));
					data.setTimestamp(timestamp);
					data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));

					model.getData().add(data);
				});
			}
			return model;
		}

		/**
		 * Every deployed-configuration value is a count rounded to two decimals.
		 */
		private DeviceMetricValue createMetricValue(Double value) {
			NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();
			numericValue.setValue(Precision.round(value, ROUND_SCALE));
			numericValue.setUnit(DeviceMetricUnit.COUNT);
			return numericValue;
		}
	}

	static class ConnectionStatsUsageService extends AbstractHpmService {
		private static final String CONN_PREFIX = "conn_stats.";
		private static final String CONN_KEY = "conn_stats";
		private static final String DOT = ".";
		private static final int ROUND_SCALE = 2;

		ConnectionStatsUsageService(String baseUrl, RetrofitProvider retrofitProvider) {
			super(baseUrl, retrofitProvider);
		}

		@Override
		protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
			return retrofit.create(ConnectionStatsUsageRepository.class)::getMetric;
		}

		@Override
		protected DeviceMetricContainer convertResponse(HpmResponse<MetricValueEntity> response) {
			DeviceMetricContainer model = new DeviceMetricContainer();

			if (response.getItems() != null) {
				response.getItems().forEach(item -> {
					DeviceMetricData data = new DeviceMetricData();
					// Here the description only shapes the name; the unit is COUNT whatever it
					// says.
					Object connStatsDesc = item.getTags().get(item.getTags().get(CONN_KEY));

					// A missing description still leaves the trailing dot and text, e.g.
					// conn_stats.c1.null.
					String name = String.format(FORMATER_FOUR_LITERAL, CONN_PREFIX,
							Optional.ofNullable(item.getTags().get(CONN_KEY)).orElse(item.getName()), DOT, connStatsDesc);
					Long timestamp = item.getTimestamp();

					data.setUuid(name);
					data.setName(name);
					data.setMetric(createMetricValue(item.getFields().getValue()));
					data.setTimestamp(timestamp);
					data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));

					model.getData().add(data);
				});
			}

			return model;
		}

		private DeviceMetricValue createMetricValue(Double value) {
			NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();
			numericValue.setValue(Precision.round(value, ROUND_SCALE));
			numericValue.setUnit(DeviceMetricUnit.COUNT);
			return numericValue;
		}
	}

	static class InterfaceUsageService extends AbstractHpmService {
		private static final String INT_NAME_PREFIX = "interface.";
		private static final String INT_TAG = "interface";
		private static final String INT_KEY = "interface_name";
		private static final String DOT = ".";
		private static final int ROUND_SCALE = 2;
		private static final String STATUS = "status";
		private static final String SIZE = "size";
		private static final String UN_NAME = "UNNAMED";

		InterfaceUsageService(String baseUrl, RetrofitProvider retrofitProvider) {
			super(baseUrl, retrofitProvider);
		}

		@Override
		protected Supplier<Call<DeviceMetricContainer>> getMetricSupplier(Retrofit retrofit) {
			return retrofit.create(InterfaceUsageRepository.class)::getMetric;
		}

		@Override
		protected DeviceMetricContainer convertResponse(HpmResponse<MetricValueEntity> response) {
			DeviceMetricContainer model = new DeviceMetricContainer();

			if (response.getItems() != null) {
				response.getItems().forEach(item -> {
					DeviceMetricData data = new DeviceMetricData();
					// The value of the interface tag names the tag that describes the metric. The
					// slash replacement applies to the whole formatted string, description
					// included, so an interface Ethernet1/1 gives
					// interface.Ethernet1_1.<description>.
					Object interfaceDesc = item.getTags().get(item.getTags().get(INT_TAG));

					// slashes in interface names are not allowed in the uuid
					String name = String.format(FORMATER_FOUR_LITERAL, INT_NAME_PREFIX,
							Optional.ofNullable(item.getTags().get(INT_TAG)).orElse(item.getName()), DOT, interfaceDesc).replace("/", "_");
					Long timestamp = item.getTimestamp();

					// The display name comes from interface_name and is separate from the uuid. It
					// must be a String; null or empty falls back to UNNAMED, while a
					// whitespace-only name is kept as it is.
					String interfaceName = (String) item.getTags().get(INT_KEY);

					interfaceName = (interfaceName != null && !"".equals(interfaceName)) ? interfaceName : UN_NAME;
					data.setUuid(name);
					data.setName(interfaceName);
					data.setMetric(createMetricValue(item.getFields().getValue(), (interfaceDesc != null) ? (interfaceDesc.toString()) : null));
					data.setTimestamp(timestamp);
					data.setDateTime(DateUtils.getDateTimeStringFromEpochInSeconds(timestamp));

					model.getData().add(data);
				});
			}
			return model;
		}

		/**
		 * size is checked before status, so a description containing both is reported in bytes. A
		 * status description maps the truncated integer code to InterfaceMetricStatus. Anything
		 * else, including a missing description, is a count.
		 */
		private DeviceMetricValue createMetricValue(Double value, String name) {
			NumericDeviceMetricValue numericValue = new NumericDeviceMetricValue();
			InterfaceStatusDeviceMetricValue status = new InterfaceStatusDeviceMetricValue();

			if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(SIZE)) {
				numericValue.setValue(Precision.round(value, ROUND_SCALE));
				numericValue.setUnit(DeviceMetricUnit.BYTE);
				return numericValue;
			}

			if (StringUtils.isNoneBlank(name) && name.toLowerCase().contains(STATUS)) {
				status.setValue((int) Precision.round(value, ROUND_SCALE));
				status.setStatus(InterfaceMetricStatus.getValueOf(status.getValue()));
				return status;
			}
			numericValue.setValue(Precision.round(value, ROUND_SCALE));
			numericValue.setUnit(DeviceMetricUnit.COUNT);
			return numericValue;
		}
	}
}
