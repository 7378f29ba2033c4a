package cn.zenvavan.pos.sdk;

/**
 * 数据通道<br/>
 * 通过该接口可获取一个数据通道，该通道可以接收推送过来的信息，同时也可以将信息返回给推送方。<br/>
 */
public interface DataChannel extends Initializer {

    /**
     * 推送到APP后，如果有返回信息，则通过此接口返回给推送方
     *
     */
    public interface ResponseCallback {
        /**
         * 请求结果响应回调
         *answer to a question
         * @param result 返回结果
         */
        public void onResponse(String result);

        /**
         * 响应错误回调
         * answer to a wrong
         * @param error 错误信息
		 *              Error message
         */
        public void onError(String error);
    }
    
    /**
     * 当有信息时则会通过此接口将信息传递到APP
     * when receive message will call this interface
     */
    public interface OnPushDataListener {
        /**
         * 当有信息到APP时，会通过此回调返回
         * 当前版本接收到的信息为String类型，具体内容为约定好的json字符串
         * {'method':'do_method_1',params:{},'returnable':true,sdCode:'cn.sdk.zenvavan.demo.weipaydemo','seqNo':'1501361095725'}
         * 字段注释 method:调用方法名 params:方法的参数 returnable:是否需要返回 seqNo
         * 
         * @param data 信息内容(json字符串)
		 *             message's content (json)
         */
        public void onDataReceived(String data);
    }
    
    /**
     * 通过此接口，APP可以将消息返回给推送方
     * 
     * APP can return message to push interface
     *
     * @see ResponseCallback
     */
    public void request(String data,ResponseCallback responseCallback);
    
    /**
     * 设置推送事件监听器，接收推送过来的信息
     * 设置成功后，通过{@link cn.zenvavan.pos.sdk.DataChannel.OnPushDataListener#onDataReceived(String)}回调获取推送的信息
     * set push listener through {@link cn.zenvavan.pos.sdk.DataChannel.OnPushDataListener#onDataReceived(String)} get messag pushed.
     * @param listener 推送事件监听器
     */
    public void setOnPushDataListener(OnPushDataListener listener);
}
