// The core's resource ":/cast/cast_script_src_patcher.js": the cast receiver library's script
// sources that a page adds with http: are loaded with https: instead, now and for scripts added
// later.
(function () {
  'use strict';
  var receiverLibrary = /\/cast\/sdk\/libs\/.*cast.*receiver.*\.js/i;

  function patch(node) {
    if (node.tagName === 'SCRIPT' && node.src && receiverLibrary.test(node.src) && /^http:/i.test(node.src)) {
      node.src = node.src.replace(/^http:/i, 'https:');
    }
  }

  Array.prototype.forEach.call(document.getElementsByTagName('script'), patch);
  new MutationObserver(function (mutations) {
    mutations.forEach(function (mutation) { Array.prototype.forEach.call(mutation.addedNodes, patch); });
  }).observe(document.documentElement, {childList: true, subtree: true});
})();
