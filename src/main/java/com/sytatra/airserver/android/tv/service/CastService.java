/*
 * Bridges a cast client app and native code through a bound service. onBind creates a CastReceiver
 * binder for clients and a local MessageHandler messenger, and stores both in static fields. When
 * a client calls connect, its messenger is kept in sLastAndroidAppMessenger, it is sent
 * MESSAGE_CONNECTED, and it gets the local messenger back. Messages then flow two ways: inbound
 * ones are dispatched by what to the native process* methods, and outbound payloads go through
 * sendMessageToAndroidReceiverApp to the most recently connected client. That method depends on
 * connect having run first.
 */
package com.sytatra.airserver.android.tv.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sytatra.airserver.android.tv.utils.QLog;
import com.google.android.apps.cast.ICastReceiverService;

public class CastService extends Service {
    private static final String TAG = "CastService";
    private static ICastReceiverService mService;
    private static Messenger mServiceMessenger;
    private static Messenger mClientMessenger;


    HandlerThread clientThread;

    /**
     * The what codes used in both directions. MESSAGE_STOP and MESSAGE_NOTIFY_STOPPED lead to the
     * same native call, and codes the handler does not list are logged and ignored.
     */
    public static final int MESSAGE_STOP = 1;
    public static final int MESSAGE_STOP_IF_NOT_CONNECTED = 2;
    public static final int MESSAGE_CONNECTED = 3;
    public static final int MESSAGE_MESSAGE = 21;
    public static final int MESSAGE_NOTIFY_STARTED = 11;
    public static final int MESSAGE_NOTIFY_STOPPED = 12;
    public static final int MESSAGE_UPDATE_APP_DATA = 13;


    static final String NAMESPACE_SYSTEM = "urn:x-cast:com.google.cast.system";

    /**
     * Bundle key that holds the string payload of a MESSAGE_MESSAGE, on both send and receive.
     */
    static final String MESSAGE_MESSAGE_KEY = "m";




    /**
     * Only the latest client is kept, because each connect overwrites it, so outbound messages
     * reach only that client.
     */
    static Messenger sLastAndroidAppMessenger;


    @Override
    public void onCreate() {
        QLog.w(TAG, "onCreate");

        clientThread = new HandlerThread("clientThread");

        super.onCreate();
        // Starting itself makes this a started service as well, so it keeps running after every
        // client unbinds.
        startService(new Intent(this, getClass()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        QLog.i(TAG, "onBind: " + intent);
        // The Messenger wraps the CastReceiver stub, so the binder returned below is that stub.
        // The MessageHandler is created here without a looper, so it runs on the looper of the
        // thread that calls onBind.
        mServiceMessenger = new Messenger(new CastReceiver());
        mClientMessenger = new Messenger(new MessageHandler());
        mService = ICastReceiverService.Stub.asInterface(mServiceMessenger.getBinder());
        return mServiceMessenger.getBinder();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }


    class CastReceiver extends ICastReceiverService.Stub {
        @Override
        public void bindInternal(String packageName, IBinder binder) throws RemoteException {
            QLog.i(TAG, "bindInternal: " + packageName + ", iBinder: " + binder);
        }

        @Override
        public void unbindInternal(String packageName) throws RemoteException {
            QLog.i(TAG, "unbindInternal: " + packageName);

        }

        @Override
        public IBinder connect(String packageName, IBinder binder) throws RemoteException {
            QLog.i(TAG, "connect: " + packageName + ", binder: " + binder);
            // Each connect replaces the previous client messenger, then immediately tells the new
            // client that it is connected.
            sLastAndroidAppMessenger = new Messenger(binder);
            sLastAndroidAppMessenger.send(Message.obtain(null, CastService.MESSAGE_CONNECTED));
            return mClientMessenger.getBinder();
        }

        @Override
        public IBinder connectInternal(String packageName) throws RemoteException {
            QLog.i(TAG, "connectInternal: " + packageName);
            return null;
        }

        @Override
        public String getDeviceName() throws RemoteException {
            QLog.i(TAG, "getDeviceName called");
            // Returns a fixed name for every caller.
            return "shieldtvpro";
        }
    }

    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String payload = null;
            if (msg.obj != null) {
                // Requires msg.obj to be a Bundle or null, because any other type throws
                // ClassCastException. Without a Bundle the payload stays null, and a
                // MESSAGE_MESSAGE then passes null to native.
                final Bundle messageBundle = (Bundle) msg.obj;
                if (messageBundle != null) {
                    payload = messageBundle.getString(CastService.MESSAGE_MESSAGE_KEY);
                }
            }
            if(payload != null) {
                QLog.i(TAG, "handleMessage: " + msg +
                        ", payload: " + payload);
            } else {
                QLog.i(TAG, "handleMessage: " + msg);
            }
            switch (msg.what) {
                case MESSAGE_MESSAGE:
                    processMessageFromAndroidReceiverApp(payload);
                    break;
                case MESSAGE_NOTIFY_STARTED:
                    processReadyFromAndroidReceiverApp();
                    break;
                case MESSAGE_STOP:
                case MESSAGE_NOTIFY_STOPPED:
                    processStopFromAndroidReceiverApp();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Implemented in native code; called on the MessageHandler thread.
     */
    native void processMessageFromAndroidReceiverApp(String payload);
    native void processReadyFromAndroidReceiverApp();
    native void processStopFromAndroidReceiverApp();

    /**
     * Wraps the payload under key "m" and sends it as MESSAGE_MESSAGE to the last connected
     * client. Only RemoteException is caught and logged, so connect must already have set the
     * messenger.
     */
    public static void sendMessageToAndroidReceiverApp(String payload) {
        try {
            final Bundle messageBundle = new Bundle();
            messageBundle.putString(CastService.MESSAGE_MESSAGE_KEY, payload);
            sLastAndroidAppMessenger.send(Message.obtain(null, CastService.MESSAGE_MESSAGE, messageBundle));
        } catch (RemoteException e) {
            // eat this
            QLog.e(TAG, "error sending message to Android Receiver app:" + payload, e);
        }

    }
}
