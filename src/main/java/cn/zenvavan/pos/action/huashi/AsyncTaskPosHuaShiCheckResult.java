/*
 * Calls HuaShi.checkResult for an amount and order number on a worker thread, waiting between
 * calls, until a check reports isSuccess, timeOut milliseconds pass or finish() is called. It
 * returns the last checked item, which is null if it stopped before any check.
 */
package cn.zenvavan.pos.action.huashi;

import cn.zenvavan.pay.UnionPay.TradingItem;
import cn.zenvavan.pay.UnionPay.channel.HuaShi;

public class AsyncTaskPosHuaShiCheckResult extends AsyncTaskPos {
	private long timeOut;
	private volatile boolean finished;
	private int pull2RequestCount=0;
	public AsyncTaskPosHuaShiCheckResult(OnActionResultListener onActionResultListener) {
		super(onActionResultListener);
	}

	/**
	 * Ends polling after the current sleep, without another check, also when called before
	 * doInBackground starts.
	 */
	public void finish(){
		finished=true;
	}
	@Override
	protected TradingItem doInBackground(Object... params) {
		boolean isSuccess=false;
		long timeStart=System.currentTimeMillis();
		TradingItem r=null;
		String amount = (String) params[0];
		String orderNo = (String) params[1];
		HuaShi huaShi = (HuaShi) params[2];
		timeOut=(Long) params[3];
		do {
			try {
				// Waits follow delaye2Byte, then keep its last entry.
				Thread.sleep(delaye2Byte[Math.min(pull2RequestCount++, delaye2Byte.length - 1)]);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
			// The limit is tested after each wait: with timeOut 45000, checks run near 20, 30 and
			// 40 seconds, and the wait ending near 50 seconds ends the loop. isSuccess here only
			// means stop polling.
			if(finished || System.currentTimeMillis()-timeStart>timeOut){ // 轮询超时则结束
				isSuccess=true;
				continue;
			}
			r = huaShi.checkResult(amount, orderNo);
			if(r.isSuccess){ // 如果已经处理了 结束轮询
				isSuccess=true;
			}
		}while(!isSuccess);
		return r;
	}

	/**
	 * 轮询间隔(毫秒)
	 */
	public  static long[] delaye2Byte=new long[]{20000,10000,10000,10000,10000,20000,10000,10000,10000,10000,20000,10000,10000,10000,10000};
}
