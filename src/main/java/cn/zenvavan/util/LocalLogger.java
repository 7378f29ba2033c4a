/*
 * Static wrappers that forward tagged messages at five log levels, plus a query for zipped log
 * file names, to the Logger service that WeiposImpl.as() supplies. The service is looked up again
 * on every call and is never stored. A NoClassDefFoundError is swallowed silently, so a call does
 * nothing, or returns an empty list, when that class cannot be loaded at runtime. Any other
 * exception prints a stack trace and is not rethrown.
 */
package cn.zenvavan.util;

import cn.zenvavan.pos.sdk.Logger;
import cn.zenvavan.pos.sdk.impl.WeiposImpl;

import java.util.ArrayList;
import java.util.List;

public final class LocalLogger {
	
	public final static String LogTag_HuaShi = "460";
	public final static String LogTag_HuaShi_Bitmap = "461";
	
	public static void v(String tag,String msg)
	{
		try {
			// The same lookup and catch pattern is repeated in each level method, so a change to
			// how the service is obtained must be made in all six.
			Logger logger = (Logger)WeiposImpl.as().getService(Logger.class);
			logger.v(tag, msg);
		} catch (NoClassDefFoundError ex) {

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void d(String tag,String msg)
	{
		try {
			Logger logger = (Logger)WeiposImpl.as().getService(Logger.class);
			logger.d(tag, msg);
		} catch (NoClassDefFoundError ex) {

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void i(String tag,String msg)
	{
		try {
			Logger logger = (Logger)WeiposImpl.as().getService(Logger.class);
			logger.i(tag, msg);
		} catch (NoClassDefFoundError ex) {

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void w(String tag,String msg)
	{
		try {
			Logger logger = (Logger)WeiposImpl.as().getService(Logger.class);
			logger.w(tag, msg);
		} catch (NoClassDefFoundError ex) {

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void e(String tag,String msg)
	{
		try {
			Logger logger = (Logger)WeiposImpl.as().getService(Logger.class);
			logger.e(tag, msg);
		} catch (NoClassDefFoundError ex) {

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static List<String> queryZipLogFileNames()
	{
		try {
			Logger logger = (Logger)WeiposImpl.as().getService(Logger.class);
			return logger.queryZipLogFileNames();
		} catch (NoClassDefFoundError ex) {
			// Both failure paths return a new empty list rather than null; on success the
			// service's own list is returned unchanged.
			return new ArrayList<String>();
		} catch (Exception ex) {
			ex.printStackTrace();
			return new ArrayList<String>();
		}
	}
}
