package cn.zenvavan.pos.sdk;

import android.os.RemoteException;

import cn.zenvavan.service.bluetoothbox.IInitConnectCallback;

/**
 * 蓝牙收银盒连接管理器
 * 用于将主设备与蓝牙盒连接，并下发扫码枪、磁卡或金额等信息。
 */
public interface BlueBoxManager {
    /**关闭/未开启/连接断开*/
    public static final int BLUETOOTH_CLOSE = -1;
    /**连接断开*/
    public static final int BLUETOOTH_DISCONNECT = -2;
    /**蓝牙传送失败*/
    public static final int BLUETOOTH_SEND_FAIL = -3;
    
    /**
     * 1、搜索蓝牙盒
     * 2、自动配对连接
     * 
     * @return the status of the bluetooth
     */
    public int open();

    /**
     * 下发数据到蓝牙盒
     * 
     * @param value 待发送的数据
     * @return  bluetooth feedback information
     */
    public int sendValue(String value);

    /**
     * 设置初始化连接监听,请子类重写onInitResult()
     * 
     * @param callback 初始化连接回调
     */
    public void setOnInitListener(InitConnectCallback callback);

    /**
     * 蓝牙初始化配置回调
     * 
     * @see #setOnInitListener(InitConnectCallback)
     */
    public static class InitConnectCallback extends IInitConnectCallback.Stub {
        /**
         * 回调初始化成功信息
         * 
         * @param status 状态
         * @param info status info
         * @throws RemoteException 
         */
        @Override
        public void onInitResult(int status, String info)
                throws RemoteException {
        }
    }

}
