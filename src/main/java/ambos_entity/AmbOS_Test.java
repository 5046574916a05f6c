/*
 * Holds one TEST row's ID and name, filled by the data source, and reads the IDs of its SUBTEST
 * rows in ascending order on the given session's connection.
 */
package ambos_entity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

 /**
  * One row of TEST.
  */
public class AmbOS_Test {
	Integer id;
	String testname;

	public Integer getID(){
		return id;
	}

	public String getTestname(){
		return testname;
	}

	/**
	 * The IDs of the test's SUBTEST rows.
	 */
	public Vector getSubtests(AmbOS_Session session){
		Vector v=new Vector();
		try{
			PreparedStatement pstmt=session.getDbConnection().prepareStatement("SELECT ID FROM SUBTEST WHERE TESTID=? ORDER BY ID");
			// A null id throws here, and the empty Vector is returned.
			pstmt.setInt(1, id.intValue());
			ResultSet rs=pstmt.executeQuery();
			while(rs.next()){
				v.add(Integer.valueOf(rs.getInt(1)));
			}
			pstmt.close();
		}catch(Exception e){e.printStackTrace();}
		return v;
	}
}
