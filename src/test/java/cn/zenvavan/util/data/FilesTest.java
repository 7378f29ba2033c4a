/*
 * Checks two behaviours of Files on a JUnit temporary folder: deleting a tree removes a symbolic
 * link inside it without following it, and freeSpaceOS reports about as many bytes as
 * File.getUsableSpace.
 */
package cn.zenvavan.util.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** deleting a tree with a link to a folder outside it; free space in bytes */
public class FilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deleteRemovesALinkButNotWhatItPointsTo() throws Exception {
		File outside = tmp.newFolder("outside"), tree = tmp.newFolder("tree");
		File kept = new File(outside, "kept.txt");
		Files.writeFile(kept, new byte[] { 1 });
		// The link sits inside tree but points at outside, so kept survives only if delete removes
		// the link itself and does not walk into its target.
		java.nio.file.Files.createSymbolicLink(new File(tree, "link").toPath(), outside.toPath());
		Files.delete(tree);
		assertFalse(tree.exists());
		assertTrue(kept.exists());
	}

	@Test
	public void freeSpaceIsInBytes() throws Exception {
		File dir = tmp.getRoot();
		long usable = dir.getUsableSpace();
		// The tolerance is 1% of usable plus 1 << 20 = 1048576 bytes, since free space can change
		// between the two reads; for 10 GB usable that is about 101 MB, far less than a result in
		// kilobytes would miss by.
		assertEquals(usable, Files.freeSpaceOS(dir.getPath()), usable / 100 + (1 << 20));
	}
}
