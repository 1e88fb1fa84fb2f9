package net.teldevio.documentsmanager.filemanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FFileTypeTest {

	@Test
	public void typeFromExtensionIgnoresCaseAndIsNeverNull() {
		// Extensions match without regard to case.
		assertEquals(FFileType.VIDEO, FFileType.getFileTypeFromExtension("MP4"));
		assertEquals(FFileType.IMAGE, FFileType.getFileTypeFromExtension("jpeg"));
		assertEquals(FFileType.AUDIO, FFileType.getFileTypeFromExtension("mp3"));
		assertEquals(FFileType.ARCHIVE, FFileType.getFileTypeFromExtension("zip"));
		assertEquals(FFileType.DOCUMENT, FFileType.getFileTypeFromExtension("pdf"));
		assertEquals(FFileType.UNKNOWN, FFileType.getFileTypeFromExtension("exe"));
		// Null gives UNKNOWN, never null.
		assertEquals(FFileType.UNKNOWN, FFileType.getFileTypeFromExtension(null));
	}

	@Test
	public void typeFromMimeTypeDecidesWhatTheBrowserMayDownload() {
		assertEquals(FFileType.VIDEO, FFileType.getFileType("video/mp4"));
		assertEquals(FFileType.IMAGE, FFileType.getFileType("image/png"));
		assertEquals(FFileType.AUDIO, FFileType.getFileType("audio/mpeg"));
		// application/ogg counts as audio despite its application/ prefix.
		assertEquals(FFileType.AUDIO, FFileType.getFileType("application/ogg"));
		assertEquals(FFileType.ARCHIVE, FFileType.getFileType("application/zip"));
		// Parameters after the semicolon are ignored.
		assertEquals(FFileType.DOCUMENT, FFileType.getFileType("text/plain; charset=UTF-8"));
		assertEquals(FFileType.DOCUMENT, FFileType.getFileType("application/pdf"));
		assertEquals(FFileType.UNKNOWN, FFileType.getFileType("application/x-msdownload"));
		assertEquals(FFileType.UNKNOWN, FFileType.getFileType(null));
	}

	@Test
	public void storedValueMapsBackToItsType() {
		// value() is what gets stored, so every type must map back from it.
		for (FFileType t : FFileType.values())
			assertEquals(t, FFileType.get(t.value()));
		assertEquals(2, FFileType.AUDIO.value());
		// An unknown stored value maps to UNKNOWN.
		assertEquals(FFileType.UNKNOWN, FFileType.get(42));
	}
}
