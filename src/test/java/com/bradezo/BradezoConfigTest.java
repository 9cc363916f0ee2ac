/*
 * Checks that BradezoConfig.getDefaultConfiguration caches one instance and re-reads
 * delfino.properties only when auto.reload is on and the file's modification time changes. The
 * test edits the real resource file and restores it in finally, so later tests see the original
 * contents.
 */
package com.bradezo;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class BradezoConfigTest {

	@Test
	public void defaultConfigurationIsReadAgainOnlyWithAutoReload() throws Exception {
		BradezoConfig config = BradezoConfig.getDefaultConfiguration();
		File file = new File(getClass().getClassLoader().getResource("delfino.properties").toURI());
		assertEquals(file.getAbsolutePath(), config.getPath());
		assertEquals("conf/error.info.conf", config.getProperty("error.info.conf.path"));
		assertSame(config, BradezoConfig.getDefaultConfiguration());

		byte[] original = Files.readAllBytes(file.toPath());
		try {
			// Decoding and re-encoding as ISO-8859-1 keeps every original byte and appends the two
			// new keys.
			Files.write(file.toPath(), (new String(original, "ISO-8859-1") + "\nauto.reload=true\ntest.key=1\n").getBytes("ISO-8859-1"));
			file.setLastModified(file.lastModified() + 2000);
			// The cached instance has auto.reload off, so the edited file is not read yet.
			assertSame(config, BradezoConfig.getDefaultConfiguration());

			// Turning auto.reload on in the cached instance makes the next call notice the newer
			// file and build a fresh instance.
			config.setProperty("auto.reload", "true");
			BradezoConfig reloaded = BradezoConfig.getDefaultConfiguration();
			assertNotSame(config, reloaded);
			assertEquals("1", reloaded.getProperty("test.key"));
			assertSame(reloaded, BradezoConfig.getDefaultConfiguration());
		} finally {
			Files.write(file.toPath(), original);
			// Moving the time past the earlier +2000 ms makes the reloaded instance, whose file
			// set auto.reload=true, load the restored contents, which have no test.key.
			file.setLastModified(file.lastModified() + 4000);
			assertNull(BradezoConfig.getDefaultConfiguration().getProperty("test.key"));
		}
	}
}
