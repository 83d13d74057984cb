(function () {
  // Injected at the top of the page head; runs once per page.
  if (window.__ALRBridge) {
    return;
  }

  var callbacks = {};
  var lastCallbackId = 0;

  function newId() {
    return Date.now().toString(36) + Math.random().toString(36).slice(2, 10);
  }

  // The native side is exposed as ALRBridgeInterface; without it the page reports nothing.
  function postToNative(message) {
    if (window.ALRBridgeInterface) {
      window.ALRBridgeInterface.postMessage(JSON.stringify(message));
    }
  }

  var bridge = {
    config: null,

    // Native code calls this with the JSON text of {type, callback_id, data}.
    handleMessageFromNative: function (json) {
      var message = JSON.parse(json);
      if (message.type === "getConfig") {
        var callback = callbacks[message.callback_id];
        delete callbacks[message.callback_id];
        bridge.config = message.data;
        if (callback) {
          callback(message.data);
        }
      } else if (message.type === "updateConfig") {
        bridge.config = message.data;
      }
    },

    getConfig: function (callback) {
      lastCallbackId += 1;
      var callbackId = "cb_" + lastCallbackId;
      callbacks[callbackId] = callback;
      postToNative({ type: "getConfig", callback_id: callbackId });
    }
  };
  window.__ALRBridge = bridge;

  var viewId = newId();

  // Milliseconds from navigation start, whole numbers; absent when not measured.
  function millis(value) {
    return value > 0 ? Math.round(value) : undefined;
  }

  function sendView() {
    var view = { id: viewId, name: document.title || location.pathname };
    var event = {
      event_type: "view",
      name: view.name,
      timestamp: Date.now(),
      url: location.href,
      referrer: document.referrer,
      loading_type: "initial_load"
    };
    var perf = window.performance;
    if (perf && perf.getEntriesByType) {
      var navigation = perf.getEntriesByType("navigation")[0];
      if (navigation) {
        event.dom_interactive = millis(navigation.domInteractive);
        event.dom_content_loaded = millis(navigation.domContentLoadedEventEnd);
        event.dom_complete = millis(navigation.domComplete);
        event.load_event = millis(navigation.loadEventEnd);
      }
      perf.getEntriesByType("paint").forEach(function (entry) {
        if (entry.name === "first-paint") {
          event.first_paint = millis(entry.startTime);
        } else if (entry.name === "first-contentful-paint") {
          event.first_contentful_paint = millis(entry.startTime);
        }
      });
    }
    postToNative({ type: "event", data: JSON.stringify({ view: view, events: [event] }) });
  }

  // After the load event has finished (so its timings are known), ask for config, then report the view.
  function start() {
    setTimeout(function () {
      bridge.getConfig(function () {
        sendView();
      });
    }, 0);
  }

  if (document.readyState === "complete") {
    start();
  } else {
    window.addEventListener("load", start);
  }
})();
