package cn.zenvavan.pos.sdk;

/**
 * @category 字麻将顶灯提示灯。 <br>
 * 红外灯和白灯。
 * 
 * **/
public interface MiniLightManager extends Initializer {

	public void closeRedOpenWhite();// 关闭红外灯，打开白灯

	public void openRedCloseWhite();// 打开红外灯，关闭白灯

	public void openRedAndWhite();// 打开红外灯和白灯

	public void closeRedAndWhite();// 关闭红外灯和白灯

	/**
	 * These getters and setters exchange raw int states. The four combined methods above set both
	 * lamps in one call.
	 */
	public int getRedStutas();// 获取红外灯状态

	public void setRedStutas(int stutas);
	
	public int getWhiteStutas();// 获取白灯状态

	public void setWhiteStutas(int stutas);
}
