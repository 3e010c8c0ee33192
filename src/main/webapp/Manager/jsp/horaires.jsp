<%@ page contentType="text/html; charset=UTF-8" import="java.sql.*,javax.naming.InitialContext,javax.sql.DataSource" %>
<%-- The schedule page that ScheduleServlet redirects to: the group's slots in the period, last day included. --%>
<%
  String group = request.getParameter("group");
  String groupDbid = group.substring(group.lastIndexOf(',') + 1);
  DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/aheevaccs");
%>
<html>
<body>
<table border="1">
<tr><th>dbid</th><th>earliest_start</th><th>latest_stop</th><th>agent_dbid</th><th>assigned</th></tr>
<%
  Connection conn = ds.getConnection();
  try {
    PreparedStatement ps = conn.prepareStatement("select dbid, earliest_start, latest_stop, agent_dbid, assigned"
        + " from wfm_tmp_schedule where agent_group_dbid = ?"
        + " and earliest_start >= STR_TO_DATE(?, '%m/%d/%Y')"
        + " and earliest_start < STR_TO_DATE(?, '%m/%d/%Y') + INTERVAL 1 DAY order by earliest_start, dbid");
    ps.setString(1, groupDbid);
    ps.setString(2, request.getParameter("startingDateDaily"));
    ps.setString(3, request.getParameter("endingDateDaily"));
    ResultSet rs = ps.executeQuery();
    while (rs.next()) {
%>
<tr><td><%= rs.getInt("dbid") %></td><td><%= rs.getString("earliest_start") %></td><td><%= rs.getString("latest_stop") %></td><td><%= rs.getInt("agent_dbid") %></td><td><%= rs.getString("assigned") %></td></tr>
<%
    }
  } finally {
    conn.close();
  }
%>
</table>
</body>
</html>
