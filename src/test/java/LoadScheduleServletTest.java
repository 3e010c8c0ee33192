/*
 * Tests the schedule upload servlet against the running webapp. Each test writes a CSV export into
 * the uploads directory and requests the servlet with that file name and group 34. It then reads
 * wfm_tmp_schedule back through WebappServer. The table is emptied before every test, so rows
 * ordered by dbid come only from that test's load. Successful loads, names that leave uploads,
 * truncated rows, block boundaries and startup without a data source are each covered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletException;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class LoadScheduleServletTest {

	private static final String HEADER = "ID,Login,Last,First,a,b,c,d,Start,e,Break1,f,Lunch,g,Break2,Stop";
	private static final File UPLOADS = new File("src/main/webapp/Manager/uploads");

	@ClassRule
	public static final WebappServer webapp = new WebappServer();

	@Before
	public void clearTable() throws Exception {
		WebappServer.execute("delete from wfm_tmp_schedule");
	}

	/**
	 * Writes the export to the file, GETs the servlet with it, checks the status and that the file
	 * is no longer open, and removes the file.
	 */
	private static void load(int status, File file, String fileName, String... lines) throws Exception {
		// Each argument becomes one line of the file, so the file's content is exactly the export
		// being tested.
		Files.write(file.toPath(), Arrays.asList(lines));
		try {
			assertEquals(status, webapp.get("/LoadScheduleServlet?fileName=" + fileName
					+ "&group_dbid=34").getResponseCode());
			// Jetty runs in this same JVM, so a descriptor the servlet left open on the upload
			// would appear among this process's /proc/self/fd links and resolve to the file's
			// canonical path.
			for (File handle : new File("/proc/self/fd").listFiles()) {
				assertNotEquals(file.getCanonicalPath(), handle.getCanonicalPath());
			}
		} finally {
			// Deleting in finally keeps a failed assertion from leaving the file behind for later
			// tests.
			file.delete();
		}
	}

	@Test
	public void loadsOneSlotPerAgentRow() throws Exception {
		load(200, new File(UPLOADS, "export.csv"), "export.csv",
				"Schedule export",
				"Start: 01/05/26",
				HEADER,
				"101,jd,\"Doe\",\"John\",,,,,08:00,,10:50,,12:00,,14:30,16:00",
				"102,ms,\"Smith\",\"Mary\",,,,,16:00,,18:00,,,,,00:00",
				"104,al,\"Lee\",\"Ann\",,,,,08:00,,10:00,,12:00,,,16:00",
				",,,",
				"Start: 01/06/26",
				HEADER,
				"103,ab,\"Brown\",\"Al\",,,,,08:00,,10:00,,12:00,,14:30,16:00");

		// Each pause ends 15 minutes after it starts (10:50 gives 11:05) and lunch ends 30 minutes
		// later. A stop of 00:00 after a 16:00 start lands on the next day. Empty lunch or
		// second-break columns store null, and outsourcer is "Last, First-" followed by the id
		// padded to six characters.
		assertEquals(Arrays.asList(
				"2026-01-05 08:00:00|2026-01-05 10:50:00|2026-01-05 11:05:00|2026-01-05 12:00:00|2026-01-05 12:30:00"
						+ "|2026-01-05 14:30:00|2026-01-05 14:45:00|2026-01-05 16:00:00|34|Doe, John-   101|0|0",
				"2026-01-05 16:00:00|2026-01-05 18:00:00|2026-01-05 18:15:00|null|null"
						+ "|null|null|2026-01-06 00:00:00|34|Smith, Mary-   102|0|0",
				"2026-01-05 08:00:00|2026-01-05 10:00:00|2026-01-05 10:15:00|2026-01-05 12:00:00|2026-01-05 12:30:00"
						+ "|null|null|2026-01-05 16:00:00|34|Lee, Ann-   104|0|0",
				"2026-01-06 08:00:00|2026-01-06 10:00:00|2026-01-06 10:15:00|2026-01-06 12:00:00|2026-01-06 12:30:00"
						+ "|2026-01-06 14:30:00|2026-01-06 14:45:00|2026-01-06 16:00:00|34|Brown, Al-   103|0|0"),
				WebappServer.rows("select earliest_start, pbrk1_start, pbrk1_end, ubrk1_start, ubrk1_end,"
						+ " pbrk2_start, pbrk2_end, latest_stop, agent_group_dbid, outsourcer, agent_dbid, assigned"
						+ " from wfm_tmp_schedule order by dbid"));
	}

	@Test
	public void readsNothingOutsideUploadsOrOutsideAnIdBlockAndNothingOfAFailedFile() throws Exception {
		// Agent template without its id; each use prefixes one, so only the id differs between
		// rows.
		String row = ",x,\"Doe\",\"John\",,,,,08:00,,10:00,,,,,16:00";

		// "../outside.csv" resolves outside uploads and must be refused with 500.
		load(500, new File(UPLOADS.getParentFile(), "outside.csv"), "../outside.csv",
				"Start: 01/05/26", HEADER, "100" + row);
		// The valid row 100 precedes the truncated row, and the empty table checked next shows
		// that it was not kept either.
		load(500, new File(UPLOADS, "short.csv"), "short.csv",
				"Start: 01/05/26", HEADER, "100" + row, "101,x,\"Doe\"");
		assertEquals(Arrays.asList(), WebappServer.rows("select outsourcer from wfm_tmp_schedule"));

		// ",,," ends the first block, so 102 is skipped; the second header opens a block that a
		// "Total" row closes, so 104 is skipped too.
		load(200, new File(UPLOADS, "blocks.csv"), "blocks.csv",
				"Start: 01/05/26",
				HEADER, "101" + row, ",,,", "102" + row,
				HEADER, "103" + row, "Total" + row, "104" + row);
		assertEquals(Arrays.asList("Doe, John-   101", "Doe, John-   103"),
				WebappServer.rows("select outsourcer from wfm_tmp_schedule order by dbid"));
	}

	@Test(expected = ServletException.class)
	public void failsToStartWithoutItsDataSource() throws Exception {
		// Called outside Jetty, init has no data source to look up.
		new LoadScheduleServlet().init();
	}
}
