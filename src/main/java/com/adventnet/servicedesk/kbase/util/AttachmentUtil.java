package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * The files of attachments, kept in their folder under the server's home.
 */
public class AttachmentUtil
{
	private static final Logger LOGGER = Logger.getLogger(AttachmentUtil.class.getName());
	private static final AttachmentUtil INSTANCE = new AttachmentUtil();

	public static AttachmentUtil getInstance()
	{
		return INSTANCE;
	}

	/** A new key that names one upload of attachments. */
	public Object getAttachmentKey()
	{
		return UUID.randomUUID().toString();
	}

	/** Moves the file into the attachment's folder (a path under the server's home); false when it cannot. */
	public boolean moveAttachments(File file, String path, Long attachmentId, Object option)
	{
		try
		{
			FileUtils.moveFileToDirectory(file, new File(SDDataManager.getInstance().getRootDir(), path), true);
			return true;
		}
		catch (IOException e)
		{
			LOGGER.log(Level.SEVERE, "Cannot move the file of attachment " + attachmentId, e);
			return false;
		}
	}
}
