// Stand-in for the messenger's backend (REST + Socket.IO over HTTPS), in memory. POST /auth makes a
// user and hands out its token. A posted message goes to its conversation's and members' rooms.
// What others cause is relayed: an event a client emits goes to the room its payload's
// conversationId (or a bare string) names, else to every other client, with userId set to the
// sender's when absent.
const fs = require('fs');
const https = require('https');
const crypto = require('crypto');
const { Server } = require('socket.io');

const users = new Map(), tokens = new Map(), conversations = new Map(), messages = [], folders = [];
const uploads = new Map(), favorites = [], stickerSets = [];
const secretChats = new Map(), secretMessages = [], secretAcks = new Map();
const inSecretChat = (chat, me) => [chat.initiatorId, chat.participantId].includes(me);
const newId = () => crypto.randomBytes(12).toString('hex');
const now = () => new Date().toISOString();
const add = (list, item) => (list.push(item), item);

const withSender = (m) => ({ ...m, sender: users.get(m.sender) });
function view(c, me) {
  const last = messages.filter((m) => m.conversationId === c._id).pop();
  return { ...c, participants: c.participants.map((u) => users.get(u)), archived: c.archivedBy.includes(me),
    archivedBy: undefined, lastMessage: last && withSender(last) };
}
function member(id, me) {
  const c = conversations.get(id);
  if (!c || !c.participants.includes(me)) throw Object.assign(new Error('no such conversation'), { status: 404 });
  return c;
}

const routes = {
  'POST /auth': (me, body) => {
    const user = { firstName: '', ...body, _id: newId(), isOnline: false, lastSeen: now() };
    users.set(user._id, user);
    const token = crypto.randomBytes(16).toString('hex');
    tokens.set(token, user._id);
    return { user, token };
  },
  'GET /conversations': (me) => [...conversations.values()].filter((c) => c.participants.includes(me)).map((c) => view(c, me)),
  'GET /conversations/:id': (me, body, id) => view(member(id, me), me),
  'POST /conversations': (me, body) => {
    const c = { _id: newId(), type: body.type || 'private', name: body.name || '', megagroup: !!body.megagroup,
      participants: [me, ...(body.participants || []).filter((u) => u !== me)], owner: me, admins: [me],
      archivedBy: [] };
    conversations.set(c._id, c);
    return view(c, me);
  },
  'POST /conversations/:id/archive': (me, body, id) => {
    const c = member(id, me);
    if (!c.archivedBy.includes(me)) c.archivedBy.push(me);
    return view(c, me);
  },
  'DELETE /conversations/:id': (me, body, id) => {
    member(id, me);
    conversations.delete(id);
    return {};
  },
  'GET /folders': (me) => folders.filter((f) => f.owner === me),
  'POST /folders': (me, body) => add(folders, { _id: newId(), owner: me, title: body.title, conversations: body.conversations || [] }),
  // Secret chats and their messages are kept as they pass through the relay.
  'GET /secret/sync': (me) => ({ chats: [...secretChats.values()].filter((c) => inSecretChat(c, me)),
    messages: secretMessages.filter((m) => m.userId !== me && m.qts > (secretAcks.get(me) || 0)
      && inSecretChat(secretChats.get(m.chatId) || {}, me)) }),
  'POST /secret/ack': (me, body) => (secretAcks.set(me, Math.max(secretAcks.get(me) || 0, body.qts)), {}),
  'POST /uploads': (me, body) => { const u = { _id: newId(), owner: me, ...body }; uploads.set(u._id, u); return { _id: u._id }; },
  'GET /favorites': (me) => favorites.filter((f) => f.owner === me),
  'POST /favorites': (me, body) => add(favorites, { owner: me, sticker: body.sticker }),
  'GET /sticker-sets': (me) => stickerSets.filter((s) => s.owner === me),
  'POST /sticker-sets': (me, body) => add(stickerSets, { _id: newId(), owner: me, title: body.title, stickers: body.sticker ? [body.sticker] : [] }),
  'POST /sticker-sets/:id': (me, body, id) => (stickerSets.find((s) => s._id === id && s.owner === me).stickers.push(body.sticker), {}),
  'POST /messages': (me, body) => {
    const c = member(body.conversationId, me);
    const m = { _id: newId(), conversationId: body.conversationId, sender: me, type: body.type || 'text',
      content: body.content || '', mentions: body.mentions || [], wallpaper: body.wallpaper, createdAt: now() };
    messages.push(m);
    io.to([m.conversationId, ...c.participants]).emit('new_message', withSender(m));
    return withSender(m);
  },
};

function handle(req, res) {
  let data = '';
  req.on('data', (chunk) => (data += chunk));
  req.on('end', () => {
    const path = req.url.split('?')[0];
    const parts = path.split('/');
    let route = routes[`${req.method} ${path}`], arg;
    if (!route && parts.length > 2) {
      arg = parts[2];
      parts[2] = ':id';
      route = routes[`${req.method} ${parts.join('/')}`];
    }
    const me = tokens.get((req.headers.authorization || '').replace('Bearer ', ''));
    let status = 200, result;
    try {
      if (!route) throw Object.assign(new Error('not found'), { status: 404 });
      if (!me && path !== '/auth') throw Object.assign(new Error('bad token'), { status: 401 });
      result = route(me, data ? JSON.parse(data) : {}, arg);
    } catch (e) {
      status = e.status || 400;
      result = { error: e.message };
    }
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(result));
  });
}

const server = https.createServer({ pfx: fs.readFileSync(process.env.CERT || 'localhost.p12'), passphrase: 'changeit' }, handle);
const io = new Server(server);
io.use((socket, next) => {
  const userId = socket.handshake.query.userId;
  next(userId && tokens.get((socket.handshake.auth || {}).token) === userId ? undefined : new Error('unauthorized'));
});
io.on('connection', (socket) => {
  const me = socket.handshake.query.userId;
  socket.join(me);
  socket.on('join_conversation', (id) => socket.join(String(id)));
  socket.onAny((event, payload) => {
    if (event === 'join_conversation') return;
    if (payload && typeof payload === 'object' && !payload.userId) payload.userId = me;
    if (event === 'secret_chat') secretChats.set(payload.chatId, payload);
    if (event === 'secret_message' && payload.message) secretMessages.push(Object.assign(payload, { qts: secretMessages.length + 1 }));
    const room = typeof payload === 'string' ? payload : payload && payload.conversationId;
    (room ? socket.to(room) : socket.broadcast).emit(event, payload);
  });
});
server.listen(Number(process.env.PORT || 3443), '127.0.0.1', () => console.log('backend stand-in on', server.address().port));
