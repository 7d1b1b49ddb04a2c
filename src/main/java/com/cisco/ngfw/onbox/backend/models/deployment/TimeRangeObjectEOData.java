/*
 * Converts a time range object into deployment data: name, uuid, numeric id as text, type,
 * optional effective start and end, and recurrence intervals. The constructor splits each
 * effective date-time at "T", reparses the date part through dateConversion and writes it back out
 * with the second shared formatter, and keeps the time part as given. Start and end stay null when
 * their text is blank or equals the "Started" or "Never End" marker, ignoring case.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.Recurrence;
import com.cisco.ngfw.onbox.models.TimeRangeObject;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeRangeObjectEOData extends BaseObjectEOData implements SqliteObjectData {
	private static Logger logger = LoggerFactory.getLogger(TimeRangeObjectEOData.class);
	private String timeRangeId;
	private String type;
	private String effectiveStartDate;
	private String effectiveStartTime;
	private String effectiveEndDate;
	private String effectiveEndTime;
	private List<RecurrenceEOData>  recurrenceIntervals = new ArrayList<>();

	/**
	 * Static formatters shared by all instances: input date text is parsed with the first and
	 * written out with the second.
	 */
	private static final DateFormat  SDF_YYYY_MM_DD=new SimpleDateFormat("yyyy-mm-dd");
	private static final DateFormat SDF_DD_MM_YYYY=new SimpleDateFormat("dd-mm-yyyy");
	private static final String  STARTED_NOW="Started";
	private static final String  NEVER_END="Never End";
	
	@JsonCreator
	public TimeRangeObjectEOData(TimeRangeObject timeRangeObject) {
		this.setName(timeRangeObject.getName());
		this.setUuid(timeRangeObject.getUuid());
		// The numeric id is stored as its decimal string.
		this.setTimeRangeId(new Long(timeRangeObject.getTimeRangeObjectId()).toString());
		this.setType(timeRangeObject.getEoType());
		
		// Expects a date and a time joined by "T": element 0 is the date and element 1 is the
		// time.
		if(StringUtils.isNotBlank(timeRangeObject.getEffectiveStartDateTime()) && !timeRangeObject.getEffectiveStartDateTime().equalsIgnoreCase(STARTED_NOW))
		{String[] effectiveStartDateTimeSplitted=timeRangeObject.getEffectiveStartDateTime().split("T");
		this.setEffectiveStartDate(SDF_DD_MM_YYYY.format(dateConversion(effectiveStartDateTimeSplitted[0])));
	    this.setEffectiveStartTime(effectiveStartDateTimeSplitted[1]);	}
		
		// Same split and reformatting as the start value, skipped for blank text or the "Never
		// End" marker.
		if(StringUtils.isNotBlank(timeRangeObject.getEffectiveEndDateTime()) &&  !timeRangeObject.getEffectiveEndDateTime().equalsIgnoreCase(NEVER_END)){
		String[] effectiveEndDateTimeSplitted=timeRangeObject.getEffectiveEndDateTime().split("T");
		this.setEffectiveEndDate(SDF_DD_MM_YYYY.format(dateConversion(effectiveEndDateTimeSplitted[0])));
		this.setEffectiveEndTime(effectiveEndDateTimeSplitted[1]);
	}
		
		// A null or empty recurrence list leaves recurrenceIntervals empty rather than null, since
		// the field starts as an empty list.
		if(CollectionUtils.isNotEmpty(timeRangeObject.getRecurrenceList())){
			for (Recurrence recurrence : timeRangeObject.getRecurrenceList()) {
				this.recurrenceIntervals.add(new RecurrenceEOData(recurrence));
			}
		}

	}

	public List<RecurrenceEOData> getRecurrenceIntervals() {
		return recurrenceIntervals;
	}

	public void setRecurrenceIntervals(List<RecurrenceEOData> recurrenceIntervals) {
		this.recurrenceIntervals = recurrenceIntervals;
	}

	public String getEffectiveStartDate() {
		return effectiveStartDate;
	}

	public void setEffectiveStartDate(String effectiveStartDate) {
		this.effectiveStartDate = effectiveStartDate;
	}

	public String getEffectiveStartTime() {
		return effectiveStartTime;
	}

	public void setEffectiveStartTime(String effectiveStartTime) {
		this.effectiveStartTime = effectiveStartTime;
	}

	public String getEffectiveEndDate() {
		return effectiveEndDate;
	}

	public void setEffectiveEndDate(String effectiveEndDate) {
		this.effectiveEndDate = effectiveEndDate;
	}

	public String getEffectiveEndTime() {
		return effectiveEndTime;
	}

	public void setEffectiveEndTime(String effectiveEndTime) {
		this.effectiveEndTime = effectiveEndTime;
	}

	public String getTimeRangeId() {
		return timeRangeId;
	}

	public void setTimeRangeId(String timeRangeId) {
		this.timeRangeId = timeRangeId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Parses with the first pattern. On a ParseException it logs and returns null instead of
	 * throwing.
	 */
	private Date dateConversion(String date){
		Date   dateConverted=null;
		try {
		 dateConverted=SDF_YYYY_MM_DD.parse(date);
		}
		catch(ParseException ex){
			logger.error("Exception occured while parsing");
		}
		return dateConverted;
	}
	
}
