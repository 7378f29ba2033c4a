package cn.zenvavan.pos.sdk;

import java.util.List;
import java.util.Map;

/**
 * Lists and invokes service providers by type. Results come back only through EventCallback, so
 * set it before calling getAllServiceProvider.
 */
public interface ServiceManager extends Initializer {
    /** key of provider id */
    public static final String KEY_PROVIDER_ID = "providerId";

    /** key of Provider's name */
    public static final String KEY_NAME = "name";

    /** key of icon/logo */
    public static final String KEY_ICON = "icon";
    
    /** key of Tab Invoke */
    public static final String KEY_INVOKER = "KEY_INVOKER";
    
    /** key of servicetype*/
    public static final String KEY_SERVICE_TYPE = "KEY_SERVICETYPE"; 
    
    /**
     * This is a map key within each provider entry of onGetProviders. Values are typed Object, so
     * callers cast per key.
     */
    public static final String KEY_CALLBACK_ACTIVITY = "KEY_CALLBACK_ACTIVITY"; // 回调的候选item

    /** key of params */
    public static final String KEY_PARAMS = "KEY_PARAMS";

    /** Payment service */
    public static final int SERVICE_TYPE_PAYMENT = 1;

    /** gathering service */
    public static final int SERVICE_TYPE_COLLECT_MONEY = 2;

    /** callback interface of ServiceManger */
    public static interface EventCallback {
        /**
         * @param list
         *            simplify the list of servce provider
         * @param where 	service type
         */
        public void onGetProviders(List<Map<String, Object>> list, int where);

        /**
         * type error message
         * 
         * @param who return error message to get a wrong or cuase
         */
        public void onError(String who);
    }

    /**
     * onGetProviders echoes the requested serviceType as where, payment (1) or collect money (2),
     * so one callback can tell the two lists apart.
     */
    public void setEventCallback(EventCallback cb);
    
    /**
     * 获取所有的服务提供者
     * simplify the list of servce provider
     * @param serviceType 
     *            Type of service
     */
    public void getAllServiceProvider(int serviceType);

    /**
     * 调用服务，serviceType : 1或者2，providerId : 服务提供商ID，
     * initParams : 调用初始化数据。 可不传<br/>
     * 
     * @param serviceType 
     * @param providerId
     *            provider of Service id
     * @param initParams 
     * @param invoker 非null时，暂时为复用的模块名称标识.如果出错了可以返回错误到invoker. <br/>
     */
    public void invokeService(int serviceType, String providerId, Map<String, String> initParams, String invoker);
}
