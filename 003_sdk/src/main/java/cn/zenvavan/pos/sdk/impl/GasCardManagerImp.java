/*
 * Forwards gas card operations (open, close, check, read, verify, write) to a remote
 * IGasCardService. It implements the getServiceName, setService, getService and initExt hooks
 * declared by AbstractBaseImp. Each call proceeds only when the inherited canInvoke returns true.
 * Otherwise, or when the remote call throws RemoteException, the int methods return -1 and
 * readCardInfo returns null.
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
     * Set only through setService, and null whenever the last binder given was null.
     */
    IGasCardService iGasCardService;

    @Override
    public int open() {
        if (canInvoke()) {
            try {
                return iGasCardService.open();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // -1 covers both a refused canInvoke and a RemoteException.
        return -1;
    }

    @Override
    public int close() {
        if (canInvoke()) {
            try {
                return iGasCardService.close();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public int check() {
        if (canInvoke()) {
            try {
                return iGasCardService.check();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public byte[] readCardInfo(int idx, int size) {
        if (canInvoke()) {
            try {
                return iGasCardService.readCardInfo(idx, size);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // A null here can come from the gate, from a remote failure, or from the service itself
        // returning null.
        return null;
    }

    @Override
    public int verify(byte[] pwd) {
        if (canInvoke()) {
            try {
                return iGasCardService.verify(pwd);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public int write(byte[] pwd, int idx, byte[] data) {
        if (canInvoke()) {
            try {
                return iGasCardService.write(pwd, idx, data);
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
    void setService(IBinder bind) {
        // Cleared first so that a null binder leaves no earlier proxy behind.
        iGasCardService = null;
        if(bind != null){
            iGasCardService = IGasCardService.Stub.asInterface(bind);
        }
    }

    @Override
    IInterface getService() {
        return iGasCardService;
    }

    /**
     * Empty: no setup is needed beyond setService for this service.
     */
    @Override
    void initExt() {

    }
}
