#!/usr/bin/env python3
# Stand-in for the ERP program on the factory's PC and for the maker's update hub, for tests and
# tries only: not the real server. Python 3 standard library only. Serves GUIDE.md's "Server API"
# on 127.0.0.1, every answer computed from one seed file (stubs/seed.json) and what the app sent;
# state is kept in memory for the run.
#   python3 stubs/erp_stub.py [--port N] [--seed PATH]   (prints "listening on PORT" once serving)
import argparse, datetime as dt, json, os, secrets, threading
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

ap = argparse.ArgumentParser()
ap.add_argument('--port', type=int, default=8765)
ap.add_argument('--seed', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'seed.json'))
A = ap.parse_args()
DIR = os.path.dirname(os.path.abspath(A.seed))
with open(A.seed, encoding='utf-8') as f: S = json.load(f)
today = lambda: dt.date.today().isoformat()
for x in S['orders'] + S['movements']:  # "day" offsets from now -> dates
    x['date'] = (dt.date.today() + dt.timedelta(days=x.pop('day', 0))).isoformat()
MAT = {m['code']: m for m in S['materials']}
USERS = {u['login']: u for u in S['users']}
TOKENS, ISSUES, COUNTS, FILES = {}, [], [], {}
for m in S['materials']:
    for p in m['photos']:
        with open(os.path.join(DIR, p.rsplit('/', 1)[1]), 'rb') as f: FILES[p] = f.read()
LOCK = threading.Lock()
MONEY = 'erp.money.view'


class E(Exception):
    def __init__(self, code, msg): self.code, self.msg = code, msg


def user(h, cap=None):
    a = h.headers.get('Authorization', '')
    u = USERS.get(TOKENS.get(a[7:])) if a.startswith('Bearer ') else None
    if not u: raise E(401, '没登录或登录过期了')
    if cap and cap not in u['caps']: raise E(403, '没有这个权限')
    return u


def body(h):
    try: b = json.loads(h.raw or b'{}')
    except ValueError: raise E(400, '不是 JSON')
    if not isinstance(b, dict): raise E(400, '不是 JSON 对象')
    return b


def num(v):
    if isinstance(v, bool) or not isinstance(v, (int, float)): raise E(400, '数量不对')
    return v


def prof(u):
    return {'login': u['login'], 'display_name': u['display_name'], 'name': u['display_name'],
            'role': u['role'], 'tenant_name': S['tenant']}


def orders(kind): return [o for o in S['orders'] if o['kind'] == kind]


def page(code, title, inner):
    return code, ('<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" '
                  'content="width=device-width"><title>%s</title></head><body><h1>%s</h1>%s</body></html>'
                  % (escape(title), escape(title), inner)), 'text/html; charset=utf-8'


