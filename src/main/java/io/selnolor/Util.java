package io.selnolor;

import io.selnolor.deps.com.fasterxml.jackson.databind.ObjectMapper;
import io.selnolor.deps.org.msgpack.jackson.dataformat.MessagePackFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

public class Util
{
	/**
	 * Shared and unmodifiable.
	 */
	public static final Map EMPTY_MAP = Collections.EMPTY_MAP;

	private static final ObjectMapper msgpackMapper = new ObjectMapper(new MessagePackFactory());

	/**
	 * The current time in UTC, ISO 8601 with milliseconds.
	 */
	public static String getTimeStamp()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/**
	 * A level name in any case (info, WARNING) or number. Throws IllegalArgumentException for
	 * anything else.
	 */
	public static Level parseLogLevel(String level)
	{
		return Level.parse(level.trim().toUpperCase());
	}

	public static String toString(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			return toString(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Reads the whole stream as UTF-8. A null stream, as from a missing resource, is an IOException.
	 */
	public static String toString(InputStream in) throws IOException
	{
		if (in == null)
			throw new IOException("No input to read");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		return out.toString("UTF-8");
	}

	/**
	 * A Lua array arrives as a Map of its indices, so a Map gives its values in order. Null gives
	 * an empty list and any other single value a list of it.
	 */
	public static List<Object> toList(Object object)
	{
		if (object == null)
			return new ArrayList<Object>();
		if (object instanceof Map)
			return new ArrayList<Object>(((Map<?, ?>) object).values());
		if (object instanceof Collection)
			return new ArrayList<Object>((Collection<?>) object);
		if (object instanceof Object[])
			return Arrays.asList((Object[]) object);
		return Collections.singletonList(object);
	}

	/**
	 * A new map holding base with overrides laid over it; maps present on both sides are merged
	 * the same way, any other override value replaces the base value.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> deepMerge(Map<String, Object> base, Map<String, Object> overrides)
	{
		Map<String, Object> merged = new HashMap<String, Object>();
		if (base != null)
			merged.putAll(base);
		for (Map.Entry<String, Object> entry : overrides.entrySet())
		{
			Object current = merged.get(entry.getKey());
			if (current instanceof Map && entry.getValue() instanceof Map)
				merged.put(entry.getKey(), deepMerge((Map<String, Object>) current, (Map<String, Object>) entry.getValue()));
			else
				merged.put(entry.getKey(), entry.getValue());
		}
		return merged;
	}

	public static void pack(Object object, OutputStream out) throws IOException
	{
		out.write(packToBytes(object));
	}

	/**
	 * msgpack's generator writes no bare value outside a map or array, so the object is written
	 * as the only element of an array and the one-byte array header is dropped.
	 */
	public static byte[] packToBytes(Object object) throws IOException
	{
		byte[] packed = msgpackMapper.writeValueAsBytes(Collections.singletonList(object));
		return Arrays.copyOfRange(packed, 1, packed.length);
	}

	public static <T> T unpack(InputStream in) throws IOException
	{
		return (T) msgpackMapper.readValue(in, Object.class);
	}

	public static <T> T unpack(InputStream in, Class<T> type) throws IOException
	{
		return msgpackMapper.readValue(in, type);
	}
}
