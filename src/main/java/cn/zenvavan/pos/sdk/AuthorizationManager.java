package cn.zenvavan.pos.sdk;

import android.graphics.Bitmap;

import java.util.List;

import org.json.JSONObject;

/**
 * Entry point for authorization. Per its own doc, requestAuthorize is called only after onInitOk,
 * and the outcome arrives through the AuthorizeCallback set with setAuthorizeCallback.
 */
public interface AuthorizationManager extends Initializer {
    /**
     * These values are the result passed to getAuthorizeResult. AuthorException (2) means
     * authorization went through but an exception followed, so it is not the same as AuthorFail
     * (0).
     */
    int AuthorFail = 0; //授权失败
    int AuthorSuccess = 1;//授权成功
    int AuthorException = 2; //授权后发生异常

    /**
     * 发起授权校验
     * 请在 {@link Weipos.OnInitListener#onInitOk()} 回调后设置，否则可能出现异常
     * @param appId 提供给软件商的appid
     * @param theHardwareSn  硬件SN
     * @param rsaPublicKey  生成的RSA公钥
     */
    void requestAuthorize(String appId,String theHardwareSn,String rsaPublicKey);

    /**
     * 设置授权回调
     * @param listener  授权回调监听
     */
    public void setAuthorizeCallback(AuthorizeCallback listener);

    /**
     * 设置需要授权的 app 单号列表
     * @param providerAppId 服务提供商显示的软件名
     * @param providerIcon 软件图标
     * @param isExcludeListMode  是否针对激活单号列表外的单号进行授权
     * @param appList  分配的 appID单号
     */
    void setAuthorizeApplicationList(String providerAppId, Bitmap providerIcon, int isExcludeListMode, List<String> appList);

    /**
     * Staff enter
     * 校验输入的工号与卡号
     * @param staffId   staff_id
     * @param carnum  卡号
     */
    public boolean checkUserInputStaffEnter(String staffId,String carnum);

    /**
     * check user input
     *
     * @param name
     * @param password
     */
    public boolean checkUserInput(String name, String password);

    /**
     * Whether need to Check user  if it is set
     */
    public boolean checkStaffEnterStatus();

    /**
     * 开始店员进入程序,必须在checkUserInputStaffEnter之后调用
     * @param staff_id
     *
     */
    public boolean startStaffEnter(String staff_id);

    /**
     * get the Employee enter Information
     */
    public JSONObject getEnterStaffInfo();

    /**
     * 授权成功，失败，或发生异常后的回调
     */
    public interface AuthorizeCallback {
        /**
         * result is AuthorFail, AuthorSuccess or AuthorException.
         */
        void getAuthorizeResult(int result);
    }
}
