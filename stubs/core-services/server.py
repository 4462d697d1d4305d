#!/usr/bin/env python3
"""Stand-in for the core services, the separate REST server of the console's maker that cannot be
had here. It answers the calls the console makes from the data file beside it (products, users and
their permissions, logins, alert counts, the tab order) and also stands in for a product's own web
server: GET of files under a product's root context from www/, and any POST answered with JSON of
the method, path and body it received.

Usage: python3 stubs/core-services/server.py [port] [data file]   (port 9090 by default, localhost only)
"""
import json
import os
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 9090
DATA_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "data.json")
DATA, LOADED = {}, None


def reload():
    """The data file is read again when it changes, as the real core's registry changes."""
    global DATA, LOADED
    if os.path.getmtime(DATA_FILE) != LOADED:
        LOADED = os.path.getmtime(DATA_FILE)
        with open(DATA_FILE) as f:
            DATA = json.load(f)


def products():
    """The products in the stored tab order: the positions saved, then the rest as listed."""
    order = {int(s["value"]): int(s["key"]) for s in DATA["tabOrder"]}
    listed = DATA["products"]
    return sorted(listed, key=lambda p: (order.get(p["productId"], 0 if p["productId"] == 1 else 1000 + listed.index(p))))


def login(user):
    public = {k: v for k, v in user.items() if k not in ("password", "windowsAccount")}
    public["serviceToken"] = str(uuid.uuid4())
    expiry = int(time.time() * 1000) + DATA["loginMinutes"] * 60000
    return {"user": dict(public, expiryTime=expiry), "expiryTime": expiry}


class Handler(BaseHTTPRequestHandler):
    def parse_request(self):
        reload()
        return super().parse_request()

    def answer(self, status, body=None, content_type="application/json"):
        data = b"" if body is None else (body if isinstance(body, bytes) else json.dumps(body).encode())
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/core/products":
            return self.answer(200, products())
        if url.path == "/core/products/instances":
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            return self.answer(200, [p for p in products() if all(str(p[k]) == v for k, v in query.items())])
        if url.path == "/core/alerts/counts":
            severities = [a["severity"] for a in DATA["alerts"]]
            return self.answer(200, {s: severities.count(s) for s in ("critical", "warning", "info", "ok")})
        path = os.path.normpath(os.path.join(HERE, "www", url.path.lstrip("/")))
        if path.startswith(os.path.join(HERE, "www") + os.sep) and os.path.isfile(path):
            with open(path, "rb") as f:
                return self.answer(200, f.read(), "text/html" if path.endswith(".html") else "application/octet-stream")
        self.answer(404, {"error": "not found"})

    def do_POST(self):
        url = urlparse(self.path)
        if url.path == "/core/users/login":
            request = json.loads(self.body())
            for user in DATA["users"]:
                if user["account"] == request.get("account") and user["password"] == request.get("password"):
                    return self.answer(200, login(user))
            return self.answer(401, {"error": "bad account or password"})
        if url.path == "/core/users/negotiate":
            account = json.loads(self.body()).get("account", "")
            for user in DATA["users"]:
                if user.get("windowsAccount", "").lower() == account.lower():
                    return self.answer(200, login(user))
            return self.answer(404, {"error": "unknown Windows account"})
        self.answer(200, {"method": "POST", "path": self.path, "body": self.body().decode("utf-8", "replace")})

    def do_PUT(self):
        if urlparse(self.path).path == "/core/products/tab-order":
            DATA["tabOrder"] = json.loads(self.body())
            return self.answer(204)
        self.answer(404, {"error": "not found"})


if __name__ == "__main__":
    print("core services stand-in on http://localhost:%d" % PORT, flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
