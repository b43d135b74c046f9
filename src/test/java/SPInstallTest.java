/*
 * Tests SPInstall, which builds GyStart.ncf from GyStart.new and, on an upgrade, appends the old
 * file's configured lines with hidden-file options renamed. Each test writes input files into a
 * fresh temporary folder, runs main on that folder's "sys" volume in-process or in a child JVM,
 * and then checks the printed output and the resulting files. Success prints nothing, and each
 * failure prints the FAILED text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SPInstallTest {

	/**
	 * Substring looked for in printed output; the full message may say more.
	 */
	private static final String FAILED = "failed to update GYSTART.NCF";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The file "sys:\system\GyStart<ext>" of the "sys" volume in the temporary folder. */
	private File file(String ext) {
		// Where backslash is not a path separator, this is one file name directly in the root,
		// which main is expected to reach from the volume path root/sys.
		return new File(folder.getRoot(), "sys:\\system\\GyStart" + ext);
	}

	private void write(String ext, String... lines) throws Exception {
		// Each line gets the platform line separator, and an existing file is replaced.
		Files.write(file(ext).toPath(), Arrays.asList(lines));
	}

	private List<String> ncf() throws Exception {
		return Files.readAllLines(file(".ncf").toPath());
	}

	/** Runs main on the "sys" volume of the temporary folder and returns what it printed. */
	private String install() {
		// System.out is restored in finally so that a throwing main does not leave later tests
		// printing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SPInstall.main(new String[] { new File(folder.getRoot(), "sys").getPath() });
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void freshInstallRenamesNewFileAndAppendsNfsgy() throws Exception {
		write(".new", "load a", "load b");
		assertEquals("", install());
		assertEquals(Arrays.asList("load a", "load b", "nfsgy"), ncf());
		assertFalse(file(".new").exists());
	}

	@Test
	public void upgradeAppendsConfiguredLinesOfOldFile() throws Exception {
		write(".new", "load a", "load b");
		write(".ncf", "# old header", "# more header", "load old", "\t  indented",
				"gymount vol1 -HideHiddenFiles", "#gymount vol2 -showhiddenfiles");
		assertEquals("", install());
		assertEquals(Arrays.asList("load a", "load b", "load old", "\t  indented",
				"gymount vol1 -hideDotFiles", "#gymount vol2 -showDotFiles"), ncf());
		assertFalse(file(".new").exists());
	}

	@Test
	public void missingNewFileReportsFailureAndCreatesNothing() {
		assertTrue(install().contains(FAILED));
		// Besides the message, neither GyStart.ncf nor any other file may appear in the root.
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void noArgumentUsesSysVolume() throws Exception {
		write(".new", "load a");
		// A child JVM with the same class path, started in the root with no argument, shows that
		// the default volume "sys" resolves to the same file.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "SPInstall")
				.directory(folder.getRoot()).inheritIO().start();
		assertEquals(0, process.waitFor());
		assertEquals(Arrays.asList("load a", "nfsgy"), ncf());
	}

	@Test
	public void upgradeReportsFailureWhenMergedFileCannotBeWritten() throws Exception {
		// The 200 lines "load x1" to "load x200" take 9×8 + 90×9 + 101×10 = 1892 bytes, more than
		// the 1024-byte limit.
		write(".new", loads(200));
		write(".ncf", "load old");
		File printed = folder.newFile("printed");
		// "ulimit -f 1" lets the program write no more than 1024 bytes to a file.
		Process process = new ProcessBuilder("bash", "-c", "ulimit -f 1 && exec \"$0\" -XX:-UsePerfData -cp \"$1\" SPInstall",
				System.getProperty("java.home") + "/bin/java", System.getProperty("java.class.path"))
				.directory(folder.getRoot()).redirectOutput(printed).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// A failed write still ends with exit status 0; only the printed text reports it.
		assertEquals(0, process.waitFor());
		assertTrue(new String(Files.readAllBytes(printed.toPath())).contains(FAILED));
	}

	@Test
	public void modifyLineReplacesOptionWhateverItsCase() {
		assertEquals("gymount vol -hideDotFiles x",
				SPInstall.modifyLine("gymount vol -HIDEhiddenFILES x", "hidehiddenfiles", "hideDotFiles"));
		// The option is not rewritten when "=" directly follows it.
		assertEquals("gymount vol -hideHiddenFiles=yes",
				SPInstall.modifyLine("gymount vol -hideHiddenFiles=yes", "hidehiddenfiles", "hideDotFiles"));
	}

	@Test
	public void keptPartStartsAtFirstCommentedGymountLine() throws Exception {
		write(".new", "load a");
		write(".ncf", "# header", "##gymount vol1 -showHiddenFiles", "# note", "load x");
		assertEquals("", install());
		// The leading "# header" is dropped, but the commented gymount line and every line after
		// it are kept.
		assertEquals(Arrays.asList("load a", "##gymount vol1 -showDotFiles", "# note", "load x"), ncf());
	}

	@Test
	public void upgradeKeepsAtMost500OldLines() throws Exception {
		write(".new", "load a");
		write(".ncf", loads(500));
		assertEquals("", install());
		List<String> merged = ncf();
		assertEquals(501, merged.size());
		assertEquals("load a", merged.get(0));
		assertEquals("load x500", merged.get(500));
		assertFalse(file(".new").exists());

		write(".new", "load a");
		// At 501 old lines the upgrade fails, and both files are left as they were.
		write(".ncf", loads(501));
		assertTrue(install().contains(FAILED));
		assertTrue(file(".new").exists());
		assertEquals(Arrays.asList(loads(501)), ncf());
	}

	/**
	 * Builds "load x1" to "load x<count>".
	 */
	private static String[] loads(int count) {
		String[] lines = new String[count];
		for (int i = 0; i < count; i++)
			lines[i] = "load x" + (i + 1);
		return lines;
	}
}
