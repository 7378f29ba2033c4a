package cn.zenvavan.pos.sdk;

/**
 * 蜂鸣器控制实例<br/>
 * It has no method of its own yet, only what {@link Initializer} gives.
 * @see Weipos#openBeepManager()
 */
public interface BeepManager extends Initializer {
}
