/*
 * Loads an uploaded schedule file into the wfm_tmp_schedule table, one inserted row per numeric-ID
 * line. init must run first: it sets m_ds, the DataSource every request borrows a connection from.
 * doGet (doPost delegates to it) resolves the file under Manager/uploads and reads it line by
 * line. A "Start" line sets the date for the rows after it, an "ID" header opens a block of rows,
 * and a comma-led or non-numeric line closes it. Each row's times are parsed, fixed break lengths
 * are added, and all inserts share one transaction.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class LoadScheduleServlet extends HttpServlet {

	private Connection conn;

	/**
	 * Set once in init and then only read, so all requests share it; each request takes its own
	 * connection from it.
	 */
	private DataSource m_ds = null;

	/**
	 * A lookup failure stops the servlet from starting, so no request runs without m_ds.
	 */
	public void init() throws ServletException {
		try {
			Context initContext = new InitialContext();
			Context myEnv = (Context) initContext
					.lookup("java:comp/env");
			if (myEnv == null) {
				throw new Exception("Boom - No Context");
			}

			// The name is relative to java:comp/env, so the full name looked up is
			// java:comp/env/jdbc/aheevaccs.
			m_ds = (DataSource) myEnv.lookup("jdbc/aheevaccs");
			if (m_ds != null) {
				System.out.println("Got Context");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}

		try {
			// Unlike the lookup above, a failure loading the driver is only printed and does not
			// stop init.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		} catch (InstantiationException e) {

			e.printStackTrace();
		} catch (IllegalAccessException e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * True only when the whole string parses as an int. "12" passes, but "", "abc", " 12" and
	 * values beyond the int range fail, so callers trim first.
	 */
	boolean isANumber(String maChaine) {
		boolean retour = true;
		try {
			Integer.parseInt(maChaine);
		} catch (Exception e) {
			retour = false;
		}

		return retour;
	}

	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		String dateDebut = request.getParameter("startingDateDaily");
		String dateFin = request.getParameter("endingDateDaily");
		String mfileName = request.getParameter("fileName");
		String group_dbid = request.getParameter("group_dbid");
		String path = request.getRealPath("Manager/uploads");

		System.out.println("the file to load is :" + mfileName);
		String tmpDate = "";
		boolean reading = false;
		Statement stmt = null;
		ResultSet rs = null;
		// This local shadows the field of the same name, so each request works on its own
		// connection.
		Connection conn = null;
		DataInputStream in = null;
		String sqlTmp = "";
		try {
			conn = m_ds.getConnection();
			// The whole file is loaded in one transaction, so a failure leaves none of its rows.
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			if (conn == null) {
				System.out.println("(dans le doget)conn null");
			} else {
				System.out.println("(dans le doget)conn not null");
			}

			// Canonical paths resolve "..", so a name like "../x.csv" lands outside uploadDir.
			// Requiring the separator after the prefix keeps a sibling folder such as "uploads2"
			// from matching.
			File uploadDir = new File(path).getCanonicalFile();
			File scheduleFile = new File(uploadDir, mfileName)
					.getCanonicalFile();
			if (!scheduleFile.getPath().startsWith(
					uploadDir.getPath() + File.separator)) {
				throw new IOException("File is outside the uploads folder: "
						+ mfileName);
			}

			FileInputStream fstream = new FileInputStream(scheduleFile);

			in = new DataInputStream(fstream);

			String line = "";
			String ligne = "";
			String dailyStartDate = "";
			String description = "";
			String balise = "";
			String startTime = "";
			String endTime = "";
			String mOutsourcer = "";
			String ubr1Start = "";
			String ubr1End = "";
			String pbr2Start = "";
			String pbr2End = "";
			String pbr1Start = "";
			String pbr1End = "";
			String earliestStart = "";
			/* Morning Break 1, Lunch , Afternoon Break 1 */
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			// Joins the date from the last Start line with a row's HH:mm field. formatter then
			// writes it back as yyyy-MM-dd HH:mm:ss, so a time of 08:00 is stored as "...
			// 08:00:00".
			SimpleDateFormat formatterMEI = new SimpleDateFormat("MM/dd/yy HH:mm");
			String userLogin = "";
			while ((line = in.readLine()) != null) {
				line = line.trim();

				// Commas are removed, the line is split on ':', and the part after the first colon
				// is kept. tmpDate then holds for every following row until the next Start line.
				if (line.startsWith("Start")) {
					line = line.replaceAll(",", "");
					String[] date = line.split(":");
					if (date != null)
						line = date[1].trim();
					tmpDate = line;
					System.out.println(tmpDate);
				}

				// The header line itself is skipped. Only lines after it, up to a comma-led or
				// non-numeric line, are inserted.
				if (line.startsWith("ID")) {
					reading = true;
					continue;
				}
				if (line.startsWith(",")) {
					reading = false;
					continue;
				}
				if (reading) {

					String[] sequence = line.split(",");
					if (sequence == null) {
						reading = false;
						continue;
					}
					// A data row needs at least 16 comma-separated fields, up to index 15. A
					// shorter row throws, and the outer catch fails the whole file.
					if (isANumber(sequence[0].trim())) {
						// Quotes in fields 2 and 3 become spaces and are trimmed. For example,
						// fields "A", "B" and ID 17 give "A, B-   17".
						description = sequence[2].replace('\"', ' ').trim()
								+ ", "
								+ sequence[3].replace('\"', ' ').trim()
								+ "-   " + sequence[0].trim();

						java.util.Date dtDate1 = formatterMEI.parse(tmpDate.trim() + " "
								+ sequence[8].trim());
						earliestStart = formatter.format(dtDate1);

						dtDate1 = formatterMEI.parse(tmpDate.trim() + " "
								+ sequence[10].trim());
						pbr1Start = formatter.format(dtDate1);

						// The first break is fixed at 15 minutes, and the minutes roll into the hour:
						// 10:50 becomes 11:05.
						dtDate1.setMinutes(dtDate1.getMinutes() + 15);
						pbr1End = formatter.format(dtDate1);

						// Lunch and second break are optional for each row
						ubr1Start = null;
						ubr1End = null;
						pbr2Start = null;
						pbr2End = null;

						// split never yields null elements, so only an empty field means "no
						// lunch"; an absent lunch or second break is stored as NULL.
						if (sequence[12] != null && sequence[12].length() > 0) {
							System.out.println("lunch not null");
							dtDate1 = formatterMEI.parse(tmpDate.trim() + " "
									+ sequence[12].trim());
							ubr1Start = formatter.format(dtDate1);

							// Lunch is fixed at 30 minutes, so 12:45 ends at 13:15.
							dtDate1.setMinutes(dtDate1.getMinutes() + 30);
							ubr1End = formatter.format(dtDate1);
						}

						if (sequence[14] != null && sequence[14].length() > 0) {
							System.out.println("break2 not null");
							dtDate1 = formatterMEI.parse(tmpDate.trim() + " "
									+ sequence[14].trim());
							pbr2Start = formatter.format(dtDate1);

							// The second break is fixed at 15 minutes, like the first.
							dtDate1.setMinutes(dtDate1.getMinutes() + 15);
							pbr2End = formatter.format(dtDate1);
						}

						dtDate1 = formatterMEI.parse(tmpDate.trim() + " "
								+ sequence[15].trim());
						// A stop at midnight belongs to the next day
						if (sequence[15].trim().equalsIgnoreCase("00:00")) {
							System.out
									.println("on a un stop a minuit...");
							// Adding 24 hours moves 00:00 to the following day, so a 23:00–00:00
							// shift ends after it starts.
							dtDate1.setHours(dtDate1.getHours() + 24);
						}
						endTime = formatter.format(dtDate1);

						String[] values;
						// The 10-column insert is used when lunch or the second break is present.
						if (ubr1Start != null || pbr2Start != null) {
							sqlTmp = "Insert into wfm_tmp_schedule (EARLIEST_START" +
									" ,PBRK1_START, PBRK1_END, UBRK1_START,UBRK1_END," +
									"PBRK2_START,PBRK2_END,LATEST_STOP,AGENT_GROUP_DBID,OUTSOURCER) values (?,?,?,?,?,?,?,?,?,?)";
							values = new String[] { earliestStart, pbr1Start,
									pbr1End, ubr1Start, ubr1End, pbr2Start,
									pbr2End, endTime,
									String.valueOf(group_dbid), description };
						}else{
							// The 6-column form leaves the lunch and second-break columns out of
							// the insert entirely.
							sqlTmp = "Insert into wfm_tmp_schedule (EARLIEST_START" +
							" ,PBRK1_START, PBRK1_END,LATEST_STOP,AGENT_GROUP_DBID,OUTSOURCER) values (?,?,?,?,?,?)";
							values = new String[] { earliestStart, pbr1Start,
									pbr1End, endTime,
									String.valueOf(group_dbid), description };
						}
						System.out.println(sqlTmp);

						// A fresh statement is prepared per row and always closed in finally, even
						// when the insert throws. Binding values as parameters keeps quotes or
						// commas in description from changing the SQL.
						PreparedStatement pstmt = conn.prepareStatement(sqlTmp);
						try {
							// JDBC parameter indexes start at 1, so values[0] fills the first '?'.
							for (int k = 0; k < values.length; k++) {
								pstmt.setString(k + 1, values[k]);
							}
							pstmt.executeUpdate();
						} finally {
							pstmt.close();
						}

					} else {
						reading = false;
						continue;
					}
				}
			}

			// Commit comes only after the whole file has been read. Nulling each resource tells
			// the finally block there is nothing left to close or roll back.
			in.close();
			in = null;
			stmt.close();
			stmt = null;
			conn.commit();
			conn.close();
			conn = null;

		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		} finally {
			// On the normal path these were already closed and nulled, so nothing is closed twice.
			// After a failure the rows already inserted are rolled back.
			try {
				if (in != null) {
					in.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if (rs != null) {
					rs.close();
				}
				if (conn != null) {
					conn.rollback();
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * POST is handled exactly like GET, with the same four parameters read from the request.
	 */
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
}
