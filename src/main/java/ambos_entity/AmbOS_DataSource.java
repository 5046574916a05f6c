/*
 * Builds a SELECT from table, columns, filter and order when constructed, and getObjectArray runs
 * it on the session's connection, turning each row into an entity chosen by the upper-cased table
 * name. The other two methods take their own session: one runs a sequence's nextval and the other
 * runs one finished command. All three print errors and carry on, giving an empty Vector, null or
 * nothing.
 */
package ambos_entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

 /**
  * Reads the rows of one table as entities and runs single commands.
  */
public class AmbOS_DataSource {
	private AmbOS_Session session;
	private String table;
	private String sqlCmd;

	public AmbOS_DataSource(){
	}

	public AmbOS_DataSource(AmbOS_Session session, String table, String columns, String where, String orderBy){
		this.session=session;
		this.table=table.toUpperCase();
		// An empty or blank where leaves out the WHERE clause, and where must not be null. orderBy
		// is appended as given, so it holds its own ORDER BY or is empty: ("TEST", "*", "", "ORDER
		// BY ID") gives SELECT * FROM TEST  ORDER BY ID.
		sqlCmd="SELECT "+columns+" FROM "+table+(where.trim().length() > 0 ? " WHERE "+where : "")+" "+orderBy;
	}

	/**
	 * One entity a row: ZPT_GLOBAL_SETTINGS, TEST and TESTSESSION rows.
	 */
	public Vector getObjectArray(){
		Vector v=new Vector();
		try{
			Statement stmt=session.getDbConnection().createStatement();
			ResultSet rs=stmt.executeQuery(sqlCmd);
			// Rows of any other table are read but skipped, which leaves the Vector empty.
			while(rs.next()){
				if(table.equals("ZPT_GLOBAL_SETTINGS")){
					AmbOS_Global_Setting gs=new AmbOS_Global_Setting();
					gs.setId(rs.getInt("ID"));
					gs.setAttribute(rs.getString("ATTRIBUTE"));
					gs.setValue(rs.getString("VALUE"));
					v.add(gs);
				}else if(table.equals("TEST")){
					AmbOS_Test test=new AmbOS_Test();
					test.id=Integer.valueOf(rs.getInt("ID"));
					test.testname=rs.getString("TESTNAME");
					v.add(test);
				}else if(table.equals("TESTSESSION")){
					AmbOS_Testsession testSession=new AmbOS_Testsession();
					testSession.id=rs.getInt("ID");
					testSession.testId=rs.getInt("TESTID");
					v.add(testSession);
				}
			}
			stmt.close();
		}catch(Exception e){e.printStackTrace();}
		return v;
	}

	public Long getSequenceNextValue(String sequence, AmbOS_Session session){
		try{
			PreparedStatement pstmt=session.getDbConnection().prepareStatement("SELECT nextval(?)");
			pstmt.setString(1, sequence);
			ResultSet rs=pstmt.executeQuery();
			// Expects exactly one row. With none, getLong throws and null is returned.
			rs.next();
			Long value=Long.valueOf(rs.getLong(1));
			pstmt.close();
			return value;
		}catch(Exception e){e.printStackTrace();}
		return null;
	}

	public void executeCommand(String sqlCmd, AmbOS_Session session){
		try{
			Statement stmt=session.getDbConnection().createStatement();
			stmt.execute(sqlCmd);
			stmt.close();
		}catch(Exception e){e.printStackTrace();}
	}
}
