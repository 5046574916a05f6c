package TherOS_Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

 /**
  * Date formats for display and for file name stamps.
  */
public class TherOS_Format {
	public static String dateTostringToDDMMYYYYToShow(Date date){
		return new SimpleDateFormat("dd.MM.yyyy").format(date);
	}

	public static String dateToDateAndTimeStringToFileStamp(Date date){
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
	}
}
