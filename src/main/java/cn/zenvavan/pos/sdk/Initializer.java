package cn.zenvavan.pos.sdk;

/**
 * 初始化工具类<br/>
 * @see cn.zenvavan.pos.sdk.Weipos#init(android.content.Context, cn.zenvavan.pos.sdk.Weipos.OnInitListener)
 */
public interface Initializer {
	/**
	 * <b>注意：</b>只有当程序退出时，才应该被调用<br/>
	 * <br/>
	 * 销毁后台的{@link Initializer}服务，让服务优雅的退出，而不是僵尸进程。
	 */
	void destory();
}
