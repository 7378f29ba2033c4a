/*
 * Converts between epoch milliseconds and "yyyy-MM-dd HH:mm:ss" style strings in the default time
 * zone, using Calendar; every formatter pads its numbers through the shared helper to().
 */
package cn.zenvavan.util.data;

import java.util.Calendar;

public class Times {
	private Times(){}
	public static long getDateLong(String time){
		// Turning spaces and colons into dashes lets one split read "2016-04-05 12:30:00" as six
		// fields; any other field count returns 0, and a non-numeric field throws
		// NumberFormatException.
		time = time.replace(' ', '-');
		time = time.replace(':', '-');
		String[] ss = time.split("-");
		if(ss.length != 6) return 0;
		Calendar c = Calendar.getInstance();
		int[] is = new int[6];
		for(int i=0; i<6; ++i) is[i] = Integer.parseInt(ss[i]);
		// Calendar months start at zero, hence the minus one.
		c.set(is[0],is[1]-1,is[2],is[3],is[4],is[5]);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
	
	public static String getCurDateStr(){
		return getDateStr(System.currentTimeMillis());
	}

	public static String getDateStr(long time){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return new StringBuilder()
		.append(to(c.get(Calendar.YEAR), 4))
		.append('-')
		.append(to(c.get(Calendar.MONTH)+1, 2))
		.append('-')
		.append(to(c.get(Calendar.DATE), 2))
		.append(' ')
		.append(to(c.get(Calendar.HOUR_OF_DAY), 2))
		.append(':')
		.append(to(c.get(Calendar.MINUTE), 2))
		.append(':')
		.append(to(c.get(Calendar.SECOND), 2))
		.toString();

	}

	public static String getDateStr(long time, String format){
		StringBuilder sb = new StringBuilder();
		int len = format.length();

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		for(int i=0; i<len; ++i){
			char ch = format.charAt(i);
			if(ch == 'Y'){
				// Each pattern letter must be followed by one digit giving its width, e.g. "Y4-M2"
				// gives "2016-04"; a letter at the end of the format throws.
				sb.append(to(c.get(Calendar.YEAR), format.charAt(++i)-'0'));
			}else if(ch == 'M'){
				sb.append(to(c.get(Calendar.MONTH)+1, format.charAt(++i)-'0'));
			}else if(ch == 'D'){
				sb.append(to(c.get(Calendar.DATE), format.charAt(++i)-'0'));
			}else if(ch == 'h'){
				sb.append(to(c.get(Calendar.HOUR_OF_DAY), format.charAt(++i)-'0'));
			}else if(ch == 'm'){
				sb.append(to(c.get(Calendar.MINUTE), format.charAt(++i)-'0'));
			}else if(ch == 's'){
				sb.append(to(c.get(Calendar.SECOND), format.charAt(++i)-'0'));
			}else sb.append(ch);
		}

		return sb.toString();

	}
	private static String to(int n, int len){
		// Adding 10000000 forces leading zeros before the last len chars are taken, e.g. n=5,
		// len=2 gives "10000005" and then "05".
		String t = Integer.toString(10000000+n);
		return t.substring(t.length()-len);
	}
}
