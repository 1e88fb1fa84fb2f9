package net.teldevio.documentsmanager.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;


import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File zip(String... names) throws Exception {
		File file = tmp.newFile("test.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (String name : names) {
			out.putNextEntry(new ZipEntry(name));
			if (!name.endsWith("/"))
				out.write(name.getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return file;
	}

	private static List<String> names(List<Entry> entries) {
		List<String> names = new ArrayList<String>();
		for (Entry e : entries)
			names.add(e.getFullName());
		return names;
	}

	@Test
	public void listsFoldersFirstThenFilesOfEachFolder() throws Exception {
		File file = zip("docs/", "docs/a.txt", "docs/sub/", "docs/sub/b.txt", "top.txt");
		Archive archive = new Archive(file.getPath(), "application/zip");

		List<Entry> root = archive.getRootDir();
		assertEquals(Arrays.asList("docs/", "top.txt"), names(root));
		Entry docs = root.get(0);
		assertEquals("docs", docs.getDisplayName());
		assertEquals(Arrays.asList("docs/sub/", "docs/a.txt"), names(archive.getDir(docs)));
		assertEquals(docs, archive.getParent(archive.getDir(docs).get(0)));
		assertEquals(2, archive.countFiles(docs));
		assertEquals(3, archive.getAllFiles().size());
	}

	@Test
	public void rejectsAnUnsupportedArchiveType() throws Exception {
		File file = zip("a.txt");
		try {
			new Archive(file.getPath(), "application/x-7z-compressed");
			fail("a 7z archive is not supported");
		} catch (UnsupportedArchiveException expected) {
			assertEquals("application/x-7z-compressed unsupported", expected.getMessage());
		}
	}

	@Test
	public void rejectsARarArchiveItCannotRead() throws Exception {
		File file = tmp.newFile("test.rar");
		FileOutputStream out = new FileOutputStream(file);
		out.write("Rar!\u001a\u0007\u0000".getBytes("ISO-8859-1"));
		out.close();
		try {
			new Archive(file.getPath(), "application/x-rar-compressed");
			fail("no RAR reader");
		} catch (UnsupportedArchiveException expected) {
			assertEquals("application/x-rar-compressed unsupported", expected.getMessage());
		}
	}
}
