/*
 * Base that gives every stored object a long row id, which is 0 until set.
 */
package org.norrenex.muu.tubetter.data;

import java.io.Serializable;

public class Entity implements Serializable
{
	private static final long serialVersionUID = -443154153554207960L;

	protected long rowId;

	public long getRowId()
	{
		return rowId;
	}

	public void setRowId( long rowId )
	{
		this.rowId = rowId;
	}
}
