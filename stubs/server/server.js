// Stand-in for the ToDrive backend, which can't be had here: a small working server that keeps
// everything in memory (accounts, tokens, drivers' online state and positions, trips, offers,
// messages, ratings, onboarding data and documents) and serves the HTTP endpoints and socket.io
// events that the app calls, with the fields it reads.
//
//   node stubs/server/server.js [--port 8787] [--demo] [--sms]
//
// --demo turns on demo mode (GET /api/v1/config says demo; requests may name the user with user_id
// instead of a bearer token); --sms turns on SMS sign-in, whose code this stand-in hands back as
// demo_code in place of a real SMS. A driver's review is an outside act: approve one with
//   curl -X POST http://127.0.0.1:8787/admin/drivers/<id>/approve
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');
const Busboy = require('busboy');

const args = process.argv.slice(2);
const option = (name) => args.includes(name);
const PORT = Number(args[args.indexOf('--port') + 1]) || Number(process.env.PORT) || 8787;
const DEMO = option('--demo');
const SMS = option('--sms');
const STATES = ['searching', 'driver_selected', 'driver_arriving', 'driver_arrived', 'in_progress', 'completed'];
const ENDED = ['completed', 'cancelled'];
const DOCUMENT_TYPES = ['profile_photo', 'national_id_front', 'driver_license', 'vehicle_license'];

const users = new Map();
const tokens = new Map();
const otps = new Map();
const trips = new Map();
const shares = new Map();
const devices = [];
const newId = () => crypto.randomUUID();

class Failure extends Error {
  constructor(status, code) { super(code); this.status = status; }
}
const fail = (status, code) => { throw new Failure(status, code); };

function hash(password, salt = crypto.randomBytes(8).toString('hex')) {
  return salt + ':' + crypto.scryptSync(password, salt, 32).toString('hex');
}

function createUser(fullName, phone, accountKind, password) {
  const user = {
    id: newId(), full_name: fullName, phone_e164: phone, account_kind: accountKind === 'driver' ? 'driver' : 'rider',
    password: password ? hash(password) : null, rating: 5, rating_count: 0, is_online: false, position: null,
    profile: { service_area: '', verification_state: 'not_submitted' }, vehicle: null, documents: [],
  };
  users.set(user.id, user);
  return user;
}

const publicUser = (u) => ({ id: u.id, full_name: u.full_name, account_kind: u.account_kind, phone_e164: u.phone_e164 });

function session(user) {
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, user.id);
  return { token, user: publicUser(user) };
}

// The caller: the bearer token's user, or in demo mode the user the request names (in its query,
// its body or, for a driver's own paths, the path).
function caller(req, body, pathId) {
  const auth = req.headers.authorization || '';
  const byToken = auth.startsWith('Bearer ') ? tokens.get(auth.slice(7)) : undefined;
  const named = DEMO ? (req.query.get('user_id') || body.user_id || body.driver_user_id || pathId) : undefined;
  const user = users.get(byToken || named);
  return user || fail(401, 'unauthorized');
}

// Metres between two points on the earth's surface.
function distance(lat1, lng1, lat2, lng2) {
  const rad = Math.PI / 180;
  const a = Math.sin((lat2 - lat1) * rad / 2) ** 2 + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin((lng2 - lng1) * rad / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(a));
}
const located = (lat, lng) => typeof lat === 'number' && typeof lng === 'number';

function tripView(trip) {
  const rider = users.get(trip.rider_id);
  const driver = users.get(trip.driver_id);
  const routeM = located(trip.pickup_lat, trip.pickup_lng) && located(trip.dropoff_lat, trip.dropoff_lng)
    ? distance(trip.pickup_lat, trip.pickup_lng, trip.dropoff_lat, trip.dropoff_lng) : 0;
  const view = {
    ...trip, offers: undefined, messages: undefined, sos: undefined,
    rider_name: rider.full_name, rider_phone: rider.phone_e164, rider_rating: rider.rating, rider_rating_count: rider.rating_count,
    route_distance_m: Math.round(routeM), route_duration_s: Math.round(routeM / 8.33),
  };
  if (driver) {
    Object.assign(view, { driver_name: driver.full_name, driver_phone: driver.phone_e164 });
    if (driver.vehicle) Object.assign(view, { vehicle_make: driver.vehicle.make, vehicle_model: driver.vehicle.model, vehicle_plate: driver.vehicle.plate_number });
  }
  return view;
}

