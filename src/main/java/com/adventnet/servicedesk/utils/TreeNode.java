package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree: its data (a name or a map of values) and its child nodes in the order added.
 */
public class TreeNode
{
	private final Object data;
	private final List<TreeNode> children = new ArrayList<>();

	public TreeNode(Object data)
	{
		this.data = data;
	}

	public void addChild(TreeNode child)
	{
		children.add(child);
	}

	/** The data, followed by the children in brackets when there are any. */
	@Override
	public String toString()
	{
		return children.isEmpty() ? String.valueOf(data) : data + children.toString();
	}
}
