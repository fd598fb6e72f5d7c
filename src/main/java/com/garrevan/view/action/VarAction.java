/*
 * Stores a named variable for the current page, either the evaluated value or a date derived from
 * it. With timeFormat and timeType set, the value is parsed with the source format, shifted by
 * step days, weeks, months or years, and printed with the display format.
 */
package com.garrevan.view.action;

import android.annotation.SuppressLint;
import android.content.Context;

import com.garrevan.base.util.Logger;
import com.garrevan.view.container.PropertiesLoader;
import com.garrevan.view.container.XmlViewContainer;
import com.garrevan.view.util.ViewGlobal;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VarAction extends BaseAction {
	private String decimal = "0";
	private String round = "down";
	private String step = "0";
	private String timeType,timeFormat,dispFormat;

	@Override
	public boolean perform(XmlViewContainer container, Context context, Object... args) {
		String value = this.value;
		if(this.timeFormat!=null && timeType!=null){
			// The default is written into the field, so later runs keep using timeFormat as the
			// display format.
			if(dispFormat==null)
				dispFormat = timeFormat;
			String showFormat = dispFormat;
			String sourceFormat = timeFormat;
			if(dispFormat.startsWith("@")){
				showFormat = PropertiesLoader.getLocalizedString(container.getPageInfo(), dispFormat);
			}
			if(timeFormat.startsWith("@")){
				sourceFormat = PropertiesLoader.getLocalizedString(container.getPageInfo(), timeFormat);
			}
			value = calcTime(timeType,sourceFormat,showFormat ,getRealValue(container, this.value , decimal, round, args));
		}else{
			value = getRealValue(container, this.value , decimal, round, args);
		}
		// The last argument is true for a container that is not the main one.
		if(container != null)
			ViewGlobal.getInstance().putVariable(name, 
					value, 
					container.getPageInfo().getDeviceId(), !container.isMain());
		return true;
	}

	@SuppressLint("SimpleDateFormat")
	private String calcTime(String timeType,String timeFormat,String printFormat,String time){
		Calendar lunarCalendar = Calendar.getInstance();
		SimpleDateFormat sdfSource = new SimpleDateFormat(timeFormat);
		SimpleDateFormat sdfPrint = new SimpleDateFormat(printFormat);
		try {
			// Calendar rolls overflowing fields over, so day 31 of a 31-day month with step 1
			// becomes day 1 of the next month.
			if("day".equals(timeType)){
				lunarCalendar.setTime(sdfSource.parse(time));
				lunarCalendar.set(Calendar.DAY_OF_MONTH, lunarCalendar.get(Calendar.DAY_OF_MONTH) +Integer.valueOf(step));
			}else if("week".equals(timeType)){
				lunarCalendar.setTime(sdfSource.parse(time));
				// The old year is read from the raw input at the index of "yyyy" in the source
				// format, so the input must line up with the pattern; a mismatch throws and gives
				// an empty result.
				int oldYear = Integer.valueOf(time.substring(timeFormat.indexOf("yyyy"),timeFormat.indexOf("yyyy") + 4));
				int oldWeek = lunarCalendar.get(Calendar.WEEK_OF_YEAR);
				long sumWeek  = lunarCalendar.getTimeInMillis();
				lunarCalendar.setTimeInMillis(sumWeek +Integer.valueOf(step)*7L*24*3600*1000);

				//修复年、周显示
				int Year = lunarCalendar.get(Calendar.YEAR);
				int Week = lunarCalendar.get(Calendar.WEEK_OF_YEAR);

				// A week number near a year boundary can belong to the next or previous year. So a
				// forward move into a smaller week without a later year adds one year, and a
				// backward move into a larger week without an earlier year subtracts one.
				// Otherwise the year never drops below the old year.
				if( Integer.valueOf(step)>0){
					if( Week < oldWeek && Year <= oldYear )
						Year = Year + 1;
				}else if( Week > oldWeek ){
					if( Year >= oldYear )
						Year = Year - 1;
				}else{
					if( Year < oldYear )
						Year = oldYear;
				}
				// The output is built by text replacement: "ww" gives a two-digit week, so 5
				// becomes "05"; a lone "w" gives the plain number; quote marks are removed.
				String date = printFormat.replace("yyyy", String.valueOf(Year));
				if(date.contains("ww"))
					date = date.replace("ww", Week<10 ? "0"+Week : ""+Week);
				else
					date = date.replace("w", String.valueOf(Week));
				if(date.contains("'")){
					try {
						date = date.replace("'", "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return date;

			}else if("month".equals(timeType)){
				lunarCalendar.setTime(sdfSource.parse(time));
				lunarCalendar.set(Calendar.MONTH, lunarCalendar.get(Calendar.MONTH)+Integer.valueOf(step));
			}else if("year".equals(timeType)){
				lunarCalendar.setTime(sdfSource.parse(time));
				lunarCalendar.set(Calendar.YEAR, lunarCalendar.get(Calendar.YEAR)+Integer.valueOf(step));

			}else if("timeMillis".equals(timeType)){
				return String.valueOf(lunarCalendar.getTimeInMillis());
			}
			return sdfPrint.format(lunarCalendar.getTime());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			Logger.e("VarAction", "timeFormat="+timeFormat+" dispFormat="+printFormat);
			e.printStackTrace();
		}
		return "";
	}
}
