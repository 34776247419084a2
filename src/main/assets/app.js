// Seite der App: Favoriten mit ihrem Wetter; mit bg=1 für den Worker die Warnungen und Empfehlungen.
var Q = new URLSearchParams(location.search);
// api= zeigt auf einen anderen Server (z. B. den Ersatz in stubs/)
var API = Q.get('api') || 'https://app.wetter-app.example/weather/';

function favs() { return JSON.parse(localStorage.getItem('favs') || '[]'); }
function save(f) { localStorage.setItem('favs', JSON.stringify(f)); }
function $(id) { return document.getElementById(id); }
function esc(s) { return String(s).replace(/[&<>"']/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; }); }

async function wetter(p) {
  var r = await fetch(API + 'forecast.php?q=' + encodeURIComponent(p) + '&key=' + encodeURIComponent(TGN.getCred()));
  if (!r.ok) throw new Error('HTTP ' + r.status);
  return r.json();
}

// Regeln: Warnungen immer, "ideal" nur im vollen Lauf und ohne Warnung
function alerts(p, w, full) {
  var a = [];
  if (w.storm >= 50) a.push({ channel: 'warn', title: 'Gewitter: ' + p, text: 'Gewitterwahrscheinlichkeit in ' + p + ': ' + w.storm + ' %' });
  if (w.lightning > 0) a.push({ channel: 'warn', title: 'Blitze: ' + p, text: w.lightning + ' Blitze in der Nähe von ' + p });
  if (w.temp <= 0) a.push({ channel: 'warn', title: 'Kälte: ' + p, text: 'In ' + p + ' hat es ' + w.temp + ' °C' });
  if (full && !a.length && w.rain == 0 && w.temp >= 15 && w.temp <= 25)
    a.push({ channel: 'tips', title: 'Ideal: ' + p, text: 'In ' + p + ' ist es ideal: ' + w.temp + ' °C, kein Regen' });
  return a;
}

// Hintergrund: genau ein Aufruf von TGN.bgResult, bei Fehlern mit []
async function bg() {
  var out = [];
  try {
    for (var p of favs()) out = out.concat(alerts(p, await wetter(p), Q.get('full') == '1'));
  } catch (e) { out = []; }
  TGN.bgResult(JSON.stringify(out));
}

async function show() {
  var f = favs();
  var lines = await Promise.all(f.map(function (p) {
    return wetter(p).then(function (w) {
      return w.temp + ' °C, Gewitter ' + w.storm + ' %, Blitze ' + w.lightning + ', Regen ' + w.rain + ' mm';
    }, function () { return 'keine Daten'; });
  }));
  $('list').innerHTML = f.map(function (p, i) {
    return '<li>' + esc(p) + ': ' + esc(lines[i]) + ' <button onclick="del(' + i + ')">Entfernen</button></li>';
  }).join('');
}

function add() {
  var n = $('name').value.trim(), f = favs();
  $('name').value = '';
  if (n && f.indexOf(n) < 0) save(f.concat([n]));
  return show();
}

function del(i) { var f = favs(); f.splice(i, 1); save(f); return show(); }

if (Q.get('bg') == '1') bg();
else { $('notify').checked = TGN.getNotify(); $('poll').checked = TGN.getAlertPoll(); show(); }
