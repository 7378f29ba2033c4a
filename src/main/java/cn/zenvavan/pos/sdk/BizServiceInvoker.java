package cn.zenvavan.pos.sdk;

import cn.zenvavan.service.bizInvoke.RequestInvoke;
import cn.zenvavan.service.bizInvoke.RequestResult;

/**
 * <p>
 * 业务服务调用器<br />
 * <p>
 * 用于业务服务调用，含发起请求，接收请求返回数据等功能<br />  
 */
public interface BizServiceInvoker extends Initializer {
    /**
     * 发起请求的结果
     */
    int REQ_NONE = -1;// 尚未请求
    /**
     * These are outcome codes of request(). REQ_NONE (-1) means nothing was requested yet, 0 is
     * success, and every positive value is an error.
     */
    int REQ_SUCCESS = 0;// 成功
    int REQ_ERR_INVAILD_PARAM = 1;// 无效的参数
    /**
     * The bp exists but is not subscribed. Call subscribeService and wait for
     * onFinishSubscribeService to report true before requesting again.
     */
    int REQ_ERR_NO_SERVICE = 2;// bp未订阅，请先订阅相关bp
    /**
     * No bp was found for the given id, so check the bpid itself rather than the subscription.
     */
    int REQ_ERR_NO_BP = 3; // 没有找到相关bp，bpid是否存在？

    /** 以默认方式打开bp */
    public static final int LAUNCH_TYPE_DEFAULT = 0;
    /** 以activity的方式打开bp，这样关闭后回到前台 */
    public static final int LAUNCH_TYPE_ACTIVITY = 1;
    /** 以service的方式打开bp，调用完成后会自动关闭 */
    public static final int LAUNCH_TYPE_SERVICE = 2;

    /**
     * 发起RequestInvoke<br />
     * <p>
     * 开业务进行业务调用，参考{@link RequestInvoke}<br />
     * <p>
     *
     * @param req what is RequestInvoke
     * @return 返回{@link RequestResult}<br />
     */
    RequestResult request(RequestInvoke req);

    /**
     * Callback when return is back
     */
    public interface OnResponseListener {
        /**
         * 请求成功响应回调
         *
         * @param sdCode bp app prefix string
         * @param seqNo return value,used to verify
         * @param result result of network
         */
        void onResponse(String sdCode, String seqNo, byte[] result);

        /**
         * 订阅应用的服务结果的事件回调
         *
         * @param result true：订阅成功，false：订阅失败
         * @param detail 具体结果描述
         */
        void onFinishSubscribeService(boolean result, String detail);
    }

    /**
     * set callback when return is back
     *
     * @param listener return request by bizservice callback
     */
    void setOnResponseListener(OnResponseListener listener);

    /**
     * 是否订阅了相关服务<br />
     * <p>
     * c端应用，无法存取其他应用的Shared
     * Preferences，只能查询相关服务是否订阅<br />
     * <p>
     *
     * @param sdCode 标识
     * @param servieCode 服务名称
     * @return true已订阅，false未订阅
     */
    boolean isSubscribeService(String sdCode, String servieCode);

    /**
     * <p>
     * 订阅服务<br />
     * <p>
     * 调用接口之后需要相应的订阅，订阅的结果可以通过onResultListener查看<br
     * />
     * <p>
     *
     * @param bpId 标识
     * @param serviceName 服务名称
     */
    void subscribeService(String bpId, String serviceName);
}
