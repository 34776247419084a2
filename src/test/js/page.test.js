// The page's own script with a fake TGN, localStorage, fetch and document.
const test = require('node:test');
const assert = require('node:assert');
const src = require('node:fs').readFileSync(__dirname + '/../../main/assets/app.js', 'utf8');
const WEATHER = {
  Innsbruck: { place: 'Innsbruck', temp: -3.5, storm: 70, lightning: 2, rain: 0 },
  Graz: { place: 'Graz', temp: 21, storm: 5, lightning: 0, rain: 0 },
};

// Runs the page with these favourites and query; resolves once it is quiet
async function page(favs, search) {
  const p = { store: { favs: JSON.stringify(favs) }, results: [], urls: [], els: { list: {}, name: {}, notify: {}, poll: {} } };
  p.ctx = require('node:vm').createContext({
    location: { search }, URLSearchParams,
    localStorage: { getItem: k => p.store[k], setItem: (k, v) => { p.store[k] = v; } },
    TGN: { getCred: () => 'k1', getNotify: () => false, getAlertPoll: () => false, bgResult: j => p.results.push(JSON.parse(j)) },
    document: { getElementById: id => p.els[id] },
    fetch: async url => {
      p.urls.push(url);
      const w = WEATHER[new URL(url).searchParams.get('q')];
      return { ok: !!w, json: async () => w };
    },
  });
  require('node:vm').runInContext(src, p.ctx);
  await new Promise(r => setTimeout(r, 20));
  return p;
}

test('warnings always, ideal only on a full run, one bgResult even on errors', async () => {
  const full = await page(['Innsbruck', 'Graz'], '?bg=1&full=1');
  assert.deepStrictEqual(full.results.map(r => r.map(a => a.channel + ' ' + a.title)),
    [['warn Gewitter: Innsbruck', 'warn Blitze: Innsbruck', 'warn Kälte: Innsbruck', 'tips Ideal: Graz']]);
  assert.match(full.results[0][2].text, /-3.5 °C/);
  assert.match(full.urls[0], /forecast\.php\?q=Innsbruck&key=k1$/);
  assert.deepStrictEqual((await page(['Graz'], '?bg=1&full=0')).results, [[]]);
  assert.deepStrictEqual((await page(['Innsbruck', 'Nirgendwo'], '?bg=1&full=1')).results, [[]]);
  assert.deepStrictEqual((await page([], '?bg=1&full=1')).results, [[]]);
});

test('favourites with their weather, add and remove', async () => {
  const p = await page(['Innsbruck'], '');
  assert.deepStrictEqual(p.results, []);
  assert.match(p.els.list.innerHTML, /Innsbruck: -3.5 °C, Gewitter 70 %/);
  p.els.name.value = '  ';
  await p.ctx.add();
  p.els.name.value = 'Linz';
  await p.ctx.add();
  assert.deepStrictEqual(JSON.parse(p.store.favs), ['Innsbruck', 'Linz']);
  assert.match(p.els.list.innerHTML, /Linz: keine Daten/);
  await p.ctx.del(0);
  assert.deepStrictEqual(JSON.parse(p.store.favs), ['Linz']);
});
