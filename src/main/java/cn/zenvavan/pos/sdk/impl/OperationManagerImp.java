/*
 * Connects the SDK's manager interfaces to one remote operation service reached over Binder. Each
 * manager is an inner class that turns a method call into an integer operation code plus an
 * optional ParamMap. It passes them to one of two private operate helpers: an asynchronous one
 * that wraps the app listener in a binder stub, and a synchronous one that returns the service's
 * ParamMap. getModule builds one instance per interface from the configs table by reflection,
 * handing this outer object to each. Every call on the shared operationService field is preceded
 * by canInvoke(); setService fills the field and destory clears it.
 */
package cn.zenvavan.pos.sdk.impl;

import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import cn.shellinfo.wall.remote.ParamMap;
import cn.zenvavan.nfc.CpuCardBiz;
import cn.zenvavan.nfc.CpuCardException;
import cn.zenvavan.nfc.HEX;
import cn.zenvavan.pos.sdk.EsamManager;
import cn.zenvavan.pos.sdk.OperationManager;
import cn.zenvavan.service.operation.IActiveDeviceCallback;
import cn.zenvavan.service.operation.IDeviceInitCallback;
import cn.zenvavan.service.operation.IOperationCallback;
import cn.zenvavan.service.operation.IOperationService;
import cn.zenvavan.service.operation.upgrade.ISystemUpgradeCallback;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

/**
 * Besides getModule and destory, the only operations exposed directly on this object are getImg
 * and reportFeed. Everything else goes through the inner-class instances, which share this
 * object's operationService field and its private operate helpers.
 */
