/*
 * Assigns schedule slots to one agent for a date period: init obtains a DataSource from JNDI, and
 * each GET or POST request takes one connection from it. A request first releases the agent's
 * assigned slots in wfm_tmp_schedule for the period. Then, for each of seven weekday parameters,
 * it looks up one free slot per listed shift through prepareShiftQuery and collects the slot dbids
 * into a quoted list. A final update marks those slots as assigned to the agent, and the release
 * and the assignment are committed together before the browser is redirected to horaires.jsp with
 * the period, group and language.
 */
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * One instance serves every request, so all per-request state lives in locals of doGet; m_ds is
 * the only field that is written, and only init writes it.
 */
public class ScheduleServlet extends HttpServlet
 {
   private Connection conn;
   /**
    * Set once by init and shared by all requests; each request borrows one connection from it and
    * closes that connection before doGet returns.
    */
   private DataSource m_ds = null;
   public ScheduleServlet()
  {
  }

  /**
   * A failed lookup stops the servlet from starting. A failure to load the driver class is only
   * printed.
   */
  public void init() throws ServletException
  {
   try
   {
    // The data source name is resolved relative to the component's java:comp/env naming context,
    // so jdbc/aheevaccs is looked up as a resource of this web application.
    Context context = (Context) new InitialContext().lookup("java:comp/env");

    if ( context == null )
           throw new Exception("Boom - No Context");

    // A lookup that returns null leaves m_ds null without raising an error here; only a non-null
    // result is reported on standard output.
    m_ds = (DataSource)context.lookup("jdbc/aheevaccs");

    if (m_ds != null)
      System.out.println("Got Context");
   }
   catch(Exception ex)
   {
    ex.printStackTrace();
    throw new ServletException(ex);
   }

    try {
      // Loading the class runs the driver's static initialisation, which registers it with
      // DriverManager.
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

  // Prepares a shift lookup bound to the shift, the period bounds and the group
  private static PreparedStatement prepareShiftQuery(Connection conn, String sql, String shift,
      String start, String end, String group) throws SQLException
  {
    // The caller owns the returned statement and must close it, as doGet does before preparing the
    // next one. The four bindings follow the placeholder order of the lookup SQL: shift text,
    // start bound, end bound, group.
    PreparedStatement ps = conn.prepareStatement(sql);
    ps.setString(1, shift);
    ps.setString(2, start);
    ps.setString(3, end);
    ps.setString(4, group);
    return ps;
  }

   public void doGet(HttpServletRequest req, HttpServletResponse res)
       throws java.io.IOException, ServletException
      {
        // mess becomes the redirect URL. slotIds collects the chosen slot dbids as comma-separated
        // quoted values for the final IN clause.
        String mess="",slotIds="";


          // Both dates are expected in the MM/dd/yyyy pattern of defaultFormat. Any other form
          // makes parse throw before a connection is opened, so nothing in the database changes.
          String startdate = req.getParameter("start_date");
          String enddate = req.getParameter("end_date");
          String agent_dbid = req.getParameter("agent_dbid");
          String agent_group_dbid = req.getParameter("group_dbid");
          String agent_group_name = req.getParameter("agentGroupName");
          // Each weekday parameter is a list of shifts separated by '/', each written as
          // start-stop in HH:mm form. For example, 08:00-16:00/12:00-20:00 lists two shifts. The
          // lookups compare each shift against this text.
          String smo = req.getParameter("mons");
        String stu = req.getParameter("tuess");
        String sw = req.getParameter("wedness"); //wed
        String st = req.getParameter("thurss");
        String sf = req.getParameter("fris");
        String ss = req.getParameter("saturs");
        String sss = req.getParameter("suns");
        String strLang = req.getParameter("lang"); 
        
       
        String mess9="";
        
         String groupdbType="";
          // groupdbType names the group whose pool of free slots is searched: 34 when the group is
          // 79, otherwise the group itself. group_dbid must be present, because equalsIgnoreCase
          // is called on it before the try, and a null would throw there.
          if (agent_group_dbid.equalsIgnoreCase("79"))
          {
             groupdbType="34"; 
          }
          else
            groupdbType=agent_group_dbid;
        
          PreparedStatement stmt = null;
          PreparedStatement stmt1 = null;
          PreparedStatement stmt2 = null;
          
          ResultSet rs = null;
        
          Connection conn=null;
          String sql="";
          SimpleDateFormat defaultFormat = new SimpleDateFormat("MM/dd/yyyy");
          // startdate_db and enddate_db are the period bounds as database text in yyyy-MM-dd form,
          // with 00:00:00 added to the start and 23:59:59 to the end, so the earliest_start
          // comparisons include both whole days.
          SimpleDateFormat finalFormat = new SimpleDateFormat("yyyy-MM-dd");
          
          String startdate_db = null;
          String enddate_db = null;
          
          java.util.Date df = null;
          java.util.Date dt = null;
        
        try
          {
            df =  defaultFormat.parse(startdate);
            startdate_db= finalFormat.format(df)+" 00:00:00";
            
            dt =  defaultFormat.parse(enddate);
            enddate_db= finalFormat.format(dt)+" 23:59:59";
            
            
            conn = m_ds.getConnection();
            // The release and the assignment are one transaction: a database error rolls both back.
            conn.setAutoCommit(false);

           
           
           sql="";
           
           // Releasing comes first so the agent's earlier slots in the period are free again and
           // can be picked by the lookups below, which only match assigned='0'. Released rows move
           // to groupdbType. For example, a release for group 79 puts them in group 34's pool,
           // which is where those lookups search.
           sql +="update wfm_tmp_schedule set assigned='0' ,agent_dbid='0' ";
           sql +=", agent_group_dbid=?";
           // Placeholders in order: new group, start bound, end bound, agent, and the agent's
           // current group.
           sql +=" where earliest_start >=? and earliest_start <=? and assigned='1' and agent_dbid=? and agent_group_dbid=?";
           stmt1 = conn.prepareStatement(sql);
           stmt1.setString(1, groupdbType);
           stmt1.setString(2, startdate_db);
           stmt1.setString(3, enddate_db);
           stmt1.setString(4, agent_dbid);
           stmt1.setString(5, agent_group_dbid);
           stmt1.executeUpdate();
           
           //now loop for monday
           
           if (smo!=null && smo.length()>1)
            {
             // StringTokenizer skips empty tokens, so 08:00-16:00// yields one shift. The
             // length()>1 test above skips a list that is missing, empty or one character long.
             StringTokenizer st11 = new StringTokenizer(smo,"/");
             int nbMonTokens = st11.countTokens();
             
             for (int ind11 = 0 ; ind11 < nbMonTokens ; ind11++)
             {
               String temp = st11.nextToken(); 
               
               mess9="";
               sql="";
               // The where clause fixes the shift text, so min(dbid) with group by shift returns
               // at most one row per token: the lowest free dbid among slots with that shift on
               // any Monday in the period. Each listed shift therefore contributes one slot for
               // the whole period, not one per Monday.
               sql+=" select min(dbid) as dbid, CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) AS shift ";
               sql+=" from wfm_tmp_schedule where ";
               sql += " CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) = ?";
               sql +=" and earliest_start >= ? and earliest_start <= ?";
               sql +=" and  DAYNAME(earliest_start)='Monday' ";
               sql += "  and agent_group_dbid = ?";
               sql += " and assigned='0' group by shift";
               
               // Under JDBC, closing the previous statement also closes its ResultSet. As a
               // result, only the latest statement and result set are still open when the loops
               // end.
               if (stmt!=null) stmt.close();
               stmt = prepareShiftQuery(conn, sql, temp, startdate_db, enddate_db, groupdbType);
               rs=stmt.executeQuery();
          
                  while (rs.next())
                   {
                   
                    // Each dbid is quoted and followed by a comma. For example, hits 12 and 40
                    // give '12','40', whose trailing comma is trimmed after all seven days have
                    // been processed.
                    slotIds += "'";
                    
                    slotIds += rs.getString("dbid");
                    slotIds+= "',";
                   }
             }//end for
           }//end if for list
       
           if (stu!=null && stu.length()>1)
            {
             // Same lookup as Monday, restricted to Tuesday. The order of the seven days only
             // affects the order of the ids in slotIds.
             StringTokenizer st12 = new StringTokenizer(stu,"/");
             int nbTueTokens = st12.countTokens();
             
             for (int ind12 = 0 ; ind12 < nbTueTokens ; ind12++)
             {
               String temptu = st12.nextToken(); 
               rs=null;
               mess9 = "";
               
                 sql="";
                 sql+=" select min(dbid) as dbid, CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) AS shift ";
                 sql+=" from wfm_tmp_schedule where ";
                 sql += " CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) = ?";
                 sql +=" and earliest_start >= ? and earliest_start <= ?";
                 sql +=" and  DAYNAME(earliest_start)='Tuesday' ";
                 sql += "  and agent_group_dbid = ?";
                 sql += " and assigned='0' group by shift";
         
                 if (stmt!=null) stmt.close();
                 stmt = prepareShiftQuery(conn, sql, temptu, startdate_db, enddate_db, groupdbType);
                 rs=stmt.executeQuery();
          
                 while (rs.next())
                  {
                    slotIds += "'";
                    
                    slotIds += rs.getString("dbid");
                    slotIds+= "',";
                  }
               
             }
            }
            if (sw!=null && sw.length()>1)
            {
             // Wednesday lookup, bound and collected exactly as for Monday.
             StringTokenizer st13 = new StringTokenizer(sw,"/");
             int nbWedTokens = st13.countTokens();
             
             for (int ind13 = 0 ; ind13 < nbWedTokens ; ind13++)
             {
               String templw = st13.nextToken(); 
               mess9="";
               sql="";
               sql+=" select min(dbid) as dbid, CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) AS shift ";
               sql+=" from wfm_tmp_schedule where ";
               sql += " CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) = ?";
               sql +=" and earliest_start >= ? and earliest_start <= ?";
               sql +=" and  DAYNAME(earliest_start)='Wednesday' ";
               sql += "  and agent_group_dbid = ?";
               sql += " and assigned='0' group by shift";
         
               if (stmt!=null) stmt.close();
               stmt = prepareShiftQuery(conn, sql, templw, startdate_db, enddate_db, groupdbType);
               rs=stmt.executeQuery();
          
               while (rs.next())
               {
                 slotIds += "'";
                 
                 slotIds += rs.getString("dbid");
                 slotIds+= "',";
                 
               }
              
             }
            }
            if (st!=null && st.length()>1)
            {
             // Thursday lookup; its parameter is thurss, held in the local named st.
             StringTokenizer st14 = new StringTokenizer(st,"/");
             int nbThuTokens = st14.countTokens();
             
             for (int ind14 = 0 ; ind14 < nbThuTokens ; ind14++)
             {
               String templt = st14.nextToken(); 
               mess9="";
               sql="";
               sql+=" select min(dbid) as dbid, CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) AS shift ";
               sql+=" from wfm_tmp_schedule where ";
               sql += " CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) = ?";
               sql +=" and earliest_start >= ? and earliest_start <= ?";
               sql +=" and  DAYNAME(earliest_start)='Thursday' ";
               sql += "  and agent_group_dbid = ?";
               sql += " and assigned='0' group by shift";
         
               if (stmt!=null) stmt.close();
               stmt = prepareShiftQuery(conn, sql, templt, startdate_db, enddate_db, groupdbType);
               rs=stmt.executeQuery();
          
               while (rs.next())
               {
                 slotIds += "'";
                 
                 slotIds += rs.getString("dbid");
                 slotIds+= "',";
                 
               }
               
             }
            }
            if (sf!=null && sf.length()>1)
            {
             // Friday lookup, with the same one-row-per-shift result as the other days.
             StringTokenizer stf = new StringTokenizer(sf,"/");
             int nbFriTokens = stf.countTokens();
             
             for (int indf = 0 ; indf < nbFriTokens ; indf++)
             {
               String tempf = stf.nextToken(); 
               mess9="";
               sql="";
               sql+=" select min(dbid) as dbid, CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) AS shift ";
               sql+=" from wfm_tmp_schedule where ";
               sql += " CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) = ?";
               sql +=" and earliest_start >= ? and earliest_start <= ?";
               sql +=" and  DAYNAME(earliest_start)='Friday' ";
               sql += "  and agent_group_dbid = ?";
               sql += " and assigned='0' group by shift";
             
               if (stmt!=null) stmt.close();
               stmt = prepareShiftQuery(conn, sql, tempf, startdate_db, enddate_db, groupdbType);
               rs=stmt.executeQuery();
          
               while (rs.next())
               {
                 slotIds += "'";
                 
                 slotIds += rs.getString("dbid");
                 slotIds+= "',";
                 
               }
               
            }
            }
            if (ss!=null && ss.length()>1)
            {
             // Saturday lookup, with the same bindings as the other days.
             StringTokenizer stsa = new StringTokenizer(ss,"/");
             int nbSatTokens = stsa.countTokens();
             
             for (int indsa = 0 ; indsa < nbSatTokens ; indsa++)
             {
               String tempsa = stsa.nextToken(); 
             
               mess9="";
              
               sql="";
               sql+=" select min(dbid) as dbid, CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) AS shift ";
               sql+=" from wfm_tmp_schedule where ";
               sql += " CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) = ?";
               sql +=" and earliest_start >= ? and earliest_start <= ?";
               sql +=" and  DAYNAME(earliest_start)='Saturday' ";
               sql += "  and agent_group_dbid = ?";
               sql += " and assigned='0' group by shift";
        
               if (stmt!=null) stmt.close();
               stmt = prepareShiftQuery(conn, sql, tempsa, startdate_db, enddate_db, groupdbType);
               rs=stmt.executeQuery();
          
               while (rs.next())
               {
                 slotIds += "'";
                 
                 slotIds += rs.getString("dbid");
                 slotIds+= "',";
                 
               }
            }
            }
            if (sss!=null && sss.length()>1)
            {
            // Only the Sunday list is echoed to standard output before it is tokenized.
            System.out.println("le sunday received in servlet "+sss);
             StringTokenizer stss = new StringTokenizer(sss,"/");
             int nbSunTokens = stss.countTokens();
             
             for (int indss = 0 ; indss < nbSunTokens ; indss++)
             {
               String tempss = stss.nextToken(); 
             
               mess9="";
              
               sql="";
               sql+=" select min(dbid) as dbid, CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) AS shift ";
               sql+=" from wfm_tmp_schedule where ";
               sql += " CONCAT( cast(DATE_FORMAT(earliest_start,'%H:%i') AS CHAR),'-',cast(DATE_FORMAT(latest_stop,'%H:%i') AS CHAR)) = ?";
               sql +=" and earliest_start >= ? and earliest_start <= ?";
               sql +=" and  DAYNAME(earliest_start)='Sunday' ";
               sql += "  and agent_group_dbid = ?";
               sql += " and assigned='0' group by shift";
        
               if (stmt!=null) stmt.close();
               stmt = prepareShiftQuery(conn, sql, tempss, startdate_db, enddate_db, groupdbType);
               rs=stmt.executeQuery();
          
               while (rs.next())
               {
                 slotIds += "'";
                 
                 slotIds += rs.getString("dbid");
                 slotIds+= "',";
                 
               }
            }
            }
            //finally update the temp table to assign the records ids to the agent and set them as assigned
            if (slotIds.length()>1)
            slotIds=slotIds.substring(0,slotIds.length()-1);
           
           
            
            
           // After the trailing comma is dropped, a single hit such as '5' is three characters
           // long. The length()>2 test therefore runs the update whenever at least one slot was
           // found and skips it when slotIds is empty. A shift listed twice on the same day yields
           // the same dbid twice, which the IN list accepts.
           if (slotIds.length()>2)
           {
             sql="update wfm_tmp_schedule set agent_dbid=?";
             sql+=" , assigned='1',agent_group_dbid=?";
             sql+=" where dbid in (";
             // The IN list is spliced into the SQL text; its entries come only from dbid values
             // read by the lookups, not from request parameters.
             sql+=slotIds;
             // The new rows receive agent_group_dbid rather than groupdbType. Slots drawn from
             // group 34 for group 79 are therefore recorded under 79.
             sql+=") and assigned='0' ";
             
             stmt2 = conn.prepareStatement(sql);
             stmt2.setString(1, agent_dbid);
             stmt2.setString(2, agent_group_dbid);
             stmt2.executeUpdate();
          }
           
          
           // These objects are nulled after closing, so the finally block does not close them a
           // second time.
           // With no shift listed, no lookup ran and rs and stmt are still null.
           if (rs!=null) rs.close();
           rs=null;
           if (stmt!=null) stmt.close();
           stmt=null;
           // Commit makes the release and the assignment take effect together. A failure before
           // this point leaves conn set, so the finally block undoes the release as well.
           conn.commit();
           conn.close();
           conn=null;
       
           
           
          }
          catch(SQLException sqlex)
          {
                sqlex.printStackTrace();
                // The exception is rethrown only after the finally block has rolled back and
                // closed the connection.
                throw new ServletException(sqlex);
          }
          catch(Exception ex)
          {
                // A missing or unparseable date ends up here, as does a null m_ds; each is only
                // printed, and control continues after the finally block.
                ex.printStackTrace();
          }
          finally
          {
              // This runs after success or failure and closes whatever is still open, rolling back
              // the connection's uncommitted work. stmt1 and stmt2 are only closed here.
              try
              {
                 if (stmt!=null) stmt.close();
                 if (stmt1!=null) stmt1.close();
                 if (stmt2!=null) stmt2.close();
                 if (rs!=null) rs.close();
                 // Rollback comes before close, so uncommitted updates are discarded explicitly
                 // instead of depending on what close does with them.
                 if (conn!=null) { conn.rollback(); conn.close(); }
              }
              catch (Exception e)
              {
              e.printStackTrace();
              }
          }
// A database error was thrown above, so the redirect is not sent; after a date-parse error, which
// changes nothing, it still is. The group parameter is passed as "name,dbid".
mess = "/aheevaccs/Manager/jsp/horaires.jsp?startingDateDaily="+startdate;
mess += "&endingDateDaily=";
mess += enddate;
mess += "&group=";
// Only the group name is URL-encoded, and String.valueOf turns a missing name into the text null.
// The dates and lang are appended as they were received.
mess += java.net.URLEncoder.encode(String.valueOf(agent_group_name), "UTF-8");
mess += ",";
mess += agent_group_dbid;
mess += "&lang=";
mess += strLang;

// sendRedirect throws IllegalStateException if the response is already committed; doGet writes
// nothing to res before this call.
res.sendRedirect(mess);

  }


   
 
  public void doPost(HttpServletRequest req, HttpServletResponse res)
               throws ServletException, IOException
      {
       // POST requests follow the same path and read the same parameters.
       this.doGet(req, res);
       
      

      }

}
