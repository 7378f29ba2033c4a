/*
 * Four calls each set the red and white lights together.
 */
package cn.zenvavan.pos.sdk;

/**
 *  mini灯控制接口
 */
public interface MiniLightManager extends Initializer {

  void closeRedOpenWhite();

  void openRedCloseWhite();

  void openRedAndWhite();

  void closeRedAndWhite();
}
