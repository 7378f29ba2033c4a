/*
 * Operations-platform entry point: getModule(Class) returns a module object for the interface type
 * passed in. The nested interfaces declare those modules for devices, accounts, merchants,
 * beacons, upgrades, SIM and mobile data, the app market, apps and subscriptions. Most calls take
 * a ParamMap request and a callback, return void, and hand back their result later as a ParamMap
 * through OperationCallback.onResult. A few queries return directly instead, such as isDeviceInit,
 * getMerchantInfo and getSystemVersion. DeviceManager and UpgradeManager declare their own
 * callback types for activation, initialization and upgrade progress.
 */
package cn.zenvavan.pos.sdk;

import android.nfc.tech.IsoDep;

import cn.shellinfo.wall.remote.ParamMap;

/**
 * 主要的运营类操作函数.<br>
 * <p>
 * 通过{@link OperationManager#getModule(Class)}指定模块接口的方式来获取各个模块的功能实例。
 * <p>
 * 模块包括：
 * <ol>
 * <li>{@link DeviceManager}</li>
 * <li>{@link SubscribeManager}</li>
 * <li>{@link AppManager}</li>
 * <li>{@link AccountManager}</li>
 * <li>{@link MerchantManager}</li>
 * <li>{@link OrderServiceManager}</li>
 * <li>{@link AppMarketManager}</li>
 * <li>{@link IBeaconManager}</li>
 * <li>{@link SimManager}</li>
 * <li>{@link UpgradeManager}</li>
 * <li>{@link MobileManager}</li>
 * </ol>
 * 结果通过{@link OperationCallback}以ParamMap的形式返回。
 */
public interface OperationManager extends Initializer {
	public static final String RESP_KEY_ERROR = "error";
	public static final int RESULT_NONE = 0;
	public static final int RESULT_SUCCESS = 1;
	public static final int RESULT_ERR_NORMAL = 1000;
	/**
	 * Error codes are RESULT_ERR_NORMAL plus an offset, from 1001 for NOCONNECT to 1004 for
	 * INVAILD_DATA. RESULT_NONE is 0 and RESULT_SUCCESS is 1, so a test of code >=
	 * RESULT_ERR_NORMAL separates every error from the two non-error values.
	 */
	public static final int RESULT_ERR_NOCONNECT = RESULT_ERR_NORMAL + 1;
	public static final int RESULT_ERR_REDIRECTION = RESULT_ERR_NORMAL + 2;
	public static final int RESULT_ERR_CANNOT_CONNECT_SERVER = RESULT_ERR_NORMAL + 3;
	public static final int RESULT_ERR_INVAILD_DATA = RESULT_ERR_NORMAL + 4;
	
	/**
	 * Single-method result sink shared by getImg, reportFeed and most module methods.
	 * activeDevice, deviceInit and the upgrade module take their own callback types instead, so an
	 * OperationCallback cannot be passed to them.
	 */
	public interface OperationCallback {
		public void onResult(ParamMap result);
	}

	/**
	 * 获得一个模块的操作接口。
	 * 
	 */
	public <T> T getModule(Class<T> moduleClass);

	/**
	 * 获取一张图片。
	 */
	public void getImg(ParamMap params, OperationCallback callback);

	/**
	 * 上报功能。
	 */
	public void reportFeed(ParamMap params, OperationCallback callback);

	/**
	 * 
	 * 设备管理类。设备初始化，激活状态查询，设备信息获取等。
	 * 
	 */
	public static interface DeviceManager {
		/**
		 * 激活设备。
		 */
		public void activeDevice(ActiveDeviceCallback callback);

		/**
		 * 判断设备是否已初始化。
		 */
		public boolean isDeviceInit();

		/**
		 * 判断设备使用已激活。
		 */
		public boolean isActivatedDevice();

		/**
		 * 获取设备详情信息。
		 */
		public String getDeviceInfo();

		/**
		 * Takes a DeviceInitCallback rather than an OperationCallback. Both deliver a ParamMap
		 * through onResult, but they are unrelated types, so one object serves both only by
		 * implementing both interfaces.
		 */
		public void deviceInit(DeviceInitCallback callback);

		public boolean isDeviceInitializing();

		public void cleanBizDatas(OperationCallback callback);

		/**
		 * 认证角色卡。
		 */
		public void authRoleCard(String roleCardId, IsoDep iosDep,
				OperationCallback callback);

		/**
		 * 根据SN获取设备信息。
		 */
		public void getDeviceBySn(ParamMap params, OperationCallback callback);

		/**
		 * setAdbState and isOpenAdb form a write/read pair on one boolean, as do setSpeechState
		 * and getSpeechState below.
		 */
		public void setAdbState(boolean on);

