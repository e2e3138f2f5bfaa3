package com.calvodex.sdpod.v3api.entity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The metadata of a v3 API entity: its name and fields, the first field being its identifier.
 * A field kept in another table is found there by the identifier's column name.
 */
public class Entity
{
	private static final Map<String, Entity> ENTITIES = new HashMap<>();

	static
	{
		add(new Entity("release", new Field("id", "ReleaseDetails", "RELEASEID"), new Field("account", "ReleaseDetails", "ACCOUNTID")));
		add(new Entity("request", new Field("id", "WorkOrder", "WORKORDERID"), new Field("account", "WorkOrderAccountMapping", "ACCOUNTID")));
		add(new Entity("account", new Field("id", "AccountDefinition", "ORG_ID"), new Field("name", "AccountDefinition", "ORG_NAME")));
		add(new Entity("project", new Field("id", "ProjectDetails", "PROJECTID"), new Field("account", "ProjectAccMapping", "ACCOUNTID")));
	}

	private final String name;
	private final List<Field> fields;

	private Entity(String name, Field... fields)
	{
		this.name = name;
		this.fields = Arrays.asList(fields);
	}

	private static void add(Entity entity)
	{
		ENTITIES.put(entity.name, entity);
	}

	/** The entity of that name, or null. */
	public static Entity getByName(String name)
	{
		return ENTITIES.get(name);
	}

	public String getName()
	{
		return name;
	}

	public List<Field> getFields()
	{
		return fields;
	}

	/** The field of that name, or null. */
	public Field getFieldByName(String fieldName)
	{
		for (Field field : fields)
		{
			if (field.getName().equals(fieldName))
			{
				return field;
			}
		}
		return null;
	}

	public Field getIdentifierField()
	{
		return fields.get(0);
	}

	static
	{
		add(new Entity("attachment", new Field("id", "Attachment", "ATTACHMENTID"), new Field("request", "Attachment", "WORKORDERID"), new Field("module", "Attachment", "MODULE"),
				new Field("name", "Attachment", "NAME"), new Field("content_type", "Attachment", "CONTENTTYPE"), new Field("attachmentsize", "Attachment", "ATTACHMENTSIZE"),
				new Field("key", "Attachment", "ATTACHMENTKEY"), new Field("path", "Attachment", "PATH")));
	}
}
