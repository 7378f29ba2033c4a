package cn.zenvavan.pos.sdk;

import android.app.Notification;
import android.content.Context;

import cn.zenvavan.pos.sdk.execption.DeviceStatusException;

import java.util.List;

/**
 * SDK的主服务接口类，对应的服务可以通过 openXxx() 系列函数来打开
 */
public interface Weipos {
	/**
	 *  接口初始化监听器
	 */
	public static interface OnInitListener {
		/**
		 * 接口初始成功
		 */
		public void onInitOk();
		/**
		 * 接口初始化失败，并给出错误信息
		 * @param error
		 */
		public void onError(String error);
		/**
		 * 接口已释放
		 */
		public void onDestroy();
	}

	/**
	 * 获取打印机控制接口
	 * @return 返回设备操作实例，如果返回null，表示该设备不支持该操作, {@link DeviceStatusException} 异常表示设备状态或设备的操作不正确。
	 * @throws DeviceStatusException
	 */
	public Printer openPrinter() throws DeviceStatusException;
	
	/**
	 * 点阵打印机控制接口
	 * @return 返回设备操作实例，如果返回null，表示该设备不支持该操作, {@link DeviceStatusException} 异常表示设备状态或设备的操作不正确。
	 * @throws DeviceStatusException
	 */
	public LatticePrinter openLatticePrinter() throws DeviceStatusException;
	
	/**
	 * 扫描枪控制接口
	 * @return 返回设备操作实例，如果返回null，表示该设备不支持该操作, {@link DeviceStatusException} 异常表示设备状态或设备的操作不正确。
	 * @throws DeviceStatusException
	 */
	public Scanner openScanner() throws DeviceStatusException;
	
	/**
	 * 数据通道。
	 * @see DataChannel
	 * @return 返回设备操作实例，如果返回null，表示该设备不支持该操作, {@link DeviceStatusException} 异常表示设备状态或设备的操作不正确。
	 * @throws DeviceStatusException
	 */
	public DataChannel openDataChannel() throws DeviceStatusException;
	
	/**
	 * 声纳对接接口
	 * 
	 * @return 返回设备操作实例，如果返回null，表示该设备不支持该操作,
	 *         {@link DeviceStatusException} 异常表示设备状态或设备的操作不正确。
	 * @throws DeviceStatusException
	 */
	public Sonar openSonar() throws DeviceStatusException;
	
	/**
	 * 获取服务提供者接口。应用上要提供服务，供外部应用访问，可通过此获取操作接口。
	 * @return 提供服务的操作接口
	 * @throws DeviceStatusException
	 */
	public BizServiceProvider openBizServiceProvider() throws DeviceStatusException;
	
	/**
	 * 获取服务调用者接口。应用上要访问其它应用提供的服务，可通过此获取操作接口。
	 * @return 服务调用的操作接口
	 * @throws DeviceStatusException
	 */
	public BizServiceInvoker openBizServiceInvoker() throws DeviceStatusException;
	
	/**
	 * 获取视频流和照片捕捉接口。
	 * @return 照相的操作接口
	 * @throws DeviceStatusException
	 */
	public Photograph openPhotograph() throws DeviceStatusException;
	
	/**
	 * 获取磁卡读取操作接口
	 * @return 磁卡读取的操作接口
	 * @throws DeviceStatusException
	 */
	public MagneticReader openMagneticReader()throws DeviceStatusException;
	
	/**
	 * 授权管理服务
	 * @see AuthorizationManager
	 * @return 服务的操作接口
	 * @throws DeviceStatusException
	 */
	public AuthorizationManager openAuthorizationManager() throws DeviceStatusException;
	
	/**
	 * 安全服务模块
	 * @see ServiceManager
	 * @return 安全服务模块操作接口
	 * @throws DeviceStatusException
	 */
	public ServiceManager openServiceManager() throws DeviceStatusException;
	
	/**
	 * 获取设备信息
	 * @throws DeviceStatusException
	 */
	public String getDeviceInfo() throws DeviceStatusException;
	
	/**
	 * @hide
	 * PSAM操作接口
	 * @return 服务接口
	 * @throws DeviceStatusException
	 */
	public PsamManager openPsamManager() throws DeviceStatusException;
	
	/**
	 * 灯光
	 * @see LedLightManager
	 * @return 灯光操作接口
	 * @throws DeviceStatusException
	 */
	public LedLightManager openLedLightManager() throws DeviceStatusException;
	
	/**
	 * Declares DeviceStatusException like the device openers above. openPed and the later openers
	 * declare no checked exception.
	 */
	public MiniLightManager openMiniLightManager() throws DeviceStatusException;
	//------------------------------------------其它API----------------------------------------
	/**
	 * 可通过 getWeiposStatus 查询的状态类型
	 * */
	public static final int STATUS_POWER = 1;
	/**
	 * Status types for getWeiposStatus. They start at 1, and 0 is not defined.
	 */
	public static final int STATUS_NETWORK = 2;
	public static final int STATUS_BATTERY = 3;

	/**
	 * @hide
	 * 
	 * @return 设备状态
	 * 
	 * */
	public int getWeiposStatus(int nStatus);

	/**
	 * 初始化SDK运营交互平台。第三方应用在使用任何SDK对应的功能前进行初始化。<br>
	 * @param context 应用的Context上下文
	 * @param listener 初始化通知
	 */
	public void init(Context context, OnInitListener listener);
	

	
	/**
	 * 取消初始化SDK交互操作平台。
	 */
	public void destroy();

	/**
	 * 监听初始化的结果
	 * @param l
	 */
	public void setOnInitListener(OnInitListener l);
	
	/**
	 * 显示通知
	 * @param notificationId 消息ID
	 * @param notification 通知对象
	 */
	public void notify(int notificationId, Notification notification) throws DeviceStatusException;
	
	/**
	 * 指定内容进行朗读
	 * @param contentToSpeech 朗读的内容
	 */
	public void speech(String contentToSpeech);
	
	/**
	 * 设置系统浮动标志的隐藏和显示
	 * @param visible true 显示图标  false 隐藏图标
	 */
	public void setSuspendViewVisibility(boolean visible);
	
	/**
	 * 查询SDK支持的服务列表
	 */
	public List<String> getSupportServiceList();
	
	/**
	 * Returns a plain Object, so the caller must cast it to the right type. The names come from
	 * getSupportServiceList.
	 */
	public Object openService(String serviceName);
	
	/**
	 * 获取密码键盘接口.
	 * @return 密码键盘操作接口
	 */
	public Ped openPed();
	
	/**
	 * 获得操作蜂鸣器的方法.
	 * @return 蜂鸣器控制实例
	 */
	public BeepManager openBeepManager();

	/**
	 * 获取标签视图管理类.
	 * @return 标签视图管理类的实例
	 */
	public TabUIManager openTabUIManager();
	
	/**
	 * 获得非接触式卡读卡器操作实例
	 */
	public PiccManager openPiccManager();
	
	/**
	 * 获得网络地址管理操作实例
	 */
	public NetworkAddressManager openNetworkAddressManager();
	
	/**
	 * T is not tied to serviceClass (Class<?>), so the compiler cannot check the result type. A
	 * mismatched target type fails at the call site with ClassCastException.
	 */
	public <T> T getService(Class<?> serviceClass);  //hide
	
	
	/**
	 * Same unchecked generic return as getService. The caller's target type is not verified
	 * against serviceClass.
	 */
	public <T> T getOperationModule(Class<?> serviceClass); //hide
}
