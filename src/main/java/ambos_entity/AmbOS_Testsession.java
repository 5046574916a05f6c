package ambos_entity;

import java.sql.PreparedStatement;

 /**
  * One row of TESTSESSION.
  */
public class AmbOS_Testsession {
	int id;
	int testId;

	/**
	 * Replaces the session's SUBTESTWERT rows: per subtest of its test ROHWERT is the sum of the
	 * session's answers on the subtest's questions, STDWERT = 100 + 10 * (ROHWERT - MITTELWERT) /
	 * STANDARDABWEICHUNG, null when the deviation is 0 or missing.
	 */
	public void speicherSubtestStdWerte(AmbOS_Session session){
		try{
			PreparedStatement pstmt=session.getDbConnection().prepareStatement("DELETE FROM SUBTESTWERT WHERE TESTSESSIONID=?");
			pstmt.setInt(1, id);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt=session.getDbConnection().prepareStatement("INSERT INTO SUBTESTWERT (TESTSESSIONID, SUBTESTID, ROHWERT, STDWERT)"
					+" SELECT ?, S.ID, R.ROHWERT, 100 + 10 * (R.ROHWERT - S.MITTELWERT) / NULLIF(S.STANDARDABWEICHUNG, 0)"
					+" FROM SUBTEST S, LATERAL (SELECT COALESCE(SUM(A.WERT), 0) AS ROHWERT FROM ANTWORT A JOIN FRAGE F ON F.ID=A.FRAGEID"
					+" WHERE F.SUBTESTID=S.ID AND A.TESTSESSIONID=?) R WHERE S.TESTID=?");
			pstmt.setInt(1, id);
			pstmt.setInt(2, id);
			pstmt.setInt(3, testId);
			pstmt.executeUpdate();
			pstmt.close();
		}catch(Exception e){e.printStackTrace();}
	}
}