function getTrip(id) { return trips.get(id) || fail(404, 'trip_not_found'); }
function participant(trip, user) {
  if (user.id !== trip.rider_id && user.id !== trip.driver_id) fail(403, 'forbidden');
}
function ownDriver(id, user) {
  if (user.id !== id || user.account_kind !== 'driver') fail(403, 'forbidden');
  return user;
}
// A user's own trip that hasn't ended, where `side` (driver_id or rider_id) names them.
const activeTrip = (side) => (req, body, id) => {
  if (caller(req, body, id).id !== id) fail(403, 'forbidden');
  const trip = [...trips.values()].find((t) => t[side] === id && !ENDED.includes(t.state));
  return { trip: trip ? tripView(trip) : null };
};
function completedTrips(user) {
  return [...trips.values()].filter((t) => t.state === 'completed' && (t.driver_id === user.id || t.rider_id === user.id));
}

let io;
const emit = (rooms, event, payload) => io.to(rooms).emit(event, payload);

const routes = [
  ['GET', '/api/v1/config', () => ({ demo: DEMO, features: { smsOtp: SMS } })],
  ['POST', '/api/v1/demo/bootstrap', () => {
    if (!DEMO) fail(404, 'not_found');
    const rider = createUser('راكب تجريبي', '+201000000001', 'rider');
    const driver = createUser('سائق تجريبي', '+201000000002', 'driver');
    driver.profile = { service_area: 'القاهرة', verification_state: 'approved' };
    driver.vehicle = { make: 'Toyota', model: 'Corolla', model_year: 2020, color: 'أبيض', plate_number: 'ق ن 123', seat_count: 4 };
    return { riderId: rider.id, driverId: driver.id };
  }],
  ['POST', '/api/auth/register-password', (req, body) => {
    if (!body.full_name || !body.phone_e164 || String(body.password || '').length < 8) fail(400, 'invalid_input');
    if ([...users.values()].some((u) => u.phone_e164 === body.phone_e164)) fail(409, 'account_exists');
    return session(createUser(body.full_name, body.phone_e164, body.account_kind, body.password));
  }],
  ['POST', '/api/auth/login-password', (req, body) => {
    const user = [...users.values()].find((u) => u.phone_e164 === body.phone_e164 && u.password);
    if (!user || hash(String(body.password || ''), user.password.split(':')[0]) !== user.password) fail(401, 'invalid_credentials');
    return session(user);
  }],
  ['POST', '/api/auth/request-otp', (req, body) => {
    if (!SMS) fail(400, 'sms_provider_not_configured');
    if (!body.phone_e164) fail(400, 'invalid_input');
    const code = String(crypto.randomInt(0, 1000000)).padStart(6, '0');
    otps.set(body.phone_e164, code);
    return { sent: true, demo_code: code };
  }],
  ['POST', '/api/auth/verify-otp', (req, body) => {
    if (!otps.has(body.phone_e164) || otps.get(body.phone_e164) !== body.code) fail(401, 'invalid_code');
    otps.delete(body.phone_e164);
    const user = [...users.values()].find((u) => u.phone_e164 === body.phone_e164) || createUser(body.full_name, body.phone_e164, body.account_kind);
    return session(user);
  }],
  ['GET', '/api/v1/account', (req, body) => {
    const user = caller(req, body);
    const done = completedTrips(user);
    const earnings = done.filter((t) => t.driver_id === user.id).reduce((sum, t) => sum + t.agreed_fare_egp, 0);
    return { user: publicUser(user), earnings_egp: earnings, completed_trips: done.length };
  }],
  ['PATCH', '/api/v1/drivers/:id/online', (req, body, id) => {
    const driver = ownDriver(id, caller(req, body, id));
    if (body.online && driver.profile.verification_state !== 'approved') fail(403, 'driver_not_approved');
    driver.is_online = !!body.online;
    return { is_online: driver.is_online };
  }],
  ['POST', '/api/v1/drivers/:id/location', (req, body, id) => {
    const driver = ownDriver(id, caller(req, body, id));
    if (!located(body.lat, body.lng)) fail(400, 'invalid_location');
    driver.position = { lat: body.lat, lng: body.lng, heading: body.heading, speed: body.speed, accuracy: body.accuracy };
    return { ok: true };
  }],
  ['GET', '/api/v1/drivers/:id/active-trip', activeTrip('driver_id')],
  ['GET', '/api/v1/riders/:id/active-trip', activeTrip('rider_id')],
  ['GET', '/api/v1/open-trips', (req, body) => {
    // The demo driver asks without naming itself.
    const driver = DEMO && !req.headers.authorization ? null : caller(req, body);
    if (driver && (driver.account_kind !== 'driver' || !driver.is_online)) fail(403, 'driver_not_available');
    const lat = Number(req.query.get('lat')), lng = Number(req.query.get('lng'));
    const radius = Number(req.query.get('radius')) || 20000;
    const open = [];
    for (const trip of trips.values()) {
      if (trip.state !== 'searching') continue;
      const view = tripView(trip);
      // A trip whose pickup has no position can't be placed, so no radius leaves it out.
      if (located(trip.pickup_lat, trip.pickup_lng)) {
        view.driver_to_pickup_m = Math.round(distance(lat, lng, trip.pickup_lat, trip.pickup_lng));
        if (view.driver_to_pickup_m > radius) continue;
      }
      open.push(view);
    }
    return { trips: open };
  }],
  ['POST', '/api/v1/trips', (req, body) => {
    const rider = caller(req, body);
    const fare = Number(body.rider_offer_egp);
    if (!body.pickup_address || !body.dropoff_address || !(fare > 0)) fail(400, 'invalid_trip');
    const trip = {
      id: newId(), rider_id: rider.id, driver_id: null, state: 'searching', service_kind: body.service_kind || 'city',
      ride_class: body.ride_class || 'economy', pickup_address: body.pickup_address, dropoff_address: body.dropoff_address,
      pickup_lat: body.pickup_lat, pickup_lng: body.pickup_lng, dropoff_lat: body.dropoff_lat, dropoff_lng: body.dropoff_lng,
      rider_offer_egp: fare, agreed_fare_egp: null, passenger_count: body.passenger_count || 1, stops: body.stops || [],
      payment_method: body.payment_method || 'cash', service_details: body.service_details || null,
      offers: [], messages: [], sos: [], created_at: new Date().toISOString(),
    };
    trips.set(trip.id, trip);
    emit('drivers', 'trip:new', { tripId: trip.id });
    return { trip: tripView(trip) };
  }],
  ['PATCH', '/api/v1/trips/:id/fare', (req, body, id) => {
    const trip = getTrip(id);
    if (caller(req, body).id !== trip.rider_id) fail(403, 'forbidden');
    if (trip.state !== 'searching') fail(409, 'trip_not_open');
    const fare = Number(body.rider_offer_egp);
    if (!(fare > 0)) fail(400, 'invalid_fare');
    trip.rider_offer_egp = fare;
    emit(['drivers', 'trip:' + trip.id], 'trip:fare-updated', { tripId: trip.id });
    return { trip: tripView(trip) };
  }],
  ['GET', '/api/v1/trips/:id/offers', (req, body, id) => {
    const trip = getTrip(id);
    participant(trip, caller(req, body));
    return { offers: trip.offers.filter((o) => o.state === 'pending') };
  }],
  ['POST', '/api/v1/trips/:id/offers', (req, body, id) => {
    const trip = getTrip(id);
    const driver = caller(req, body);
    if (driver.account_kind !== 'driver' || driver.profile.verification_state !== 'approved') fail(403, 'driver_not_available');
    if (trip.state !== 'searching') fail(409, 'trip_not_open');
    const fare = Number(body.fare_egp);
    if (!(fare > 0)) fail(400, 'invalid_fare');
    const metres = driver.position && located(trip.pickup_lat, trip.pickup_lng)
      ? Math.round(distance(driver.position.lat, driver.position.lng, trip.pickup_lat, trip.pickup_lng)) : 0;
    const vehicle = driver.vehicle || {};
    const offer = {
      id: newId(), driver_user_id: driver.id, full_name: driver.full_name, rating: driver.rating,
      completed_trips: completedTrips(driver).length, distance_to_pickup_m: metres, eta_to_pickup_s: Math.round(metres / 8.33),
      make: vehicle.make || '', model: vehicle.model || '', color: vehicle.color || '', plate_number: vehicle.plate_number || '',
      fare_egp: fare, message: body.message || '', state: 'pending',
    };
    // A driver's new offer replaces the one still pending.
    trip.offers = trip.offers.filter((o) => !(o.driver_user_id === driver.id && o.state === 'pending')).concat(offer);
    emit(['trip:' + trip.id, 'user:' + trip.rider_id], 'offer:new', { tripId: trip.id, offerId: offer.id });
    return { offer };
  }],
  ['POST', '/api/v1/trips/:id/offers/:offer/:answer', (req, body, id, offerId, answer) => {
    const trip = getTrip(id);
    if (caller(req, body).id !== trip.rider_id) fail(403, 'forbidden');
    const offer = trip.offers.find((o) => o.id === offerId && o.state === 'pending') || fail(404, 'offer_not_found');
    if (answer === 'reject') { offer.state = 'rejected'; return { ok: true }; }
    if (answer !== 'accept') fail(404, 'not_found');
    if (trip.state !== 'searching') fail(409, 'trip_not_open');
    trip.offers.forEach((o) => { o.state = o === offer ? 'accepted' : 'rejected'; });
    Object.assign(trip, { driver_id: offer.driver_user_id, agreed_fare_egp: offer.fare_egp, state: 'driver_selected' });
    emit(['trip:' + trip.id, 'user:' + trip.driver_id], 'trip:accepted', { tripId: trip.id, driverId: trip.driver_id });
    return { trip: tripView(trip) };
  }],
  ['POST', '/api/v1/trips/:id/status', (req, body, id) => {
    const trip = getTrip(id);
    if (caller(req, body).id !== trip.driver_id) fail(403, 'forbidden');
    // Only the next state in order is accepted.
    if (STATES.indexOf(body.state) !== STATES.indexOf(trip.state) + 1 || trip.state === 'searching') fail(409, 'invalid_transition');
    trip.state = body.state;
    if (trip.state === 'completed') trip.completed_at = new Date().toISOString();
    emit(['trip:' + trip.id, 'user:' + trip.rider_id], 'trip:state', { tripId: trip.id, state: trip.state });
    return { trip: tripView(trip) };
  }],
  ['POST', '/api/v1/trips/:id/cancel', (req, body, id) => {
    const trip = getTrip(id);
    const user = caller(req, body);
    participant(trip, user);
    if (['in_progress', ...ENDED].includes(trip.state)) fail(409, 'cannot_cancel');
    Object.assign(trip, { state: 'cancelled', cancel_reason: body.reason || '', cancelled_by: user.id });
    const rooms = ['trip:' + trip.id, 'user:' + trip.rider_id, 'drivers'];
    if (trip.driver_id) rooms.push('user:' + trip.driver_id);
    emit(rooms, 'trip:cancelled', { tripId: trip.id });
    return { trip: tripView(trip) };
  }],
  ['POST', '/api/v1/trips/:id/share', (req, body, id) => {
    const trip = getTrip(id);
    participant(trip, caller(req, body));
    const token = crypto.randomBytes(12).toString('hex');
    shares.set(token, trip.id);
    return { url: '/share/' + token };
  }],
  ['GET', '/share/:token', (req, body, token) => {
    const trip = getTrip(shares.get(token));
    return { state: trip.state, pickup_address: trip.pickup_address, dropoff_address: trip.dropoff_address };
  }],
  ['POST', '/api/v1/trips/:id/sos', (req, body, id) => {
    const trip = getTrip(id);
    const user = caller(req, body);
    participant(trip, user);
    const alert = { id: newId(), user_id: user.id, lat: body.lat, lng: body.lng, details: body.details || {}, created_at: new Date().toISOString() };
    trip.sos.push(alert);
    return { ok: true, id: alert.id };
  }],
  ['POST', '/api/v1/trips/:id/messages', (req, body, id) => {
    const trip = getTrip(id);
    const user = caller(req, body);
    participant(trip, user);
    if (!String(body.message || '').trim()) fail(400, 'empty_message');
    const message = { user_id: user.id, full_name: user.full_name, message: String(body.message).trim(), created_at: new Date().toISOString() };
    trip.messages.push(message);
    emit('trip:' + trip.id, 'message:new', { tripId: trip.id });
    return { message };
  }],
  ['GET', '/api/v1/trips/:id/messages', (req, body, id) => {
    const trip = getTrip(id);
    participant(trip, caller(req, body));
    return { messages: trip.messages };
  }],
  ['POST', '/api/v1/trips/:id/rating', (req, body, id) => {
    const trip = getTrip(id);
    const user = caller(req, body);
    participant(trip, user);
    const score = Number(body.score);
    if (trip.state !== 'completed') fail(409, 'trip_not_completed');
    if (!(score >= 1 && score <= 5)) fail(400, 'invalid_score');
    // Each side rates the other one.
    const rated = users.get(user.id === trip.rider_id ? trip.driver_id : trip.rider_id);
    rated.rating = (rated.rating * rated.rating_count + score) / (rated.rating_count + 1);
    rated.rating_count += 1;
    return { ok: true };
  }],
  ['GET', '/api/v1/driver/onboarding', (req, body) => {
    const user = caller(req, body);
    return { profile: user.profile, vehicle: user.vehicle, documents: user.documents.map((d) => ({ document_type: d.document_type })) };
  }],
  ['POST', '/api/v1/driver/profile', (req, body) => {
    const user = caller(req, body);
    const vehicle = body.vehicle || {};
    if (!vehicle.make || !vehicle.model || !vehicle.plate_number) fail(400, 'vehicle_incomplete');
    user.profile.service_area = body.service_area || '';
    user.vehicle = { make: vehicle.make, model: vehicle.model, model_year: vehicle.model_year || null, color: vehicle.color || '', plate_number: vehicle.plate_number, seat_count: vehicle.seat_count || 4 };
    return { ok: true };
  }],
  ['POST', '/api/v1/driver/documents', (req, body) => {
    const user = caller(req, body);
    if (!DOCUMENT_TYPES.includes(body.document_type) || !body.file) fail(400, 'invalid_document');
    const document = { document_type: body.document_type, file_name: body.file.name, mime_type: body.file.type, size: body.file.data.length };
    user.documents = user.documents.filter((d) => d.document_type !== document.document_type).concat(document);
    return { document: { document_type: document.document_type, size: document.size } };
  }],
  ['POST', '/api/v1/driver/submit', (req, body) => {
    const user = caller(req, body);
    if (!user.vehicle) fail(400, 'vehicle_missing');
    const missing = DOCUMENT_TYPES.find((t) => !user.documents.some((d) => d.document_type === t));
    if (missing) fail(400, 'missing_' + missing);
    user.profile.verification_state = 'pending';
    return { verification_state: 'pending' };
  }],
  ['POST', '/admin/drivers/:id/approve', (req, body, id) => {
    const user = users.get(id) || fail(404, 'user_not_found');
    user.profile.verification_state = 'approved';
    return { verification_state: 'approved' };
  }],
  ['POST', '/api/v1/push/devices', (req, body) => {
    const user = caller(req, body);
    if (!body.token) fail(400, 'invalid_token');
    devices.push({ user_id: user.id, token: body.token, platform: body.platform, app_version: body.app_version, device_label: body.device_label });
    return { ok: true };
  }],
].map(([method, path, handle]) => [method, new RegExp('^' + path.replace(/:\w+/g, '([^/]+)') + '$'), handle]);