		public boolean isOpenAdb();

		/**
		 * 获取设备配置信息。
		 */
		public void getDeviceConfig(ParamMap params, OperationCallback callback);

		/**
		 * 语音开关
		 */
		public void setSpeechState(boolean on);

		public boolean getSpeechState();

		/**
		 * Activation reports success with no data and failure as an int nRet plus a message,
		 * unlike the ParamMap result used elsewhere.
		 */
		public static interface ActiveDeviceCallback {
			public void onSuccess();

			public void onError(int nRet, String errorMsg);
		}

		public static interface DeviceInitCallback {
			public void onResult(ParamMap params);
		}

	}

	/**
	 * 账户类操作接口。 员工账号管理 校验等。登录操作等。
	 * 
	 */
	public static interface AccountManager {
		public void bindStaff(ParamMap params, OperationCallback callback);

		public void staffLogin(ParamMap params, OperationCallback callback);

		/**
		 * 上报操作日志。
		 */
		public void postOperationLog(ParamMap params, OperationCallback callback);

		/**
		 * 添加员工卡。
		 */
		public void addStaffCard(ParamMap params, OperationCallback callback);

		/**
		 * 设置老板帐号。
		 */
		public void setSuperStaff(ParamMap params, OperationCallback callback);

		/**
		 * 获取老板帐号。
		 */
		public void getSuperStaff(OperationCallback callback);

		/**
		 * 更新授权信息
		 */
		public void postAuthInfo(ParamMap params, OperationCallback callback);

		/**
		 * 获取授权信息
		 */
		public void getAuthInfo(OperationCallback callback);

		/**
		 * 获取验证码
		 */
		public void getVerfiyCode(ParamMap params, OperationCallback callback);

		/**
		 * 重置密码
		 */
		public void updateAPsd(ParamMap params, OperationCallback callback);

		/**
		 * 获取员工卡列表
		 */
		public void getStaffCardList(ParamMap params, OperationCallback callback);

		/**
		 * 员工退卡
		 */
		public void offCard(ParamMap params, OperationCallback callback);

		/**
		 * 获取员工验证码
		 */
		public void getStaffVerifyCode(ParamMap params,
				OperationCallback callback);

		/**
		 * 修改员工密码
		 */
		public void modifyStaffPassword(ParamMap params,
				OperationCallback callback);

		/**
		 * 新增员工帐号
		 */
		public void addStaff(ParamMap params, OperationCallback callback);

		/**
		 * 获取员工帐号列表
		 */
		public void listStaff(OperationCallback callback);

		/**
		 * 编辑员工帐号信息
		 */
		public void editStaff(ParamMap params, OperationCallback callback);

		/**
		 * 删除员工帐号
		 */
		public void removeStaff(ParamMap params, OperationCallback callback);

		/**
		 * 解除员工帐号绑定
		 */
		public void unbindStaff(ParamMap params, OperationCallback callback);

		/**
		 * 短信验证码
		 */
		public void sendVerifyCode(ParamMap params, OperationCallback callback);

	}

	/**
	 * 商户相关操作类。 商户信息获取，商户绑定，解绑等。
	 * 
	 */
	public static interface MerchantManager {
		/**
		 * 判断是否已绑定商户。
		 */
		public boolean isBindMerchant();

		/**
		 * 获取绑定商户信息。
		 */
		public ParamMap getMerchantInfo();

		/**
		 * 绑定商户。
		 */
		public void bindMerchant(ParamMap params, OperationCallback callback);

		/**
		 * 取消绑定商户。
		 **/
		public void unbindMerchant(ParamMap params, OperationCallback callback);

		/**
		 * 上传商户信息。
		 */
		public void uploadMerchantInfo(ParamMap params,
				OperationCallback callback);

		/**
		 * 设置安全模式。
		 */
		public void operSafeModel(ParamMap params, OperationCallback callback);

		/**
		 * 转移商户。
		 */
		public void moveMerchant(ParamMap params, OperationCallback callback);

		/**
		 * 后台无密码绑定商户。
		 */
		public void greenLogin(ParamMap params, OperationCallback callback);

	}

	/**
	 * Beacon类业务接口
	 **/
	public static interface IBeaconManager {
		/**
		 * 获取Beacon列表。
		 */
		public void getBeaconList(ParamMap params, OperationCallback callback);

		/**
		 * 获取Beacon内容。
		 */
		public void getBeanconContent(ParamMap params,
				OperationCallback callback);

		/**
		 * 设置Beacon内容。
		 */
		public void setBeanconContent(ParamMap params,
				OperationCallback callback);

		/**
		 * 绑定Beacon。
		 */
		public void bindBeacon(ParamMap params, OperationCallback callback);

