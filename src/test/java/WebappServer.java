/*
 * JUnit rule that starts embedded Jetty before a test class and stops it afterwards. Static
 * helpers open a fresh JDBC connection per call to the local wfm database for setup and checks.
 * get builds URLs from the port the connector actually bound.
 */
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.rules.ExternalResource;

/**
 * Starts the webapp of src/main/webapp, with its own web.xml and jetty-env.xml, in embedded Jetty
 * on a free loopback port, against the MariaDB server of scripts/start-db.sh. A test class holds
 * it as its ClassRule.
 */
class WebappServer extends ExternalResource {

	/**
	 * Also used by tests to trim redirect locations.
	 */
	static final String CONTEXT_PATH = "/aheevaccs";

	private final Server server = new Server();
	private final ServerConnector connector = new ServerConnector(server);

	@Override
	protected void before() throws Exception {
		connector.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port; getLocalPort reports it once started.
		connector.setPort(0);
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", CONTEXT_PATH);
		// EnvConfiguration and PlusConfiguration bind the JNDI entries from jetty-env.xml that the
		// servlets look up at init.
		webapp.setConfigurations(new Configuration[] { new WebInfConfiguration(),
				new WebXmlConfiguration(), new EnvConfiguration(), new PlusConfiguration(),
				new JettyWebXmlConfiguration() });
		server.setHandler(webapp);
		server.start();
	}

	/** GETs a path under the context path, without following redirects. */
	HttpURLConnection get(String pathAndQuery) throws Exception {
		URL url = new URL("http", "127.0.0.1", connector.getLocalPort(), CONTEXT_PATH
				+ pathAndQuery);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		http.setInstanceFollowRedirects(false);
		// Forces the request to be sent now; for error statuses it returns the code instead of
		// throwing.
		http.getResponseCode();
		return http;
	}

	@Override
	protected void after() {
		try {
			server.stop();
		} catch (Exception e) {
			// after() cannot throw checked exceptions, so failures are wrapped.
			throw new IllegalStateException(e);
		}
	}

	static Connection database() throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/wfm", "wfm", "wfm");
	}

	static void execute(String sql) throws SQLException {
		try (Connection conn = database(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate(sql);
		}
	}

	/** Each row of the query, its columns joined by "|". */
	static List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = database(); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// SQL NULL comes back as null and is appended as "null", as expected rows
					// show.
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