// JSON bodies, and multipart/form-data whose file parts arrive as { name, type, data }.
function readBody(req) {
  return new Promise((resolve, reject) => {
    const type = req.headers['content-type'] || '';
    if (type.startsWith('multipart/form-data')) {
      const body = {};
      const form = Busboy({ headers: req.headers });
      form.on('field', (name, value) => { body[name] = value; });
      form.on('file', (name, stream, info) => {
        const chunks = [];
        stream.on('data', (c) => chunks.push(c));
        stream.on('end', () => { body[name] = { name: info.filename, type: info.mimeType, data: Buffer.concat(chunks) }; });
      });
      form.on('close', () => resolve(body));
      form.on('error', reject);
      req.pipe(form);
      return;
    }
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => {
      const text = Buffer.concat(chunks).toString();
      try { resolve(text ? JSON.parse(text) : {}); } catch (e) { reject(new Failure(400, 'invalid_json')); }
    });
  });
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://localhost');
  req.query = url.searchParams;
  let status = 200, payload;
  try {
    const route = routes.find(([method, pattern]) => method === req.method && pattern.test(url.pathname)) || fail(404, 'not_found');
    const body = await readBody(req);
    payload = route[2](req, body, ...url.pathname.match(route[1]).slice(1).map(decodeURIComponent));
  } catch (e) {
    if (!(e instanceof Failure)) console.error(e);
    status = e instanceof Failure ? e.status : 500;
    payload = { error: e instanceof Failure ? e.message : 'server_error' };
  }
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(payload));
});

io = new Server(server, { path: '/socket.io' });
io.on('connection', (socket) => {
  socket.on('join:user', (userId) => socket.join('user:' + userId));
  socket.on('join:trip', (tripId) => socket.join('trip:' + tripId));
  socket.on('join:drivers', () => socket.join('drivers'));
});

server.listen(PORT, '127.0.0.1', () => console.log(`ToDrive stand-in on http://127.0.0.1:${PORT} (demo ${DEMO}, sms ${SMS})`));