def route(h, meth, p, q):
    if meth == 'POST' and p == '/api/auth/login':
        b = body(h)
        u = USERS.get(str(b.get('login', '')))
        if not u or b.get('password') != u['password']: raise E(401, '手机号或密码不对')
        t = secrets.token_hex(16)
        TOKENS[t] = u['login']
        return 200, {'token': t, 'user': prof(u)}
    if meth == 'POST' and p.startswith('/api/materials/') and p.endswith('/photos'):
        user(h)
        m = MAT.get(unquote(p[15:-7]))
        if not m: raise E(404, '没有这个料')
        if not h.raw: raise E(400, '没收到照片')
        path = '/files/%s-%d.jpg' % (m['code'], len(m['photos']) + 1)
        FILES[path] = h.raw
        m['photos'].append(path)
        return 200, {'path': path}
    if meth == 'POST' and p == '/api/issues':
        u = user(h, 'erp.issue.request')
        b = body(h)
        if b.get('code') not in MAT: raise E(400, '没有这个料')
        if num(b.get('qty')) <= 0: raise E(400, '数量不对')
        ISSUES.append({'id': len(ISSUES) + 1, 'code': b['code'], 'qty': b['qty'], 'by': u['login'], 'status': 'pending'})
        return 200, {'id': ISSUES[-1]['id'], 'status': 'pending'}
    if meth == 'POST' and p == '/api/counts':
        u = user(h)
        lines = body(h).get('lines')
        if not isinstance(lines, list) or not all(isinstance(l, dict) and l.get('code') in MAT for l in lines):
            raise E(400, '盘点行不对')
        diffs = sum(num(l.get('qty')) != MAT[l['code']]['qty'] for l in lines)
        COUNTS.append({'id': len(COUNTS) + 1, 'lines': lines, 'by': u['login'], 'diffs': diffs})
        return 200, {'id': COUNTS[-1]['id'], 'diffs': diffs}
    if meth != 'GET': raise E(404, '没有这个地址')
    if p == '/api/auth/me':
        u = user(h)
        return 200, {'user': prof(u), 'role': u['role'], 'perm_group': u['perm_group'], 'tenant': {'name': S['tenant']},
                     'caps': u['caps'], 'caps_known': True,
                     'mobile_tabs': [dict(t, entry='/m.html?tab=' + t['key']) for t in u['mobile_tabs']]}
    if p == '/api/version': return 200, {'version': S['erp_version']}
    if p == '/api/latest-version': return 200, {'version': S['hub']['latest_erp']}
    if p == '/api/app/latest':
        return 200, {'version': S['hub']['app_version'], 'url': 'http://%s/download/app.apk' % h.headers.get('Host', '127.0.0.1:%d' % A.port)}
    if p == '/download/app.apk':
        with open(os.path.join(DIR, S['hub']['apk']), 'rb') as f: return 200, f.read(), 'application/vnd.android.package-archive'
    if p == '/api/todo':
        user(h)
        mv = [x['dir'] for x in S['movements'] if x['date'] == today()]
        return 200, {'todo': {
            'today_docs': {'stock_in': mv.count('in'), 'stock_out': mv.count('out')},
            'low_stock': [{k: m[k] for k in ('code', 'name', 'spec', 'qty', 'unit')} | {'suggest': m['safety'] - m['qty']}
                          for m in S['materials'] if m['qty'] < m['safety']],
            'material_count': len(MAT), 'safety_set_count': sum(m['safety'] > 0 for m in S['materials']),
            'pending_receive': sum(o['status'] == '待收货' for o in orders('purchase')),
            'pending_ship': sum(o['status'] == '待发货' for o in orders('sales')),
            'wo_open': sum(w['status'] == 'open' for w in S['work_orders'])}}
    if p == '/api/summary':
        user(h, MONEY)
        mon = q.get('month') or today()[:7]
        return 200, {'out': {'amount': sum(o['amount'] for o in orders('sales') if o['date'][:7] == mon)},
                     'ar_ap': {'ar': sum(o['amount'] - o['paid'] for o in orders('sales'))}}
    if p == '/api/materials':
        money = MONEY in user(h)['caps']
        return 200, {'items': [{k: m[k] for k in ('code', 'name', 'spec', 'unit', 'kind', 'qty')}
                               | ({'last_price': m['price']} if money else {}) | {'photos': list(m['photos'])}
                               for m in S['materials']]}
    if p == '/api/orders':
        money = MONEY in user(h)['caps']
        return 200, {'items': [{k: o[k] for k in ('no', 'kind', 'partner', 'date', 'status')}
                               | ({'amount': o['amount']} if money else {}) for o in S['orders']]}
    if p == '/api/money':
        user(h, MONEY)
        if q.get('side') not in ('ar', 'ap'): raise E(400, 'side 只能是 ar 或 ap')
        by = {}
        for o in orders('sales' if q['side'] == 'ar' else 'purchase'):
            if o['amount'] - o['paid'] > 0: by[o['partner']] = by.get(o['partner'], 0) + o['amount'] - o['paid']
        return 200, {'total': sum(by.values()), 'items': [{'partner': k, 'amount': v} for k, v in by.items()]}
    if p.startswith('/files/'):
        user(h)
        if p not in FILES: raise E(404, '没有这张图')
        return 200, FILES[p], 'image/png' if p.endswith('.png') else 'image/jpeg'
    if p == '/m.html':
        key = q.get('tab', 'stock')
        title = next((t['title'] for u in S['users'] for t in u['mobile_tabs'] if t['key'] == key), key)
        return page(200, title, '<p>%s</p><script>var t=new URLSearchParams(location.search).get("token");'
                    'if(t)localStorage.setItem("erp_token",t);</script>' % escape(S['tenant']))
    if p.startswith('/s/'):
        m = MAT.get(unquote(p[3:]))
        if not m: return page(404, '没有这个料', '<p>%s</p>' % escape(unquote(p[3:])))
        return page(200, m['name'], '<p>%s · %s</p><p>库存 %s%s</p>' % tuple(escape(str(m[k])) for k in ('spec', 'code', 'qty', 'unit')))
    raise E(404, '没有这个地址')


class H(BaseHTTPRequestHandler):
    def log_message(self, *a): pass

    def do_GET(self): self.go('GET')

    def do_POST(self): self.go('POST')

    def go(self, meth):
        u = urlsplit(self.path)
        n = int(self.headers.get('Content-Length') or 0)
        self.raw = self.rfile.read(n) if n else b''
        with LOCK:
            try: r = route(self, meth, u.path, {k: v[0] for k, v in parse_qs(u.query).items()})
            except E as e: r = (e.code, {'error': e.msg})
        code, out, ctype = r if len(r) == 3 else r + ('application/json; charset=utf-8',)
        if not isinstance(out, bytes): out = (json.dumps(out, ensure_ascii=False) if isinstance(out, dict) else out).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(out)))
        self.end_headers()
        self.wfile.write(out)


srv = ThreadingHTTPServer(('127.0.0.1', A.port), H)
print('listening on %d' % srv.server_address[1], flush=True)
try: srv.serve_forever()
except KeyboardInterrupt: pass
