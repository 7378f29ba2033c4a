/*
 * Lets a business service send a call's result back to its caller, matched by sequence number. The
 * KEY_* strings name the fields of the request and response data, and the RESP_* codes report the
 * outcome.
 */
package cn.zenvavan.pos.sdk;

/**
 * 业务服务提供者
 */
public interface BizServiceProvider extends Initializer {
    // 业务服务调用过程中，请求/响应的一些参数定义（key）
    public final static String KEY_REQ_SDCODE = "sdCode";
    public final static String KEY_REQ_BPID = "bpId";
    public final static String KEY_REQ_TOKEN = "requestToken";
    public final static String KEY_REQ_PARAMS = "requestParams";
    /**
     * The response() method takes this seqNo to pair a result with its request.
     */
    public final static String KEY_SEQ_NO = "seqNo";

    // 服务返回错误信息（值）
    public static final int RESP_NONE = -1; // 尚未返回结果
    public static final int RESP_SUCCESS = 0; // 成功
    public static final int RESP_ERR_NO_TOKEN = 1;// 无logint
    public static final int RESP_ERR_INVAILD_TOKEN = 2; // 无效的logintoken，传入的van_token不能访问此sdCode
    public static final int RESP_ERR_NO_SERVICE = 3;// 业务服务不存在
    public static final int RESP_ERR_NO_CALLBACK = 4; // 调用者socket错误，服务器找不到seqNo对应的实例
    public static final int RESP_ERR_CALLBACK_DISCONNECT = 5; // 返回给调用者时网络出错
    /**
     * RESP_NONE is -1 and the error codes run from 1 to 6, so only 0 means success.
     */
    public static final int RESP_ERR_INVAILD_PARAM = 6;// 无效的参数

    /**
     * 返回单个业务服务端的调用结果
     * 
     * @param seqNo 调用序列号
     * @param result 调用结果
     * @return 返回结果，即常量值RESP_*
     */
    int response(String seqNo, byte[] result);
}
