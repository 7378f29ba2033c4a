package cn.zenvavan.pos.sdk;

import android.app.Notification;
import android.content.Context;

import cn.zenvavan.pos.sdk.execption.DeviceStatusException;

import java.util.List;

/**
 * <p>
 * 本SDK开发包为终端设备开发提供了统一的接口
 * </p>
 * <p>
 * 终端设备硬件并不统一，每一款硬件可能提供不同的接口功能，
 * 例如小票打印通过{@link #openPrinter()}获取。<br />
 */
public interface Weipos {
    /**
     * 设备状态相关<br/>
     */
    public static final int STATUS_POWER = 1; //电源状态命令
    /**
     * Each status code is built from the one before: POWER 1, NETWORK 2, BATTERY 3. Inserting a
     * code in between shifts every later value.
     */
    public static final int STATUS_NETWORK = STATUS_POWER + 1; //网络状态命令
    /**
     * As a compile-time constant, 3 is inlined into callers, so code compiled against the old
     * chain keeps the old number until rebuilt.
     */
    public static final int STATUS_BATTERY = STATUS_NETWORK + 1; //电池状态命令

    /**
     * status_type selects which state is queried and should be one of the STATUS_* codes above;
     * other values have no meaning defined here.
     */
    public int getWeiposStatus(int status_type);
    

    /**
     * Init weipos to open sdk's service.
     *
     * @param context context
     * @param listener called after SDK was initialized
     */
    public void init(Context context, OnInitListener listener);

    /**
     * 如果程序退出时，建议调用关闭所有已经open的服务。<br/>
     * 请在{@link android.app.Activity#onDestroy()}中调用
     * 
     * 注意：请不要轻易调用以避免不断绑定和销毁，降低效率<br/>
     */
    public void destroy();

    /**
     * 设置系统初始化回调监听函数
     * 
     * @param onInitListener 设备服务初始化监听
     *        Monitoring device service initialization
     */
    public void setOnInitListener(OnInitListener onInitListener);

    /**
     * 打开串口小票打印机.
     * 
     * @return a Printer instance
     */
    public Printer openPrinter() throws DeviceStatusException;

    /**
     * 打开针式点阵打印机<br />
     * 
     * @return a {@link LatticePrinter} instance
     */
    public LatticePrinter openLatticePrinter() throws DeviceStatusException;

    /**
     * 打开扫描器，一个应用建议只执行此方法一次，重复调用建议参考先{@link Scanner#destory()}
     * 
     * @return a Scanner instance
     */
    public Scanner openScanner() throws DeviceStatusException;

    /**
     * 开启一个与服务器端通信的数据通道<br/>
     * @return a DataChannel instance
     */
    public DataChannel openDataChannel() throws DeviceStatusException;
    
    /**
     * 可以获取声纳模块功能接口，用于发声接受。<br/>
     * 注意:一般开启声纳功能，需要注册播放、录音等权限到AndroidManifext中.<br/>
     * @return a Sonar instance
     */
    public Sonar openSonar() throws DeviceStatusException;
    
    /**
     * @see BizServiceProvider
     */
    public BizServiceProvider openBizServiceProvider() throws DeviceStatusException;

    /**
     * @see BizServiceInvoker
     */
    public BizServiceInvoker openBizServiceInvoker() throws DeviceStatusException;

    /**
     * 打开拍照、本地照片模块
     * 
     * @return Photograph
     */
    public Photograph openPhotograph() throws DeviceStatusException;

    /**
     * 打开磁条卡刷卡处理模块
     * 
     * @see MagneticReader
     * @return an object of {@link MagneticReader}
     */
    public MagneticReader openMagneticReader() throws DeviceStatusException;

    /**
     * 授权管理模块
     *
     * @return the object of an {@link AuthorizationManager}
     * @throws DeviceStatusException
     */
    public AuthorizationManager openAuthorizationManager() throws DeviceStatusException;

    /**
     * 服务提供者管理对象
     *
     * @return an Object {@link ServiceManager}.
     * @throws DeviceStatusException
     */
    public ServiceManager openServiceManager() throws DeviceStatusException;

    /**
     * 获取设备终端编号
     * 
     * @return 返回终端编号
     */
	public String getDeviceInfo() throws DeviceStatusException;

    /**
     * 获取PSAM管理接口
     * 
     * @see PsamManager
     * @return {@link PsamManager}
     */
	public PsamManager openPsamManager() throws DeviceStatusException;

    /**
     * <p>
     * 打开LED灯管理模块。如果有，输出LedLightManager,否则将抛异常
     * </p>
     * 
     * @see LedLightManager
     */
    public LedLightManager openLedLightManager() throws DeviceStatusException;

    /**
     * 打开mini灯管理模块。如果有，输出MiniLightManager,否则将抛异常
     * 
     * @see MiniLightManager
     */
    public MiniLightManager openMiniLightManager() throws DeviceStatusException;

    /**
     * handler  notify
     * @param id
     * @param notification  notify of android
     */
    public void notify(int id, Notification notification) throws DeviceStatusException;

    /**
     * @param str text
     */
    public void speech(String str);
    
    /**
     * 设置悬浮窗显示状态
     * @param isShow
     */
    public void setSuspendViewVisibility(boolean isShow);

    /**
     * 获取支持的服务列表，以列表的形式返回
     *
     * @return list<String>:ServiceList
     */
    public List<String> getSupportServiceList();

    /**
     * @param serviceName add some service by Service's name
     * @return return naming service
     */
    public Object openService(String serviceName);

    /**
     * @return Ped service
     */
    public Ped openPed();

    /**
     * Unlike the earlier open* methods, this one and the three below declare no
     * DeviceStatusException. The compiler never forces callers to handle a missing device for
     * them.
     */
    public BeepManager openBeepManager();

    /**
     * This returns the manager directly, with no checked exception to catch.
     */
    public TabUIManager openTabUIManager();

    /**
     * This declares no checked exception, the same as openBeepManager.
     */
    public PiccManager openPiccManager();
    
    /**
     * The returned UIManager reports each package-list change as a boolean.
     */
    public UIManager openUIManager();
    
    /**
     * 通过自定义接口获取服务<br/>
     * 
     * @param clazz service class
     * @return same as the service
     */
    public <T> T getService(Class<?> clazz);

    /**
     * 设备接口初始化的监听。<br/>
     */
    public interface OnInitListener {
        /**
         * 初始化事件成功
         */
        public void onInitOk();

        /**
         * 程序绑定设备出错。
         * 
         * <pre>
         * 结构:
         * <code>
         * {
         * "serviceName":"I_CARDREADER",
         * "svnVersion":"1.0.2",
         * "errorCode":1,("SERVICE_*")
         * }
         * </code>
         * </pre>
         * 
         * @param err 绑定相关的错误异常信息,err: jsonobject string like:{"serviceName":"I_CARDREADER",
         *            "svnVersion":"1.0.2","errorCode":1,("SERVICE_*")}
         */
        public void onError(String err);

        /**
         * 设备服务断开
         */
        public void onDestroy();
    }
    
}
