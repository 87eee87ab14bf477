#!/usr/bin/env python3
# Stand-in for the app's backend (tag deals, app content, notification rules,
# event logging) plus plain stand-ins for the sign-in service and the ad
# network's offer service; answers are computed from the data files in data/
# and the request.
#
# Usage: python3 backend.py [--port N]   (default 8765, or env BACKEND_PORT)
# Binds 127.0.0.1 only. Python 3 standard library only.

import hashlib
import json
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
EVENTS = []
EVENTS_LOCK = threading.Lock()


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def encode_alpha_num(text, shift):
    """Shift letters within their case and digits mod 10; leave the rest."""
    out = []
    for c in text:
        if "a" <= c <= "z":
            out.append(chr((ord(c) - 97 + shift) % 26 + 97))
        elif "A" <= c <= "Z":
            out.append(chr((ord(c) - 65 + shift) % 26 + 65))
        elif "0" <= c <= "9":
            out.append(chr((ord(c) - 48 + shift) % 10 + 48))
        else:
            out.append(c)
    return "".join(out)


class Handler(BaseHTTPRequestHandler):
    def absolute(self, rel):
        return "http://" + self.headers.get("Host", "localhost") + "/" + rel

    def send(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, obj, code=200):
        self.send(code, json.dumps(obj).encode("utf-8"), "application/json; charset=utf-8")

    def params(self):
        p = dict(parse_qsl(urlsplit(self.path).query, keep_blank_values=True))
        if self.command == "POST":
            n = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(n).decode("utf-8", "replace") if n else ""
            p.update(parse_qsl(body, keep_blank_values=True))
        return p

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        path = urlsplit(self.path).path
        p = self.params()
        get = self.command == "GET"
        if get and path == "/tag_deals":
            self.tag_deals(p)
        elif get and path == "/app_content":
            self.app_content(p)
        elif get and path == "/app_notifications":
            self.app_notifications(p)
        elif not get and path.startswith("/alog/"):
            self.alog(path, p)
        elif get and path == "/events":
            with EVENTS_LOCK:
                self.send_json(list(EVENTS))
        elif path == "/sign_in":
            self.sign_in(p)
        elif get and path == "/tapjoy/offers":
            self.offers(p)
        elif get and path.startswith("/icons/"):
            with open(os.path.join(DATA, "icon.png"), "rb") as f:
                self.send(200, f.read(), "image/png")
        else:
            self.send_json({"success": False, "error": "not found"}, 404)

    def tag_deals(self, p):
        kind = p.get("type", "")
        try:
            count = int(p.get("count", ""))
            if count < 0:
                raise ValueError
        except ValueError:
            return self.send_json({"success": False, "error": "count must be an integer >= 0"})
        deals = load("deals.json")
        if kind not in {d["type"] for d in deals}:
            return self.send_json({"success": False, "error": "unknown type: " + kind})

        def words(name):
            return [w.strip().lower() for w in p.get(name, "").split(",") if w.strip()]

        deals = [d for d in deals if d["type"] == kind]
        keywords, ranked = words("keywords"), words("ranked_keywords")
        if keywords or ranked:
            wanted = set(keywords) | set(ranked)
            deals = [d for d in deals if wanted & {t.lower() for t in d["tags"]}]

            def rank(d):  # index of first ranked keyword met, else after all
                tags = {t.lower() for t in d["tags"]}
                return next((i for i, k in enumerate(ranked) if k in tags), len(ranked))

            deals.sort(key=rank)  # stable: ties stay in file order
        out = []
        for d in deals[:count]:
            d = {k: v for k, v in d.items() if k not in ("type", "tags")}
            d["icon_url"] = self.absolute(d["icon_url"])
            out.append(d)
        self.send_json({"success": True, "apps": {"deals": out}})

    def app_content(self, p):
        content = load("app_content.json").get(p.get("package_name", ""))
        if content is None:
            return self.send_json({"success": False, "error": "unknown package"})
        for slot in content.get("alt_cross_sell_slots", []):
            slot["icon_url"] = self.absolute(slot["icon_url"])
        self.send_json({"success": True, "content": content})

    def app_notifications(self, p):
        if not p.get("package_name"):
            return self.send_json({"success": False, "error": "Error: package_name missing"})
        with open(os.path.join(DATA, "notification_rules.json"), encoding="utf-8") as f:
            text = f.read()
        self.send_json({"data": encode_alpha_num(text, 3)})

    def alog(self, path, p):
        event = {"path": path, "fields": p, "received": time.time()}
        with EVENTS_LOCK:
            EVENTS.append(event)
            print(json.dumps(event), flush=True)
        self.send(200, b"OK", "text/plain")

    def sign_in(self, p):
        device = p.get("device_id", "")
        if not device:
            return self.send_json({"success": False, "error": "device_id missing"})
        self.send_json({
            "success": True,
            "user": {"id": "user_" + hashlib.sha1(device.encode("utf-8")).hexdigest()[:10]},
            "session_id": secrets.token_hex(8),
            "session_secret": secrets.token_hex(8),
        })

    def offers(self, p):
        if not p.get("app_id"):
            return self.send_json({"OfferArray": [], "Error": "app_id missing"})
        offers = load("tapjoy_offers.json")
        for o in offers:
            o["IconURL"] = self.absolute(o["IconURL"])
        self.send_json({"OfferArray": offers})

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))


def main():
    port = int(os.environ.get("BACKEND_PORT", "8765"))
    args = sys.argv[1:]
    if len(args) == 2 and args[0] == "--port":
        port = int(args[1])
    elif args:
        sys.exit("usage: backend.py [--port N]")
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("backend listening on http://localhost:%d/" % port, file=sys.stderr, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
