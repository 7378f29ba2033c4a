/*
 * Sends log messages at five levels to a remote ILogService while canInvoke() allows it. Otherwise
 * it appends them to a local text file through the inner AdditionLogger, in which case the level
 * is not recorded. The binding hooks give the base class the service name, accept the binder and
 * expose the current proxy. The zip and query operations ask the log service for a second
 * interface, named by ExportName, and call it as an ILogWalker. Each of them logs a warning and
 * does nothing when invocation is not allowed.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import cn.zenvavan.pos.sdk.Logger;
import cn.zenvavan.service.logs.ILogService;
import cn.zenvavan.service.logs.ILogWalker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;

/**
 * 调试日志接口
 *
 */
public class LoggerImp extends AbstractBaseImp implements Logger {

	/**
	 * 指定服务名称
	 */
	static final String SERVICE_NAME = "service_logs";
	private ILogService mILogService;
	private static final String tag = "Logger";
	/**
	 * Only the name passed to queryInterface to reach the ILogWalker interface.
	 */
	private static final String ExportName = "{DFBA0CDE-B7D6-49E6-BCF1-3336AF115E24}";
	/**
	 * Created in the constructor, so the local fallback is available even before any service is
	 * bound.
	 */
	private AdditionLogger additionLogger;

	@Override
	public void destory() {
		// Only drops the proxy; no disconnect call is made.
		mILogService = null;
	}

	LoggerImp() {
        additionLogger = new AdditionLogger();
    }

    @Override
	public void v(String tag, String message) {
		if(canInvoke()){
			try {
				mILogService.v(tag, message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else{
            if(additionLogger != null)
                additionLogger.log(tag, message);
        }

	}

	@Override
	public void d(String tag, String message) {
		if(canInvoke()){
			try {
				mILogService.d(tag, message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else{
            if(additionLogger != null)
                additionLogger.log(tag, message);
        }
	}

	@Override
	public void i(String tag, String message) {
        if(canInvoke()){
			try {
				mILogService.i(tag, message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else{
            if(additionLogger != null)
                additionLogger.log(tag, message);
        }
	}

	@Override
	public void w(String tag, String message) {
		if(canInvoke()){
			try {
				mILogService.w(tag, message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else{
            if(additionLogger != null)
                additionLogger.log(tag, message);
        }
	}

	@Override
	public void e(String tag, String message) {
		if(canInvoke()){
			try {
				mILogService.e(tag, message);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else{
            if(additionLogger != null)
                additionLogger.log(tag, message);
        }
	}

	@Override
	String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	void setService(IBinder obj) {
		mILogService = null;
		if (obj != null) {
			mILogService = cn.zenvavan.service.logs.ILogService.Stub
					.asInterface(obj);
		}
	}

	@Override
	IInterface getService() {
		return mILogService;
	}

	@Override
	void initExt() {

	}

	@Override
	public void zipLogFileAndDelOrg(String fileName) {
		if(canInvoke()){
	    	try {
	    		// A null binder from queryInterface means the walker interface is absent, and the
	    		// call silently does nothing.
	    		IBinder exporterBinder = mILogService.queryInterface(ExportName);
	    		if(null == exporterBinder){
	    			return;
	    		}
	    		ILogWalker exporter = ILogWalker.Stub.asInterface(exporterBinder);
	    		if(exporter != null){
	    			exporter.zipLogFileAndDelOrg(fileName);
	    		}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	    }else{
	    	Log.w(tag, "can not invoke " + "zipLogFileAndDelOrg(" + fileName + ")");
	    }
	}

	@Override
	public void zipLogCached() {
		if(canInvoke()){
	    	try {
	    		IBinder exporterBinder = mILogService.queryInterface(ExportName);
	    		if(null == exporterBinder){
	    			return;
	    		}
	    		ILogWalker exporter = ILogWalker.Stub.asInterface(exporterBinder);
	    		if(exporter != null){
	    			exporter.zipLogCached();
	    		}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	    }else{
	    	Log.w(tag, "can not invoke zipLogCached");
	    }
	}

	@Override
	public List<String> queryZipLogFileNames() {
		// Returns null when invocation is not allowed, when the walker is absent, or on a
		// RemoteException.
		if(canInvoke()){
			try{
				IBinder exporterBinder = mILogService.queryInterface(ExportName);
				if(null == exporterBinder){
					return null;
				}
				ILogWalker exporter = ILogWalker.Stub.asInterface(exporterBinder);
				if(exporter != null){
					return exporter.queryZipLogFileNames();
				}
			}catch (RemoteException e) {
				e.printStackTrace();
			}
		}else{
			Log.w(tag, "can not invoke queryZipLogFileNames");
		}
		return null;
	}

    /**
     * Writes to "otherlog" under Android/log in external storage. Directory creation is attempted
     * only once, when the instance is built.
     */
    class AdditionLogger{
	    private File logFile;

        AdditionLogger() {
            initLogFile();
        }

        private void initLogFile(){
            // The lock is on the class, so instances created in parallel do not race while
            // creating the directory.
            synchronized(AdditionLogger.class) {
                String logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/log";
                File f = new File(logDir);
                if(!f.exists()){
                    if(f.mkdirs()){
                    }
                }

                // Checks exists() rather than the mkdirs result, because mkdirs also returns false
                // when someone else created the directory first. logFile stays null when the
                // directory is absent, and entries are then dropped.
                if(f.exists()){
                    logFile = new File(f, "otherlog");
                }else{
                    Log.i("warning","log file create failure!");
                }
            }
        }

        void log(String tag, String log){
            long time = System.currentTimeMillis();
            // Each line has the form millis,tag,message. For example, time 123, tag "T" and
            // message "hi" produce "123,T,hi" followed by a newline.
            String s = String.format("%d,%s,%s\n", time, tag, log);
            appendLogString(s);
        }

        /**
         * Synchronized on this instance. The file is reopened in append mode for every line, so no
         * stream is held between calls.
         */
        private synchronized void appendLogString(String s){
            if(logFile == null)
                return;
            FileOutputStream out = null;
            FileChannel fc = null;
            FileLock fl = null;
            try {
                out = new FileOutputStream(logFile, true);
                fc = out.getChannel();
                if(fc != null)
                    fl = fc.tryLock();
                out.write(s.getBytes("UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                // The lock, channel and stream are released in reverse order of acquisition, each
                // in its own try, so one failure does not prevent the remaining closes.
                try {
                    if(fl != null)
                        fl.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if(fc != null)
                        fc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if(out != null)
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