public class OperationManagerImp extends AbstractBaseImp implements
OperationManager {

	/**
	 * Each OPT_ code is passed unchanged as the int type argument of operationService.operate or
	 * operateReturn, so the number, not the name, is what reaches the service. Codes 1 to 75 cover
	 * core operations. Later groups start at 100, 110, 119, 201 and 251, and the numbers between
	 * groups are never sent.
	 */
	static final int OPT_getAllAppsInfo = 1; // 获取应用数据
	static final int OPT_getAllAppList = 2; // 获取应用数据(新协议)
	static final int OPT_removeAuth = 3; // 移除应用在本设备上的权限
	static final int OPT_getDesktopItemData = 4; // 获取Desktop 的数据
	static final int OPT_getCustomDesktopConfigNew = 5; // 获取自定义桌面配置(新协议)
	static final int OPT_reportDownload = 6; // 上报下载次数
	static final int OPT_getLastPushBizApp = 7; // 获取更新数据
	static final int OPT_bindMerchant = 8; // 绑定商户
	static final int OPT_baseBizApp = 9; // 设备上的应用与服务器一致
	static final int OPT_greenLogin = 10; // 获取微信授权登录页面
	static final int OPT_uploadMerchantInfo = 11; // 上传本地商户信息
	static final int OPT_bizAuthApply = 12; // 应用授权
	static final int OPT_sendVerifyCode = 13; // 发送修改密码的验证码
	static final int OPT_updateAPsd = 14; // 修改密码
	static final int OPT_bindStaff = 15; // 绑定员工
	static final int OPT_offCard = 16; // 解除会员卡与绑定人员的关系
	static final int OPT_unbindStaff = 17; // 解绑员工
	static final int OPT_getStaffCardList = 18; // 获取会员卡列表
	static final int OPT_addStaffCard = 19; // 添加员工会员卡
	static final int OPT_staffLogin = 20; // 员工登录
	static final int OPT_operSafeModel = 21; // 安全设置
	static final int OPT_cleanBizDatas = 22; // 删除业务数据
	/**
	 * Sent through the synchronous operate(type, param) path; isBindMerchant reads a Boolean from
	 * the returned map under KEY_RET rather than waiting for a callback.
	 */
	static final int OPT_dealSubscribeMsg = 23; // 处理订阅消息
	static final int OPT_searchSubscribeApp = 24; // 搜索订阅应用
	static final int OPT_getSubscribeList = 25; // 获取订阅应用列表
	static final int OPT_getSubscribeMsgList = 26; // 获取某个应用的消息列表
	static final int OPT_unbindMerchant = 27;//用户解除被Pos用户绑定
	static final int OPT_getSystemVersion = 28;//获取系统版本
	static final int OPT_getImg = 29;//获取图片
	static final int OPT_getSimInfo = 30;//获取sim卡信息
	static final int OPT_authRoleCard = 31;//角色卡授权
	static final int OPT_moveMerchant = 32;//转移商户
	static final int OPT_getDeviceBySn = 33;//获取商户同类型设备
	static final int OPT_addStaff = 34;        //添加员工
	static final int OPT_listStaff = 35;        //员工列表查询
	static final int OPT_editStaff = 36;        //编辑员工
	static final int OPT_removeStaff = 37;        //移除员工
	static final int OPT_setSuperStaff = 38;        //设置超级收银员
	static final int OPT_getSuperStaff = 39;        //获取当前超级收银员
	static final int OPT_postAuthInfo = 40;        //推送一卡通授权信息
	static final int OPT_getAuthInfo = 41;        //获取一卡通授权信息
	static final int OPT_postOperationLog = 42;        //上报操作日志
	static final int OPT_getStaffVerifyCode = 43;        //获取一卡通用户修改密码验证码
	static final int OPT_modifyStaffPassword = 44;        //修改一卡通用户密码
	static final int OPT_reportFeed = 45;//上报反馈
	static final int OPT_getVerfiyCode = 46;//获取员工身份验证码
	static final int OPT_bindBeacon = 47;//绑定Beacon
	static final int OPT_getBeaconRandomData = 48;//获取Beacon随机数据
	static final int OPT_getBeaconList = 49;//获取Beacon列表
	static final int OPT_getBeanconContent = 50;//获取Beacon内容
	static final int OPT_refreshBeaconData = 51;//刷新Beacon数据
	static final int OPT_setBeanconContent = 52;//设置Beacon内容
	static final int OPT_isBindMerchant = 53;//是否绑定了商户
	
	/**
	 * Used only inside DeviceManagerImp's authRoleCard chain. Code 54 fetches a random challenge
	 * from the service, and code 55 submits the card's encrypted answer for checking.
	 */
	static final int OPT_cpuCardGetRandom = 54;
	static final int OPT_cpuCardCheck = 55;
	
	static final int OPT_getSimMobile = 56;//Sim卡信息
	static final int OPT_getSimSerialNumber = 57;//Sim卡信息
	static final int OPT_setCustomApn = 58;//Apn信息
	static final int OPT_getCustomApn = 59;//Apn信息
	static final int OPT_setMobileInfo = 60;//设置手机运营商配置
	/**
	 * Read synchronously as a Boolean by DeviceManagerImp.isDeviceInitializing, in the same way as
	 * code 53.
	 */
	static final int OPT_isDeviceInitializing = 61;//设备是否正在远程初始化中

	/**
	 * Codes 62, 63, 64, 65, 66 and 68 are sent by UpgradeManagerImp with a null param and a null
	 * callback, so no per-call reply object is handed to the service. The only upgrade callback
	 * path this class offers is the stub registered by regSystemUpgradeCallback.
	 */
	static final int OPT_entryUpgradePanel=62;//进入系统更新面板
	static final int OPT_checkSystemUpgrade=63;//检测系统更新
	static final int OPT_startDownloadPackage=64;//开始下载系统更新包
	static final int OPT_leaveUpgradePanel=65;//退出系统更新面板
    static final int OPT_confirmUpdateSystem=66;//确认自动更新系统
    static final int OPT_canUpgradeSystem=67;//检测是否可更新
    static final int OPT_freshUpgradeStatus=68;//刷新UI
    static final int OPT_getMerchantInfo=69;//获取商户信息
    
	static final int OPT_isOTAPackageReady=70;//检测安装包
	static final int OPT_isWUIPackageReady=71;//检测升级包
	static final int OPT_isSysAppPackageReady=72;//检测系统应用包
	
	/**
	 * setAdbState sends the flag as an int under "isOpen": 1 for true, 0 for false. isOpenAdb
	 * reads the state back as a Boolean under KEY_RET.
	 */
	static final int OPT_setAdbState = 73;
	static final int OPT_isOpenAdb = 74;
	
	static final int OPT_getTestApp=75;
	
	/*---------应用市场接口  -----------*/
	static final int OPT_getRecommendAppList =100;//获取推荐应用列表
	static final int OPT_getTypeClassifyList =101;//获取应用分类列表
	static final int OPT_queryTypeAppList =102;//根据分类查询应用列表
	static final int OPT_queryMineAppList =103;//查询我的应用列表
	/**
	 * The outer reportFeed sends OPT_reportFeed (45), while AppMarketManagerImp.reportFeed sends
	 * this code (104), so the two reportFeed methods reach different service operations.
	 */
	static final int OPT_reportFedd =104;//反馈上报
	/**
	 * Sent by AppMarketManagerImp.bizAuthApply; SubscribeManagerImp.bizAuthApply sends
	 * OPT_bizAuthApply (12) instead.
	 */
	static final int OPT_App_bizAuthApply =106;//应用市场中购买应用并获得应用授权
	
	/*---------流量助手接口   -----------*/
	static final int OPT_Sim_isInSimDB =110;//判断Sim卡是否存在卡片数据库中
	static final int OPT_Sim_getBaseSimInfo =111;//获取sim卡基本信息
	static final int OPT_Sim_getUnPaidMoneyByEn =112;//获取指定手机号未出账单金额(未支付)
	static final int OPT_Sim_getPosDisplayInfo =113;//获取pos需要显示的信息数据包
	static final int OPT_Sim_getCardBillList =114;//获取流量列表
	static final int OPT_Sim_billPurchase =115;//账单购买
	static final int OPT_Sim_cancelUnPaidWxBill =116;//取消待支付(流量)账单
	static final int OPT_Sim_BindSimToPos =117;//绑定Sim卡到pos机
	static final int OPT_Sim_addFlowDetail = 118;//添加流量账单
	
	/*-----Device-------*/
	static final int OPT_Device_getDeviceConfig = 119;
	/**
	 * Uses the same encoding as the ADB pair. setSpeechState sends "isOpen" as 1 or 0, and
	 * getSpeechState reads OPT_isOpenSpeech (121) synchronously as a Boolean.
	 */
	static final int OPT_setSpeechState = 120;
	static final int OPT_isOpenSpeech = 121;
	
	/*-----------服务号/聚合消息--------------*/
	static final int OPT_getServiceSeqList = 201;
	static final int OPT_getSubscribeServiceNewList = 202;
	static final int OPT_unSubscribeService = 203;
	static final int OPT_serviceInvokerCallback = 204;
	
	/*----------------设备信息接口----------------*/
	static final int OPT_checkSimBind = 251;
	
	/**
	 * Key under which every synchronous result in this class is read. The Boolean getters treat a
	 * null map or a missing key as false; the String getters return null only when the map itself
	 * is null.
	 */
	private static final String KEY_RET = "ret";

	/**
	 * Cache of built manager instances keyed by interface class. A second getModule for the same
	 * interface returns the same instance until destory drops the table.
	 */
	private Hashtable<Class<?>, Object> managers = null;
	/**
	 * Maps each manager interface to the inner class that implements it; getModule can only build
	 * interfaces that have an entry here.
	 */
	private Hashtable<Class<?>, Class<?>> configs = null;

	@Override
	public <T> T getModule(Class<T> cls) {
		checkModuleConfig();
		Object imp = managers.get(cls);
		if (imp == null) {
			try {
				// An interface with no entry gives a null impClass, so the next call throws. The
				// catch logs it, nothing is cached, and getModule returns null.
				Class impClass = configs.get(cls);
				// The implementations are non-static inner classes, so their only constructor
				// takes the enclosing OperationManagerImp as a hidden first parameter. That is why
				// the lookup asks for that single parameter type and passes this to newInstance.
				Constructor constructor = impClass
						.getDeclaredConstructor(OperationManagerImp.class);
				imp = constructor.newInstance(this);
				// Caching happens only after construction succeeds, so a failed build is tried
				// again on the next getModule.
				managers.put(cls, imp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Unchecked cast: the value was built from the configs entry for the requested key, so the
		// type matches whenever the value is non-null.
		return (T) imp;
	}
	
	private void checkModuleConfig() {
		// Fills the tables on first use and again after destory; initExt and getModule both call
		// this, so the order of the two does not matter.
		if (managers == null || configs == null) {
			managers = new Hashtable<Class<?>, Object>();
			configs = new Hashtable<Class<?>, Class<?>>();
			configs.put(SimManager.class, SimManagerImp.class);
			configs.put(AppManager.class, AppManagerImp.class);
			configs.put(DeviceManager.class, DeviceManagerImp.class);
			configs.put(MerchantManager.class, MerchantManagerImp.class);
			configs.put(AccountManager.class, AccountManagerImp.class);
			configs.put(SubscribeManager.class, SubscribeManagerImp.class);
			configs.put(UpgradeManager.class, UpgradeManagerImp.class);
			configs.put(MobileManager.class, MobileManagerImp.class);
			configs.put(IBeaconManager.class, IBeaconManagerImp.class);
			configs.put(AppMarketManager.class, AppMarketManagerImp.class);
			configs.put(OrderServiceManager.class, OrderServiceManagerImp.class);
			// Same key and value as the earlier SimManager entry, so the table still holds a
			// single SimManager mapping.
			configs.put(SimManager.class, SimManagerImp.class);//添加流量接口
		}
	}
	
	@Override
	public void destory() {
		// Drops the cached implementations and the service proxy. The configs table is left in
		// place; the next getModule builds both tables again.
		if (managers != null)
			managers.clear();
		managers = null;
		// Instances already handed out by getModule read this same outer field, so they lose the
		// service too, not just the cache.
		operationService = null;
	}

	/*-------------------- class Imp ---------------------*/
	
	class SimManagerImp implements SimManager{
		
		@Override
		public void isInSimDB(ParamMap dataObj, OperationManager.OperationCallback listener) {
			operate(OPT_Sim_isInSimDB, dataObj, listener);
		}

		@Override
		public void getBaseSimInfo(ParamMap dataObj, OperationManager.OperationCallback listener) {
			operate(OPT_Sim_getBaseSimInfo, dataObj, listener);
		}

		@Override
		public void getUnPaidMoneyByEn(ParamMap dataObj, OperationManager.OperationCallback listener) {
			operate(OPT_Sim_getUnPaidMoneyByEn, dataObj, listener);
		}

		@Override
		public void getPosDisplayInfo(ParamMap dataObj, OperationManager.OperationCallback listener) {
			operate(OPT_Sim_getPosDisplayInfo, dataObj, listener);
		}

		@Override
		/**不管有没有数据，一定有返回值*/
		public void getCardBillList(ParamMap dataObj, OperationManager.OperationCallback listener) {
			operate(OPT_Sim_getCardBillList, dataObj, listener);
		}

		/**注意：账单购买，会返回微信支付参数， 只有用户的微信客户端能够发起支付*/
		public void billPurchase(ParamMap dataObj, OperationManager.OperationCallback listener) {
			operate(OPT_Sim_billPurchase, dataObj, listener);
		}

		@Override
		public void cancelUnPaidWxBill(ParamMap dataObj, OperationManager.OperationCallback listener) {
			operate(OPT_Sim_cancelUnPaidWxBill, dataObj, listener);
		}

		@Override
		public void BindSimToPos(ParamMap dataObj, OperationManager.OperationCallback listener) {
			operate(OPT_Sim_BindSimToPos, dataObj, listener);
		}

		@Override
		public void addFlowDetail(ParamMap dataObj, OperationManager.OperationCallback listener) {
			operate(OPT_Sim_addFlowDetail, dataObj, listener);
		}

		@Override
		public void checkSimBind(OperationCallback listener) {
			operate(OPT_checkSimBind,null,listener);
		}
		
	}
	
	/**
	 * Pure forwarding; methods without a ParamMap argument send null as the parameter.
	 */
	class AppManagerImp implements AppManager {

		public void getAllAppsInfo(ParamMap param, OperationCallback callback) {
			operate(OPT_getAllAppsInfo, param, callback);
		}

		@Override
		public void getAllAppList(ParamMap param, OperationCallback callback) {
			operate(OPT_getAllAppList, param, callback);
		}

		@Override
		public void removeAuth(ParamMap param, OperationCallback callback) {
			operate(OPT_removeAuth, param, callback);
		}

		public void getDesktopItemData(OperationCallback callback) {
			operate(OPT_getDesktopItemData, null, callback);
		}

		@Override
		public void getCustomDesktopConfigNew(OperationCallback callback) {
			operate(OPT_getCustomDesktopConfigNew, null, callback);
		}

		@Override
		public void reportDownload(ParamMap param, OperationCallback callback) {
			operate(OPT_reportDownload, param, callback);
		}

		@Override
		public void getLastPushBizApp(ParamMap param, OperationCallback callback) {
			operate(OPT_getLastPushBizApp, param, callback);
		}

		@Override
		public void baseBizApp(OperationCallback callback) {
			operate(OPT_baseBizApp, null, callback);
		}

		@Override
		public void getTestApp(OperationCallback callback) {
			operate(OPT_getTestApp, null, callback);
		}
	}

	/**
	 * Mixes asynchronous forwards with two synchronous reads, isBindMerchant and getMerchantInfo.
	 * These two wait for operateReturn and answer on the calling thread.
	 */
	class MerchantManagerImp implements MerchantManager {

		@Override
		public void bindMerchant(ParamMap param, OperationCallback callback) {
			operate(OPT_bindMerchant, param, callback);
		}

		@Override
		public void greenLogin(ParamMap param, OperationCallback callback) {
			operate(OPT_greenLogin, param, callback);
		}

		public void uploadMerchantInfo(ParamMap param, OperationCallback callback) {
			operate(OPT_uploadMerchantInfo, param, callback);
		}

		@Override
		public void unbindMerchant(ParamMap param, OperationCallback callback) {
			operate(OPT_unbindMerchant, param, callback);
		}

		@Override
		public void moveMerchant(ParamMap param, OperationCallback callback) {
			operate(OPT_moveMerchant, param, callback);
		}

		@Override
		public void operSafeModel(ParamMap param, OperationCallback callback) {
			operate(OPT_operSafeModel, param, callback);
		}

		@Override
		public boolean isBindMerchant() {
			// Defaults to false, so an uninvokable service, a RemoteException (operate returns
			// null) or a reply without "ret" all read as not bound.
			boolean result = false;
			ParamMap ret = operate(OPT_isBindMerchant, null);
			if (ret != null && ret.containsKey(KEY_RET))
				result = (Boolean) ret.get(KEY_RET);
			return result;
		}

		@Override
		public ParamMap getMerchantInfo() {
			// Returns the service's map as is, or null when canInvoke fails or the remote call
			// throws.
			return operate(OPT_getMerchantInfo, null);
		}

	}

	/**
	 * Every method is an asynchronous forward; the parameterless ones send a null ParamMap.
	 */
	class AccountManagerImp implements AccountManager {

		@Override
		public void sendVerifyCode(ParamMap param, OperationCallback callback) {
			operate(OPT_sendVerifyCode, param, callback);
		}

		@Override
		public void updateAPsd(ParamMap param, OperationCallback callback) {
			operate(OPT_updateAPsd, param, callback);
		}

		@Override
		public void bindStaff(ParamMap param, OperationCallback callback) {
			operate(OPT_bindStaff, param, callback);
		}

		@Override
		public void offCard(ParamMap param, OperationCallback callback) {
			operate(OPT_offCard, param, callback);
		}

		@Override
		public void unbindStaff(ParamMap param, OperationCallback callback) {
			operate(OPT_unbindStaff, param, callback);
		}

		@Override
		public void getStaffCardList(ParamMap param, OperationCallback callback) {
			operate(OPT_getStaffCardList, param, callback);
		}

		@Override
		public void addStaffCard(ParamMap param, OperationCallback callback) {
			operate(OPT_addStaffCard, param, callback);
		}

		@Override
		public void staffLogin(ParamMap param, OperationCallback callback) {
			operate(OPT_staffLogin, param, callback);
		}

		@Override
		public void addStaff(ParamMap param, OperationCallback callback) {
			operate(OPT_addStaff, param, callback);
		}

		@Override
		public void listStaff(OperationCallback callback) {
			operate(OPT_listStaff, null, callback);
		}

		@Override
		public void editStaff(ParamMap param, OperationCallback callback) {
			operate(OPT_editStaff, param, callback);
		}

		@Override
		public void removeStaff(ParamMap param, OperationCallback callback) {
			operate(OPT_removeStaff, param, callback);
		}

		@Override
		public void setSuperStaff(ParamMap param, OperationCallback callback) {
			operate(OPT_setSuperStaff, param, callback);
		}

		@Override
		public void getSuperStaff(OperationCallback callback) {
			operate(OPT_getSuperStaff, null, callback);
		}

		@Override
		public void postAuthInfo(ParamMap param, OperationCallback callback) {
			operate(OPT_postAuthInfo, param, callback);
		}

		@Override
		public void getAuthInfo(OperationCallback callback) {
			operate(OPT_getAuthInfo, null, callback);
		}

		@Override
		public void postOperationLog(ParamMap param, OperationCallback callback) {
			operate(OPT_postOperationLog, param, callback);
		}

		@Override
		public void getStaffVerifyCode(ParamMap param, OperationCallback callback) {
			operate(OPT_getStaffVerifyCode, param, callback);
		}

		@Override
		public void modifyStaffPassword(ParamMap param, OperationCallback callback) {
			operate(OPT_modifyStaffPassword, param, callback);
		}

		@Override
		public void getVerfiyCode(ParamMap param, OperationCallback callback) {
			operate(OPT_getVerfiyCode, param, callback);
		}
	}

	class SubscribeManagerImp implements SubscribeManager {

		@Override
		public void bizAuthApply(ParamMap param, OperationCallback callback) {
			operate(OPT_bizAuthApply, param, callback);
		}

		@Override
		public void dealSubscribeMsg(ParamMap param, OperationCallback callback) {
			operate(OPT_dealSubscribeMsg, param, callback);
		}

		@Override
		public void searchSubscribeApp(ParamMap param, OperationCallback callback) {
			operate(OPT_searchSubscribeApp, param, callback);
		}

		@Override
		public void getSubscribeList(OperationCallback callback) {
			operate(OPT_getSubscribeList, null, callback);
		}

		@Override
		public void getSubscribeMsgList(ParamMap param, OperationCallback callback) {
			operate(OPT_getSubscribeMsgList, param, callback);
		}

	}

	/**
	 * getSystemVersion, canUpgradeSystem and the three package checks answer synchronously. The
	 * panel and download operations are fire-and-forget; their only callback path is the stub set
	 * up by regSystemUpgradeCallback.
	 */
	class UpgradeManagerImp implements UpgradeManager {
		@Override
		public ParamMap getSystemVersion() {
			return operate(OPT_getSystemVersion, null);
		}
		/**
		 * Holds the stub last passed to the service by regSystemUpgradeCallback. A new
		 * registration replaces it, and leaveUpgradePanel sets it to null.
		 */
		private ISystemUpgradeCallbackImp iSystemUpgradeCallbackImp;
		/**
		 * Both AIDL methods only pack their arguments into a Message and post it to uiHandler. The
		 * app's SystemUpgradeCallback therefore runs on the main thread, in the order the messages
		 * were posted.
		 */
		private final class ISystemUpgradeCallbackImp extends ISystemUpgradeCallback.Stub implements Handler.Callback{
			private Handler uiHandler;
			ISystemUpgradeCallbackImp(SystemUpgradeCallback callback) {
				this.callback = callback;		
				// Bound to the main looper, so delivery does not depend on the thread that
				// registered the callback or the thread that delivers the binder call.
				uiHandler=new Handler(Looper.getMainLooper(),this);
			}
			SystemUpgradeCallback callback;
			
			@Override
			public void onChangeStatus(int status, ParamMap paramMap) throws RemoteException {
				// what 0 means a status change: arg1 carries the status, obj carries the ParamMap,
				// and arg2 is unused.
				uiHandler.sendMessage(uiHandler.obtainMessage(0, status, 0, paramMap));
			}
				
			@Override
			public void onError(int errorCode, String error) throws RemoteException {
				// what 1 means an error: arg1 carries the error code and obj the message string.
				uiHandler.sendMessage(uiHandler.obtainMessage(1, errorCode, 0, error));
			}
				
			@Override
			public boolean handleMessage(Message msg) {
				// With no app callback, the message is logged and dropped.
				if (callback == null){
					Log.e("UpgradeManager", "callback is null!");
					return false;
				}
				
				// The cases match the what values set in onChangeStatus and onError; any other
				// what is ignored.
				switch (msg.what) {
				case 0:
					if(callback!=null) callback.onChangeStatus(msg.arg1,	(ParamMap) msg.obj);
					break;
				case 1:
					callback.onError(msg.arg1, (String) msg.obj);
					break;
				}
				// Returning false lets the Handler go on to its own handleMessage, which does
				// nothing for a plain Handler.
				return false;
			}
		}
		
		@Override
		public void regSystemUpgradeCallback(SystemUpgradeCallback callback) {
			// A new stub is created for each registration. If canInvoke fails, nothing is created
			// and iSystemUpgradeCallbackImp keeps its previous value.
			if(canInvoke())try {
				iSystemUpgradeCallbackImp=new ISystemUpgradeCallbackImp(callback);
				operationService.regSystemUpgradeCallback(iSystemUpgradeCallbackImp);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		
		@Override
		public void entryUpgradePanel() {
			if(canInvoke())try {
				operationService.operate(OPT_entryUpgradePanel, null, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void checkSystemUpgrade() {
			if(canInvoke())try {
				operationService.operate(OPT_checkSystemUpgrade, null, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void startDownloadPackage() {
			if(canInvoke())try {
				operationService.operate(OPT_startDownloadPackage, null, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void leaveUpgradePanel() {
			if(canInvoke())try {
				operationService.operate(OPT_leaveUpgradePanel, null, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Runs even when canInvoke fails or the call throws, so leaving the panel always
			// clears the stored stub.
			iSystemUpgradeCallbackImp=null;
		}
		@Override
		public void confirmUpdateSystem() {
			if(canInvoke())try {
				operationService.operate(OPT_confirmUpdateSystem, null, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		@Override
		public boolean canUpgradeSystem() {
			// canInvoke is checked here and again inside operate; either check failing gives
			// false.
			if(canInvoke()){
				boolean result = false;
				ParamMap ret = operate(OPT_canUpgradeSystem, null);
				if (ret != null && ret.containsKey(KEY_RET))
					result = (Boolean) ret.get(KEY_RET);
				return result;
			}
			return false;
		}
		@Override
		public void freshUpgradeStatus() {
			if(canInvoke())try {
				operationService.operate(OPT_freshUpgradeStatus, null, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		/**
		 * The three package checks share one pattern: a synchronous call whose Boolean under
		 * KEY_RET is the answer. The result is false when the service is unreachable or the key is
		 * absent.
		 */
		@Override
		public boolean isOTAPackageReady() {
			boolean result = false;
			ParamMap ret = operate(OPT_isOTAPackageReady, null);
			if (ret != null && ret.containsKey(KEY_RET))	result = (Boolean) ret.get(KEY_RET);
			return result;
		}
		@Override
		public boolean isWUIPackageReady() {
			boolean result = false;
			ParamMap ret = operate(OPT_isWUIPackageReady, null);
			if (ret != null && ret.containsKey(KEY_RET))	result = (Boolean) ret.get(KEY_RET);
			return result;
		}
		@Override
		public boolean isSysAppPackageReady() {
			boolean result = false;
			ParamMap ret = operate(OPT_isSysAppPackageReady, null);
			if (ret != null && ret.containsKey(KEY_RET))	result = (Boolean) ret.get(KEY_RET);
			return result;
		}
	}
	
	/**
	 * setMobileInfo and setCustomApn use the asynchronous operate with a null listener, so
	 * IOperationCallbackImp drops any reply. The getters are synchronous and return the "ret"
	 * String.
	 */
	class MobileManagerImp implements MobileManager{

		@Override
		public void getSimInfo(OperationCallback callback) {
			operate(OPT_getSimInfo, null, callback);
			
		}

		@Override
		public void setMobileInfo(ParamMap param) {
			operate(OPT_setMobileInfo, param, null);
		}

		@Override
		public String getSimMobile() {
			ParamMap ret = operate(OPT_getSimMobile, null);
			// A null map, from an uninvokable service or a RemoteException, becomes a null String.
			if(ret == null)
				return null;
			else
				return ret.getString(KEY_RET);
		}

		@Override
		public String getSimSerialNumber() {
			ParamMap ret = operate(OPT_getSimSerialNumber, null);
			if(ret == null)
				return null;
			else
				return ret.getString(KEY_RET);
		}

		@Override
		public void setCustomApn(ParamMap paramMap) {
			operate(OPT_setCustomApn, paramMap, null);
		}

		@Override
		public String getCustomApn() {
			ParamMap ret = operate(OPT_getCustomApn, null);
			if(ret == null)
				return null;
			else
				return ret.getString(KEY_RET);
		}
	}
	
	/**
	 * Pure forwarding of beacon operations, codes 47 to 52, each with its ParamMap and listener.
	 */
	class IBeaconManagerImp implements IBeaconManager{

		@Override
		public void bindBeacon(ParamMap param, OperationCallback callback) {
			operate(OPT_bindBeacon, param, callback);
		}

		@Override
		public void getBeaconRandomData(ParamMap param, OperationCallback callback) {
			operate(OPT_getBeaconRandomData, param, callback);
		}

		@Override
		public void getBeaconList(ParamMap param, OperationCallback callback) {
			operate(OPT_getBeaconList, param, callback);
		}

		@Override
		public void getBeanconContent(ParamMap param, OperationCallback callback) {
			operate(OPT_getBeanconContent, param, callback);
		}

		@Override
		public void refreshBeaconData(ParamMap param, OperationCallback callback) {
			operate(OPT_refreshBeaconData, param, callback);
		}

		@Override
		public void setBeanconContent(ParamMap param, OperationCallback callback) {
			operate(OPT_setBeanconContent, param, callback);
		}
		
	}
	
	/**
	 * Forwards to the app-market codes in the 100 block. The two list queries without a ParamMap
	 * argument send null.
	 */
	class AppMarketManagerImp implements AppMarketManager {

		@Override
		public void getRecommendAppList(OperationCallback callback) {
			operate(OPT_getRecommendAppList, null, callback);
		}

		@Override
		public void getTypeClassifyList(OperationCallback callback) {
			operate(OPT_getTypeClassifyList, null, callback);
		}

		@Override
		public void queryTypeAppList(ParamMap param, OperationCallback callback) {
			operate(OPT_queryTypeAppList, param, callback);	
		}

		@Override
		public void queryMineAppList(ParamMap param, OperationCallback callback) {
			operate(OPT_queryMineAppList, param, callback);
		}

		@Override
		public void reportFeed(ParamMap param, OperationCallback callback) {
			operate(OPT_reportFedd, param, callback);			
		}

		@Override
		public void bizAuthApply(ParamMap param, OperationCallback callback) {
			operate(OPT_App_bizAuthApply, param, callback);	
		}
	}
	
	/**
	 * Forwards to codes 201 to 204; getSubscribeServiceNewList sends no parameters.
	 */
	class OrderServiceManagerImp implements OrderServiceManager {

		@Override
		public void getServiceSeqList(ParamMap param, OperationCallback callback) {
			operate(OPT_getServiceSeqList, param, callback);	
		}

		@Override
		public void getSubscribeServiceNewList(OperationCallback callback) {
			operate(OPT_getSubscribeServiceNewList, null, callback);	
		}

		@Override
		public void unSubscribeService(ParamMap param, OperationCallback callback) {
			operate(OPT_unSubscribeService, param, callback);				
		}

		@Override
		public  void serviceInvokerCallback(ParamMap param, OperationCallback callback) {
			operate(OPT_serviceInvokerCallback, param, callback);					
		}
	}
	
	/**
	 * Combines dedicated service methods (getDeviceInfo, activeDevice, deviceInit, isDeviceInit),
	 * a local ESAM check, coded operations, and the three-step authRoleCard chain.
	 */
	class DeviceManagerImp implements DeviceManager{

		@Override
		public String getDeviceInfo() {
			if(canInvoke())try {
				// A dedicated AIDL method rather than an operation code. It returns null when
				// canInvoke fails or the call throws.
				return operationService.getDeviceInfo();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Adapts the AIDL callback to the app's ActiveDeviceCallback. Calls pass straight through
		 * on the thread that delivers the binder call, and a null app callback turns both methods
		 * into no-ops.
		 */
		class ActiveDeviceCallbackImp extends IActiveDeviceCallback.Stub {
			ActiveDeviceCallback callback;
			
			ActiveDeviceCallbackImp(ActiveDeviceCallback callback) {
				this.callback = callback;
			}

			@Override
			public void onError(int errCode, String err) throws RemoteException {
				if (callback != null)
					callback.onError(errCode, err);
			}

			@Override
			public void onSuccess() throws RemoteException {
				if (callback != null)	callback.onSuccess();
			}
			
		}
		
		@Override
		public void activeDevice(ActiveDeviceCallback callback) {
			if (canInvoke())
				try {
					((IOperationService)operationService).activeDevice(new ActiveDeviceCallbackImp(
							callback));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
		}
		
		/**
		 * Same pass-through adapter for device initialization; the response map reaches the app
		 * unchanged, or is dropped when the app callback is null.
		 */
		class DeviceInitCallbackImp extends IDeviceInitCallback.Stub {
			DeviceInitCallback callback;	
			DeviceInitCallbackImp(DeviceInitCallback callback) {
				this.callback = callback;
			}

			@Override
			public void onResult(ParamMap response) throws RemoteException {
				if(callback!=null) callback.onResult(response);
			}	
		}
		
		@Override
		public void deviceInit(DeviceInitCallback callback) {
			if (canInvoke())
				try {
					operationService.deviceInit(new DeviceInitCallbackImp(callback));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
		}

		@Override
		public boolean isActivatedDevice() {
			// Activation is judged locally from the ESAM, not asked of the operation service: any
			// non-null serial counts as activated.
			EsamManager esam = (EsamManager) WeiposImpl.as().getService(EsamManager.class);
			if(esam != null) {
				byte[] sn = esam.getSN();
				if(sn != null)
					return true;
			}else{
				// A missing EsamManager is logged and answered as not activated.
				Log.e("OperationManager", "EsamManager is null!");
			}
			
			return false;
		}

		@Override
		public boolean isDeviceInit() {
			if (canInvoke())
				try {
					return operationService.isDeviceInit();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			// Returns false both when canInvoke fails and when the remote call throws.
			return false;
		}

		@Override
		public boolean isDeviceInitializing() {
			boolean result = false;
			ParamMap ret = operate(OPT_isDeviceInitializing, null);
			if (ret != null && ret.containsKey(KEY_RET))
				result = (Boolean) ret.get(KEY_RET);
			return result;
		}
		

		@Override
		public void cleanBizDatas(OperationCallback callback) {
			operate(OPT_cleanBizDatas, null, callback);
		}

		/**
		 * Every failure in authRoleCard reaches the app in the same shape: a ParamMap built from
		 * the key "error" and the message.
		 */
		private void sendError2Callback(String err,OperationCallback callback){
			if(callback!=null) callback.onResult(new ParamMap("error",err));
		}
		
		@Override
		public void authRoleCard(final String cardId, final IsoDep isoDep, final OperationCallback callback) {
			// Both arguments are checked up front, so a null fails on the calling thread instead
			// of inside a later callback.
			if (isoDep == null)
				throw new NullPointerException("isoDep can not Null!");
			if (cardId == null)
				throw new NullPointerException("cardId can not Null!");
			
			// Step one of three: ask the service for a random challenge (code 54). Each later step
			// starts only from the previous step's callback, so authRoleCard returns at once and
			// the chain runs asynchronously.
			this.cpuCardGetRandom(new OperationCallback() {
				
				@Override
				public void onResult(ParamMap response) {
					// A reply carrying "error" ends the chain here and forwards that message;
					// steps two and three are never sent.
					if(response.containsKey("error")){
						sendError2Callback(response.getString("error"),callback);
						return;
					}
					String ran = response.getString("ran");
					byte[] rd = null;
					try {
						// Step two: the card, reached over isoDep, encrypts the challenge String's
						// bytes from String.getBytes() in the default charset. A CpuCardException
						// is reported under "error" and stops the chain.
						rd = CpuCardBiz.desEncrypt(isoDep, ran.getBytes());
					} catch (CpuCardException e) {
						e.printStackTrace();
						sendError2Callback(e.getMessage(),callback);
						return;
					}
					
					ParamMap p = new ParamMap();
					p.put("cardId", cardId);
					// The card's answer is sent as hex text together with the card id to code 55
					// for checking.
					p.put("ran", HEX.bytesToHex(rd));
					cpuCardCheck(p, new OperationCallback() {
						
						@Override
						public void onResult(ParamMap response) {
							if(response.containsKey("error")){
								sendError2Callback(response.getString("error"),callback);
								return;
							}
							// Step three: the authorization request, carrying only cardId, is sent
							// only after the check reply has no "error" key. Its reply goes
							// straight to the app's callback.
							ParamMap req = new ParamMap();
							req.put("cardId", cardId);
							operate(OPT_authRoleCard, req, callback);
						}
					});
				}
			});
		}

		@Override
		public void getDeviceBySn(ParamMap param, OperationCallback callback) {
			operate(OPT_getDeviceBySn, param, callback);
		}
		
		@Override
		public void setAdbState(boolean isOpen) {
			// The boolean is sent as an int: true becomes 1 and false becomes 0.
			operate(OPT_setAdbState, new ParamMap("isOpen",(isOpen)?1:0), null);
		}
		
		@Override
		public boolean isOpenAdb() {
			boolean result = false;
			ParamMap ret = operate(OPT_isOpenAdb, null);
			if (ret != null && ret.containsKey(KEY_RET))
				result = (Boolean) ret.get(KEY_RET);
			return result;
		}

		@Override
		public void getDeviceConfig(ParamMap param, OperationCallback listener) {
			operate(OPT_Device_getDeviceConfig, param, listener);	
		}

		@Override
		public void setSpeechState(boolean isOpen) {
			operate(OPT_setSpeechState, new ParamMap("isOpen",(isOpen)?1:0), null);
		}
		
		@Override
		public boolean getSpeechState() {
			boolean result = false;
			ParamMap ret = operate(OPT_isOpenSpeech, null);
			if (ret != null && ret.containsKey(KEY_RET))
				result = (Boolean) ret.get(KEY_RET);
			return result;
		}

		/**
		 * Used only by authRoleCard; its listener receives the map that carries "ran" or "error".
		 */
		private void cpuCardGetRandom(OperationCallback listener){
			 operate(OPT_cpuCardGetRandom, null,listener);
		}
		
		/**
		 * 授权读卡器和CPU卡是否能进行PSAM卡授权
		 */
		private void cpuCardCheck(ParamMap param, OperationCallback listener){
			operate(OPT_cpuCardCheck, param, listener);
		}
	}

	/**
	 * Wraps the app's OperationCallback in a binder stub, with a new wrapper for each operate
	 * call. onResult calls the app directly on the thread that delivers the binder call, with no
	 * hop to the main looper, unlike the upgrade callbacks. A null app callback means the reply is
	 * dropped.
	 */
	private final class IOperationCallbackImp extends IOperationCallback.Stub {
		OperationCallback callback;

		IOperationCallbackImp(OperationCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onResult(ParamMap response) throws RemoteException {
			if (callback != null)
				callback.onResult(response);
		}
	}

	private void operate(int type, ParamMap param, OperationCallback callback) {
		if (canInvoke())
			try {
				operationService.operate(type, param,
						new IOperationCallbackImp(callback));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	}
	
	private ParamMap operate(int type, ParamMap param) {
		if (canInvoke())
			try {
				// Synchronous path that returns the service's map directly. A null result covers
				// "not invokable", "remote failure" and a null reply alike, so callers cannot tell
				// these apart.
				return operationService.operateReturn(type, param);
			} catch (RemoteException e) {
				e.printStackTrace();
				return null;
			}
		else
			return null;
	}

	/*------------------------- interface define ----------------------*/
	
	@Override
	public void getImg(ParamMap param, OperationCallback callback) {
		// Exposed directly on OperationManager rather than through a module; it forwards to code
		// 29.
		operate(OPT_getImg, param, callback);
	}
	
	@Override
	public void reportFeed(ParamMap param, OperationCallback callback) {
		// Sends code 45, unlike AppMarketManagerImp.reportFeed, which sends code 104.
		operate(OPT_reportFeed, param, callback);
	}
	
	/*-------------------------Get Service ----------------------*/
	
	private static final String SERVICE_NAME = "service_operation";
	/**
	 * The single proxy shared by this object and every manager instance it builds. setService
	 * replaces it and destory clears it.
	 */
	private IOperationService operationService;
    
	@Override
	String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	void setService(IBinder obj) {
		// Reset first, so a null binder leaves no old proxy behind; asInterface wraps a non-null
		// binder as an IOperationService.
		operationService = null;
		if(obj != null)
			operationService = IOperationService.Stub.asInterface(obj);
	}

	@Override
	IInterface getService() {
		return operationService;
	}

	@Override
	void initExt() {
		checkModuleConfig();
	}
}
