/*
 * Defines a Binder interface through which a hosted session reports surface readiness, window
 * changes, activity launches, task results, input-method events and closing to an observer that
 * may live in another process. Stub receives transactions, checks the interface token, decodes the
 * arguments and calls the matching method on the subclass, while Proxy encodes calls in the same
 * field order and sends them. Most calls are oneway, so the sender does not wait and gets no
 * result; onLaunchHostedActivity and onImeEdit wait for a reply, and only onImeEdit returns a
 * value. Nullable Parcelable arguments travel behind a presence int written and read by _Parcel.
 */
package top.drararen.blackbox.app.hosted;

public interface IHostedSessionObserver extends android.os.IInterface
{
  /** Default implementation for IHostedSessionObserver. */
  public static class Default implements IHostedSessionObserver
  {
    /**
     * The Default methods do nothing, so an observer built on Default ignores every event unless
     * it overrides the method.
     */
    @Override public void onSurfaceReady() {
    }
    @Override public void onWindowChanged(int slot, int width, int height) {
    }
    @Override public void onLaunchExternalActivity(long callbackId, android.content.Intent intent, android.os.Bundle options) {
    }
    @Override
    public void onLaunchHostedActivity(long callbackId, java.lang.String packageName, int userId, android.content.Intent intent, android.os.Bundle options) {
    }
    @Override public void onTaskResult(int resultCode, android.content.Intent data) {
    }
    @Override public void onImeEvent(java.lang.String token, java.lang.String replacementText, int deleteBefore, int deleteAfter) {
    }
    /**
     * Reports that the edit was not applied, because Default never changes any text.
     */
    @Override public boolean onImeEdit(long sequence, java.lang.String expectedToken, java.lang.String expectedText, int start, int end) {
      return false;
    }
    @Override public void onImeKeyResult(long sequence, android.view.KeyEvent event, boolean consumed) {
    }
    @Override public void onClosed(java.lang.String reason) {
    }
    @Override
    public android.os.IBinder asBinder() {
      // Default has no binder, so an instance of it cannot be passed to another process.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements IHostedSessionObserver
  {
    /** Construct the stub and attach it to the interface. */
    @SuppressWarnings("this-escape")
    public Stub()
    {
      // Registering this object under DESCRIPTOR lets queryLocalInterface return it, so in-process
      // callers of asInterface get the object itself instead of a Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an IHostedSessionObserver interface,
     * generating a proxy if needed.
     */
    public static IHostedSessionObserver asInterface(android.os.IBinder obj)
    {
      // A null binder gives a null observer rather than a Proxy around nothing.
      if ((obj==null)) {
        return null;
      }
      // A non-null answer means the binder is a Stub in this process, so its methods can be called
      // directly without parceling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof IHostedSessionObserver))) {
        return ((IHostedSessionObserver)iin);
      }
      // Any other binder belongs to another process, so calls are wrapped in a Proxy that parcels
      // them.
      return new top.drararen.blackbox.app.hosted.IHostedSessionObserver.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // Only application call codes carry the interface token, so system codes such as
      // INTERFACE_TRANSACTION skip the check; enforceInterface throws SecurityException when the
      // sender wrote a different descriptor.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      // Answers a descriptor query with the same string that the Proxy writes as its token.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(descriptor);
        return true;
      }
      switch (code)
      {
        case TRANSACTION_onSurfaceReady:
        {
          this.onSurfaceReady();
          return true;
        }
        case TRANSACTION_onWindowChanged:
        {
          // Each case reads its fields in the exact order the matching Proxy method writes them;
          // reading in any other order would pair values with the wrong parameters.
          int _arg0;
          _arg0 = data.readInt();
          int _arg1;
          _arg1 = data.readInt();
          int _arg2;
          _arg2 = data.readInt();
          this.onWindowChanged(_arg0, _arg1, _arg2);
          return true;
        }
        case TRANSACTION_onLaunchExternalActivity:
        {
          long _arg0;
          _arg0 = data.readLong();
          android.content.Intent _arg1;
          // Returns null when the sender wrote a 0 presence flag, so a missing Intent or Bundle
          // reaches the method as null.
          _arg1 = _Parcel.readTypedObject(data, android.content.Intent.CREATOR);
          android.os.Bundle _arg2;
          _arg2 = _Parcel.readTypedObject(data, android.os.Bundle.CREATOR);
          this.onLaunchExternalActivity(_arg0, _arg1, _arg2);
          return true;
        }
        case TRANSACTION_onLaunchHostedActivity:
        {
          long _arg0;
          _arg0 = data.readLong();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          android.content.Intent _arg3;
          _arg3 = _Parcel.readTypedObject(data, android.content.Intent.CREATOR);
          android.os.Bundle _arg4;
          _arg4 = _Parcel.readTypedObject(data, android.os.Bundle.CREATOR);
          this.onLaunchHostedActivity(_arg0, _arg1, _arg2, _arg3, _arg4);
          // The caller of this two-way call waits in readException, so an empty success marker is
          // written; the oneway cases write no reply because their callers never read one.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onTaskResult:
        {
          int _arg0;
          _arg0 = data.readInt();
          android.content.Intent _arg1;
          _arg1 = _Parcel.readTypedObject(data, android.content.Intent.CREATOR);
          this.onTaskResult(_arg0, _arg1);
          return true;
        }
        case TRANSACTION_onImeEvent:
        {
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          int _arg3;
          _arg3 = data.readInt();
          this.onImeEvent(_arg0, _arg1, _arg2, _arg3);
          return true;
        }
        case TRANSACTION_onImeEdit:
        {
          long _arg0;
          _arg0 = data.readLong();
          java.lang.String _arg1;
          _arg1 = data.readString();
          java.lang.String _arg2;
          _arg2 = data.readString();
          int _arg3;
          _arg3 = data.readInt();
          int _arg4;
          _arg4 = data.readInt();
          boolean _result = this.onImeEdit(_arg0, _arg1, _arg2, _arg3, _arg4);
          reply.writeNoException();
          // The boolean goes back as the int 1 or 0, which the Proxy turns back into a boolean
          // with a nonzero test.
          reply.writeInt(((int)((_result)?(1):(0))));
          return true;
        }
        case TRANSACTION_onImeKeyResult:
        {
          long _arg0;
          _arg0 = data.readLong();
          android.view.KeyEvent _arg1;
          _arg1 = _Parcel.readTypedObject(data, android.view.KeyEvent.CREATOR);
          boolean _arg2;
          // Decodes the int written by the Proxy: any nonzero value means consumed.
          _arg2 = (0!=data.readInt());
          this.onImeKeyResult(_arg0, _arg1, _arg2);
          return true;
        }
        case TRANSACTION_onClosed:
        {
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.onClosed(_arg0);
          return true;
        }
        default:
        {
          // Codes this interface does not define fall through to Binder's default handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    public static class Proxy implements IHostedSessionObserver
    {
      /**
       * Binder of the remote observer; every call is sent through it.
       */
      private android.os.IBinder mRemote;
      public Proxy(android.os.IBinder remote)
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
      @Override public void onSurfaceReady() {
        // The oneway calls need only a request parcel, because FLAG_ONEWAY makes transact return
        // without waiting and the reply argument is null.
        final android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_onSurfaceReady, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        catch (android.os.RemoteException e) {
          // RemoteException is checked but the method does not declare it, so it is rethrown
          // unchanged through sneakyThrow instead of being wrapped.
          throw sneakyThrow(e);
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onWindowChanged(int slot, int width, int height) {
        final android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(slot);
          _data.writeInt(width);
          _data.writeInt(height);
          mRemote.transact(Stub.TRANSACTION_onWindowChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        catch (android.os.RemoteException e) {
          throw sneakyThrow(e);
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onLaunchExternalActivity(long callbackId, android.content.Intent intent, android.os.Bundle options) {
        final android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(callbackId);
          _Parcel.writeTypedObject(_data, intent, 0);
          _Parcel.writeTypedObject(_data, options, 0);
          mRemote.transact(Stub.TRANSACTION_onLaunchExternalActivity, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        catch (android.os.RemoteException e) {
          throw sneakyThrow(e);
        }
        finally {
          _data.recycle();
        }
      }
      @Override
      public void onLaunchHostedActivity(long callbackId, java.lang.String packageName, int userId, android.content.Intent intent, android.os.Bundle options) {
        final android.os.Parcel _data = android.os.Parcel.obtain();
        // This call is not oneway, so a reply parcel is needed to learn whether the remote method
        // completed or threw.
        final android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(callbackId);
          _data.writeString(packageName);
          _data.writeInt(userId);
          _Parcel.writeTypedObject(_data, intent, 0);
          _Parcel.writeTypedObject(_data, options, 0);
          // Flag 0 makes the call block until the observer's onLaunchHostedActivity returns.
          mRemote.transact(Stub.TRANSACTION_onLaunchHostedActivity, _data, _reply, 0);
          // Rethrows any exception the remote side recorded in the reply; after a success marker
          // it just moves past it.
          _reply.readException();
        }
        catch (android.os.RemoteException e) {
          throw sneakyThrow(e);
        }
        finally {
          // Both parcels go back to the pool in finally, so they are released on the failure path
          // as well.
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * onTaskResult declares RemoteException in the interface, so a transact failure passes
       * straight to the caller without sneakyThrow.
       */
      @Override public void onTaskResult(int resultCode, android.content.Intent data) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(resultCode);
          _Parcel.writeTypedObject(_data, data, 0);
          mRemote.transact(Stub.TRANSACTION_onTaskResult, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onImeEvent(java.lang.String token, java.lang.String replacementText, int deleteBefore, int deleteAfter) {
        final android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(token);
          _data.writeString(replacementText);
          _data.writeInt(deleteBefore);
          _data.writeInt(deleteAfter);
          mRemote.transact(Stub.TRANSACTION_onImeEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        catch (android.os.RemoteException e) {
          throw sneakyThrow(e);
        }
        finally {
          _data.recycle();
        }
      }
      /**
       * The observer answers synchronously with whether it applied the edit described by sequence,
       * expected token and text, and the start and end range.
       */
      @Override public boolean onImeEdit(long sequence, java.lang.String expectedToken, java.lang.String expectedText, int start, int end) {
        final android.os.Parcel _data = android.os.Parcel.obtain();
        final android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(sequence);
          _data.writeString(expectedToken);
          _data.writeString(expectedText);
          _data.writeInt(start);
          _data.writeInt(end);
          mRemote.transact(Stub.TRANSACTION_onImeEdit, _data, _reply, 0);
          _reply.readException();
          // The result is valid only after readException has succeeded, since the stub writes the
          // result int after its success marker.
          _result = (0!=_reply.readInt());
        }
        catch (android.os.RemoteException e) {
          throw sneakyThrow(e);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        // Returning after finally is safe because _result has already been decoded from the reply
        // before it was recycled.
        return _result;
      }
      @Override public void onImeKeyResult(long sequence, android.view.KeyEvent event, boolean consumed) {
        final android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(sequence);
          _Parcel.writeTypedObject(_data, event, 0);
          _data.writeInt(((consumed)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_onImeKeyResult, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        catch (android.os.RemoteException e) {
          throw sneakyThrow(e);
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onClosed(java.lang.String reason) {
        final android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(reason);
          mRemote.transact(Stub.TRANSACTION_onClosed, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        catch (android.os.RemoteException e) {
          throw sneakyThrow(e);
        }
        finally {
          _data.recycle();
        }
      }
      /** Rethrows a checked binder failure unchanged from methods that don't declare it. */
      @SuppressWarnings("unchecked")
      private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original Throwable leaves the
        // method as is; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
      }
    }
    /**
     * Call codes count up from FIRST_CALL_TRANSACTION in method order; Stub and Proxy must agree
     * on them, so renumbering or reordering changes the wire protocol for both sides.
     */
    static final int TRANSACTION_onSurfaceReady = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onWindowChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onLaunchExternalActivity = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_onLaunchHostedActivity = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_onTaskResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_onImeEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_onImeEdit = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_onImeKeyResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_onClosed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
  }
  /**
   * A nullable Parcelable is encoded as an int flag, 1 when present and followed by its fields, or
   * 0 alone for null.
   */
  static class _Parcel {
    static private <T> T readTypedObject(android.os.Parcel parcel, android.os.Parcelable.Creator<T> c) {
      // A 0 flag means no object follows, so the creator is not called and no further data is
      // read.
      if (parcel.readInt() != 0) {
          return c.createFromParcel(parcel);
      } else {
          return null;
      }
    }
    static private <T extends android.os.Parcelable> void writeTypedObject(android.os.Parcel parcel, T value, int parcelableFlags) {
      // Writing 1 before the object's fields is what lets readTypedObject tell a present object
      // from null.
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }
  }
  /**
   * Token written by the Proxy before each call and checked by the Stub, so both processes must
   * use this exact string.
   */
  public static final java.lang.String DESCRIPTOR = "top.drararen.blackbox.app.hosted.IHostedSessionObserver";
  public void onSurfaceReady();
  public void onWindowChanged(int slot, int width, int height);
  public void onLaunchExternalActivity(long callbackId, android.content.Intent intent, android.os.Bundle options);
  /**
   * One of the two blocking calls, so the sender waits until the observer has handled the launch.
   */
  public void onLaunchHostedActivity(long callbackId, java.lang.String packageName, int userId, android.content.Intent intent, android.os.Bundle options);
  public void onTaskResult(int resultCode, android.content.Intent data) throws android.os.RemoteException;
  public void onImeEvent(java.lang.String token, java.lang.String replacementText, int deleteBefore, int deleteAfter);
  public boolean onImeEdit(long sequence, java.lang.String expectedToken, java.lang.String expectedText, int start, int end);
  public void onImeKeyResult(long sequence, android.view.KeyEvent event, boolean consumed);
  public void onClosed(java.lang.String reason);
}
