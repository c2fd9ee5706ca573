// Stand-ins, not the real services: the Firebase realtime database (the npm package firebase-server)
// and the email/password sign-in server that the Firebase 2.x client asks for tokens. Both listen on
// 127.0.0.1 only and keep everything in memory.
// The database also answers REST reads and writes (GET/PUT <path>.json), which tests use to look at it.
// Usage: node firebase.js [databasePort=5555] [authPort=5556]
'use strict';
const crypto = require('crypto');
const http = require('http');
const FirebaseServer = require('firebase-server');

const dbPort = Number(process.argv[2] || 5555);
const authPort = Number(process.argv[3] || 5556);
const secret = crypto.randomBytes(16).toString('hex');

// The name is the host the client reconnects to (sent in the handshake), so it carries the port.
const db = new FirebaseServer({ port: dbPort, address: '127.0.0.1', rest: true }, `localhost:${dbPort}`);
db.setAuthSecret(secret);

// A token the database accepts: an HS256 JWT signed with its auth secret, claims in "d".
function token(user) {
  const b64 = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
  const now = Math.floor(Date.now() / 1000);
  const body = b64({ typ: 'JWT', alg: 'HS256' }) + '.' +
      b64({ v: 0, iat: now, exp: now + 86400, d: { uid: user.uid, provider: 'password', email: user.email } });
  return body + '.' + crypto.createHmac('sha256', secret).update(body).digest('base64url');
}

// The client sends GET /v2/<namespace>/auth/password?email=..&password=.. to sign in and
// POST /v2/<namespace>/users (form email, password) to register; it reads a JSON map back.
const users = new Map();
const auth = http.createServer((req, res) => {
  let body = '';
  req.on('data', (c) => { body += c; });
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const p = Object.fromEntries(url.searchParams);
    Object.assign(p, Object.fromEntries(new URLSearchParams(body)));
    const email = (p.email || '').toLowerCase();
    const user = users.get(email);
    const error = (code, message) => ({ error: { code, message } });
    let out;
    if (/\/users$/.test(url.pathname) && req.method === 'POST') {
      if (!/^[^@\s]+@[^@\s]+$/.test(email)) out = error('INVALID_EMAIL', 'The specified email address is incorrect.');
      else if (user) out = error('EMAIL_TAKEN', 'The specified email address is already in use.');
      else {
        users.set(email, { email, password: p.password, uid: crypto.randomUUID() });
        out = { uid: users.get(email).uid };
      }
    } else if (/\/auth\/password$/.test(url.pathname)) {
      if (!user) out = error('INVALID_USER', 'The specified user does not exist.');
      else if (user.password !== p.password) out = error('INVALID_PASSWORD', 'The specified password is incorrect.');
      else out = { token: token(user), uid: user.uid, provider: 'password', password: { email } };
    } else {
      out = error('INVALID_ARGUMENTS', 'Not served by this stand-in.');
    }
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(out));
  });
});
auth.listen(authPort, '127.0.0.1', () => {
  console.log(`stand-ins: database http://localhost:${dbPort}, sign-in http://127.0.0.1:${authPort}/`);
});

const stop = () => { auth.close(); db.close().then(() => process.exit(0)); };
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
