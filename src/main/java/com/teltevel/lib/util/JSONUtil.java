/*
 * Parses backend JSON: one shared Jackson mapper turns user JSON into a User, and org.json reads
 * the success flag of a response.
 */
package com.teltevel.lib.util;

import com.teltevel.lib.model.User;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class JSONUtil
{
	private static final ObjectMapper mapper = new ObjectMapper();
	static
	{
		// Fields in the JSON that User lacks are skipped instead of failing the parse.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public static User getUserFromJsonString(String json) throws IOException
	{
		return mapper.readValue(json, User.class);
	}

	/** True for a backend response that reports "success": true. */
	public static boolean isValidResponse(String responseText)
	{
		try
		{
			// A missing success field gives false, as does text that is not JSON.
			return new JSONObject(responseText).optBoolean("success");
		} catch (JSONException e)
		{
			return false;
		}
	}
}
