/* Presto app scaffold script */
var PrestoApp = {
  boot: function (el) {
    el.setAttribute('data-booted', '1');
    el.textContent = 'Presto is ready.';
  }
};
