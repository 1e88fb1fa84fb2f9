/*
 * Opens the archive as a ZipFile when constructed and keeps it open for listing and extraction.
 * uncompress copies one file entry to a destination path through 2048-byte buffers.
 * getZipInputStream opens a separate stream over the same path, which the caller must close.
 */
package net.teldevio.documentsmanager.archive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Zip
{
	static final int BUFFER = 2048;

	private ZipFile zipFile;
	private String archivePath;

	public Zip(String archivePath) throws IOException
	{
		this.archivePath = archivePath;
		this.zipFile = new ZipFile(archivePath);
	}

	public ZipInputStream getZipInputStream() throws FileNotFoundException
	{
		BufferedInputStream buff = new BufferedInputStream(new FileInputStream(archivePath));
		return new ZipInputStream(buff);
	}
	
	public List<ZipEntry> entries()
	{
		List<ZipEntry> entries = new LinkedList<ZipEntry>();

		for(final Enumeration<?> elements = zipFile.entries();elements.hasMoreElements();)
		{
			// Inserting at index 0 reverses the enumeration, so the list runs from the last entry
			// to the first.
			entries.add(0,(ZipEntry)elements.nextElement());
		}

		return entries;
	}

	boolean isEncrypted()
	{
		return false;
	}

	void uncompress(ZipEntry zipEntry, String dst) throws IOException
	{
		if (!zipEntry.isDirectory())
		{
			BufferedInputStream bis = new BufferedInputStream( zipFile.getInputStream( zipEntry ) );
			int read;
			byte data[] = new byte[ BUFFER ];
			FileOutputStream fos = new FileOutputStream( dst );
			BufferedOutputStream bos = new BufferedOutputStream( fos, BUFFER );

			// read returns -1 at the end of the entry, and each write copies only the bytes
			// actually read in that pass.
			while( (read = bis.read( data, 0, BUFFER ) ) != -1 )
			{
				bos.write( data, 0, read );
			}
			
			bos.flush();
			bos.close();
			
			fos.flush();
			fos.close();
			
			bis.close();
		}
	}
}
