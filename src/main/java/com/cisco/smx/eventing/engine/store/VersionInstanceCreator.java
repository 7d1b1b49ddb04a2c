/*
 * A Gson adapter that reads and writes a Lucene Version as a plain JSON string and supplies
 * LUCENE_5_5_0 as the default instance.
 */
package com.cisco.smx.eventing.engine.store;

import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;

import org.apache.lucene.util.Version;

public class VersionInstanceCreator implements InstanceCreator<Version>, JsonSerializer<Version>, JsonDeserializer<Version> {

	//Creates Default
	@Override
	public Version createInstance(Type type) {
		return Version.LUCENE_5_5_0;
	}

	/*
	 * Function to deserialize Version from Json as String.
	 */
	@Override
	public Version deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext arg2) throws JsonParseException {
		String versionString = json.getAsString();
		Version retVersion = null;
		try{
			// Lenient parsing accepts several spellings of a version. Input that still fails to
			// parse falls back to LUCENE_5_5_0, so a bad value never fails deserialization through
			// this path.
			retVersion = Version.parseLeniently(versionString);
		}catch(ParseException e){
			retVersion = Version.LUCENE_5_5_0;
		}
		return retVersion;
	}

	/*
	 * Function to serializer Version to Json as String.
	 */
	@Override
	public JsonElement serialize(Version version, Type arg1,
			JsonSerializationContext arg2) {
		// Writes the toString form, which deserialize reads back through parseLeniently.
		return new JsonPrimitive(version.toString());
	}

}
