/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Original file: com/evlevan/common/service/IMusicServiceCallback.aidl
 */
package com.evlevan.common.service;
/**
 * Told by the mix service when the current track or the play state changes.
 */
public interface IMusicServiceCallback extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.evlevan.common.service.IMusicServiceCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.evlevan.common.service.IMusicServiceCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.evlevan.common.service.IMusicServiceCallback interface,
     * generating a proxy if needed.
     */
    public static com.evlevan.common.service.IMusicServiceCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.evlevan.common.service.IMusicServiceCallback))) {
        return ((com.evlevan.common.service.IMusicServiceCallback)iin);
      }
      return new com.evlevan.common.service.IMusicServiceCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_trackHasChanged:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          this.trackHasChanged(_arg0, _arg1, _arg2);
          return true;
        }
        case TRANSACTION_stateHasChanged:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          this.stateHasChanged(_arg0);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.evlevan.common.service.IMusicServiceCallback
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void trackHasChanged(java.lang.String title, java.lang.String artist, java.lang.String album) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(title);
          _data.writeString(artist);
          _data.writeString(album);
          mRemote.transact(Stub.TRANSACTION_trackHasChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void stateHasChanged(boolean started) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((started)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_stateHasChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
    }
    static final int TRANSACTION_trackHasChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_stateHasChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
  }
  public void trackHasChanged(java.lang.String title, java.lang.String artist, java.lang.String album) throws android.os.RemoteException;
  public void stateHasChanged(boolean started) throws android.os.RemoteException;
}
