package cn.zenvavan.pos.sdk;

/**
 *  LED灯控制接口
 *  
 */
public interface LedLightManager extends Initializer {
    /** 红色 */
    int COLOR_RED = 0x80;

    /** 绿色 */
    int COLOR_GREEN = 0x20;

    /** 蓝色 */
    int COLOR_BLUE = 0x10;
    
    /** 黄色 */
    int COLOR_YELLOW = 0x40;

    /**
     * 设置灯状态
     * 
     * @param color
     *            LED灯颜色
     *            颜色 使用常量 {@link #COLOR_RED}，{@link #COLOR_BLUE}，{@link #COLOR_GREEN}灯
     * @param onState
     *            LED灯状态
     *            状态 ：true亮，false不亮
     */
    public void setLedlightState(int color, boolean onState);

    /**
     * 灯闪烁频率设置<br />
     * 
     * <p>
     * 在某一时间段内以某一频率设置LED灯的闪烁<br />
     * </p>
     * 
     * @param color
     *            LED灯颜色 <br />
     *            颜色 使用常量 {@link #COLOR_RED}，{@link #COLOR_BLUE}，{@link #COLOR_GREEN}灯
     * @param time
     *            light显示时间,
     *            单位毫秒
     * @param times
     *            timer
     * @return true:该设置请求成功，false：该设置请求失败<br />
     */
    public boolean flash(int color, int time, int times);
}
