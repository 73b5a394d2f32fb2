/*
 * Content script that links each page to the register app through the native port "browser",
 * passing messages {type: T, json: J} (T a string, J a JSON text) unchanged both ways.
 *
 * A page sends to the app with window.postMessage({type: T, json: J}, "*").
 * A page receives from the app through "bridge" events on window: event.detail is the message.
 */
"use strict";

const port = browser.runtime.connectNative("browser");

// Page to app.
window.addEventListener("message", (event) => {
  const data = event.data;
  if (event.source !== window || !data) return;
  if (typeof data.type !== "string" || typeof data.json !== "string") return;
  port.postMessage(data);
});

// App to page: cloneInto hands the page its own copy of the message.
port.onMessage.addListener((message) => {
  window.dispatchEvent(new CustomEvent("bridge", { detail: cloneInto(message, window) }));
});
