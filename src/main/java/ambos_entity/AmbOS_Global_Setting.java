package ambos_entity;

 /**
  * One row of ZPT_GLOBAL_SETTINGS, with the commands that store it.
  */
public class AmbOS_Global_Setting {
	private int id;
	private String attribute;
	private String value;

	public void setId(int id){
		this.id=id;
	}

	public void setAttribute(String attribute){
		this.attribute=attribute;
	}

	public void setValue(String value){
		this.value=value;
	}

	public String getInsertCmd(){
		return "INSERT INTO ZPT_GLOBAL_SETTINGS (ID, ATTRIBUTE, VALUE) VALUES ("+id+", "+quote(attribute)+", "+quote(value)+")";
	}

	public String getUpdateCmd(){
		return "UPDATE ZPT_GLOBAL_SETTINGS SET ATTRIBUTE="+quote(attribute)+", VALUE="+quote(value)+" WHERE ID="+id;
	}

	// executeCommand takes a finished command, so quotes in a value are doubled here
	private static String quote(String text){
		return "'"+text.replace("'", "''")+"'";
	}
}
