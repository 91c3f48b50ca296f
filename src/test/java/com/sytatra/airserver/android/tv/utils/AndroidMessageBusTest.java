/*
 * Tests AndroidMessageBus, a Handler bound to a named topic: a message sent on one bus is
 * delivered to every bus on that topic, the sender included. Topics and their handlers are kept in
 * the static s_registeredHandlers map, which outlives each test, so every test closes its buses.
 */
package com.sytatra.airserver.android.tv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidMessageBusTest {

    /**
     * Records each message as what:k, where k is the bundle string, or null when no bundle was
     * sent.
     */
    static class RecordingBus extends AndroidMessageBus {
        final List<String> received = new ArrayList<>();

        RecordingBus(String topic) {
            super(topic, Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            received.add(msg.what + ":" + msg.getData().getString("k"));
        }
    }

    @Before
    public void loadCore() {
        QLog.setup(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aMessageReachesEveryHandlerOnItsTopicThroughTheCore() {
        RecordingBus sender = new RecordingBus("bus.test.a");
        RecordingBus other = new RecordingBus("bus.test.a");
        RecordingBus elsewhere = new RecordingBus("bus.test.b");
        Bundle data = new Bundle();
        data.putString("k", "v");
        // A send with a Bundle and a send with only a what both reach both buses on bus.test.a, in
        // order, after the main looper runs; the bus on another topic gets nothing.
        sender.send(7, data);
        sender.send(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("7:v", "8:null"), sender.received);
        assertEquals(List.of("7:v", "8:null"), other.received);
        assertTrue(elsewhere.received.isEmpty());
        sender.close();
        other.close();
        elsewhere.close();
    }

    @Test
    public void aClosedBusSendsNothingAndRecyclesTheMessage() {
        RecordingBus open = new RecordingBus("bus.test.closed");
        RecordingBus closed = new RecordingBus("bus.test.closed");
        closed.close();
        assertFalse(closed.isOpen());
        // A message sent on a closed bus is not delivered but recycled, which resets its what from
        // 5 to 0.
        Message msg = closed.obtainMessage();
        msg.what = 5;
        closed.send(msg);
        closed.send(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, msg.what);
        assertTrue(open.received.isEmpty());
        open.close();
    }

    @Test
    public void oneHandlerTwiceOnATopicThrows() {
        Handler handler = new Handler(Looper.getMainLooper());
        AndroidMessageBus first = new AndroidMessageBus("bus.test.twice", handler);
        // Registering the same Handler twice on one topic is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new AndroidMessageBus("bus.test.twice", handler));
        first.close();
    }

    @Test
    public void closingTheLastHandlerDropsTheTopic() {
        // The live static map, read by reflection, so removals show up in it directly.
        HashMap<String, ?> topics = ReflectionHelpers.getStaticField(AndroidMessageBus.class, "s_registeredHandlers");
        RecordingBus first = new RecordingBus("bus.test.last");
        RecordingBus second = new RecordingBus("bus.test.last");
        first.close();
        // A topic stays while any handler remains and is removed along with the last one.
        assertTrue(topics.containsKey("bus.test.last"));
        second.close();
        assertFalse(topics.containsKey("bus.test.last"));
    }
}
