package com.calvodex.servicedesk.v3api.utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The keys that open the inline images of an entity to a reader without a session.
 */
public class InlineImageUtil
{
	private static final InlineImageUtil INSTANCE = new InlineImageUtil();

	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	public static InlineImageUtil getInstance()
	{
		return INSTANCE;
	}

	/** The key of the entity's inline images, made on the first call. The last argument is not needed for that. */
	public String getImageToken(String entityName, Long entityId, Object option)
	{
		return tokens.computeIfAbsent(entityName + "/" + entityId, name -> UUID.randomUUID().toString());
	}
}
