package com.sytatra.airserver.android.tv.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Topic-based message bus between native and Java code. Each instance registers one Handler under
 * its topic, and each message from native goes to every handler on that topic.
 */
public class AndroidMessageBus
{
  private static final String TAG = "AndroidMessageBus";
	
  private final String m_topic;
  private final Handler m_handler;
  private boolean m_isOpen = true;

  //
  // a map of sets
  //  from: topic
  //  to:   list of handlers subscribed to topic
  //
  public static final Object s_registeredHandlersSync = new Object();
  /**
   * Read and written only while holding s_registeredHandlersSync.
   */
  private static final HashMap<String, HashSet<Handler>> s_registeredHandlers = new HashMap<>();

  @CalledByNative
  private static void messageBusMessageFromCppToJava(String topic, Message msg)
  {
    //
    // don't forget to recycle msg when we're done
    //
    if(msg == null)
    {
      return;
    }
    else if(topic == null)
    {
      // With a null topic there is no one to deliver to, but the message is still recycled.
      msg.recycle();
      return;
    }

    try
    {
      //
      // avoid synchronizing on s_registeredHandlers while dispatching:
      //   (1) obtain msgs to dispatch, while synchronized
      //   (2) dispatch msgs, but not while synchronized
      //
      ArrayList<Message> msgs;
      synchronized(s_registeredHandlersSync)
      {
        if(!s_registeredHandlers.containsKey(topic))
        {
          QLog.d(TAG, "topic " + topic + " not found" + Arrays.toString(s_registeredHandlers.keySet().toArray()));
          // Returning here still runs the finally block, so msg is recycled.
          return;
        }
        
        final HashSet<Handler> handlersOnThisTopic = s_registeredHandlers.get(topic);
        msgs = new ArrayList<>(handlersOnThisTopic.size());

        for(Handler handler : handlersOnThisTopic)
        {
          // Each handler needs its own Message, because a Message has a single target and can be
          // queued only once.
          final Message msgCopy = handler.obtainMessage();
          msgCopy.copyFrom(msg); // copies scalars (eg. "what")
          if(msg.peekData() != null)
          {
            // give each copy its own deep copy of the data bundle
            msgCopy.setData(msg.getData().deepCopy());
          }
          msgs.add(msgCopy);
        }
      }

      //
      // dispatch each msg
      //
      for(Message m : msgs)
      {
        // A failure sending one copy is logged and does not stop delivery to the remaining
        // handlers.
        try
        {
          m.sendToTarget();
        }
        catch(RuntimeException e)
        {
          QLog.e(TAG, "exception while dispatching message:", e);
        }
      }
    }
    finally
    {
      // The incoming msg is recycled on every path. The copies now belong to the handlers' queues.
      msg.recycle();
    }
  }

  private static native void messageBusMessageFromJavaToCpp(String topic, Message msg);
  
  private void registerHandler()
  {
    //
    // code version of @Nonnull instead of @Nonnull annotations
    //
    if(m_topic==null || m_handler==null)
    {
      // Throwing null raises a NullPointerException.
      throw null;
    }

    synchronized(s_registeredHandlersSync)
    {
      // if the topic is new, add it to the map of sets
      if(!s_registeredHandlers.containsKey(m_topic))
      {
        s_registeredHandlers.put(m_topic, new HashSet<>());
      }

      final HashSet<Handler> handlersOnThisTopic = s_registeredHandlers.get(m_topic);

      // if the handler is already in the set, it's a mistake
      if(handlersOnThisTopic.contains(m_handler))
      {
        // Registering the same handler twice on one topic throws.
        throw new IllegalArgumentException();
      }

      // add the handler to the set
      handlersOnThisTopic.add(m_handler);
    }
  }
  
  // convenience constructor taking a Handler
  public AndroidMessageBus(String topic, Handler handler)
  {
    m_topic   = topic;
    m_handler = handler;
    registerHandler();
  }

  /**
   * convenience constructor taking a Looper to construct a handler
   * for you
   */
  public AndroidMessageBus(String topic, Looper looper)
  {
    m_topic = topic;

    // avoid memory leak - don't reference this bus strongly from the
    // handler callback. Use weak reference
    final WeakReference<AndroidMessageBus> self = new WeakReference<>(this);

    // The callback returns true, so the Handler's own handleMessage is never called. If the bus
    // has been collected, messages are dropped.
    m_handler = new Handler(looper, msg -> {
      try
      {
        final AndroidMessageBus me = self.get();
        if(me != null)
        {
          me.handleMessage(msg);
        }
      }
      catch(RuntimeException e)
      {
        // exception propagation isn't really best practice. Just log the exception
        QLog.e(TAG, "Exception while handling message:", e);
      }

      // don't forward message anywhere else
      return true;
    });

    registerHandler();
  }

  /**
   * Subclasses override this to receive messages. The default ignores them.
   */
  public void handleMessage(Message msg)
  {
  }

  @Override
  public void finalize()
  {
    close();
  }

  public boolean isOpen()
  {
    return m_isOpen;
  }
  
  public void close()
  {
    // close() can be called repeatedly; only the first call unregisters.
    if(!m_isOpen)
    {
      return;
    }
    m_isOpen = false;

    // teardown:
    //
    //   in registered handlers
    //     the hash map  from: topic
    //                   to:   set of handlers for that topic
    //     remove this handler from the set for this topic
    //     if the set is now empty, the topic is no longer needed so remove from the hash map
    //
    synchronized(s_registeredHandlersSync)
    {
      if(s_registeredHandlers.containsKey(m_topic))
      {
        final HashSet<Handler> handlersOnThisTopic = s_registeredHandlers.get(m_topic);

        // if the handler is in the set, remove it
        handlersOnThisTopic.remove(m_handler);

        // if the set is now empty, remove the topic from the map
        if(handlersOnThisTopic.isEmpty())
        {
          // Dropping an empty topic makes dispatch report it as not found.
          s_registeredHandlers.remove(m_topic);
        }
      }
    }
  }

  public final Message obtainMessage()
  {
    return Message.obtain();
  }

  public final void send(Message msg)
  {
    // A message passed to a closed bus is recycled rather than sent.
    if(!m_isOpen || msg == null)
    {
      if(msg != null)
      {
        msg.recycle();
      }
    }
    else
    {
      messageBusMessageFromJavaToCpp(m_topic, msg);
    }
  }

  public final void send(int what)
  {
    if(!m_isOpen)
    {
      return;
    }
    
    Message msg = Message.obtain();
    msg.what = what;
    messageBusMessageFromJavaToCpp(m_topic, msg);
  }

  public final void send(int what, Bundle data)
  {
    if(!m_isOpen)
    {
      return;
    }
    
    Message msg = Message.obtain();
    msg.what = what;
    msg.setData(data);
    messageBusMessageFromJavaToCpp(m_topic, msg);
  }
}
