/*
 * Forwards gas card requests to the IGasCardService that AbstractBaseImp looks up under
 * SERVICE_NAME. Every operation first runs canInvoke, which can rebind a dead service, and then
 * makes the matching remote call with its arguments unchanged. If canInvoke fails or the call
 * throws RemoteException, int operations return -1 and readCardInfo returns null. No extra setup
 * follows binding, so initExt is empty.
 */
package cn.zenvavan.pos.sdk.impl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.zenvavan.pos.sdk.GasCardManager;
import cn.zenvavan.service.gasCard.IGasCardService;

public class GasCardManagerImp extends AbstractBaseImp implements GasCardManager {

    static final String SERVICE_NAME = "service_gascard";

    /**
     * Left without an initializer because setService assigns it from inside the superclass
     * constructor; an explicit initializer would run afterwards and overwrite the bound interface.
     */
    IGasCardService iGasCardService;

    public int open()
    {
        if(canInvoke()){
            try {
                return iGasCardService.open();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // -1 covers both an unreachable service and a RemoteException.
        return -1;
    }

    public int close()
    {
        if(canInvoke()){
            try {
                return iGasCardService.close();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }


    public int check()
    {
        if(canInvoke()){
            try {
                return iGasCardService.check();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * addr and len go to the service unchecked; any range checks happen on the service side.
     */
    public byte[] readCardInfo(int addr,int len)
    {
        if(canInvoke()){
            try {
                return iGasCardService.readCardInfo(addr,len);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // null when the service is unreachable or the call fails.
        return null;
    }


    public int verify(byte[] pwd)
    {
        if(canInvoke()){
            try {
                return iGasCardService.verify(pwd);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return  -1;
    }

    public int write(byte[] pwd,int addr,byte[] data)
    {
        if(canInvoke()){
            try {
                return iGasCardService.write(pwd,addr,data);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public int Logic_ReadPWDegree(byte[] outData)
    {
        if(canInvoke()){
            try {
                return iGasCardService.Logic_ReadPWDegree(outData);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public int Logic_ModifyPW(int pwLen,byte[] pwData)
    {
        if(canInvoke()){
            try {
                return iGasCardService.Logic_ModifyPW(pwLen,pwData);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }


    @Override
    String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    void setService(IBinder obj) {
        // Reset first so that setService(null) from the base health check clears the interface.
        iGasCardService=null;
        if(obj!=null)
            iGasCardService=IGasCardService.Stub.asInterface(obj);
    }

    @Override
    IInterface getService() {
        return iGasCardService;
    }

    @Override
    void initExt() {

    }
}
