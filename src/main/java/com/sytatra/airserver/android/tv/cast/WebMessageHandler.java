/*
 * Relays cast channel traffic between a native session and the web page over a WebMessage channel.
 * The constructor registers the session id natively, and finalize unregisters it when the object
 * is collected. initMessagePort must run before any outgoing message, since sendMessage posts on
 * the port it stores. Incoming JSON messages are dispatched by their "type" to the native open,
 * message and close calls. onChannelOpened, onChannelClosed and onMessageReceived send native
 * events back as OPENED, CLOSED and MESSAGE.
 */
package com.sytatra.airserver.android.tv.cast;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class WebMessageHandler {
    static final String TAG = "WebMessageBridge";
    final private String m_sessionId;
    public WebMessageHandler(String sessionId) {
        m_sessionId = sessionId;
        associate(sessionId);
    }

    @Override
    public void finalize() throws Throwable {
        dissociate(m_sessionId);
        super.finalize();
    }

    /**
     * Keeps one end of a new channel and transfers the other to the page in a message whose data
     * is "adIpcPort", so the page can post to and hear from this handler.
     */
    public void initMessagePort(WebView webview) {
        WebMessagePort[] ports = webview.createWebMessageChannel();
        m_channelPort = ports[0];
        m_channelPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                try {
                    // Data that is not JSON, or a MESSAGE without a string "data" field, raises
                    // JSONException and is dropped after printing; unknown types are ignored.
                    JSONObject data = new JSONObject(message.getData());
                    String type = data.getString("type");
                    switch (type)
                    {
                        case "OPEN": {
                            if (!requestOpen(m_sessionId)) {
                                // Opening failed; tell the sender the channel is closed.
                                sendMessage("CLOSED", null);
                            }

                            break;
                        }

                        case "MESSAGE": {
                            String receiverMsg = data.getString("data");
                            messageToReceiver(m_sessionId, receiverMsg);
                            break;
                        }

                        case "CLOSE": {
                            requestClose(m_sessionId);
                            break;
                        }
                        default:
                            break;
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        webview.postWebMessage(new WebMessage("adIpcPort", new WebMessagePort[] {ports[1]}), Uri.EMPTY);
    }

    public void onChannelOpened() {
        sendMessage("OPENED", null);
    }

    public void onChannelClosed() {
        sendMessage("CLOSED", null);
    }

    public void onMessageReceived(String message)
    {
        sendMessage("MESSAGE", message);
    }

    /**
     * Posts {"type": type} and adds "data" only when it is non-null, so OPENED and CLOSED carry no
     * data field.
     */
    private void sendMessage(String type, String data) {
        JSONObject controlMessage = new JSONObject();
        try {
            controlMessage.put("type", type);
            if (data != null) {
                controlMessage.put("data", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WebMessage reply = new WebMessage(controlMessage.toString());
        m_channelPort.postMessage(reply);
    }


    private WebMessagePort m_channelPort = null;

    private native void associate(String channelId);
    private native void dissociate(String channelId);
    private native boolean requestOpen(String channelId);
    private native boolean messageToReceiver(String channelId, String message);
    private native boolean requestClose(String channelId);

}
