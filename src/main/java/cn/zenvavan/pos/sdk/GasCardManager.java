package cn.zenvavan.pos.sdk;

/**
 * weipos1上，提供大文华卡操作的接口
 * 
 *
 */

public interface GasCardManager {
	/**
	 * 初始化方法。用来对大文华卡模块初始化
	 */
	public int open();
	
	/**
	 * 用来对大文华卡模块在系统里关闭
	 */
	public int close();
	
	/**
	 * 寻卡接口
	 */
	public int check();
	
	/**
	 * 卡信息接口
	 * @param off_set 偏移位  1<=off_set <=57
	 * @param len 字节数 （0x01～0x20） off_set+len-1<=57
	 * @return 产品名称
	 */
	public byte[] readCardInfo(int off_set, int len);
	
	/**
	 * 验证密码接口
	 * @param pwd  pwd.length=6
	 * @return 状态码
	 */
	public int verify(byte[] pwd);
		
	/**
	 * 写卡接口
	 * @param pwd pwd.length=6
	 * @param block 若0≤block≤43，则只能写在[12,15],[24,27],[36,39],[48,51],[60,63]这几个区域中
	 * @param data 写的数据， data.length=16
	 * @return 状态码
	 */
	public int write(byte[] pwd, int block, byte[] data);
	
	/**
	 * 读取密码剩余次数
	 * @param degree 返回值，当成功返回时，degree[0]表示密码剩余次数
	 * @return 状态码
	 */
	public int Logic_ReadPWDegree(byte[] degree);
	
	/**
	 * 修改密码接口
	 * @param block  =28/32 ； 28：管理员密码  32：用户密码
	 * @param PWD_Dat  6字节
	 */
	public int Logic_ModifyPW(int block, byte[] PWD_Dat);
}
