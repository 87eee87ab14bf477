/*
 * Reads and writes text files in the app's files directory and maps JSON to objects with one
 * shared Jackson mapper. Mobile content is stored per AppType under its own file name.
 * getMobileContent wraps what it finds in an AppContentResponse, so a missing file gives empty
 * content. Read and write failures are logged and turned into null or nothing; only
 * getMappedContent throws.
 */
package com.teltevel.lib.util;

import android.content.Context;
import android.util.Log;

import com.teltevel.lib.model.AppContentResponse;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** Text files in the app's private storage, and content mapped from them. */
public class ContentUtil
{
	private static final String TAG = "ContentUtil";

	public enum AppType
	{
		GREATGAME_APPS
	}

	private static final ObjectMapper mapper = new ObjectMapper();
	static
	{
		// Unknown fields are skipped, so extra fields in a backend reply do not make a mapping
		// into Deal or the reply classes fail.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	private static String getMobileContentFileName(AppType type)
	{
		// Example: null gives "mobile_content.json" and GREATGAME_APPS gives
		// "mobile_content_greatgame_apps.json".
		return type == null ? "mobile_content.json" : "mobile_content_" + type.name().toLowerCase() + ".json";
	}

	/** The stored app content for type; an empty content when none is stored. */
	public static AppContentResponse getMobileContent(Context context, AppType type)
	{
		return new AppContentResponse(getStringFromFile(context, getMobileContentFileName(type)));
	}

	public static void putMobileContent(Context context, AppType type, String content)
	{
		saveToFile(context, getMobileContentFileName(type), content);
	}

	/** The file's text, or null when it does not exist or cannot be read. */
	public static String getStringFromFile(Context context, String fileName)
	{
		File file = new File(context.getFilesDir(), fileName);
		if (!file.exists())
		{
			return null;
		}
		try
		{
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (IOException e)
		{
			Log.e(TAG, "Could not read " + fileName, e);
			return null;
		}
	}

	public static void saveToFile(Context context, String fileName, String content)
	{
		try
		{
			// MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
			FileOutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try
			{
				// content must be non-null; it is written as UTF-8, the charset getStringFromFile
				// reads back.
				output.write(content.getBytes("UTF-8"));
			} finally
			{
				output.close();
			}
		} catch (IOException e)
		{
			Log.e(TAG, "Could not write " + fileName, e);
		}
	}

	public static void putContent(Context context, String fileName, String content)
	{
		saveToFile(context, fileName, content);
	}

	/** The stored file mapped to type. */
	public static <T> T getMappedContent(Context context, String fileName, Class<T> type) throws IOException
	{
		// A missing or malformed file throws, unlike the other reads here.
		return mapper.readValue(new File(context.getFilesDir(), fileName), type);
	}

	/** The text mapped to type, or null when it cannot be mapped. */
	public static <T> T getFromString(Context context, String content, Class<T> type)
	{
		try
		{
			return mapper.readValue(content, type);
		} catch (IOException e)
		{
			Log.e(TAG, "Could not map " + type.getSimpleName(), e);
			return null;
		}
	}
}
