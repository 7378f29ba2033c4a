/*
 * Lets callers take or pick a photo through a remote service and get the image back as bytes. init
 * builds a Handler on the main looper and registers mIPhotographCallbackImpl with the service.
 * takePicture and pickImage only start the request. The result arrives later on the binder
 * callback, which reads and deletes the returned file, packs result code and bytes or error text
 * into a Message and hands it to handleMessage on the main thread, which calls the listener.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.Photograph;
import cn.zenvavan.pos.sdk.execption.DeviceStatusException;
import cn.zenvavan.service.IWeiposService;
import cn.zenvavan.service.photo.IPhotograph;
import cn.zenvavan.service.photo.IPhotographCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

final class PhotographImp implements Photograph,Handler.Callback {
	private WeiposImpl parent;
	static final String SERVICE_NAME  = "service_photograph";
	
	private IPhotograph mIPhotograph;
	private Handler mHandler = null;
	private OnResultListener mOnResultListener;
	
	protected PhotographImp() throws DeviceStatusException {
		parent = (WeiposImpl) WeiposImpl.as();
		if(parent.checkWeiposService()){
			init();
		}
	}
	/**
	 * The Handler is created before setCallback, so a callback arriving right after registration
	 * finds a handler to post to.
	 */
	private void init() throws DeviceStatusException {
		IWeiposService mIWeiposService = parent.getWeiposService();
		IBinder binder = null;
		try {
			binder = mIWeiposService.getService(PhotographImp.SERVICE_NAME);
			if(binder != null){
				mIPhotograph = IPhotograph.Stub.asInterface(binder);
				mHandler = null;
				mHandler =  new Handler(Looper.getMainLooper(),this);
				mIPhotograph.setCallback(mIPhotographCallbackImpl);
			}else{
				//该情况下提示硬件不支持本功能
				if(WeiposImpl.isZh(parent.getContext()))
					parent.sendInitErr(String.format("不支持 %s能力！", "Photograph"));
				else
					parent.sendInitErr(String.format("Does not support the ability to %1$s !", "Photograph"));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			parent.sendInitErr(e.getMessage());
		} 
	}
	
	private void checkSelf() {
		if(!parent.checkWeiposService()) return;
		if(mIPhotograph != null){
			IBinder ib = mIPhotograph.asBinder();
			if(ib.isBinderAlive() && ib.pingBinder()) return;
		}
		mIPhotograph = null;
		this.init();
		if(mIPhotograph == null)
			parent.logCanNotFoundSubService(this.getClass().getName());		
	}
	/**
	 * arg1 carries the result code; obj is either the image bytes or an error text, and the other
	 * listener argument is null. The listener is read at delivery time, so one set after the
	 * request still receives it.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if(mOnResultListener != null) {
			String err = null;
			byte[] data = null;
			if(msg.obj instanceof byte[]){
				data = (byte[])msg.obj;
			}else if(msg.obj instanceof String){
				err = (String)msg.obj;
			}
			mOnResultListener.onResult(msg.arg1,data,err);
		}
		return false;
	}
	/**
	 * Runs on a binder thread; all listener work is moved to the main thread through mHandler.
	 */
	class IPhotographCallbackImpl extends IPhotographCallback.Stub {

		@Override
		public void onResult(int result, String filepath) throws RemoteException {
			// After destory has nulled mHandler, results are dropped silently.
			if(mHandler != null){
				Message msg = mHandler.obtainMessage(0);
				msg.arg1 = result;
				// Only result 1 carries a file path. The file is read into memory and deleted in
				// the finally block, so the listener receives bytes (or an error if the file cannot
				// be read), never a path.
				if(result == RESULT_OK){ 
					if(filepath != null){
						File file = new File(filepath);
						if(file.exists()){
							ByteArrayBuffer bab = new ByteArrayBuffer(0);
							FileInputStream fis = null;
							try {
								fis   = new FileInputStream(file);
								byte[] buffer = new byte[1024];
								int len = 0;
								while ((len = fis.read(buffer)) > 0) {
									bab.append(buffer, 0, len);
								}
								buffer = null;
								buffer = bab.toByteArray();
								bab = null;
								msg.obj = buffer;
							} catch (Exception e) {
								e.printStackTrace();
								msg.arg1 = RESULT_ERR; //标记为失败
								msg.obj  = "照片读取失败！";
							}finally{
								if(fis != null){
									try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
								}
								fis = null;
								file.delete();
								
							}
						}else{
							msg.arg1 = RESULT_ERR; //标记为失败
							msg.obj  = "照片文件不存在！";
						}
					}else{
						msg.arg1 = RESULT_ERR; //标记为失败
						msg.obj = "照片保存失败！";
					}
				}else {
					// For results other than RESULT_OK, the path argument is passed on as the
					// error text.
					msg.obj = filepath;
				}
				mHandler.sendMessage(msg);
			}
		}
		
	}
	/**
	 * Field initializers run before the constructor body, so this is non-null when the
	 * constructor's init registers it.
	 */
	private IPhotographCallbackImpl mIPhotographCallbackImpl = new IPhotographCallbackImpl();
	
	/**
	 * Only starts the request; the outcome reaches the listener set through setResultListener.
	 */
	@Override
	public void takePicture(boolean isCrop) {
		checkSelf();
		if(mIPhotograph != null){
			try {
				mIPhotograph.takePicture(isCrop);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setResultListener(OnResultListener l) {
		mOnResultListener = l;
	}

	/**
	 * Only clears references; the service is not told to drop the callback, and any callback that
	 * still arrives is ignored because mHandler is null.
	 */
	@Override
	public void destory() {
		mHandler = null;
		mIPhotograph = null;
		mIPhotographCallbackImpl = null;
		mOnResultListener = null;
		parent = null;
	}
	@Override
	public void pickImage(boolean isCrop) {
		checkSelf();
		if(mIPhotograph != null){
			try {
				mIPhotograph.pickImage(isCrop);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

}
