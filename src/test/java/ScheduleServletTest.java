/*
 * Tests the servlet that assigns an agent to free slots in wfm_tmp_schedule. Every test starts
 * from four unassigned group-34 slots with dbids 1 to 4. A request lists shifts per day, as in
 * "mons=08:00-16:00/09:00-17:00". Each listed shift takes one free slot with the same times, and
 * the test then checks the table and the redirect. Compared rows read
 * dbid|agent_dbid|agent_group_dbid|assigned.
 */
import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class ScheduleServletTest {

	/**
	 * Ordering by dbid lets whole lists be compared position by position.
	 */
	private static final String SLOTS = "select dbid, agent_dbid, agent_group_dbid, assigned"
			+ " from wfm_tmp_schedule order by dbid";

	@ClassRule
	public static final WebappServer webapp = new WebappServer();

	/** Free slots of group 34: two Monday 08:00-16:00, one Monday 09:00-17:00, one Tuesday 08:00-16:00. */
	@Before
	public void freeSlots() throws Exception {
		WebappServer.execute("delete from wfm_tmp_schedule");
		WebappServer.execute("insert into wfm_tmp_schedule (dbid, earliest_start, latest_stop, agent_group_dbid)"
				+ " values (1, '2026-01-05 08:00:00', '2026-01-05 16:00:00', 34),"
				+ " (2, '2026-01-05 08:00:00', '2026-01-05 16:00:00', 34),"
				+ " (3, '2026-01-05 09:00:00', '2026-01-05 17:00:00', 34),"
				+ " (4, '2026-01-06 08:00:00', '2026-01-06 16:00:00', 34)");
	}

	/** GETs the servlet and returns where it redirects, from the context path on. */
	private static String schedule(String startDate, String agent, String group,
			String days) throws Exception {
		HttpURLConnection http = webapp.get("/ScheduleServlet?start_date=" + startDate
				+ "&end_date=01/11/2026&agent_dbid=" + agent + "&group_dbid=" + group
				+ "&agentGroupName=Sales&lang=en&" + days);
		assertEquals(302, http.getResponseCode());
		String location = http.getHeaderField("Location");
		// Location may hold the full URL with the random port, so it is cut from the context path
		// onward.
		return location.substring(location.indexOf(WebappServer.CONTEXT_PATH));
	}

	@Test
	public void assignsOneFreeSlotPerListedShift() throws Exception {
		String location = schedule("01/05/2026", "7", "34", "mons=08:00-16:00/09:00-17:00");

		// The two shifts split on "/": 08:00-16:00 takes slot 1, the first of the two equal slots,
		// and 09:00-17:00 takes slot 3.
		assertEquals(Arrays.asList("1|7|34|1", "2|0|34|0", "3|7|34|1", "4|0|34|0"),
				WebappServer.rows(SLOTS));
		// The group parameter comes back as "name,dbid".
		assertEquals(WebappServer.CONTEXT_PATH + "/Manager/jsp/horaires.jsp?startingDateDaily=01/05/2026"
				+ "&endingDateDaily=01/11/2026&group=Sales,34&lang=en", location);
	}

	@Test
	public void replacesTheScheduleMapsGroup79AndSurvivesABadDate() throws Exception {
		schedule("01/05/2026", "7", "34", "mons=08:00-16:00/09:00-17:00");
		// Agent 7's second request frees slots 1 and 3 and takes Tuesday's slot 4, so a new
		// request replaces rather than adds.
		schedule("01/05/2026", "7", "34", "tuess=08:00-16:00");
		assertEquals(Arrays.asList("1|0|34|0", "2|0|34|0", "3|0|34|0", "4|7|34|1"),
				WebappServer.rows(SLOTS));

		// A group-79 request takes a group-34 Monday slot and rewrites its group to 79, leaving
		// agent 7's slot alone.
		schedule("01/05/2026", "8", "79", "mons=08:00-16:00");
		List<String> slots = Arrays.asList("1|8|79|1", "2|0|34|0", "3|0|34|0", "4|7|34|1");
		assertEquals(slots, WebappServer.rows(SLOTS));

		// An unparseable date changes nothing, yet the raw text is still passed through to the
		// redirect.
		String location = schedule("notadate", "8", "79", "mons=09:00-17:00");
		assertEquals(slots, WebappServer.rows(SLOTS));
		assertEquals(WebappServer.CONTEXT_PATH + "/Manager/jsp/horaires.jsp?startingDateDaily=notadate"
				+ "&endingDateDaily=01/11/2026&group=Sales,79&lang=en", location);
	}

	@Test
	public void keepsTheOldScheduleWhenTheDatabaseFails() throws Exception {
		schedule("01/05/2026", "7", "34", "mons=08:00-16:00");
		// The trigger rejects any update that sets assigned to '1', so the new assignment fails.
		WebappServer.execute("create trigger no_assignment before update on wfm_tmp_schedule for each row"
				+ " if new.assigned = '1' then signal sqlstate '45000'; end if");
		try {
			assertEquals(500, webapp.get("/ScheduleServlet?start_date=01/05/2026&end_date=01/11/2026"
					+ "&agent_dbid=7&group_dbid=34&tuess=08:00-16:00").getResponseCode());
		} finally {
			// Dropped in finally so the trigger cannot break later tests.
			WebappServer.execute("drop trigger no_assignment");
		}
		// Agent 7 still holds slot 1, so freeing the old slot did not persist once the assignment
		// failed.
		assertEquals(Arrays.asList("1|7|34|1", "2|0|34|0", "3|0|34|0", "4|0|34|0"),
				WebappServer.rows(SLOTS));
	}

	@Test(expected = ServletException.class)
	public void failsToStartWithoutItsDataSource() throws Exception {
		new ScheduleServlet().init();
	}
}
