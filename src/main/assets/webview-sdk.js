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

  // Whether the config asks for this collector (collectors.perf, .api, ...).
  function collects(name) {
    var collectors = bridge.config && bridge.config.collectors;
    return !!(collectors && collectors[name]);
  }

  // Events wait here with the collector that made them (null for views) until the next batch.
  var queue = [];

  function record(collector, event) {
    event.timestamp = Date.now();
    queue.push({ collector: collector, event: event });
    var report = bridge.config && bridge.config.reportConfig;
    if (report && queue.length >= report.maxEventCount) {
      flush();
    }
  }

  // Sends the waiting events that the config asks for, as one batch of the current view.
  function flush() {
    if (!bridge.config) {
      return;
    }
    var events = queue.filter(function (item) {
      return item.collector === null || collects(item.collector);
    }).map(function (item) {
      return item.event;
    });
    queue = [];
    if (events.length) {
      var data = { view: { id: view.id, name: viewName() }, events: events };
      postToNative({ type: "event", data: JSON.stringify(data) });
    }
  }

  // Milliseconds, whole numbers; absent when not measured.
  function millis(value) {
    return value > 0 ? Math.round(value) : undefined;
  }

  function newView(loadingType) {
    return { id: newId(), url: location.href, start: Date.now(), loadingType: loadingType };
  }

  // Named when first reported: this script runs before the page's title is parsed.
  function viewName() {
    view.name = view.name || document.title || location.pathname;
    return view.name;
  }

  var view = newView("initial_load");
  var vitals = {};

  // The view so far; the page's own load also carries its timings and web vitals.
  function viewEvent() {
    var event = {
      event_type: "view",
      name: viewName(),
      url: view.url,
      referrer: document.referrer,
      loading_type: view.loadingType,
      time_spent: Date.now() - view.start
    };
    if (view.loadingType !== "initial_load") {
      return event;
    }
    var perf = window.performance;
    if (collects("perf") && perf && perf.getEntriesByType) {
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
    if (collects("webVitals")) {
      event.first_input_delay = vitals.firstInputDelay;
      event.first_input_time = vitals.firstInputTime;
      event.cumulative_layout_shift = vitals.layoutShift;
    }
    return event;
  }

  // The view is reported again, with its time so far, when it ends or the page is hidden.
  function endView() {
    if (bridge.config) {
      record(null, viewEvent());
    }
    flush();
  }

  function routeChanged() {
    if (!bridge.config || bridge.config.spaMode !== "auto" || location.href === view.url) {
      return;
    }
    endView();
    view = newView("route_change");
    record(null, viewEvent());
  }

  var pushState = history.pushState;
  history.pushState = function () {
    var result = pushState.apply(this, arguments);
    routeChanged();
    return result;
  };
  window.addEventListener("popstate", routeChanged);
  document.addEventListener("visibilitychange", function () {
    if (document.visibilityState === "hidden") {
      endView();
    }
  });

  // Entries the browser measures, those from before this script included.
  function observe(type, handle) {
    try {
      new PerformanceObserver(function (list) {
        list.getEntries().forEach(handle);
      }).observe({ type: type, buffered: true });
    } catch (e) {
      // This browser does not report this type.
    }
  }

  observe("first-input", function (entry) {
    vitals.firstInputDelay = Math.round(entry.processingStart - entry.startTime);
    vitals.firstInputTime = millis(entry.startTime);
  });
  observe("layout-shift", function (entry) {
    if (!entry.hadRecentInput) {
      vitals.layoutShift = (vitals.layoutShift || 0) + entry.value;
    }
  });
  observe("longtask", function (entry) {
    record("perf", {
      event_type: "longTask",
      name: "longTask",
      type: entry.name,
      message: "long task of " + Math.round(entry.duration) + " ms"
    });
  });
  // Calls of the page's own fetch and XMLHttpRequest are reported below, as api.
  observe("resource", function (entry) {
    if (entry.initiatorType === "fetch" || entry.initiatorType === "xmlhttprequest") {
      return;
    }
    record("staticResource", {
      event_type: "resource",
      type: entry.initiatorType,
      name: entry.name,
      url: entry.name,
      status_code: entry.responseStatus || undefined,
      duration: Math.round(entry.duration),
      size: entry.transferSize || undefined,
      first_byte_duration: millis(entry.responseStart - entry.startTime)
    });
  });

  window.addEventListener("error", function (event) {
    var error = event.error || {};
    record("jsError", {
      event_type: "exception",
      type: "error",
      name: error.name || "Error",
      message: event.message,
      stack: error.stack,
      file: event.filename,
      line: event.lineno,
      column: event.colno
    });
  });
  window.addEventListener("unhandledrejection", function (event) {
    var reason = event.reason || {};
    record("jsError", {
      event_type: "exception",
      type: "unhandledrejection",
      name: reason.name || "UnhandledRejection",
      message: reason.message || String(event.reason),
      stack: reason.stack
    });
  });

  function text(value) {
    if (typeof value === "string") {
      return value;
    }
    if (value instanceof Error) {
      return value.message;
    }
    try {
      return JSON.stringify(value);
    } catch (e) {
      return String(value);
    }
  }

  var consoleError = console.error;
  console.error = function () {
    var args = Array.prototype.slice.call(arguments);
    var error = args.filter(function (arg) {
      return arg instanceof Error;
    })[0];
    record("consoleError", {
      event_type: "exception",
      type: "console.error",
      name: error ? error.name : "ConsoleError",
      message: args.map(text).join(" "),
      stack: error ? error.stack : undefined
    });
    return consoleError.apply(console, arguments);
  };

  document.addEventListener("click", function (event) {
    var target = event.target;
    if (!target || !target.tagName) {
      return;
    }
    var label = target.innerText || target.value || target.getAttribute("aria-label") || target.id || "";
    record("action", {
      event_type: "action",
      type: "click",
      name: String(label).trim().slice(0, 100) || target.tagName.toLowerCase(),
      target_name: target.tagName.toLowerCase() + (target.id ? "#" + target.id : "")
    });
  }, true);

  function hex(length) {
    var value = "";
    while (value.length < length) {
      value += Math.floor(Math.random() * 16).toString(16);
    }
    return value;
  }

  // Trace headers for a call to a URL that tracing.allowedUrls matches, as the native side writes
  // them for each propagator type; null for other URLs.
  function traceFor(url) {
    var tracing = bridge.config && bridge.config.tracing;
    var rule = tracing && tracing.enable && tracing.allowedUrls.filter(function (allowed) {
      return url.indexOf(allowed.match) === 0;
    })[0];
    if (!rule) {
      return null;
    }
    var traceId = hex(32);
    var spanId = hex(16);
    var sampled = Math.random() * 100 < tracing.sample ? "1" : "0";
    var headers = {};
    rule.propagatorTypes.forEach(function (type) {
      if (type === "tracecontext") {
        headers.traceparent = "00-" + traceId + "-" + spanId + "-0" + sampled;
      } else if (type === "b3") {
        headers.b3 = traceId + "-" + spanId + "-" + sampled;
      } else if (type === "b3multi") {
        headers["X-B3-TraceId"] = traceId;
        headers["X-B3-SpanId"] = spanId;
        headers["X-B3-Sampled"] = sampled;
      } else if (type === "jaeger") {
        headers["uber-trace-id"] = traceId + ":" + spanId + ":0:" + sampled;
      }
    });
    return { traceId: traceId, headers: headers };
  }

  function reportCall(call, status, size, error) {
    var event = {
      event_type: "resource",
      type: call.type,
      name: call.url,
      url: call.url,
      method: call.method,
      status_code: status,
      success: status >= 200 && status < 400,
      duration: Math.round(performance.now() - call.start),
      size: Number(size) || undefined,
      message: error ? String(error.message || error) : undefined
    };
    if (call.trace) {
      event.trace_id = call.trace.traceId;
      event.trace_data = JSON.stringify({ headers: call.trace.headers });
    }
    record("api", event);
  }

  function startCall(type, method, url) {
    try {
      url = new URL(String(url), location.href).href;
    } catch (e) {
      // Not a URL: the call fails as it would without this script, and is reported as given.
      url = String(url);
    }
    return { type: type, method: String(method || "GET").toUpperCase(), url: url, trace: traceFor(url),
      start: performance.now() };
  }

  if (window.fetch) {
    var fetch = window.fetch;
    window.fetch = function (input, init) {
      var request = input instanceof Request ? input : null;
      var call = startCall("fetch", (init && init.method) || (request && request.method),
          request ? request.url : input);
      if (call.trace) {
        var headers = new Headers((init && init.headers) || (request && request.headers) || undefined);
        Object.keys(call.trace.headers).forEach(function (name) {
          headers.set(name, call.trace.headers[name]);
        });
        init = Object.assign({}, init, { headers: headers });
      }
      return fetch.call(this, input, init).then(function (response) {
        reportCall(call, response.status, response.headers.get("content-length"));
        return response;
      }, function (error) {
        reportCall(call, 0, null, error);
        throw error;
      });
    };
  }

  var open = XMLHttpRequest.prototype.open;
  var send = XMLHttpRequest.prototype.send;
  XMLHttpRequest.prototype.open = function (method, url) {
    this.__alrCall = { method: method, url: url };
    return open.apply(this, arguments);
  };
  XMLHttpRequest.prototype.send = function () {
    var xhr = this;
    var opened = xhr.__alrCall;
    if (opened) {
      var call = startCall("xhr", opened.method, opened.url);
      if (call.trace) {
        Object.keys(call.trace.headers).forEach(function (name) {
          xhr.setRequestHeader(name, call.trace.headers[name]);
        });
      }
      xhr.addEventListener("loadend", function () {
        reportCall(call, xhr.status, xhr.getResponseHeader("content-length"),
            xhr.status ? null : "request failed");
      });
    }
    return send.apply(this, arguments);
  };

  // After the load event has finished (so its timings are known) and the config has come, the
  // page's view is reported; batches go every reportConfig.flushTime ms.
  function whenLoaded(callback) {
    if (document.readyState === "complete") {
      setTimeout(callback, 0);
    } else {
      window.addEventListener("load", function () {
        setTimeout(callback, 0);
      });
    }
  }

  bridge.getConfig(function (config) {
    if (config.reportConfig) {
      setInterval(flush, config.reportConfig.flushTime);
    }
    whenLoaded(function () {
      record(null, viewEvent());
      flush();
    });
  });
})();
