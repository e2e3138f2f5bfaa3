// Stand-in for the persistence framework's query API (com.adventnet.ds.query): rows start..start+count.
package com.adventnet.ds.query;

public class Range
{
	final int startIndex;
	final int numOfObjects;

	public Range(int startIndex, int numOfObjects)
	{
		this.startIndex = startIndex;
		this.numOfObjects = numOfObjects;
	}
}
