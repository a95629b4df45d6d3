package app.data;

import android.graphics.Bitmap;

public class Resource
{
	private int resourceId;
	public String name = "";
	public long size;
	public Bitmap bitmap;
	// a runtime entry (picked or decoded image) that is not written back to the resource file
	public boolean deleted;

	public Resource( int resourceId ) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId( int resourceId ) {
		this.resourceId = resourceId;
	}
}
