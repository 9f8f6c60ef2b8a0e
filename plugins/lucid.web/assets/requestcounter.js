// Counts the AJAX requests (XMLHttpRequest and fetch) that a page has started and not yet finished.
// window.__pendingRequests(ajaxTimeoutMs) answers how many are pending, ignoring those older than the timeout.
(function () {
  if (window.__pendingRequests) {
    return;
  }
  var pending = {};
  var next = 0;
  function start() {
    var id = ++next;
    pending[id] = Date.now();
    return function () { delete pending[id]; };
  }
  window.__pendingRequests = function (ajaxTimeoutMs) {
    var now = Date.now();
    return Object.keys(pending).filter(function (id) { return now - pending[id] < ajaxTimeoutMs; }).length;
  };
  var send = XMLHttpRequest.prototype.send;
  XMLHttpRequest.prototype.send = function () {
    var done = start();
    this.addEventListener('loadend', done);
    return send.apply(this, arguments);
  };
  if (window.fetch) {
    var fetch = window.fetch;
    window.fetch = function () {
      var done = start();
      return fetch.apply(this, arguments).finally(done);
    };
  }
})();
