/*
 * Checks the ICastReceiverService binder contract and the message path between a receiver app and
 * the core. RemoteBinder makes every call look cross-process, so asInterface returns the Proxy,
 * and each call is marshalled through a Parcel into a Stub. An app connects with its own Messenger
 * and gets back a Messenger to the service; each message code is expected to reach the core as an
 * exact log line. RecordingService records which Stub method each proxy call lands in, and the
 * last test covers the Stub's default implementation.
 */
package com.sytatra.airserver.android.tv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.apps.cast.ICastReceiverService;
import com.sytatra.airserver.android.tv.utils.QLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CastServiceTest {

    /** A binder of another process: not local, and every call goes through a Parcel. */
    static class RemoteBinder extends Binder {
        /**
         * The binder that receives forwarded transactions; when it is null, every transaction
         * reports that it was not handled.
         */
        private final IBinder mTarget;

        RemoteBinder(IBinder target) {
            mTarget = target;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The same Parcels are forwarded, so the code and data reach the target as the Proxy
            // wrote them; false reports an unknown code back to the caller.
            return mTarget != null && mTarget.transact(code, data, reply, flags);
        }
    }

    /**
     * Records each call with its arguments and returns one fixed Binder, so the tests can check
     * the dispatch order and that return values arrive intact.
     */
    static class RecordingService extends ICastReceiverService.Stub {
        final List<String> calls = new ArrayList<>();
        final IBinder answer = new Binder();

        @Override
        public void bindInternal(String packageName, IBinder binder) {
            // Records only whether a binder arrived, as true or false.
            calls.add("bindInternal " + packageName + " " + (binder != null));
        }

        @Override
        public IBinder connect(String packageName, IBinder callback) {
            calls.add("connect " + packageName + " " + (callback != null));
            return answer;
        }

        @Override
        public IBinder connectInternal(String packageName) {
            calls.add("connectInternal " + packageName);
            return answer;
        }

        @Override
        public String getDeviceName() {
            calls.add("getDeviceName");
            return "tv";
        }

        @Override
        public void unbindInternal(String packageName) {
            calls.add("unbindInternal " + packageName);
        }
    }

    /**
     * Copies of what the service sent to the app, in arrival order; copies are needed because the
     * looper recycles each Message once its handler returns.
     */
    private final List<Message> toApp = new ArrayList<>();

    @Before
    public void loadCore() {
        QLog.setup(RuntimeEnvironment.getApplication());
    }

    private boolean coreHeard(String call) {
        // Core calls show up as exact log lines under the core tag.
        return ShadowLog.getLogsForTag("core").stream().anyMatch(log -> log.msg.equals(call));
    }

    private static Message withPayload(int what, String payload) {
        // The payload goes into a Bundle under key "m", the key the assertions read back from the
        // app's side.
        Bundle bundle = new Bundle();
        bundle.putString("m", payload);
        return Message.obtain(null, what, bundle);
    }

    @Test
    public void anAppConnectsThroughTheBinderContractAndExchangesMessagesWithTheCore() throws Exception {
        IBinder binder = Robolectric.buildService(CastService.class).create().get().onBind(new Intent());
        // Wrapping the service's real binder forces the proxy path, which the instanceof check
        // confirms.
        ICastReceiverService service = ICastReceiverService.Stub.asInterface(new RemoteBinder(binder));
        assertFalse(service instanceof CastService.CastReceiver);

        Messenger app = new Messenger(new Handler(Looper.getMainLooper(), msg -> toApp.add(Message.obtain(msg))));
        // The app's binder goes in and a binder to the service's Messenger comes back; the
        // connected message arrives only once the main looper runs.
        Messenger toService = new Messenger(service.connect("app.id", app.getBinder()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CastService.MESSAGE_CONNECTED, toApp.get(0).what);

        // Three messages queue up and are handled in order when the looper idles: the payload
        // reaches the core and comes back to the app, the started notice reaches the core as
        // ready, and stop reaches it as stop.
        toService.send(withPayload(CastService.MESSAGE_MESSAGE, "hello"));
        toService.send(Message.obtain(null, CastService.MESSAGE_NOTIFY_STARTED));
        toService.send(Message.obtain(null, CastService.MESSAGE_STOP));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(coreHeard("CastService.processMessageFromAndroidReceiverApp(hello)"));
        assertEquals(CastService.MESSAGE_MESSAGE, toApp.get(1).what);
        assertEquals("hello", ((Bundle) toApp.get(1).obj).getString("m"));
        assertTrue(coreHeard("CastService.processReadyFromAndroidReceiverApp()"));
        assertTrue(coreHeard("CastService.processStopFromAndroidReceiverApp()"));

        // The core can also push to the connected app; delivery again waits for the looper.
        CastService.sendMessageToAndroidReceiverApp("from core");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("from core", ((Bundle) toApp.get(2).obj).getString("m"));
        assertNotNull(service.getDeviceName());
    }

    @Test
    public void eachProxyCallReachesItsOwnStubMethod() throws Exception {
        RecordingService stub = new RecordingService();
        ICastReceiverService proxy = ICastReceiverService.Stub.asInterface(new RemoteBinder(stub));
        // Each method is called once in a fixed order, so the recorded list shows every
        // transaction code reaching its own Stub method.
        assertSame(stub.answer, proxy.connect("a", new Binder()));
        proxy.bindInternal("b", new Binder());
        proxy.unbindInternal("c");
        assertSame(stub.answer, proxy.connectInternal("d"));
        assertEquals("tv", proxy.getDeviceName());
        assertEquals(List.of("connect a true", "bindInternal b true", "unbindInternal c", "connectInternal d", "getDeviceName"), stub.calls);
    }

    @Test
    public void anUnhandledCodeFallsBackToTheFirstDefaultImplementation() throws Exception {
        RecordingService fallback = new RecordingService();
        // setDefaultImpl rejects null, accepts the first implementation and refuses any later one.
        assertFalse(ICastReceiverService.Stub.setDefaultImpl(null));
        assertTrue(ICastReceiverService.Stub.setDefaultImpl(fallback));
        assertFalse(ICastReceiverService.Stub.setDefaultImpl(new RecordingService()));

        // With no target every transaction goes unhandled, so the Proxy passes each call to the
        // default implementation; the binders passed are null and are recorded as false.
        ICastReceiverService proxy = ICastReceiverService.Stub.asInterface(new RemoteBinder(null));
        assertSame(fallback.answer, proxy.connect("a", null));
        proxy.bindInternal("b", null);
        assertEquals("tv", proxy.getDeviceName());
        assertEquals(List.of("connect a false", "bindInternal b false", "getDeviceName"), fallback.calls);
    }
}
