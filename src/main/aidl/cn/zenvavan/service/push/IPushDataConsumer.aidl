package cn.zenvavan.service.push;
import cn.shellinfo.wall.remote.ParamMap;
interface IPushDataConsumer {
    boolean consume(in ParamMap data);
}
