// STAND-IN, not the game's real server: a plain replacement of the game's web service and socket.io
// game server (and of the mail and billing services behind them), so that the app runs and is tested on
// this machine. It answers what ../shared/CONTRACT.md lists, from its own in-memory state, on 127.0.0.1.
// Mail is printed (and kept for tests under /stub/mails); billing answers unpaid unless a test's own
// call (/stub/paid) says otherwise. The other /stub/ paths are the tests' own too. Start: node server.js
'use strict';
const http = require('http');
const crypto = require('crypto');
const zlib = require('zlib');
const qs = require('querystring');

const PORT = 8765; // the app's links (res/values/strings.xml) name it
const COUNTDOWN = 3; // seconds before a deal
const TURN = 20; // seconds to throw a card
const WAIT = 10; // seconds to answer replay or quit after a game

const sha1 = (s) => crypto.createHash('sha1').update(String(s), 'utf8').digest('hex');
const pad = (n) => String(n).padStart(2, '0');
const now = (d = new Date()) =>
    `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;
const day = (offset) => now(new Date(Date.now() + offset * 86400000)).slice(0, 10);

let S; // the whole state
function seed() {
    const user = (user_id, user_pseudo, first, last, password, credit, confirmed = true) => ({
        user_id, user_pseudo, user_name: first, user_lastname: last, user_email: `${user_pseudo}@garame.test`,
        user_password: sha1(password), user_avatar: `${user_pseudo}.png`, credit, confirmed, code: '',
        hyst: [], trans: [], notifs: [], paid: false,
    });
    S = {
        latestBuild: 0, // a newer build's date (ms), set by /stub/update
        rate: 600, // XAF for one USD
        mails: [],
        users: [
            user(1, 'alice', 'Alice', 'Mba', 'alice123', 5000),
            user(2, 'bob', 'Bob', 'Obiang', 'bob123', 5000),
            user(3, 'carol', 'Carol', 'Ndong', 'carol123', 100),
            user(4, 'dave', 'Dave', 'Nze', 'dave123', 1000, false),
        ],
        rooms: [{ id_room: 1, priceroom: 200 }, { id_room: 2, priceroom: 500 }, { id_room: 3, priceroom: 1000 }],
        tables: [
            { id: 1, id_room: 1, table_name: 'Libreville', creatby: 'alice', nb_place: 5, access_type: 'all', code_table: sha1('') },
            { id: 2, id_room: 1, table_name: 'Franceville', creatby: 'bob', nb_place: 5, access_type: 'all', code_table: sha1('') },
            { id: 3, id_room: 1, table_name: 'Oyem', creatby: 'bob', nb_place: 5, access_type: 'private', code_table: sha1('1234') },
        ],
        packs: [
            pack(1, 'Coupe de Noel', 1000, 20, 50000, 20000, '#1565C0', 200, '0', '0'),
            pack(2, 'Coupe du Nouvel An', 500, 2, 80000, 30000, '#6A1B9A', 200, '0', '0'),
            pack(3, 'Coupe de Septembre', 1000, 10, 40000, 10000, '#757575', 200, '3', '1'),
        ],
        payments: 0,
        games: {},
        nextDeck: null, // the next deal's cards, in seat order, when a test sets them
        failing: {}, // path: the status that its next request answers
    };
    S.users[3].code = '246810';
    S.mails.push({ to: S.users[3].user_email, subject: 'Garame confirmation code', text: S.users[3].code });
    S.users[0].hyst.push({ date: '2026-12-01 10:00:00', roomname: '200', table_name: 'Libreville', money: '200', type: -1 });
    S.users[0].hyst.push({ date: '2026-12-01 10:20:00', roomname: '200', table_name: 'Libreville', money: '360', type: 1 });
    S.users[0].trans.push({ date_transaction: '2026-12-01 09:00:00', etat: 'PAY-1', valeur: '5000', status: 1 });
    S.users[0].trans.push({ date_transaction: '2026-12-02 08:00:00', etat: 'GA 074000000', valeur: '1000', status: -1 });
}
function pack(id, name, price, max, win, second, color, table, step, end) {
    return {
        pack_id: id, pack_name: name, pack_price: price, pack_subscriber_max: max, pack_winner_price: win,
        pack_winner_second: second, pack_date_deb: day(-10), pack_date_end: day(10), pack_date_tournament: `${day(12)} 18:00`,
        pack_step: step, pack_is_end: end, pack_color: color, pack_price_table: table, subscribers: [], qualified: {},
    };
}
seed();

const userData = (u) => ({
    user_id: u.user_id, user_pseudo: u.user_pseudo, user_password: u.user_password, user_name: u.user_name,
    user_lastname: u.user_lastname, user_avatar: u.user_avatar, credit: u.credit,
});
const findUser = (login) => S.users.find((u) => u.user_pseudo === login || u.user_email === login);
// the app sends the plain password, or the stored SHA-1 (pwd_sh1=true, and gethistory)
function auth(p, hashed) {
    const u = findUser(p.user_garame);
    return u && u.user_password === (hashed ? p.pwd_garame : sha1(p.pwd_garame)) ? u : null;
}
const error = (message) => ({ status: 'error', message });
function mail(to, subject, text) {
    S.mails.push({ to, subject, text });
    console.log(`[mail to ${to}] ${subject}: ${text}`);
}
const amountOf = (s) => (/^[1-9][0-9]*$/.test(s || '') ? parseInt(s, 10) : 0);
const packView = (p) => {
    const v = Object.assign({}, p, { pack_subscriber: String(p.subscribers.length) });
    delete v.subscribers;
    delete v.qualified;
    return v;
};
const tablesOf = (room) => S.tables.filter((t) => String(t.id_room) === String(room)).map((t) =>
    Object.assign({}, t, { place_libre: t.nb_place - ((S.games[t.id] || {}).players || []).length }));
// a tournament's step is played on tables of five, numbered from the pack, the step and the group
const tournTable = (p, index) => 10000 + p.pack_id * 100 + parseInt(p.pack_step, 10) * 10 + Math.floor(index / 5);

const routes = {
    '/update.html': (p) => ({ status: 'success', update: S.latestBuild > Number(p.date) ? 'true' : 'false' }),
    '/login.html': (p) => {
        const u = auth(p, p.pwd_sh1 === 'true');
        if (!u) return error('Wrong login or password');
        if (!u.confirmed) return { status: 'notconfirmed', message: 'Account not confirmed', data: { user_id: u.user_id } };
        return { status: 'success', data: userData(u) };
    },
    '/inscription.html': (p) => {
        if (p.action === 'confirm') {
            const u = S.users.find((x) => String(x.user_id) === p.user_id);
            if (!u || !u.code || u.code !== p.code) return error('Wrong confirmation code');
            u.confirmed = true;
            u.code = '';
            return { status: 'success', message: 'Account confirmed' };
        }
        if (!p.user_pseudo || !p.user_name || !p.user_lastname || !p.user_password || !/^[^@\s]+@[^@\s]+$/.test(p.user_email || '')) {
            return error('Please fill in every field with a valid email');
        }
        if (findUser(p.user_pseudo) || findUser(p.user_email)) return error('This pseudo or email is already used');
        const u = {
            user_id: S.users.length + 1, user_pseudo: p.user_pseudo, user_name: p.user_name, user_lastname: p.user_lastname,
            user_email: p.user_email, user_password: sha1(p.user_password), user_avatar: `${p.user_pseudo}.png`, credit: 0,
            confirmed: false, code: String(crypto.randomInt(100000, 1000000)), hyst: [], trans: [], notifs: [], paid: false,
        };
        S.users.push(u);
        mail(u.user_email, 'Garame confirmation code', u.code);
        return { status: 'success', message: `A confirmation code was sent to ${u.user_email}`, data: { user_id: u.user_id } };
    },
    '/forgotpassword.html': (p) => {
        const u = S.users.find((x) => x.user_email === p.user_email);
        if (!u) return error('No account has this email');
        const password = crypto.randomBytes(4).toString('hex');
        u.user_password = sha1(password);
        mail(u.user_email, 'Garame new password', password);
        return { status: 'success', message: `A new password was sent to ${u.user_email}` };
    },
    '/room.html': (p) => {
        const rooms = S.rooms.filter((r) => !r.pack);
        if (p.action !== 'set') return { status: 'success', data: rooms };
        const money = amountOf(p.money);
        if (!money) return error('The stake must be a whole amount');
        if (rooms.some((r) => r.priceroom === money)) return error('A room with this stake exists already');
        S.rooms.push({ id_room: S.rooms.length + 1, priceroom: money });
        return { status: 'success', message: 'Room added', data: S.rooms.filter((r) => !r.pack) };
    },
    '/table.html': (p) => {
        if (p.action !== 'set') return { status: 'success', data: tablesOf(p.room) };
        if (!S.rooms.some((r) => String(r.id_room) === p.id_room)) return error('Unknown room');
        if (!p.table_name) return error('The table needs a name');
        S.tables.push({
            id: S.tables.length + 1, id_room: parseInt(p.id_room, 10), table_name: p.table_name, creatby: 'garame',
            nb_place: Math.min(amountOf(p.nb_place) || 5, 5), access_type: p.access_type === 'all' ? 'all' : 'private',
            code_table: p.code_table || sha1(''),
        });
        return { status: 'success', message: 'Table added' };
    },
    '/gethistory.html': (p) => {
        const u = auth(p, true);
        if (!u) return error('Wrong login or password');
        const byDate = (k) => (a, b) => (a[k] < b[k] ? -1 : a[k] > b[k] ? 1 : 0);
        return { status: 'success', data: { hyst: u.hyst.slice().sort(byDate('date')), trans: u.trans.slice().sort(byDate('date_transaction')) } };
    },
    '/tournement.html': (p) => {
        if (p.action === 'getPack') {
            if (!S.packs.length) return { status: 'packempty', message: 'No tournament for now' };
            return { status: 'success', datapack: S.packs.map(packView) };
        }
        if (p.action === 'getNotif') {
            const u = S.users.find((x) => String(x.user_id) === p.user_id);
            if (!u || !u.notifs.length) return { status: 'noNotif' };
            return { data: u.notifs.map((n) => ({ notif_data: JSON.stringify(n) })) };
        }
        const k = S.packs.find((x) => String(x.pack_id) === p.pack_id);
        if (!k) return error('Unknown tournament');
        const user = parseInt(p.user_id, 10);
        const index = k.subscribers.indexOf(user);
        switch (p.action) {
            case 'isSubscribed':
                return { status: index >= 0 ? 'alreadySubscribed' : 'canSubscribe' };
            case 'canSubscribed':
                return { status: k.subscribers.length < k.pack_subscriber_max ? 'canSubscribe' : 'full' };
            case 'isEnd':
                return { status: k.pack_is_end === '1' ? 'end' : 'notend' };
            case 'goto':
                if (index < 0 || k.pack_step === '0' || k.pack_is_end === '1') return { status: 'notintournament' };
                return { status: 'intournament', id_room: 900 + k.pack_id, id_table: tournTable(k, index) };
            case 'saveSubscriber': {
                const u = S.users.find((x) => x.user_id === user);
                if (!u) return error('Unknown user');
                if (index >= 0) return { status: 'alreadysubscribed' };
                if (k.subscribers.length >= k.pack_subscriber_max) return { status: 'full' };
                if (u.credit < k.pack_price) return { status: 'notenoughmoney' };
                u.credit -= k.pack_price;
                k.subscribers.push(user);
                mail(u.user_email, `Garame ${k.pack_name}`, 'Your registration is recorded');
                return { status: 'subscribedSuccess' };
            }
        }
        return error('Unknown action');
    },
    // billing stand-in: a payment stays pending unless a test's own call has set the user as paying
    '/paypal.html': (p) => {
        const u = auth(p, p.pwd_sh1 === 'true');
        if (!u) return error('Wrong login or password');
        const amount = amountOf(p.amount);
        if (!amount) return error('The amount must be a whole number of FCFA');
        const ref = `PAY-${++S.payments}`;
        if (!u.paid) return { status: 'success', state: 'pending', message: `Payment ${ref} in progress` };
        u.credit += amount;
        u.trans.push({ date_transaction: now(), etat: ref, valeur: String(amount), status: 1 });
        return { status: 'success', state: 'paid', message: `Payment ${ref} received` };
    },
    '/payout.html': (p) => {
        const u = auth(p, p.pwd_sh1 === 'true');
        if (!u) return error('Wrong login or password');
        const amount = amountOf(p.amount);
        if (!amount || !p.country || !/^[0-9+ ]{6,}$/.test(p.phone || '')) return error('Please give a country, a phone number and an amount');
        if (amount > u.credit) return error('Your balance is too low for this withdrawal');
        u.credit -= amount;
        u.trans.push({ date_transaction: now(), etat: `${p.country} ${p.phone}`, valeur: String(amount), status: -1 });
        return { status: 'success', message: `${amount} FCFA sent to ${p.phone}`, data: { credit: u.credit } };
    },
    '/rates.json': () => ({ rates: { XAF: S.rate } }),
    // the tests' own calls
    '/stub/reset': () => {
        Object.values(S.games).forEach((g) => clearInterval(g.timer));
        Object.values(io.sockets.sockets).forEach((s) => s.disconnect(true));
        seed();
        return { status: 'success' };
    },
    '/stub/update': (p) => { S.latestBuild = Number(p.date); return { status: 'success' }; },
    '/stub/paid': (p) => { findUser(p.user).paid = true; return { status: 'success' }; },
    '/stub/mails': (p) => ({ status: 'success', data: S.mails.filter((m) => m.to === p.to) }),
    '/stub/user': (p) => ({ status: 'success', data: userData(findUser(p.user)) }),
    '/stub/packs': (p) => { // every pack ended, every pack in the test's colour, or none at all
        S.packs = p.ended ? S.packs.map((k) => Object.assign(k, { pack_is_end: '1' }))
            : p.color ? S.packs.map((k) => Object.assign(k, { pack_color: p.color })) : [];
        return { status: 'success' };
    },
    '/stub/deck': (p) => { S.nextDeck = p.cards.split(','); return { status: 'success' }; },
    '/stub/fail': (p) => { S.failing[p.path] = Number(p.status) || 500; return { status: 'success' }; },
    '/stub/step': (p) => { startStep(S.packs.find((x) => String(x.pack_id) === p.pack_id), p.step); return { status: 'success' }; },
};

// Placeholder images: a disc for an avatar, a card in its suit's colour, lighter as its rank rises
const SUITS = { S: [33, 33, 33], H: [198, 40, 40], D: [239, 108, 0], C: [46, 125, 50] };
function image(name) {
    const m = /^(\d+)([SHDC])\.png$/.exec(name);
    const [w, h] = m ? [60, 84] : [64, 64];
    const rgb = m ? SUITS[m[2]].map((c) => Math.round(c + (255 - c) * (m[1] - 3) / 12)) : [120, 144, 156];
    const raw = Buffer.alloc((w * 4 + 1) * h);
    for (let y = 0; y < h; y++) {
        for (let x = 0; x < w; x++) {
            const inside = m || (x - w / 2 + 0.5) ** 2 + (y - h / 2 + 0.5) ** 2 <= (w / 2) ** 2;
            raw.set(inside ? [...rgb, 255] : [0, 0, 0, 0], y * (w * 4 + 1) + 1 + x * 4);
        }
    }
    const chunk = (type, data) => {
        const len = Buffer.alloc(4);
        len.writeUInt32BE(data.length);
        const body = Buffer.concat([Buffer.from(type), data]);
        const crc = Buffer.alloc(4);
        crc.writeUInt32BE(zlib.crc32(body));
        return Buffer.concat([len, body, crc]);
    };
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(w, 0);
    ihdr.writeUInt32BE(h, 4);
    ihdr.set([8, 6, 0, 0, 0], 8);
    return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', ihdr),
        chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}
const server = http.createServer((req, res) => {
    const url = new URL(req.url, 'http://localhost');
    if (req.method === 'GET' && /^\/(img|cards)\/.*[^/]$/.test(url.pathname)) { // an empty name has no image
        res.writeHead(200, { 'Content-Type': 'image/png' });
        return res.end(image(url.pathname.split('/').pop()));
    }
    let body = '';
    req.on('data', (d) => (body += d));
    req.on('end', () => {
        const route = routes[url.pathname];
        if (!route) {
            res.writeHead(404);
            return res.end('not found');
        }
        const params = Object.assign(Object.fromEntries(url.searchParams), qs.parse(body));
        res.writeHead(200, { 'Content-Type': 'application/json' });
        res.end(JSON.stringify(route(params)));
    });
});
const io = require('socket.io')(server);
// a path that a test has set failing answers its status (500 unless told), before socket.io or the routes see it
const handlers = server.listeners('request');
server.removeAllListeners('request');
server.on('request', (req, res) => {
    const path = req.url.split('?')[0];
    if (!S.failing[path]) return handlers.forEach((h) => h.call(server, req, res));
    res.writeHead(S.failing[path]);
    delete S.failing[path];
    res.end('failing');
});

// ---- the game: tables of up to five seats, five cards each, five rounds -------------------------------
const RANKS = ['3', '4', '5', '6', '7', '8', '9', '10'];
const suit = (card) => card.slice(-1);
const rank = (card) => RANKS.indexOf(card.slice(0, -1));

function game(idtable) {
    if (!S.games[idtable]) {
        const t = S.tables.find((x) => String(x.id) === String(idtable));
        S.games[idtable] = {
            id: idtable, nbPlace: t ? t.nb_place : 5, stake: 0, players: [], chat: [], state: 'open',
            lastThrow: [], master: null, lead: null, turn: 0, round: 0, thrown: 0, timer: null, packid: null, step: null,
        };
    }
    return S.games[idtable];
}
const room = (g) => `table${g.id}`;
function view(g) {
    return {
        refPlayer: g.players.map((p) => ({
            nPlayer: p.user.user_id, pseudo: p.user.user_pseudo, image: p.user.user_avatar, money: p.user.credit,
            victoire: p.victoire, cards: p.cards.map((c) => ({ idCard: c })),
        })),
        instanceChat: g.chat, nbPlace: g.nbPlace, nbPlayer: g.players.length,
        countDown: String(g.state === 'playing' ? -1 : g.state === 'counting' ? COUNTDOWN : 0),
        nombreJoueurPaye: g.players.filter((p) => p.paid).length, lastThrow: g.lastThrow,
        cartMaster: g.master ? g.master.card : '', hands: g.master ? g.master.seat : '',
    };
}
const refresh = (g) => { io.to(room(g)).emit('playerconnect', view(g)); io.emit('freeplaces', {}); };
function tick(g, seconds, data, done) {
    clearInterval(g.timer);
    let left = seconds;
    const step = () => {
        io.to(room(g)).emit('chrono', Object.assign({ minutes: 0, seconds: left }, data));
        if (left-- <= 0) { clearInterval(g.timer); done(); }
    };
    g.timer = setInterval(step, 1000);
    step();
}
function history(p, g, money, type) {
    const t = S.tables.find((x) => String(x.id) === String(g.id));
    p.user.hyst.push({ date: now(), roomname: String(g.stake), table_name: t ? t.table_name : `Table ${g.id}`, money: String(money), type });
}
function pay(g, p) {
    if (p.paid) return true;
    if (p.user.credit < g.stake) { p.socket.emit('notenoughmoney', {}); return false; }
    p.user.credit -= g.stake;
    p.paid = true;
    history(p, g, g.stake, -1);
    setTimeout(() => p.socket.emit(`setmoney${p.joinSeat}`, p.user.credit), 500);
    return true;
}
function leave(g, p, refund) {
    if (refund && p.paid) { p.user.credit += g.stake; history(p, g, g.stake, 0); }
    const seat = g.players.indexOf(p);
    g.players.splice(seat, 1);
    if (g.state === 'playing' && g.players.length < 2) return over(g, g.players[0]);
    if (g.state === 'playing') {
        if (seat < g.turn) g.turn--;
        if (g.turn >= g.players.length) g.turn = 0;
        if (g.master && g.master.seat >= seat) g.master.seat = Math.max(0, g.master.seat - 1);
        refresh(g);
        return turn(g);
    }
    if (g.state === 'counting' && g.players.length < 2) { clearInterval(g.timer); g.state = 'open'; }
    refresh(g);
}
function maybeStart(g) {
    if (g.state !== 'open' || g.players.length < 2) return;
    g.state = 'counting';
    tick(g, COUNTDOWN, {}, () => deal(g));
}
function deal(g) {
    g.players.filter((p) => !pay(g, p)).forEach((p) => g.players.splice(g.players.indexOf(p), 1));
    if (g.players.length < 2) { g.state = 'open'; return refresh(g); }
    let deck = S.nextDeck;
    S.nextDeck = null;
    if (!deck) { // 32 cards, shuffled
        deck = [];
        RANKS.forEach((r) => 'SHDC'.split('').forEach((s) => deck.push(r + s)));
        for (let i = deck.length - 1; i > 0; i--) {
            const j = crypto.randomInt(i + 1);
            [deck[i], deck[j]] = [deck[j], deck[i]];
        }
    }
    g.players.forEach((p) => { p.cards = deck.splice(0, 5); p.answer = null; });
    g.pot = g.stake * g.players.length;
    Object.assign(g, { state: 'playing', lastThrow: [], master: null, lead: null, round: 0, thrown: 0 });
    io.to(room(g)).emit('cardisset', view(g));
    io.emit('freeplaces', {});
    turn(g);
}
function turn(g) {
    io.to(room(g)).emit('playerFirst', g.turn);
    const p = g.players[g.turn];
    tick(g, TURN, { id: g.turn }, () => {
        io.to(room(g)).emit('redirect', { idplayer: g.turn, sessionId: p.user.user_id });
        leave(g, p, false);
    });
}
function throwCard(g, p, cardId) {
    const seat = g.players.indexOf(p);
    const card = p.cards[cardId];
    const status = (s) => p.socket.emit(`throwCardstatusAnd${cardId}`, { Id: seat, status: s });
    if (g.state !== 'playing' || seat !== g.turn || !card) return status('false');
    if (g.lead && suit(card) !== g.lead && p.cards.some((c) => c && suit(c) === g.lead)) return status('notmaster');
    status('true');
    p.cards[cardId] = '';
    g.lastThrow.push(card);
    if (!g.lead) g.lead = suit(card);
    if (!g.master || (suit(card) === g.lead && rank(card) > rank(g.master.card))) g.master = { card, seat };
    io.to(room(g)).emit('throwCard', { Id: seat, cardId });
    io.to(room(g)).emit('cardplay', { card: g.master.card, hands: g.players[g.master.seat].user.user_pseudo });
    g.turn = (seat + 1) % g.players.length;
    if (++g.thrown < g.players.length) return turn(g);
    // the round is taken by the highest card of the lead suit; the last round's taker wins the game
    g.turn = g.master.seat;
    g.thrown = 0;
    if (++g.round === 5) return over(g, g.players[g.master.seat]);
    g.lead = null;
    g.master = null;
    turn(g);
}
function over(g, winner) {
    clearInterval(g.timer);
    g.state = 'over';
    g.players.forEach((p) => { p.paid = false; p.answer = null; });
    if (!winner) { g.state = 'open'; return refresh(g); }
    const gain = Math.floor(g.pot * 0.9);
    winner.user.credit += gain;
    winner.victoire++;
    history(winner, g, gain, 1);
    io.to(room(g)).emit('gameover', { idWin: winner.user.user_id, pseudo: winner.user.user_pseudo, korat: false });
    winner.socket.emit(`setmoney${winner.joinSeat}`, winner.user.credit);
    if (g.packid) qualify(g, winner);
    g.turn = g.players.indexOf(winner);
    if (g.players.length < 2) { g.state = 'open'; return refresh(g); }
    tick(g, WAIT, { attent: true }, () => {
        g.players.filter((p) => !p.answer).forEach((p) => g.players.splice(g.players.indexOf(p), 1));
        replay(g);
    });
}
function replay(g) {
    clearInterval(g.timer);
    g.players.forEach((p) => { p.cards = []; });
    g.state = 'open';
    g.master = null;
    g.lastThrow = [];
    if (g.turn >= g.players.length) g.turn = 0;
    refresh(g);
    maybeStart(g);
}

// tournaments: a table's winner qualifies for the next step; the final's winner wins the pack
function qualify(g, winner) {
    const k = S.packs.find((x) => String(x.pack_id) === String(g.packid));
    if (!k) return;
    const step = String(g.step);
    const list = (k.qualified[step] = k.qualified[step] || []);
    const data = `<li>${winner.user.user_pseudo}</li>`;
    if (!list.some((q) => q.data === data)) list.push({ data, step, idroom: String(900 + k.pack_id) });
    io.emit('newQualified', { packid: String(k.pack_id), step, data });
    io.emit('makeQualifiedData', { packid: String(k.pack_id), step, data: list });
    if (step === '3') {
        const second = g.players.find((p) => p !== winner);
        io.emit('fullQualified', { packid: String(k.pack_id), id_user: String(winner.user.user_id), id2nd: second ? String(second.user.user_id) : '' });
        k.pack_is_end = '1';
        k.subscribers.forEach((id) => S.users[id - 1].notifs.push(
            { en: `${winner.user.user_pseudo} is the winner of ${k.pack_name}`, fr: `${winner.user.user_pseudo} est le gagnant du tournoi (${k.pack_name})` }));
    }
}
function startStep(k, step) {
    k.pack_step = String(step);
    const ids = `[${k.subscribers.join(',')}]`;
    k.subscribers.forEach((id) => S.users[id - 1].notifs.push(
        { en: `Step ${step} of ${k.pack_name} starts`, fr: `L'etape ${step} de ${k.pack_name} commence` }));
    io.emit('testNotif', { playerId: ids, playerId_: ids, data: JSON.stringify({ pack_name: k.pack_name }), step: String(step) });
}