		/**
		 * 获取Beacon随机数据。
		 */
		public void getBeaconRandomData(ParamMap params,
				OperationCallback callback);

		/**
		 * 刷新Beacon数据。
		 */
		public void refreshBeaconData(ParamMap params,
				OperationCallback callback);

	}

	/**
	 * 系统升级管理
	 */
	public interface UpgradeManager {

		/**
		 * 升级状态变化及异常的回调
		 */
		public interface SystemUpgradeCallback {
			// 状态变化
			public void onChangeStatus(int status, ParamMap params);

			// 异常报告
			public void onError(int nRet, String errmsg);
		}

		/**
		 * 注册升级回调
		 */
		public void regSystemUpgradeCallback(SystemUpgradeCallback callback);

		/**
		 * Interface fields are implicitly public, static and final, so these are constants even
		 * without those keywords. Status codes climb in steps of ten from STATUS_TOCHECK:
		 * STATUS_DOWNLOADING_OTA is 0 + 50 = 50, and each OTA stage sits ten below its WUI twin
		 * (30/40, 50/60, 70/80).
		 */
		public int STATUS_TOCHECK = 0;
		public int STATUS_CHECKING = STATUS_TOCHECK + 10;
		public int STATUS_NO_NEW_VERSION = STATUS_TOCHECK + 20;
		public int STATUS_FOUND_NEW_VERSION_OTA = STATUS_TOCHECK + 30;
		public int STATUS_FOUND_NEW_VERSION_WUI = STATUS_TOCHECK + 40;
		public int STATUS_DOWNLOADING_OTA = STATUS_TOCHECK + 50;
		public int STATUS_DOWNLOADING_WUI = STATUS_TOCHECK + 60;
		public int STATUS_DOWNLOADED_OTA = STATUS_TOCHECK + 70;
		public int STATUS_DOWNLOADED_WUI = STATUS_TOCHECK + 80;

		/**
		 * ERR_ codes are STATUS_TOCHECK plus 1 to 9, while ERR_NEWEST is a literal 0. All of them
		 * fall below STATUS_CHECKING at 10, but ERR_NEWEST and STATUS_TOCHECK are both 0, so a
		 * bare code cannot be sorted into status or error by its value alone. Changing
		 * STATUS_TOCHECK would shift every derived value except ERR_NEWEST.
		 */
		public int ERR_NEWEST = 0;
		public int ERR_GET_VERSION_OTA = STATUS_TOCHECK + 1;
		public int ERR_GET_VERSION_WUI = STATUS_TOCHECK + 2;
		public int ERR_DOWNLOAD = STATUS_TOCHECK + 3;
		public int ERR_PACKAGE_INTEGRITY = STATUS_TOCHECK + 4;
		public int ERR_PACKAGE_SIGN = STATUS_TOCHECK + 5;
		public int ERR_LOW_BATTERY = STATUS_TOCHECK + 6;
		public int ERR_NOTSUPPORT_2G = STATUS_TOCHECK + 7;
		public int ERR_NO_NETWORK = STATUS_TOCHECK + 8;
		public int ERR_NOTENOUGH_DISK = STATUS_TOCHECK + 9;

		/**
		 * 判断是否可以升级系统
		 */
		public boolean canUpgradeSystem();

		/**
		 * 判断OTA升级包是否下载完毕
		 */
		public boolean isOTAPackageReady();

		/**
		 * 判断WUI升级包是否下载完毕
		 */
		public boolean isWUIPackageReady();

		/**
		 * 判断系统应用升级包是否准备完毕
		 */
		public boolean isSysAppPackageReady();

		/**
		 * 进入升级面板
		 */
		public void entryUpgradePanel();

		/**
		 * 获取终端的版本信息
		 */
		public ParamMap getSystemVersion();

		/**
		 * 手动检测版本
		 */
		public void checkSystemUpgrade();

		/**
		 * 确认升级系统
		 */
		public void confirmUpdateSystem();

		/**
		 * 开始下载升级包
		 */
		public void startDownloadPackage();

		/**
		 * 离开升级面板
		 */
		public void leaveUpgradePanel();

		/**
		 * 刷新升级状态
		 */
		public void freshUpgradeStatus();
	}

	/**
	 * SIM卡信息及网络接入点管理
	 */
	public static interface MobileManager {
		
		/**
		 * 获取sim基础信息
		 */
		public void getSimInfo(OperationCallback callback);

		/**
		 * 设置sim信息
		 */
		public void setMobileInfo(ParamMap params);

		/**
		 * 获取sim卡电话号码
		 */
		public String getSimMobile();

		/**
		 * 获取sim卡序列号
		 */
		public String getSimSerialNumber();

		/**
		 * 设置网络接入点
		 */
		public void setCustomApn(ParamMap params);

