// The core's resource ":/resources/cast_android.js": hands the page's cast receiver library the
// calls of the web view's "platformBridge" and "displayBridge" interfaces and the "adIpcPort"
// message channel (messages {type: OPEN | MESSAGE | CLOSE | OPENED | CLOSED, data}).
(function () {
  'use strict';
  window.cast = window.cast || {};
  if (window.cast.__platform__) return;

  function parse(json) {
    return json == null ? undefined : JSON.parse(json);
  }

  var port = null;
  var pending = [];
  var listeners = [];

  function post(message) {
    var text = JSON.stringify(message);
    if (port) port.postMessage(text); else pending.push(text);
  }

  // The app posts "adIpcPort" with the page's end of the channel once the page has loaded.
  window.addEventListener('message', function (event) {
    if (event.data !== 'adIpcPort' || !event.ports || !event.ports.length) return;
    port = event.ports[0];
    port.onmessage = function (e) {
      var message = JSON.parse(e.data);
      listeners.forEach(function (listener) { listener(message.type, message.data); });
    };
    pending.splice(0).forEach(function (text) { port.postMessage(text); });
  });

  window.cast.__platform__ = {
    getHost: function () { return platformBridge.getHost(); },
    queryPlatformValue: function (key) { return parse(platformBridge.queryPlatformValueJSON(key)); },
    getXhrHeaders: function () { return parse(platformBridge.getXHRHeaders()); },
    canDisplayType: function (mimeType, browserValue) {
      return platformBridge.canDisplayTypePlatform(location.hostname, mimeType, !!browserValue);
    },
    showDrmError: function () { platformBridge.showDrmError(); },
    getHdcpVersion: function () { return displayBridge.getHdcpVersionString(); },
    channel: {
      open: function () { post({type: 'OPEN'}); },
      send: function (data) { post({type: 'MESSAGE', data: data}); },
      close: function () { post({type: 'CLOSE'}); },
      addListener: function (listener) { listeners.push(listener); }
    }
  };
})();