io.on('connection', (socket) => {
    let g = null;
    const me = () => (g ? g.players.find((p) => p.socket === socket) : null);
    socket.on('playerconnect', (d) => {
        if (!d) return;
        g = game(d.idtable);
        const k = d.packid && S.packs.find((x) => String(x.pack_id) === String(d.packid));
        if (k) Object.assign(g, { packid: k.pack_id, step: k.pack_step, stake: k.pack_price_table });
        else if (!g.stake) {
            const t = S.tables.find((x) => String(x.id) === String(d.idtable));
            const r = t && S.rooms.find((x) => x.id_room === t.id_room);
            g.stake = r ? r.priceroom : Number(d.priceroom) || 0;
        }
        socket.join(room(g));
        socket.emit('playerconnect', view(g));
    });
    socket.on('playerjointable', (d) => {
        const u = d && S.users.find((x) => String(x.user_id) === String(d.user_id));
        if (!g || !u) return;
        let p = g.players.find((x) => x.user === u);
        if (p) { // back at the table: the new connection takes the seat
            p.socket = socket;
            return socket.emit('playerjointable', g.players.indexOf(p));
        }
        if (g.state === 'playing' || g.players.length >= g.nbPlace) return;
        p = { user: u, socket, cards: [], paid: false, victoire: 0, joinSeat: g.players.length, answer: null };
        if (u.credit < g.stake) return socket.emit('notenoughmoney', {});
        g.players.push(p);
        socket.emit('playerjointable', p.joinSeat);
        pay(g, p);
        refresh(g);
        maybeStart(g);
    });
    socket.on('throwCard', (d) => { const p = me(); if (p && d) throwCard(g, p, d.cardId); });
    socket.on('endgameresponse', (d) => {
        const p = me();
        if (!p || g.state !== 'over') return;
        p.answer = d && d.response ? 'replay' : 'quit';
        if (p.answer === 'quit') g.players.splice(g.players.indexOf(p), 1);
        if (g.players.every((x) => x.answer)) replay(g);
    });
    socket.on('thisplayerquit', () => { const p = me(); if (p) leave(g, p, g.state !== 'playing'); });
    socket.on('sendMessage', (d, ack) => {
        if (g && d) {
            const m = { pseudo: d.pseudo, content: d.content, image: d.image };
            g.chat.push(m);
            io.to(room(g)).emit('sendMessage', m);
        }
        if (typeof ack === 'function') ack();
    });
    socket.on('disconnect', () => {
        const p = me();
        if (p && g.state !== 'playing') leave(g, p, g.state !== 'over');
    });
});

server.listen(PORT, '127.0.0.1', () => console.log(`stand-in server on http://127.0.0.1:${PORT}`));
