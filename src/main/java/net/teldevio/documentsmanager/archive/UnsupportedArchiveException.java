/*
 * Checked exception that Archive throws when a MIME type names a format it cannot read.
 */
package net.teldevio.documentsmanager.archive;

public class UnsupportedArchiveException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnsupportedArchiveException(String detailMessage)
	{
		super(detailMessage);
	}

}