		/**
		 * 获取网络接入点
		 */
		public String getCustomApn();
	}

	/**
	 * Declared without static, but a member interface is implicitly static in Java, so it is used
	 * the same way as the static ones; the same holds for UpgradeManager. Its reportFeed and
	 * bizAuthApply have the same signatures as OperationManager.reportFeed and
	 * SubscribeManager.bizAuthApply, yet each is a separate method.
	 */
	public interface AppMarketManager {

		/**
		 * 获取推荐应用列表
		 */
		public void getRecommendAppList(OperationCallback callback);

		/**
		 * 获取分类型列表
		 */
		public void getTypeClassifyList(OperationCallback callback);

		/**
		 * 获取分类型中的应用列表
		 */
		public void queryTypeAppList(ParamMap params, OperationCallback callback);

		/**
		 * 获取我的应用列表
		 */
		public void queryMineAppList(ParamMap params, OperationCallback callback);

		/**
		 * 上报反馈
		 */
		public void reportFeed(ParamMap params, OperationCallback callback);

		/**
		 * 商户使用应用之前的业务验证
		 */
		public void bizAuthApply(ParamMap params, OperationCallback callback);
	}

	/**
	 * Every method here returns void and reports through OperationCallback; getDesktopItemData,
	 * getCustomDesktopConfigNew, baseBizApp and getTestApp take no ParamMap request.
	 */
	public static interface AppManager {
		/**
		 * 获取所有的应用信息
		 */
		public void getAllAppsInfo(ParamMap params, OperationCallback callback);

		/**
		 * 获取已经推送的第三方应用列表
		 */
		public void getAllAppList(ParamMap params, OperationCallback callback);

		/**
		 * 取消授权
		 */
		public void removeAuth(ParamMap params, OperationCallback callback);

		/**
		 * 获取桌面布局数据
		 */
		public void getDesktopItemData(OperationCallback callback);
		
		/**
		 * 获取自定义桌面配置
		 */
		public void getCustomDesktopConfigNew(OperationCallback callback);

		/**
		 * 反馈应用下载状态
		 */
		public void reportDownload(ParamMap params, OperationCallback callback);

		/**
		 * 获取最近推送的业务应用
		 */
		public void getLastPushBizApp(ParamMap params, OperationCallback callback);

		/**
		 * 获取基础业务应用
		 */
		public void baseBizApp(OperationCallback callback);

		/**
		 * 测试
		 */
		public void getTestApp(OperationCallback callback);

	}

	/**
	 * 订阅服务相关类。
	 * 
	 */
	public static interface OrderServiceManager {

		/**
		 * 获取订阅服务列表。
		 */
		public void getSubscribeServiceNewList(OperationCallback callback);

		/**
		 * 取消订阅服务。
		 */
		public void unSubscribeService(ParamMap params, OperationCallback callback);

		/**
		 * 服务调用回调。
		 */
		public void serviceInvokerCallback(ParamMap params, OperationCallback callback);

		/**
		 * 获取服务流水列表。
		 */
		public void getServiceSeqList(ParamMap params, OperationCallback callback);

	}

	/**
	 * All ten methods return void and answer through OperationCallback; checkSimBind is the only
	 * one without a ParamMap request.
	 */
	public static interface SimManager {
		public void checkSimBind(OperationCallback callback);

		public void getCardBillList(ParamMap params, OperationCallback callback);

		/**
		 * Despite its is- prefix this returns nothing, and the answer arrives in the ParamMap
		 * passed to onResult.
		 */
		public void isInSimDB(ParamMap params, OperationCallback callback);

		public void getUnPaidMoneyByEn(ParamMap params, OperationCallback callback);

		public void getPosDisplayInfo(ParamMap params, OperationCallback callback);

		public void cancelUnPaidWxBill(ParamMap params, OperationCallback callback);

		public void getBaseSimInfo(ParamMap params, OperationCallback callback);

		public void billPurchase(ParamMap params, OperationCallback callback);

		public void BindSimToPos(ParamMap params, OperationCallback callback);

		public void addFlowDetail(ParamMap params, OperationCallback callback);
	}

	/**
	 * All five methods answer through OperationCallback; getSubscribeList alone takes no ParamMap,
	 * and bizAuthApply repeats the signature of AppMarketManager.bizAuthApply.
	 */
	public static interface SubscribeManager {
		public void bizAuthApply(ParamMap params, OperationCallback callback);

		public void dealSubscribeMsg(ParamMap params, OperationCallback callback);

		public void searchSubscribeApp(ParamMap params, OperationCallback callback);

		public void getSubscribeList(OperationCallback callback);

		public void getSubscribeMsgList(ParamMap params, OperationCallback callback);
	}

}
