// Stand-in for the host platform's reference to a file checked in on an object.
package matrix.db;

public class BusinessObjectProxy {
	private final String objectId;
	private final String format;
	private final String fileName;

	public BusinessObjectProxy(String objectId, String format, String fileName, boolean lock, boolean append) {
		this.objectId = objectId;
		this.format = format;
		this.fileName = fileName;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getFormat() {
		return format;
	}

	public String getFileName() {
		return fileName;
	}
}
